/*
 * Immutable friend entry made of a status code and a number.
 */
package net.dalverix.rpc;

public class DalveRixFriend {

	private int status_;
	private String number_;
	/**
	 * Status values that getStatus results can be compared against.
	 */
	public static int UnChanged = 0;
	public static int InfoChanged = 1;
	
	public DalveRixFriend(int status, String number) {
		status_ = status;
		number_ = number;
	}
	/**
	 * @return the status
	 */
	public int getStatus() {
		return status_;
	}
	/**
	 * @return the number
	 */
	public String getNumber() {
		return number_;
	}
}
