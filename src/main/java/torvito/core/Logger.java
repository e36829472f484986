/*
 * Writes debug and error messages to the Android log under one tag, but only while
 * Config.loggingEnabled is true; the flag is checked on every call.
 */
package torvito.core;

import android.util.Log;

public class Logger {

	private static String logTag = "AZV2";

	public static void debug(String message) {
		if (Config.loggingEnabled) {
			Log.d(logTag, message);
		}
	}

	public static void error(String message) {
		if (Config.loggingEnabled) {
			Log.e(logTag, message);
		}
	}
}
