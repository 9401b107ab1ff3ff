/*
 * Fixed set of account-creation results, each pairing an integer code with a name; fromInt maps a
 * code back to its constant.
 */
package net.dalverix.rpc;

import java.util.Vector;

public class CreateUserStatus {

	/**
	 * Declared before the constants because each constructor appends itself here; placed after
	 * them, it would still be null and the first constructor would throw.
	 */
	private static Vector<CreateUserStatus> values = new Vector<CreateUserStatus>();
	public static CreateUserStatus CreateSuccess = new CreateUserStatus(0,
			"CreateSuccess");
	public static CreateUserStatus DBConnectFailed = new CreateUserStatus(
			1, "DBConnectFailed");
	public static CreateUserStatus ExceedMaxRegisterTimes = new CreateUserStatus(
			2, "ExceedMaxRegisterTimes");
	public static CreateUserStatus BadParams = new CreateUserStatus(3,
			"BadParams");
	public static CreateUserStatus UnknownError = new CreateUserStatus(4,
			"UnknownError");
	private int mValue;
	private String mStringValue;

	@Override
	public String toString() {
		return mStringValue;
	}

	private CreateUserStatus(int value, String aStringValue) {
		mValue = value;
		mStringValue = aStringValue;
		CreateUserStatus.values.addElement(this);
	}

	/**
	 * Scans in declaration order, so fromInt(2) gives ExceedMaxRegisterTimes; any code outside 0
	 * to 4 throws a RuntimeException instead of returning null.
	 */
	public static CreateUserStatus fromInt(int value) {
		for (int i = 0; i < CreateUserStatus.values.size(); ++i) {
			CreateUserStatus state = CreateUserStatus.values
					.elementAt(i);
			if (state.mValue == value)
				return state;
		}
		throw new RuntimeException("state not found [" + value + "]");
	}
}
