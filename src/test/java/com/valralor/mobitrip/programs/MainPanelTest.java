package com.valralor.mobitrip.programs;

import static com.valralor.mobitrip.programs.ProgramJobs.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupWindow;

import com.nutiteq.components.WgsPoint;
import com.valralor.mobitrip.MainPanel;
import com.valralor.mobitrip.MapDataContainer;
import com.valralor.mobitrip.MobiTripActivity;
import com.valralor.mobitrip.MobiTripHost;
import com.valralor.mobitrip.R;
import com.valralor.mobitrip.commons.map.MapDef;
import com.valralor.mobitrip.info.PlaceJobs;
import com.valralor.mobitrip.commons.packet.DataPacketDef;
import com.valralor.mobitrip.commons.packet.DataPacketList;
import com.valralor.mobitrip.loading.urlmanager.UrlHelper;
import com.valralor.mobitrip.preferences.MobiTripContext;
import com.valralor.mobitrip.ui.controls.UIActionView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.zip.ZipFile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainPanelTest {

	/**
	 * The main panel before and after the sample is installed: the plain Mobik status icon, the
	 * program's row and info popup, the mark of the program the position lies in, and a grey icon for a partner program
	 * the server offers.
	 */
	@Test
	public void mainPanelListsProgramsWithInfoStatusPositionAndPartners() throws Exception {
		serverAndWifi();
		// The contact offer, drawn by chance at each resume, has been shown already.
		RuntimeEnvironment.getApplication().getSharedPreferences("MobiTripActivity", 0).edit()
				.putBoolean(MobiTripContext.KEY_CONTACT_DIALOG, true).commit();
		MobiTripActivity activity = MobiTripHost.start();
		MobiTripContext context = context(activity);
		tap(top(), activity.getString(R.string.no));
		MainPanel panel = (MainPanel) flipper().getChildAt(0);
		View specials = panel.getChildAt(0);
		ImageView mobik = (ImageView) panel.getChildAt(panel.getChildCount() - 1);
		assertEquals(Arrays.asList(activity.getString(R.string.favorite_group_type) + "\n"
				+ activity.getString(R.string.favorite_group_type_description)), shown());
		assertEquals(R.drawable.mobikmain, background(mobik));
		assertTrue(!mobik.isClickable() && specials.getVisibility() == View.GONE);

		// The user taps the new program's row as soon as it shows, while the install may still run.
		MobiTripHost.downloadSample();
		assertTrue(MobiTripHost.idleUntil(() -> shown().contains("Old Town"), 120000));
		tap(panel, "Old Town");
		assertEquals("oldtown_0_2", context.getActivePlaceMode().toString());
		assertEquals(Arrays.asList(activity.getString(R.string.help_program_mode_title),
				activity.getString(R.string.place_package_download_missing_two_lines), "Sightseeing", "Monuments and places of interest",
				"Routes", "Walking and cycling routes", "Events", "Concerts, festivals and exhibitions", "Maps", "Maps and your favourite places"), shown());
		activity.onBackPressed();
		MobiTripHost.installSample(activity);

		View row = rows(panel).get(0);
		List<View> buttons = new ArrayList<View>();
		collect(row, ProgramWrapper.ProgramRightPanel.class, buttons);
		View info = ((ProgramWrapper.ProgramRightPanel) buttons.get(0)).getChildAt(2);
		assertTrue(MobiTripHost.idleUntil(() -> info.getVisibility() == View.VISIBLE, 30000));
		info.performClick();
		idle(500);
		PopupWindow popup = shadowOf(activity.getApplication()).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		assertEquals(Arrays.asList("Old Town", "Sights of the Old Town with a walking route.",
				activity.getString(R.string.place_package_download_missing)), MobiTripHost.texts(popup.getContentView()));
		popup.dismiss();

		// A GPS fix inside the Old Town marks its row as the position's program.
		Drawable plain = icon(row);
		LocationManager locations = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(50.0605);
		fix.setLongitude(19.9372);
		fix.setAccuracy(5);
		fix.setTime(System.currentTimeMillis());
		shadowOf(locations).simulateLocation(fix);
		MobiTripHost.satellites(locations, 5);
		assertTrue(MobiTripHost.idleUntil(() -> context.getPositionProgram() != null, 10000));
		idle(500);
		assertEquals("Old Town", MobiTripHost.texts(rows(panel).get(0)).get(0));
		assertNotSame(plain, icon(rows(panel).get(0)));

		// The server's list naming another program a partner: a grey icon that opens its download.
		DataPacketDef partner = DataPacketDef.fromXml(entry("oldtown_en_1.agz", "details.pdi")
				.replace("<filters>ANY</filters>", "<filters>PARTNERS</filters>")
				.replace("<placeId>oldtown</placeId>", "<placeId>castlepark</placeId>")
				.replace("<packetName>Old Town</packetName>", "<packetName>Castle Park</packetName>"));
		MapDef map = MapDef.fromXml(entry("oldtown_en.mgz", "map_details.pdi"));
		context.getServerDataStorage().addToCache(UrlHelper.MAIN_URL_CONTAINER.getPacketsKey(), new DataPacketList(
				Collections.singletonList(partner), Collections.singletonMap(map.getMapId(), map), 2L), 2L, System.currentTimeMillis());
		context.fireAction(MobiTripContext.CACHE_MAIN_LOADED);
		assertTrue(MobiTripHost.idleUntil(() -> ((android.view.ViewGroup) specials).getChildCount() == 1, 5000));
		((android.view.ViewGroup) specials).getChildAt(0).performClick();
		idle(1000);
		assertTrue(dialogTexts().toString(), dialogTexts().contains("Castle Park"));
	}

	/** Two places added to the favourites from their details are on the map that "Favourites" opens. */
	@Test
	public void favouritesOpenTheMapOfTheFavouritePlaces() throws Exception {
		MobiTripActivity activity = PlaceJobs.startOnMap();
		MobiTripContext context = context(activity);
		for (String place : new String[] { PlaceJobs.MARKET_SQUARE, "Castle Museum" }) {
			PlaceJobs.tapMap(activity, new WgsPoint(PlaceJobs.LON, PlaceJobs.LAT), 2);
			PlaceJobs.tapRow(PlaceJobs.top().getWindow().getDecorView(), place);
			((View) ReflectionHelpers.getField(PlaceJobs.details(activity), "addFavoriteButton")).performClick();
			idle(300);
			PlaceJobs.press(PlaceJobs.top(), activity.getString(R.string.yes));
			idle(2000);
			PlaceJobs.details(activity).dismiss();
		}
		while (flipper().getDisplayedChild() != 0) {
			activity.onBackPressed();
			idle(500);
		}
		tap(flipper().getChildAt(0), activity.getString(R.string.favorite_group_type_description));
		assertEquals("common_0_2", context.getActivePlaceMode().toString());
		MapDataContainer map = ReflectionHelpers.getField(activity, "mapDataContainer");
		assertTrue(MobiTripHost.idleUntil(() -> map.getStoredMapPlaceIds().size() == 2, 10000));
		assertEquals(new HashSet<Integer>(Arrays.asList(1, 4)), new HashSet<Integer>(map.getStoredMapPlaceIds()));
	}

	private static List<View> rows(View panel) {
		List<View> rows = new ArrayList<View>();
		collect(panel, UIActionView.class, rows);
		return rows;
	}

	private static Drawable icon(View row) {
		List<View> images = new ArrayList<View>();
		collect(row, ImageView.class, images);
		return ((ImageView) images.get(0)).getDrawable();
	}

	private static String entry(String file, String name) throws Exception {
		try (ZipFile zip = new ZipFile(new File(System.getProperty("basedir", "."), "stubs/data/packages/" + file))) {
			return new String(zip.getInputStream(zip.getEntry(name)).readAllBytes(), "UTF-8");
		}
	}
}
