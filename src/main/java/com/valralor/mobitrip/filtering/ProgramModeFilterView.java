/*
 * Chooses and fills the filter panel for the active program mode: an event panel for EVENT modes
 * and a ranking panel for every other type. Both panels are built once, on the same preferences
 * and the same apply and cancel actions. updateWithCurrentActiveMode puts the matching panel into
 * the layout, loads it from the preferences and swaps the header to that panel's search control,
 * so callers must read getHeaderView again after each update. Tapping a tag in either panel fires
 * OPEN_PLACE_TAG_LIST with the tag id.
 */
package com.valralor.mobitrip.filtering;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.valralor.mobitrip.preferences.MobiTripContext;
import com.valralor.mobitrip.preferences.PlacesPreferences;
import com.valralor.mobitrip.programs.ProgramModeType;
import com.valralor.mobitrip.tags.InformationTag;
import com.valralor.mobitrip.utils.Action;
import com.valralor.mobitrip.utils.ActionSingle;

import java.util.List;
import java.util.Set;

/**
 * Filter view for local filters view.
 * 
 * 
 */
public class ProgramModeFilterView {

	/**
	 * A blank view until the first update replaces it with a panel's search control.
	 */
	private View headerView;
	private RelativeLayout layout;
	/**
	 * Placeholder the flipper shows while a mode change is pending.
	 */
	private RelativeLayout emptyLayout;
	private RankingFilterView rankingFilterView;
	private EventFilterView eventFilterView;
	private MobiTripContext mobiTripContext;
	private Context context;
	/**
	 * View handed to both panels as the anchor for their hints.
	 */
	private View anchor;
	private PlacesPreferences placesPreferences;

	public ProgramModeFilterView(PlacesPreferences placesPreferences, MobiTripContext mobiTripContext, Action applyAction, Action cancelAction, View topOfHintLayout,
			Context context) {
		this.eventFilterView = new EventFilterView(placesPreferences, applyAction, cancelAction, mobiTripContext, context);
		this.rankingFilterView = new RankingFilterView(placesPreferences, applyAction, cancelAction, mobiTripContext, context);
		this.mobiTripContext = mobiTripContext;
		this.context = context;
		this.anchor = topOfHintLayout;
		this.placesPreferences = placesPreferences;
		init(context);
	}

	private void init(Context context) {
		headerView = new View(context);
		layout = new RelativeLayout(context);
		layout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		emptyLayout = new RelativeLayout(context);
		emptyLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
	}

	public RelativeLayout getEmptyLayout() {
		return emptyLayout;
	}

	public RelativeLayout getLayout() {
		return layout;
	}

	/**
	 * Does nothing when there is no active mode or no preferences. The layout is cleared before
	 * adding because each update may switch panels. A child view can have only one parent, so
	 * adding the same panel again without removing it would throw.
	 */
	public void updateWithCurrentActiveMode() {
		if (mobiTripContext.getActivePlaceMode() != null && placesPreferences != null) {
			if (mobiTripContext.getActivePlaceMode().getProgramModeType() == ProgramModeType.EVENT) {
				layout.removeAllViews();
				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
				layout.addView(eventFilterView, params);
				updateWithEventFormat(placesPreferences.getActiveGroupTypes(), placesPreferences.getGeneralType(), placesPreferences.getAssignedTags());
			} else {
				layout.removeAllViews();
				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
				layout.addView(rankingFilterView, params);
				// Unlike the event branch, the ranking panel also receives the active mode type.
				updateWithStandartFormat(placesPreferences.getActiveGroupTypes(), placesPreferences.getGeneralType(), mobiTripContext.getActivePlaceMode().getProgramModeType(),
						placesPreferences.getAssignedTags());
			}
			layout.invalidate();
		}
	}

	public View getHeaderView() {
		return headerView;
	}

	private void updateWithStandartFormat(List<? extends RankingCriteriaItem> elements, GeneralRankingCriteriaItem generalItem, ProgramModeType placeModeType, Set<Integer> assigendTags) {
		rankingFilterView.updateElements(elements, generalItem, placeModeType, assigendTags, new ActionSingle<InformationTag>() {
				@Override
				public void doIt(InformationTag object) {
					mobiTripContext.fireAction(MobiTripContext.OPEN_PLACE_TAG_LIST, object.getId());
				}

			}, anchor, mobiTripContext, placesPreferences
		);
		// Replaces the header object, so any earlier reference from getHeaderView no longer points
		// to the control being shown.
		headerView = rankingFilterView.getSearchControlView();
	}

	private void updateWithEventFormat(List<? extends DateCriteriaItem> elements, GeneralDateCriteriaItem generalItem, Set<Integer> assigendTags) {
		eventFilterView.updateElements(elements, generalItem, assigendTags, new ActionSingle<InformationTag>() {
				@Override
				public void doIt(InformationTag object) {
					mobiTripContext.fireAction(MobiTripContext.OPEN_PLACE_TAG_LIST, object.getId());
				}

			}, anchor, mobiTripContext, placesPreferences
		);
		headerView = eventFilterView.getSearchControlView();
	}
	
	/**
	 * Returns the same object given to the constructor, so edits made in the panels are visible to
	 * whoever holds it.
	 */
	public PlacesPreferences getPlacesPreferences(){
		return placesPreferences;
	}

}
