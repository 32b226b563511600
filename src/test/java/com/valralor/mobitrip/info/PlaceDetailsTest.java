/*
 * Opens place details on the sample program and follows where their buttons lead: tag hints, child
 * and parent places, the calendar for an event, the picture viewer, audio, the map, the direction
 * view and navigation. Each test starts from startOnMap and opens Market Square with a tap on the
 * map. The details dialog's buttons are private fields, read by name and clicked through the local
 * press helper. Outside actions are checked by reading the intents the activity started through
 * Robolectric's shadow.
 */
package com.valralor.mobitrip.info;

import static com.valralor.mobitrip.info.PlaceJobs.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupWindow;

import com.valralor.mobitrip.MobiTripActivity;
import com.valralor.mobitrip.MobiTripHost;
import com.valralor.mobitrip.hint.HintManager;
import com.valralor.mobitrip.places.MTPlace;
import com.valralor.mobitrip.places.PlaceDAO;
import com.valralor.mobitrip.preferences.MobiTripContext;
import com.valralor.mobitrip.programs.ProgramModeType;
import com.valralor.mobitrip.programs.SimpleProgramMode;
import com.valralor.mobitrip.ui.controls.DatePickerControl;
import com.valralor.mobitrip.utils.Language;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

/** A place's details and what they lead to. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PlaceDetailsTest {

	/**
	 * Reading the button from details each time finds the dialog object in use at that moment. The
	 * button name is the assertion message, so a hidden button is named in the failure. Because
	 * this class declares a press method, the statically imported PlaceJobs.press is hidden by
	 * that name, so dialog buttons are pressed through PlaceJobs.press.
	 */
	static void press(MobiTripActivity activity, String button) throws Exception {
		View view = ReflectionHelpers.getField(details(activity), button);
		assertEquals(button, View.VISIBLE, view.getVisibility());
		view.performClick();
		MobiTripHost.idleUntil(() -> false, 500);
	}

	@Test
	public void detailsShowTextTagFamilyAndEventGoesToCalendar() throws Exception {
		MobiTripActivity activity = startOnMap();
		// The sample has no place inside another: Cloth Hall Museum is put inside Market Square.
		PlaceDAO places = PlaceDAO.getAndOpen(context(activity), SimpleProgramMode.getSimpleProgramMode("oldtown",
				ProgramModeType.SIGHTSEEING.getId(), Language.getByStringId("en").getId()), activity);
		// Writes straight into the sightseeing mode's database file and closes it before the
		// details are opened, so place 3 has parent 1 when they are read.
		SQLiteDatabase data = SQLiteDatabase.openDatabase(new File(places.getDatabaseDir(), places.getDatabaseFile()).getPath(),
				null, SQLiteDatabase.OPEN_READWRITE);
		data.execSQL("UPDATE PLACES SET PARENT_ID = ? WHERE ID = ?", new Object[] { 1, 3 });
		data.close();

		openMarketSquare(activity);
		assertTrue(topTexts(), topTexts().contains("Market Square is one of the sights of the Old Town."));
		// The tag layout's images list holds one entry per tag, and Market Square has one.
		List<ImageView> tags = ReflectionHelpers.getField(ReflectionHelpers.getField(details(activity), "tagLayout"), "images");
		assertEquals(1, tags.size());
		tags.get(0).performClick();
		MobiTripHost.idleUntil(() -> false, 300);
		// Reads the shown hint balloon's window through the static field name as HintManager
		// spells it.
		PopupWindow hint = ReflectionHelpers.getField(ReflectionHelpers.getStaticField(HintManager.class, "curretHintBalloonView"), "window");
		assertTrue(hint.isShowing());
		assertTrue(MobiTripHost.texts(hint.getContentView()).toString(), MobiTripHost.texts(hint.getContentView()).containsAll(Arrays.asList("Free entry", "No ticket needed")));
		hint.dismiss();

		// The child list is reachable only because of the parent id set above.
		press(activity, "childButton");
		tapRow(top().getWindow().getDecorView(), "Cloth Hall Museum");
		assertTrue(topTexts(), topTexts().contains("Cloth Hall Museum is one of the sights of the Old Town."));
		press(activity, "parentButton");
		assertEquals(MARKET_SQUARE, details(activity).getPlace().getLabel());
		assertTrue(topTexts(), topTexts().contains("Market Square is one of the sights of the Old Town."));

		press(activity, "closeButton");
		assertFalse(details(activity).isShowing());
		// A tap 2 pixels right of Market Square opens the list of places there, and the Summer
		// Concert is one of them.
		tapMap(activity, new com.nutiteq.components.WgsPoint(LON, LAT), 2);
		tapRow(top().getWindow().getDecorView(), "Summer Concert");
		assertTrue(topTexts(), topTexts().contains("1 June 18:00"));
		assertTrue(topTexts(), topTexts().contains(MARKET_SQUARE));
		DatePickerControl date = ReflectionHelpers.getField(details(activity), "dateControl");
		((View) ReflectionHelpers.getField(date, "imageButton")).performClick();
		MobiTripHost.idleUntil(() -> false, 300);
		assertTrue(topTexts(), topTexts().contains("Add to calendar"));
		PlaceJobs.press(top(), "Yes");
		Intent calendar = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_EDIT, calendar.getAction());
		assertEquals("vnd.android.cursor.item/event", calendar.getType());
		assertEquals("Summer Concert", calendar.getStringExtra("title"));
		// The event lasts 14400000 ms, four hours. Each expected extra is the stored time minus
		// the default zone's offset at that moment, so at UTC+2 both drop 7200000 ms.
		long start = 4084020000000L, end = 4084034400000L;
		assertEquals(start - TimeZone.getDefault().getOffset(start), calendar.getLongExtra("beginTime", 0));
		assertEquals(end - TimeZone.getDefault().getOffset(end), calendar.getLongExtra("endTime", 0));
		assertTrue(calendar.getStringExtra("eventLocation").startsWith("Market Square - "));
		press(activity, "eventParent");
		assertEquals(MARKET_SQUARE, details(activity).getPlace().getLabel());
	}

	@Test
	public void pictureComesFromServerAndAudioPlays() throws Exception {
		MobiTripActivity activity = startOnMap();
		openMarketSquare(activity);
		press(activity, "photoView");
		assertTrue(topTexts(), topTexts().contains("The Market Square at noon"));
		pressLabelled(top().getWindow().getDecorView(), "Download picture");
		// The lambda can only capture an effectively final local, so a one-element array carries
		// the started intent out of it.
		Intent[] viewer = new Intent[1];
		assertTrue(MobiTripHost.idleUntil(() -> (viewer[0] = shadowOf(activity).getNextStartedActivity()) != null, 20000));
		assertEquals(Intent.ACTION_VIEW, viewer[0].getAction());
		assertEquals("image/*", viewer[0].getType());
		File picture = new File(viewer[0].getData().getPath());
		// The viewed file must match, byte for byte, the image of the same name under
		// stubs/data/packages/images, found from the basedir property or the working directory.
		assertArrayEquals(Files.readAllBytes(new File(System.getProperty("basedir", "."), "stubs/data/packages/images/"
				+ picture.getName()).toPath()), Files.readAllBytes(picture.toPath()));

		// Only dialogs of the exact class android.app.Dialog stay open; any subclass is dismissed.
		for (android.app.Dialog dialog : MobiTripHost.openDialogs()) {
			if (!dialog.getClass().equals(android.app.Dialog.class)) {
				dialog.dismiss();
			}
		}
		AudioControlPanel audio = ReflectionHelpers.getField(details(activity), "audioPanel");
		assertEquals(View.VISIBLE, audio.getVisibility());
		View play = ReflectionHelpers.getField(audio, "button");
		play.performClick();
		// Playback starts on the click and must end within 5 s, based on the length that
		// startOnMap's audioPlayer gave the shadow media player for the sample WAV.
		assertTrue(audio.isPlaying());
		assertTrue(MobiTripHost.idleUntil(() -> !audio.isPlaying(), 5000));
	}

	@Test
	public void showOnMapDirectionAndNavigation() throws Exception {
		MobiTripActivity activity = startOnMap();
		MobiTripContext context = context(activity);
		openMarketSquare(activity);
		press(activity, "showOnMapButton");
		// Show on map closes the details, marks the place and centres the map on its latitude.
		assertFalse(details(activity).isShowing());
		MTPlace marked = context.getMarkPlace();
		assertEquals(MARKET_SQUARE, marked.getLabel());
		assertEquals(LAT, context.getMapCenter().getLat(), 1e-5);
		assertTrue(MobiTripHost.texts(activity.getWindow().getDecorView()).contains(MARKET_SQUARE));

		openMarketSquare(activity);
		press(activity, "azimuthButton");
		assertEquals(MARKET_SQUARE, context.getAzimuthPlace().getLabel());
		// With no location fix the distance to the chosen place is shown as "?".
		assertTrue(MobiTripHost.texts(activity.getWindow().getDecorView()).contains("Distance: ?"));

		openMarketSquare(activity);
		// on Wi-Fi navigation asks nothing about mobile data
		press(activity, "navigateButton");
		assertTrue(topTexts(), topTexts().contains("Choose how to navigate"));
		pressLabelled(top().getWindow().getDecorView(), "Walk");
		Intent navigation = shadowOf(activity).getNextStartedActivity();
		assertNotNull(navigation);
		assertEquals(Intent.ACTION_VIEW, navigation.getAction());
		// The walking choice gives dirflg=w. Locale.US keeps a decimal point in the six-decimal
		// coordinates whatever the default locale is.
		assertEquals("com.google.android.apps.maps", navigation.getComponent().getPackageName());
		assertEquals(String.format(Locale.US, "http://maps.google.com/?daddr=%.6f,%.6f&dirflg=w", marked.getWgsLocation().getLat(),
				marked.getWgsLocation().getLon()), navigation.getDataString());
	}
}
