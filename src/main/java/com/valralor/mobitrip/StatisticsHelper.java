/*
 * Sends usage events and timing hits to Google Analytics through one Tracker. start() builds the
 * tracker once and marks when the app started. startTrakckingProgramUsage and stopTracking add the
 * time spent in each program mode into a per-mode map, and flushTimers sends the app usage time
 * and each mode's total, then resets them. Every send checks for a tracker first, so nothing is
 * reported before start() has been called.
 */
package com.valralor.mobitrip;

import android.content.Context;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.valralor.mobitrip.programs.SimpleProgramMode;

import java.util.HashMap;
import java.util.Map;

public class StatisticsHelper {
	private static final String USER_EVENTS_CATEGORY = "User Events Category";
	private static final String TIME_CATEGORY = "Time Category";

	private static final String PROGRAM_INSTALL_ACTION = "Program installed";
	private static final String MAP_INSTALL_ACTION = "Map installed";
	private static final String PROGRAM_SWITCH_ACTION = "Program switch";

	private static final String PROGRAM_USAGE_TIME = "Time of program usage";
	private static final String APPLICATION_USAGE_TIME = "Time of app usage";

	private static final String APPLICATION_FEATURE_ACTION = "Feature activated";

	public static final String AR_FEATURE = "AR";

	private Context context;

	private Tracker tracker;

	/**
	 * Running total of milliseconds per program mode, summed over all tracking sessions since the
	 * last flush.
	 */
	private Map<SimpleProgramMode, Long> programToTimeMap = new HashMap<SimpleProgramMode, Long>();
	private SimpleProgramMode currentTrackingSimpleProgramMode = null;
	private long startTimeOfTrackingSimpleProgramMode = 0;

	/**
	 * Starts at -1, and flushTimers only reports when the value is above zero. A flush before
	 * start(), or a second flush without a new start(), therefore sends no app time.
	 */
	private long applicationStartTime = -1;

	public StatisticsHelper(Context context) {
		this.context = context;
	}

	public void start() {
		// Calling start() again reuses the existing tracker and only resets the app start time.
		if (tracker == null) {
			GoogleAnalytics analytics = GoogleAnalytics.getInstance(context);
			tracker = analytics.newTracker(R.xml.analytics);
		}
		applicationStartTime = System.currentTimeMillis();
	}

	public synchronized void flushTimers() {
		if (tracker != null) {
			if (applicationStartTime > 0) {
				long usageDurationForApp = System.currentTimeMillis() - applicationStartTime;
				reportUsageTime(usageDurationForApp, APPLICATION_USAGE_TIME, "App version " + MobiTripActivity.getCurrentVersion());
				// Setting this to zero keeps a repeated flush from reporting the same app session
				// twice.
				applicationStartTime = 0;
			}

			// Closes the session that is still open so its time is counted in this flush.
			// Afterwards no mode is being tracked until tracking is started again.
			stopTracking();
			for (SimpleProgramMode simpleProgramMode : programToTimeMap.keySet()) {
				Long time = programToTimeMap.get(simpleProgramMode);
				if (time != null) {
					reportUsageTime(time, PROGRAM_USAGE_TIME, simpleProgramMode.getSignature());
				}
			}
			// Totals are dropped after they are sent. If the tracker is null the whole block is
			// skipped, so the totals stay in the map.
			programToTimeMap.clear();
		}

	}

	public synchronized void startTrakckingProgramUsage(SimpleProgramMode simpleProgramMode) {
		if (simpleProgramMode != null) {
			// Closes the previous mode's session before switching, so no time is lost or counted
			// twice. A null mode leaves the current tracking unchanged.
			stopTracking();
			currentTrackingSimpleProgramMode = simpleProgramMode;
			startTimeOfTrackingSimpleProgramMode = System.currentTimeMillis();
		}
	}

	public synchronized void stopTracking() {
		if (currentTrackingSimpleProgramMode != null && startTimeOfTrackingSimpleProgramMode > 0) {
			Long trackingTime = programToTimeMap.get(currentTrackingSimpleProgramMode);
			if (trackingTime == null) {
				trackingTime = 0l;
			}
			// Adds elapsed time to the stored total. For example, with 2000 ms already stored, a
			// session started at 10000 and stopped at 13000 brings the total to 5000.
			trackingTime += System.currentTimeMillis() - startTimeOfTrackingSimpleProgramMode;
			programToTimeMap.put(currentTrackingSimpleProgramMode, trackingTime);
		}
		// Reset even when nothing was tracked, so a second stop adds no time.
		currentTrackingSimpleProgramMode = null;
		startTimeOfTrackingSimpleProgramMode = 0;
	}

	/**
	 * Sends one timing hit in TIME_CATEGORY with the given value, with the variable naming what
	 * was timed and the label naming the version or mode.
	 */
	private synchronized void reportUsageTime(long timeInSec, String variable, String label) {
		if (tracker != null) {
			tracker.send(new HitBuilders.TimingBuilder().setCategory(TIME_CATEGORY).setValue(timeInSec).setVariable(variable).setLabel(label).build());
		}

	}

	public void reportFeatureUsage(String feature) {
		if (tracker != null) {
			tracker.send(new HitBuilders.EventBuilder().setCategory(USER_EVENTS_CATEGORY).setAction(APPLICATION_FEATURE_ACTION).setLabel(feature).build());
		}
	}

	public void reportProgramModeSwitch(SimpleProgramMode simpleProgramMode) {
		if (tracker != null) {
			// Assumes a non-null mode, since getSignature is called on it directly.
			tracker.send(new HitBuilders.EventBuilder().setCategory(USER_EVENTS_CATEGORY).setAction(PROGRAM_SWITCH_ACTION).setLabel(simpleProgramMode.getSignature())
					.build());
		}
	}

	public void reportProgramInstall(SimpleProgramMode simpleProgramMode) {
		if (tracker != null) {
			tracker.send(new HitBuilders.EventBuilder().setCategory(USER_EVENTS_CATEGORY).setAction(PROGRAM_INSTALL_ACTION).setLabel(simpleProgramMode.getSignature())
					.build());
		}
	}

	public void reportMapInstall(String programModeId) {
		if (tracker != null) {
			tracker.send(new HitBuilders.EventBuilder().setCategory(USER_EVENTS_CATEGORY).setAction(MAP_INSTALL_ACTION).setLabel(programModeId).build());
		}
	}

}
