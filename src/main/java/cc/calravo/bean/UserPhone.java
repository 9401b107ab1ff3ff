/*
 * Immutable type label and phone number, displayed per row by UserPhoneAdapter.
 */
package cc.calravo.bean;

public class UserPhone {
	
	public final String type;
	public final String phoneNumber;
	
	
	public UserPhone(String type, String phoneNumber) {
		super();
		this.type = type;
		this.phoneNumber = phoneNumber;
	}

}
