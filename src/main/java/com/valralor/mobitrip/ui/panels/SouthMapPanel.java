/*
 * A transparent overlay along the bottom of the map holding four image buttons. The work-mode
 * button sits bottom left, the freeze and center-on-GPS buttons share the bottom-right slot, and
 * the point-hide button sits above freeze. Each button is driven by an ActionDrawable: doIt reacts
 * to a tap, and getDrawable picks the icon from the current state of mobiTripContext.
 * updateButtons reapplies enabled state and visibility from the work mode, the map mode and the
 * cached choose mode, reapplies each action, and invalidates only when something changed. Several
 * actions defer their change to the context by posting to the property handler.
 */
package com.valralor.mobitrip.ui.panels;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.RelativeLayout;

import com.valralor.mobitrip.MobiTripActivity;
import com.valralor.mobitrip.R;
import com.valralor.mobitrip.UniqueViewIdGenerator;
import com.valralor.mobitrip.preferences.MapMode;
import com.valralor.mobitrip.preferences.MobiTripContext;
import com.valralor.mobitrip.preferences.WorkMode;
import com.valralor.mobitrip.ui.UiUtils;
import com.valralor.mobitrip.ui.controls.AdvancedImageButton;
import com.valralor.mobitrip.utils.ActionDrawable;

public class SouthMapPanel extends RelativeLayout {
	private AdvancedImageButton freezeButton, centerOnGpsButton, workModeButton;
	private AdvancedImageButton pointHideButton;
	/**
	 * Cached copy of the context's map choose mode. It is refreshed only in updateChoodeMode, so
	 * updateButtons alone uses the last cached value.
	 */
	private boolean chooseMode;
	private MobiTripContext mobiTripContext;

	private ActionDrawable workModeAction = new ActionDrawable(null, R.string.help_work_mode_title,
			R.string.help_work_mode_description) {
		@Override
		public void doIt() {
			MobiTripActivity.getPropertyHandler().post(new Runnable() {
				@Override
				public void run() {
					// The dialog request is posted to the handler instead of being fired inline.
					mobiTripContext.fireAction(MobiTripContext.OPEN_WORK_MODE_DIALOG);
				}
			});
		}

		@Override
		public Drawable getDrawable() {
			// The icon follows the current work mode, so it changes as the work mode changes.
			return mobiTripContext.getWorkMode().getDrawable(getContext());
		}
	};

    private ActionDrawable hidePointAction = new ActionDrawable(null,
            R.string.help_hide_points_title, R.string.help_hide_points) {
        @Override
        public void doIt() {
            // The hint describes the state after the toggle: if points are hidden now, it says
            // they are shown.
            final int mes;
            if (mobiTripContext.isHide()) {
                mes = R.string.hint_points_are_show;
            } else {
                mes = R.string.hint_points_are_hidden;
            }
            UiUtils.showHint(mobiTripContext, getContext(), mes);
            // The toggle runs 10 ms later on the handler, and the buttons are refreshed right
            // after it so the icon matches the new state.
            MobiTripActivity.getPropertyHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    mobiTripContext.setHide(!mobiTripContext.isHide());
                    updateButtons();
                }

            }, 10L);
        }
        @Override
        public Drawable getDrawable() {
            if (mobiTripContext.isHide()) {
                return getContext().getResources().getDrawable(R.drawable.pointsoff);
            } else {
                return getContext().getResources().getDrawable(R.drawable.pointson);
            }
        }
    };

	private ActionDrawable menutAction = new ActionDrawable(null, R.string.help_menu_title, R.string.help_menu) {
		@Override
		public void doIt() {
			mobiTripContext.fireAction(MobiTripContext.OPEN_APPLICATION_MENU_ACTION);
		}

		@Override
		public Drawable getDrawable() {
			return getContext().getResources().getDrawable(R.drawable.bluedots);
		}
	};
	private ActionDrawable centerOnGpsAction = new ActionDrawable(null, R.string.help_place_gps_position_title,
			R.string.help_place_gps_position) {
		@Override
		public void doIt() {
			// Without a GPS location, only a hint is shown and the map is not moved.
			if (mobiTripContext.getLocation() != null) {
				mobiTripContext.fireAction(MobiTripContext.CENTER_ON_GPS_POSITION);
			} else {
				UiUtils.showHint(mobiTripContext, getContext(), R.string.no_gps_location);
			}
			invalidate();
		}

		@Override
		public Drawable getDrawable() {
			return getContext().getResources().getDrawable(R.drawable.centerongps);
		}
	};
	private ActionDrawable freezeAction = new ActionDrawable(null, R.string.help_pause_map_title,
			R.string.help_pause_map) {
		@Override
		public void doIt() {
			// The freeze flag is flipped 10 ms later on the handler.
			MobiTripActivity.getPropertyHandler().postDelayed(new Runnable() {
				@Override
				public void run() {
					mobiTripContext.setFreeze(!mobiTripContext.isFreeze());
				}

			}, 10L);
			updateButtons();
		}

		@Override
		public Drawable getDrawable() {
			if (mobiTripContext.isFreeze()) {
				// pauseon appears only when frozen, when the work mode is not MAP or the map mode
				// is DYNAMIC, and when the temporary freeze is unset or true. For example, frozen
				// in MAP with DYNAMIC and a temporary freeze of false shows pause.
				if (((mobiTripContext.getWorkMode() != WorkMode.MAP || mobiTripContext.getMapMode() == MapMode.DYNAMIC) && (mobiTripContext
						.getTemporaryFreeze() == null || mobiTripContext.getTemporaryFreeze()))) {
					return getContext().getResources().getDrawable(R.drawable.pauseon);
				} else {
					return getContext().getResources().getDrawable(R.drawable.pause);
				}
			} else {
				return getContext().getResources().getDrawable(R.drawable.pause);
			}
		}
	};

	public SouthMapPanel(final View mapView, final MobiTripContext mobiTripContext, final Context context) {
		super(context);
		// A fully transparent background lets the map show through.
		setBackgroundColor(Color.argb(0, 0, 0, 0));
		setPadding(2, 2, 2, 8);
		setId(UniqueViewIdGenerator.getId());

		this.mobiTripContext = mobiTripContext;

		init();

		updateButtons();

	}

	public void updateChoodeMode(){
		chooseMode = mobiTripContext.isMapChooseModeActive();
		updateButtons();
	}

	public void updateButtons() {
		boolean updated = false;
		// Freeze is disabled in MAP work mode with a non-dynamic map mode and enabled otherwise.
		// updated is set only when the enabled state actually changes; for example, an already
		// disabled button in MAP/static mode is left untouched.
		if ((mobiTripContext.getWorkMode() == WorkMode.MAP && mobiTripContext.getMapMode() != MapMode.DYNAMIC) || freezeButton.isEnabled()) {
			if((mobiTripContext.getWorkMode() == WorkMode.MAP && mobiTripContext.getMapMode() != MapMode.DYNAMIC) && freezeButton.isEnabled()){
				freezeButton.setEnabled(false);
				updated = true;
			}
		} else {
			freezeButton.setEnabled(true);
			updated = true;
		}

		// The work-mode button is hidden during choose mode.
		if (!chooseMode && workModeButton.getVisibility() == INVISIBLE) {
			workModeButton.setVisibility(VISIBLE);
			updated = true;
		} else if(chooseMode && workModeButton.getVisibility() == VISIBLE){
			workModeButton.setVisibility(INVISIBLE);
			updated = true;
		}

		// Center-on-GPS is shown in choose mode; outside it, it is shown only in MAP work mode.
		if (!chooseMode && mobiTripContext.getWorkMode() == WorkMode.MAP && centerOnGpsButton.getVisibility() == INVISIBLE) {
			centerOnGpsButton.setVisibility(VISIBLE);
			updated = true;
		} else if (!chooseMode && mobiTripContext.getWorkMode() != WorkMode.MAP && centerOnGpsButton.getVisibility() == VISIBLE) {
			centerOnGpsButton.setVisibility(INVISIBLE);
			updated = true;
		} else if (chooseMode && centerOnGpsButton.getVisibility() == INVISIBLE){
			centerOnGpsButton.setVisibility(VISIBLE);
			updated = true;
		}

		// Freeze is shown only outside choose mode and outside MAP work mode, so it and
		// center-on-GPS, which share a slot, take turns being visible.
		if ((chooseMode || mobiTripContext.getWorkMode() == WorkMode.MAP) && freezeButton.getVisibility() == VISIBLE) {
			freezeButton.setVisibility(INVISIBLE);
			updated = true;
		} else if (!chooseMode && mobiTripContext.getWorkMode() != WorkMode.MAP && freezeButton.getVisibility() == INVISIBLE) {
			freezeButton.setVisibility(VISIBLE);
			updated = true;
		}

		// Each action is reapplied to its button on every call, whether or not visibility changed.
		freezeButton.update(freezeAction, getContext(), true, INVISIBLE, INVISIBLE);
		pointHideButton.update(hidePointAction, getContext(), true, INVISIBLE, INVISIBLE);
		workModeButton.update(workModeAction, getContext(), true, INVISIBLE, INVISIBLE);

		// The panel is redrawn only if the enabled state or a visibility changed above.
		if (updated) {
			invalidate();
		}
	}

	private void init() {
		final RelativeLayout layout = new RelativeLayout(getContext());

		LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		// Freeze and center-on-GPS use the same params, so they occupy the same bottom-right slot.
		freezeButton = new AdvancedImageButton(freezeAction, getContext());
		layout.addView(freezeButton, params);
		// This id anchors pointHideButton through the ABOVE rule below.
		freezeButton.setId(UniqueViewIdGenerator.getId());

		centerOnGpsButton = new AdvancedImageButton(getContext());
		// Center-on-GPS is built empty and then given its action; no rule refers to it, so it gets
		// no id.
		centerOnGpsButton.update(centerOnGpsAction, getContext(), true, INVISIBLE, INVISIBLE);
		layout.addView(centerOnGpsButton, params);

		params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

		workModeButton = new AdvancedImageButton(workModeAction, getContext());
		workModeButton.setId(UniqueViewIdGenerator.getId());
		layout.addView(workModeButton, params);

        params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.ABOVE, freezeButton.getId());
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        pointHideButton = new AdvancedImageButton(hidePointAction, getContext());
        layout.addView(pointHideButton, params);

		params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		// The inner layout spans the full width and sits at the bottom of the panel.
		LayoutParams paramsleft = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		paramsleft.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		addView(layout, paramsleft);
	}

}
