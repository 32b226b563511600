/*
 * Builds the event date-filter screen: a list of date-criteria rows above a bottom search-control
 * bar, with a header that holds one shared date editor and a footer that holds tag and distance
 * controls. Nothing is shown until updateElements supplies the criteria items, the general item,
 * tags, preferences and context, and the adapter, header and footer all read those shared fields.
 * The general-mode toggle, restore-defaults and check-all or uncheck-all actions each change the
 * shared items, update the search-control state and then invalidate the adapter so every row is
 * rebuilt. Header and footer are cleared and recreated on each update or reset.
 */
package com.valralor.mobitrip.filtering;

import android.content.Context;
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
import com.valralor.mobitrip.ui.controls.DateSearchView;
import com.valralor.mobitrip.utils.Action;
import com.valralor.mobitrip.utils.ActionDrawable;
import com.valralor.mobitrip.utils.ActionSingle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

public class EventFilterView extends SearchView {


	/**
	 * Per-item criteria shown as rows. Null until updateElements runs; the header editor and
	 * restoreDefaults write into every element.
	 */
	private List< ? extends DateCriteriaItem> elementsList;
	private LinearLayout headerView;
	/**
	 * Its general flag chooses one shared row or one row per element. Its separate checked flag
	 * decides whether the header editor appears.
	 */
	private GeneralDateCriteriaItem generalItem;
	/**
	 * Rebuilt on each updateElements from the mandatory tag keys, then sorted with the shared
	 * comparator.
	 */
	private List<InformationTag> tags;
	private PlacesPreferences placesPreferences;
	private MobiTripContext mobiTripContext;
	private IconsManager placeTypesManager;
	private static TagComparator comparator = new TagComparator();
	private ListView listView;
	/**
	 * Recreated on every footer rebuild, so the address callback updates whichever instance the
	 * field holds at that moment.
	 */
	private DistanceControlView distanceControlView;
	private View anchor;
	private ActionSingle<InformationTag> tagAction;
	private int DIVIDER_COLOR = -12303292;

	/**
	 * Serves either one row per element or a single row for the general item, followed by one
	 * trailing color-slider row.
	 */
	private class RankingableAdapter extends BaseAdapter {

		@Override
		public int getCount() {		
			// one extra row for the closing color slider
			return  generalItem == null || elementsList ==null? 0: getIteamsCount() + 1;
		}

		private int getIteamsCount() {
			
			return generalItem.isGeneralChecked()? 1: elementsList.size(); 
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
		public View getView(final int position, View convertView, ViewGroup parent) {
			
			// Checked first because the slider row sits one past the last item index.
			if (position==getCount()-1){
			
				return UiUtils.getColorSlider(0, 1, 0,getContext());
				
				
				
			}
			
			DateCriteriaItem searchItem;
			// In general mode the single item row always shows the general item.
			if (generalItem.isGeneralChecked()){
				searchItem = generalItem;
			}
			else{
				searchItem = elementsList.get(position);
			}
					
			
			
			// A recycled DateSearchView is rebound to the current item; any other recycled view is
			// ignored and a new row is built.
			if (convertView != null && convertView instanceof DateSearchView){
				
				DateSearchView dateSearchView = (DateSearchView)convertView;
				// The flag is true only when per-item rows are shown, that is, when general mode
				// is off.
				dateSearchView.setDateItem(searchItem,generalItem.isGeneralChecked()? false: true);
				
				return dateSearchView;
			}
			else{
				// New rows get true when the event search type is ONE_PER_TYPE, or when it is
				// ONE_FOR_ALL and the general item is checked.
				DateSearchView view = UiUtils.getDateSearchView(ProgramModeType.EVENT.getSearchType() == RankingFilterType.ONE_PER_TYPE || (ProgramModeType.EVENT.getSearchType() == RankingFilterType.ONE_FOR_ALL && generalItem.isChecked()), getContext());
				view.setDateItem(searchItem,generalItem.isGeneralChecked()? false: true);

				return view;
			}
			
		}

		

	}
	private SearchControlView searchControlView;
	private final RankingableAdapter adapter;
	private LinearLayout footerView=null;

	/**
	 * Only builds the views; data arrives later through updateElements, so the list stays empty
	 * until then.
	 */
	public EventFilterView(PlacesPreferences placesPreferences,
			final Action applyAction, final Action backAction, MobiTripContext mobiTripContext, Context context) {
		super(context);
		this.setBackgroundColor(UiUtils.getDeafultBackgroundColor(context));
		placeTypesManager = IconsManager.getInstance(context);
		tags = new ArrayList<InformationTag>();
		adapter = new RankingableAdapter();
		// General-mode toggle: the control is told the flipped value before the item itself is
		// flipped, then all rows are rebuilt. It dereferences generalItem, so it relies on
		// updateElements having run.
		searchControlView = new SearchControlView(new Action() {
			
			@Override
			public void doIt() {
				searchControlView.updateState(searchControlView.isAllChecked(),  ProgramModeType.EVENT.isGeneralActive(), !generalItem.isGeneralChecked());
				generalItem.setGeneral(!generalItem.isGeneralChecked());
				adapter.notifyDataSetInvalidated();
				
			}
		}, new Action() {
			
			@Override
			public void doIt() {
				restoreDefaults();
				
			}
		}, new Action() {
			
			@Override
			public void doIt() {
				// A null applyAction makes the apply button do nothing.
				if (applyAction!=null){
					applyAction.doIt();
				}
				
			}
		}, context);
		searchControlView.setPadding(0, 4, 0, 4);
		footerView = new LinearLayout(context);
		headerView = new LinearLayout(context);

		listView = new ListView(context);
		listView.setCacheColorHint(UiUtils.getDeafultBackgroundColor(context));
		// Header and footer are added before setAdapter because older ListView versions reject
		// header or footer views added after an adapter is set.
		listView.addFooterView(footerView);
		listView.addHeaderView(headerView);
		listView.setAdapter(adapter);
		listView.setDivider(new ColorDrawable(DIVIDER_COLOR));
		listView.setDividerHeight(0);
		listView.setFooterDividersEnabled(false);
		// The search bar is pinned to the bottom and the list fills the space above it.
		LayoutParams params = new RelativeLayout.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

		View searchView = searchControlView.getSearchLayout(placesPreferences,
				applyAction, backAction, mobiTripContext, context);
		// The list's ABOVE rule refers to this id, so the id must be set before that rule is
		// built.
		searchView.setId(UniqueViewIdGenerator.getId());
		addView(searchView, params);
		// A new params object is needed because the first one now belongs to the search view.
		params = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT,
				LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		params.addRule(RelativeLayout.ABOVE, searchView.getId());

		addView(listView, params);


	}

	/**
	 * Replaces all shared state, then rebuilds footer and header and invalidates the rows.
	 * newElementsList and generalDateCriteriaItem must not be null.
	 */
	public void updateElements(List< ? extends DateCriteriaItem> newElementsList, GeneralDateCriteriaItem generalDateCriteriaItem, Set<Integer> mandatoryTags, ActionSingle<InformationTag> tagActionSingle, View anchorView, MobiTripContext context, PlacesPreferences preferences) {
		tagAction = tagActionSingle;
		placesPreferences = preferences;
		mobiTripContext = context;
		tags.clear();
		
		// A null mandatoryTags leaves the tag list empty, and keys unknown to ProgramModesManager
		// are skipped.
		if (mandatoryTags !=null){
			for (Integer key : mandatoryTags) {
				InformationTag tag = ProgramModesManager.getTag(key);
				if (tag!=null){
					tags.add(tag);
				}
				
			}
		}
		Collections.sort(tags, comparator);
		generalItem = generalDateCriteriaItem;
		this.elementsList = newElementsList;
		anchor = anchorView;
		// Majority vote: plus one per checked element, minus one per unchecked. A tie or an empty
		// list counts as all checked; two checked and two unchecked give 0, so true, while one
		// checked and two unchecked give -1, so false.
		int searchState=0;
		for (DateCriteriaItem dateCriteriaItem : newElementsList) {
			if (dateCriteriaItem.isChecked()){
				searchState++;
			}
			else{
				searchState--;
			}
		}
		
		// The third argument is also true when there are no elements, so an empty list is treated
		// like general mode.
		searchControlView.updateState(searchState>=0, ProgramModeType.EVENT.isGeneralActive(), generalDateCriteriaItem.isGeneralChecked() || newElementsList.size() == 0);
		updateFooterView(getContext());
		// Also overwrites every element's dates and day flags with the general item's values.
		updateHeaderView();
		adapter.notifyDataSetInvalidated();
	}
	
	
	/**
	 * Requires updateElements first. Resets the general item and every element to the event
	 * default range computed from the current time, sets all day flags and checks every element.
	 */
	private void restoreDefaults() {
		
		
		long currentTime = System.currentTimeMillis();
		
		long from = ProgramModeType.EVENT.getDefaultFromDate(currentTime);
		long to = ProgramModeType.EVENT.getDefaultToDate(currentTime);
		
		generalItem.setFrom(from);
		generalItem.setTo( to);
		// The general item is checked when event general mode is active or there are no elements.
		generalItem.setChecked(ProgramModeType.EVENT.isGeneralActive() || elementsList.size() == 0);
		generalItem.setToday(true);
		generalItem.setTomorrow(true);
		generalItem.setWeek(true);
		for (DateCriteriaItem dateCriteriaItem : elementsList) {
			dateCriteriaItem.setFrom(from);
			dateCriteriaItem.setTo(to);
			dateCriteriaItem.setChecked(true);
			dateCriteriaItem.setToday(true);
			dateCriteriaItem.setTomorrow(true);
			dateCriteriaItem.setWeek(true);
		}
		
		// Clears the preferences' own mandatory tag set in place.
		placesPreferences.getMandatoryTags().clear();
		
		// -1 is the value the address callback treats as unset and replaces with 20000.
		placesPreferences.setInDistance(-1);
		// The distance center falls back to the map when no device location is known.
		placesPreferences.setDistanceCetnerType(mobiTripContext.getLocation()!=null? CentnerType.GPS: CentnerType.MAP);
		
		updateFooterView(getContext());
		updateHeaderView();
		
		searchControlView.updateState(true,ProgramModeType.EVENT.isGeneralActive(), generalItem.isGeneralChecked());
		adapter.notifyDataSetInvalidated();
		
		
	}
	public List< ? extends DateCriteriaItem> getElementsList() {
		return elementsList;
	}
	/**
	 * Copies the general dates and day flags into every element before rebuilding, so the rows and
	 * the common editor agree. The editor is added only when generalItem.isChecked() is false,
	 * which is a different flag from isGeneralChecked().
	 */
	private void updateHeaderView() {

		for (DateCriteriaItem rankingCriteriaItem : elementsList) {
			rankingCriteriaItem.setFrom(generalItem.getFrom());
			rankingCriteriaItem.setTo(generalItem.getTo());
			rankingCriteriaItem.setToday(generalItem.isToday());
			rankingCriteriaItem.setTomorrow(generalItem.isTomorrow());
			rankingCriteriaItem.setWeek(generalItem.isWeek());
		}
		headerView.removeAllViews();
		
		if (!generalItem.isChecked()){
			// The two actions check or uncheck every element, report the matching all-checked
			// state and rebuild the rows.
			headerView.addView(getHeaderView(getCommonConfigurationView(generalItem, elementsList),true, new Action() {
				
				@Override
				public void doIt() {
					for (DateCriteriaItem rankingCriteriaItem : elementsList) {
						rankingCriteriaItem.setChecked(true);
					}
					searchControlView.updateState(true,ProgramModeType.EVENT.isGeneralActive(), generalItem.isGeneralChecked());
					adapter.notifyDataSetInvalidated();
					
				}
			}, new Action() {
				
				@Override
				public void doIt() {
					for (DateCriteriaItem rankingCriteriaItem : elementsList) {
						rankingCriteriaItem.setChecked(false);
					}
					searchControlView.updateState(false,ProgramModeType.EVENT.isGeneralActive(), generalItem.isGeneralChecked());
					adapter.notifyDataSetInvalidated();
					
				}
			}, placesPreferences, getContext()));
			
		}
		
	}

	
	/**
	 * Rebuilt from scratch each time in this order: tags view, separator, a new distance control,
	 * separator.
	 */
	private void updateFooterView(Context context) {
		
		footerView.removeAllViews();
		footerView.setOrientation(LinearLayout.VERTICAL);
		footerView.addView(getTagsView(tags,tagAction, anchor, placeTypesManager, placesPreferences, mobiTripContext, getContext()));
		ActionSingle<AddressLocation> locationChoosen = new ActionSingle<AddressLocation>() {

			@Override
			public void doIt(AddressLocation value) {
				// A null location leaves preferences unchanged; otherwise the chosen address
				// becomes the requested-address distance center.
				if (value!=null){
					placesPreferences.setDistanceAddressCenter(value);
					placesPreferences.setDistanceCetnerType(com.valralor.mobitrip.preferences.CentnerType.REQUESTED_ADDRESS);
					// With no distance set, 20000 is applied so the chosen center has a radius to
					// filter with.
					if (placesPreferences.getInDistance() == -1){
						placesPreferences.setInDistance(20000);
					}
					// The control is refreshed from preferences, then the map moves to the
					// location at its level's zoom.
					distanceControlView.update(placesPreferences);
					mobiTripContext.setMapPosition(MapUtils
							.toWgsPoint(value.getLocation()),
							value.getLocationLevel().getZoomLevel());	
				}
				
			}
		};
		ActionDrawable findOnMap = new ActionDrawable(getContext().getResources().getDrawable(R.drawable.mapbutton), R.string.find) {
			
			@Override
			public void doIt() {
				// Opens the filtered address list; the chosen location comes back through
				// locationChoosen.
				mobiTripContext.fireAction(MobiTripContext.OPEN_ADDRESSES_LOCATION_LIST_FILTERED_ACTION, AddressLocationDialog.AddressLocationDialogType.FROM_FILTER,	locationChoosen);
				
			}
		};
		// Separators are full width and one pixel high.
		footerView.addView(UiUtils.getSeparator(getContext()), LayoutParams.FILL_PARENT, 1);
		distanceControlView = getDistanceView(findOnMap, mobiTripContext, placesPreferences, context );
		footerView.addView(distanceControlView,LayoutParams.FILL_PARENT,LayoutParams.WRAP_CONTENT);
		footerView.addView(UiUtils.getSeparator(getContext()), LayoutParams.FILL_PARENT, 1);

	}
	
	/**
	 * Wraps a DateSearchView bound to a proxy item. Its setters write to the general item and to
	 * every element, and its getters read the general item, returning false or 0 when it is null.
	 */
	private View getCommonConfigurationView(final GeneralDateCriteriaItem generalDateItem,final List<? extends DateCriteriaItem> elements) {
		LinearLayout headerView = new LinearLayout(getContext());
		headerView.setOrientation(LinearLayout.VERTICAL);
		DateSearchView dateSearchView = new DateSearchView(true, getContext());
		dateSearchView.setDateItem(new DateCriteriaItem() {
			
			@Override
			public void setWeek(boolean checked) {
				if (generalDateItem!=null){
					generalDateItem.setWeek(checked);
					for (DateCriteriaItem criteriaItem : elements) {
						criteriaItem.setWeek(checked);
					}
				}				
			}

			@Override
			public void setTomorrow(boolean checked) {
				if (generalDateItem!=null){
					generalDateItem.setTomorrow(checked);
					for (DateCriteriaItem criteriaItem : elements) {
						criteriaItem.setTomorrow(checked);
					}
				}		
				
			}

			@Override
			public void setToday(boolean checked) {
				if (generalDateItem!=null){
					generalDateItem.setToday(checked);
					for (DateCriteriaItem criteriaItem : elements) {
						criteriaItem.setToday(checked);
					}
				}		
				
			}

			@Override
			public void setTo(long to) {
				if (generalDateItem!=null){
					generalDateItem.setTo(to);
					for (DateCriteriaItem criteriaItem : elements) {
						criteriaItem.setTo(to);
					}
				}		
				
			}

			@Override
			public void setFrom(long from) {
				if (generalDateItem!=null){
					generalDateItem.setFrom(from);
					for (DateCriteriaItem criteriaItem : elements) {
						criteriaItem.setFrom(from);
					}
				}		
				
			}

			@Override
			public boolean isWeek() {
				return generalDateItem==null? false: generalDateItem.isWeek();
			}

			@Override
			public boolean isTomorrow() {
				return generalDateItem ==null? false: generalDateItem.isTomorrow();
			}

			@Override
			public boolean isToday() {
				return generalDateItem == null? false: generalDateItem.isToday();
			}

			@Override
			public Long getTo() {
				return generalDateItem == null? Long.valueOf(0L):generalDateItem.getTo();
			}

			@Override
			public Long getFrom() {
				return generalDateItem == null? Long.valueOf(0L): generalDateItem.getFrom();
			}
			
			// The proxy ignores setChecked and always reports checked, so the shared editor stays
			// enabled.
			@Override
			public void setChecked(boolean checked) {

			}
			

			@Override
			public boolean isChecked() {
				return true;
			}

			@Override
			public String getLabel() {
				return ProgramModeType.EVENT.getSearchText(getContext());
			}

			@Override
			public Drawable getDrawable(Context context) {
				return null;
			}

		}, false);
		headerView.addView(dateSearchView);
		View separator = UiUtils.getSeparator(getContext());
		headerView.addView(separator, LayoutParams.FILL_PARENT, 1);
		
		
		
		return headerView;
	}
	public View getSearchControlView(){
		return searchControlView;
	}

}
