/*
 * Drives the about, contact and rating dialogs in Robolectric and checks that each link starts an
 * ACTION_VIEW activity with the expected URI. Each check works on what top() returns after the
 * previous step, so the steps depend on their order. assertView takes one started activity per
 * call. The contact and rating steps must also set their flags in shared preferences.
 */
package com.valralor.mobitrip.supportdialogs;

import static com.valralor.mobitrip.MobiTripHost.find;
import static com.valralor.mobitrip.supportdialogs.ConfigurationTest.cancel;
import static com.valralor.mobitrip.supportdialogs.ConfigurationTest.context;
import static com.valralor.mobitrip.supportdialogs.ConfigurationTest.drawer;
import static com.valralor.mobitrip.supportdialogs.ConfigurationTest.idle;
import static com.valralor.mobitrip.supportdialogs.ConfigurationTest.root;
import static com.valralor.mobitrip.supportdialogs.ConfigurationTest.shows;
import static com.valralor.mobitrip.supportdialogs.ConfigurationTest.tap;
import static com.valralor.mobitrip.supportdialogs.ConfigurationTest.top;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.TextView;

import com.valralor.mobitrip.MobiTripActivity;
import com.valralor.mobitrip.MobiTripHost;
import com.valralor.mobitrip.R;
import com.valralor.mobitrip.preferences.MobiTripContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SupportDialogsTest {

	@Test
	public void aboutContactAndRatingDialogsSendTheirIntents() throws Exception {
		MobiTripActivity activity = MobiTripHost.start();
		// The first tap answers no on what top() gives right after start-up, and every later check
		// starts from that state.
		tap(top(), activity.getString(R.string.no));

		drawer(activity, R.string.about);
		// The title must be the app name and the current version joined by one space.
		assertTrue(shows(top(), activity.getString(R.string.app_name) + " " + MobiTripActivity.getCurrentVersion()));
		assertTrue(shows(top(), activity.getString(R.string.copyright)));
		tap(top(), "http://www.travelapp.example");
		// The data string must match the tapped URL exactly.
		assertView(activity, "http://www.travelapp.example");
		tap(top(), activity.getString(R.string.termofuse));
		assertTrue(shows(top(), activity.getString(R.string.termofuse)));
		cancel();
		cancel();

		drawer(activity, R.string.contact);
		assertTrue(shows(top(), activity.getString(R.string.contact_text)));
		// The address is a ClickableSpan inside the text, not a button, so the first span over the
		// whole text is clicked directly on the view.
		TextView mail = find(root(top()), "contact@travelapp.example");
		((Spanned) mail.getText()).getSpans(0, mail.length(), ClickableSpan.class)[0].onClick(mail);
		assertView(activity, "mailto:contact@travelapp.example");
		// The default false means a flag that was never written fails the check.
		assertTrue(context(activity).getSharedPreferences().getBoolean(MobiTripContext.KEY_CONTACT_DIALOG, false));
		cancel();

		context(activity).fireAction(MobiTripContext.SHOW_RATING_US);
		idle();
		assertTrue(shows(top(), activity.getString(R.string.mobik_rating_us_pre)));
		tap(top(), activity.getString(R.string.mobik_rating_us_now));
		assertView(activity, "market://details?id=com.valralor.mobitrip");
		assertTrue(context(activity).getSharedPreferences().getBoolean(MobiTripContext.KEY_RATING_DIALOG, false));
		// No dialog may be left open after the rating tap.
		assertTrue(MobiTripHost.openDialogs().isEmpty());
	}

	/**
	 * Robolectric's shadow hands back started activities in order, so each call checks the next
	 * one; if none was started it gives null and the test fails.
	 */
	private static void assertView(MobiTripActivity activity, String uri) {
		Intent sent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, sent.getAction());
		assertEquals(uri, sent.getDataString());
	}
}
