/*
 * One Robolectric test with native graphics walks the GPS flow from the running program. With the
 * provider off and a last known position, both the map and the GPS switch offer the system
 * location settings. Turning the provider on gives a toast, the GPS details option shows the last
 * position on the map, and the switch turns GPS off and on again. After more than 5.5 s, a
 * simulated fix with four satellites sets the status to ACTIVE, shows a hint popup, vibrates and
 * updates the map's row. A tap on the centred position then opens the details dialog. The static
 * helpers find dialogs, texts and views and send clicks or touches to them.
 */
package com.valralor.mobitrip.location;

import static com.valralor.mobitrip.MobiTripHost.find;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.Vibrator;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.PopupWindow;

import com.valralor.mobitrip.MobiTripActivity;
import com.valralor.mobitrip.MobiTripHost;
import com.valralor.mobitrip.R;
import com.valralor.mobitrip.maps.MapProvider;
import com.valralor.mobitrip.preferences.MobiTripContext;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The GPS job from the running program: the switch, the way to the system settings, the first fix, GpsView and GpsDetailsDialog. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GpsTest {

	@Test
	public void switchSettingsFirstFixAndDetails() throws Exception {
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		// With the provider off, the last known location is all the app can read, and it later
		// appears in the details row.
		shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, location(50.0600, 19.9360, 250, 0, 0));
		MobiTripActivity activity = MobiTripHost.start();
		MobiTripContext context = context(activity);
		// Closes the dialog that is open at start, so top() reaches the dialogs this test opens.
		top().dismiss();

		// the map with the system's GPS off offers its settings, and so does the GPS switch
		context.fireAction(MobiTripContext.SWITCH_TO_MAP);
		idle();
		assertTrue(texts(top()).toString().contains(activity.getString(R.string.gps_no_service)));
		((AlertDialog) top()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
		context.fireAction(MobiTripContext.REQUEST_GPS_SWITCH);
		idle();
		assertTrue(texts(top()).toString().contains(activity.getString(R.string.gps_service_needed)));
		top().dismiss();

		// the user turns it on in the settings; the row of GPS details shows the last position
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		idle();
		assertEquals("GPS on ", ShadowToast.getTextOfLatestToast());
		context.fireAction(MobiTripContext.OPEN_APPLICATION_CONFIGURATION_ACTION);
		idle();
		tap(top(), "GPS");
		box(top(), activity.getString(R.string.gps_show_details)).performClick();
		top().cancel();
		// Two cancels close the GPS dialog and then the configuration dialog, so the map is in
		// front again.
		top().cancel();
		idle();
		View map = ((MapProvider) ReflectionHelpers.getField(activity, "mapProvider")).getMapView();
		assertTrue(texts(map).toString(), texts(map).contains("50,06000N 19,93600E\n 210m   _._km/h   _°\nNo GPS signal"));

		context.fireAction(MobiTripContext.REQUEST_GPS_SWITCH);
		idle();
		assertEquals("GPS off ", ShadowToast.getTextOfLatestToast());
		assertTrue(texts(map).contains("No GPS position.\nGPS off"));
		context.fireAction(MobiTripContext.REQUEST_GPS_SWITCH);
		idle();
		assertEquals("GPS on ", ShadowToast.getTextOfLatestToast());

		// the first fix after more than 5 s without one is announced on the map
		long on = System.currentTimeMillis();
		MobiTripHost.idleUntil(() -> System.currentTimeMillis() - on > 5500, 20000);
		shadowOf(lm).simulateLocation(location(50.0605, 19.9372, 230, 1.5f, 45));
		MobiTripHost.satellites(lm, 4);
		idle();
		assertEquals(LocationStatus.ACTIVE, context.getLocationStatus());
		PopupWindow hint = shadowOf(activity.getApplication()).getLatestPopupWindow();
		assertTrue(hint.isShowing());
		assertTrue(texts(hint.getContentView()).contains(activity.getString(R.string.gps_activated)));
		// Android's pattern lists alternating off and on durations, here no delay and then one
		// second of vibration.
		assertArrayEquals(new long[] { 0, 1000 }, shadowOf((Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE)).getPattern());
		String details = "50,06050N 19,93720E\n 190m   5.4km/h  45°\nGPS position found";
		assertTrue(texts(map).toString(), texts(map).contains(details));

		// a tap on the position opens its details
		hint.dismiss();
		context.fireAction(MobiTripContext.CENTER_ON_GPS_POSITION);
		idle();
		tapMiddle(map);
		assertEquals(activity.getString(R.string.gps_details), texts(top()).get(0));
		assertTrue(texts(top()).contains(details));
	}

	/**
	 * Builds a fresh GPS fix with accuracy 5. Speed and bearing are set only when speed is above
	 * zero, so a zero speed leaves the fix without them. The second fix's 1.5 m/s shows as 5.4
	 * km/h, since 1.5 × 3.6 = 5.4.
	 */
	static Location location(double lat, double lon, double alt, float speed, float bearing) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(lat);
		location.setLongitude(lon);
		location.setAltitude(alt);
		location.setAccuracy(5);
		if (speed > 0) {
			location.setSpeed(speed);
			location.setBearing(bearing);
		}
		location.setTime(System.currentTimeMillis());
		return location;
	}

	static MobiTripContext context(MobiTripActivity activity) {
		// Reads the activity's private context field by reflection.
		return ReflectionHelpers.getField(activity, "mobiTripContext");
	}

	static void idle() throws InterruptedException {
		MobiTripHost.idleUntil(() -> false, 500);
	}

	/**
	 * The newest dialog is the last in the list; with no dialog open, get throws an
	 * IndexOutOfBoundsException.
	 */
	static Dialog top() {
		List<Dialog> dialogs = MobiTripHost.openDialogs();
		return dialogs.get(dialogs.size() - 1);
	}

	static List<String> texts(Object where) {
		// A Dialog is read through its decor view; any other argument must be a View, or the cast
		// fails.
		return MobiTripHost.texts(where instanceof Dialog ? ((Dialog) where).getWindow().getDecorView() : (View) where);
	}

	/** Draws the window once, as the screen does before the user can tap. */
	static void draw(View view) {
		View root = view.getRootView();
		// Bitmap.createBitmap throws when the width or height is zero, so the window must already
		// be laid out.
		root.draw(new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888)));
	}

	/** A finger's tap at x, y of the view, through its window. */
	static void tap(View view, float x, float y) throws InterruptedException {
		draw(view);
		MobiTripHost.tapAt(view, x, y);
	}

	static void tapMiddle(View view) throws InterruptedException {
		// For example, a 480 × 800 view is tapped at 240, 400.
		tap(view, view.getWidth() / 2f, view.getHeight() / 2f);
	}

	/** Taps the shown text: its list row, the button beside it or its clickable row. */
	static void tap(Object where, String text) throws Exception {
		// Starts from the view showing the text and climbs until it reaches something that can
		// take the tap.
		View view = find(where instanceof Dialog ? ((Dialog) where).getWindow().getDecorView() : (View) where, text);
		while (!view.isClickable()) {
			ViewGroup parent = (ViewGroup) view.getParent();
			if (parent instanceof AdapterView) {
				int position = ((AdapterView<?>) parent).getPositionForView(view);
				((AdapterView<?>) parent).performItemClick(view, position, position);
				idle();
				return;
			}
			// A sibling ImageButton is preferred over climbing; if there are several, the last one
			// found is kept.
			for (int i = 0; i < parent.getChildCount(); i++) {
				if (parent.getChildAt(i) instanceof ImageButton) {
					view = parent.getChildAt(i);
				}
			}
			// Without a clickable sibling, the search moves up to the parent.
			view = view.isClickable() ? view : parent;
		}
		if (view.hasOnClickListeners()) {
			view.performClick();
			idle();
		} else {
			// A clickable view without a click listener gets a real touch at 1, 1 through its
			// window instead.
			tap(view, 1, 1);
		}
	}

	static CompoundButton box(Dialog dialog, String label) {
		// The check box is searched among the label's siblings only; the first CompoundButton
		// found is returned, and an AssertionError is thrown when there is none.
		ViewGroup row = (ViewGroup) find(dialog.getWindow().getDecorView(), label).getParent();
		for (int i = 0; i < row.getChildCount(); i++) {
			if (row.getChildAt(i) instanceof CompoundButton) {
				return (CompoundButton) row.getChildAt(i);
			}
		}
		throw new AssertionError("no check box by " + label);
	}
}
