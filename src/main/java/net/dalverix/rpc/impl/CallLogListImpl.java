/*
 * Wraps a native call-log list by its pointer without ever freeing it, and exposes the list by
 * size and index.
 */
package net.dalverix.rpc.impl;

import net.dalverix.rpc.CallLogList;
import net.dalverix.rpc.OffLineCallLog;

class CallLogListImpl implements CallLogList {

	protected final long nativePtr;

	public CallLogListImpl(long nativePtr) {
		this.nativePtr = nativePtr;
	}

	private native String getCallLogDateAtIndex(long ptr, int index);

	private native boolean getCallLogIsVideoAtIndex(long ptr, int index);

	private native String getCallLogFromAtIndex(long ptr, int index);
	
	private native int getCallLogSize(long ptr);

	@Override
	public int getCallLogSize() {
		return getCallLogSize(nativePtr);
	}
	

	/**
	 * Each call builds a new OffLineCallLog from three native reads at the same index; keep the
	 * index below getCallLogSize, because it is not checked here.
	 */
	@Override
	public OffLineCallLog getCallLogAtIndex(int index) {
		return new OffLineCallLog(
				getCallLogFromAtIndex(nativePtr, index),
				getCallLogDateAtIndex(nativePtr, index),
				getCallLogIsVideoAtIndex(nativePtr, index));
	}

}
