/*
 * Immutable pair of a number and an int status.
 */
package cc.calravo.bean;

public class Friend {
	
	public final String number;
	public final int status;
	public Friend(String number, int status) {
		this.number = number;
		this.status = status;
	}
	
}
