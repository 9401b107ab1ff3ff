/*
 * Fixed results of offline call, missed-call and message requests, each an integer code with a
 * name; fromInt maps a code back to its constant.
 */
package net.dalverix.rpc;

import java.util.Vector;

public class OffLineRequestResault {

	/**
	 * Must precede the constants, which add themselves to it as they are built.
	 */
	private static Vector<OffLineRequestResault> values = new Vector<OffLineRequestResault>();
	public static OffLineRequestResault DestnationNotExist = new OffLineRequestResault(-1,
			"DestnationNotExist");
	
	public static OffLineRequestResault PeerNotAllowThisRequest = new OffLineRequestResault(
			-2, "PeerNotAllowThisRequest");
	
	public static OffLineRequestResault Success = new OffLineRequestResault(
			0, "Success");
	
	private int mValue;
	private String mStringValue;

	@Override
	public String toString() {
		return mStringValue;
	}

	private OffLineRequestResault(int value, String aStringValue) {
		mValue = value;
		mStringValue = aStringValue;
		OffLineRequestResault.values.addElement(this);
	}

	/**
	 * For example, fromInt(-2) returns PeerNotAllowThisRequest, and any code outside -2 to 0
	 * throws a RuntimeException.
	 */
	public static OffLineRequestResault fromInt(int value) {
		for (int i = 0; i < OffLineRequestResault.values.size(); ++i) {
			OffLineRequestResault state = OffLineRequestResault.values
					.elementAt(i);
			if (state.mValue == value)
				return state;
		}
		throw new RuntimeException("state not found [" + value + "]");
	}
}
