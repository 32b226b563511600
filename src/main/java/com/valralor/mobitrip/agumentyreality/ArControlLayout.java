/*
 * Builds the control overlay for the augmented-reality screen: an ArControlCircle pinned at 98×98
 * px to the bottom-left corner, plus a vertical column of two buttons centred on the left edge,
 * each rotated 90° like the rest of this landscape UI. Both buttons report to the shared
 * MobiTripContext: the filter button fires SWITCH_TO_CONTROL_MODE_FILTER through pointRangeAction,
 * and the mode button posts SWITCH_TO_CONTROL_MODE_LIST through the activity's property handler.
 * update() runs once at the end of construction and can be called again to refresh the circle's
 * buttons and the mode icon. getHintAnchor() hands out the circle so hints can be positioned
 * against it.
 */
package com.valralor.mobitrip.agumentyreality;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import com.valralor.mobitrip.MobiTripActivity;
import com.valralor.mobitrip.R;
import com.valralor.mobitrip.UniqueViewIdGenerator;
import com.valralor.mobitrip.preferences.MobiTripContext;
import com.valralor.mobitrip.programs.ProgramMode;
import com.valralor.mobitrip.ui.controls.AdvancedImageButton;
import com.valralor.mobitrip.utils.ActionDrawable;

/**
 * Holds a MobiTripContext reference that it uses for its actions and to look up the active place
 * mode when refreshing.
 */
public class ArControlLayout extends RelativeLayout {

	/**
	 * Button that switches to the filter control mode.
	 */
	private AdvancedImageButton imageFilterButton;

	/**
	 * Button that shows the active program mode and switches to the list
	 * control mode.
	 */
	private AdvancedImageButton imageModeButton;

	private SeekBar distanceSeekBar;

	private SeekBar zooSeekBar;

	private LinearLayout buttonLayout;
	private ArControlCircle arCircle;
	private MobiTripContext mobiTripContext;

	public ArControlLayout(final MobiTripContext mchContext,
			final Context context) {
		super(context);
		// The context has to be stored before init(), because init() passes it to the circle and
		// to the button callbacks.
		mobiTripContext = mchContext;
		// pointRangeAction is a field initializer, so Java runs it right after super(context) and
		// before this call; init() therefore already sees it as non-null.
		init();
	}

	private void init() {
		buttonLayout = new LinearLayout(getContext());
		buttonLayout.setOrientation(LinearLayout.VERTICAL);

		// The circle is added first, and the second set of params anchors to its id with RIGHT_OF.
		arCircle = new ArControlCircle(mobiTripContext, getContext());
		RelativeLayout.LayoutParams reParams = new RelativeLayout.LayoutParams(
				98, 98);
		reParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		reParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		addView(arCircle, reParams);

		reParams = new RelativeLayout.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		reParams.addRule(RelativeLayout.RIGHT_OF, arCircle.getId());
		reParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

		imageFilterButton = new AdvancedImageButton(R.string.hint_filter_title,
				R.string.hint_filter, getContext());
		// Binds the filter button to pointRangeAction, so pressing it switches to the filter
		// control mode.
		imageFilterButton.update(pointRangeAction, getContext());
		imageFilterButton.setRotation(90);
		buttonLayout.addView(imageFilterButton);
		imageModeButton = new AdvancedImageButton(
				R.string.help_program_mode_title,
				R.string.help_program_mode_description, getContext());

		imageModeButton.setId(UniqueViewIdGenerator.getId());
		imageModeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View paramView) {
				// The action is posted to the property handler instead of being fired inside the
				// click callback, so it runs in a later handler pass.
				MobiTripActivity.getPropertyHandler().post(new Runnable() {
					@Override
					public void run() {
						mobiTripContext
								.fireAction(MobiTripContext.SWITCH_TO_CONTROL_MODE_LIST);
					}
				});

			}
		});
		imageModeButton.setRotation(90);

		buttonLayout.addView(imageModeButton);

		// The button column is left-aligned and vertically centred, so it sits above the
		// bottom-left circle and does not overlap it.
		reParams = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		reParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		reParams.addRule(RelativeLayout.CENTER_VERTICAL);

		addView(buttonLayout, reParams);

		// Sets the starting mode icon, so the mode button does not stay blank until the first
		// outside refresh.
		update();
	}

	private View getTestSeekBars(Context context) {
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);

		distanceSeekBar = new SeekBar(context);
		distanceSeekBar.setMax(6000);
		distanceSeekBar
				.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					@Override
					public void onStopTrackingTouch(SeekBar paramSeekBar) {
					}

					@Override
					public void onStartTrackingTouch(SeekBar paramSeekBar) {
					}

					@Override
					public void onProgressChanged(SeekBar paramSeekBar,
							int paramInt, boolean paramBoolean) {
					}
				});

		zooSeekBar = new SeekBar(context);
		zooSeekBar.setMax(14);

		zooSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar paramSeekBar) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar paramSeekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar paramSeekBar, int paramInt,
					boolean paramBoolean) {
			}
		});

		layout.addView(distanceSeekBar);
		layout.addView(zooSeekBar);

		return layout;
	}

	/**
	 * Refreshes the circle's buttons first, then shows the icon of the active place mode on the
	 * mode button; with no active mode, or no icon, the button keeps its current image.
	 */
	public void update() {
		arCircle.updateButtons();

		final ProgramMode actualPlaceMode = mobiTripContext
				.getActivePlaceMode();
		if (actualPlaceMode != null) {
			BitmapDrawable buttonDrawable = (BitmapDrawable) actualPlaceMode
					.getProgramModeType().getScreenDependedIcon(getContext());
			if (buttonDrawable != null) {
				imageModeButton.setImageDrawable(buttonDrawable);
				// The rotation is applied again together with the new image, so the icon keeps the
				// same 90° orientation as the other controls.
				imageModeButton.setRotation(90);
			}
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
	}

	/**
	 * Needs getContext() to return the context given to super(context), which holds because field
	 * initializers run after the superclass constructor.
	 */
	private ActionDrawable pointRangeAction = new ActionDrawable(
			getContext().getResources().getDrawable(R.drawable.search),
			R.string.hint_filter_title, R.string.hint_filter) {

		@Override
		public void doIt() {
			mobiTripContext
					.fireAction(MobiTripContext.SWITCH_TO_CONTROL_MODE_FILTER);
		}
	};

	/**
	 * Gives out the circle as the view that hints are positioned against.
	 */
	public View getHintAnchor() {
		return arCircle;
	}

}
