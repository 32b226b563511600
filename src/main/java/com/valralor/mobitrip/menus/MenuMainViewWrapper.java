/*
 * Builds the app's navigation drawer around the main work view: a shadow overlay plus a scrolling
 * left-hand menu whose groups and items come from a sorted map of GroupMenuAction to item lists.
 * The constructor fills that map, creates one view per group and item, and stores each view back
 * on its action. updateLayout then shows or hides those views for the current opened view, and
 * update refreshes state-dependent icons, titles and hide flags from MobiTripContext. Picking an
 * item fires its action id on the context and closes the drawer.
 */
package com.valralor.mobitrip.menus;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.support.v4.widget.DrawerLayout;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.valralor.mobitrip.MobiTripActivity.OpenedView;
import com.valralor.mobitrip.R;
import com.valralor.mobitrip.UniqueViewIdGenerator;
import com.valralor.mobitrip.preferences.MobiTripContext;
import com.valralor.mobitrip.programs.ProgramModeType;
import com.valralor.mobitrip.ui.UiUtils;
import com.valralor.mobitrip.ui.controls.UIActionView;
import com.valralor.mobitrip.utils.Action;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class MenuMainViewWrapper extends DrawerLayout {

	// ****** DRAWABLE BUTTON MAIN SCREEN
	private final int SIZE_OF_ = 48;
	// ****** DRAWABLE BUTTON MAIN SCREEN

	private View shadowView;
	private LinearLayout mainLayout;
	private MobiTripContext mobiTripContext;


	/**
	 * The TreeMap orders groups by groupId through GroupMenuAction.compareTo, which fixes the
	 * order in which groups are laid out in the drawer. Each item list keeps its insertion order.
	 */
	private Map<GroupMenuAction,List<ItemMenuAction>> menuStructure = new TreeMap<GroupMenuAction, List<ItemMenuAction>>();
	/**
	 * These are the items and the group whose icon, title or hide flag update changes; all of them
	 * are assigned during initStructure.
	 */
	private ItemMenuAction gpsItemMenuAction;
	private ItemMenuAction onlineMapItemMenuAction;
	private GroupMenuAction favoriteGroupMenuAction;
	private ItemMenuAction workModeItemMenuAction;
	private ItemMenuAction filterItemMenuAction;
	private ItemMenuAction findItemMenuAction;

	public MenuMainViewWrapper(View mainWorkView, MobiTripContext mobiTripContext,Context context) {
		super(context);
		this.mobiTripContext = mobiTripContext;
		init(mainWorkView);
	}

	/**
	 * The work view is added first, so DrawerLayout treats it as content. The scroll view is added
	 * last with LEFT gravity, which makes it the drawer.
	 */
	private void init(final View mainWorkView) {

		// MAIN VIEW
		final LayoutParams workViewLp = new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT);

		shadowView = new View(getContext());
		shadowView.setBackgroundResource(android.R.drawable.screen_background_dark_transparent);
		// The overlay stays hidden until setShadow(true), and covers the work view with the same
		// full-size params.
		shadowView.setVisibility(View.GONE);

		addView(mainWorkView, workViewLp);
		addView(shadowView,workViewLp);
		// MAIN VIEW

		// NAVIGATION MENU
		mainLayout = new LinearLayout(getContext());
		mainLayout.setPadding(8, 16, 12, 16);
		mainLayout.setOrientation(LinearLayout.VERTICAL);
		mainLayout.setGravity(Gravity.LEFT);
		mainLayout.setClickable(true);
		mainLayout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));

		final ScrollView scrollView = new ScrollView(this.getContext());
		scrollView.setBackgroundColor(Color.DKGRAY);
		scrollView.setId(UniqueViewIdGenerator.getId());

		scrollView.addView(mainLayout, LayoutParams.WRAP_CONTENT,
				LayoutParams.MATCH_PARENT);

		scrollView.setLayoutParams(new LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));

		// The structure must exist before initLayout creates views from it. The views must exist
		// before updateLayout reads them back from each action, and this first pass shows the menu
		// for the MAIN view.
		initStructure();
		initLayout();

		updateLayout(OpenedView.MAIN);

		final LayoutParams leftDrawerLayout = new LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT,
				Gravity.BOTTOM | Gravity.LEFT);
		addView(scrollView, leftDrawerLayout);
		// NAVIGATION MENU
	}
	
	private void initLayout() {
		// Groups are visited in id order, and each header is added before its items, so items sit
		// under their header in the vertical layout.
		for(GroupMenuAction gma : menuStructure.keySet()) {
			if(gma != null) {
				addGroup(gma);
				List<ItemMenuAction> actions = menuStructure.get(gma);
				if(actions != null) {
					for(ItemMenuAction ima : actions) {
						addItem(ima);
					}
				}
			}
		}
	}

	/**
	 * Each init call gets the running counter as its group id: 1, then 10, 20, 50 and 99, with the
	 * application menu adding 1 to reach 100. The drawer therefore reads data management, on-map
	 * actions, map settings, sharing, then the application menu. A group given an id that is
	 * already used replaces the existing key in the map.
	 */
	public void initStructure() {
		int i=0;
		initDataManagementView(++i);
		initOnMapActions(i += 9);
		initMapSettings(i += 10);
		initShareActions(i += 30);
		initMenuActions(i += 49);
	}
	
	/**
	 * Group headers are bold white text showing only the title. The TextView is stored on the
	 * action so updateLayout can hide it.
	 */
	private void addGroup(GroupMenuAction gma) {
		final TextView text = new TextView(getContext());
		text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
		text.setTypeface(Typeface.DEFAULT_BOLD);
		text.setId(UniqueViewIdGenerator.getId());
		text.setText(gma.getTitleResId());
		text.setTextColor(Color.WHITE);
		
		gma.setAssigendView(text);
		
		mainLayout.addView(text, UiUtils.getParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT));
	}
	
	/**
	 * Builds a clickable row from the item's icon, title and optional description. The click
	 * handler fires the item's action id on the context and then closes all drawers.
	 */
	private void addItem(final ItemMenuAction ima) {
		final UIActionView actionView = UiUtils.getConfigurationActionView(ima.getIconResId(),
				ima.getTitleResId(), ima.getDescriptionResId(), new Action() {

					@Override
					public void doIt() {
						mobiTripContext.fireAction(ima.getActionId());
						closeDrawers();
					}
				}, false,getContext());
		
		actionView.setTitleTextAppearance(android.R.style.TextAppearance_DeviceDefault_Small);
		actionView.setTextColor(Color.WHITE);
		actionView.setPadding(0, 0, 5, 0);
		
		ima.setAssigendView(actionView);
		
		mainLayout.addView(actionView, UiUtils.getParams(
				LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT));
	}

	/**
	 * A group's header and items show only when the group is active on ov, and each item also
	 * needs its own activity, so an inactive group hides all its items. Hide flags set by update
	 * change visibility only when this method runs again.
	 */
	public void updateLayout(OpenedView ov) {
		for(GroupMenuAction gma : menuStructure.keySet()) {
			if(gma != null) {
				
				View view = gma.getAssigendView();
				boolean active = view != null && gma.isActiveOn(ov);
				
				view.setVisibility(active ? View.VISIBLE : View.GONE);
				
				List<ItemMenuAction> actions = menuStructure.get(gma);
				if(actions != null) {
					for(ItemMenuAction ima : actions) {
						view = ima.getAssigendView();
						if(view != null) {
							view.setVisibility(active && ima.isActiveOn(ov) ? View.VISIBLE : View.GONE);
						}
					}
				}
				
				
			}
		}
	}

	/**
	 * Shows or hides the dark transparent overlay above the work view.
	 */
	public void setShadow(boolean visible) {
		shadowView.setVisibility(visible? View.VISIBLE: View.GONE);
	}
	
	
	/**
	 * This group is active only on MAP. The filter and find items are kept in fields because
	 * update hides them in some modes.
	 */
	private void initOnMapActions(int order) {
		GroupMenuAction onMapAction = new GroupMenuAction(order, 2, 
				R.string.on_map_actions, null,OpenedView.MAP);
		
		final List<ItemMenuAction> itemsMap = new ArrayList<ItemMenuAction>();
		
		filterItemMenuAction = new ItemMenuAction(1, onMapAction, 
				MobiTripContext.SWITCH_TO_CONTROL_MODE_FILTER, R.drawable.search, 
				R.string.hint_filter_title, null,OpenedView.MAP);
		
		itemsMap.add(filterItemMenuAction);
		
		itemsMap.add(new ItemMenuAction(10, onMapAction, 
				MobiTripContext.OPEN_ADDRESSES_LOCATION_FROM_MENU, R.drawable.locationsearchmap, 
				R.string.hint_address_search_title, null,OpenedView.MAP));

        findItemMenuAction = new ItemMenuAction(10, onMapAction,
                MobiTripContext.OPEN_PLACE_FIND_ALL_ACTION, R.drawable.pointsazsearchmenu,
                R.string.find_menu_point, null,OpenedView.MAP);
		itemsMap.add(findItemMenuAction);
		
		menuStructure.put(onMapAction, itemsMap);
	}
	
	private void initShareActions(int order) {
		favoriteGroupMenuAction = new GroupMenuAction(order, 2, 
				R.string.place_share_menu, null,OpenedView.MAP,OpenedView.MAIN);
		
		final List<ItemMenuAction> itemsMap = new ArrayList<ItemMenuAction>();
		itemsMap.add(new ItemMenuAction(1, favoriteGroupMenuAction, 
				MobiTripContext.OPEN_FAVORITE_LIST_ACTION, R.drawable.favbutton,
				R.string.favorites_list_title, null,OpenedView.MAP));
		
		// The list is stored by reference, so the two items added after this put still appear when
		// initLayout reads the map.
		menuStructure.put(favoriteGroupMenuAction, itemsMap);
		
		itemsMap.add(new ItemMenuAction(2, favoriteGroupMenuAction, 
				MobiTripContext.ADD_NEW_PLACE_ACTION, R.drawable.addplace,
				R.string.place_add_new_place, null,OpenedView.MAP));

        // The QR scan item is active on MAIN as well, while the first two items are MAP-only.
        itemsMap.add(new ItemMenuAction(3, favoriteGroupMenuAction,
                MobiTripContext.OPEN_QR_CODE_SCAN_ACTION, R.drawable.share,
                R.string.qr_code_scan, null,OpenedView.MAIN,OpenedView.MAP));
	}
	
	private void initMapSettings(int order) {
		GroupMenuAction mapSettingsAction = new GroupMenuAction(order, 2, 
				R.string.map_settings, null,OpenedView.MAP,OpenedView.MAIN);
		
		final List<ItemMenuAction> itemsMap = new ArrayList<ItemMenuAction>();
		
		workModeItemMenuAction = new ItemMenuAction(1, mapSettingsAction, 
				MobiTripContext.OPEN_WORK_MODE_DIALOG,
				R.drawable.workmodeglobemenu,
				R.string.help_work_mode_title, null,OpenedView.MAP);
		
		itemsMap.add(workModeItemMenuAction);

	    // The item is created in the GPS-off state, and update swaps its icon and title to match
	    // the context.
	    gpsItemMenuAction = new ItemMenuAction(10, mapSettingsAction, 
				MobiTripContext.REQUEST_GPS_SWITCH,
				R.drawable.gpsoff,
				R.string.gps_status_service_down, null,OpenedView.MAP,OpenedView.MAIN);
		itemsMap.add(gpsItemMenuAction);
		
		onlineMapItemMenuAction = new ItemMenuAction(20, mapSettingsAction, 
				MobiTripContext.CHANGE_MAP_ONLINE_ACTIVE,
				R.drawable.onlinemapdisabled,
				R.string.help_gps_switch_title, null,OpenedView.MAP);

		itemsMap.add(onlineMapItemMenuAction);

		menuStructure.put(mapSettingsAction, itemsMap);
	}
	
	private void initMenuActions(int order) {
		// order + 1 gives id 100. The group and its items receive every OpenedView value, so they
		// show on every view unless hidden.
		GroupMenuAction menuGroupMenuAction = new GroupMenuAction(order + 1, 99, 
				R.string.application_menu, null,OpenedView.values());
		
		final List<ItemMenuAction> itemsMenu = new ArrayList<ItemMenuAction>();
		itemsMenu.add(new ItemMenuAction(3, menuGroupMenuAction, 
				MobiTripContext.OPEN_APPLICATION_CONFIGURATION_ACTION, R.drawable.conf,
				R.string.appilcationConfiguration, null,OpenedView.values()));
		
		itemsMenu.add(new ItemMenuAction(4, menuGroupMenuAction, 
				MobiTripContext.SHOW_CONTACT, R.drawable.contact,
				R.string.contact, null,OpenedView.values()));
		
		itemsMenu.add(new ItemMenuAction(5, menuGroupMenuAction,
				MobiTripContext.SHOW_ABOUT,
				R.drawable.aboutmenu,
				R.string.about, null,OpenedView.values()));

		menuStructure.put(menuGroupMenuAction, itemsMenu);
	}

	/**
	 * This group and its items are shown only on MAIN.
	 */
	private void initDataManagementView(int order) {
		GroupMenuAction dataGroupMenuAction = new GroupMenuAction(order, 1, 
				R.string.data_managament, null,OpenedView.MAIN);
		
		final List<ItemMenuAction> items = new ArrayList<ItemMenuAction>();
		
		items.add(new ItemMenuAction(1, dataGroupMenuAction, 
				MobiTripContext.SHOW_DATA_DOWNLOAD_DIALOG, R.drawable.downloadbig,
				R.string.data_install_short, null,OpenedView.MAIN));
		
		items.add(new ItemMenuAction(2, dataGroupMenuAction, 
				MobiTripContext.SHOW_DATA_MANAGEMENT_DIALOG, R.drawable.datamanage,
				R.string.data_managament_short, null,OpenedView.MAIN));
		
		menuStructure.put(dataGroupMenuAction, items);
		
	}
	
	/**
	 * Rewrites icons, titles and hide flags from the context state. updateItem pushes new icons
	 * and titles to the existing views right away, but hide flags take effect only on the next
	 * updateLayout call. The method relies on fields assigned in initStructure, which the
	 * constructor runs.
	 */
	public void update() {
	
		// GPS reads as on only when both GPS and its service provider are active; the else branch
		// covers every other combination.
		if(mobiTripContext.isActiveGps() && mobiTripContext.isGpsServiceProviderActivated()) {
			gpsItemMenuAction.setIconResId(R.drawable.gpson);
			gpsItemMenuAction.setTitleResId(R.string.gps_status_service_up);
		}
		else if(!mobiTripContext.isActiveGps() || !mobiTripContext.isGpsServiceProviderActivated()) {
			gpsItemMenuAction.setIconResId(R.drawable.gpsoff);
			gpsItemMenuAction.setTitleResId(R.string.gps_status_service_down);
		}
		
		updateItem(gpsItemMenuAction);
		
		if(mobiTripContext.isOnlineMapActive()) {
			onlineMapItemMenuAction.setIconResId(R.drawable.onlinemapenabled);
			onlineMapItemMenuAction.setTitleResId(R.string.online_map_enabled);
		}
		else if(!mobiTripContext.isOnlineMapActive()) {
			onlineMapItemMenuAction.setIconResId(R.drawable.onlinemapdisabled);
			onlineMapItemMenuAction.setTitleResId(R.string.online_map_disabled);
		}
		
		updateItem(onlineMapItemMenuAction);
		
		// Filter and find are hidden in map-choose mode, when there is no active place mode, in
		// MAP_AND_FAVORITE mode, or while a route is active. The else condition is the exact
		// negation, so exactly one branch runs.
		if(mobiTripContext.isMapChooseModeActive() 
				|| mobiTripContext.getActivePlaceMode() == null
				|| mobiTripContext.getActivePlaceMode().getProgramModeType() == ProgramModeType.MAP_AND_FAVORITE
				|| mobiTripContext.getActiveRoute() != null) {
			
			filterItemMenuAction.setHide(true);
			findItemMenuAction.setHide(true);
		}
		else if(!mobiTripContext.isMapChooseModeActive() 
				&& mobiTripContext.getActivePlaceMode() != null
				&& mobiTripContext.getActivePlaceMode().getProgramModeType() != ProgramModeType.MAP_AND_FAVORITE
				&& mobiTripContext.getActiveRoute() == null){
			
			filterItemMenuAction.setHide(false);
			findItemMenuAction.setHide(false);
		}
		
		// In map-choose mode the favorites group, and through it all of its items, is hidden along
		// with the work-mode item.
		favoriteGroupMenuAction.setHide(mobiTripContext.isMapChooseModeActive());
		workModeItemMenuAction.setHide(mobiTripContext.isMapChooseModeActive());
		workModeItemMenuAction.setIconResId(mobiTripContext.getWorkMode().getMenuDrawableId());
		updateItem(workModeItemMenuAction);
	}

	/**
	 * Only item rows are refreshed; group headers are TextViews and fail the instanceof check. A
	 * null description resource clears the row's description.
	 */
	private void updateItem(ItemMenuAction ima) {
		if(ima.getAssigendView() != null && ima.getAssigendView() instanceof UIActionView) {
			UIActionView actionView = (UIActionView) ima.getAssigendView();
			actionView.setIcon(getContext().getResources().getDrawable(ima.getIconResId()));
			actionView.setTitle(getContext().getString(ima.getTitleResId()));
			actionView.setDesc(ima.getDescriptionResId() != null
					? getContext().getString(ima.getDescriptionResId()) : null);
		}
	}
}
