/*
 * Contact list backed by a native list, either allocated here, for example for upload through
 * PutContacts, or wrapped from a pointer that native code supplies; every read and write goes
 * straight to native code.
 */
package net.dalverix.rpc.impl;

import net.dalverix.rpc.ContactItem;
import net.dalverix.rpc.ContactList;

public class ContactListImpl implements ContactList {
	protected final long nativePtr;
	/**
	 * Set only by the no-argument constructor; finalize frees the native list only when this is
	 * true.
	 */
	protected final boolean create_for_java;
	
	public ContactListImpl() {
			nativePtr=newContactListImpl();
			create_for_java=true;
	}
	public ContactListImpl(long nativePtr) {
		this.nativePtr = nativePtr;
		create_for_java=false;
}

	
	private native void addContactItem(long ptr, String name,String number);
	private native int getContactListSize(long ptr);
	private native String getContactNumberAt(long ptr,int index);
	private native String getContactNameAt(long ptr,int index);
	private native long newContactListImpl();
	
	@Override
	public int getContactListSize() {
		return getContactListSize(nativePtr);
	}
	
	@Override
	protected void finalize() throws Throwable {
		// only free native lists this class allocated itself
		if(create_for_java)
			finalize(nativePtr);
	}
	private native void finalize(long ptr);
	@Override
	public void addContact(String name, String number) {
		addContactItem(nativePtr,name,number);
		
	}
	/**
	 * Builds a new ContactItem from two native reads at the same index, and passes the index
	 * through unchecked.
	 */
	@Override
	public ContactItem getContactItemAt(int index) {

		return new ContactItem(
				getContactNameAt(nativePtr, index),
				getContactNumberAt(nativePtr, index)
				);
	}

}
