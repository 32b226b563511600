package com.valralor.mobitrip.agumentyreality;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Canvas;
import android.hardware.Camera;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.valralor.mobitrip.MobiTripActivity;
import com.valralor.mobitrip.MobiTripHost;
import com.valralor.mobitrip.R;
import com.valralor.mobitrip.compass.CompassCalibrationDialog;
import com.valralor.mobitrip.preferences.MobiTripContext;
import com.valralor.mobitrip.ui.controls.AdvancedImageButton;
import com.valralor.mobitrip.ui.controls.UIActionView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

/** The camera view from the running program: markers of the sample's places where the camera looks, the place list, the calibration hint. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ArTest {

	/** 100 m south of the sample's Market Square, at its height. */
	private static final double LAT = 50.0605, LON = 19.9372, ALT = 220;

	@Test
	public void cameraViewProjectsThePlacesAhead() throws Exception {
		SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		Sensor magnetometer = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
		shadowOf(sensors).addSensor(accelerometer);
		shadowOf(sensors).addSensor(magnetometer);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
		MobiTripActivity activity = MobiTripHost.start();
		MobiTripContext context = ReflectionHelpers.getField(activity, "mobiTripContext");
		top().dismiss();
		context.fireAction(MobiTripContext.SWITCH_TO_MAP);
		idle();
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(LAT);
		fix.setLongitude(LON);
		fix.setAltitude(ALT);
		shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
		idle();
		context.fireAction(MobiTripContext.OPEN_WORK_MODE_DIALOG);
		idle();
		tap(find(top().getWindow().getDecorView(), activity.getString(R.string.work_mode_ar)));

		// the camera view with the camera's preview turned for the upright screen
		ViewFlipper flipper = (ViewFlipper) MobiTripActivity.getMainView();
		assertEquals(2, flipper.getDisplayedChild());
		ARProvider ar = (ARProvider) flipper.getCurrentView();
		Camera camera = ReflectionHelpers.getField(ar, "camera");
		assertTrue(shadowOf(camera).isPreviewing());
		assertEquals(90, shadowOf(camera).getDisplayOrientation());
		tap(icon(ar, R.drawable.ar20000));
		assertEquals(ArMode.PANORAMA, context.getArMode());

		// held across with the camera to the true north: a place 100 m ahead is in the middle of the
		// preview, one 66.7 m ahead and 14.3 m to the left (the Cloth Hall) 82.7 px above it, as the
		// preview's 320 px width spans the 45 degrees of a camera that does not tell its angle
		float[][] device = { { 0, 0, 1 }, { -1, 0, 0 }, { 0, -1, 0 } };
		MobiTripHost.idleUntil(() -> {
			hold(sensors, accelerometer, magnetometer, device);
			return false;
		}, 1000);
		assertEquals(320, ar.getWidth());
		float x = ar.getWidth() / 2f, y = ar.getHeight() / 2f;
		Marker ahead = marker(50.0614, 19.9372, ar, context);
		assertTrue(ahead.handleClick(x, y));
		assertTrue(!ahead.handleClick(x + 20, y));
		Marker left = marker(50.0611, 19.9370, ar, context);
		assertTrue(left.handleClick(x, y - 82.7f + 15));
		assertTrue(left.handleClick(x, y - 82.7f - 15));
		assertTrue(!left.handleClick(x, y - 82.7f + 20));
		Marker behind = marker(50.0596, 19.9372, ar, context);
		assertTrue(!behind.handleClick(x, y));

		// the calibration hint, whose button opens the calibration
		PopupWindow hint = shadowOf(activity.getApplication()).getLatestPopupWindow();
		assertTrue(hint.isShowing());
		assertTrue(MobiTripHost.texts(hint.getContentView()).contains(activity.getString(R.string.ar_calibration_required_title)));
		tap(button(hint.getContentView()));
		assertTrue(top() instanceof CompassCalibrationDialog);
		assertTrue(MobiTripHost.texts(top().getWindow().getDecorView()).contains(activity.getString(R.string.comapss_calibration_message)));
	}

	/** A marker of a place at the fix's height, placed as the camera view places its markers. */
	static Marker marker(double lat, double lon, ARProvider ar, MobiTripContext context) {
		Marker marker = new Marker("place", lat, lon, ALT, 0, 0) {
			@Override
			protected void drawIcon(Canvas canvas) {
			}
		};
		marker.calcRelativePosition(context.getLocation(), context);
		marker.update(ar.getWidth(), ar.getHeight(), 0, 0, context.getRotationMatrix(), 45, context);
		return marker;
	}

	/**
	 * Sends the readings of a phone at the fix whose x, y and z axes point as the given unit vectors
	 * (east, north, up): gravity and the earth's field there (20 µT to the magnetic north, 45 µT down).
	 */
	static void hold(SensorManager sensors, Sensor accelerometer, Sensor magnetometer, float[][] axes) {
		double declination = Math.toRadians(new GeomagneticField((float) LAT, (float) LON, (float) ALT,
				System.currentTimeMillis()).getDeclination());
		float[] field = { (float) (20 * Math.sin(declination)), (float) (20 * Math.cos(declination)), -45 };
		float[] gravity = new float[3];
		float[] magnetic = new float[3];
		for (int i = 0; i < 3; i++) {
			gravity[i] = 9.81f * axes[i][2];
			magnetic[i] = axes[i][0] * field[0] + axes[i][1] * field[1] + axes[i][2] * field[2];
		}
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
				.setValues(gravity).setTimestamp(System.nanoTime()).build());
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(magnetometer)
				.setValues(magnetic).setTimestamp(System.nanoTime()).build());
	}

	static void idle() throws InterruptedException {
		MobiTripHost.idleUntil(() -> false, 500);
	}

	static Dialog top() {
		List<Dialog> dialogs = MobiTripHost.openDialogs();
		return dialogs.get(dialogs.size() - 1);
	}

	static TextView find(View view, String text) {
		if (view.getVisibility() != View.VISIBLE) {
			return null;
		}
		if (view instanceof TextView && java.util.Arrays.asList(((TextView) view).getText().toString().trim().split("\n")).contains(text)) {
			return (TextView) view;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			TextView found = find(((ViewGroup) view).getChildAt(i), text);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	static AdvancedImageButton button(View view) {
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
		if (view.getVisibility() != View.VISIBLE) {
			return null;
		}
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
		while (!view.hasOnClickListeners() && !(view instanceof UIActionView)) {
			view = (View) view.getParent();
		}
		if (view instanceof UIActionView) {
			long now = SystemClock.uptimeMillis();
			view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
			view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 1, 1, 0));
			idle();
		} else {
			view.performClick();
			idle();
		}
	}

	/** A finger's tap at x, y of the view, through its window. */
	static void tap(View view, float x, float y) throws InterruptedException {
		int[] at = new int[2];
		view.getLocationInWindow(at);
		long now = SystemClock.uptimeMillis();
		view.getRootView().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, at[0] + x, at[1] + y, 0));
		view.getRootView().dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, at[0] + x, at[1] + y, 0));
		idle();
	}
}
