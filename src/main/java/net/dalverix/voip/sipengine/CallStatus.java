/*
 * Enum-like set of final call outcomes read from call reports. The four constants register
 * themselves in values as they are built, and fromInt maps the engine's integers 0-3 back to them
 * by linear search. Any other integer throws a RuntimeException, which callers of getCallStatus
 * then see instead of null.
 */
package net.dalverix.voip.sipengine;

import java.util.Vector;

public class CallStatus {

	/**
	 * Must stay above the constants, which add themselves to it during static initialisation.
	 */
	private static Vector<CallStatus> values = new Vector<CallStatus>();
	public static CallStatus CallSuccess = new CallStatus(0, "CallSuccess");
	public static CallStatus CallAborted = new CallStatus(1, "CallAborted");
	public static CallStatus CallMissed = new CallStatus(2, "CallMissed");
	public static CallStatus CallDeclined = new CallStatus(3, "CallDeclined");

	private int mValue;
	private String mStringValue;

	@Override
	public String toString() {
		return mStringValue;
	}

	private CallStatus(int value, String aStringValue) {
		mValue = value;
		mStringValue = aStringValue;
		values.addElement(this);
	}

	public static CallStatus fromInt(int value) {
		for (int i = 0; i < values.size(); i++) {
			CallStatus state = values.elementAt(i);
			if (state.mValue == value) {
				return state;
			}
		}
		throw new RuntimeException("state not found [" + value + "]");
	}
}
