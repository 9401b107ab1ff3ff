/*
 * Immutable pair of one contact's name and number.
 */
package net.dalverix.rpc;

public class ContactItem {

    private String phone_;
    
    private String name_;
    
    /**
     * Takes the name first and the number second, the reverse of the field order.
     */
    public ContactItem(String name, String number) {
		phone_=number;
		name_=name;
	}

	/**
	 * @return the name
	 */
	public String getName() {
		return name_;
	}

	/**
	 * @return the number
	 */
	public String getNumber() {
		return phone_;
	}
		    
}
