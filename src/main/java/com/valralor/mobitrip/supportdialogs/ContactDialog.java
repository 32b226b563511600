/*
 * Builds a contact dialog with a bold prompt followed by a bold email address that the TextView
 * turns into a link, inside a padded vertical layout. The dialog is created once in the
 * constructor, and show displays that same instance.
 */
package com.valralor.mobitrip.supportdialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.text.util.Linkify;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valralor.mobitrip.R;

public class ContactDialog {
	private Dialog dialog;
	/**
	 * Kept as a field so the click listener can start an activity with it after init has returned.
	 */
	private Context context;

	public ContactDialog(Context context) {
		this.context = context;
		init();
	}

	private void init() {
		TextView contactText = new TextView(context);
		TextView eMail = new TextView(context);
		TextView rankingLink = new TextView(context);

		contactText.setText(context.getText(R.string.contact_text) + "\n");
		contactText.setTypeface(Typeface.DEFAULT_BOLD);

		// The auto-link mask is set before setText because linking is applied when the text is
		// set.
		eMail.setAutoLinkMask(Linkify.EMAIL_ADDRESSES);
		eMail.setText("contact@travelapp.example");
		eMail.setTypeface(Typeface.DEFAULT_BOLD);

		rankingLink.setText("Ranking");
		// The click opens the app's store page through a market: URI with ACTION_VIEW; if no
		// installed activity handles that scheme, startActivity throws ActivityNotFoundException.
		rankingLink.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri
						.parse("market://details?id=com.valralor.mobitrip"));
				context.startActivity(intent);

			}
		});

		LinearLayout linearLayout = new LinearLayout(context);
		linearLayout.setOrientation(LinearLayout.VERTICAL);
		linearLayout.setGravity(Gravity.CENTER_VERTICAL);

		// Each child fills the width, and weight 1 splits any spare vertical space equally among
		// the children added to this vertical layout.
		LinearLayout.LayoutParams contactTextParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		contactTextParams.weight = 1;
		linearLayout.addView(contactText, contactTextParams);

		LinearLayout.LayoutParams mailParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		mailParams.weight = 1;
		linearLayout.addView(eMail, mailParams);

		LinearLayout.LayoutParams rankingLinkParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		rankingLinkParams.weight = 1;

		// Padding is in pixels, 4 on every side of the whole stack.
		linearLayout.setPadding(4, 4, 4, 4);

		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(R.string.contact);
		builder.setIcon(R.drawable.contact);
		builder.setView(linearLayout);
		dialog = builder.create();
	}

	public void show() {
		dialog.show();
	}

}
