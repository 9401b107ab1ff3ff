/*
 * Fixed set of call outcomes passed to every listener callback that carries an RPCStatus, each an
 * integer code with a name; fromInt looks one up by its code.
 */
package net.dalverix.rpc;

import java.util.Vector;

public class RPCStatus{

	
	/**
	 * Declared before the constants so that it already exists when their constructors add
	 * themselves.
	 */
	private static Vector<RPCStatus> values = new Vector<RPCStatus>();
	public static RPCStatus StatusFailed = new RPCStatus(-1, "StatusFailed");
	public static RPCStatus Success = new RPCStatus(0, "Success");
	public static RPCStatus ConnectTimeOut = new RPCStatus(1, "ConnectTimeOut");
	public static RPCStatus BadPayload = new RPCStatus(2, "BadPayload");
	

    private int mValue;
    private String mStringValue;

    @Override
    public String toString() {
        return mStringValue;
    }

    private RPCStatus(int value, String aStringValue) {
        mValue = value;
        mStringValue = aStringValue;
        values.addElement(this);
    }
    /**
     * Linear search, so fromInt(1) returns ConnectTimeOut; any code other than -1 to 2 throws.
     */
    public static RPCStatus fromInt(int value) {
        for (int i = 0; i < values.size(); i++) {
        	RPCStatus state = values.elementAt(i);
            if (state.mValue == value) {
                return state;
            }
        }
        throw new RuntimeException("state not found [" + value + "]");
    }
}
