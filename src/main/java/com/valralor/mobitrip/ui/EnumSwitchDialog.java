/*
 * Shows a single-choice dialog with a titled icon header, an optional bold message, one radio
 * button per enum item with the active one pre-checked, and optional action views underneath.
 * Checking any button passes that button's enum value to onChange and dismisses the dialog. Every
 * dismissal, however caused, runs the current onExit. The radio buttons are built before the
 * action views because building them records the text size those views then copy.
 */
package com.valralor.mobitrip.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.valralor.mobitrip.R;
import com.valralor.mobitrip.ui.controls.CustomtTitle;
import com.valralor.mobitrip.ui.controls.UIActionView;
import com.valralor.mobitrip.ui.metamodel.ConfigurableEnum;
import com.valralor.mobitrip.utils.Action;
import com.valralor.mobitrip.utils.ActionSingle;

import java.util.ArrayList;
import java.util.List;

public class EnumSwitchDialog extends Dialog {

	private Action onExit;
	private Context context;
	private boolean lightBackground;
	private LinearLayout layout;

	private List<RadioButton> buttons = new ArrayList<RadioButton>();
	private float textSize = 0;

	public <E extends ConfigurableEnum> EnumSwitchDialog(Drawable icon, String strTitle,
			ActionSingle<E> onChange,
			Action onExit, boolean lightBackground, Context context,
			E activeOne, E... items) {
		// Short form with no message and no action views; the null message leaves the message view
		// hidden.
		this(icon, strTitle, null, onChange, onExit, null, lightBackground,
				context, activeOne, items);
	}

	public <E extends ConfigurableEnum> EnumSwitchDialog(Drawable icon, String strTitle,
			String strMessage, ActionSingle<E> onChange,
			Action onExit, List<UIActionView> actionsBelow,boolean lightBackground,
			Context context, E activeOne, E... items) {
		// The theme is picked once here from lightBackground and cannot change later.
		super(context, lightBackground ? R.style.NoTitleDialogLight
				: R.style.NoTitleDialogDark);
		this.context = context;
		this.lightBackground = lightBackground;
		this.onExit = onExit;

		CustomtTitle titleView = new CustomtTitle(context);
		titleView.setText(strTitle);
		titleView.setImageDrawable(icon);

		TextView textView = new TextView(context);
		textView.setPadding(5, 5, 5, 5);
		textView.setTypeface(Typeface.DEFAULT_BOLD);
		textView.setText(strMessage);
		// Hidden with GONE, taking no space, when the message is null or empty.
		textView.setVisibility((strMessage != null && strMessage.length() > 0)?View.VISIBLE:View.GONE);

		if (lightBackground) {
			textView.setTextColor(context.getResources().getColor(
					android.R.color.primary_text_light_nodisable));
		}
		
		// create resulting view
		layout = new LinearLayout(context);
		layout.setBackgroundColor(UiUtils.getDeafultBackgroundColor(context));
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.addView(titleView);
		layout.addView(textView);
		// Must run before the loop below, since it sets textSize, which each action view copies;
		// run later, they would all get size 0.
		layout.addView(getButtons(onChange, activeOne, items));

		if (actionsBelow != null){
			for (UIActionView uiActionView : actionsBelow) {
				// The original action is kept in a final local before setAction replaces it, so
				// the wrapper calls that action rather than itself, then closes the dialog.
				final Action action = uiActionView.getAction();
				uiActionView.setAction(new Action() {
					@Override
					public void doIt() {
						action.doIt();
						EnumSwitchDialog.this.dismiss();
					}
				});
				uiActionView.setTextColor(context.getResources().getColor(
						android.R.color.primary_text_dark_nodisable));
				uiActionView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
				layout.addView(uiActionView);
			}
		}
		
		setContentView(layout);

		setOnDismissListener(new OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {
				// Reads the field at dismiss time, so a later setOnExit call changes what runs.
				if (EnumSwitchDialog.this.onExit != null) {
					EnumSwitchDialog.this.onExit.doIt();
				}
			}
		});
	}

	public void setOnExit(Action action) {
		onExit = action;
	}

	public View getAnchor() {
		return layout;
	}

	public void addBottomView(View view) {
		layout.addView(view);
	}

	private <E extends ConfigurableEnum> View getButtons(
			final ActionSingle<E> onChange, E activeOne, E... items) {
		// set up buttons
		RadioGroup layout = new RadioGroup(context);

		// Attached only after all buttons are added and the active one checked, so the initial
		// setChecked neither calls onChange nor dismisses the dialog.
		RadioGroup.OnCheckedChangeListener listener = new RadioGroup.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				for (RadioButton button : buttons) {
					if (button.getId() == checkedId) {
						// The tag set when the button was built holds its enum value; the cast is
						// unchecked.
						onChange.doIt((E) button.getTag());
					}
				}
				EnumSwitchDialog.this.dismiss();
			}
		};

		for (final ConfigurableEnum val : items) {
			RadioButton button = new RadioButton(context);
			button.setText(val.getTitle(context));
			// Overwritten on each pass, so textSize ends as the last button's size in pixels, or
			// stays 0 when items is empty.
			textSize = button.getTextSize();
			if (lightBackground) {
				button.setTextColor(context.getResources().getColor(
						android.R.color.primary_text_light_nodisable));
			}
			layout.addView(button);
			button.setTag(val);
			buttons.add(button);
			// Compared by identity; if activeOne is null or not among items, no button starts
			// checked.
			if (activeOne == val) {
				button.setChecked(true);
			}
		}
		layout.setOnCheckedChangeListener(listener);
		return layout;
	}
}
