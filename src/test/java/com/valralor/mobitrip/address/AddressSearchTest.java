/*
 * Drives the address search dialog the way a user does, through FilterTest's screen helpers, and
 * checks two uses of a chosen address: as a new map centre picked from the favourites menu, and as
 * the distance centre of the place filter, including which centre survives when the filter is
 * applied or left unapplied.
 */
package com.valralor.mobitrip.address;

import static com.valralor.mobitrip.filtering.FilterTest.back;
import static com.valralor.mobitrip.filtering.FilterTest.find;
import static com.valralor.mobitrip.filtering.FilterTest.listed;
import static com.valralor.mobitrip.filtering.FilterTest.menu;
import static com.valralor.mobitrip.filtering.FilterTest.screen;
import static com.valralor.mobitrip.filtering.FilterTest.tap;
import static com.valralor.mobitrip.filtering.FilterTest.top;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.SeekBar;

import com.nutiteq.components.WgsPoint;
import com.valralor.mobitrip.MobiTripHost;
import com.valralor.mobitrip.filtering.FilterTest;
import com.valralor.mobitrip.preferences.MobiTripContext;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AddressSearchTest {

	/** Types into the search field of the address dialog and returns what the dialog shows. */
	private static String search(String text) {
		find(top(), EditText.class).setText(text);
		return screen();
	}

	/**
	 * Coordinates are compared to within 1e-6 degrees; the zoom must match exactly.
	 */
	private static void assertMapAt(double lat, double lon, int zoom) {
		MobiTripContext context = FilterTest.context();
		assertEquals(lat, context.getMapCenter().getLat(), 1e-6);
		assertEquals(lon, context.getMapCenter().getLon(), 1e-6);
		assertEquals(zoom, context.getZoomValue());
	}

	@Test
	public void chosenAddressMovesTheMap() throws Exception {
		FilterTest.start();
		tap("Favourites");
		menu("Find an address");
		assertTrue(MobiTripHost.idleUntil(() -> screen().contains("Address search"), 10000));
		// Passing screen() as the message makes a failure print what the dialog showed.
		assertTrue(screen(), screen().contains("Addresses matching your search. Places found:11"));
		// A query of only spaces still lists all 11 addresses, while one that matches nothing
		// lists 0.
		assertTrue(search("   ").contains("Places found:11"));
		assertTrue(search("zzz").contains("Places found:0"));
		// Upper-case KRAKOW without the accent is expected to find 3 entries, so the search must
		// ignore both case and the Polish diacritic.
		String found = search("KRAKOW");
		assertTrue(found, found.contains("Places found:3"));
		assertTrue(found, found.contains("gmina Kraków,powiat Kraków,małopolskie"));
		assertTrue(search("flor").contains("Places found:1"));
		tap("Floriańska");
		// Choosing an address closes the dialog and puts the map on that address at zoom 15.
		assertTrue(MobiTripHost.openDialogs().isEmpty());
		assertMapAt(50.0634, 19.9397, 15);
	}

	@Test
	public void addressChosenInTheFilterIsTheDistanceCentre() throws Exception {
		FilterTest.openSightseeingOnMap();
		// Outside the program the map holds its empty mode; the chosen address moves the map into
		// the program, which switches the mode while the filter is open.
		FilterTest.context().setMapPosition(new WgsPoint(19.90, 50.03), 15);
		menu("Filter");
		tap("From an address");
		assertTrue(MobiTripHost.idleUntil(() -> screen().contains("Address search"), 10000));
		search("kanon");
		tap("Kanonicza");
		assertMapAt(50.0559, 19.9374, 15);
		assertEquals("oldtown_1_2", FilterTest.context().getActivePlaceMode().toString());
		// The filter starts at 20.0km around the chosen address; seek bar step 4 narrows it to
		// 500m, which leaves Castle Museum as the only listed place.
		assertTrue(screen(), screen().contains("Distance: 20.0km from 'Kanonicza'"));
		find(top(), SeekBar.class).setProgress(4);
		assertTrue(screen(), screen().contains("Distance: 500m from 'Kanonicza'"));
		tap("Show selected");
		assertTrue(MobiTripHost.idleUntil(() -> screen().contains("Places found: 1"), 10000));
		assertTrue(screen(), screen().contains("from 'Kanonicza'"));
		assertEquals(Arrays.asList("Castle Museum"), listed());

		// Applied, the address stays the centre; another one picked and left unapplied is dropped.
		back();
		tap("Show");
		menu("Filter");
		tap("Change");
		search("grodz");
		assertTrue(MobiTripHost.idleUntil(() -> screen().contains("Grodzka"), 5000));
		tap("Grodzka");
		assertTrue(screen(), screen().contains("Distance: 500m from 'Grodzka'"));
		// Going back leaves the filter without applying it, so the unapplied Grodzka is dropped
		// and the applied Kanonicza is the centre again.
		FilterTest.activity.onBackPressed();
		menu("Filter");
		assertTrue(screen(), screen().contains("Distance: 500m from 'Kanonicza'"));
	}
}
