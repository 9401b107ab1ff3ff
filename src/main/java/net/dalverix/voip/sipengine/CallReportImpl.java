/*
 * Java view of one native call report. Every getter passes nativePtr to a matching native method
 * and returns the engine's answer, turning the direction and status integers into constants
 * through fromInt. Nothing is cached, so each getter reads the native object again.
 */
package net.dalverix.voip.sipengine;

/**
 * Wraps a call report that the engine passes to OnCallReport. The native object belongs to the
 * engine, so this class never frees it.
 */
public class CallReportImpl implements CallReport {

	protected final long nativePtr;

	public CallReportImpl(long nativePtr) {
		this.nativePtr = nativePtr;
	}

	@Override
	protected void finalize() throws Throwable {
	}

	@Override
	public String getFrom() {
		return getFrom(nativePtr);
	}

	@Override
	public String getTo() {
		return getTo(nativePtr);
	}

	/**
	 * Start of the call as "yyyy-MM-dd HH:mm:ss".
	 */
	@Override
	public String getDateTime() {
		return getDateTime(nativePtr);
	}

	@Override
	public boolean isVideoCall() {
		return isVideoCall(nativePtr);
	}

	@Override
	public boolean getCallRecord() {
		return getCallRecord(nativePtr);
	}

	/**
	 * fromInt throws a RuntimeException for an integer outside the known directions, so this
	 * getter can throw rather than return null; getCallStatus behaves the same way.
	 */
	@Override
	public CallDirection getDirection() {
		return CallDirection.fromInt(getDirection(nativePtr));
	}

	@Override
	public CallStatus getCallStatus() {
		return CallStatus.fromInt(getCallStatus(nativePtr));
	}

	/**
	 * Talk time in seconds; 0 for a call that never connected.
	 */
	@Override
	public int getDuration() {
		return getDuration(nativePtr);
	}

	@Override
	public String getRecordFile() {
		return getRecordFile(nativePtr);
	}

	private native String getFrom(long ptr);
	private native String getTo(long ptr);
	private native String getDateTime(long ptr);
	private native boolean isVideoCall(long ptr);
	private native boolean getCallRecord(long ptr);
	private native int getDirection(long ptr);
	private native int getCallStatus(long ptr);
	private native int getDuration(long ptr);
	private native String getRecordFile(long ptr);
}
