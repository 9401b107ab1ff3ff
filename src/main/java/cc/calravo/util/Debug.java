/*
 * Static forwarders to android.util.Log at info, debug and error levels, passing the tag and
 * message through unchanged.
 */
package cc.calravo.util;

import android.util.Log;

/**
 * Log wrapper used throughout the app; every call goes to android.util.Log with the same tag.
 */
public class Debug {

	public static void i(String tag, String msg) {
		Log.i(tag, msg);
	}

	public static void d(String tag, String msg) {
		Log.d(tag, msg);
	}

	public static void e(String tag, String msg) {
		Log.e(tag, msg);
	}
}
