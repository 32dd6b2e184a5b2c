/*
 * Passes messages to android.util.Log at a chosen priority, but only when BuildConfig.DEBUG is
 * true, so non-debug builds log nothing. logDebug and logError use the fixed tag "UPTSM", while
 * the other entry points take the caller's tag.
 */
package com.unionpay.tsm.utils;

import android.util.Log;

import java.io.File;

final public class Logger {

	private static File secondaryLogFile = null;
	private static File logFile = null;

	private static final void logWithLevel(int level, String tag, String string) {
		// A priority outside the five handled cases falls to default and is dropped silently.
		if (BuildConfig.DEBUG) {
			switch (level) {
			case Log.VERBOSE:
				Log.v(tag, string, null);
				break;
			case Log.DEBUG:
				Log.d(tag, string, null);
				break;
			case Log.INFO:
				Log.i(tag, string, null);
				break;
			case Log.WARN:
				Log.w(tag, string, null);
				break;
			case Log.ERROR:
				Log.e(tag, string, null);
				break;
			default:
				break;
			}
		}
	}

	public static final void logDebug(String message) {
		logWithLevel(Log.DEBUG, "UPTSM", message);
	}
	
	public static final void logDebugWithTag(String tag, String message) {
		logWithLevel(Log.DEBUG, tag, message);
	}
	
	public static final void logError(String message) {
		logWithLevel(Log.ERROR, "UPTSM", message);
	}

	public static final void logInfo(String tag, String message) {
		logWithLevel(Log.INFO, tag, message);
	}

	public static final void logErrorWithTag(String tag, String message) {
		logWithLevel(Log.ERROR, tag, message);
	}

}
