/*
 * Drives the whole activity under Robolectric to check the camera view from start to finish. The
 * fake accelerometer, magnetometer and camera feature are registered before MobiTripHost.start.
 * The startup dialog is then dismissed, the sample program installed and its sightseeing mode made
 * active, and a GPS fix simulated; only after that is the camera mode chosen from the work-mode
 * dialog. Orientation readings are fed through MobiTripHost.hold until the view has built its
 * markers. The calibration hint, the drawn radar, each marker's hit test and the place list are
 * checked last. The static helpers find views and dialogs and deliver taps, each tap followed by
 * half a second of idling so the app can react.
 */
package com.valralor.mobitrip.agumentyreality;

import static com.valralor.mobitrip.MobiTripHost.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.ViewFlipper;

import com.nutiteq.components.WgsPoint;
import com.valralor.mobitrip.MobiTripActivity;
import com.valralor.mobitrip.MobiTripHost;
import com.valralor.mobitrip.R;
import com.valralor.mobitrip.compass.CompassCalibrationDialog;
import com.valralor.mobitrip.preferences.MobiTripContext;
import com.valralor.mobitrip.programs.ProgramModeType;
import com.valralor.mobitrip.programs.ProgramModesManager;
import com.valralor.mobitrip.ui.controls.AdvancedImageButton;
import com.valralor.mobitrip.ui.controls.UIActionView;

import java.util.List;
import java.util.SortedSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

/** The camera view from the running program: markers of the sample's places where the camera looks, the place list, the calibration hint. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ArTest {

	/** 100 m south of the sample's Market Square, at its height. */
	private static final double LAT = 50.0605, LON = 19.9372, ALT = 220;

	@Test
	public void cameraViewProjectsThePlacesAheadAndListsATappedOne() throws Exception {
		// The sensors go into the shadow SensorManager before the activity starts, so the app
		// finds both when it looks them up.
		SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		Sensor magnetometer = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
		shadowOf(sensors).addSensor(accelerometer);
		shadowOf(sensors).addSensor(magnetometer);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
		// Every media source is reported as 250 ms long with no preparation delay, so any sound
		// the app prepares is ready at once.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(250, 0));
		MobiTripActivity activity = MobiTripHost.start();
		// The app's context is a private field, read by reflection; the actions below are fired
		// through it.
		MobiTripContext context = ReflectionHelpers.getField(activity, "mobiTripContext");
		top().dismiss();
		MobiTripHost.installSample(activity);
		// Asks for the oldtown program's sightseeing mode from the cache; the switch is awaited
		// below for up to 20 s, until the active mode reports that program id.
		context.fireAction(MobiTripContext.REQUEST_ACTIVE_PLACE_MODE_UPDATE, ProgramModesManager.getProgramModesManager(context, activity)
				.getProgramModeFromCache("oldtown", ProgramModeType.SIGHTSEEING.getId(), 2));
		context.fireAction(MobiTripContext.SWITCH_TO_MAP);
		assertTrue(MobiTripHost.idleUntil(() -> context.getActivePlaceMode() != null
				&& "oldtown".equals(context.getActivePlaceMode().getProgramId()), 20000));
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(LAT);
		fix.setLongitude(LON);
		fix.setAltitude(ALT);
		shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
		// WgsPoint takes the longitude first, then the latitude.
		context.setMapPosition(new WgsPoint(LON, LAT), 16);
		assertTrue(MobiTripHost.idleUntil(() -> context.getLocation() != null, 5000));
		context.fireAction(MobiTripContext.OPEN_WORK_MODE_DIALOG);
		idle();
		// tap climbs from the found label up to the row that holds a click listener.
		tap(find(top().getWindow().getDecorView(), activity.getString(R.string.work_mode_ar)));

		// the camera view with the camera's preview turned for the upright screen
		ViewFlipper flipper = (ViewFlipper) MobiTripActivity.getMainView();
		// Index 2 of the main flipper is the camera view; the cast on the next line relies on it.
		assertEquals(2, flipper.getDisplayedChild());
		ARProvider ar = (ARProvider) flipper.getCurrentView();
		Camera camera = ReflectionHelpers.getField(ar, "camera");
		assertTrue(shadowOf(camera).isPreviewing());
		assertEquals(90, shadowOf(camera).getDisplayOrientation());
		// The icon is found by its background drawable among the view's visible descendants;
		// tapping it must leave the app in the SQUARE mode.
		tap(icon(ar, R.drawable.ar300));
		assertEquals(ArMode.SQUARE, context.getArMode());

		// held across with the camera to the true north: the Market Square, 100 m ahead, is in the
		// middle of the preview; the Cloth Hall, 66.7 m ahead and 14.3 m to the left, 82.7 px above
		// it, as the preview's 320 px width spans the 45 degrees of a camera that does not tell its angle
		float[][] device = { { 0, 0, 1 }, { -1, 0, 0 }, { 0, -1, 0 } };
		// The set is fetched once and checked on every poll, so the test relies on the view
		// filling this same set rather than replacing it; hold runs on each poll so new readings
		// keep arriving until four markers exist.
		SortedSet<FullPlaceMarker> markers = ReflectionHelpers.getField(ar, "markers");
		assertTrue(MobiTripHost.idleUntil(() -> {
			MobiTripHost.hold(sensors, accelerometer, magnetometer, device, LAT, LON, ALT);
			return markers.size() == 4;
		}, 20000));

		// the calibration hint, whose button opens the calibration
		PopupWindow hint = shadowOf(activity.getApplication()).getLatestPopupWindow();
		assertTrue(hint.isShowing());
		assertTrue(MobiTripHost.texts(hint.getContentView()).contains(activity.getString(R.string.ar_calibration_required_title)));
		// button returns the first AdvancedImageButton found depth-first in the hint.
		tap(button(hint.getContentView()));
		assertTrue(top() instanceof CompassCalibrationDialog);
		assertTrue(MobiTripHost.texts(top().getWindow().getDecorView()).contains(activity.getString(R.string.comapss_calibration_message)));
		top().dismiss();

		Bitmap drawn = Bitmap.createBitmap(ar.getWidth(), ar.getHeight(), Bitmap.Config.ARGB_8888);
		ar.draw(new Canvas(drawn));
		// The pixel at the radar's centre, RADIUS plus the padding on each axis from the top-left
		// corner, must be the main colour.
		assertEquals(ARProvider.MAIN_COLOR, drawn.getPixel(ArRadar.RADIUS + ArRadar.PAD_X, ArRadar.RADIUS + ArRadar.PAD_Y));
		assertEquals(320, ar.getWidth());
		// x, y is the preview's centre, 160 px across for the 320 px width.
		float x = ar.getWidth() / 2f, y = ar.getHeight() / 2f;
		FullPlaceMarker clothHall = null;
		for (FullPlaceMarker marker : markers) {
			// Each marker must report a hit at the centre exactly when it is the Market Square;
			// the message names the marker that fails.
			assertEquals(marker.toString(), marker.getFullPlace().getLabel().equals("Market Square"), marker.handleClick(x, y));
			// If no Cloth Hall marker is among the four, clothHall stays null and the next line
			// throws.
			clothHall = marker.getFullPlace().getLabel().equals("Cloth Hall Museum") ? marker : clothHall;
		}
		// 82.7 follows from the numbers above: half the width over the tangent of half the angle,
		// 160 / tan(22.5°) ≈ 386 px, times 14.3 / 66.7 gives about 82.7 px; a tap 15 px to either
		// side of that point still hits.
		assertTrue(clothHall.handleClick(x, y - 82.7f + 15) && clothHall.handleClick(x, y - 82.7f - 15));
		// 20 px below it no longer hits, so the hit area reaches at least 15 px but less than 20
		// px downwards.
		assertTrue(!clothHall.handleClick(x, y - 82.7f + 20));

		// a tap on the Market Square lists it with its distance; its card opens the place
		MobiTripHost.tapAt(ar, x, y);
		PopupWindow list = shadowOf(activity.getApplication()).getLatestPopupWindow();
		assertTrue(list.isShowing());
		// texts joins a row's label and its distance with a newline; the failure message lists
		// every text found.
		assertTrue(MobiTripHost.texts(list.getContentView()).toString(), MobiTripHost.texts(list.getContentView()).contains("Market Square\n100m"));
		View card = find(list.getContentView(), "Market Square");
		// The tap goes to the card's parent at (1, 1), the row that holds the label.
		MobiTripHost.tapAt((View) card.getParent(), 1, 1);
		assertTrue(MobiTripHost.texts(top().getWindow().getDecorView()).contains("Market Square"));

	}

	static void idle() throws InterruptedException {
		// The condition never holds, so this just runs the app's loop for 500 ms.
		MobiTripHost.idleUntil(() -> false, 500);
	}

	static Dialog top() {
		List<Dialog> dialogs = MobiTripHost.openDialogs();
		// The last of the open dialogs is the one on top; with none open this throws.
		return dialogs.get(dialogs.size() - 1);
	}

	static AdvancedImageButton button(View view) {
		// Children are searched before the view itself, depth-first, so the first button in layout
		// order wins; the result is null when there is none.
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			AdvancedImageButton found = button(((ViewGroup) view).getChildAt(i));
			if (found != null) {
				return found;
			}
		}
		return view instanceof AdvancedImageButton ? (AdvancedImageButton) view : null;
	}

	/** The shown view whose background is the drawable. */
	static View icon(View view, int drawable) {
		// An invisible view hides its whole subtree from the search.
		if (view.getVisibility() != View.VISIBLE) {
			return null;
		}
		// The drawable is matched by the resource id it was created from, as recorded by
		// Robolectric's shadow.
		if (view.getBackground() != null && shadowOf(view.getBackground()).getCreatedFromResId() == drawable) {
			return view;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			View found = icon(((ViewGroup) view).getChildAt(i), drawable);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** Taps the row or button holding the view. */
	static void tap(View view) throws InterruptedException {
		// Climbs to the nearest ancestor that has a click listener or is a UIActionView; if none
		// does, the climb leaves the view tree and fails.
		while (!view.hasOnClickListeners() && !(view instanceof UIActionView)) {
			view = (View) view.getParent();
		}
		if (view instanceof UIActionView) {
			// A UIActionView is tapped with a touch-down and a touch-up at (1, 1), 50 ms apart, in
			// place of performClick.
			long now = SystemClock.uptimeMillis();
			view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
			view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 1, 1, 0));
			idle();
		} else {
			view.performClick();
			idle();
		}
	}

}
