/*
 * Builds a rating prompt once, in the constructor, and displays it whenever show() is called. The
 * prompt has a top row with a picture and a message, and below it three buttons of equal width.
 * Two of the buttons store a boolean under "KEY_RATING_DIALOG" in the shared preferences that
 * MobiTripContext holds, and the first of them also opens the store page through rankingAction.
 * Every button listener reaches the Dialog through the dialog field, so init must finish building
 * it before any click can dismiss it.
 */
package com.valralor.mobitrip.supportdialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.text.SpannableString;
import android.text.style.ClickableSpan;
import android.text.util.Linkify;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valralor.mobitrip.R;
import com.valralor.mobitrip.UniqueViewIdGenerator;
import com.valralor.mobitrip.preferences.MobiTripContext;
import com.valralor.mobitrip.ui.UiUtils;

public class RaitingUsDialog {

	
	/**
	 * Created once in init and reused by every show(). The button listeners read this field when
	 * clicked, so they can refer to it even though builder.create() assigns it only at the end of
	 * init.
	 */
	private Dialog dialog;
	private Context context;
	/**
	 * Supplies the shared preferences that the "now" and "never" buttons write to.
	 */
	private MobiTripContext mobiTripContext;
	
	
	public RaitingUsDialog(MobiTripContext mobiTripContext, Context context){
		this.context = context;
		this.mobiTripContext = mobiTripContext;
		init();
	}
	
	private void init(){
		
		
		TextView text = new TextView(context);
		text.setText(context.getText(R.string.mobik_rating_us_pre) + "\n");
		text.setTypeface(Typeface.DEFAULT_BOLD);
		
		TextView rankingLink = new TextView(context);
		SpannableString content = new SpannableString(context.getText(R.string.mobik_rating_link) + "\n");
		content.setSpan(new ClickableSpan() {
			@Override
			public void onClick(View paramView) {
				rankingAction();
			}
		}, 0, content.length(), 0);
		rankingLink.setText(content);
		rankingLink.setTypeface(Typeface.DEFAULT_BOLD);
		rankingLink.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View paramView) {
				rankingAction();
			}
		});
		
		TextView posttext = new TextView(context);
		posttext.setText(context.getText(R.string.contact_text) + "\n");
		posttext.setTypeface(Typeface.DEFAULT_BOLD);
		
		
		TextView mails = new TextView(context);
		mails.setAutoLinkMask(Linkify.EMAIL_ADDRESSES);
		mails.setText("contact@mail.example");
		mails.setTypeface(Typeface.DEFAULT_BOLD);
		
		
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setGravity(Gravity.CENTER_VERTICAL);
		
		RelativeLayout top = new RelativeLayout(context);
		
		
		
		// The picture gets an id from UniqueViewIdGenerator so that the message text can be placed
		// with a LEFT_OF rule against it. Without an id that rule would have nothing to anchor on.
		ImageView image = new ImageView(context);
		image.setImageResource(R.drawable.mobikrating);
		image.setId(UniqueViewIdGenerator.getId());
		
		TextView textView = UiUtils.getBaseTextView(false, context);
        textView.setGravity(Gravity.CENTER_HORIZONTAL);
        textView.setTextSize(UiUtils.FontSize.NORMAL.getSize(context));
        textView.setText(context.getText(R.string.mobik_rating_us_pre));

		
		RelativeLayout.LayoutParams rparams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		rparams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		top.addView(image, rparams);
		
		
		RelativeLayout.LayoutParams rparams1 = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		rparams1.addRule(RelativeLayout.CENTER_IN_PARENT);
		// The text fills the width to the left of the picture, and rparams keeps the picture
		// pinned to the right edge.
		rparams1.addRule(RelativeLayout.LEFT_OF, image.getId());
		top.addView(textView, rparams1);
		
		
		
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		params.weight=1;
		
		LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		params1.weight=1;
		
		LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		params2.weight=1;
		
		LinearLayout.LayoutParams params3 = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		params3.weight=1;
		
		layout.setPadding(4, 4, 4, 4);
		
		 LinearLayout buttonLayout = new LinearLayout(context);
		 
		 Button buttonNow = new Button(context);
		 buttonNow.setText(R.string.mobik_rating_us_now);
		 buttonNow.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// commit() writes the flag synchronously, before the store intent is started and
				// before the dialog closes.
				mobiTripContext.getSharedPreferences().edit().putBoolean("KEY_RATING_DIALOG", true).commit();
				rankingAction();
				dialog.dismiss();
			}
		});
		 
		 Button buttonLater = new Button(context);
		 buttonLater.setText(R.string.mobik_rating_us_later);
		 buttonLater.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Unlike the other two buttons, this one leaves the preference untouched and only
				// closes the dialog.
				dialog.dismiss();
			}
		});
		 
		 Button buttonNever = new Button(context);
		 buttonNever.setText(R.string.mobik_rating_us_never);
		 buttonNever.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Stores the same flag as the "now" button, but opens no store page.
					mobiTripContext.getSharedPreferences().edit().putBoolean("KEY_RATING_DIALOG", true).commit();
					dialog.dismiss();
				}
			});
		 
		 // A zero width with weight 1 makes the three buttons split the row evenly, a third each,
		 // whatever the length of their labels. One params object is shared by all three addView
		 // calls.
		 LinearLayout.LayoutParams params4 = new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT);
		 params4.weight=1;
		 buttonLayout.setGravity(Gravity.CENTER_VERTICAL);
		 buttonLayout.setPadding(0, 8, 0, 0);
		 buttonLayout.addView(buttonNow, params4);
		 buttonLayout.addView(buttonLater, params4);
		 buttonLayout.addView(buttonNever, params4);

		 
		// The dialog body is the picture row on top and the button row below it, in that order.
		layout.addView(top);
		layout.addView(buttonLayout);
		android.app.AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(R.string.mobik_rating_us);
		builder.setView(layout);
		// The dialog is only created here; it is first displayed when show() is called.
		dialog = builder.create();
		
	}
	
	/**
	 * Opens the store page through the market: scheme; when no installed app handles that
	 * scheme nothing is opened.
	 */
	private void rankingAction(){
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(Uri.parse("market://details?id=com.valralor.mobitrip"));
		try {
			context.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			// No installed app handles the market scheme; nothing to open.
		}
	}
	
	/**
	 * Can be called more than once; every call shows the same Dialog instance built in the
	 * constructor.
	 */
	public void show(){
		dialog.show();
	}
}
