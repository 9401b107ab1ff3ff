/*
 * Enum-like set of call directions. Each constant adds itself to values as it is built, and
 * fromInt finds the constant for an engine integer by linear search, throwing a RuntimeException
 * for any value it does not know.
 */
package net.dalverix.voip.sipengine;

import java.util.Vector;

public class CallDirection {

	/**
	 * Must stay above the constants, which add themselves to it during static initialisation.
	 */
	private static Vector<CallDirection> values = new Vector<CallDirection>();
	public static CallDirection Outgoing = new CallDirection(0, "CallOutgoing");
	public static CallDirection Incoming = new CallDirection(1, "Callincoming");

	private int mValue;
	private String mStringValue;

	@Override
	public String toString() {
		return mStringValue;
	}

	private CallDirection(int value, String aStringValue) {
		mValue = value;
		mStringValue = aStringValue;
		// Every instance joins the list; the constructor is private, so only the two constants
		// ever do.
		values.addElement(this);
	}

	public static CallDirection fromInt(int value) {
		for (int i = 0; i < values.size(); i++) {
			CallDirection state = values.elementAt(i);
			if (state.mValue == value) {
				return state;
			}
		}
		throw new RuntimeException("state not found [" + value + "]");
	}
}
