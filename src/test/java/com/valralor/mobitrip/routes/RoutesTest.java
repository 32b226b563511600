/*
 * Drives the sample program's routes through the running program. It covers the route details
 * dialog, the previews on the map, GPS tracking through the way points, the altitude profile, and
 * the move of old route text files into the database. Each test starts anew with startWithSample
 * and usually reaches the route details through openRouteDetails. The helpers read window texts,
 * find views by type or by title string id, and click as a user does. They also count exactly red
 * pixels in a drawn window to tell that the route line is on screen. Every wait uses idleUntil
 * with the shared WAIT limit.
 */
package com.valralor.mobitrip.routes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.valralor.mobitrip.MobiTripActivity;
import com.valralor.mobitrip.MobiTripHost;
import com.valralor.mobitrip.R;
import com.valralor.mobitrip.location.FrontPlaceView;
import com.valralor.mobitrip.preferences.MobiTripContext;
import com.valralor.mobitrip.programs.ProgramModeType;
import com.valralor.mobitrip.programs.SimpleProgramMode;
import com.valralor.mobitrip.ui.PictureGallery;
import com.valralor.mobitrip.ui.controls.AdvancedImageButton;
import com.valralor.mobitrip.ui.controls.UIActionView;
import com.valralor.mobitrip.utils.AppUtils;
import com.valralor.mobitrip.utils.DirUtils;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

/**
 * Routes of the sample program "Old Town" (route "Royal Way": Castle, Church, Market Square and
 * Barbican at 228, 206, 210 and 215 m), driven from the running program as a user does.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RoutesTest {

	/**
	 * Opaque pure red in ARGB. redPixels counts only pixels exactly equal to it, so blended edge
	 * pixels of the line do not count.
	 */
	private static final int ROUTE_RED = 0xffff0000;
	/** Generous limit for slow machines; the waits end as soon as the screen shows the result. */
	private static final long WAIT = 30000;

	/**
	 * Set by startWithSample. JUnit makes a new instance for each test, so nothing carries over
	 * between tests.
	 */
	private MobiTripActivity activity;
	private MobiTripContext context;

	@Test
	public void routesDialogShowsDetailsWayPointsPlacesPictureAndAudio() throws Exception {
		Dialog details = openRouteDetails();
		List<String> texts = texts(details);
		assertTrue(texts.toString(), texts.contains("From the castle through the Old Town to the Barbican."));
		assertTrue(texts.toString(), texts.toString().contains("Distance: 1209m"));
		// The first button with the play title makes the route the context's current play source.
		button(details, R.string.help_place_play_title, 0).performClick();
		assertTrue(context.getCurrentPlaySource() instanceof MTRoute);
		// The route picture is found as the one clickable image that is not a button; clicking it
		// opens the gallery.
		photo(details.getWindow().getDecorView()).performClick();
		assertTrue(MobiTripHost.idleUntil(() -> find(top().getWindow().getDecorView(), PictureGallery.class) != null, WAIT));
		// the route's own picture and the one of Market Square, a place on the route
		assertEquals(2, find(top().getWindow().getDecorView(), PictureGallery.class).getCount());
		// Cancelling the gallery returns to the details dialog.
		top().cancel();

		button(details, R.string.help_routes_way_points_list_title, 0).performClick();
		assertTrue(MobiTripHost.idleUntil(() -> texts(top()).contains("Altitude: 228m - Start"), WAIT));
		texts = texts(top());
		// The second text in the way-point list window is the first way point, Castle.
		assertEquals(texts.toString(), "Castle", texts.get(1));
		assertTrue(texts.toString(), texts.contains("Altitude: 228m - Start"));
		assertTrue(texts.toString(), texts.contains("Altitude: 206m, Distance on route: 624m"));
		assertTrue(texts.toString(), texts.contains("Altitude: 215m, Distance on route: 1209m"));
		top().cancel();
		// Closing the list must bring back the same details dialog.
		assertTrue(MobiTripHost.idleUntil(() -> details.isShowing(), WAIT));

		button(details, R.string.help_routes_places_list_title, 0).performClick();
		assertTrue(MobiTripHost.idleUntil(() -> texts(top()).contains("Castle Museum"), WAIT));
		// The Market Square row opens its place details. Their assigned-route button must lead
		// back to the very same details dialog object.
		click(top().getWindow().getDecorView(), "Market Square");
		assertTrue(MobiTripHost.idleUntil(() -> !buttons(top().getWindow().getDecorView(), R.string.hint_assigned_route_title).isEmpty(), WAIT));
		button(top(), R.string.hint_assigned_route_title, 0).performClick();
		assertTrue(MobiTripHost.idleUntil(() -> top() == details, WAIT));
		assertTrue(texts(details).contains("Royal Way"));
	}

	@Test
	public void routeAndWayPointPreviewsDrawTheRouteOnTheMap() throws Exception {
		Dialog details = openRouteDetails();
		// The preview closes the details, shows the map and makes the route active.
		button(details, R.string.help_routes_preview_title, 0).performClick();
		assertTrue(MobiTripHost.idleUntil(() -> screen().contains("Royal Way\n"), WAIT));
		assertFalse(details.isShowing());
		assertEquals(MobiTripActivity.OpenedView.MAP, context.getOpenedView());
		assertEquals("Royal Way", context.getActiveRoute().getTitle());
		// More than 100 exact-red pixels in the drawn activity window show that the route line is
		// drawn.
		assertTrue(MobiTripHost.idleUntil(() -> redPixels(activity.getWindow().getDecorView()) > 100, WAIT));

		// Back from the map reopens the details dialog.
		activity.onBackPressed();
		assertTrue(MobiTripHost.idleUntil(() -> details.isShowing(), WAIT));
		button(details, R.string.help_routes_way_points_list_title, 0).performClick();
		// The list has one preview button per way point, four for this route.
		assertTrue(MobiTripHost.idleUntil(() -> buttons(top().getWindow().getDecorView(), R.string.help_way_point_preview_title).size() == 4, WAIT));
		// Index 1 is the second way point, Church; its preview closes every dialog and marks it on
		// the map.
		button(top(), R.string.help_way_point_preview_title, 1).performClick();
		assertTrue(MobiTripHost.idleUntil(() -> screen().toString().contains("Church"), WAIT));
		assertEquals("Church", context.getMarkWayPoint().getTitle());
		assertTrue(MobiTripHost.openDialogs().isEmpty());
	}

	@Test
	public void trackingReachesWayPointsInTurnAndEndsAtTheLast() throws Exception {
		Dialog details = openRouteDetails();
		button(details, R.string.help_routes_preview_title, 0).performClick();
		assertTrue(MobiTripHost.idleUntil(() -> screen().contains("Royal Way\n"), WAIT));
		// The front place view opens a popup whose first child leads to a dialog offering to track
		// to the start.
		find(activity.getWindow().getDecorView(), FrontPlaceView.class).performClick();
		((ViewGroup) shadowOf(activity.getApplication()).getLatestPopupWindow().getContentView()).getChildAt(0).performClick();
		assertTrue(MobiTripHost.idleUntil(() -> MobiTripHost.openDialogs().size() > 0, WAIT));
		findText(top().getWindow().getDecorView(), activity.getString(R.string.route_track_to_begin)).performClick();
		assertTrue(MobiTripHost.idleUntil(() -> screen().toString().contains("Next waypoint: 1 - Castle"), WAIT));

		// Each row gives the way point reached, a text its popup shows, and the next way point
		// announced. Only the first three of four have rows; the fourth ends the route.
		String[][] reached = { { "Castle", "The walk starts at the castle gate.", "2 - Church" },
				{ "Church", "St. Mary's trumpet call sounds every hour.", "3 - Market Square" },
				{ "Market Square", "The heart of the Old Town.", "4 - Barbican" } };
		// Copied into an indexable list; the loop visits every way point of the active route in
		// order.
		List<MTRouteWayPoint> wayPoints = new ArrayList<MTRouteWayPoint>(context.getActiveRoute().getActiveMobiRouteWayPoints());
		for (int i = 0; i < wayPoints.size(); i++) {
			fix(wayPoints.get(i));
			// popup() yields null until a popup is showing, so this waits for the one raised by
			// the fix.
			assertTrue(MobiTripHost.idleUntil(() -> popup() != null, WAIT));
			List<String> popup = MobiTripHost.texts(popup().getContentView());
			if (i < reached.length) {
				assertEquals(reached[i][0], popup.get(0));
				assertTrue(popup.toString(), popup.contains(reached[i][1]));
				assertTrue(screen().toString(), screen().toString().contains("Next waypoint: " + reached[i][2]));
				// The popup is dismissed so the next iteration's wait sees the next way point's
				// popup, not this one.
				popup().dismiss();
			} else {
				assertEquals("Barbican", popup.get(0));
				assertTrue(popup.toString(), popup.contains(activity.getString(R.string.routes_waypoint_reached_end)));
				// "Yes" at the last way point ends the route, leaving no active route.
				click(popup().getContentView(), activity.getString(R.string.yes));
				assertNull(context.getActiveRoute());
			}
		}
	}

	@Test
	public void altitudeProfileDrawsTheRouteAltitudes() throws Exception {
		Dialog details = openRouteDetails();
		button(details, R.string.help_routes_way_points_list_title, 1).performClick();
		Dialog profile = top();
		// A width above 0 shows the dialog has been laid out. redPixels needs a non-zero size to
		// create its bitmap.
		assertTrue(MobiTripHost.idleUntil(() -> profile.getWindow().getDecorView().getWidth() > 0, WAIT));
		assertTrue(texts(profile).toString(), texts(profile).contains(activity.getString(R.string.route_altitude_profile)));
		assertTrue(redPixels(profile.getWindow().getDecorView()) > 100);
		AltitudeProfilePlot plot = find(profile.getWindow().getDecorView(), AltitudeProfilePlot.class);
		// The axes span the altitudes 206 to 228 m and the distance from 0 to the route's 1209 m.
		assertEquals(206, plot.getCalculatedMinY().intValue());
		assertEquals(228, plot.getCalculatedMaxY().intValue());
		assertEquals(0, plot.getCalculatedMinX().intValue());
		assertEquals(1209, plot.getCalculatedMaxX().intValue());

		// a slow pinch (2 px a move) from 100 to 300 px narrows the distance window to about a third
		touch(plot, MotionEvent.ACTION_DOWN, 300);
		// A second pointer goes down at 400, so the fingers start 100 px apart.
		touch(plot, MotionEvent.ACTION_POINTER_DOWN, 300, 400);
		// 100 moves of 2 px each take the second finger from 402 to 600, widening the gap from 100
		// to 300 px. That roughly triples the zoom; the assertion only requires the span to fall
		// below 604 m.
		for (int x = 402; x <= 600; x += 2) {
			touch(plot, MotionEvent.ACTION_MOVE, 300, x);
		}
		// Recalculates the limits so the getters reflect the gesture.
		plot.calculateMinMaxVals();
		int span = plot.getCalculatedMaxX().intValue() - plot.getCalculatedMinX().intValue();
		assertTrue(String.valueOf(span), span < 1209 / 2);
		// After zooming, the altitude range must still be more than 1 m.
		assertTrue(plot.getCalculatedMinY() + ".." + plot.getCalculatedMaxY(),
				plot.getCalculatedMaxY().floatValue() - plot.getCalculatedMinY().floatValue() > 1);
		// then one finger drags slowly to the left, which moves the window toward the end
		touch(plot, MotionEvent.ACTION_POINTER_UP, 300, 600);
		Thread.sleep(600);
		int from = plot.getCalculatedMinX().intValue();
		// 30 moves of 2 px take the single finger from 298 to 240. The window's start must move
		// more than 10 m toward the end of the route.
		for (int x = 298; x >= 240; x -= 2) {
			touch(plot, MotionEvent.ACTION_MOVE, x);
		}
		touch(plot, MotionEvent.ACTION_UP, 240);
		plot.calculateMinMaxVals();
		assertTrue(plot.getCalculatedMinX() + " from " + from, plot.getCalculatedMinX().intValue() > from + 10);

		// a tap on a profile that has no series yet does nothing
		AltitudeProfilePlot empty = new AltitudeProfilePlot(activity, "");
		touch(empty, MotionEvent.ACTION_DOWN, 10);
		touch(empty, MotionEvent.ACTION_UP, 10);
	}

	/** Sends a touch event with one pointer at each given x, all at y 200. */
	private static void touch(View view, int action, float... xs) {
		// Pointer ids run from 0 in the order the x values are given.
		MotionEvent.PointerProperties[] pointers = new MotionEvent.PointerProperties[xs.length];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[xs.length];
		for (int i = 0; i < xs.length; i++) {
			pointers[i] = new MotionEvent.PointerProperties();
			pointers[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xs[i];
			coords[i].y = 200;
		}
		// Down time and event time are both the host's current uptime. The event has precision 1
		// and no meta, button, device, edge, source or flag values.
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, xs.length, pointers, coords, 0, 0, 1, 1, 0, 0, 0, 0));
	}

	@Test
	public void oldRouteTextFilesMoveIntoTheDatabaseWhenTheModeOpens() throws Exception {
		startWithSample();
		// Old-style route text files are written for id 2, the same id the route mode is opened
		// with below.
		File texts = new File(AppUtils.getProgramPath(DirUtils.APPLICATION_TXT_DIR_ROUTE, "oldtown", 2));
		texts.mkdirs();
		Files.write(new File(texts, "1_en.tgzr").toPath(), "A walk along the royal road.".getBytes("UTF-8"));
		Files.write(new File(texts, "1_2.tgzw").toPath(), "The church of the trumpet call.".getBytes("UTF-8"));
		Dialog details = openRouteDetailsFromModesList();
		// Opening the routes mode must import the files and delete their folder.
		assertFalse(texts.exists());
		assertTrue(texts(details).toString(), texts(details).toString().contains("A walk along the royal road."));
		MTRouteManager routes = MTRouteManager.getAndOpen(new SimpleProgramMode("oldtown", ProgramModeType.ROUTE.getId(), 2), context, activity);
		try {
			// The second file's text comes back for way point (1, 2). The database is closed in
			// finally even when the assertion fails.
			assertEquals("The church of the trumpet call.", routes.getMTWayPointTextFromDatabase(1, 2).trim());
		} finally {
			routes.closeDb();
		}
	}

	// --- the user's steps

	private void startWithSample() throws Exception {
		// the device's media player plays every audio file for a quarter of a second
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(250, 0));
		activity = MobiTripHost.start();
		// The context is a private field of the activity, read here by reflection.
		context = ReflectionHelpers.getField(activity, "mobiTripContext");
		// Dialogs shown at start would catch the later clicks, so they are dismissed.
		for (Dialog dialog : MobiTripHost.openDialogs()) {
			dialog.dismiss();
		}
		MobiTripHost.installSample(activity);
		// Installing the sample can open dialogs too, so they are dismissed again.
		for (Dialog dialog : MobiTripHost.openDialogs()) {
			dialog.dismiss();
		}
	}

	private Dialog openRouteDetails() throws Exception {
		startWithSample();
		return openRouteDetailsFromModesList();
	}

	/** Main panel "Old Town", then "Routes" in its modes list; the one route opens its details at once. */
	private Dialog openRouteDetailsFromModesList() throws Exception {
		// The main view's first child holds the main panel's "Old Town" entry.
		click(((ViewGroup) MobiTripActivity.getMainView()).getChildAt(0), "Old Town");
		String routes = activity.getString(R.string.place_mode_routes);
		// The modes list has to appear before its Routes entry can be clicked.
		assertTrue(MobiTripHost.idleUntil(() -> screen().contains(routes), WAIT));
		click(activity.getWindow().getDecorView(), routes);
		assertTrue(MobiTripHost.idleUntil(() -> !MobiTripHost.openDialogs().isEmpty() && texts(top()).contains("Royal Way"), WAIT));
		return top();
	}

	/** The walker gets to the way point, at least one GPS interval after the last fix, and the receiver reports it. */
	private void fix(MTRouteWayPoint at) {
		// Advances the main looper by one GPS interval and runs any tasks that fall due in that
		// time.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(context.getGpsFrequency()));
		LocationManager manager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(at.getPosition().getLat());
		location.setLongitude(at.getPosition().getLon());
		// The fix carries a 5 m accuracy, the wall-clock time and the host's elapsed-realtime
		// clock.
		location.setAccuracy(5);
		location.setTime(System.currentTimeMillis());
		location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		shadowOf(manager).simulateLocation(location);
	}

	// --- reading and touching the screen

	private List<String> screen() {
		return MobiTripHost.texts(activity.getWindow().getDecorView());
	}

	private static List<String> texts(Dialog dialog) {
		return MobiTripHost.texts(dialog.getWindow().getDecorView());
	}

	private static Dialog top() {
		List<Dialog> open = MobiTripHost.openDialogs();
		// Throws when no dialog is open.
		return open.get(open.size() - 1);
	}

	private PopupWindow popup() {
		PopupWindow window = shadowOf(activity.getApplication()).getLatestPopupWindow();
		// A popup that has been dismissed yields null, so waits can poll for the next one.
		return window != null && window.isShowing() ? window : null;
	}

	private static View findText(View view, String text) {
		// Only a shown text view whose whole text equals the sought text matches; the first match
		// in depth-first order wins.
		if (view instanceof TextView && view.isShown() && text.equals(((TextView) view).getText().toString())) {
			return view;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			View found = findText(((ViewGroup) view).getChildAt(i), text);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** Clicks the text's row or button. */
	private static void click(View root, String text) {
		View view = findText(root, text);
		// The walk climbs from the text's view. A UIActionView runs its action, and a view
		// directly inside an AdapterView is clicked as a list item with its position and id.
		// Otherwise the first view with a click listener is clicked. The first of these found ends
		// the walk, and finding none throws with the root's texts.
		for (; view != null; view = view.getParent() instanceof View ? (View) view.getParent() : null) {
			if (view instanceof UIActionView) {
				((UIActionView) view).executeAction();
				return;
			} else if (view.getParent() instanceof AdapterView) {
				AdapterView<?> list = (AdapterView<?>) view.getParent();
				int position = list.getPositionForView(view);
				list.performItemClick(view, position, list.getItemIdAtPosition(position));
				return;
			} else if (view.hasOnClickListeners()) {
				view.performClick();
				return;
			}
		}
		throw new AssertionError("No " + text + " in " + MobiTripHost.texts(root));
	}

	private static <T> T find(View view, Class<T> type) {
		if (type.isInstance(view)) {
			return type.cast(view);
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			T found = find(((ViewGroup) view).getChildAt(i), type);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** The shown buttons titled with the string, in tree order. */
	private static List<AdvancedImageButton> buttons(View view, int titleId) {
		List<AdvancedImageButton> found = new ArrayList<AdvancedImageButton>();
		// Only shown buttons whose title id matches are collected. Their children are searched as
		// well, so nested matches also count.
		if (view instanceof AdvancedImageButton && view.isShown()
				&& Integer.valueOf(titleId).equals(((AdvancedImageButton) view).getTitleId())) {
			found.add((AdvancedImageButton) view);
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			found.addAll(buttons(((ViewGroup) view).getChildAt(i), titleId));
		}
		return found;
	}

	private static AdvancedImageButton button(Dialog dialog, int titleId, int index) {
		// index chooses among buttons with the same title in tree order, for example 0 for the
		// first and 1 for the second.
		return buttons(dialog.getWindow().getDecorView(), titleId).get(index);
	}

	/** The details' picture: the one tappable image that is no button. */
	private static ImageView photo(View view) {
		// The first clickable image in tree order that is not an ImageButton is taken as the
		// picture.
		if (view instanceof ImageView && !(view instanceof ImageButton) && view.hasOnClickListeners()) {
			return (ImageView) view;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			ImageView found = photo(((ViewGroup) view).getChildAt(i));
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	private static int redPixels(View view) {
		// The view is drawn into a bitmap of its own size, so it must already be laid out; a zero
		// width or height makes createBitmap throw.
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		int red = 0;
		for (int x = 0; x < bitmap.getWidth(); x++) {
			for (int y = 0; y < bitmap.getHeight(); y++) {
				// Only pixels exactly equal to ROUTE_RED, including full alpha, are counted.
				red += bitmap.getPixel(x, y) == ROUTE_RED ? 1 : 0;
			}
		}
		return red;
	}
}
