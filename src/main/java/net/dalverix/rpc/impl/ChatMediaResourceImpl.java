/*
 * Java view of a native media record: each accessor forwards nativePtr to a native method, and no
 * value is stored in Java. The no-argument constructor allocates a new native record, for example
 * to build a resource for upload. The pointer constructor wraps a record that native code already
 * holds.
 */
package net.dalverix.rpc.impl;

import net.dalverix.rpc.ChatMediaResource;

public class ChatMediaResourceImpl implements ChatMediaResource {

	protected final long nativePtr;
	/**
	 * Records which constructor ran, and so whether finalize must free the native record; wrapped
	 * pointers are left to the code that created them.
	 */
	protected final boolean create_by_java;
	
	/**
	 * Wraps an existing native record without taking ownership of it.
	 */
	public ChatMediaResourceImpl(long nativePtr) {
		this.nativePtr = nativePtr;
		create_by_java=false;
	}
	/**
	 * Allocates a fresh native record that this wrapper owns; use this form to build a resource to
	 * pass to PutMediaResource.
	 */
	public ChatMediaResourceImpl() {
		nativePtr =newChatMediaResourceImpl();
		create_by_java=true;
	}
	@Override
	protected void finalize() throws Throwable {
		// only free native objects this class allocated itself
		if(create_by_java)
		delete(nativePtr);
	}


	@Override
	public void setType(int type) {
		setType(nativePtr, type);
	}

	@Override
	public void setNumber(String number) {
		setNumber(nativePtr, number);
	}

	@Override
	public void setUUID(String uuid) {
		setUUID(nativePtr, uuid);
	}

	@Override
	public void setDate(String date) {
		setDate(nativePtr, date);
	}

	@Override
	public void setIsThumbnail(boolean yesno) {
		setIsThumbnail(nativePtr, yesno);
	}

	@Override
	public void setImageData(byte[] img_data) {
		setImageData(nativePtr, img_data);
	}

	@Override
	public int getType() {
		return getType(nativePtr);
	}

	@Override
	public String getNumber() {
		return getNumber(nativePtr);
	}

	@Override
	public String getUUID() {
		return getUUID(nativePtr);
	}

	@Override
	public String getDate() {
		return getDate(nativePtr);
	}

	@Override
	public boolean getIsThumbnail() {
		return getIsThumbnail(nativePtr);
	}

	@Override
	public byte[] getImageData() {
		return getImageData(nativePtr);
	}

	private native long newChatMediaResourceImpl();

	private native void delete(long ptr);

	private native void setType(long ptr, int type);

	private native void setNumber(long ptr, String number);

	private native void setUUID(long ptr, String uuid);

	private native void setDate(long ptr, String date);

	private native void setIsThumbnail(long ptr, boolean isThumbnail);

	private native void setImageData(long ptr, byte[] imageData);

	private native int getType(long ptr);

	private native String getNumber(long ptr);

	private native String getUUID(long ptr);

	private native String getDate(long ptr);

	private native boolean getIsThumbnail(long ptr);

	private native byte[] getImageData(long ptr);

}
