package com.valralor.mobitrip;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.compat.Compatibility;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.app.Dialog;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.GnssStatus;
import android.location.GpsStatus;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valralor.mobitrip.loading.BackgroundService;
import com.valralor.mobitrip.stubs.DataServer;
import com.valralor.mobitrip.utils.DirUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

/**
 * The host's part of starting the program under Robolectric: permissions, a mounted card with
 * free space, the activity's life cycle and the main looper. Used by the start command and the tests.
 */
public class MobiTripHost {

	/** Grants the manifest's permissions and mounts an emulated card with free space. */
	public static void prepareDevice() throws Exception {
		// Set MOBITRIP_LOG to get the app's log on standard output.
		if (System.getenv("MOBITRIP_LOG") != null) {
			ShadowLog.stream = System.out;
		}
		Application app = RuntimeEnvironment.getApplication();
		PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(),
				PackageManager.GET_PERMISSIONS);
		// Grants everything the manifest requests, so no permission check fails or prompts.
		shadowOf(app).grantPermissions(info.requestedPermissions);
		// A device's platform compat disables the GpsStatus removal (change 144027538) for apps
		// that target below Android 12, as this one does; Robolectric leaves it on.
		try {
			// On a first start there are no overrides to clear; the IllegalStateException this may
			// bring is ignored.
			Compatibility.clearOverrides(); // a restart in the same test sets them again
		} catch (IllegalStateException none) {
		}
		// The enabled set is empty; the GpsStatus removal change is in the disabled set.
		Compatibility.setOverrides(new Compatibility.ChangeConfig(Collections.<Long>emptySet(),
				Collections.singleton(144027538L)));
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// The system runs the app's download service and hands its binder to the activity.
		Intent service = new Intent(app, BackgroundService.class);
		// Binding to BackgroundService returns this binder at once, from a service created here.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BackgroundService.class),
				Robolectric.buildService(BackgroundService.class, service).create().get().onBind(service));
		File card = Environment.getExternalStorageDirectory();
		card.mkdirs();
		// Registers 4000000 blocks, with 2000000 free and 2000000 available, so the app's
		// free-space check passes.
		ShadowStatFs.registerStats(card, 4000000, 2000000, 2000000);
	}

	private static DataServer server;

	/**
	 * Starts the data server replacement on 127.0.0.1 ports 80 and 21 with the sample packages of
	 * stubs/data/packages, once per JVM; the app reaches it through stubs/hosts.
	 */
	public static synchronized void startServer() throws Exception {
		// Static and synchronized: later tests in the same JVM reuse the running server.
		if (server == null) {
			portsFree();
			server = new DataServer();
			server.start(new File(System.getProperty("basedir", "."), "stubs/data/packages"), 80, 21);
		}
	}

	/** Waits until no other test JVM on this machine holds the data server's ports (at once when none does). */
	public static void portsFree() throws Exception {
		// Up to 600 tries one second apart, about ten minutes. After that it returns anyway, and
		// the server start meets the busy port.
		for (int tries = 0; tries < 600; tries++) {
			try {
				new ServerSocket(80, 1, InetAddress.getByName("127.0.0.1")).close();
				new ServerSocket(21, 1, InetAddress.getByName("127.0.0.1")).close();
				return;
			} catch (java.io.IOException busy) {
				Thread.sleep(1000);
			}
		}
	}

	/** Puts the device on Wi-Fi. */
	public static void wifi() {
		ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Marked available and connected, so the app's network checks count the device as online.
		NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
		shadowOf(manager).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
		shadowOf(manager).setActiveNetworkInfo(wifi);
	}

	/** A finger's tap at x, y of the view, through its window; then the app works for half a second. */
	public static void tapAt(View view, float x, float y) throws InterruptedException {
		int[] at = new int[2];
		view.getLocationInWindow(at);
		long now = SystemClock.uptimeMillis();
		// Coordinates are made window-relative because the root view receives the events. The up
		// comes 50 ms after the down, so it counts as a tap and not a long press.
		view.getRootView().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, at[0] + x, at[1] + y, 0));
		view.getRootView().dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, at[0] + x, at[1] + y, 0));
		// The condition never holds, so this always idles the full 500 ms.
		idleUntil(() -> false, 500);
	}

	/** Builds MobiTripActivity through create, start, post-create and resume, then idles until the splash is gone. */
	public static MobiTripActivity start() throws Exception {
		prepareDevice();
		ActivityController<MobiTripActivity> controller = Robolectric.buildActivity(MobiTripActivity.class)
				.create().start().postCreate(null).resume().visible();
		MobiTripActivity activity = controller.get();
		// Startup counts as done once the main view holds more than one child; it waits up to a
		// minute.
		idleUntil(() -> MobiTripActivity.getMainView() != null
				&& ((ViewGroup) MobiTripActivity.getMainView()).getChildCount() > 1, 60000);
		return activity;
	}

	public interface Condition {
		boolean holds();
	}

	/** Runs the main looper (and lets background tasks finish) until the condition holds or the time is up. */
	public static boolean idleUntil(Condition condition, long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			// Each round moves the main looper's clock on by 250 ms. The 20 ms real sleep after it
			// lets background threads post their results.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
			if (condition.holds()) {
				return true;
			}
			Thread.sleep(20);
		}
		// Checked once more, so a condition met during the last sleep still counts.
		return condition.holds();
	}

	/** The texts of the shown TextViews below the view, in tree order. */
	public static List<String> texts(View view) {
		List<String> result = new ArrayList<String>();
		collect(view, result);
		return result;
	}

	/** The shown text view having the text as one of its lines, or null. */
	public static TextView find(View view, String text) {
		if (view == null || view.getVisibility() != View.VISIBLE) {
			return null;
		}
		if (view instanceof TextView) {
			// Matches a whole trimmed line, not part of one.
			for (String line : ((TextView) view).getText().toString().split("\n")) {
				if (line.trim().equals(text)) {
					return (TextView) view;
				}
			}
		}
		// Searches depth-first in child order; the first match wins.
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			TextView found = find(((ViewGroup) view).getChildAt(i), text);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	private static void collect(View view, List<String> result) {
		// Views that are not visible, and their whole subtrees, are skipped.
		if (view == null || view.getVisibility() != View.VISIBLE) {
			return;
		}
		// Empty texts are left out.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			result.add(((TextView) view).getText().toString());
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				collect(group.getChildAt(i), result);
			}
		}
	}

	/** The dialogs shown and not yet dismissed, oldest first. */
	public static List<Dialog> openDialogs() {
		List<Dialog> open = new ArrayList<Dialog>();
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			// ShadowDialog lists every dialog ever shown, so dismissed ones are dropped here.
			if (dialog.isShowing()) {
				open.add(dialog);
			}
		}
		return open;
	}

	/** Draws the view into a PNG file. */
	public static void screenshot(View view, File file) throws Exception {
		// At least 1 pixel each way, since createBitmap throws on a zero size, as for a view not
		// yet laid out.
		int width = Math.max(view.getWidth(), 1);
		int height = Math.max(view.getHeight(), 1);
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		try {
			// PNG is lossless, so the quality 100 has no effect.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		} finally {
			out.close();
		}
	}

	/**
	 * Installs the sample program of stubs/data/packages (oldtown_en_1.agz and its map oldtown_en.mgz)
	 * the way a finished download is installed: the files are put into the download folder under the
	 * "_ready" name the FTP loader gives a completed download, the app's own install check (run every
	 * few seconds by the activity) hands them to the install queue, and the method idles until the
	 * program "Old Town" is listed on the main panel.
	 */
	public static void installSample(MobiTripActivity activity) throws Exception {
		File downloads = downloadSample();
		// Also waits for the download folder to empty, so the install has finished and the program
		// is not merely listed. It waits up to two minutes.
		if (!idleUntil(() -> texts(((ViewGroup) MobiTripActivity.getMainView()).getChildAt(0)).contains("Old Town")
				&& !busyInstalling(downloads), 120000)) {
			throw new AssertionError("The sample program was not installed; download folder: "
					+ java.util.Arrays.toString(downloads.list()));
		}
	}

	/** Puts the sample program and its map into the download folder as completed downloads; returns the folder. */
	public static File downloadSample() throws Exception {
		return download("oldtown_en.mgz", "oldtown_en_1.agz");
	}

	/** Puts these files of stubs/data/packages into the download folder as completed downloads; returns the folder. */
	public static File download(String... names) throws Exception {
		File packages = new File(System.getProperty("basedir", "."), "stubs/data/packages");
		File downloads = new File(DirUtils.APPLICATION_DOWNLOAD_DIR);
		downloads.mkdirs();
		for (String name : names) {
			// REPLACE_EXISTING lets repeated calls overwrite earlier copies.
			Files.copy(new File(packages, name).toPath(), new File(downloads, name + DirUtils.READY_FILE_POSTFIX).toPath(),
					StandardCopyOption.REPLACE_EXISTING);
		}
		return downloads;
	}

	/** Whether a package still waits in the download folder or is being installed from it. */
	private static boolean busyInstalling(File downloads) {
		String[] names = downloads.list();
		// list() gives null for a missing folder; that counts as not busy.
		for (String name : names == null ? new String[0] : names) {
			if (name.endsWith(DirUtils.READY_FILE_POSTFIX) || name.endsWith("_loading")) {
				return true;
			}
		}
		return false;
	}

	/** Sends the satellite status of 5 satellites, the first used of them in the fix, as the device's location service does. */
	public static void satellites(LocationManager locations, int used) throws Exception {
		GnssStatus.Builder status = new GnssStatus.Builder();
		for (int i = 1; i <= 5; i++) {
			// Satellite i is at azimuth 60*i degrees, and only the first "used" satellites are in
			// the fix. Example: used 2 marks satellites 1 and 2; used 0 marks none.
			status.addSatellite(GnssStatus.CONSTELLATION_GPS, i, 30, 45, 60 * i, true, true, i <= used, false, 0, false, 0);
		}
		// Set before the listeners are told, since they read the status back when notified.
		ReflectionHelpers.setStaticField(Class.forName("android.location.LocationManager$GpsStatusTransport"), "sGnssStatus",
				status.build());
		for (GpsStatus.Listener listener : shadowOf(locations).getGpsStatusListeners()) {
			listener.onGpsStatusChanged(GpsStatus.GPS_EVENT_SATELLITE_STATUS);
		}
	}

	/**
	 * Sends the readings of a phone at the place whose x, y and z axes point as the given unit vectors
	 * (east, north, up): gravity and the earth's field there (20 µT to the magnetic north, 45 µT down).
	 */
	public static void hold(SensorManager sensors, Sensor accelerometer, Sensor magnetometer, float[][] axes,
			double lat, double lon, double alt) {
		double declination = Math.toRadians(new GeomagneticField((float) lat, (float) lon, (float) alt,
				System.currentTimeMillis()).getDeclination());
		// The field in east, north, up: 20 µT horizontal, turned from true north by the
		// declination, and 45 µT down. Example: declination 0 gives (0, 20, -45).
		float[] field = { (float) (20 * Math.sin(declination)), (float) (20 * Math.cos(declination)), -45 };
		float[] gravity = new float[3];
		float[] magnetic = new float[3];
		for (int i = 0; i < 3; i++) {
			// At rest the accelerometer reads 9.81 upward, so each axis gets 9.81 times its up
			// component. Example: a phone flat and face up reads (0, 0, 9.81).
			gravity[i] = 9.81f * axes[i][2];
			// Each device axis reads the dot product of its unit vector with the field.
			magnetic[i] = axes[i][0] * field[0] + axes[i][1] * field[1] + axes[i][2] * field[2];
		}
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
				.setValues(gravity).setTimestamp(System.nanoTime()).build());
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(magnetometer)
				.setValues(magnetic).setTimestamp(System.nanoTime()).build());
	}
}
