package com.valralor.mobitrip.qrcode;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Pair;

import com.valralor.mobitrip.MTLog;
import com.valralor.mobitrip.R;
import com.valralor.mobitrip.places.MTPlace;
import com.valralor.mobitrip.places.PlaceDAO;
import com.valralor.mobitrip.places.PlaceDistributor;
import com.valralor.mobitrip.utils.AppUtils;

/**
 * QR codes are scanned and shown by an external Barcode Scanner application, reached by intent.
 * When no application answers the intent, the user is offered to install one.
 */
public class ScanIntentExecutor {

	/**
	 * Request code of the scan; MobiTripActivity.onActivityResult checks for this number.
	 */
	public static final int REQUEST_CODE = 49374;

	/**
	 * The package name also gives both action names and the market id in the install dialog.
	 */
	private static final String SCANNER_PACKAGE = "com.google.zxing.client.android";
	private static final String SCAN_ACTION = SCANNER_PACKAGE + ".SCAN";
	private static final String ENCODE_ACTION = SCANNER_PACKAGE + ".ENCODE";

	private ScanIntentExecutor() {
	}

	/**
	 * Starts the scanner for a QR code; its answer comes to the activity's onActivityResult with
	 * REQUEST_CODE. Without a scanner a dialog with the given texts offers to install one.
	 */
	public static void initiateScan(Activity activity, String title, String message, String yes, String no) {
		Intent intent = new Intent(SCAN_ACTION);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Asks the scanner to read QR codes only.
		intent.putExtra("SCAN_MODE", "QR_CODE_MODE");
		// This is checked first because starting an intent that no activity answers throws
		// ActivityNotFoundException.
		if (isAvailable(activity, intent)) {
			activity.startActivityForResult(intent, REQUEST_CODE);
		} else {
			showInstallDialog(activity, title, message, yes, no);
		}
	}

	/**
	 * @return contents (first) and barcode format (second) of a scan, or null when the result is
	 *         not a completed scan of this class' request.
	 */
	public static Pair<String, String> parseActivityResult(int requestCode, int resultCode, Intent intent) {
		// Other requests, cancelled scans and results without data all give null, so every
		// onActivityResult call can be passed through here.
		if (requestCode != REQUEST_CODE || resultCode != Activity.RESULT_OK || intent == null) {
			return null;
		}
		String contents = intent.getStringExtra("SCAN_RESULT");
		if (contents == null) {
			return null;
		}
		// The format is null when the scanner leaves it out.
		return new Pair<String, String>(contents, intent.getStringExtra("SCAN_RESULT_FORMAT"));
	}

	/**
	 * Shows place as a QR code on screen, for another device to scan and add.
	 */
	public static void shareFullPlace(Activity activity, MTPlace place) {
		Intent intent = new Intent(ENCODE_ACTION);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("ENCODE_TYPE", "TEXT_TYPE");
		intent.putExtra("ENCODE_FORMAT", "QR_CODE");
		// The data is the place's export line after the version-2 QR prefix.
		intent.putExtra("ENCODE_DATA", PlaceDistributor.getQrCodePrefixVer2() + PlaceDAO.exportToLine(place));
		if (isAvailable(activity, intent)) {
			activity.startActivity(intent);
		} else {
			showInstallDialog(activity, activity.getString(R.string.qr_code_instal_title),
					activity.getString(R.string.qr_code_instal_question), activity.getString(R.string.yes),
					activity.getString(R.string.no));
		}
	}

	private static boolean isAvailable(Activity activity, Intent intent) {
		// MATCH_DEFAULT_ONLY keeps only activities taking CATEGORY_DEFAULT, which startActivity
		// requires for implicit intents.
		return !activity.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY)
				.isEmpty();
	}

	private static void showInstallDialog(final Activity activity, String title, String message, String yes,
			String no) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(title);
		builder.setMessage(message);
		builder.setPositiveButton(yes, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				try {
					// On a device with no market app this throws. The error is logged, and the
					// dialog just closes.
					activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id="
							+ SCANNER_PACKAGE)));
				} catch (ActivityNotFoundException e) {
					MTLog.e(AppUtils.getTag(ScanIntentExecutor.class), "No market to install the scanner from", e);
				}
			}
		});
		// A null listener makes "no" only dismiss the dialog.
		builder.setNegativeButton(no, null);
		builder.show();
	}
}
