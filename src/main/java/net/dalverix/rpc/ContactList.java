/*
 * Contact collection that is filled with addContact and read back by index.
 */
package net.dalverix.rpc;

public interface ContactList {

	public  void addContact(String name,String number);

	public int getContactListSize();

	public ContactItem getContactItemAt(int index);
	
}
