/*
 * Tests the configuration dialog and the hints through the running activity, and holds the static
 * screen helpers that DataFolderTest reuses. Each helper takes either a Dialog or a View; root()
 * turns the Dialog into its decor view. A typical step opens the side menu with drawer(), taps an
 * entry, reads texts or check boxes, and cancels the dialog. Every acting helper ends with a 300
 * ms idle so the app's work is done before the next assertion. restart() finishes the activity and
 * starts it again over the same files, which lets the first test check that a setting survives.
 */
package com.valralor.mobitrip.supportdialogs;

import static com.valralor.mobitrip.MobiTripHost.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.compat.Compatibility;
import android.os.SystemClock;
import android.support.v4.widget.DrawerLayout;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.PopupWindow;

import com.valralor.mobitrip.MobiTripActivity;
import com.valralor.mobitrip.MobiTripHost;
import com.valralor.mobitrip.R;
import com.valralor.mobitrip.preferences.MobiTripContext;
import com.valralor.mobitrip.utils.AppUtils;
import com.valralor.mobitrip.utils.DirUtils;

import java.io.File;
import java.lang.reflect.Field;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Configuration dialog and hints, driven from the running program; also the screen helpers of this package. */
@RunWith(RobolectricTestRunner.class)
public class ConfigurationTest {

	@Test
	public void changedSettingIsSavedKeptAfterRestartAndResetToDefaults() throws Exception {
		MobiTripActivity activity = MobiTripHost.start();
		tap(top(), activity.getString(R.string.no));
		drawer(activity, R.string.appilcationConfiguration);
		for (int entry : new int[] { R.string.configuration_gps, R.string.configuration_compass, R.string.upgrade_configuration,
				R.string.internet_access_configuration, R.string.hint, R.string.appilcationConfiguration_reset }) {
			// The failure message lists the dialog's texts, so a missing entry shows what was
			// there instead.
			assertTrue(texts(top()).toString(), shows(top(), activity.getString(entry)));
		}
		tap(top(), activity.getString(R.string.internet_access_configuration));
		String onlineMap = activity.getString(R.string.choosen_preferences_always_allow_online_map_title);
		assertTrue(shows(top(), onlineMap));
		// check() returns the state after the click; once mobile access is stopped, the
		// always-online-map option must disappear.
		assertTrue(check(top(), activity.getString(R.string.choosen_preferences_stop_mobile_access_title)));
		assertFalse(shows(top(), onlineMap));
		// The first cancel closes the internet access dialog, the second the configuration dialog.
		cancel();
		cancel();
		// The changed setting must already be written to common.conf in the data folder.
		assertTrue(AppUtils.getTextFromFile(new File(DirUtils.APPLICATION_DIR, "common.conf"))
				.contains("<stopAnyMobileAccess>true</stopAnyMobileAccess>"));

		// The new activity reads the same files, so the setting must come back checked.
		activity = restart(activity);
		drawer(activity, R.string.appilcationConfiguration);
		tap(top(), activity.getString(R.string.internet_access_configuration));
		assertTrue(checked(top(), activity.getString(R.string.choosen_preferences_stop_mobile_access_title)));
		assertFalse(shows(top(), onlineMap));
		cancel();
		tap(top(), activity.getString(R.string.appilcationConfiguration_reset));
		assertTrue(shows(top(), activity.getString(R.string.appilcationConfiguration_reset_question)));
		tap(top(), activity.getString(R.string.yes));
		// The toast text is trimmed before comparing, so surrounding whitespace does not matter.
		assertEquals(activity.getString(R.string.appilcationConfiguration_reset_message), ShadowToast.getTextOfLatestToast().trim());
		tap(top(), activity.getString(R.string.internet_access_configuration));
		// After the reset the box is back to unchecked and the online map option shows again.
		assertFalse(checked(top(), activity.getString(R.string.choosen_preferences_stop_mobile_access_title)));
		assertTrue(shows(top(), onlineMap));
	}

	@Test
	public void hintShowsOnceOnlyWhileSwitchedOnAndAgainAfterReset() throws Exception {
		MobiTripActivity activity = MobiTripHost.start();
		tap(top(), activity.getString(R.string.no));
		String map = activity.getString(R.string.hint_map_title);
		// Before any hint reset, opening the map does not bring up the map hint.
		assertFalse(openMapShowsHint(activity, map));

		drawer(activity, R.string.appilcationConfiguration);
		tap(top(), activity.getString(R.string.hint));
		tap(top(), activity.getString(R.string.hint_reset));
		cancel();
		assertTrue(openMapShowsHint(activity, map));
		// The newest popup is the hint that openMapShowsHint has just seen.
		PopupWindow hint = shadowOf(activity.getApplication()).getLatestPopupWindow();
		tap(hint.getContentView(), activity.getString(R.string.hint_show_no_more));
		assertFalse(hint.isShowing());
		assertFalse(openMapShowsHint(activity, map));
	}

	/** Taps the map shortcut of the main panel, tells whether the map hint came up, and goes back. */
	private static boolean openMapShowsHint(MobiTripActivity activity, String title) throws Exception {
		// Remembers the previous popup so that one left from an earlier step is not taken for the
		// new hint.
		PopupWindow before = shadowOf(activity.getApplication()).getLatestPopupWindow();
		tap(MobiTripActivity.getMainView(), activity.getString(R.string.favorite_group_type_description));
		// Waits up to 5 s; the result is ignored because the next line checks again.
		MobiTripHost.idleUntil(() -> popupShowing(activity, before), 5000);
		boolean shown = popupShowing(activity, before)
				&& shows(shadowOf(activity.getApplication()).getLatestPopupWindow().getContentView(), title);
		activity.onBackPressed();
		idle();
		return shown;
	}

	private static boolean popupShowing(MobiTripActivity activity, PopupWindow before) {
		PopupWindow latest = shadowOf(activity.getApplication()).getLatestPopupWindow();
		// Only a popup other than the remembered one that is still showing counts as newly shown.
		return latest != null && latest != before && latest.isShowing();
	}

	// ---- screen helpers shared by the tests of this package ----

	static MobiTripContext context(MobiTripActivity activity) throws Exception {
		// Reads the activity's private field by reflection; renaming the field makes this throw
		// NoSuchFieldException.
		Field field = MobiTripActivity.class.getDeclaredField("mobiTripContext");
		field.setAccessible(true);
		return (MobiTripContext) field.get(activity);
	}

	/** The newest dialog still open. */
	static Dialog top() {
		List<Dialog> dialogs = MobiTripHost.openDialogs();
		// Fails with a clear message instead of an index error when no dialog is open.
		assertFalse("no dialog open", dialogs.isEmpty());
		return dialogs.get(dialogs.size() - 1);
	}

	static void cancel() throws InterruptedException {
		// cancel() rather than dismiss() also runs the dialog's cancel listener.
		top().cancel();
		idle();
	}

	/** A dialog's window or the view itself. */
	static View root(Object where) {
		// Anything that is not a Dialog must be a View, or the cast throws.
		return where instanceof Dialog ? ((Dialog) where).getWindow().getDecorView() : (View) where;
	}

	/** Whether a shown text view there has the text as one of its lines. */
	static boolean shows(Object where, String text) {
		return find(root(where), text) != null;
	}

	static List<String> texts(Object where) {
		return MobiTripHost.texts(root(where));
	}

	static void idle() throws InterruptedException {
		// The condition is never true, so this always idles the full 300 ms.
		MobiTripHost.idleUntil(() -> false, 300);
	}

	/** Opens the side menu with the menu key, runs its slide animation frame by frame, and taps its item. */
	static void drawer(MobiTripActivity activity, int title) throws Exception {
		activity.onKeyUp(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
		View decor = activity.getWindow().getDecorView();
		// Walks down the first children from the decor view until it reaches the DrawerLayout; the
		// drawer must lie on that first-child chain.
		View menu = decor;
		while (!(menu instanceof DrawerLayout)) {
			menu = ((ViewGroup) menu).getChildAt(0);
		}
		View drawerLayout = menu;
		MobiTripHost.idleUntil(() -> {
			// Each poll calls computeScroll so the drawer's slide moves on a frame, until the
			// item's text can be found or 5 s pass.
			drawerLayout.computeScroll();
			return find(decor, activity.getString(title)) != null;
		}, 5000);
		tap(decor, activity.getString(title));
	}

	/** Taps the text the way a finger does: on its button, list row, or the touchable row holding it. */
	static void tap(Object where, String text) throws Exception {
		View view = find(root(where), text);
		assertNotNull(text + " not in " + texts(where), view);
		// Climbs from the text view while it is not clickable; a list parent gets an item click at
		// the view's position, and a parent with an ImageButton child gets its first such button
		// clicked.
		while (!view.isClickable()) {
			ViewGroup parent = (ViewGroup) view.getParent();
			if (parent instanceof AdapterView) {
				AdapterView<?> list = (AdapterView<?>) parent;
				int position = list.getPositionForView(view);
				list.performItemClick(view, position, list.getItemIdAtPosition(position));
				idle();
				return;
			}
			for (int i = 0; i < parent.getChildCount(); i++) {
				if (parent.getChildAt(i) instanceof ImageButton) {
					parent.getChildAt(i).performClick();
					idle();
					return;
				}
			}
			view = parent;
		}
		// A clickable view with a click listener is clicked directly; otherwise a down and an up
		// at (1,1), 50 ms apart, reach views that handle touches themselves.
		if (view.hasOnClickListeners()) {
			view.performClick();
		} else {
			long now = SystemClock.uptimeMillis();
			view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
			view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 1, 1, 0));
		}
		idle();
	}

	static CompoundButton box(Object where, String label) {
		// The check box must be a sibling of the label inside the same row.
		ViewGroup row = (ViewGroup) find(root(where), label).getParent();
		for (int i = 0; i < row.getChildCount(); i++) {
			if (row.getChildAt(i) instanceof CompoundButton) {
				return (CompoundButton) row.getChildAt(i);
			}
		}
		// Throws AssertionError when the row has no CompoundButton.
		throw new AssertionError("no check box by " + label);
	}

	static boolean checked(Object where, String label) {
		return box(where, label).isChecked();
	}

	/** Clicks the check box of the labelled row and returns its new state. */
	static boolean check(Object where, String label) throws Exception {
		box(where, label).performClick();
		idle();
		// Reads the state again after the idle, so the value reflects what the app left.
		return checked(where, label);
	}

	/** Closes the program's windows and starts it again in the same files, as after a restart. */
	static MobiTripActivity restart(MobiTripActivity activity) throws Exception {
		// Dialogs are dismissed so they do not stay among the open dialogs that the new start
		// would see.
		for (Dialog dialog : MobiTripHost.openDialogs()) {
			dialog.dismiss();
		}
		activity.finish();
		// MobiTripHost.start() sets the platform's compat overrides, which a process may set only once.
		Compatibility.clearOverrides();
		return MobiTripHost.start();
	}
}
