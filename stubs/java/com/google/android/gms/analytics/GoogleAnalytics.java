/*
 * Stand-in for Google Analytics (com.google.android.gms.analytics, part of Play services, not on
 * Maven Central): hands out trackers that take the hits and send nothing.
 */
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {
	private static GoogleAnalytics instance;

	private GoogleAnalytics() {
	}

	public static synchronized GoogleAnalytics getInstance(Context context) {
		// The context is not used here, unlike the library.
		if (instance == null) {
			instance = new GoogleAnalytics();
		}
		return instance;
	}

	/**
	 * The configuration resource is not read; the tracker only logs the hits.
	 */
	public Tracker newTracker(int configResId) {
		return new Tracker();
	}
}
