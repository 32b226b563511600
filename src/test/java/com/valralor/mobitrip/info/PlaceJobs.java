package com.valralor.mobitrip.info;

import static com.valralor.mobitrip.MobiTripHost.find;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ListView;

import com.nutiteq.BasicMapComponent;
import com.nutiteq.components.MapPos;
import com.nutiteq.components.WgsPoint;
import com.valralor.mobitrip.MainPanel;
import com.valralor.mobitrip.MapDataContainer;
import com.valralor.mobitrip.MobiTripActivity;
import com.valralor.mobitrip.MobiTripHost;
import com.valralor.mobitrip.hint.HintManager;
import com.valralor.mobitrip.maps.MapProvider;
import com.valralor.mobitrip.preferences.MobiTripContext;
import com.valralor.mobitrip.programs.ProgramMode;
import com.valralor.mobitrip.programs.ProgramModeType;
import com.valralor.mobitrip.programs.ProgramModesManager;
import com.valralor.mobitrip.utils.Language;

import java.io.BufferedInputStream;
import java.io.File;
import java.util.List;
import java.util.zip.ZipFile;

import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

/** Steps of the place jobs' tests, done as a user and the device do them. */
public class PlaceJobs {

	public static final String MARKET_SQUARE = "Market Square";
	/** Position of Market Square in the sample (stubs/data/make-samples.py). */
	public static final double LAT = 50.0614, LON = 19.9372;

	/** Starts the program on Wi-Fi, installs the sample and opens its sightseeing mode on the map. */
	public static MobiTripActivity startOnMap() throws Exception {
		// Server, Wi-Fi and the media length are set before the activity starts, so its start
		// already sees them.
		MobiTripHost.startServer();
		MobiTripHost.wifi();
		audioPlayer();
		MobiTripActivity activity = MobiTripHost.start();
		// Dialogs opened at start are closed here; those opened by the install are closed after
		// it.
		for (Dialog dialog : MobiTripHost.openDialogs()) {
			dialog.dismiss();
		}
		MobiTripHost.installSample(activity);
		for (Dialog dialog : MobiTripHost.openDialogs()) {
			dialog.dismiss();
		}
		HintManager.closeHintDialog(); // the user taps the "Installation finished" balloon away
		// What the main panel's program shortcuts fire: the program's mode, then the map.
		MobiTripContext context = context(activity);
		ProgramMode sightseeing = ProgramModesManager.getProgramModesManager(context, activity).getProgramModeFromCache(
				"oldtown", ProgramModeType.SIGHTSEEING.getId(), Language.getByStringId("en").getId());
		// The mode must be set before the switch, so the map opens with this program's places.
		context.fireAction(MobiTripContext.REQUEST_ACTIVE_PLACE_MODE_UPDATE, sightseeing);
		context.fireAction(MobiTripContext.SWITCH_TO_MAP);
		// Waits up to 10 s until the main panel is gone, the map is shown and place 1 is stored;
		// then 1 s more for what follows.
		assertTrue(MobiTripHost.idleUntil(() -> !(((android.widget.ViewFlipper) MobiTripActivity.getMainView())
				.getCurrentView() instanceof MainPanel) && mapProvider(activity).getMapView().isShown()
				&& ((MapDataContainer) ReflectionHelpers.getField(activity, "mapDataContainer")).getStoredMTPlace(1) != null, 10000));
		MobiTripHost.idleUntil(() -> false, 1000);
		return activity;
	}

	public static MobiTripContext context(MobiTripActivity activity) {
		// These helpers read private fields by name; renaming a field breaks them only when run.
		return ReflectionHelpers.getField(activity, "mobiTripContext");
	}

	/** The place details dialog of the running program. */
	public static PlaceDetailsDialog details(MobiTripActivity activity) {
		return ReflectionHelpers.getField(ReflectionHelpers.getField(
				ReflectionHelpers.getField(activity, "dataDisplayManager"), "informationManager"), "detailsDialog");
	}

	public static MapProvider mapProvider(MobiTripActivity activity) {
		return ReflectionHelpers.getField(activity, "mapProvider");
	}

	/** The device's media player knows the sample's one audio file (1.dgz, a WAV) and its length. */
	static void audioPlayer() throws Exception {
		// The basedir property when set, else the working folder.
		File agz = new File(System.getProperty("basedir", "."), "stubs/data/packages/oldtown_en_1.agz");
		ZipFile zip = new ZipFile(agz);
		try {
			AudioInputStream audio = AudioSystem.getAudioInputStream(new BufferedInputStream(zip.getInputStream(zip.getEntry("1.dgz"))));
			// Length in ms is frames * 1000 / frame rate, e.g. 44,100 frames at 44,100 Hz gives
			// 1000. Multiplying first keeps the sub-second part.
			final int millis = (int) (audio.getFrameLength() * 1000 / audio.getFormat().getFrameRate());
			// Every media source gets this same length and no preparation delay.
			ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(millis, 0));
		} finally {
			zip.close();
		}
	}

	/** The GPS receiver reports a fix at the position. */
	public static void gpsFix(MobiTripActivity activity, double lat, double lon) {
		LocationManager manager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(lat);
		location.setLongitude(lon);
		location.setAccuracy(5);
		// Accuracy 5 m and the current time make the fix look fresh and precise.
		location.setTime(System.currentTimeMillis());
		shadowOf(manager).simulateLocation(location);
	}

	/** The screen draws a frame, as a device does after each change. */
	static void frame(MobiTripActivity activity) {
		View root = activity.getWindow().getDecorView();
		// At least 1 by 1, since Bitmap.createBitmap rejects a zero width or height before layout.
		root.draw(new Canvas(Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1),
				Bitmap.Config.ARGB_8888)));
	}

	/** A finger taps the map dx pixels right of the point. */
	public static void tapMap(MobiTripActivity activity, WgsPoint point, int dx) throws Exception {
		// A frame is drawn first, so the map has drawn before its positions are read.
		frame(activity);
		View mapView = mapProvider(activity).getMapView();
		BasicMapComponent map = ReflectionHelpers.getStaticField(MapProvider.class, "singletonMapComponent");
		MapPos at = map.getMapPosition(point);
		MapPos middle = map.getInternalMiddlePoint();
		// Screen x is the point's offset from the map's middle plus half the width plus dx, e.g.
		// 10 right of middle on a 480-wide map with dx 2 gives 252.
		float x = at.getX() - middle.getX() + map.getWidth() / 2f + dx;
		float y = at.getY() - middle.getY() + map.getHeight() / 2f;
		long now = SystemClock.uptimeMillis();
		mapView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		// Down and up at the same spot 50 ms apart make a tap, not a drag.
		mapView.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
		MobiTripHost.idleUntil(() -> false, 500);
	}

	/** Taps the row of a shown list whose text is the label. */
	public static void tapRow(View root, String label) throws Exception {
		View text = find(root, label);
		assertNotNull(label + " not in " + MobiTripHost.texts(root), text);
		View row = text;
		// Climbs to the list's direct child; a label outside any ListView ends in a failed cast.
		while (!(row.getParent() instanceof ListView)) {
			row = (View) row.getParent();
		}
		ListView list = (ListView) row.getParent();
		int position = list.getPositionForView(row);
		list.performItemClick(row, position, list.getItemIdAtPosition(position));
		MobiTripHost.idleUntil(() -> false, 500);
	}

	/** Taps on the map near Market Square and picks it from the list of places there. */
	public static void openMarketSquare(MobiTripActivity activity) throws Exception {
		tapMap(activity, new WgsPoint(LON, LAT), 2);
		tapRow(top().getWindow().getDecorView(), MARKET_SQUARE);
	}

	/** The newest open dialog. */
	public static Dialog top() {
		List<Dialog> dialogs = MobiTripHost.openDialogs();
		// Fails instead of indexing an empty list.
		assertTrue("no dialog open", dialogs.size() > 0);
		return dialogs.get(dialogs.size() - 1);
	}

	public static String topTexts() {
		return MobiTripHost.texts(top().getWindow().getDecorView()).toString();
	}

	/** Clicks the button labelled with this text: the text itself, or the image button beside it. */
	public static void pressLabelled(View root, String text) throws Exception {
		View view = find(root, text);
		assertNotNull(text + " not in " + MobiTripHost.texts(root), view);
		// Climbs until a view has a click listener; at each level a clickable ImageButton sibling
		// wins (the last one found), otherwise the parent is tried.
		while (!view.hasOnClickListeners()) {
			ViewGroup parent = (ViewGroup) view.getParent();
			for (int i = 0; i < parent.getChildCount(); i++) {
				if (parent.getChildAt(i) instanceof ImageButton && parent.getChildAt(i).hasOnClickListeners()) {
					view = parent.getChildAt(i);
				}
			}
			if (!view.hasOnClickListeners()) {
				view = parent;
			}
		}
		view.performClick();
		MobiTripHost.idleUntil(() -> false, 300);
	}

	/** Clicks the dialog button with this text. */
	public static void press(Dialog dialog, String text) throws Exception {
		pressLabelled(dialog.getWindow().getDecorView(), text);
	}
}
