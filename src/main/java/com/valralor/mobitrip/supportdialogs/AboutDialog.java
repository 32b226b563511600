/*
 * Builds an about box whose title joins the app name and the current version, and whose body is a
 * scrollable vertical stack of vendor text, a website link, action rows for the change history and
 * terms of use, and credit texts with their links. The dialog is built once in the constructor and
 * kept in a field. show displays that same instance, so it can be called more than once.
 */
package com.valralor.mobitrip.supportdialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.valralor.mobitrip.MobiTripActivity;
import com.valralor.mobitrip.R;
import com.valralor.mobitrip.ui.UiUtils;
import com.valralor.mobitrip.utils.Action;
import com.valralor.mobitrip.utils.AppUtils;

public class AboutDialog {
	/**
	 * Set in init during construction; show depends on it already being created.
	 */
	Dialog dialog;

	public AboutDialog(Context context) {
		init(context);
	}

	public void show() {
		dialog.show();
	}

	private void init(Context context) {
		AlertDialog.Builder b = new AlertDialog.Builder(context);
		b.setIcon(R.drawable.main);
		String ver = MobiTripActivity.getCurrentVersion();
		String title = context.getString(R.string.app_name) + " " + ver;
		b.setTitle(title);
		// The ScrollView lets the stack scroll when it is taller than the space the dialog gives
		// it.
		ScrollView scroll = new ScrollView(context);
		scroll.addView(new LicenseView(context));
		b.setView(scroll);
		dialog = b.create();
	}

	/**
	 * A non-static inner class that builds all its children in its constructor, so a new instance
	 * is already filled when it is added to the ScrollView.
	 */
	private class LicenseView extends LinearLayout {

		public LicenseView(Context context) {
			super(context);
			init();
		}

		private void init() {
			this.setOrientation(VERTICAL);
			TextView toboText = new TextView(getContext());
			toboText.setText("Example Software Ltd.");
			TextView copyrightText = new TextView(getContext());
			copyrightText.setText(R.string.copyright);
			View mobiTripLink = UiUtils.getHyperlinked(
					"http://www.travelapp.example", getContext());
			// The row's action opens the bundled regulations page from the app assets in an HTML
			// dialog, reusing the row's icon and title.
			View regulation = UiUtils.getLeftSmallActionLayout(
					R.drawable.termsofuse, R.string.termofuse, new Action() {
						@Override
						public void doIt() {
							AppUtils.openHtmlDialog(R.drawable.termsofuse,
									R.string.termofuse,
									"file:///android_asset/regulations.htm",
									getContext());
						}
					}, true, true, false, getContext());
			TextView openStreetText = new TextView(getContext());
			openStreetText.setText(R.string.about_opm_text);
			View osmlink = UiUtils.getHyperlinked(R.string.about_opm_link,
					getContext());
			View osmlinkpl = UiUtils.getHyperlinked(R.string.about_opm_link_pl,
					getContext());
			View osmlicense = UiUtils.getHyperlinked(
					R.string.about_opm_license_link, getContext());
			View zXinglink = UiUtils.getHyperlinked(R.string.about_zxing_link,
					getContext());
			TextView zXingtext = new TextView(getContext());
			zXingtext.setText(R.string.about_zxing_text);
			View ivonalink = UiUtils.getHyperlinked(R.string.about_ivona_link,
					getContext());
			TextView ivonatext = new TextView(getContext());
			ivonatext.setText(R.string.about_ivona_text);
			View historyOfChanges = UiUtils.getLeftSmallActionLayout(
					R.drawable.historyofchanges, R.string.history_of_changes,
					new Action() {
						@Override
						public void doIt() {
							// Passing -1 as the last seen version puts it below every threshold in
							// HistoryDialog.getChanges, so the full change history is listed.
							new HistoryDialog(getContext()).show(-1);
						}
					}, true, true, false, getContext());
			// The order of the addView calls is the order on screen, not the order of creation;
			// for example zXinglink is created before zXingtext but added after it, so each credit
			// text sits above its link.
			this.addView(toboText);
			this.addView(copyrightText);
			this.addView(mobiTripLink);
			this.addView(historyOfChanges);
			this.addView(regulation);
			this.addView(openStreetText);
			this.addView(osmlink);
			this.addView(osmlinkpl);
			this.addView(osmlicense);
			this.addView(zXingtext);
			this.addView(zXinglink);
			this.addView(ivonatext);
			this.addView(ivonalink);
		}

	}
}
