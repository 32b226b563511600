/*
 * Drives the running program through Robolectric the way a user would, to check the place filter,
 * the ranking range of places and the find-a-place list. The static helpers keep the started
 * activity and its context in shared fields, so start or openSightseeingOnMap must run before any
 * other helper. tap, menu, back and tick act on the top window, which top picks as the last open
 * dialog or else the activity. All of them except tick then idle the host so the program can
 * react. The tests read results back through screen, onMap, listed and the saved preferences.
 */
package com.valralor.mobitrip.filtering;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationManager;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TableRow;
import android.widget.TextView;

import com.valralor.mobitrip.MobiTripActivity;
import com.valralor.mobitrip.MobiTripActivity.OpenedView;
import com.valralor.mobitrip.MobiTripHost;
import com.valralor.mobitrip.places.MTPlace;
import com.valralor.mobitrip.places.PlaceDAO;
import com.valralor.mobitrip.preferences.ActionListener;
import com.valralor.mobitrip.preferences.MobiTripContext;
import com.valralor.mobitrip.preferences.PlacesPreferences;
import com.valralor.mobitrip.programs.ProgramModeType;
import com.valralor.mobitrip.programs.SimpleProgramMode;
import com.valralor.mobitrip.ui.controls.TabLayout;
import com.valralor.mobitrip.ui.controls.UIActionView;
import com.valralor.mobitrip.utils.Language;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FilterTest {

	/**
	 * Shared by every static helper and replaced on each test, since each test begins with start,
	 * directly or through openSightseeingOnMap.
	 */
	public static MobiTripActivity activity;
	/**
	 * The program's context. It is read from the activity's private field so the tests can
	 * register listeners, fire actions and read the opened view.
	 */
	static MobiTripContext context;

	/** Starts the program and closes the welcome dialog. */
	public static void start() throws Exception {
		activity = MobiTripHost.start();
		// The field is private, so setAccessible must come before get, or the reflective read
		// throws IllegalAccessException.
		Field field = MobiTripActivity.class.getDeclaredField("mobiTripContext");
		field.setAccessible(true);
		context = (MobiTripContext) field.get(activity);
		// Dialogs shown at start, such as the welcome one, would otherwise be the top window and
		// catch every tap.
		closeDialogs();
	}

	public static MobiTripContext context() {
		return context;
	}

	/** Starts the program with the sample installed, opens Old Town / Sightseeing from the main panel and waits for its places on the map. */
	public static void openSightseeingOnMap() throws Exception {
		start();
		// Installing the sample can open dialogs of its own, so they are dismissed again before
		// the main panel is tapped.
		MobiTripHost.installSample(activity);
		closeDialogs();
		tap("Old Town");
		tap("Sightseeing");
		// idleUntil's result is asserted, so a map that never reaches the five sample places
		// within 30 s fails here instead of letting the test go on with a partial map.
		assertTrue(MobiTripHost.idleUntil(() -> onMap().size() == 5, 30000));
	}

	public static void closeDialogs() {
		for (Dialog dialog : MobiTripHost.openDialogs()) {
			dialog.dismiss();
		}
	}

	/** The labels of the places on the map, sorted. */
	public static List<String> onMap() {
		List<String> labels = new ArrayList<String>();
		for (MTPlace place : activity.getMapDataContainer().getAllStoredPlaces()) {
			labels.add(place.getLabel());
		}
		// Sorted so tests can compare against a fixed list whatever order the map container stores
		// its places in.
		Collections.sort(labels);
		return labels;
	}

	/** The top window: the last open dialog, or the activity. */
	public static View top() {
		List<Dialog> dialogs = MobiTripHost.openDialogs();
		// The decor view is used so that searches cover the whole window, not just its content
		// area.
		return dialogs.isEmpty() ? activity.getWindow().getDecorView() : dialogs.get(dialogs.size() - 1).getWindow().getDecorView();
	}

	public static String screen() {
		// texts returns a list. Newlines inside its items become spaces so that assertions can
		// match a multi-line label with contains on one line.
		return MobiTripHost.texts(top()).toString().replace('\n', ' ');
	}

	public static TextView findText(View view, String text) {
		// Appending "\n" to both sides means a match needs the whole text or its first line to
		// equal the sought text. For example, "Free entry\nNo cost" matches "Free entry", but
		// "Free entryway" does not. Views that are not shown never match, and the search is
		// depth-first, so the first match in tree order wins.
		if (view instanceof TextView && view.isShown() && (((TextView) view).getText().toString() + "\n").startsWith(text + "\n")) {
			return (TextView) view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				TextView found = findText(((ViewGroup) view).getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/**
	 * Depth-first, with the root included. Returns the first view of the type in tree order, or
	 * null when there is none.
	 */
	public static <T extends View> T find(View view, Class<T> type) {
		if (type.isInstance(view)) {
			return type.cast(view);
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				T found = find(((ViewGroup) view).getChildAt(i), type);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** Taps the item, button or row labelled with the text in the top window, as a user does. */
	public static void tap(String text) throws Exception {
		TextView label = findText(top(), text);
		if (label == null) {
			// The error carries the whole top-window text, so a failed tap shows what was on
			// screen.
			throw new AssertionError("No " + text + " in " + screen());
		}
		// A check box or other compound button takes the click itself rather than a parent.
		View target = label instanceof CompoundButton ? label : null;
		// A caption placed with RelativeLayout rules next to an image button hands the click to
		// that button. The rules array is indexed by verb, and an entry of 0 means there is no
		// anchor.
		if (label.getLayoutParams() instanceof RelativeLayout.LayoutParams) {
			// A caption laid out beside its image button
			int[] rules = ((RelativeLayout.LayoutParams) label.getLayoutParams()).getRules();
			for (int rule : new int[] { RelativeLayout.LEFT_OF, RelativeLayout.RIGHT_OF }) {
				// Both directions are checked in order, so if both name an image button, the
				// RIGHT_OF one wins.
				View button = rules[rule] == 0 ? null : ((View) label.getParent()).findViewById(rules[rule]);
				if (button instanceof ImageButton) {
					target = button;
				}
			}
		}
		// Otherwise the walk climbs from the label until it reaches a UIActionView or a view with
		// a click listener, so the innermost clickable ancestor takes the tap.
		for (View view = label; target == null && view != null; view = view.getParent() instanceof View ? (View) view.getParent() : null) {
			if (view instanceof UIActionView || view.hasOnClickListeners()) {
				target = view;
			}
		}
		// A UIActionView runs its action through executeAction instead of a click.
		if (target instanceof UIActionView) {
			((UIActionView) target).executeAction();
		} else {
			target.performClick();
		}
		// The condition never holds, so this only lets the host run queued work for one second
		// before the next step.
		MobiTripHost.idleUntil(() -> false, 1000);
	}

	/** Opens the drawer with the action bar's home button and taps the item. */
	public static void menu(final String item) throws Exception {
		// Selecting android.R.id.home is what the action bar's home button sends.
		activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
		// The drawer slides on animation frames, which the host does not draw.
		final DrawerLayout drawer = find(activity.getWindow().getDecorView(), DrawerLayout.class);
		// The drawer's last child is taken as its panel of items, whose visibility shows when the
		// drawer has closed.
		final View items = drawer.getChildAt(drawer.getChildCount() - 1);
		// The item name is the assertion message, so a missing drawer entry is named when the wait
		// times out.
		assertTrue(item, MobiTripHost.idleUntil(() -> {
			drawer.computeScroll();
			return findText(top(), item) != null;
		}, 5000));
		tap(item);
		// This wait is not asserted, so a drawer still closing after five seconds lets the test
		// continue.
		MobiTripHost.idleUntil(() -> {
			drawer.computeScroll();
			return items.getVisibility() != View.VISIBLE;
		}, 5000);
	}

	/** Presses the back key on the top dialog. */
	public static void back() throws Exception {
		List<Dialog> dialogs = MobiTripHost.openDialogs();
		// Needs at least one open dialog; with none, get(-1) throws.
		dialogs.get(dialogs.size() - 1).onBackPressed();
		MobiTripHost.idleUntil(() -> false, 1000);
	}

	/** Ticks the check box in the row of the text in the top window. */
	static void tick(String text) {
		// The check box is searched within the label's parent, so label and box must share that
		// parent. No idle follows the click.
		find((View) findText(top(), text).getParent(), CheckBox.class).performClick();
	}

	@Test
	public void appliedFilterIsSavedAndTheMapShowsOnlyMatchingPlaces() throws Exception {
		openSightseeingOnMap();
		// Collects the id of every action fired through the context, so the test can check that
		// Show fired MAP_FILTER_UPDATED.
		final List<Integer> fired = new ArrayList<Integer>();
		context.registerActionListener(new ActionListener() {
			@Override
			public void onActionExecution(int action, Object... parameters) {
				fired.add(action);
			}
		});
		menu("Filter");
		assertEquals(OpenedView.FILTER, context.getOpenedView());
		assertTrue(screen(), screen().contains("No filter criteria set"));
		tap("Advanced filter");
		tick("Free entry");
		tap("Apply filter");
		assertTrue(screen(), screen().contains("Free entry"));
		tap("Show");
		assertEquals(OpenedView.MAP, context.getOpenedView());
		assertTrue(fired.contains(MobiTripContext.MAP_FILTER_UPDATED));
		assertEquals("The new settings are in use. ", ShadowToast.getTextOfLatestToast());
		// A fresh preferences object loaded for the active place mode shows the filter was written
		// to storage, not only held in memory.
		PlacesPreferences saved = new PlacesPreferences();
		assertTrue(saved.loadObjectFromFile(context.getActivePlaceMode()));
		assertEquals(Arrays.asList(1), saved.getMandatoryTags());
		// With Free entry required, only these two of the five sample places stay on the map.
		assertTrue(MobiTripHost.idleUntil(() -> onMap().equals(Arrays.asList("Market Square", "St. Mary's Church")), 30000));

		// No place is both free and guided: the list says so and the map shows none.
		menu("Filter");
		tap("Advanced filter");
		tick("Guided tours");
		tap("Apply filter");
		// When nothing matches, Show selected stays in the filter view and raises the toast. Show
		// then applies the filter anyway, and the map empties.
		tap("Show selected");
		assertTrue(MobiTripHost.idleUntil(() -> "No places match the criteria. ".equals(ShadowToast.getTextOfLatestToast()), 10000));
		assertEquals(OpenedView.FILTER, context.getOpenedView());
		tap("Show");
		assertTrue(MobiTripHost.idleUntil(() -> onMap().isEmpty(), 30000));
	}

	/** The places of the list in the top dialog, in list order. */
	public static List<String> listed() {
		// The first list view in the top window is read; adapter items that are not MTPlace are
		// skipped.
		ListView list = find(top(), ListView.class);
		List<String> labels = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (list.getAdapter().getItem(i) instanceof MTPlace) {
				labels.add(((MTPlace) list.getAdapter().getItem(i)).getLabel());
			}
		}
		return labels;
	}

	@Test
	public void commercialRankingRangeKeepsAParentWhoseChildIsInRange() throws Exception {
		// Started without the sample, so the food mode's places come only from the rows inserted
		// below.
		start();
		// a food mode in the Old Town: the inn (ranking 0) holds a restaurant ranked 300
		PlaceDAO food = PlaceDAO.getAndOpen(context, new SimpleProgramMode("oldtown", ProgramModeType.FOOD.getId(),
				Language.getByStringId("en").getId()), activity);
		// The rows are written while the DAO's lock is held. The lock is released in finally so
		// that a failing insert cannot leave it held.
		SQLiteDatabase database = food.getDatabaseAndLock().getDatabase();
		try {
			// Each row's second value is the first value of the row above it, which chains Old
			// Town, Inn and Restaurant.
			String place = "INSERT INTO PLACES VALUES (?,?,19937200,50061400,?,NULL,NULL,4,12,1,1,?,?,1,0,220,NULL)";
			database.execSQL(place, new Object[] { 1, 0, "Old Town", 0, 300 });
			database.execSQL(place, new Object[] { 2, 1, "Inn", 0, 300 });
			database.execSQL(place, new Object[] { 3, 2, "Restaurant", 300, -1 });
		} finally {
			food.releaseDatabaseLock();
		}
		// rankings above 200 up to 400 are chosen
		PlacesPreferences preferences = new PlacesPreferences();
		preferences.getGeneralType().setGeneral(true);
		preferences.getGeneralType().setRanking(RankingDetail.LEVEL3);
		preferences.getGeneralType().setBelowRanking(RankingDetail.LEVEL2);
		// The inn's own ranking of 0 lies outside the chosen range. It still comes back as Old
		// Town's only child because its restaurant lies inside the range, and it is marked
		// reduced.
		Set<MTPlace> inTown = food.getChildren(food.getFullPlace(1, preferences), preferences);
		assertEquals(1, inTown.size());
		assertEquals("Inn", inTown.iterator().next().getLabel());
		assertTrue(inTown.iterator().next().isReduced());
	}

	/** Taps a sort tab of the place list: 0 by name, 1 by distance, 2 by rating. */
	static void sortTab(int index) {
		// The TabLayout's first child is the row of tabs. The click goes to each tab cell's first
		// child, not to the cell itself.
		TableRow tabs = (TableRow) find(top(), TabLayout.class).getChildAt(0);
		((ViewGroup) tabs.getChildAt(index)).getChildAt(0).performClick();
	}

	@Test
	public void findAllFilteredListSortsAndPlacesByTag() throws Exception {
		openSightseeingOnMap();
		menu("Find a place");
		// Before any search text is entered, all five sample places are listed.
		assertTrue(screen(), screen().contains("Places found: 5"));
		EditText search = find(top(), EditText.class);
		// The search ignores case: "MUSEUM" finds the two museums.
		search.setText("MUSEUM");
		assertTrue(screen(), screen().contains("Places found: 2"));
		assertEquals(Arrays.asList("Castle Museum", "Cloth Hall Museum"), listed());
		search.setText("opera");
		assertTrue(screen(), screen().contains("Places found: 0"));
		// Clearing the search restores all five places in name order.
		search.setText("");
		assertEquals(Arrays.asList("Castle Museum", "Cloth Hall Museum", "Market Square", "St. Mary's Church", "Summer Concert"), listed());
		back();
		assertEquals(OpenedView.MAP, context.getOpenedView());

		menu("Filter");
		tap("Show selected");
		// Show selected opens the list sorted by rating, which gives this order.
		assertTrue(MobiTripHost.idleUntil(() -> screen().contains("By rating"), 10000));
		assertTrue(screen(), screen().contains("Places found: 5"));
		assertEquals(Arrays.asList("Market Square", "Summer Concert", "Castle Museum", "St. Mary's Church", "Cloth Hall Museum"), listed());
		sortTab(0);
		assertTrue(screen(), screen().contains("By name"));
		assertEquals(Arrays.asList("Castle Museum", "Cloth Hall Museum", "Market Square", "St. Mary's Church", "Summer Concert"), listed());
		// By distance needs a position: without one the list keeps its order.
		sortTab(1);
		assertEquals("No GPS signal ", ShadowToast.getTextOfLatestToast());
		assertTrue(screen(), screen().contains("By name"));
		// Enabling the GPS shadow provider and simulating a fix lets the program store a position
		// in its context, and the test waits until it has.
		LocationManager locations = (LocationManager) activity.getSystemService(android.content.Context.LOCATION_SERVICE);
		Location atCastleGate = new Location(LocationManager.GPS_PROVIDER);
		atCastleGate.setLatitude(50.0550);
		atCastleGate.setLongitude(19.9350);
		atCastleGate.setTime(System.currentTimeMillis());
		shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(locations).simulateLocation(atCastleGate);
		assertTrue(MobiTripHost.idleUntil(() -> context.getLocation() != null, 10000));
		// With a position known, the same tab now sorts by distance from the fix.
		sortTab(1);
		assertTrue(screen(), screen().contains("By distance"));
		assertEquals(Arrays.asList("Castle Museum", "Cloth Hall Museum", "Market Square", "Summer Concert", "St. Mary's Church"), listed());
		back();
		assertEquals(OpenedView.FILTER, context.getOpenedView());

		// Tapping a tag row lists only the places that carry that tag.
		tap("Guided tours");
		assertTrue(MobiTripHost.idleUntil(() -> screen().contains("Places list"), 10000));
		assertEquals(Arrays.asList("Castle Museum", "Cloth Hall Museum"), listed());
		back();

		// Within 500 m of the position
		tap("from GPS position");
		// Progress 4 on the distance bar selects 500 m, as the label then reads.
		find(top(), SeekBar.class).setProgress(4);
		assertTrue(screen(), screen().contains("Distance: 500m from GPS position"));
		tap("Show selected");
		// Only the Castle Museum lies within 500 m of the simulated fix.
		assertTrue(MobiTripHost.idleUntil(() -> screen().contains("Places found: 1"), 10000));
		assertTrue(screen(), screen().contains("Distance: 500m from GPS position"));
		assertEquals(Arrays.asList("Castle Museum"), listed());
	}
}
