/*
 * Takes Market Square through the whole favourites round trip on a running sample program. Its
 * details dialog adds it after a confirmation, and the favourites list then shows it as the only
 * entry. Opening it from that list shows a remove button in the same details dialog, which closes
 * the dialog. When the list is opened again it is empty, and a toast says so.
 */
package com.valralor.mobitrip.info;

import static com.valralor.mobitrip.info.PlaceJobs.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.valralor.mobitrip.MobiTripActivity;
import com.valralor.mobitrip.MobiTripHost;
import com.valralor.mobitrip.preferences.MobiTripContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** A place added to the favourites from its details, listed, and removed. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FavouritesTest {

	@Test
	public void placeIsAddedListedAndRemoved() throws Exception {
		MobiTripActivity activity = startOnMap();
		MobiTripContext context = context(activity);
		openMarketSquare(activity);
		PlaceDetailsDialog details = details(activity);
		View add = ReflectionHelpers.getField(details, "addFavoriteButton");
		assertEquals(View.VISIBLE, add.getVisibility());
		// The add button opens a confirmation that names the place; the add is confirmed with
		// "Yes" on the newest dialog.
		add.performClick();
		MobiTripHost.idleUntil(() -> false, 300);
		assertTrue(topTexts(), topTexts().contains(MARKET_SQUARE));
		press(top(), "Yes");
		assertTrue(MobiTripHost.idleUntil(() -> "The place was added to favourites. ".equals(ShadowToast.getTextOfLatestToast()), 20000));

		context.fireAction(MobiTripContext.OPEN_FAVORITE_LIST_ACTION);
		MobiTripHost.idleUntil(() -> false, 500);
		assertTrue(topTexts(), topTexts().contains("Places found: 1"));
		tapRow(top().getWindow().getDecorView(), MARKET_SQUARE);
		// The details object read before the add is the one the list row opens, so it now shows
		// the favourite place.
		assertTrue(details.getPlace().isFavorite());
		View remove = ReflectionHelpers.getField(details, "removeFavoriteButton");
		assertEquals(View.VISIBLE, remove.getVisibility());
		remove.performClick();
		MobiTripHost.idleUntil(() -> false, 500);
		// Removing the place also closes the details dialog.
		assertFalse(details.isShowing());

		context.fireAction(MobiTripContext.OPEN_FAVORITE_LIST_ACTION);
		MobiTripHost.idleUntil(() -> false, 500);
		// With no favourites left, the list action gives a toast instead of a list.
		assertEquals("You have no favourite places yet. ", ShadowToast.getTextOfLatestToast());
	}
}
