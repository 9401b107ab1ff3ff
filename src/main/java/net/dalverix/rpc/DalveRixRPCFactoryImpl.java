/*
 * Default factory: loading this class loads the dalverix_rpc-jni library, and each createPhoneCore
 * call returns a new DalveRixPRCImpl holding the listener.
 */
package net.dalverix.rpc;

import android.util.Log;

import net.dalverix.rpc.impl.DalveRixPRCImpl;

public class DalveRixRPCFactoryImpl extends DalveRixRPCFactory {

	private static native boolean NativeInit();
	static {
		Log.d("*DalveRixRPC*", "Loading dalverix_rpc-jni...");
		System.loadLibrary("dalverix_rpc-jni");
	}

	@Override
	public DalveRixRPC createPhoneCore(DalveRixRPCListener alistener) {
		return new DalveRixPRCImpl(alistener);
	}

}
