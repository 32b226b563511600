/*
 * Drives the app through Robolectric as a user would and checks the results. It starts the app
 * with the data server and Wi-Fi, answers the start dialog, installs the sample data, and then
 * taps through the main panel, the map, the program's modes list, one mode and its filter. After
 * each step it checks which flipper child is shown, the active place mode, the map centre and the
 * actions fired. The ProgramJobs helpers do the tapping, idling and screen reading. Order matters:
 * the map is dragged away before the program opens, so the recentring check means something, and
 * the mode database is downgraded on disk before the mode opens, so the upgrade can be observed.
 */
package com.valralor.mobitrip.programs;

import static com.valralor.mobitrip.MobiTripHost.find;
import static com.valralor.mobitrip.programs.ProgramJobs.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;

import com.nutiteq.android.MapView;
import com.valralor.mobitrip.MobiTripActivity;
import com.valralor.mobitrip.MobiTripHost;
import com.valralor.mobitrip.R;
import com.valralor.mobitrip.preferences.MobiTripContext;
import com.valralor.mobitrip.ui.controls.UIActionView;
import com.valralor.mobitrip.utils.DirUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class ProgramModesTest {

	/**
	 * Jobs 2 and 3 with the back key: the program opened from the main panel loads, recentres the map and
	 * lists its modes; a mode opened from the list opens (and upgrades) its database and shows the map;
	 * the rows' filter and route actions; back walks map, list and main; "Last used" reopens the mode.
	 */
	@Test
	public void openProgramAndItsModesThenGoBack() throws Exception {
		// the device plays the route audio that the route details load
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(250, 0));
		serverAndWifi();
		MobiTripActivity activity = MobiTripHost.start();
		MobiTripContext context = context(activity);
		// top() is the newest dialog's window; this answers the dialog open after start with No.
		tap(top(), activity.getString(R.string.no));
		MobiTripHost.installSample(activity);

		// Favourites and map, dragged far from the Old Town, then back to the main panel.
		tap(flipper().getChildAt(0), activity.getString(R.string.favorite_group_type_description));
		// Child 1 of the flipper is the map.
		assertEquals(1, flipper().getDisplayedChild());
		List<View> maps = new ArrayList<View>();
		collect(flipper().getCurrentView(), MapView.class, maps);
		long now = SystemClock.uptimeMillis();
		// A drag from (10,10) to (200,300) over 200 ms, enough to move the centre well away from
		// the program's area.
		maps.get(0).dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
		maps.get(0).dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_MOVE, 200, 300, 0));
		maps.get(0).dispatchTouchEvent(MotionEvent.obtain(now, now + 200, MotionEvent.ACTION_UP, 200, 300, 0));
		idle(500);
		// The centre must be more than one degree of latitude off 50.0614, so that the check after
		// opening the program proves the program recentred the map.
		assertTrue(Math.abs(context.getMapCenter().getLat() - 50.0614) > 1);
		activity.onBackPressed();
		idle(500);
		assertEquals(0, flipper().getDisplayedChild());

		// The Sightseeing database as an older app version left it (before PICTURE_DESCRIPTION).
		File modeDb = new File(DirUtils.APPLICATION_DIR, "points/oldtown_2/1/oldtown_1_2.mgd");
		SQLiteDatabase db = SQLiteDatabase.openDatabase(modeDb.getPath(), null, SQLiteDatabase.OPEN_READWRITE);
		// Dropping the table and setting user_version to 5 makes the file look like the older
		// schema; the app is expected to raise it to 6 and recreate the table.
		db.execSQL("DROP TABLE PICTURE_DESCRIPTION");
		db.setVersion(5);
		db.close();

		List<Integer> fired = new ArrayList<Integer>();
		// The action ids are kept in the order the listener receives them, so the exact sequence
		// can be compared below.
		context.registerActionListener((action, parameters) -> fired.add(action));
		tap(flipper().getChildAt(0), "Old Town");
		Dialog loading = null;
		// Keeps the last ProgramLoadingDialog among the dialogs ever shown, including ones already
		// closed; it stays null if there is none.
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			loading = dialog instanceof ProgramLoadingDialog ? dialog : loading;
		}
		assertEquals(Arrays.asList("Old Town", activity.getString(R.string.program_loading)),
				MobiTripHost.texts(loading.getWindow().getDecorView()));
		// The loading dialog is closed by the time tap's 1000 ms idle has ended.
		assertFalse(loading.isShowing());
		assertEquals(Arrays.asList(MobiTripContext.REQUEST_ACTIVE_PLACE_MODE_UPDATE, MobiTripContext.ACTIVE_PLACE_MODE_UPDATED,
				MobiTripContext.SWITCH_TO_CONTROL_MODE_LIST), fired);
		assertEquals("oldtown_0_2", context.getActivePlaceMode().toString());
		assertEquals(50.0614, context.getMapCenter().getLat(), 0.0005);
		assertEquals(19.9372, context.getMapCenter().getLon(), 0.0005);
		// Child 3 is the modes list with its filter.
		assertEquals(3, flipper().getDisplayedChild());
		assertEquals(Arrays.asList(activity.getString(R.string.help_program_mode_title),
				activity.getString(R.string.place_package_download_missing_two_lines), "Sightseeing", "Monuments and places of interest",
				"Routes", "Walking and cycling routes", "Events", "Concerts, festivals and exhibitions", "Maps", "Maps and your favourite places"), shown());

		tap(flipper().getCurrentView(), "Sightseeing");
		assertEquals(1, flipper().getDisplayedChild());
		assertEquals("oldtown_1_2", context.getActivePlaceMode().toString());
		assertTrue(MobiTripHost.texts(activity.getWindow().getDecorView()).contains("Sightseeing"));
		// Polls version() for up to 20 s; idleUntil reports whether the condition came true in
		// time.
		assertTrue(MobiTripHost.idleUntil(() -> version(modeDb) == 6, 20000));
		db = SQLiteDatabase.openDatabase(modeDb.getPath(), null, SQLiteDatabase.OPEN_READONLY);
		assertEquals(1, DatabaseUtils.queryNumEntries(db, "sqlite_master", "name = 'PICTURE_DESCRIPTION'"));
		// All five PLACES rows survive the upgrade.
		assertEquals(5, DatabaseUtils.queryNumEntries(db, "PLACES"));
		db.close();

		activity.onBackPressed();
		idle(500);
		assertEquals(3, flipper().getDisplayedChild());
		View row = find(flipper().getCurrentView(), "Sightseeing");
		// Climbs from the text view up to the row that holds it.
		while (!(row instanceof UIActionView)) {
			row = (View) row.getParent();
		}
		List<View> filter = new ArrayList<View>();
		// The first ImageButton found depth-first inside the row is its filter action.
		collect(row, ImageButton.class, filter);
		filter.get(0).performClick();
		idle(1000);
		assertTrue(shown().containsAll(Arrays.asList(activity.getString(R.string.filter_criterias), "Free entry", "Guided tours")));
		// The first back closes the filter and returns to the list; the second leaves the list for
		// the main panel.
		activity.onBackPressed();
		idle(500);
		assertTrue(shown().contains("Walking and cycling routes"));
		activity.onBackPressed();
		idle(500);
		assertEquals(0, flipper().getDisplayedChild());

		tap(flipper().getCurrentView(), activity.getString(R.string.place_mode_last));
		assertEquals(1, flipper().getDisplayedChild());
		assertEquals("oldtown_1_2", context.getActivePlaceMode().toString());
		activity.onBackPressed();
		idle(500);
		// Taps Routes on whatever the flipper shows after leaving the map; the route list appears
		// in a dialog.
		tap(flipper().getCurrentView(), "Routes");
		assertTrue(dialogTexts().contains("Royal Way"));
	}

	/**
	 * Opens the file read-only just long enough to read user_version, closing it in finally so
	 * repeated polling leaves no handles open.
	 */
	private static int version(File database) {
		SQLiteDatabase db = SQLiteDatabase.openDatabase(database.getPath(), null, SQLiteDatabase.OPEN_READONLY);
		try {
			return db.getVersion();
		} finally {
			db.close();
		}
	}
}
