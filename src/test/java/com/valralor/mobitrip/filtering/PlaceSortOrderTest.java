/*
 * Checks, on four fixed places and a few events, the order that each place comparator gives, by
 * sorting copies of the objects and comparing their labels. The objects are built straight from
 * their constructors, not read from a database, and all share one simple program mode. The
 * instance initializer sets up DirUtils and marks the market distinguished before any test runs.
 */
package com.valralor.mobitrip.filtering;

import static org.junit.Assert.assertEquals;

import android.util.Pair;

import com.nutiteq.components.WgsPoint;
import com.valralor.mobitrip.places.MTEvent;
import com.valralor.mobitrip.places.MTPlace;
import com.valralor.mobitrip.places.comparators.DistanceComparator;
import com.valralor.mobitrip.places.comparators.EventsComparator;
import com.valralor.mobitrip.places.comparators.FavoriteComparator;
import com.valralor.mobitrip.places.comparators.PriceComparator;
import com.valralor.mobitrip.places.comparators.TapPlacesComparator;
import com.valralor.mobitrip.preferences.MobiTripContext;
import com.valralor.mobitrip.programs.SimpleProgramMode;
import com.valralor.mobitrip.utils.DirUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The sort orders of the place lists (MapElementListView's tabs) over the sample program's places. */
@RunWith(RobolectricTestRunner.class)
public class PlaceSortOrderTest {

	private static final SimpleProgramMode MODE = new SimpleProgramMode("oldtown", 1, 2);

	/**
	 * Takes lat before lon but builds WgsPoint(lon, lat); the ranking is passed twice, and the
	 * rankings in use are 300, 350 and 400.
	 */
	private static MTPlace place(int id, int parentId, String label, int ranking, int type, double lat, double lon) {
		return new MTPlace(id, parentId, new WgsPoint(lon, lat), ranking, ranking, 12, 18, 10, new HashSet<Pair<Integer, Integer>>(),
				type, label, null, null, MODE);
	}

	/**
	 * All events sit at one point with ranking 300; the end is start plus days times 86400000 ms,
	 * so days = 1 ends exactly one day later.
	 */
	private static MTEvent event(int id, String label, long start, long days) {
		return new MTEvent(id, 1, new WgsPoint(19.9375, 50.0615), start, start + days * 86400000L, 300, 300, 12, 18, 10,
				new HashSet<Pair<Integer, Integer>>(), 3, label, null, null, MODE, MODE, 1);
	}

	private static List<String> sorted(Comparator<MTPlace> comparator, MTPlace... places) {
		// Sorts a copy, so the argument array keeps its order; Collections.sort is stable, so if a
		// comparator returns 0 the two keep their input order.
		List<MTPlace> list = new ArrayList<MTPlace>(Arrays.asList(places));
		Collections.sort(list, comparator);
		List<String> labels = new ArrayList<String>();
		for (MTPlace place : list) {
			labels.add(place.getLabel());
		}
		return labels;
	}

	/**
	 * Parent ids run 4, 3, 2, 1 against place ids 1 to 4; castle and church share ranking 350.
	 */
	private final MTPlace market = place(1, 4, "market square", 400, 3, 50.0614, 19.9372);
	private final MTPlace church = place(2, 3, "St. Mary's Church", 350, 1, 50.0622, 19.9383);
	private final MTPlace clothHall = place(3, 2, "Cloth Hall Museum", 300, 2, 50.0611, 19.9370);
	private final MTPlace castle = place(4, 1, "Castle Museum", 350, 2, 50.0569, 19.9354);
	private final MTEvent concert = event(5, "Summer Concert", 4084020000000L, 1);

	{
		// JUnit makes a new instance for each test, so these flags and the favourite set in the
		// first test start fresh each time.
		DirUtils.init(RuntimeEnvironment.getApplication());
		market.setDistinguished(true);
	}

	@Test
	public void byRouteAndFavouritesByPriceByParentAndByDate() {
		// By rating: the places of the active route lead in route order, then favourites, then the
		// distinguished place, then events.
		clothHall.setFavorite(true);
		// Route ids 2 then 4 put the church before the castle even though the castle is given
		// first.
		assertEquals(Arrays.asList("St. Mary's Church", "Castle Museum", "Cloth Hall Museum", "market square", "Summer Concert"),
				sorted(new TapPlacesComparator(Arrays.asList(2, 4)), concert, clothHall, castle, market, church));
		// By price: distinguished first, then cheaper (lower rating), equal prices by name.
		assertEquals(Arrays.asList("market square", "Cloth Hall Museum", "Castle Museum", "St. Mary's Church"),
				sorted(new PriceComparator(), church, castle, clothHall, market));
		// The expected order follows the parent ids 1, 2, 3, 4.
		assertEquals(Arrays.asList("Castle Museum", "Cloth Hall Museum", "St. Mary's Church", "market square"),
				sorted(new FavoriteComparator(), market, church, clothHall, castle));
		// By date: events of six days and more first, then the later start.
		MTEvent festival = event(7, "Festival", 4084020000000L - 86400000L, 7);
		// Starts 3600000 ms (one hour) after the Summer Concert; the festival starts a day before
		// it and lasts 7 days.
		MTEvent later = event(6, "Late Concert", 4084020000000L + 3600000L, 1);
		// The raw Comparator cast lets EventsComparator be passed where sorted expects
		// Comparator<MTPlace>.
		assertEquals(Arrays.asList("Festival", "Late Concert", "Summer Concert"),
				sorted((Comparator) new EventsComparator(), concert, later, festival));
	}

	@Test
	public void byDistanceWithoutPositionKeepsTheRating() {
		// A fresh context with no location fix.
		MobiTripContext context = new MobiTripContext(RuntimeEnvironment.getApplication().getSharedPreferences("test", 0),
				RuntimeEnvironment.getApplication());
		// Ranking order 400, 350, 350, 300. The castle comes before the church although the church
		// comes first in the input, so this comparator does not return 0 for their equal rankings.
		assertEquals(Arrays.asList("market square", "Castle Museum", "St. Mary's Church", "Cloth Hall Museum"),
				sorted(new DistanceComparator(context, false), church, clothHall, castle, market));
	}
}
