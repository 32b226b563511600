/*
 * Drives place sharing and QR scanning through the intents of a scanner app that Robolectric's
 * package manager is told about. Sharing a place yields the code text from the encode intent. scan
 * feeds text back as the scanner's result, and the program then offers to add the place, shows a
 * plain result, or refuses a bad code. Without the scanner, the program offers the scanner's store
 * page instead.
 */
package com.valralor.mobitrip.qrcode;

import static com.valralor.mobitrip.info.PlaceJobs.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.view.View;

import com.nutiteq.components.WgsPoint;
import com.valralor.mobitrip.MobiTripActivity;
import com.valralor.mobitrip.MobiTripHost;
import com.valralor.mobitrip.info.PlaceDetailsDialog;
import com.valralor.mobitrip.preferences.MobiTripContext;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

/** QR codes scanned and places shared, through the Barcode Scanner app. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class QrCodeTest {

	/**
	 * Package prefix of the scanner app; its SCAN and ENCODE actions are built from it.
	 */
	static final String SCANNER = "com.google.zxing.client.android";

	/** The device has the Barcode Scanner app, which answers its scan and encode intents. */
	static void installScanner(Activity activity) {
		// Each action gets a resolve entry with the default category, so the program's intent
		// queries for scan and encode find an activity.
		for (String action : new String[] { SCANNER + ".SCAN", SCANNER + ".ENCODE" }) {
			ResolveInfo info = new ResolveInfo();
			info.activityInfo = new ActivityInfo();
			info.activityInfo.packageName = SCANNER;
			info.activityInfo.name = action;
			shadowOf(activity.getPackageManager()).addResolveInfoForIntent(
					new Intent(action).addCategory(Intent.CATEGORY_DEFAULT), info);
		}
	}

	/** Opens the scanner from the menu; the scanner answers with the code's text. */
	static void scan(MobiTripActivity activity, String code) throws Exception {
		// The program starts the scan for a result; the shadow only records that start.
		context(activity).fireAction(MobiTripContext.OPEN_QR_CODE_SCAN_ACTION);
		MobiTripHost.idleUntil(() -> false, 300);
		// Taking the recorded start consumes it, so each scan call needs a fresh scan request from
		// the program.
		ShadowActivity.IntentForResult scan = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(SCANNER + ".SCAN", scan.intent.getAction());
		assertEquals("QR_CODE_MODE", scan.intent.getStringExtra("SCAN_MODE"));
		// Delivers the result to the activity as if the scanner had returned, with the text in
		// SCAN_RESULT.
		shadowOf(activity).receiveResult(scan.intent, Activity.RESULT_OK,
				new Intent().putExtra("SCAN_RESULT", code).putExtra("SCAN_RESULT_FORMAT", "QR_CODE"));
		MobiTripHost.idleUntil(() -> false, 500);
	}

	@Test
	public void sharedPlaceIsScannedIntoFavouritesAndLinkIsShown() throws Exception {
		MobiTripActivity activity = startOnMap();
		installScanner(activity);
		// a place of two groups (monuments and museums) is read back from its code
		tapMap(activity, new WgsPoint(LON, LAT), 2);
		tapRow(top().getWindow().getDecorView(), "Castle Museum");
		((View) ReflectionHelpers.getField(details(activity), "shareButton")).performClick();
		// The share button starts the encode intent, and its ENCODE_DATA is the code text that the
		// scan then feeds back.
		String castle = shadowOf(activity).getNextStartedActivity().getStringExtra("ENCODE_DATA");
		details(activity).dismiss();
		scan(activity, castle);
		assertTrue(topTexts(), topTexts().contains("Add this place from the QR code?"));
		assertTrue(topTexts(), topTexts().contains("Castle Museum"));
		// "No" leaves the place out, so the favourites list later holds only Market Square.
		press(top(), "No");
		// a shorter code that ends after the distinguished flag (22 fields) is read too
		scan(activity, String.join(";", Arrays.copyOf(castle.split(";"), 2 + 22)));
		assertTrue(topTexts(), topTexts().contains("Add this place from the QR code?"));
		press(top(), "No");

		openMarketSquare(activity);
		PlaceDetailsDialog details = details(activity);
		((View) ReflectionHelpers.getField(details, "shareButton")).performClick();
		Intent share = shadowOf(activity).getNextStartedActivity();
		assertEquals(SCANNER + ".ENCODE", share.getAction());
		assertEquals("QR_CODE", share.getStringExtra("ENCODE_FORMAT"));
		String code = share.getStringExtra("ENCODE_DATA");
		// The code begins with a fixed marker, a version and one more value, and carries the
		// place's name as one semicolon-separated field.
		assertTrue(code, code.startsWith("MTQRC;2.0.0;1;") && code.contains(";Market Square;"));
		details.dismiss();

		scan(activity, code);
		assertTrue(topTexts(), topTexts().contains("Add this place from the QR code?"));
		assertTrue(topTexts(), topTexts().contains(MARKET_SQUARE));
		// "Yes" adds the place; the three-second idle lets the program finish before the
		// favourites list opens.
		press(top(), "Yes");
		MobiTripHost.idleUntil(() -> false, 3000);
		context(activity).fireAction(MobiTripContext.OPEN_FAVORITE_LIST_ACTION);
		MobiTripHost.idleUntil(() -> false, 500);
		assertTrue(topTexts(), topTexts().contains("Places found: 1"));
		tapRow(top().getWindow().getDecorView(), MARKET_SQUARE);
		assertTrue(details.getPlace().isFavorite());
		// The latitude survives the round trip to within 1e-5 degrees.
		assertEquals(LAT, details.getPlace().getWgsLocation().getLat(), 1e-5);
		details.dismiss();

		scan(activity, "http://mobitrip.example/oldtown");
		// Text that is not a place code opens a QR result dialog showing the raw text.
		assertTrue(top() instanceof QrCodeResultDialog);
		assertTrue(topTexts(), topTexts().contains("http://mobitrip.example/oldtown"));
	}

	@Test
	public void withoutScannerInstallIsOfferedAndBadCodeIsRefused() throws Exception {
		MobiTripActivity activity = startOnMap();
		// With no scanner resolved, the scan action offers to install one instead.
		context(activity).fireAction(MobiTripContext.OPEN_QR_CODE_SCAN_ACTION);
		MobiTripHost.idleUntil(() -> false, 300);
		assertTrue(topTexts(), topTexts().contains("Install QR code scanner"));
		press(top(), "Yes");
		Intent market = shadowOf(activity).getNextStartedActivity();
		assertNotNull(market);
		// "Yes" opens the store page of the scanner package through a market: URI.
		assertEquals("market://details?id=" + SCANNER, market.getDataString());

		installScanner(activity);
		// A code with the right marker but too few fields is refused with a message.
		scan(activity, "MTQRC;2.0.0;1;0;broken");
		assertTrue(topTexts(), topTexts().contains("The QR code is not recognised."));
	}
}
