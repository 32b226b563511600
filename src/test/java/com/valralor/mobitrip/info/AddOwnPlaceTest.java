/*
 * Drives the add-a-place dialog as a user would, once on a running program that is on the map. A
 * GPS fix, then a tap on the map, then typed numbers each set the position field, and each new
 * source replaces the last one. The helpers reach the dialog's private widgets and fields by name
 * through reflection. The test then saves the place and finds it in the favourites list with the
 * last typed latitude.
 */
package com.valralor.mobitrip.info;

import static com.valralor.mobitrip.info.PlaceJobs.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.nutiteq.components.WgsPoint;
import com.valralor.mobitrip.MobiTripActivity;
import com.valralor.mobitrip.MobiTripHost;
import com.valralor.mobitrip.location.LocationInputDialog;
import com.valralor.mobitrip.places.AddNewPlaceView;
import com.valralor.mobitrip.preferences.MobiTripContext;
import com.valralor.mobitrip.utils.AppUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** An own place added with its position from a GPS fix, a pick on the map, or typed. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AddOwnPlaceTest {

	/**
	 * Depth-first walk of the view tree that returns the first AddNewPlaceView it finds, or null
	 * if the tree has none.
	 */
	static AddNewPlaceView view(View root) {
		if (root instanceof AddNewPlaceView) {
			return (AddNewPlaceView) root;
		}
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				AddNewPlaceView found = view(((ViewGroup) root).getChildAt(i));
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/**
	 * The owner's field named by the button string must hold a View; after the click the looper
	 * runs for a 300 ms pause with a condition that never holds.
	 */
	static void click(Object owner, String button) throws Exception {
		((View) ReflectionHelpers.getField(owner, button)).performClick();
		MobiTripHost.idleUntil(() -> false, 300);
	}

	static String location(AddNewPlaceView view) {
		return ((EditText) ReflectionHelpers.getField(view, "locationEdit")).getText().toString();
	}

	/** Types the text as a keyboard does, one character at a time. */
	static void type(EditText edit, String text) {
		// Clears the field first, so text left from an earlier call on the same field is not kept.
		edit.setText("");
		for (char c : text.toCharArray()) {
			// Each append goes through the Editable, so the field's input filters judge every
			// character alone; a refused character is dropped and the rest stays.
			edit.getText().append(String.valueOf(c));
		}
	}

	/**
	 * Opens the typing dialog from the view, fills both fields, then presses OK on the newest
	 * dialog, which must be the typing dialog.
	 */
	static void typePosition(AddNewPlaceView view, String lat, String lon) throws Exception {
		click(view, "typingButton");
		LocationInputDialog typing = ReflectionHelpers.getField(view, "typingDialog");
		type(ReflectionHelpers.getField(typing, "latEdit"), lat);
		type(ReflectionHelpers.getField(typing, "lonEdit"), lon);
		press(top(), "OK");
	}

	@Test
	public void ownPlaceGetsItsPositionFromGpsMapOrTypingAndIsSaved() throws Exception {
		MobiTripActivity activity = startOnMap();
		MobiTripContext context = context(activity);
		gpsFix(activity, 50.0601, 19.9401);
		// The add action is fired only after the context has the fix, so the GPS button has a
		// position to use.
		MobiTripHost.idleUntil(() -> context.getLocation() != null, 5000);
		context.fireAction(MobiTripContext.ADD_NEW_PLACE_ACTION);
		MobiTripHost.idleUntil(() -> false, 300);
		Dialog dialog = top();
		assertTrue(topTexts(), topTexts().contains("Add a place"));
		AddNewPlaceView view = view(dialog.getWindow().getDecorView());
		click(view, "gpsButton");
		assertEquals(AppUtils.getGpsPosString(50.0601, 19.9401), location(view));

		// WgsPoint takes lon first.
		WgsPoint castle = new WgsPoint(19.9354, 50.0569);
		context.setShowGps(true);
		click(view, "mapButton");
		// Choosing on the map hides the add dialog until the choice is confirmed.
		assertFalse(dialog.isShowing());
		tapMap(activity, castle, 0);
		click(ReflectionHelpers.getField(mapProvider(activity), "choosePanel"), "confirm");
		assertTrue(dialog.isShowing());
		// the GPS view, hidden while the map was choosing, is back
		Object north = ReflectionHelpers.getField(mapProvider(activity), "northMapPanel");
		assertEquals(View.VISIBLE, ((View) ReflectionHelpers.getField(north, "gpsView")).getVisibility());
		WgsPoint picked = ReflectionHelpers.getField(view, "position");
		// A pixel tap can only land near the point, so 0.01 degrees of error is allowed.
		assertEquals(castle.getLat(), picked.getLat(), 0.01);
		assertEquals(castle.getLon(), picked.getLon(), 0.01);
		assertEquals(AppUtils.getGpsPosString(picked), location(view));

		// Half a number is no position: the one from the map stays.
		typePosition(view, "-", "19.95");
		assertEquals(AppUtils.getGpsPosString(picked), location(view));
		// A letter typed into a position is refused.
		typePosition(view, "50.0656", "19.93x56");
		// The x is dropped from "19.93x56", which leaves 19.9356.
		assertEquals(AppUtils.getGpsPosString(50.0656, 19.9356), location(view));
		typePosition(view, "50.0655", "19.9355");
		assertEquals(AppUtils.getGpsPosString(50.0655, 19.9355), location(view));

		// With no name the place is not added: a toast asks for one and the dialog stays open.
		click(view, "addButton");
		assertEquals("Enter a name for the place. ", ShadowToast.getTextOfLatestToast());
		assertTrue(dialog.isShowing());
		((EditText) ReflectionHelpers.getField(view, "labelEdit")).setText("Bench by the tower");
		click(view, "addButton");
		assertFalse(dialog.isShowing());
		assertTrue(MobiTripHost.idleUntil(() -> "The place was added to favourites. ".equals(ShadowToast.getTextOfLatestToast()), 20000));
		context.fireAction(MobiTripContext.OPEN_FAVORITE_LIST_ACTION);
		MobiTripHost.idleUntil(() -> false, 500);
		tapRow(top().getWindow().getDecorView(), "Bench by the tower");
		// 50.0655 is the last typed latitude, so what was saved is the typed position and not the
		// GPS or map one.
		assertEquals(50.0655, details(activity).getPlace().getWgsLocation().getLat(), 1e-5);
	}
}
