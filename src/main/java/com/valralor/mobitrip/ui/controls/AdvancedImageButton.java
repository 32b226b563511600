/*
 * Image button that gets a unique view id and can show its image over a shared state-list
 * background that switches to a pressed drawable while touched. Clicks run an Action or
 * ActionDrawable; when built from title and hint ids, or refreshed through update, a long press
 * shows a help message with those ids and the current image. Because setImageDrawable is
 * overridden, nearly every way of setting the image ends in setThreeDrawable, which applies the
 * padding fields, so those must be set first.
 */
package com.valralor.mobitrip.ui.controls;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.view.View;
import android.widget.ImageButton;

import com.valralor.mobitrip.MTLog;
import com.valralor.mobitrip.R;
import com.valralor.mobitrip.UniqueViewIdGenerator;
import com.valralor.mobitrip.ui.UiUtils;
import com.valralor.mobitrip.utils.Action;
import com.valralor.mobitrip.utils.ActionDrawable;
import com.valralor.mobitrip.utils.AppUtils;

public class AdvancedImageButton extends ImageButton {

	/**
	 * Static, so all instances share both drawables; each is created once, on the first non-null
	 * setThreeDrawable call, using that button's context.
	 */
	private static Drawable normal;
	private static Drawable pressed;
	/**
	 * Last image passed through setThreeDrawable; handed to the long-press help message.
	 */
	private Drawable drawable;
	private Integer titleId;
	private Integer hintId;
	private int rotation = 0;
	private int upDownPadding = 2;
	private int leftRigthPadding = 2;

	/**
	 * Only this constructor and update install the long-press help, through init.
	 */
	public AdvancedImageButton(int titleId, int hintId, Context context) {

		super(context);
		setId(UniqueViewIdGenerator.getId());
		init(titleId, hintId, context);
	}

	public AdvancedImageButton(final Action action, final Drawable drawable,
			Context context) {

		super(context);
		setId(UniqueViewIdGenerator.getId());
		setImageDrawable(drawable);
		setOnClick(action);
	}

	public AdvancedImageButton(final Action action, Context context) {
		this(context);
		setOnClick(action);
	}

	/**
	 * The delegated constructor sets no image, so the paddings stored here take effect when
	 * setAction applies its drawable.
	 */
	public AdvancedImageButton(final ActionDrawable actionDrawable,
			Context context, int upDownPadding, int leftRigthPadding) {
		this(context);
		this.leftRigthPadding = leftRigthPadding;
		this.upDownPadding = upDownPadding;
		setAction(actionDrawable);
	}

	public AdvancedImageButton(final ActionDrawable actionDrawable,
			Context context) {
		this(context);
		setAction(actionDrawable);
	}

	/**
	 * Sets the ids and image but not the long-press listener, so the ids are shown only if init
	 * has run on this button.
	 */
	public void setAction(final ActionDrawable actionDrawable) {

		setTitleId(actionDrawable.getTitleId());
		setHint(actionDrawable.getHintId());
		setThreeDrawable(actionDrawable.getDrawable());

		setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (actionDrawable != null) {
					actionDrawable.doIt();
				}
			}
		});
	}

	public void setOnClick(final Action action) {
		setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (action != null) {
					action.doIt();
				}
			}
		});
	}

	/**
	 * If activeThreeStates is false and the screen is not extra large, the overridden
	 * setImageDrawable still ends in setThreeDrawable but resets both paddings to 2, so the given
	 * paddings apply only in the first branch.
	 */
	public AdvancedImageButton(Drawable normalIcon, Context context,
			boolean activeThreeStates, int upDownPadding, int leftRigthPadding) {

		this((Action) null, (Drawable) null, context);
		this.leftRigthPadding = leftRigthPadding;
		this.upDownPadding = upDownPadding;

		if (activeThreeStates || UiUtils.isXLarge()) {
			setThreeDrawable(normalIcon);
		} else {

			setImageDrawable(normalIcon);
		}
	}

	public AdvancedImageButton(Drawable normalIcon, Context context,
			boolean activeThreeStates) {

		this(normalIcon, context, activeThreeStates, 2, 2);
	}

	public AdvancedImageButton(int normalIcon, Context context,
			boolean activeThreeStates, int upDownPadding, int leftRigthPadding) {

		this(context.getResources().getDrawable(normalIcon), context,
				activeThreeStates, upDownPadding, leftRigthPadding);
	}

	public AdvancedImageButton(int normalIcon, Context context,
			boolean activeThreeStates) {

		this(context.getResources().getDrawable(normalIcon), context,
				activeThreeStates);
	}

	/**
	 * A null image clears the picture but leaves the background, padding and drawable field as
	 * they were.
	 */
	private void setThreeDrawable(Drawable drawable) {
		if (drawable == null) {
			super.setImageDrawable(null);
			return;
		}
		if (pressed == null) {
			pressed = this.getContext().getResources()
					.getDrawable(R.drawable.background);
		}

		if (normal == null) {
			normal = new ColorDrawable(Color.TRANSPARENT);
		}

		// Pressed is added first because a StateListDrawable uses the first matching entry, and
		// the empty state set matches any state, so it must come last.
		StateListDrawable stateDrawable = new StateListDrawable();
		stateDrawable.addState(new int[] { android.R.attr.state_pressed },
				pressed);
		stateDrawable.addState(new int[] {}, normal);
		setBackgroundDrawable(stateDrawable);
		setPadding(leftRigthPadding, upDownPadding, leftRigthPadding,
				upDownPadding);
		// Calls the superclass directly; the overridden setImageDrawable would come back here and
		// reset the padding.
		super.setImageDrawable(drawable);
		this.drawable = drawable;
	}

	public AdvancedImageButton(int imageId, Context context) {
		this((Action) null, (Drawable) null, context);
		setImageResource(imageId);
	}

	public AdvancedImageButton(Drawable image, Context context) {
		this((Action) null, (Drawable) null, context);
		setImageDrawable(image);
	}

	public AdvancedImageButton(Context context) {
		this((Action) null, (Drawable) null, context);
	}

	private void init(Integer titleId, Integer hintId, Context context) {

		setHint(hintId);
		setTitleId(titleId);

		setOnLongClickListener(new OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				// Stays true, consuming the long press, whenever help was attempted, even if it
				// threw and was only logged; with no title id it becomes false so the press passes
				// on.
				boolean result = true;
				try {

					if (AdvancedImageButton.this.titleId != null && AdvancedImageButton.this.hintId != null) {
						UiUtils.showHelpMessage(AdvancedImageButton.this,
								getContext(), drawable, getTitleId(), getHintId());
					} else if (AdvancedImageButton.this.titleId != null) {
						UiUtils.showHelpMessage(AdvancedImageButton.this,
								getContext(), drawable, getTitleId());
					} else {
						result = false;
					}
				} catch (Exception e) {
					MTLog.e(AppUtils.getTag(this), "Long click help failed", e);
				}
				return result;
			}
		});
	}

	public void setTitleId(Integer titleId) {
		this.titleId = titleId;
	}

	public Integer getTitleId() {
		return titleId;
	}

	/**
	 * Unboxes hintId, so it throws when no hint is set; init calls it only after checking hintId
	 * is not null.
	 */
	public int getHintId() {
		return hintId;
	}

	public void setImageDrawable(Drawable drawable, int upDownPadding,
			int leftRigthPadding) {
		this.upDownPadding = upDownPadding;
		this.leftRigthPadding = leftRigthPadding;
		setThreeDrawable(drawable);
	}

	/**
	 * Always uses 2 pixels of padding on each side, overwriting the stored paddings.
	 */
	@Override
	public void setImageDrawable(Drawable drawable) {
		setImageDrawable(drawable, 2, 2);
	}

	@Override
	public void setImageResource(int resId) {
		setImageDrawable(this.getContext().getResources().getDrawable(resId));
	}

	public void setHint(Integer hintId) {
		this.hintId = hintId;
	}

	public void update(ActionDrawable actionDrawable, Context context) {
		update(actionDrawable, context, false, 2, 2);
	}

	public void update(ActionDrawable actionDrawable, final Context context,
			boolean activeThreeStates) {
		update(actionDrawable, context, activeThreeStates, 2, 2);
	}

	public void update(ActionDrawable actionDrawable, final Context context,
			boolean activeThreeStates, int upDownPadding, int leftRigthPadding) {

		this.leftRigthPadding = leftRigthPadding;
		this.upDownPadding = upDownPadding;

		final ActionDrawable realAction = actionDrawable;
		setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (realAction != null) {
					realAction.doIt();
				}
			}
		});

		// Reinstalls the long-press listener with this action's title and hint ids, replacing the
		// previous one.
		init(actionDrawable.getTitleId(), actionDrawable.getHintId(), context);
		if (activeThreeStates || UiUtils.isXLarge()) {
			setThreeDrawable(actionDrawable.getDrawable());
		} else {
			setImageDrawable(actionDrawable.getDrawable());
		}
	}

	@Override
	public void setEnabled(boolean enabled) {
		// ImageView.setAlpha takes 0 to 255, so a disabled button draws its image at about 39
		// percent opacity (100 of 255).
		setAlpha(enabled ? 255 : 100);
		super.setEnabled(enabled);
	}

	/**
	 * Stores degrees for onDraw; it does not invalidate, so the change shows on the next redraw.
	 */
	public void setRotation(int rotation) {
		this.rotation = rotation;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (rotation != 0) {
			canvas.save();
			// Rotates about the view centre raised by 2 pixels; save and restore keep the rotation
			// from affecting later drawing on the canvas.
			canvas.rotate(rotation, getWidth() / 2, getHeight() / 2 - 2);
			super.onDraw(canvas);
			canvas.restore();
		} else {
			super.onDraw(canvas);
		}
	}

	@Override
	public void requestLayout() {
		super.requestLayout();
	}
}
