/*
 * Stand-in for the BugSense crash-report service client (com.bugsense.trace.BugSenseHandler),
 * which is not served by any registry. It only writes what would be reported to android.util.Log;
 * nothing is sent anywhere.
 */
package com.bugsense.trace;

import android.content.Context;
import android.util.Log;

public class BugSenseHandler {
	private static final String TAG = "BugSense";

	public static void initAndStartSession(Context context, String apiKey) {
		Log.i(TAG, "Session started");
	}

	public static void closeSession(Context context) {
		Log.i(TAG, "Session closed");
	}

	public static void sendEvent(String event) {
		Log.i(TAG, "Event: " + event);
	}

	public static void sendException(Exception exception) {
		Log.e(TAG, "Exception", exception);
	}

	public static void sendExceptionMessage(String key, String value, Exception exception) {
		Log.e(TAG, key + ": " + value, exception);
	}
}
