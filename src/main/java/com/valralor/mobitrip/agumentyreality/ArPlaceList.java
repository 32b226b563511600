/*
 * Shows nearby places in a popup as a horizontally scrolling strip, one cell per FullPlaceMarker;
 * each cell holds a rotated icon, the label with its distance, and a drill-down button. Drilling
 * down dismisses the popup and calls show() again with the place's children from
 * DataDisplayManager. The call passes a return action that shows the parent list again, so each
 * level of nesting adds one back step. Every show() replaces the content and the dismiss listener,
 * and because dismiss() also runs onClose, onClose runs on every drill-down and every return, not
 * only when the popup is finally closed.
 */
package com.valralor.mobitrip.agumentyreality;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.valralor.mobitrip.DataDisplayManager;
import com.valralor.mobitrip.MobiTripActivity;
import com.valralor.mobitrip.R;
import com.valralor.mobitrip.UniqueViewIdGenerator;
import com.valralor.mobitrip.hint.BetterPopupWindow;
import com.valralor.mobitrip.images.IconsManager;
import com.valralor.mobitrip.places.MTPlace;
import com.valralor.mobitrip.preferences.MobiTripContext;
import com.valralor.mobitrip.ui.UiUtils;
import com.valralor.mobitrip.ui.controls.AdvancedImageButton;
import com.valralor.mobitrip.ui.controls.VerticalTextView;
import com.valralor.mobitrip.utils.Action;
import com.valralor.mobitrip.utils.ActionSingle;
import com.valralor.mobitrip.utils.AppUtils;

import java.util.ArrayList;
import java.util.List;

public class ArPlaceList extends BetterPopupWindow {

	private DataDisplayManager mapManager;
	private MobiTripContext mobiTripContext;
	private Context context;
	/**
	 * Color.WHITE is 0xFFFFFFFF, which is -1 as an int, so the -1 check in show() is true from the
	 * start; the static value is shared by all instances.
	 */
	private static int orginalTextColor = Color.WHITE;

	public ArPlaceList(final DataDisplayManager mapManager,
			MobiTripContext mobiTripContext, Context context) {
		super(context);
		this.mapManager = mapManager;
		this.mobiTripContext = mobiTripContext;
		this.context = context;

		WindowManager wm = (WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE);
		// The text column gets a third of the display height, with 100 px as the floor; for
		// example, a 240 px display gives 80, which is raised to 100.
		arHeight = wm.getDefaultDisplay().getHeight() / 3;
		if (arHeight < 100) {
			arHeight = 100;
		}

	}

	/**
	 * The initializer runs before the constructor body, so the value set in the constructor is the
	 * one that remains.
	 */
	private int arHeight = 0;

	/**
	 * An empty list returns before anything is built or dismissed, so a popup that is already
	 * showing stays unchanged.
	 */
	public void show(final int x, final int y,
			final List<FullPlaceMarker> places, final Action onClose,
			final ActionSingle<FullPlaceMarker> onClick,
			final Action returnAction, final View anchor) {
		if (places.size() == 0) {
			return;
		}
		final HorizontalScrollView scrollView = new HorizontalScrollView(context);

		LinearLayout ll = new LinearLayout(context);
		ll.setId(UniqueViewIdGenerator.getId());
		ll.setBackgroundDrawable(null);
		ll.setBackgroundResource(R.drawable.arinfobackground);
		ll.setOrientation(LinearLayout.HORIZONTAL);
		ll.setGravity(Gravity.CENTER_HORIZONTAL);
		ll.setClickable(true);
		// Builds one vertical cell per marker, in list order, inside the horizontal strip.
		for (final FullPlaceMarker mark : places) {

			final AdvancedImageButton showChildern = new AdvancedImageButton(
					new Action() {
						@Override
						public void doIt() {
							// Each child is given a new marker with its position computed from the
							// current location, because the children arrive as plain MTPlace
							// objects with no distance yet.
							List<FullPlaceMarker> chM = new ArrayList<FullPlaceMarker>();
							for (MTPlace fp : mapManager.getChildren(mark
									.getFullPlace())) {
								FullPlaceMarker fpm = new FullPlaceMarker(fp,
										mobiTripContext, context);
								fpm.calcRelativePosition(
										mobiTripContext.getLocation(),
										mobiTripContext);
								chM.add(fpm);
							}
							dismiss();
							// The return action captures the current arguments, so going back
							// rebuilds the parent list exactly as it was, including its own return
							// action.
							show(x, y, chM, onClose, onClick, new Action() {
								@Override
								public void doIt() {
									show(x, y, places, onClose, onClick,
											returnAction, anchor);
								}
							}, anchor);
						}
					}, context);
			showChildern.setImageResource(R.drawable.navigationdown);
			showChildern.setRotation(90);
			// INVISIBLE instead of GONE keeps the button's space, so cells with and without
			// children stay the same height.
			showChildern.setVisibility(mapManager.hasChildren(mark.getFullPlace()) ? View.VISIBLE
					: View.INVISIBLE);
			showChildern.setId(UniqueViewIdGenerator.getId());

			final VerticalTextView textView = new VerticalTextView(context,
					Gravity.TOP);

			textView.setId(UniqueViewIdGenerator.getId());
			textView.setText(mark.getFullPlace().getLabel() + "\n"
					+ AppUtils.getDistanceString(mark.getDistance()));
			textView.setTextColor(Color.WHITE);
			textView.setPadding(4, 0, 2, 4);

			// On the first call this reads the white color set just above, because white is
			// already -1.
			if (orginalTextColor == -1) {
				orginalTextColor = textView.getTextColors().getDefaultColor();
			}

			ImageView icon = new ImageView(context);
			icon.setId(UniqueViewIdGenerator.getId());

			Drawable drawable = IconsManager.getInstance(context)
					.getPlaceMainDrawable(mark.getFullPlace());
			Matrix matrix = new Matrix();
			// Rotates the icon 90° around the centre of its drawable, to match the rotated text
			// and buttons.
			matrix.postRotate(90, drawable.getMinimumWidth() / 2,
					drawable.getMinimumHeight() / 2);
			icon.setScaleType(ImageView.ScaleType.MATRIX);
			icon.setImageMatrix(matrix);
			icon.setImageDrawable(drawable);

			final LinearLayout pl = new LinearLayout(context);
			pl.setPadding(2, 1, 2, 0);
			pl.setOrientation(LinearLayout.VERTICAL);
			pl.addView(icon);
			pl.addView(textView, UiUtils.getParams(LayoutParams.WRAP_CONTENT,
					arHeight));
			pl.addView(showChildern, UiUtils.getParams(LayoutParams.WRAP_CONTENT,
					LayoutParams.WRAP_CONTENT));

			pl.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View paramView, MotionEvent paramMotionEvent) {
					// Without an onClick callback, cells show no press feedback, but they still
					// consume all touches because the listener returns true.
					if (onClick != null) {
						if (paramMotionEvent.getAction() == MotionEvent.ACTION_DOWN) {
							// The press highlight uses the AR accent color; it is cleared on
							// release, on an outside touch, or on cancel, and only release or an
							// outside touch reports the marker.
							pl.setBackgroundColor(ARProvider.MAIN_COLOR);
							textView.setTextColor(context.getResources().getColor(
									android.R.color.primary_text_dark_nodisable));
						} else if (paramMotionEvent.getAction() == MotionEvent.ACTION_UP
								|| paramMotionEvent.getAction() == MotionEvent.ACTION_OUTSIDE) {
							pl.setBackgroundColor(Color.TRANSPARENT);
							textView.setTextColor(ColorStateList.valueOf(orginalTextColor));
							if (onClick != null) {
								onClick.doIt(mark);
							}
						} else if (paramMotionEvent.getAction() == MotionEvent.ACTION_CANCEL) {
							paramView.setBackgroundColor(Color.TRANSPARENT);
						}

					}
					return true;
				}
			});
			ll.addView(pl, UiUtils.getParams(LayoutParams.WRAP_CONTENT,
					LayoutParams.WRAP_CONTENT));
		}

		// The back button is added only at nested levels; it goes after the last cell, at the
		// right end of the strip.
		if (returnAction != null) {
			AdvancedImageButton returnButton = new AdvancedImageButton(
					new Action() {
						@Override
						public void doIt() {
							// Dismissing first runs the current onClose through the dismiss
							// listener, before returnAction shows the parent list again.
							dismiss();
							returnAction.doIt();
						}
					}, context);
			returnButton.setImageResource(R.drawable.arrowleft);
			returnButton.setRotation(90);
			ll.addView(returnButton, UiUtils.getParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		}
		scrollView.addView(ll);
		this.setContentView(scrollView);
		// Replaces any listener set by an earlier show(), so each onClose is tied to the content
		// it was shown with.
		this.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				if (onClose != null) {
					onClose.doIt();
				}
			}
		});
		super.showLikeQuickActionAtPos(anchor, x, y);
		// The scroll to the right end is delayed by 50 ms so it runs after the popup has been
		// shown, bringing the last cells and the back button into view.
		MobiTripActivity.getPropertyHandler().postDelayed(new Runnable() {

			@Override
			public void run() {
				scrollView.fullScroll(View.FOCUS_RIGHT);
			}
		}, 50);

	}
}
