/*
 * Shows a filter screen: a list of ranking criteria with a header for group-wide settings, a
 * footer with tags and distance controls, and a search bar pinned below the list. updateElements
 * loads the criteria, the general item, the mode type and the preferences, and must run before the
 * header, footer, adapter or control actions touch those fields. Each state change follows the
 * same path: change the items or preferences, rebuild footer and header, then invalidate the
 * adapter so the rows are redrawn. The general item's flag decides whether the list shows one
 * general row or one row per criterion.
 */
package com.valralor.mobitrip.filtering;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.valralor.mobitrip.R;
import com.valralor.mobitrip.UniqueViewIdGenerator;
import com.valralor.mobitrip.address.AddressLocation;
import com.valralor.mobitrip.address.AddressLocationDialog;
import com.valralor.mobitrip.images.IconsManager;
import com.valralor.mobitrip.maps.MapUtils;
import com.valralor.mobitrip.preferences.CentnerType;
import com.valralor.mobitrip.preferences.MobiTripContext;
import com.valralor.mobitrip.preferences.PlacesPreferences;
import com.valralor.mobitrip.programs.ProgramModeType;
import com.valralor.mobitrip.programs.ProgramModesManager;
import com.valralor.mobitrip.programs.RankingFilterType;
import com.valralor.mobitrip.tags.InformationTag;
import com.valralor.mobitrip.tags.TagComparator;
import com.valralor.mobitrip.ui.UiUtils;
import com.valralor.mobitrip.ui.controls.RankingLayout;
import com.valralor.mobitrip.utils.Action;
import com.valralor.mobitrip.utils.ActionDrawable;
import com.valralor.mobitrip.utils.ActionSingle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * Widok do filtrowania wyszukiwania albo konkretnych punków
 * zawiera w sobie liste kryteriow do rozwianiecia
 */
public class RankingFilterView extends SearchView {

	/**
	 * Criteria shown one per row when the general flag is off; null until updateElements runs, and
	 * while null the adapter reports no rows.
	 */
	private List<? extends RankingCriteriaItem> elementsList;

	/**
	 * Group-wide item; its general flag switches the list to a single row, and in ONE_FOR_ALL mode
	 * its rankings are copied into every criterion.
	 */
	private GeneralRankingCriteriaItem generalItem;

	/**
	 * Supplies the search type, ranking mode and default rankings read by the header, the adapter
	 * and restoreDefaults.
	 */
	private ProgramModeType placeModeType;

	/**
	 * Replaced on each footer rebuild; the address callback reads this field when it fires, so it
	 * updates the control currently shown.
	 */
	private DistanceControlView distanceControlView;

	private final RankingableAdapter adapter;

	private ListView listView;

	/**
	 * Shared by all instances and used to sort the assigned tags before they are shown.
	 */
	private static TagComparator comparator = new TagComparator();

	private SearchControlView searchControlView;

	private IconsManager placeTypesManager;

	private View anchor;

	private List<InformationTag> tags;

	private PlacesPreferences placesPreferences;

	private LinearLayout footerView;

	private LinearLayout headerView;

	private ActionSingle<InformationTag> tagAction;

	private MobiTripContext mobiTripContext;

	private int DIVIDER_COLOR = Color.DKGRAY;

	@SuppressWarnings("deprecation")
	public RankingFilterView(final PlacesPreferences placesPreferences, final Action applyAction, final Action backAction,
			final MobiTripContext mobiTripContext, Context context) {
		super(context);
		footerView = new LinearLayout(context);
		headerView = new LinearLayout(context);
		tags = new ArrayList<InformationTag>();
		placeTypesManager = IconsManager.getInstance(context);
		adapter = new RankingableAdapter();
		// zbuduj kontrolke sterujaca
		searchControlView = new SearchControlView(new Action() {

			@Override
			public void doIt() {
				// The new general state is passed before the flag is flipped on the next line, so
				// the icon already shows the state this click switches to.
				searchControlView.updateState(searchControlView.isAllChecked(), placeModeType.isGeneralActive(),
						!generalItem.isGeneralChecked());
				generalItem.setGeneral(!generalItem.isGeneralChecked());
				// Header and footer both depend on the general flag, so they are rebuilt along
				// with the list.
				adapter.notifyDataSetInvalidated();
				updateFooterView();
				updateHeaderView();
			}
		}, new Action() {

			@Override
			public void doIt() {
				restoreDefaults();

			}
		}, new Action() {

			@Override
			public void doIt() {
				if (applyAction != null) {
					applyAction.doIt();
				}

			}
		}, context);
		searchControlView.setPadding(0, 4, 0, 4);
		setBackgroundColor(UiUtils.getDeafultBackgroundColor(context));
		// zbuduj liste kryteriow do rozwiania (oryginalne)
		listView = new ListView(context);
		listView.setCacheColorHint(UiUtils.getDeafultBackgroundColor(context));
		listView.addHeaderView(headerView);
		listView.addFooterView(footerView);
		listView.setAdapter(adapter);
		listView.setDivider(new ColorDrawable(DIVIDER_COLOR));
		// A height of 0 hides the row dividers even though a divider drawable is set.
		listView.setDividerHeight(0);
		listView.setFooterDividersEnabled(false);

		// dodaj widoki do pola layoutu tego widoku
		RelativeLayout.LayoutParams rulesParams = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT,
				LayoutParams.WRAP_CONTENT);
		rulesParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		
		// The bottom bar comes from getSearchLayout and is aligned to the bottom edge.
		View searchView = searchControlView.getSearchLayout(placesPreferences, applyAction, backAction,
				mobiTripContext, context);
		// The id is needed because the list's ABOVE rule refers to it; without it the list would
		// not be kept above the bar.
		searchView.setId(UniqueViewIdGenerator.getId());
		addView(searchView, rulesParams );

		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT,
				LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		params.addRule(RelativeLayout.ABOVE, searchView.getId());
		addView(listView, params);
		
	}

	/**
	 * Uaktualnij kryteria do wybrania
	 * 
	 * @param elements
	 * @param info
	 * @param placeType
	 * @param asignedTags
	 *            tagi
	 */
	public void updateElements(final List<? extends RankingCriteriaItem> elements, final GeneralRankingCriteriaItem info,
			ProgramModeType placeType, Set<Integer> asignedTags, ActionSingle<InformationTag> tagAction, View anchor,
			MobiTripContext mobiTripContext, final PlacesPreferences placesPreferences) {
		this.anchor = anchor;
		this.placesPreferences = placesPreferences;
		this.tagAction = tagAction;
		this.mobiTripContext = mobiTripContext;
		
		// Tags are rebuilt from ids on each call, ids with no known tag are dropped, and the rest
		// are sorted for display.
		tags.clear();
		if (asignedTags != null) {
			for (Integer tagId : asignedTags) {
				InformationTag tag = ProgramModesManager.getTag(tagId);
				if (tag != null) {
					tags.add(tag);
				}
			}
		}
		Collections.sort(tags, comparator);

		// Net count of checked minus unchecked items, so state >= 0 means at least half are
		// checked: 3 checked and 2 unchecked give 1, 2 and 2 give 0, and both count as all
		// checked, as does an empty list.
		int state = 0;
		for (RankingCriteriaItem item : elements) {
			if (item.isChecked()) {
				state++;
			} else {
				state--;
			}
		}

		// These fields must be set before the header and footer are rebuilt, since both read them.
		this.placeModeType = placeType;
		this.generalItem = info;
		this.elementsList = elements;
		if (!placeType.isGeneralActive()) {
			searchControlView.updateState(state >= 0, placeType.isGeneralActive(), info.isGeneralChecked());
		} else {
			// With the general option available, an empty criteria list forces the group button
			// into its active state.
			searchControlView.updateState(state >= 0, placeType.isGeneralActive(), info.isGeneralChecked()
					|| elements.size() == 0);
		}
		updateFooterView();
		updateHeaderView();

		adapter.notifyDataSetInvalidated();
	}

	/**
	 * Przywroc domyslne ustawienia.
	 */
	private void restoreDefaults() {
		// The general item and every criterion return to the mode's default rankings and every
		// criterion is checked; the general item is checked only when general mode is active or
		// there are no criteria.
		generalItem.setBelowRanking(placeModeType.getDefaultBelowRankingDetail());
		generalItem.setRanking(placeModeType.getDefaultRankingDetail());
		generalItem.setChecked(placeModeType.isGeneralActive() || elementsList.size() == 0);
		for (RankingCriteriaItem item : elementsList) {
			item.setBelowRanking(placeModeType.getDefaultBelowRankingDetail());
			item.setRanking(placeModeType.getDefaultRankingDetail());
			item.setChecked(true);
		}

		// Preferences are reset: no mandatory tags, a distance of -1 (the value the footer treats
		// as unset), and GPS as the centre when a location exists, otherwise the map.
		placesPreferences.getMandatoryTags().clear();
		placesPreferences.setInDistance(-1);
		placesPreferences.setDistanceCetnerType(mobiTripContext.getLocation() != null ? CentnerType.GPS : CentnerType.MAP);

		// Footer and header show the preferences and items just reset, so they are rebuilt before
		// the list.
		updateFooterView();
		updateHeaderView();

		searchControlView.updateState(true, placeModeType.isGeneralActive(), generalItem.isGeneralChecked());
		adapter.notifyDataSetInvalidated();
	}

	public List<? extends RankingCriteriaItem> getElementsList() {
		return elementsList;
	}

	/**
	 * Widok ogolnej konfiguracji.
	 * 
	 * @param generalItem
	 * @param elementsList
	 * @return
	 */
	private View getCommonConfigurationView(final GeneralRankingCriteriaItem generalItem,
			final List<? extends RankingCriteriaItem> elementsList) {
		LinearLayout layout = new LinearLayout(getContext());
		layout.setOrientation(LinearLayout.VERTICAL);
		View separator = UiUtils.getSeparator(getContext());
		layout.addView(separator, LinearLayout.LayoutParams.FILL_PARENT, 1);

		RankingLayout commonLayout = UiUtils.getRankingView(placeModeType.getRankingMode(), RankingType.SEARCH, true,
				getContext());
		// The row is bound to an anonymous item that passes each ranking change on to the general
		// item and every criterion, and reads rankings back from the general item, or LEVEL0 when
		// it is null; it always reports checked and ignores setChecked.
		commonLayout.setRankingItem(new RankingCriteriaItem() {

			@Override
			public void setChecked(boolean checked) {

			}

			@Override
			public boolean isChecked() {
				return true;
			}

			@Override
			public String getLabel() {
				return placeModeType.getSearchText(getContext());
			}

			@Override
			public Drawable getDrawable(Context ctx) {
				return null;
			}

			@Override
			public void setRanking(RankingDetail ranking) {
				if (generalItem != null) {
					generalItem.setRanking(ranking);
					for (RankingCriteriaItem item : elementsList) {
						item.setRanking(ranking);
					}
				}

			}

			@Override
			public void setBelowRanking(RankingDetail ranking) {
				if (generalItem != null) {
					generalItem.setBelowRanking(ranking);
					for (RankingCriteriaItem item : elementsList) {
						item.setBelowRanking(ranking);
					}
				}

			}

			@Override
			public RankingDetail getRanking() {
				return generalItem == null ? RankingDetail.LEVEL0 : generalItem.getRanking();
			}

			@Override
			public RankingDetail getBelowRanking() {
				return generalItem == null ? RankingDetail.LEVEL0 : generalItem.getBelowRanking();
			}

		}, false);

		layout.addView(commonLayout);

		return layout;
	}

	/**
	 * Uaktualnij widok naglowka
	 */
	private void updateHeaderView() {
		// In ONE_FOR_ALL mode, with criteria present and the general item unchecked, every
		// criterion is first synced to the general item's rankings so the shared control shown
		// below matches them.
		if (placeModeType.getSearchType() == RankingFilterType.ONE_FOR_ALL) {
			if (elementsList.size() > 0 && !generalItem.isChecked()) {
				for (RankingCriteriaItem item : elementsList) {
					item.setRanking(generalItem.getRanking());
					item.setBelowRanking(generalItem.getBelowRanking());
				}
			}
		}
		headerView.removeAllViews();
		View commonButtonsView = null;
		if (placeModeType.getSearchType() == RankingFilterType.ONE_FOR_ALL) {
			if (elementsList.size() > 0 && !generalItem.isChecked()) {
				commonButtonsView = getCommonConfigurationView(generalItem, elementsList);
			}
		}
		// The second argument is false only for ONE_PER_TYPE with the general item checked; the
		// two actions check or uncheck every criterion, update the all-checked state and redraw
		// the rows.
		headerView.addView(getHeaderView(commonButtonsView,
				!(placeModeType.getSearchType() == RankingFilterType.ONE_PER_TYPE && generalItem.isChecked()), new Action() {

					@Override
					public void doIt() {
						for (RankingCriteriaItem item : elementsList) {
							item.setChecked(true);
						}
						searchControlView.updateState(true, placeModeType.isGeneralActive(), generalItem.isGeneralChecked());
						adapter.notifyDataSetInvalidated();
					}
				}, new Action() {

					@Override
					public void doIt() {
						for (RankingCriteriaItem item : elementsList) {
							item.setChecked(false);
						}
						searchControlView.updateState(false, placeModeType.isGeneralActive(), generalItem.isGeneralChecked());
						adapter.notifyDataSetInvalidated();

					}
				}, placesPreferences, getContext()));

	}

	/**
	 * Uaktualnij widok stopki.
	 */
	private void updateFooterView() {
		// The footer is rebuilt from scratch each time: tags, then separator, distance control,
		// separator.
		footerView.removeAllViews();
		footerView.setOrientation(LinearLayout.VERTICAL);
		footerView.addView(getTagsView(tags, tagAction, anchor, placeTypesManager, placesPreferences, mobiTripContext, getContext()));
		// punkty centralne
		ActionSingle<AddressLocation> locationChoosen = new ActionSingle<AddressLocation>() {

			@Override
			public void doIt(AddressLocation addressLocation) {
				// A null result leaves the preferences unchanged; otherwise the chosen address
				// becomes the distance centre, an unset distance of -1 becomes 20000, and the map
				// moves to the address at its level's zoom.
				if (addressLocation != null) {
					placesPreferences.setDistanceAddressCenter(addressLocation);
					placesPreferences.setDistanceCetnerType(CentnerType.REQUESTED_ADDRESS);
					if (placesPreferences.getInDistance() == -1) {
						placesPreferences.setInDistance(20000);
					}
					distanceControlView.update(placesPreferences);
					mobiTripContext.setMapPosition(MapUtils.toWgsPoint(addressLocation.getLocation()), addressLocation
							.getLocationLevel().getZoomLevel());
				}

			}
		};
		ActionDrawable findOnMap = new ActionDrawable(getContext().getResources().getDrawable(R.drawable.mapbutton),
				R.string.find) {

			@Override
			public void doIt() {
				// Opens the filtered address list and passes locationChoosen to receive the chosen
				// address.
				mobiTripContext.fireAction(MobiTripContext.OPEN_ADDRESSES_LOCATION_LIST_FILTERED_ACTION,
						AddressLocationDialog.AddressLocationDialogType.FROM_FILTER, locationChoosen);
			}
		};
		footerView.addView(UiUtils.getSeparator(getContext()), LinearLayout.LayoutParams.FILL_PARENT, 1);
		distanceControlView = getDistanceView(findOnMap, mobiTripContext, placesPreferences, getContext());
		footerView.addView(distanceControlView, LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		footerView.addView(UiUtils.getSeparator(getContext()), LinearLayout.LayoutParams.FILL_PARENT, 1);

	}

	public View getSearchControlView() {
		return searchControlView;
	}

	private class RankingableAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			// No rows until updateElements has run; after that, the criterion rows plus one
			// trailing slider row.
			return generalItem == null || elementsList == null ? 0 : getIteamsCount() + 1;
		}

		private int getIteamsCount() {
			// General mode shows a single row for the general item, so 4 criteria give 5 rows with
			// the flag off and 2 rows with it on.
			return generalItem.isGeneralChecked() ? 1 : elementsList.size();
		}

		@Override
		public Object getItem(int position) {
			return elementsList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			// The last position is the color slider, not a criterion.
			if (position == getCount() - 1) {
				return UiUtils.getColorSlider(0, 1, 0, getContext());
			}
			// In general mode the single row at position 0 shows the general item.
			RankingCriteriaItem item = generalItem.isGeneralChecked() ? generalItem : elementsList.get(position);
			RankingLayout rv = null;
			// A recycled view is reused only if it is a RankingLayout with the current ranking
			// mode, SEARCH type and ranking visibility; otherwise a new one is built, so a mode
			// switch never shows a stale layout.
			if (view == null || !(view instanceof RankingLayout)
					|| ((RankingLayout) view).getRankingMode() != placeModeType.getRankingMode()
					|| ((RankingLayout) view).getRankingType() != RankingType.SEARCH
					|| ((RankingLayout) view).isRankingVisible() != (placeModeType.getSearchType() == RankingFilterType.ONE_PER_TYPE
						|| (placeModeType.getSearchType() == RankingFilterType.ONE_FOR_ALL && generalItem.isChecked()))) {
				// Ranking controls are visible for ONE_PER_TYPE, or for ONE_FOR_ALL when the
				// general item is checked.
				rv = UiUtils.getRankingView(placeModeType.getRankingMode(), RankingType.SEARCH, placeModeType.getSearchType() == RankingFilterType.ONE_PER_TYPE
						|| (placeModeType.getSearchType() == RankingFilterType.ONE_FOR_ALL && generalItem.isChecked()),
						getContext());
			} else {
				rv = (RankingLayout) view;
			}
			// The second argument is false when the row shows the general item.
			rv.setRankingItem(item, !generalItem.isGeneralChecked());
			return rv;
		}

	}

}
