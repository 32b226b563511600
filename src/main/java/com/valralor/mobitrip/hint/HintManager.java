/*
 * Keeps a registry of one-time help balloons keyed by integer ids, decides whether each may still
 * appear, and shows them as popups anchored to views. Each registry entry holds its title and text
 * resources, plus related ids that count as seen once it is shown. Its flags are synced once from
 * the shared MobiTripContext and saved back after each change. Only one tracked hint is open at a
 * time; a request made while another is open is queued and replayed when the open one is
 * dismissed. Separate info and warning popups bypass the registry and are only kept from opening
 * twice under the same id.
 */
package com.valralor.mobitrip.hint;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.PopupWindow.OnDismissListener;

import com.valralor.mobitrip.MTLog;
import com.valralor.mobitrip.R;
import com.valralor.mobitrip.hint.HintPopupWindow.HintBalloonType;
import com.valralor.mobitrip.preferences.MobiTripContext;
import com.valralor.mobitrip.utils.Action;
import com.valralor.mobitrip.utils.AppUtils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;
import java.util.Set;

public class HintManager {
	/**
	 * Keys for hintsMap and the hintId arguments below. Ids 11 to 16 have no map entry, so
	 * isToDisplay returns false for them and showHint only runs the caller's action.
	 */
	public static final int SHOW_BUTTON_LONG_CLICK_HINT = 1;
	public static final int SHOW_MAP_HINT = 2;
	public static final int SHOW_PAUSE_HINT = 4;
	public static final int SHOW_MAP_MENU_HINT = 6;
	public static final int SHOW_MAIN_MENU_HINT = 7;
	public static final int SHOW_DOWNLOAD_HINT = 8;
	public static final int SHOW_NO_MAP_HINT = 9;
	public static final int SHOW_NO_MAP_ON_MAP_HINT = 10;
	public static final int SHOW_DATA_MANAGEMENT_HINT = 11;
	public static final int SHOW_MAP_MANAGEMENT_HINT = 12;
	public static final int SHOW_PACAKGE_MANAGEMENT_HINT = 13;
	public static final int SHOW_PACKAGE_TO_LOAD_LIST_HINT = 14;
	public static final int SHOW_PACKAGE_TO_UPGRADE_LIST_HINT = 15;
	public static final int SHOW_PROGRAM_TO_LOAD_LIST_HINT = 16;
	public static final int SHOW_MAP_DOWNLOAD_IN_PROGRESS_HINT = 20;
	public static final int SHOW_PACAKGE_DOWNLOAD_IN_PROGRESS_HINT = 21;
	public static final int SHOW_MAP_PACAKGE_DOWNLOAD_IN_PROGRESS_HINT = 22;
	public static final int SHOW_DOWNLOAD_LATER_HINT = 23;
	public static final int SHOW_INSTALL_HINT = 24;
	public static final int SHOW_MAP_INSTALL_HINT = 25;
	public static final int SHOW_UPGRADE_HINT = 26;
	public static final int SHOW_AUTO_UPGRADE_HINT = 27;
	public static final int SHOW_INSTALL_DIALOG_HINT = 28;
	public static final int SHOW_PLACES_LIST_HINT = 29;
	public static final int SHOW_WORK_MODES_HINT = 30;
	public static final int SHOW_POINT_CRITERIA_HINT = 31;
	public static final int SHOW_PROGRAM_LABEL_HINT = 32;
	public static final int SHOW_PROGRAM_MODE_HINT = 33;
	public static final int SHOW_PROGRAM_FILTER_HINT = 34;
	public static final int SHOW_UPGRADE_FIND_HINT = 35;
	public static final int SHOW_MOBILE_DOWNLOAD_HINT = 40;
	public static final int SHOW_COMPASS_CALIBRATION = 60;
	public static final int SHOW_HINT_CONFIGURATION = 61;
	public static final int SHOW_HINT_PROGRAM_SWITCH = 62;
	public static final int SHOW_HINT_CAR_MODE_DETECTED = 63;
	public static final int SHOW_HINT_WALK_MODE_DETECTED = 64;
	public static final int SHOW_HINT_LOCAL_PROGRAM = 65;
	public static final int SHOW_HINT_TRY_AR = 66;
	public static final int SHOW_HINT_AR = 67;
	public static final int SHOW_HINT_NAVIGATION = 68;
	public static final int SHOW_HINT_FAVORITE = 69;
	public static final int SHOW_HINT_SHARE = 70;
	public static final int SHOW_HINT_ROUTE_DIRECTION = 71;
	public static final int SHOW_HINT_ROUTE_ACTIVATED = 72;
	public static final int SHOW_HINT_SWITCH_MAP = 73;

	/**
	 * Must be set before any other call: isActive, isToDisplay and every save dereference it.
	 */
	private static MobiTripContext mobiTripContext;
	public static void setMobiTripContext(MobiTripContext ctx) {
		mobiTripContext = ctx;
	}
	
	/**
	 * A showHint request held back while another tracked hint is open; it is replayed from the
	 * dismiss listener in showHint.
	 */
	private static class RequestStructure {
		public final View view;
		public final int hintId;
		public final HintBalloonType balloonType;
		public final Action action;
		
		public RequestStructure(View view, int hintId, HintBalloonType balloonType, Action action) {
			this.view = view;
			this.hintId = hintId;
			this.balloonType = balloonType;
			this.action = action;
		}
	}
	
	/**
	 * Last popup that showAction opened, of any kind; closeHintDialog dismisses it.
	 */
	private static HintPopupWindow curretHintBalloonView;

	/**
	 * Ids of info and warning popups that are open now; an id is added just before showing and
	 * removed on dismiss or on a failed show, so the same id cannot stack two popups.
	 */
	private static Set<Integer> temporaryId = new HashSet<Integer>();
	/**
	 * FIFO of deferred requests; each dismiss polls at most one entry.
	 */
	private static Queue<RequestStructure> requestList = new LinkedList<RequestStructure>();
	/**
	 * True from a successful tracked showHint until its popup is dismissed; showSpecialHint and
	 * the info and warning popups never touch it.
	 */
	private static boolean showing = false;
	
	
	/**
	 * Filled once at class load. Trailing constructor arguments list related ids; for example,
	 * showing SHOW_MAP_HINT also marks 31, 32, 63 and 64 as displayed, and the car and walk mode
	 * hints mark each other.
	 */
	private static final Map<Integer, HintStructure> hintsMap;
	static {
		hintsMap = new HashMap<Integer, HintStructure>();
		
		// MAP_WINDOW
		hintsMap.put(SHOW_HINT_ROUTE_DIRECTION, 	
				new HintStructure(SHOW_HINT_ROUTE_DIRECTION, 						R.string.hint_route_direction_title, 				R.string.hint_route_direction_description	));	
		hintsMap.put(SHOW_HINT_ROUTE_ACTIVATED, 	
				new HintStructure(SHOW_HINT_ROUTE_ACTIVATED, 						R.string.hint_route_activated_title, 				R.string.hint_route_activated_description	));	
		
		// SHARE
		hintsMap.put(SHOW_HINT_SHARE, 	
				new HintStructure(SHOW_HINT_SHARE, 						R.string.hint_share_title, 							R.string.hint_share_description				));	
		
		// PROGRAM_MODE_HINT_TOOLBAR
		hintsMap.put(SHOW_PROGRAM_MODE_HINT, 
				new HintStructure(SHOW_PROGRAM_MODE_HINT, 						R.string.hint_program_modes_title, 					R.string.hint_program_modes							));
		
		// FILTER
		hintsMap.put(SHOW_PROGRAM_FILTER_HINT, 
				new HintStructure(SHOW_PROGRAM_FILTER_HINT, 					R.string.hint_filter_title, 						R.string.hint_filter									));

		// POINT_CRITERIA_HINT
		hintsMap.put(SHOW_POINT_CRITERIA_HINT, 
				new HintStructure(SHOW_POINT_CRITERIA_HINT, 					R.string.hint_points_criteria_long_title, 			R.string.hint_points_criteria_long, 	SHOW_MAP_HINT, SHOW_PROGRAM_LABEL_HINT));	
		
		// PROGRAM_LABEL_HINT
		hintsMap.put(SHOW_PROGRAM_LABEL_HINT, 
				new HintStructure(SHOW_PROGRAM_LABEL_HINT, 						R.string.hint_program_bar_title, 					R.string.hint_program_bar, 				SHOW_POINT_CRITERIA_HINT, SHOW_MAP_HINT));	
		
		// MODE_HINT_TOOLBAR
		hintsMap.put(SHOW_WORK_MODES_HINT, 
				new HintStructure(SHOW_WORK_MODES_HINT, 						R.string.hint_work_modes_title, 					R.string.hint_work_modes, 				SHOW_HINT_CAR_MODE_DETECTED, SHOW_HINT_WALK_MODE_DETECTED));	
		
		// PLACES_LIST_HINT_TOOLBAR
		hintsMap.put(SHOW_PLACES_LIST_HINT, 
				new HintStructure(SHOW_PLACES_LIST_HINT, 						R.string.hint_places_list_title, 					R.string.hint_places_list							));	
		
		// BUTTON_LONG_CLICK_HINT
		hintsMap.put(SHOW_BUTTON_LONG_CLICK_HINT, 
				new HintStructure(SHOW_BUTTON_LONG_CLICK_HINT, 					R.string.hint_button_long_click_title, 				R.string.hint_button_long_click						));	
		
		// MAP_HINT
		hintsMap.put(SHOW_MAP_HINT, 
				new HintStructure(SHOW_MAP_HINT, 								R.string.hint_map_title, 							R.string.hint_map, 									SHOW_POINT_CRITERIA_HINT, SHOW_PROGRAM_LABEL_HINT, SHOW_HINT_CAR_MODE_DETECTED, SHOW_HINT_WALK_MODE_DETECTED));	

		// PAUSE_HINT
		hintsMap.put(SHOW_PAUSE_HINT, 
				new HintStructure(SHOW_PAUSE_HINT, 								R.string.hint_pause_title, 							R.string.hint_pause													));	

		// MAP_MENU_HINT
		hintsMap.put(SHOW_MAP_MENU_HINT, 
				new HintStructure(SHOW_MAP_MENU_HINT, 							R.string.hint_menu_title, 							R.string.hint_menu													));	

		// MAIN_MENU_HINT
		hintsMap.put(SHOW_MAIN_MENU_HINT, 
				new HintStructure(SHOW_MAIN_MENU_HINT, 							R.string.hint_menu_title, 							R.string.hint_menu													));	

		// DOWNLOAD_HINT
		hintsMap.put(SHOW_DOWNLOAD_HINT, 
				new HintStructure(SHOW_DOWNLOAD_HINT, 							R.string.hint_download_title, 						R.string.hint_download								));	

		// NO_MAP_HINT
		hintsMap.put(SHOW_NO_MAP_HINT, 
				new HintStructure(SHOW_NO_MAP_HINT, 							R.string.hint_no_map_title, 						R.string.hint_no_map								));	

		// NO_MAP_ON_MAP_HINT
		hintsMap.put(SHOW_NO_MAP_ON_MAP_HINT, 
				new HintStructure(SHOW_NO_MAP_ON_MAP_HINT, 						R.string.hint_no_map_no_map_title, 					R.string.hint_no_map_no_map							));	

		// MAP_DOWNLOAD_IN_PROGRESS_HINT
		hintsMap.put(SHOW_MAP_DOWNLOAD_IN_PROGRESS_HINT, 
				new HintStructure(SHOW_MAP_DOWNLOAD_IN_PROGRESS_HINT, 			R.string.hint_loading_in_progress_title, 				R.string.hint_loading_map_in_progress						));	

		// PACKAGE_DOWNLOAD_IN_PROGRESS_HINT
		hintsMap.put(SHOW_PACAKGE_DOWNLOAD_IN_PROGRESS_HINT, 
				new HintStructure(SHOW_PACAKGE_DOWNLOAD_IN_PROGRESS_HINT, 		R.string.hint_loading_in_progress_title, 			R.string.hint_loading_package_in_progress					));	

		// MAP_PACKAGE_DOWNLOAD_IN_PROGRESS_HINT
		hintsMap.put(SHOW_MAP_PACAKGE_DOWNLOAD_IN_PROGRESS_HINT, 
				new HintStructure(SHOW_MAP_PACAKGE_DOWNLOAD_IN_PROGRESS_HINT, 	R.string.hint_download_later_title, 	R.string.hint_loading_package_and_map_in_progress			));	

		// SHOW_DOWNLOAD_LATER_HINT
		hintsMap.put(SHOW_DOWNLOAD_LATER_HINT, 
				new HintStructure(SHOW_DOWNLOAD_LATER_HINT, 					R.string.hint_download_later_title, 	R.string.hint_download_later										));	

		// SHOW_INSTALL_HINT
		hintsMap.put(SHOW_INSTALL_HINT, 
				new HintStructure(SHOW_INSTALL_HINT, 							R.string.hint_installation_title, 					R.string.hint_installation											));	

		// SHOW_UPGRADE_HINT
		hintsMap.put(SHOW_UPGRADE_HINT, 
				new HintStructure(SHOW_UPGRADE_HINT, 							R.string.hint_upgrade_title, 						R.string.hint_upgrade												));	

		// SHOW_MAP_INSTALL_HINT
		hintsMap.put(SHOW_MAP_INSTALL_HINT, 
				new HintStructure(SHOW_MAP_INSTALL_HINT, 						R.string.hint_map_install_title, 					R.string.hint_map_install											));	

		// SHOW_AUTO_UPGRADE_HINT
		hintsMap.put(SHOW_AUTO_UPGRADE_HINT, 
				new HintStructure(SHOW_AUTO_UPGRADE_HINT, 						R.string.hint_allow_upgrade_title, 					R.string.hint_allow_upgrade											));	

		// SHOW_MOBILE_DOWNLOAD_HINT
		hintsMap.put(SHOW_MOBILE_DOWNLOAD_HINT, 
				new HintStructure(SHOW_MOBILE_DOWNLOAD_HINT, 					R.string.hint_mobile_download_title, 				R.string.hint_mobile_download										));	

		// SHOW_COMPASS_CALIBRATION
		hintsMap.put(SHOW_COMPASS_CALIBRATION, 
				new HintStructure(SHOW_COMPASS_CALIBRATION, 					R.string.hint_compass_calibration_title, 			R.string.hint_compass_calibration									));	

		// SHOW_INSTALL_DIALOG_HINT
		hintsMap.put(SHOW_INSTALL_DIALOG_HINT, 
				new HintStructure(SHOW_INSTALL_DIALOG_HINT, 					R.string.hint_installation_postpon_title, 			R.string.hint_installation_postpon									));	

		//SHOW_UPGRADE_FIND_HINT
		hintsMap.put(SHOW_UPGRADE_FIND_HINT, 
				new HintStructure(SHOW_UPGRADE_FIND_HINT, 						R.string.hint_upgrade_find_title, 					R.string.hint_upgrade_find											));	
		
		//SHOW_HINT_CONFIGURATION
		hintsMap.put(SHOW_HINT_CONFIGURATION, 
				new HintStructure(SHOW_HINT_CONFIGURATION, 						R.string.hint_configuration_info_title, 			R.string.hint_configuration_info									));	
		
		//SHOW_HINT_PROGRAM_SWITCH
		hintsMap.put(SHOW_HINT_PROGRAM_SWITCH, 
				new HintStructure(SHOW_HINT_PROGRAM_SWITCH, 						R.string.hint_program_switch_title, 			R.string.hint_program_switch									));
		
		//SHOW_HINT_CAR_MODE_DETECTED
		hintsMap.put(SHOW_HINT_CAR_MODE_DETECTED, 
				new HintStructure(SHOW_HINT_CAR_MODE_DETECTED, 						R.string.hint_car_mode_detected_title, 			R.string.hint_car_mode_detected, 		SHOW_HINT_WALK_MODE_DETECTED									));	
		//SHOW_HINT_WALK
		hintsMap.put(SHOW_HINT_WALK_MODE_DETECTED, 
				new HintStructure(SHOW_HINT_WALK_MODE_DETECTED, 						R.string.hint_walk_mode_detected_title, 			R.string.hint_walk_mode_detected, 		SHOW_HINT_CAR_MODE_DETECTED									));	
		
				
		//SHOW_HINT_LOCAL_PROGRAM
		hintsMap.put(SHOW_HINT_LOCAL_PROGRAM, 
				new HintStructure(SHOW_HINT_LOCAL_PROGRAM, 					R.string.hint_local_program_title, 						R.string.hint_local_program														));
		
		//SHOW_HINT_TRY_AR
		hintsMap.put(SHOW_HINT_TRY_AR, 
				new HintStructure(SHOW_HINT_TRY_AR, 					R.string.hint_ar_use_it_title, 						R.string.hint_ar_use_it														));

		//SHOW_HINT_AR
		hintsMap.put(SHOW_HINT_AR, 
				new HintStructure(SHOW_HINT_AR, 					R.string.hint_ar_title, 						R.string.hint_ar														));

		//SHOW_HINT NAVIGATION
		hintsMap.put(SHOW_HINT_NAVIGATION, 
				new HintStructure(SHOW_HINT_NAVIGATION, 			R.string.hint_navigation_title, 			R.string.hint_navigation_description));	
		
		//SHOW_HINT FAVORITES
		hintsMap.put(SHOW_HINT_FAVORITE, 
				new HintStructure(SHOW_HINT_FAVORITE, 				R.string.hint_favorites_title, 				R.string.hint_favorites_description));	
		
		//SHOW_HINT SWITCH MAP
		hintsMap.put(SHOW_HINT_SWITCH_MAP, 
				new HintStructure(SHOW_HINT_SWITCH_MAP, 			R.string.hint_map_layouts_title, 			R.string.hint_map_layouts_description));
	}

	/**
	 * Hints are on only when the stored hint type is exactly HintTypes.SHOW; any other stored
	 * value turns them off.
	 */
	public static boolean isActive() {
		return mobiTripContext.getHintTypes() == HintTypes.SHOW;
	}

	public static void setActive(boolean active) {
		// true stores SHOW and false stores NOT_AT_ALL, so isActive reads back the same boolean.
		mobiTripContext.setHintTypes(active ? HintTypes.SHOW : HintTypes.NOT_AT_ALL);
	}

	/**
	 * Plain in-memory counter with no bound; this class only exposes it and never reads it itself.
	 */
	private static int mapWindowHitCounter = 0;
	public static int getMapWindowHitCounter() {
		return mapWindowHitCounter;
	}
	
	public static void increaseMapWindowHitCounter() {
		mapWindowHitCounter++;
	}
	
	public static void resetMapWindowHitCounter() {
		mapWindowHitCounter = 0;
	}
	
	/**
	 * Set after the first isToDisplay call so the stored flags are loaded into hintsMap just once
	 * per process.
	 */
	private static boolean synched = false;
	/**
	 * Loads stored state on first use, then returns false for an unknown id, while hints are off,
	 * or when the entry is visible, already displayed this session, or marked never to show again.
	 */
	public static boolean isToDisplay(int hintId) {
		boolean result = true;
		
		if(!synched) {
			mobiTripContext.synch(hintsMap);
			synched = true;
		}
		
		HintStructure hintStructure = hintsMap.get(hintId);
		
		if(	hintStructure == null	|| 
			(!isActive())			||
			hintStructure == null	||
			hintStructure.isVisible()		|| 
			hintStructure.wasDisplayed()	|| 
			hintStructure.isNoMoreChecked()	) {
			result = false;
		}
		
		return result;
	}
	
	/**
	 * Same as the main overload without forcing; the action runs now or on dismiss.
	 */
	public static void showHint(final View view, final int hintId, final HintBalloonType type, Action action, Context context) {
		showHint(view, hintId, type, false, action, context);
	}
	
	/**
	 * No action and no forcing; the hint is skipped or queued if it cannot show now.
	 */
	public static void showHint(final View view, final int hintId, final HintBalloonType type, Context context) {
		showHint(view, hintId, type, false, null, context);
	}
	
	public static synchronized void showHint(final View view, final int hintId, final HintBalloonType type, boolean forceShow, Context context) {
		showHint(view, hintId, type, forceShow, null, context);
	}
	
	/**
	 * Shows a registry hint without the button, ignoring isActive and the never-again flag; it
	 * sets no flags, does not touch showing and does not save, so it can appear again on later
	 * calls.
	 */
	public static synchronized void showSpecialHint(final View view, final int hintId, final HintBalloonType type, Context context) {
		final HintStructure hintStructure = hintsMap.get(hintId);
		if(hintStructure != null	&&
				(!hintStructure.wasDisplayed()		&&
						!hintStructure.isVisible())) {
			
			final HintPopupWindow overlayView = new HintPopupWindow(type, mobiTripContext, context);
			overlayView.setButtonVisible(false);
			overlayView.update(hintStructure.getTitleId(), hintStructure.getTextId(), false, context);
			
			showAction(view, overlayView, type, context);
		}
	}
	
	public static boolean isShowing() {
		return showing;
	}

	/**
	 * Main path: the caller's action runs exactly when the hint is not shown, or later on dismiss
	 * when it is. With view null, hints off or isToDisplay false it runs right away. If a tracked
	 * hint is already open and forceShow is false, the request is queued and the action still runs
	 * now.
	 */
	public static synchronized void showHint(final View view, final int hintId, final HintBalloonType type, boolean forceShow, final Action action, Context context) {
		if(view != null && isActive()) {
			if(isToDisplay(hintId)) {
				final HintStructure hintStructure = hintsMap.get(hintId);
				if(hintStructure == null	||
				   		(!hintStructure.wasDisplayed()		&&
				   				!hintStructure.isVisible())) {
					// forceShow opens a second balloon over the current one; showing stays true
					// either way.
					if(!showing || forceShow) {
						final HintPopupWindow overlayView = new HintPopupWindow(type, mobiTripContext, context);
						overlayView.update(R.drawable.mobikhint, hintStructure.getTitleId(), hintStructure.getTextId(), false, context);

						// The listener does all cleanup, so dismissal by any route keeps the flags
						// and the queue in step.
						overlayView.setOnDismissListener(new OnDismissListener() {
							@Override
							public void onDismiss() {
								if(action != null) {
									action.doIt();
								}
								// Cleared before polling so the replayed request below is not
								// queued again behind this closed hint.
								showing = false;
								hintStructure.setVisible(false);
								// Copies the popup's own checkbox state; the timing rule below can
								// only raise it to true, never lower it.
								hintStructure.setNoMoreChecked(overlayView.isNoMoreChecked());

								// show the next queued hint, if any
								RequestStructure rs = requestList.poll();
								// A request whose view is no longer on screen is dropped, not put
								// back; later entries wait for the next dismiss.
								if(rs != null && rs.view != null && rs.view.isShown()) {
									showHint(rs.view, rs.hintId, rs.balloonType, false, rs.action, context);
								}
								
								// a hint that stayed open longer than two seconds counts as read
								if(overlayView.getShowTime() != null) {
									long showTimeSpan = System.currentTimeMillis() - overlayView.getShowTime();
									// Strictly greater than 2000 ms: a popup shown at t and
									// dismissed at t+2500 is marked never again, one dismissed at
									// exactly t+2000 is not.
									if(showTimeSpan > 2 * DateUtils.SECOND_IN_MILLIS) { 
										hintStructure.setNoMoreChecked(true);
									}
								}
								// Persists visible, the never-again flag and any replay changes
								// together.
								mobiTripContext.save(hintsMap);
							}
						});

						// Flags are set only after the popup really opened; if showAction failed
						// nothing is marked, so the hint may be tried again later.
						if(showAction(view, overlayView, type, context)) {
							showing = true;
							hintStructure.setWasDisplayed(true);
							// Related hints are marked displayed only, not never again, so
							// cleanDisplayed or the next session can bring them back.
							for(int rid : hintStructure.getRelated()) {
								HintStructure hs = hintsMap.get(rid);
								if(hs != null) {
									hs.setWasDisplayed(true);
								}
							}
							mobiTripContext.save(hintsMap);
						} else if(action != null) {
							action.doIt();
						}
					} else {
						// The queued copy keeps the original balloon type; forceShow is not kept,
						// so the replay always uses false.
						RequestStructure rs = new RequestStructure(view, hintId, type, null);
						// The action runs here right away, so the queued request is kept
						// without it and cannot run it a second time on replay.
						requestList.offer(rs);
						if(action != null) {
							action.doIt();
						}
					}
				}
			} else {
				if(action != null) {
					action.doIt();
				}
			}
		} else {
			if(action != null) {
				action.doIt();
			}
		}
	}

	/**
	 * Shorthand with no picture and no active link; the anchor must not be null since isShown is
	 * called on it.
	 */
	public static void dispayInfoHint(final int id, final View anchor, Drawable image, String title, String text, Context context) {
		dispayInfoHint(id, anchor, image, title, text, null, false, context);
	}
	
	/**
	 * Untracked center balloon built from a drawable and plain strings; it is skipped if the
	 * anchor is hidden or a popup with this id is already open.
	 */
	public static void dispayInfoHint(final int id, final View anchor, Drawable image, String title, String text, Drawable picture, boolean activeLink, Context context) {
		if(anchor.isShown() && !temporaryId.contains(id)) {
			final HintPopupWindow overlayView = new HintPopupWindow(HintBalloonType.CENTER, false, mobiTripContext, context);
			overlayView.update(image, title, text, picture, activeLink);
			overlayView.setOnDismissListener(new OnDismissListener() {
				@Override
				public void onDismiss() {
					temporaryId.remove(id);
				}
			});
			// Added before showing so the id is already blocked if a second call arrives during
			// showAction; removed again below if the show failed.
			temporaryId.add(id);
			if(!showAction(anchor, overlayView, HintBalloonType.CENTER, context)) {
				temporaryId.remove(id);
			}
		}	
	}
	
	/**
	 * Same as above but from resource ids, and a null anchor is skipped instead of dereferenced.
	 */
	public static void dispayInfoHint(final int id, final View anchor, Integer imageId, Integer titleRes, Integer textRes, Context context) {
		if(anchor != null && anchor.isShown() && !temporaryId.contains(id)) {
			final HintPopupWindow overlayView = new HintPopupWindow(HintBalloonType.CENTER, false, mobiTripContext, context);
			overlayView.update(imageId, titleRes, textRes, false, context);
			overlayView.setOnDismissListener(new OnDismissListener() {
				@Override
				public void onDismiss() {
					temporaryId.remove(id);
				}
			});
			temporaryId.add(id);
			if(!showAction(anchor, overlayView, HintBalloonType.CENTER, context)) {
				temporaryId.remove(id);
			}
		}	
	}

	/**
	 * Center balloon with the warning mark icon and the same per-id duplicate guard; the anchor
	 * must not be null.
	 */
	public static void dispayWarningHint(final int id, final View anchor, int titleRes, int textRes, Context context) {
			if(anchor.isShown()) {
			final HintPopupWindow overlayView = new HintPopupWindow(HintBalloonType.CENTER, false, mobiTripContext, context);
			if(!temporaryId.contains(id)) {
				overlayView.update(R.drawable.warningmark, titleRes, textRes, false, context);
				overlayView.setOnDismissListener(new OnDismissListener() {
					@Override
					public void onDismiss() {
						temporaryId.remove(id);
					}
				});
				temporaryId.add(id);
				if(!showAction(anchor, overlayView, HintBalloonType.CENTER, context)) {
					temporaryId.remove(id);
				}
			}
		}			
	}

	/**
	 * Returns true only when the popup actually opened. The show time it records is what the
	 * two-second rule in showHint measures, and any exception from showing is logged and turned
	 * into false so callers can undo their bookkeeping.
	 */
	private static boolean showAction(View anchor, final HintPopupWindow hintBalloonView, HintBalloonType balloonType, Context context) {
		boolean shown = false;
		if (anchor != null && anchor.isShown()) {
			try {
				hintBalloonView.showLikeQuickAction(anchor, balloonType);
				hintBalloonView.setShowTime(System.currentTimeMillis());
				curretHintBalloonView = hintBalloonView;
				shown = true;
			} catch(Exception e) {
				MTLog.e(AppUtils.getTag(HintManager.class), "Unexpecged error", e);
			}
		}
		return shown;
	}
	
	/**
	 * Clears the session flags only; never-again choices stay, and nothing is saved, so the stored
	 * state still holds the old flags until the next save.
	 */
	public static void cleanDisplayed() {
		for (HintStructure hint : hintsMap.values()) {
			hint.setWasDisplayed(false);
			hint.setVisible(false);
		}
	}
	
	/**
	 * Marks every hint never again and displayed, then saves, so isToDisplay returns false for all
	 * of them until reset.
	 */
	public static void switchAllOff() {
		for (HintStructure hint : hintsMap.values()) {
			hint.setNoMoreChecked(true);
			hint.setWasDisplayed(true);
			hint.setVisible(false);
		}
		mobiTripContext.save(hintsMap);
	}

	/**
	 * Clears all three flags on every entry and saves, so each hint can show once more.
	 */
	public static void reset() {
		for (HintStructure hint : hintsMap.values()) {
			hint.setNoMoreChecked(false);
			hint.setWasDisplayed(false);
			hint.setVisible(false);
		}
		mobiTripContext.save(hintsMap);
	}

	/**
	 * Affects only the most recent popup; a dismiss runs its listener, so a tracked hint also
	 * clears showing and may replay a queued request.
	 */
	public static void closeHintDialog() {
		if (curretHintBalloonView != null){
		curretHintBalloonView.dismiss();
		}
	}
}
