/*
 * Friend entries read by count and index, in the form the listener callbacks deliver them.
 */
package net.dalverix.rpc;

public interface DalveRixFriendList {

	public int getSize();

	public DalveRixFriend getDalveRixFriendAtIndex(int index);
	
}
