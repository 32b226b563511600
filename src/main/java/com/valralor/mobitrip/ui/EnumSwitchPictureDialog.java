/*
 * Shows a dialog whose window title carries the given text and icon, with an optional bold message
 * above a single row of picture buttons, one per item, each captioned with the item's title.
 * Clicking a picture passes that item to onClick and dismisses the dialog, and every dismissal
 * runs onExit. It has no pre-selected item, and its exit action is fixed at construction.
 */
package com.valralor.mobitrip.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valralor.mobitrip.UniqueViewIdGenerator;
import com.valralor.mobitrip.ui.metamodel.ConfigurableGraphicEnum;
import com.valralor.mobitrip.utils.Action;
import com.valralor.mobitrip.utils.ActionSingle;

public class EnumSwitchPictureDialog extends Dialog {

	private Context context;
	private LinearLayout layout;

	public <E extends ConfigurableGraphicEnum> EnumSwitchPictureDialog(Drawable icon, String strTitle,
			String strMessage, ActionSingle<E> onClick, final Action onExit,
			Context context, E... items) {
		super(context);
		this.context = context;

		// Window features must be requested before setContentView, and the icon set through
		// setFeatureDrawable shows only because this feature was requested first.
		requestWindowFeature(Window.FEATURE_LEFT_ICON);
		setTitle(strTitle);

		TextView textView = new TextView(context);
		textView.setPadding(5, 5, 5, 5);
		textView.setTypeface(Typeface.DEFAULT_BOLD);
		textView.setText(strMessage);
		// Collapsed with GONE when the message is null or empty.
		textView.setVisibility((strMessage != null && strMessage.length() > 0)?View.VISIBLE:View.GONE);

		// create resulting view
		layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.addView(textView);
		layout.addView(getButtons(onClick, items));

		setContentView(layout);
		setFeatureDrawable(Window.FEATURE_LEFT_ICON, icon);

		setOnDismissListener(new OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {
				if (onExit != null) {
					onExit.doIt();
				}
			}
		});
	}

	public void addBottomView(View view) {
		layout.addView(view);
	}

	private <E extends ConfigurableGraphicEnum> View getButtons(
			final ActionSingle<E> onClick, E... items) {
		// set up buttons
		LinearLayout layout = new LinearLayout(context);
		// The LinearLayout keeps its default horizontal orientation, so the items sit side by
		// side.
		for (final ConfigurableGraphicEnum val : items) {

			RelativeLayout mainPanel = new RelativeLayout(context);
			mainPanel.setPadding(4, 8, 4, 8);

			ImageButton button = new ImageButton(context);
			// A unique id is needed because the caption is placed with RelativeLayout.BELOW
			// relative to this button's id.
			button.setId(UniqueViewIdGenerator.getId());
			
			Drawable drawble = val
					.getPicture(context);

			button.setImageDrawable(drawble);
			// With a null onClick the buttons get no listener, so tapping them neither reports an
			// item nor closes the dialog.
			if (onClick != null) {
				button.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						onClick.doIt((E) val);
						EnumSwitchPictureDialog.this.dismiss();
					}
				});
			}
			TextView txtBelow = new TextView(context);
			txtBelow.setText(val.getTitle(context));
			txtBelow.setPadding(4, 4, 4, 4);
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.MATCH_PARENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			mainPanel.addView(button, params);

			RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			params1.addRule(RelativeLayout.BELOW, button.getId());
			params1.addRule(RelativeLayout.CENTER_HORIZONTAL);
			mainPanel.addView(txtBelow, params1);

			// Every panel has weight 1, so the row is shared equally; with three items each panel
			// gets a third of the row width.
			LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
			layout.addView(mainPanel, params2);
		}
		return layout;
	}

	/**
	 * Returns the root layout, for callers that position other views against the dialog.
	 */
	public View getAnchorView() {
		return layout;
	}
}
