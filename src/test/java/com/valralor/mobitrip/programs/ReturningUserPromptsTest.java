package com.valralor.mobitrip.programs;

import static com.valralor.mobitrip.MobiTripHost.find;
import static com.valralor.mobitrip.programs.ProgramJobs.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.text.format.DateFormat;
import android.view.View;

import com.valralor.mobitrip.MainPanel;
import com.valralor.mobitrip.MobiTripActivity;
import com.valralor.mobitrip.MobiTripHost;
import com.valralor.mobitrip.R;

import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowInstrumentation;

@RunWith(RobolectricTestRunner.class)
public class ReturningUserPromptsTest {

	/**
	 * For a user of an older version: "what's new" at start; the rating prompt only once 14 days and
	 * 45 minutes of use have passed; the contact offer on the Mobik; the back key leaving from the main panel.
	 */
	@Test
	public void whatsNewRatingAndContactPromptsWhenTheirConditionsHold() throws Exception {
		SharedPreferences preferences = RuntimeEnvironment.getApplication().getSharedPreferences("MobiTripActivity", 0);
		preferences.edit().putBoolean("KEY_FIRST_RUN", false).putLong("KEY_LAST_CHANGES_NOTIFICATION", 40158)
				.putString("FIRST_RUN_DATE", DateFormat.getDateFormat(RuntimeEnvironment.getApplication())
						.format(new Date(System.currentTimeMillis() - 20L * 24 * 3600 * 1000)))
				.putLong("KEY_TIME_OF_WORK", 44 * 60 * 1000).commit();
		MobiTripActivity activity = MobiTripHost.start();
		idle(500);
		assertEquals(activity.getString(R.string.what_is_new_title), MobiTripHost.texts(top()).get(0));
		// only what is newer than the installed 158: the bug fixes after 159 and 159 itself
		assertTrue(MobiTripHost.texts(top()).contains(activity.getString(R.string.changes_bug_fix_version)));
		assertTrue(MobiTripHost.texts(top()).contains(activity.getString(R.string.changes_159_ver)));
		assertFalse(MobiTripHost.texts(top()).contains(activity.getString(R.string.changes_158_ver)));
		assertEquals(40160, preferences.getLong("KEY_LAST_CHANGES_NOTIFICATION", -1));
		MobiTripHost.openDialogs().get(0).dismiss();

		MainPanel panel = (MainPanel) flipper().getChildAt(0);
		View mobik = panel.getChildAt(panel.getChildCount() - 1);
		String rating = activity.getString(R.string.mobik_rating_us_pre);
		// 44 minutes of use: never the rating prompt; the contact offer comes by chance (1 in 5 a resume)
		for (int i = 0; i < 40 && background(mobik) != R.drawable.mobikcontact; i++) {
			resume(activity);
			assertFalse(dialogTexts().contains(rating));
		}
		assertEquals(R.drawable.mobikcontact, background(mobik));
		mobik.performClick();
		idle(500);
		assertNotNull(find(top(), activity.getString(R.string.contact_text)));
		assertTrue(preferences.getBoolean("KEY_CONTACT_DIALOG", false));
		MobiTripHost.openDialogs().get(0).dismiss();

		// 46 minutes: the rating prompt by chance (1 in 3 a resume)
		preferences.edit().putLong("KEY_TIME_OF_WORK", 46 * 60 * 1000).commit();
		for (int i = 0; i < 40 && !dialogTexts().contains(rating); i++) {
			resume(activity);
		}
		assertTrue(dialogTexts().contains(rating));
		// "Rate now" on a device with no store app: nothing opens, and the prompt closes
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		find(top(), activity.getString(R.string.mobik_rating_us_now)).performClick();
		assertTrue(preferences.getBoolean("KEY_RATING_DIALOG", false));
		assertTrue(MobiTripHost.openDialogs().isEmpty());

		activity.onBackPressed();
		assertTrue(activity.isFinishing());
	}

	/** The user leaves the app and comes back to it. */
	private static void resume(MobiTripActivity activity) throws Exception {
		ShadowInstrumentation.getInstrumentation().callActivityOnPause(activity);
		ShadowInstrumentation.getInstrumentation().callActivityOnResume(activity);
		idle(300);
	}
}
