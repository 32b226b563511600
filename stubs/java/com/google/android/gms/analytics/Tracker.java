/*
 * Stand-in for the Google Analytics tracker (com.google.android.gms.analytics.Tracker): a hit is
 * written to android.util.Log and not sent anywhere.
 */
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

public class Tracker {
	private static final String TAG = "Analytics";

	Tracker() {
	}

	public void send(Map<String, String> hit) {
		Log.d(TAG, "Hit " + hit);
	}
}
