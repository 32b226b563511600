package com.valralor.mobitrip.programs;

import static com.valralor.mobitrip.programs.ProgramJobs.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.os.Process;

import com.valralor.mobitrip.MobiTripActivity;
import com.valralor.mobitrip.MobiTripHost;
import com.valralor.mobitrip.R;
import com.valralor.mobitrip.preferences.MobiTripContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowProcess;

@RunWith(RobolectricTestRunner.class)
public class FirstRunPromptsTest {

	/**
	 * On a first run: the welcome dialog, then the prompt to download data, which opens the
	 * server's list; no "what's new" on a fresh install; then a restart request.
	 */
	@Test
	public void welcomeThenFirstDownloadPromptThenRestart() throws Exception {
		serverAndWifi();
		MobiTripActivity activity = MobiTripHost.start();
		MobiTripContext context = context(activity);
		assertEquals(activity.getString(R.string.welcome_title), MobiTripHost.texts(top()).get(0));
		tap(top(), activity.getString(R.string.yes));
		assertEquals(1, MobiTripHost.openDialogs().size());
		assertTrue(MobiTripHost.texts(top()).containsAll(java.util.Arrays.asList(activity.getString(R.string.load_start_no_data),
				activity.getString(R.string.load_start_no_maps_packages))));
		tap(top(), activity.getString(R.string.yes));
		assertTrue(MobiTripHost.idleUntil(() -> dialogTexts().contains("Old Town"), 30000));
		assertFalse(dialogTexts().contains(activity.getString(R.string.what_is_new_title)));
		assertFalse(context.getSharedPreferences().getBoolean("KEY_FIRST_RUN", true));
		assertEquals(40160, context.getSharedPreferences().getLong("KEY_LAST_CHANGES_NOTIFICATION", -1));

		long asked = System.currentTimeMillis();
		context.fireAction(MobiTripContext.REQUEST_APP_RESTART);
		ShadowAlarmManager alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
		assertTrue(MobiTripHost.idleUntil(() -> ShadowProcess.wasKilled(Process.myPid()), 30000));
		assertEquals(1, alarms.getScheduledAlarms().size());
		Intent start = shadowOf(alarms.getScheduledAlarms().get(0).operation).getSavedIntent();
		assertEquals(MobiTripActivity.class.getName(), start.getComponent().getClassName());
		// the app starts again 1.5 s after the request
		long at = alarms.getScheduledAlarms().get(0).getTriggerAtMs();
		assertTrue(at >= asked + 1500 && at <= System.currentTimeMillis() + 1500);
		assertEquals(0, flipper().getChildCount());
	}
}
