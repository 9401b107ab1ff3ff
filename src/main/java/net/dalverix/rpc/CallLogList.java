/*
 * Offline call records, read by count and then by index.
 */
package net.dalverix.rpc;

public interface CallLogList {

	public int getCallLogSize();

	public OffLineCallLog getCallLogAtIndex(int index);
}
