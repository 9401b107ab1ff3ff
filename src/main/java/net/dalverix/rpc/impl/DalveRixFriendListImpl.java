package net.dalverix.rpc.impl;

import net.dalverix.rpc.DalveRixFriend;
import net.dalverix.rpc.DalveRixFriendList;

class DalveRixFriendListImpl implements DalveRixFriendList {

	protected final long nativePtr;

	public DalveRixFriendListImpl(long nativePtr) {
		this.nativePtr = nativePtr;
	}

	private native String getFriendNumberAtIndex(long ptr, int index);

	private native int getFriendStatusAtIndex(long ptr, int index);

	private native int getSize(long ptr);

	@Override
	public int getSize() {
		return getSize(nativePtr);
	}

	/**
	 * Builds a new DalveRixFriend on each call from two separate native reads at the same index;
	 * the index is passed to native code unchecked.
	 */
	@Override
	public DalveRixFriend getDalveRixFriendAtIndex(int index) {
		return new DalveRixFriend(
				getFriendStatusAtIndex(nativePtr, index),getFriendNumberAtIndex(nativePtr, index));
	}

}
