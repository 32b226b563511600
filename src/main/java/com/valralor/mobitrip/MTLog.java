package com.valralor.mobitrip;

import android.util.Log;

import com.valralor.mobitrip.utils.AppUtils;

/**
 * Application log over android.util.Log. Messages may be null (callers pass e.getMessage()), so
 * they are passed on as text, since Log refuses a null message.
 */
public class MTLog {

	/**
	 * Level of detailed debug output, such as per-event sensor values; printed only when
	 * AppUtils.DEBUG_LEVEL is at least this high.
	 */
	public static final int DEBUG_LEVEL_3 = 3;

	/**
	 * Only static methods; no instances.
	 */
	private MTLog() {
	}

	public static void e(String tag, String msg) {
		// String.valueOf turns a null message into the text "null".
		Log.e(tag, String.valueOf(msg));
	}

	public static void e(String tag, String msg, Throwable t) {
		Log.e(tag, String.valueOf(msg), t);
	}

	public static void d(String tag, String msg) {
		Log.d(tag, String.valueOf(msg));
	}

	/**
	 * Prints only when level is not above AppUtils.DEBUG_LEVEL.
	 */
	public static void d(int level, String tag, String msg) {
		// Higher levels are more detailed: with DEBUG_LEVEL 2, calls at levels 0 to 2 print and
		// DEBUG_LEVEL_3 output stays silent.
		if (level <= AppUtils.DEBUG_LEVEL) {
			Log.d(tag, String.valueOf(msg));
		}
	}

	public static void i(String tag, String msg) {
		Log.i(tag, String.valueOf(msg));
	}

	public static void i(String tag, String msg, Throwable t) {
		Log.i(tag, String.valueOf(msg), t);
	}

	public static void w(String tag, String msg) {
		Log.w(tag, String.valueOf(msg));
	}

	/**
	 * Performance timings; printed only when AppUtils.PERFORMANCE_DEBUG is on.
	 */
	public static void p(String tag, String msg) {
		if (AppUtils.PERFORMANCE_DEBUG) {
			// Written at debug priority, so a logcat filter that hides debug output hides these
			// too.
			Log.d(tag, String.valueOf(msg));
		}
	}
}
