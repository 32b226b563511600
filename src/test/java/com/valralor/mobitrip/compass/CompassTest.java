/*
 * Starts the app with a fake accelerometer and magnetometer, moves to the map with a fix far from
 * the default place and chooses walk mode. Readings for a phone lying flat with its top to the
 * east are fed through MobiTripHost.hold until the compass azimuth is within 4 degrees of 90. The
 * map's rotation must then equal that azimuth, and the rotation matrix must carry east to the
 * phone's top. Last, the calibration dialog is opened through the configuration and compass menus,
 * and its animation must be running. The helpers match ArTest's, except that click taps the view's
 * middle through its window.
 */
package com.valralor.mobitrip.compass;

import static com.valralor.mobitrip.MobiTripHost.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.valralor.mobitrip.MobiTripActivity;
import com.valralor.mobitrip.MobiTripHost;
import com.valralor.mobitrip.R;
import com.valralor.mobitrip.agumentyreality.Vector;
import com.valralor.mobitrip.preferences.MobiTripContext;
import com.valralor.mobitrip.preferences.WorkMode;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

/** The compass job from the running program: sensor readings to azimuth and rotation matrix, the turning map, the calibration dialog. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CompassTest {

	/**
	 * The same coordinates go to the simulated fix and to hold, so the readings and the fix
	 * describe one place.
	 */
	private static final double LAT = 47.6062, LON = -122.3321, ALT = 50;

	@Test
	public void walkModeTurnsTheMapWithTheCompass() throws Exception {
		SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		Sensor magnetometer = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
		shadowOf(sensors).addSensor(accelerometer);
		shadowOf(sensors).addSensor(magnetometer);
		MobiTripActivity activity = MobiTripHost.start();
		MobiTripContext context = ReflectionHelpers.getField(activity, "mobiTripContext");
		// The first dialog shown at startup is closed before any action is fired.
		top().dismiss();
		context.fireAction(MobiTripContext.SWITCH_TO_MAP);
		idle();
		// a fix far from the app's default place, where the declination is another
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(LAT);
		fix.setLongitude(LON);
		fix.setAltitude(ALT);
		shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
		idle();
		context.fireAction(MobiTripContext.OPEN_WORK_MODE_DIALOG);
		idle();
		click(find(top().getWindow().getDecorView(), activity.getString(R.string.work_mode_walk)));
		assertEquals(WorkMode.WALK, context.getWorkMode());

		// the phone lies flat with its top to the true east
		float[][] device = { { 0, -1, 0 }, { 1, 0, 0 }, { 0, 0, 1 } };
		// hold runs on every poll so readings keep coming. The poll's own result is ignored; the
		// assert below checks the same 4-degree bound.
		MobiTripHost.idleUntil(() -> {
			MobiTripHost.hold(sensors, accelerometer, magnetometer, device, LAT, LON, ALT);
			return Math.abs(context.getCompassAzimuth() - 90) < 4;
		}, 10000);
		assertEquals(90, context.getCompassAzimuth(), 4);
		// The map provider and its transformation are private and reached by reflection;
		// getRotateAngle returns a Float, which is unboxed for the 0.01 comparison.
		Object map = ReflectionHelpers.getField(ReflectionHelpers.getField(activity, "mapProvider"), "transformation");
		assertEquals(context.getCompassAzimuth(), (Float) ReflectionHelpers.callInstanceMethod(map, "getRotateAngle"), 0.01);
		// the rotation matrix takes the world's east to the phone's top
		Vector east = new Vector(1, 0, 0);
		// prod multiplies the vector by the matrix in place, and get copies its three parts out;
		// the expected result, (0, 1, 0), is the phone's top.
		east.prod(context.getRotationMatrix());
		float[] top = new float[3];
		east.get(top);
		assertEquals(0, top[0], 0.01);
		assertEquals(1, top[1], 0.01);
		assertEquals(0, top[2], 0.01);

		// the calibration from the compass settings
		context.fireAction(MobiTripContext.OPEN_APPLICATION_CONFIGURATION_ACTION);
		idle();
		click(find(top().getWindow().getDecorView(), activity.getString(R.string.configuration_compass)));
		click(find(top().getWindow().getDecorView(), activity.getString(R.string.comapss_calibration_title)));
		Dialog calibration = top();
		assertTrue(calibration instanceof CompassCalibrationDialog);
		assertTrue(MobiTripHost.texts(calibration.getWindow().getDecorView())
				.contains(activity.getString(R.string.comapss_calibration_message)));
		// The dialog's first image sits two levels under the content view. Its background must be
		// a running AnimationDrawable, and the casts fail if the nesting changes.
		ViewGroup images = (ViewGroup) ((ViewGroup) calibration.findViewById(android.R.id.content)).getChildAt(0);
		images = (ViewGroup) images.getChildAt(0);
		assertTrue(((AnimationDrawable) ((ImageView) images.getChildAt(0)).getBackground()).isRunning());
	}

	static void idle() throws InterruptedException {
		MobiTripHost.idleUntil(() -> false, 500);
	}

	static Dialog top() {
		List<Dialog> dialogs = MobiTripHost.openDialogs();
		return dialogs.get(dialogs.size() - 1);
	}

	/** A finger's tap in the middle of the view, through its window. */
	static void click(View view) throws InterruptedException {
		// The view must already be laid out; with a zero size the tap would land on its corner.
		MobiTripHost.tapAt(view, view.getWidth() / 2f, view.getHeight() / 2f);
	}
}
