/*
 * Builds the button bar for the filter screen: a group-mode toggle and a restore-defaults button
 * on the left and an apply button on the right, each passing the click to an Action supplied by
 * the owner, which may be null. The owner calls updateState after each change to record whether
 * all criteria count as checked and to set the toggle's visibility and icon. getSearchLayout
 * builds a separate bar with find-all and find-in-list buttons that fire actions through
 * MobiTripContext.
 */
package com.valralor.mobitrip.filtering;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.valralor.mobitrip.R;
import com.valralor.mobitrip.preferences.MobiTripContext;
import com.valralor.mobitrip.preferences.PlacesPreferences;
import com.valralor.mobitrip.ui.UiUtils;
import com.valralor.mobitrip.ui.controls.AdvancedImageButton;
import com.valralor.mobitrip.utils.Action;

public class SearchControlView extends RelativeLayout {
	/**
	 * Starts true; only updateState changes it, and the owner reads it back through isAllChecked.
	 */
	private boolean allChecked = true;
	private AdvancedImageButton mode;
	private View restoreDefault;
	private View apply;
	
	public SearchControlView(final Action modeClickAction, final Action restoreDefaultAction, final Action showMapAction,  Context context) {
		super(context);
		LinearLayout leftButtonsLayout = new LinearLayout(context);
		mode = new AdvancedImageButton(getContext());
		mode.setImageResource(R.drawable.details);
		mode.setTitleId(R.string.hint_group_switch_title);
		mode.setHint(R.string.hint_group_switch);
		mode.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Actions are optional; the single-argument constructor passes null for all three,
				// and the clicks then do nothing.
				if (modeClickAction != null) {
					modeClickAction.doIt();
				}
			}

		});
		leftButtonsLayout.addView(mode);
		restoreDefault = UiUtils.getLeftSmallActionLayout(R.drawable.refreshdef, R.string.restore_default, new Action() {
			
			@Override
			public void doIt() {
				if (restoreDefaultAction != null) {
					restoreDefaultAction.doIt();
				}
				
			}
		},true, context);
		leftButtonsLayout.addView(restoreDefault);
		
		// The left group is anchored to the left edge and the apply button to the right, so they
		// stay at opposite ends at any width.
		RelativeLayout.LayoutParams layoutParam = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		layoutParam.addRule(RelativeLayout.ALIGN_PARENT_LEFT);

		addView(leftButtonsLayout, layoutParam);

		
		apply = UiUtils.getRightSmallActionLayout(R.drawable.applyfilter, R.string.show_maps_title, new Action() {

			@Override
			public void doIt() {
				if (showMapAction != null) {
					showMapAction.doIt();
				}				
			}
		}, true, context);

		layoutParam = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		layoutParam.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

		addView(apply, layoutParam);
		
	}
	public SearchControlView(Context context) {
		this(null, null, null, context);
	}
	
	/**
	 * Uaktulnij stan
	 */
	public void updateState(boolean allChecked, boolean isGroupVisible, boolean groupActive) {
		this.allChecked = allChecked;
		// The toggle is hidden when the group option is unavailable; it shows the details icon
		// when group mode is active and detailsrev otherwise.
		mode.setVisibility(isGroupVisible?View.VISIBLE:View.GONE);	
		mode.setImageResource(groupActive?R.drawable.details:R.drawable.detailsrev);
	}
	
	public boolean isAllChecked() {
		return allChecked;
	}
	
	/**
	 * Changes only visibility, leaving allChecked and the icon as they were.
	 */
	public void setGeneralActive(boolean active) {
		mode.setVisibility(active?View.VISIBLE:View.GONE);
	}
	
	/**
	 * Uworz layout do wyszukiwania dla filtrowania.
	 * @param placesPreferences preferencje miejsc
	 * @param context kontekst
	 * @return layout
	 */
	public View getSearchLayout(final PlacesPreferences placesPreferences, final Action applyAction, final Action backAction, final MobiTripContext mobiTripContext, Context context) {
		// Find-all opens the full place search; find-in-list passes the preferences and both
		// actions on to the filtered list.
		View findAllButton = UiUtils.getLeftSmallActionLayout(context.getResources()
				.getDrawable(R.drawable.pointsazsearch), context.getString(R.string.find_point),
				new Action() {

					@Override
					public void doIt() {
						mobiTripContext.fireAction(MobiTripContext.OPEN_PLACE_FIND_ALL_ACTION);
					}

				},true, context);

		View findInListButton = UiUtils.getRightSmallActionLayout(context.getResources().getDrawable(
				R.drawable.searchpointslist), context.getString(R.string.find_selected), new Action() {

			@Override
			public void doIt() {
				mobiTripContext.fireAction(MobiTripContext.OPEN_PLACE_LIST_FILTERED_ACTION, placesPreferences, applyAction, backAction);

			}
		}, true, context);
		
		RelativeLayout layout = new RelativeLayout(context);
		layout.setBackgroundColor(UiUtils.getDeafultBackgroundColor(context));
		layout.setPadding(0, 4, 0, 4);
		RelativeLayout.LayoutParams layoutParam = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		layoutParam.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		layout.addView(findInListButton, layoutParam);
		layoutParam = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		layoutParam.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		layout.addView(findAllButton,  layoutParam);
		// A one-pixel divider aligned to the top and left edges separates this bar from the
		// content above it.
		ImageView separator = new ImageView(context);
		separator.setLayoutParams(UiUtils.getParams(LayoutParams.FILL_PARENT, 1));
		separator.setImageResource(android.R.drawable.divider_horizontal_dark);
		layoutParam = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, 1);
		layoutParam.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		layoutParam.addRule(RelativeLayout.ALIGN_PARENT_LEFT);

		layout.addView(separator, layoutParam);
			
		return layout;
	}
	
}
