/*
 * Keeps the map and AR views in step with the place, route and event data of the active program
 * mode and of the programs near the shown area. Context property changes arrive through
 * onPropertyUpdate, and fired actions through onActionExecution. GPS and compass changes are
 * batched into an EventBuffer that redraws the position on a fixed delay on the activity's
 * handler. refreshPoints works out the visible box, refreshes program polygons, rebuilds the
 * DataReceiver set keyed by SimpleProgramMode and asks each receiver to load places; results
 * return through the callback methods into mapDataContainer and the map or AR provider. Single
 * cached DAOs for places, events and routes are reopened when a different mode is requested, and
 * stopManager closes them.
 */
package com.valralor.mobitrip;

import static com.valralor.mobitrip.location.FrontPlaceView.FrontMode.AZIMUTH;
import static com.valralor.mobitrip.location.FrontPlaceView.FrontMode.ROUTE;
import static com.valralor.mobitrip.location.FrontPlaceView.FrontMode.WAY_POINT;
import static com.valralor.mobitrip.location.FrontPlaceView.FrontMode.ZOOM;
import static com.valralor.mobitrip.maps.MapUtils.locationToWgsPoint;
import static com.valralor.mobitrip.maps.MapUtils.toWgsPoint;
import static com.valralor.mobitrip.preferences.MobiTripContext.ACTIVE_PLACE_MODE_UPDATED;
import static com.valralor.mobitrip.preferences.MobiTripContext.CENTER_ON_GPS_POSITION;
import static com.valralor.mobitrip.preferences.MobiTripContext.GPS_ACTIVATED;
import static com.valralor.mobitrip.preferences.MobiTripContext.INSTALL_PROCESS_FINISHED;
import static com.valralor.mobitrip.preferences.MobiTripContext.OPEN_ADDRESSES_LOCATION_FROM_MENU;
import static com.valralor.mobitrip.preferences.MobiTripContext.OPEN_ADDRESSES_LOCATION_LIST_FILTERED_ACTION;
import static com.valralor.mobitrip.preferences.MobiTripContext.OPEN_FAVORITE_LIST_ACTION;
import static com.valralor.mobitrip.preferences.MobiTripContext.OPEN_NAVIGATION;
import static com.valralor.mobitrip.preferences.MobiTripContext.OPEN_PLACE_FIND_ALL_ACTION;
import static com.valralor.mobitrip.preferences.MobiTripContext.OPEN_PLACE_LIST_FILTERED_ACTION;
import static com.valralor.mobitrip.preferences.MobiTripContext.OPEN_PLACE_TAG_LIST;
import static com.valralor.mobitrip.preferences.MobiTripContext.OPEN_ROUTE_DIALOG_FROM_MODES_VIEW;
import static com.valralor.mobitrip.preferences.MobiTripContext.REQUEST_ACTIVE_PLACE_MODE_UPDATE;
import static com.valralor.mobitrip.preferences.MobiTripContext.REQUEST_ACTIVE_PLACE_MODE_UPDATE_SILENTLY;
import static com.valralor.mobitrip.preferences.MobiTripContext.REQUEST_MAP_REFRESH;
import static com.valralor.mobitrip.preferences.MobiTripContext.SWITCH_TO_CONTROL_MODE_FILTER;
import static com.valralor.mobitrip.preferences.MobiTripContext.SWITCH_TO_CONTROL_MODE_LIST;
import static com.valralor.mobitrip.preferences.MobiTripContext.SWITCH_TO_MAP;
import static com.valralor.mobitrip.preferences.PlacesPreferences.RELOAD_PLACES;
import static com.valralor.mobitrip.programs.ProgramLocationDetails.ProgramLocationType.MAP_PROGRAM;
import static com.valralor.mobitrip.programs.ProgramLocationDetails.ProgramLocationType.REGULAR_PROGRAM;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.util.Pair;
import android.view.View;

import com.nutiteq.components.MapPos;
import com.nutiteq.components.Polygon;
import com.nutiteq.components.WgsBoundingBox;
import com.nutiteq.components.WgsPoint;
import com.valralor.mobitrip.MobiTripActivity.OpenedView;
import com.valralor.mobitrip.address.AddressLocation;
import com.valralor.mobitrip.address.AddressLocationDialog;
import com.valralor.mobitrip.address.AddressLocationDialog.AddressLocationDialogType;
import com.valralor.mobitrip.address.AddressManager;
import com.valralor.mobitrip.agumentyreality.ARProvider;
import com.valralor.mobitrip.commons.map.MapLink;
import com.valralor.mobitrip.hint.HintManager;
import com.valralor.mobitrip.hint.HintPopupWindow;
import com.valralor.mobitrip.info.InformationManager;
import com.valralor.mobitrip.info.InformationManager.DialogType;
import com.valralor.mobitrip.loading.dialogs.DataDownloadDialog;
import com.valralor.mobitrip.location.LocationStatus;
import com.valralor.mobitrip.maps.MapEventHandler;
import com.valralor.mobitrip.maps.MapProvider;
import com.valralor.mobitrip.maps.MapUtils;
import com.valralor.mobitrip.maps.OnlineMapSource;
import com.valralor.mobitrip.network.NetStatusChecker;
import com.valralor.mobitrip.places.GroupType;
import com.valralor.mobitrip.places.MTEvent;
import com.valralor.mobitrip.places.MTPlace;
import com.valralor.mobitrip.places.MapPlaceListener;
import com.valralor.mobitrip.places.PlaceDAO;
import com.valralor.mobitrip.places.PlaceDistributor;
import com.valralor.mobitrip.preferences.ActionListener;
import com.valralor.mobitrip.preferences.CentnerType;
import com.valralor.mobitrip.preferences.ConfigurationListener;
import com.valralor.mobitrip.preferences.DirectionMode;
import com.valralor.mobitrip.preferences.MapMode;
import com.valralor.mobitrip.preferences.MobiTripContext;
import com.valralor.mobitrip.preferences.PlacesPreferences;
import com.valralor.mobitrip.preferences.ProgramSwitchMode;
import com.valralor.mobitrip.preferences.TrackMode;
import com.valralor.mobitrip.preferences.WorkMode;
import com.valralor.mobitrip.programs.Program;
import com.valralor.mobitrip.programs.ProgramLocationDetails;
import com.valralor.mobitrip.programs.ProgramMode;
import com.valralor.mobitrip.programs.ProgramModeLauncher;
import com.valralor.mobitrip.programs.ProgramModeType;
import com.valralor.mobitrip.programs.ProgramModesManager;
import com.valralor.mobitrip.programs.ProgramType;
import com.valralor.mobitrip.programs.SimpleProgramMode;
import com.valralor.mobitrip.routes.MTRoute;
import com.valralor.mobitrip.routes.MTRouteDisplayType;
import com.valralor.mobitrip.routes.MTRouteManager;
import com.valralor.mobitrip.routes.MTRouteWayPoint;
import com.valralor.mobitrip.routes.MTRouteWayPointTrackingStatus;
import com.valralor.mobitrip.routes.MTRoutesDialog;
import com.valralor.mobitrip.routes.MTTraceDirection;
import com.valralor.mobitrip.routes.MTWayPointReachPopup;
import com.valralor.mobitrip.ui.EnumSwitchDialog;
import com.valralor.mobitrip.ui.UiUtils;
import com.valralor.mobitrip.utils.Action;
import com.valralor.mobitrip.utils.ActionDouble;
import com.valralor.mobitrip.utils.ActionDrawable;
import com.valralor.mobitrip.utils.ActionSingle;
import com.valralor.mobitrip.utils.AppUtils;
import com.valralor.mobitrip.utils.Language;
import com.valralor.mobitrip.utils.Objects;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Class responsible for managing data(points) and coordination between map/AR and their behavior.
 * Maintaining point visibility on map /AR layers. Coordination between executing actions between map/AR and program context.
 * 
 */
public class DataDisplayManager implements MapEventHandler, ActionListener, ConfigurationListener, DataReciverCallback {
	public static final int ACTIVE_MOVE_LEVEL = 8;
	/**
	 * Zoom used when download mode first centres the map on a program.
	 * switchActiveProgramAfterMapMoveOrZoom only searches for programs under the map centre when
	 * the zoom is above this value.
	 */
	private static final int DOWNLOAD_LEVEL = 8;
	/**
	 * Program polygons are drawn only at zoom values up to and including this one. At 10
	 * updateProgramList draws them; at 11 it removes all polygons and programs from the map.
	 */
	public static final int POLYGONS_LEVEL = 10;

	/**
	 * Set by registerARProvider. It receives places instead of the map provider while the work
	 * mode is AR.
	 */
	private ARProvider arProvider;
	/**
	 * Holds one receiver per loaded program mode: the active mode, the shared favorite mode, and
	 * the active place mode of each program stored as close by. updateDataReciver rebuilds it and
	 * stopManager empties it.
	 */
	private Map<SimpleProgramMode, DataReceiver> dataReceivers = new HashMap<SimpleProgramMode, DataReceiver>();
	/**
	 * Assigned from registerMapProvider and cleared by deregisterListener. It is null before
	 * registration, which is why many methods check it before use.
	 */
	private MapPlaceListener mapProvider;
	/**
	 * Holds the places, routes and close programs currently loaded. Several methods use it to tell
	 * whether a place already belongs to the loaded data before adding or removing it from the
	 * map.
	 */
	private MapDataContainer mapDataContainer;

	private final MobiTripContext mobiTripContext;
	private final PlacesPreferences placesPreferences;
	/**
	 * A separate preferences instance used only by the favorite receiver and favorite list, so
	 * favorite filtering does not follow placesPreferences.
	 */
	private final PlacesPreferences favoritePlacesPreferences;

	private Context context;
	private EventBuffer eventBuffer;
	/**
	 * Milliseconds between EventBuffer runs, which allows at most five position redraws per
	 * second.
	 */
	private static final int LOCATION_UPDATER_DELAY = 200;
	/**
	 * lastBox and lastZoom record the extended box and zoom of the last load. They are compared
	 * with the new ones to skip non-forced reloads; -1 means nothing has loaded yet.
	 */
	private WgsBoundingBox lastBox = null;
	private int lastZoom = -1;
	/**
	 * True until a load starts, and set again when stopPlacesProcessing interrupts a working
	 * receiver. While it is true, a non-forced refresh reloads even if the box has not changed
	 * enough.
	 */
	private volatile boolean loadingStopped = true;
	/**
	 * While true, refreshPoints does nothing and the map shows only the program polygons passed to
	 * activateDownloadMode.
	 */
	private boolean downloadMode = false;
	private InformationManager informationManager;
	private MTRoutesDialog routeDialog;
	private ProgramMode prevProgramMode = null;
	private DataDownloadDialog downloadDialog;
	private AddressManager addressManager;
	private AddressLocationDialog addressLocationDialog;
	/**
	 * Route DAO cached by checkAndReloadRouteManager. It is replaced whenever a different program
	 * mode is asked for and closed by stopManager.
	 */
	private MTRouteManager lastMobiRouteManager;
	/**
	 * DAO for the EVENT mode of the program last queried for events.
	 * checkAndReloadEventPlaceManager keeps it.
	 */
	private PlaceDAO lastEventPlaceManager = null;

	/**
	 * Loading state per receiver mode: false while a receiver is loading, true after its
	 * loadingEnd. loadingEnd reads it to decide whether the progress indicator stays visible.
	 */
	Map<SimpleProgramMode, Boolean> reciversLoadingEndStatus = new ConcurrentHashMap<SimpleProgramMode, Boolean>();

	private MTWayPointReachPopup wayPointPopupMonit;
	/**
	 * The way point whose reach was last announced. It stops a second popup for the same point and
	 * ends the repeated re-activation at the end of a route. activateRoute resets it to null.
	 */
	private MTRouteWayPoint lastNotifiedRouteWayPoint = null;
	/**
	 * The work mode seen at the previous WORK_MODE update, so that a change into or out of AR can
	 * be detected.
	 */
	private WorkMode currentWorkMode;
	/**
	 * Place DAO shared by every place query. It is switched between modes by
	 * checkAndReloadPlaceManager and is read and replaced only while holding this object's
	 * monitor.
	 */
	private PlaceDAO lastPlaceManager = null;
	/**
	 * Fixed key: program "common", MAP_AND_FAVORITE type and the local language. updateDataReciver
	 * always keeps a receiver under it.
	 */
	private SimpleProgramMode favoriteSimpleProgramMode;
	/**
	 * Vibration length in milliseconds used on way point changes and reach notifications.
	 */
	private static final int WAYPOINT_CHANGE_VIBRATE_TIME = 300;

	/**
	 * Coalesces position and direction changes. Property callbacks only set flags, and run
	 * consumes them on the activity handler every LOCATION_UPDATER_DELAY milliseconds while
	 * working, so bursts of sensor updates cost at most one updatePosition per tick.
	 */
	private class EventBuffer implements Runnable {
		private volatile boolean gpsUpdated;
		private volatile boolean directionUpdated;
		private volatile boolean working = false;

		@Override
		public void run() {
			// Both flags are passed to a single updatePosition call and cleared only after it
			// returns.
			if (gpsUpdated || directionUpdated) {
				updatePosition(gpsUpdated, directionUpdated);
				this.gpsUpdated = false;
				this.directionUpdated = false;
			}
			if (working) {
				// Removing pending posts of this runnable before posting again keeps a single
				// scheduled chain.
				MobiTripActivity.getPropertyHandler().removeCallbacks(this);
				MobiTripActivity.getPropertyHandler().postDelayed(this, LOCATION_UPDATER_DELAY);
			}
		}

		public void gpsUpdatedAndDirection() {
			gpsUpdated = true;
			directionUpdated = true;
		}

		public void gpsUpdated() {
			gpsUpdated = true;
		}

		public void directionUpdated() {
			directionUpdated = true;
		}

		/**
		 * Clearing the flag does not cancel a post already queued. That post runs once more and
		 * then does not reschedule.
		 */
		public void stopWork() {
			this.working = false;
		}

		/**
		 * The guard prevents a second posting chain when startWork is called while already
		 * working, for example from activateMap after startManager.
		 */
		public void startWork() {
			if (!working) {
				this.working = true;
				MobiTripActivity.getPropertyHandler().postDelayed(this, LOCATION_UPDATER_DELAY);
			}
		}
	}

	/**
	 * Builds the dialogs and managers this object owns. The map and AR providers are attached
	 * later through registerMapProvider and registerARProvider.
	 */
	public DataDisplayManager(DataDownloadDialog downloadDialog, PlaceDistributor placeDistributor, PlacesPreferences placesPreferences, NetStatusChecker netStatusChecker, MobiTripContext mobiTripContext, MapDataContainer mapDataContainer, Context context) {
		this.mapDataContainer = mapDataContainer;
		this.placesPreferences = placesPreferences;
		this.downloadDialog = downloadDialog;
		this.favoritePlacesPreferences = new PlacesPreferences();
		this.mobiTripContext = mobiTripContext;
		this.context = context;
		this.eventBuffer = new EventBuffer();
		wayPointPopupMonit = new MTWayPointReachPopup(mobiTripContext, context);
		routeDialog = new MTRoutesDialog(this, netStatusChecker, mobiTripContext, context);
		addressManager = new AddressManager(mobiTripContext, context);
		addressLocationDialog = new AddressLocationDialog(addressManager, context);
		this.informationManager = new InformationManager(this, placeDistributor, netStatusChecker, mobiTripContext, context);
		// Built once, so every lookup of the favorite receiver uses an equal key.
		favoriteSimpleProgramMode = new SimpleProgramMode("common", ProgramModeType.MAP_AND_FAVORITE.getId(), Language.getLocalLanguage().getId());
	}

	public void hideAllInformationDialogs() {
		if (informationManager != null) {
			informationManager.hideDialogs(InformationManager.DialogType.NONE);
		}
	}

	/**
	 * Order matters here. stopManager closes every receiver and DAO, clears the map and stops the
	 * buffer, so startWork must come after it. The receivers are then rebuilt, the stored data is
	 * cleared, and both update flags are raised so the first tick redraws position and direction.
	 */
	public void startManager() {
		stopManager(true);
		eventBuffer.startWork();
		updateDataReciver();
		clearBuffersAll();
		eventBuffer.gpsUpdatedAndDirection();
	}

	/**
	 * Picks the current language programs whose polygon lies in the area. It draws them as
	 * polygons when zoom allows and stores the non-MAP ones as close programs, which
	 * updateDataReciver later turns into receivers. It is synchronized with the other users of
	 * shared state.
	 */
	private synchronized void updateProgramList(WgsBoundingBox area, boolean reload) {
		// Loading states are cleared even when the method returns early. refreshPoints marks the
		// receivers pending again right afterwards.
		reciversLoadingEndStatus.clear();
		if (mapProvider == null || area == null) {
			return;
		}
		if (reload) {
			mapProvider.removeAllPolygons();
			mapProvider.removeAllPrograms();
		}
		// A SPECIAL active mode shows no program polygons at all.
		if (mobiTripContext.getActivePlaceMode() != null && mobiTripContext.getActivePlaceMode().getMainModeType() == ProgramType.SPECIAL) {
			mapProvider.removeAllPolygons();
			mapProvider.removeAllPrograms();
			return;
		}

		final List<Program> toAdd = new ArrayList<Program>();
		// Without an active mode toAdd stays empty, so nothing is drawn and the stored close
		// programs end up cleared.
		if (mobiTripContext.getActivePlaceMode() != null) {
			final List<Program> currentLanguagePrograms = ProgramModesManager.getProgramModesManager(mobiTripContext, context).getCurrentLanguageProgramsFromCache();
			for (final Program program : currentLanguagePrograms) {
				if (program != null) {
					if (program.getLocationDetails().isPolygonDefined() && program.getLocationDetails().getPolygon().isInBox(area)) {
						toAdd.add(program);
					}
				}
			}
		}
		final List<ProgramLocationDetails> toPolygons = new ArrayList<ProgramLocationDetails>();
		final Map<String, Program> programsMap = new HashMap<String, Program>();
		for (final Program program : toAdd) {
			if (program.getProgramType() == ProgramType.SPECIAL) {
				continue;
			}
			// MAP programs are drawn but not stored as close programs, so they never get a
			// DataReceiver. They are drawn in MAP_PROGRAM mode rather than REGULAR_PROGRAM.
			if (program.getProgramType() != ProgramType.MAP) {
				programsMap.put(program.getId(), program);
			}
			final ProgramLocationDetails locationDetails = program.getLocationDetails();
			if (program.getProgramType() == ProgramType.MAP) {
				locationDetails.setLocationDrawMode(MAP_PROGRAM);
			} else {
				locationDetails.setLocationDrawMode(REGULAR_PROGRAM);
			}
			toPolygons.add(locationDetails);
		}
		// Example: with zoom 9 the collected locations are added; with zoom 12 all polygons and
		// programs are removed, although the close programs are still stored below.
		if (mobiTripContext.getZoomValue() <= POLYGONS_LEVEL) {
			mapProvider.addLocations(toPolygons);
		} else {
			mapProvider.removeAllPolygons();
			mapProvider.removeAllPrograms();
		}
		// Clearing before storing drops programs that have left the area, so updateDataReciver
		// closes their receivers.
		mapDataContainer.clearStoredProgramsInClose();
		mapDataContainer.storeProgramsInClose(programsMap);
	}

	/**
	 * Releases everything this object holds: it stops the dialogs, closes every receiver and
	 * cached DAO, stops the event buffer and clears the map. hideDialogs is passed on to the
	 * information manager.
	 */
	public void stopManager(boolean hideDialogs) {
		if (informationManager != null) {
			informationManager.stop(hideDialogs);
		}
		if (routeDialog != null) {
			routeDialog.stop();
		}
		for (final DataReceiver dataReceiver : dataReceivers.values()) {
			dataReceiver.stopAndCloseDb();
		}
		dataReceivers.clear();
		if (lastEventPlaceManager != null) {
			lastEventPlaceManager.closeDb();
			lastEventPlaceManager = null;
		}
		// lastPlaceManager is closed under the monitor because background tasks use it inside
		// synchronized blocks on this object.
		synchronized (this) {
			if (lastPlaceManager != null) {
				lastPlaceManager.closeDb();
				lastPlaceManager = null;
			}
		}
		if (lastMobiRouteManager != null) {
			lastMobiRouteManager.closeDb();
			lastMobiRouteManager = null;
		}
		if (eventBuffer != null) {
			eventBuffer.stopWork();
		}
		if (mapProvider != null) {
			mapProvider.removeAll();
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	public void onActionExecution(int actionName, Object... parameters) {
		if (MobiTripContext.MAP_IN_MOVE.equals(actionName)) {
			// A map move interrupts running loads. refreshPoints starts a new one after the move.
			stopPlacesProcessing();
		} else if (RELOAD_PLACES.equals(actionName)) {
			// Forces a reload, clears stored data first and reloads the tag cache.
			refreshPoints(true, true, true);
		} else if (OPEN_PLACE_FIND_ALL_ACTION.equals(actionName)) {
			showFindDialog();
		} else if (OPEN_PLACE_LIST_FILTERED_ACTION.equals(actionName)) {
			// Parameter 0 is an optional PlacesPreferences, 1 the apply action and 2 the back
			// action. Each stays null when it is absent or of another type.
			PlacesPreferences injectedPlacesPreferences = null;
			if (parameters != null && parameters.length > 0 && parameters[0] != null && parameters[0] instanceof PlacesPreferences) {
				injectedPlacesPreferences = (PlacesPreferences) parameters[0];
			}
			Action applyAction = null;
			if (parameters != null && parameters.length > 1 && parameters[1] != null && parameters[1] instanceof Action) {
				applyAction = (Action) parameters[1];
			}

			Action backAction = null;
			if (parameters != null && parameters.length > 2 && parameters[2] != null && parameters[2] instanceof Action) {
				backAction = (Action) parameters[2];
			}
			showListByCriteriaFindDialog(injectedPlacesPreferences, applyAction, backAction);
		} else if (OPEN_ADDRESSES_LOCATION_LIST_FILTERED_ACTION.equals(actionName)) {
			// Both the dialog type and the choose callback must be present, otherwise nothing
			// opens.
			if (parameters.length > 1 && parameters[0] instanceof AddressLocationDialogType && parameters[1] instanceof ActionSingle<?>) {
				openAddressesLocationList((AddressLocationDialogType) parameters[0], (ActionSingle<AddressLocation>) parameters[1]);
			}
		} else if (OPEN_ADDRESSES_LOCATION_FROM_MENU.equals(actionName)) {
			openAddressLocationDialogFromMenu();
		} else if (OPEN_FAVORITE_LIST_ACTION.equals(actionName)) {
			showListByFavoriteDialog();
		} else if (CENTER_ON_GPS_POSITION.equals(actionName)) {
			centerOnGPSLocation(true);
		} else if (OPEN_PLACE_TAG_LIST.equals(actionName)) {
			if (parameters.length > 0 && parameters[0] instanceof Integer) {
				showListByTagDialog((Integer) parameters[0]);
			}
		} else if (OPEN_ROUTE_DIALOG_FROM_MODES_VIEW.equals(actionName)) {
			// Parameter 0 carries the program mode whose routes are listed.
			if (parameters.length > 0) {
				final SimpleProgramMode simpleProgramMode = (SimpleProgramMode) parameters[0];
				openRouteListDialog(simpleProgramMode);
			}
		} else if (GPS_ACTIVATED.equals(actionName)) {
			gpsActivated();
		} else if (ACTIVE_PLACE_MODE_UPDATED.equals(actionName)) {
			// After a program mode change, MAP programs get a zoom level that has map tiles.
			setInitZoomLevel();
		} else if (INSTALL_PROCESS_FINISHED.equals(actionName)) {
			reloadAllRoutesMnagers();
		}
	}

	/**
	 * Choosing an address moves the map to it at the zoom of its location level. A null choice
	 * leaves the map where it is.
	 */
	private void openAddressLocationDialogFromMenu() {
		openAddressesLocationList(AddressLocationDialogType.FROM_MAPA, new ActionSingle<AddressLocation>() {

			@Override
			public void doIt(final AddressLocation addressLocation) {
				if (addressLocation != null) {
					mobiTripContext.setMapPosition(toWgsPoint(addressLocation.getLocation()), addressLocation.getLocationLevel().getZoomLevel());
				}
			}
		});
	}

	/**
	 * Only route managers whose cache is already loaded reload from the database. The others load
	 * when first used.
	 */
	private void reloadAllRoutesMnagers() {
		for (final DataReceiver dataReceiver : dataReceivers.values()) {
			if (dataReceiver != null && dataReceiver.getMobiRouteManager() != null && dataReceiver.getMobiRouteManager().isCacheLoaded()) {
				dataReceiver.getMobiRouteManager().loadAllDataFromDatabase();
			}
		}
	}

	/**
	 * Only MAP programs are handled. The map centre is kept and the zoom becomes the nearest level
	 * that has a map around the program centre.
	 */
	public void setInitZoomLevel() {
		final Program program = ProgramModesManager.getProgramModesManager(mobiTripContext, context).getProgramFromCache(mobiTripContext.getActivePlaceMode());
		if (program == null || program.getProgramType() != ProgramType.MAP) {
			return;
		}
		mobiTripContext.setMapPosition(mobiTripContext.getMapCenter(), mapProvider.findNearestZoomLevelWithMap(program.getCenter()));
	}

	/**
	 * Routes come from the route manager of the place's original source mode, and the dialog shows
	 * the place's label with the route icon.
	 */
	public void openRouteDialog(final MTPlace fullPlace, Action returnAction) {
		routeDialog.update(getRoutesForProgramMode(fullPlace.getOrginalSourceProgramMode()), fullPlace, fullPlace.getLabel(), context.getResources().getDrawable(R.drawable.moderoute));
		routeDialog.show(returnAction);
	}

	/**
	 * Routes are read inside a waiting-dialog task and the dialog is shown afterwards. Its back
	 * action returns to the control list. A null mode opens nothing.
	 */
	private void openRouteListDialog(final SimpleProgramMode simpleProgramMode) {

		if (simpleProgramMode != null) {
			final ProgramModesManager programModesManager = ProgramModesManager.getProgramModesManager(mobiTripContext, context);
			final Program program = programModesManager.getProgramFromCache(simpleProgramMode);
			UiUtils.showWaitingDialogTask(new Action() {

				@Override
				public void doIt() {
					routeDialog.update(getRoutesForProgramMode(simpleProgramMode), program.getTitle(), program.getDrawable());
				}
			}, new Action() {

				@Override
				public void doIt() {
					routeDialog.show(new Action() {

						@Override
						public void doIt() {
							mobiTripContext.fireAction(SWITCH_TO_CONTROL_MODE_LIST);
						}
					});
				}
			}, context);
		}

	}

	/**
	 * Switches lastMobiRouteManager to the given mode and returns its cached routes. A null mode,
	 * a mode not in cache or a failure yields an empty list, never null.
	 */
	public List<MTRoute> getRoutesForProgramMode(final SimpleProgramMode simpleProgramMode) {
		if (simpleProgramMode != null && checkAndReloadRouteManager(simpleProgramMode)) {
			try {
				return lastMobiRouteManager.getMobiRouteFromCache();
			} catch (final Exception e) {
				MTLog.e(AppUtils.getTag(this), "Error during update route description", e);
			}
		}
		return new ArrayList<MTRoute>();
	}

	/**
	 * Reloads the map, restarts the position buffer and forces a place refresh that keeps stored
	 * data, then redraws.
	 */
	public void activateMap() {
		if (mapProvider != null) {
			mapProvider.requestMapReload();
		}
		if (eventBuffer != null) {
			eventBuffer.startWork();
		}
		refreshPoints(true, true, false);
		if (mapProvider != null) {
			mapProvider.requestMapRefresh();
		}
	}

	/**
	 * Unlike stopManager this keeps receivers and DAOs open and the dialogs visible; only the
	 * information manager and the position buffer are stopped.
	 */
	public void pauseMap() {
		if (informationManager != null) {
			informationManager.stop(false);
		}
		if (eventBuffer != null) {
			eventBuffer.stopWork();
		}

	}

	/**
	 * Both providers are called without null checks, so both must be registered before a load or a
	 * stop runs.
	 */
	public void requestUpdateOfLoadingStatus(final boolean showProgress) {
		mapProvider.setLoadingStatusVisible(showProgress);
		arProvider.setPointsLodaingProgress(showProgress);

	}

	@Override
	public void loadingEnd(final SimpleProgramMode notificationSource) {
		reciversLoadingEndStatus.put(notificationSource, true);
		for (final boolean status : reciversLoadingEndStatus.values()) {
			if (!status) {
				requestUpdateOfLoadingStatus(true);
				return;
			}
		}
		requestUpdateOfLoadingStatus(false);
	}

	/**
	 * Queries places of the active mode by tag on the waiting task and then lists them. Back
	 * returns to the filter view, and an empty result, a failure or an uncached mode shows a hint
	 * and switches to the filter view.
	 */
	private void showListByTagDialog(final int tagId) {
		final Collection<MTPlace> places = new ArrayList<MTPlace>();
		UiUtils.showWaitingDialogTask(new Action() {

			@Override
			public void doIt() {
				// The shared place DAO may be switched by other callers, so the query holds this
				// object's monitor.
				synchronized (DataDisplayManager.this) {
				if (checkAndReloadPlaceManager(mobiTripContext.getActivePlaceMode())) {
					List<MTPlace> retPlaces;
					try {
						retPlaces = lastPlaceManager.getPlaceByTags(tagId, placesPreferences);
						if (retPlaces != null) {
							places.addAll(retPlaces);
						}
					} catch (final Exception e) {
						MTLog.e(AppUtils.getTag(this), "Error during search of places by tag id", e);
						// A failure discards any partial results so the empty branch runs.
						places.clear();
					}
				}
				}
			}
		}, new Action() {
			@Override
			public void doIt() {
				if (places != null && places.size() > 0) {
					final ProgramMode programMode = mobiTripContext.getActivePlaceMode();
					informationManager.showPlacesListDialog(places, new Action() {
						@Override
						public void doIt() {
							mobiTripContext.fireAction(SWITCH_TO_CONTROL_MODE_FILTER);
						}
					}, UiUtils.getScaleDrawableByHeight(programMode.getProgramDrawable(), 48), programMode.getProgramTitle(), context.getString(R.string.hint_places_list_title), false);
				} else {
					mobiTripContext.fireAction(SWITCH_TO_CONTROL_MODE_FILTER);
					UiUtils.showHintMessage(context, R.string.no_places_for_criteria);
				}

			}

		}, context);
	}

	/**
	 * Reads every favorite synchronously through the favorite receiver's DAO and flags each as
	 * favorite. Nothing happens before updateDataReciver has created that receiver.
	 */
	private void showListByFavoriteDialog() {
		final List<MTPlace> list = new ArrayList<MTPlace>();
		PlaceDAO favoritePlaceManager = null;
		final DataReceiver favDataReceiver = dataReceivers.get(favoriteSimpleProgramMode);
		if (favDataReceiver != null) {
			favoritePlaceManager = favDataReceiver.getPlaceManager();
		}
		if (favoritePlaceManager != null) {
			list.addAll(favoritePlaceManager.getAll(false, false, favoritePlacesPreferences));
			for (final MTPlace place : list) {
				place.setFavorite(true);
			}
			final Action loadFinish = new Action() {
				@Override
				public void doIt() {
					if (list.size() > 0) {
						informationManager.showPlacesListDialog(list, null, context.getResources().getDrawable(R.drawable.favbuttonmedium), context.getString(R.string.favorite_and_own), (context.getString(R.string.find_dialog_number_text) + ": " + list.size()), true);
					} else {
						UiUtils.showHintMessage(context, R.string.favorite_empty_list);
					}
				}

			};
			// Fewer than 20 favorites are shown at once. From 20 on, the display goes through
			// showWaitingDialogTask with an empty load step and loadFinish as its finishing
			// action.
			if (list.size() < 20) {
				loadFinish.doIt();
			} else {
				UiUtils.showWaitingDialogTask(new Action() {
					@Override
					public void doIt() {
					}

				}, loadFinish, context);
			}

		}

	}

	/**
	 * Opens the address dialog; the chosen address goes to onChooseAction and then the dialog
	 * closes. When addresses are not loaded yet, a horizontal progress dialog runs the reload
	 * first, and cancelling it stops the reload.
	 */
	private void openAddressesLocationList(final AddressLocationDialogType type, final ActionSingle<AddressLocation> onChooseAction) {
		final Action show = new Action() {
			@Override
			public void doIt() {
				addressLocationDialog.update(new ActionSingle<AddressLocation>() {

					@Override
					public void doIt(final AddressLocation object) {
						onChooseAction.doIt(object);
						addressLocationDialog.dismiss();
					}
				});
				addressLocationDialog.show(type);
			}
		};
		if (!addressManager.isLoaded()) {
			final ProgressDialog progressDialog = new ProgressDialog(context);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			progressDialog.setMessage(context.getString(R.string.location_search_dialog_loading));
			progressDialog.setIndeterminate(false);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(final DialogInterface dialog) {
					addressManager.stopReload();
				}
			});
			progressDialog.show();
			// The first callback closes the progress dialog and opens the address dialog. The
			// second resets the address manager.
			addressManager.reloadAdresses(new Action() {

				@Override
				public void doIt() {
					progressDialog.dismiss();
					show.doIt();
				}
			}, new Action() {

				@Override
				public void doIt() {
					addressManager.reset();

				}
			}, progressDialog);
		} else {
			show.doIt();
		}

	}

	/**
	 * Loads places of the active mode with the given preferences on an AsyncTask and lists them
	 * with a summary header. The progress dialog is dismissed in both result branches.
	 */
	private void showListByCriteriaFindDialog(final PlacesPreferences injectedPlacesPreferences, final Action applyAction, final Action backAction) {
		final ProgressDialog dialog = UiUtils.getProgressDialog(context, R.string.data_reading);
		dialog.show();
		final AsyncTask<Void, Void, Collection<MTPlace>> task = new AsyncTask<Void, Void, Collection<MTPlace>>() {

			@Override
			protected Collection<MTPlace> doInBackground(final Void... params) {
				try {
					synchronized (DataDisplayManager.this) {
						if (checkAndReloadPlaceManager(mobiTripContext.getActivePlaceMode())) {
							return lastPlaceManager.getAll(true, true, injectedPlacesPreferences);
						}
					}
				} catch (final Exception e) {
					MTLog.e(AppUtils.getTag(this), "Error during event check", e);
				}
				return new ArrayList<MTPlace>();
			}

			@Override
			protected void onPostExecute(final Collection<MTPlace> result) {
				if (result != null && result.size() > 0) {
					final ProgramMode programMode = mobiTripContext.getActivePlaceMode();
					// The header starts with the count, for example "<count text>: 12" followed by
					// a newline. A distance filter line is appended below it.
					String text = context.getString(R.string.find_dialog_number_text) + ": " + result.size() + "\n";
					// -1 means no distance filter, so no distance line is added.
					if (injectedPlacesPreferences.getInDistance() != -1) {
						text = text + "\n" + context.getString(R.string.place_mode_common_distance_filter_title) + " " + AppUtils.getDistanceString(injectedPlacesPreferences.getInDistance()) + " ";
						if (injectedPlacesPreferences.getDistanceCetnerType() == CentnerType.GPS) {
							text = text + context.getString(R.string.distance_filter_from_gps_title);
						} else if (injectedPlacesPreferences.getDistanceCetnerType() == CentnerType.REQUESTED_ADDRESS && injectedPlacesPreferences.getDistanceAddressCenter() != null) {
							text = text + context.getString(R.string.from) + " '" + injectedPlacesPreferences.getDistanceAddressCenter().getStoredValue() + "'";

						} else {
							text = text + context.getString(R.string.distance_filter_from_map_center_title);
						}

					}
					informationManager.showPlacesListDialog(result, backAction, applyAction, UiUtils.getScaleDrawableByHeight(programMode.getProgramDrawable(), 48), programMode.getProgramTitle(), text);
					dialog.dismiss();
				} else {
					UiUtils.showHintMessage(context, R.string.no_places_for_criteria);
					dialog.dismiss();
				}

			}

		};
		task.execute();

	}

	/**
	 * The opened view is read before the task starts so the back action returns where the search
	 * began: the filter view if opened from there, otherwise the map.
	 */
	private void showFindDialog() {
		final OpenedView openedView = mobiTripContext.getOpenedView();
		final ProgressDialog progressDialog = UiUtils.getProgressDialog(context, R.string.data_reading);
		progressDialog.show();
		final AsyncTask<Void, Void, Collection<MTPlace>> task = new AsyncTask<Void, Void, Collection<MTPlace>>() {

			@Override
			protected Collection<MTPlace> doInBackground(final Void... params) {
				Set<MTPlace> set = null;
				synchronized (DataDisplayManager.this) {
					if (checkAndReloadPlaceManager(mobiTripContext.getActivePlaceMode())) {
						try {
							set = lastPlaceManager.getAll(false, false, placesPreferences);
						} catch (final Exception e) {
							MTLog.e(AppUtils.getTag(this), "Error during places download", e);
						}

					}
				}
				// Stays null when the mode is not cached or the query fails. onPostExecute then
				// only dismisses the progress dialog.
				return set;
			}

			@Override
			protected void onPostExecute(final Collection<MTPlace> result) {
				if (result != null && result.size() > 0) {
					informationManager.showFindList(result, new Action() {

						@Override
						public void doIt() {
							if (openedView == OpenedView.FILTER) {
								mobiTripContext.fireAction(SWITCH_TO_CONTROL_MODE_FILTER);
							} else {
								mobiTripContext.fireAction(SWITCH_TO_MAP);
							}
						}
					});
				}
				progressDialog.dismiss();
			}

		};
		task.execute();

	}

	/**
	 * A null provider is ignored and the previous one stays registered.
	 */
	public View registerARProvider(final ARProvider arProvider) {
		if (arProvider == null) {
			return null;
		}
		this.arProvider = arProvider;
		return this.arProvider.getARView();
	}

	/**
	 * Registering also makes this object the provider's event handler, so taps and map-load
	 * requests come back to onTap and onMapToLoad.
	 */
	public View registerMapProvider(final MapProvider mapProvider) {
		if (mapProvider == null) {
			return null;
		}
		this.mapProvider = mapProvider;
		this.mapProvider.setEventHandler(this);
		return this.mapProvider.getMapView();
	}

	/**
	 * After this, the methods that check mapProvider return early.
	 */
	public void deregisterListener() {
		this.mapProvider = null;
	}

	public boolean isActivatedDownloadMode() {
		return downloadMode;
	}

	/**
	 * Switches to the map and replaces its content with the given program polygons. A tap collects
	 * every polygon containing the tapped point, which may be none or several overlapping ones,
	 * and passes them to clickedLocations.
	 */
	public void activateDownloadMode(final List<ProgramLocationDetails> programsDetails, final ActionSingle<List<ProgramLocationDetails>> clickedLocations) {
		if (programsDetails == null || programsDetails.size() == 0 || clickedLocations == null) {
			return;
		}
		mobiTripContext.setWorkMode(WorkMode.MAP);
		final boolean isDownloadMode = downloadMode;
		downloadMode = true;
		mapProvider.removeAll();
		mapProvider.addLocations(programsDetails);
		mapProvider.activeModePolygonSelect(new ActionDouble<MapPos, WgsPoint>() {

			@Override
			public void doIt(final MapPos mapPos, final WgsPoint point) {
				final List<ProgramLocationDetails> ret = new ArrayList<ProgramLocationDetails>();
				for (final ProgramLocationDetails locationDetails : programsDetails) {
					if (locationDetails.getPolygon() != null && mapProvider.isInside(locationDetails.getPolygon(), point)) {
						ret.add(locationDetails);
					}
				}
				clickedLocations.doIt(ret);
			}
		});
		// The map is centred on the first program only when download mode was off before. Repeated
		// calls replace polygons without moving the map.
		if (!isDownloadMode) {
			mobiTripContext.setMapPosition(programsDetails.get(0).getActingPoint(), DOWNLOAD_LEVEL);
			mobiTripContext.fireAction(SWITCH_TO_MAP);
		}
		mobiTripContext.fireAction(REQUEST_MAP_REFRESH);
	}

	/**
	 * Leaving download mode lets refreshPoints load places again.
	 */
	public void deactivateDownloadMode() {
		downloadMode = false;
		if (mapProvider != null) {
			mapProvider.removeAll();
			mapProvider.deactiveModePolygonSelect();
		}
	}

	/**
	 * Freezes the map while a point is picked. The wrapped callback restores the previous freeze
	 * before calling actionOnFinish.
	 */
	public void showChooseMap(final WgsPoint positionToMark, final WgsPoint mapCenter, final ActionDouble<WgsPoint, WgsPoint> actionOnFinish) {
		final boolean prevFreez = mobiTripContext.isFreeze();
		mobiTripContext.setFreeze(true);
		ActionDouble<WgsPoint, WgsPoint> wrapped = new ActionDouble<WgsPoint, WgsPoint>() {

			@Override
			public void doIt(WgsPoint gpsPos, WgsPoint mapCenter) {
				mobiTripContext.setFreeze(prevFreez);
				if (actionOnFinish != null) {
					actionOnFinish.doIt(gpsPos, mapCenter);
				}
			}
		};
		// Centring prefers mapCenter, then positionToMark, and otherwise leaves the map where it
		// is, always at the current zoom.
		if (mapCenter != null) {
			mobiTripContext.setMapPosition(mapCenter, mobiTripContext.getZoomValue());
		} else if (positionToMark != null) {
			mobiTripContext.setMapPosition(positionToMark, mobiTripContext.getZoomValue());
		}
		mapProvider.activeModePointLocation(positionToMark, wrapped);
	}

	@Override
	public void onPropertyUpdate(final int property) {
		if (MobiTripContext.TRACK_MODE.equals(property)) {
			// A switch to GPS tracking triggers a position update so the map jumps to the current
			// fix.
			if (mobiTripContext.getTrackMode() == TrackMode.TRACK_GPS) {
				eventBuffer.gpsUpdated();
			}
		} else if (MobiTripContext.MAP_MODE.equals(property)) {
			setMapMode(mobiTripContext.getMapMode());
		} else if (MobiTripContext.WORK_MODE.equals(property)) {
			// Entering MAP work mode forces a STATIC map, which stops rotation through setMapMode.
			if (mobiTripContext.getWorkMode() == WorkMode.MAP) {
				mobiTripContext.setMapMode(MapMode.STATIC);
			}
			// Entering or leaving AR forces a refresh, because places then go to a different
			// provider and the load box changes.
			if (currentWorkMode == WorkMode.AR || mobiTripContext.getWorkMode() == WorkMode.AR) {
				refreshPoints(true, true, false);
			}
			currentWorkMode = mobiTripContext.getWorkMode();
			eventBuffer.directionUpdated();
		} else if (MobiTripContext.MAP_POSITION.equals(property)) {
			switchActiveProgramAfterMapMoveOrZoom();
		} else if (MobiTripContext.SCREEN_COORDINATION.equals(property)) {
			// Not forced: refreshPoints compares the new box with the last one and may skip the
			// load.
			refreshPoints(false, false, false);
		} else if (MobiTripContext.AR_MODE.equals(property)) {
			refreshPoints(true, true, false);
		} else if (MobiTripContext.GPS_AZIMUTH.equals(property)) {
			// Azimuth changes count only when their source is the selected direction mode; the
			// same check appears for the magnetic azimuth below.
			if (mobiTripContext.getDirectionMode() == DirectionMode.GPS_COMPASS) {
				eventBuffer.directionUpdated();
			}
		} else if (MobiTripContext.GPS_SERVICE_PROVIDER_STATUS.equals(property)) {
			if (informationManager != null) {
				informationManager.updateLocation();
			}
		} else if (MobiTripContext.MAGNETIC_AZIMUTH.equals(property)) {
			if (mobiTripContext.getDirectionMode() == DirectionMode.MAGNETIC_COMPASS) {
				eventBuffer.directionUpdated();
			}
		} else if (MobiTripContext.FREEZE.equals(property)) {
			eventBuffer.gpsUpdatedAndDirection();
		} else if (MobiTripContext.GPS_LOCATION.equals(property)) {
			// In AR the load box is centred on the GPS location, so every fix can change which
			// places load.
			if (mobiTripContext.getWorkMode() == WorkMode.AR) {
				refreshPoints(false, false, false);
			}
			eventBuffer.gpsUpdated();
			updateTrackedRouteWayPoint();
			routeDialog.updateGpsLocation();
		} else if (MobiTripContext.DIRECTION_MODE.equals(property)) {
			eventBuffer.directionUpdated();
		} else if (MobiTripContext.FIND_IN_DISTANCE.equals(property)) {
			eventBuffer.gpsUpdatedAndDirection();
		} else if (MobiTripContext.ACTIVE_GPS.equals(property)) {
			gpsStateUpdate();
		} else if (MobiTripContext.ACTIVE_ROUTE.equals(property)) {
			routeUpdated();
		}
	}

	/**
	 * Previews one way point on the map. The active route, display type, freeze and work mode are
	 * saved and replaced by a limited preview in MAP mode, and the cancel action puts all of them
	 * back.
	 */
	public void showWayPoint(MTRoute mobiRoute, MTRouteWayPoint wayPoint, Action navigateTo, Action backAction) {
		if (mobiRoute == null || wayPoint == null) {
			return;
		}
		mapProvider.removePointViews(WAY_POINT);
		// The view and stack ids are known only after the actions that use them exist, so mutable
		// holders that start at -1 are shared with the anonymous classes.
		final AtomicInteger viewId = new AtomicInteger(-1);
		final AtomicInteger actionId = new AtomicInteger(-1);
		final MTRoute currentRoute = mobiTripContext.getActiveRoute();
		final MTRouteDisplayType currentDisplayType = mobiTripContext.getRouteDisplayTypeCurrent();
		final boolean currentFreez = mobiTripContext.isFreeze();
		final WorkMode currentWorkMode = mobiTripContext.getWorkMode();

		// Tracking data of the previewed route is reset before it becomes the active route.
		mobiRoute.resetAllTrackingData();
		mobiTripContext.setActiveRoute(mobiRoute);
		mobiTripContext.setRouteDisplayTypeCurrent(MTRouteDisplayType.LIMITTED);

		mobiTripContext.setWorkMode(WorkMode.MAP);
		mobiTripContext.setFreeze(true);
		mapProvider.activeModeRoutePreview();

		final WgsPoint point = wayPoint.getPosition();
		final ActionDrawable cancelAction = new ActionDrawable(context.getResources().getDrawable(R.drawable.newcancel), R.string.close) {

			@Override
			public void doIt() {
				mapProvider.removePointView(viewId.get());
				mobiTripContext.setMarkWayPoint(null);
				mobiTripContext.setActiveRoute(currentRoute);
				mobiTripContext.setRouteDisplayTypeCurrent(currentDisplayType);
				mobiTripContext.setFreeze(currentFreez);
				mobiTripContext.setWorkMode(currentWorkMode);
				mobiTripContext.removeActionFromStack(actionId.get());
				mapProvider.deactiveModeRoutePreview();
			}
		};
		// Runs the caller's back action first and then restores the saved state.
		final ActionDrawable returnAction = new ActionDrawable(context.getResources().getDrawable(R.drawable.arrowleft)) {

			@Override
			public void doIt() {
				if (backAction != null) {
					backAction.doIt();
				}
				cancelAction.doIt();
			}
		};
		// Removes the preview view and stack entry but keeps the preview context state for
		// navigateTo.
		ActionDrawable navigateToAction = new ActionDrawable(context.getResources().getDrawable(R.drawable.azimuthb), R.string.close) {

			@Override
			public void doIt() {
				mapProvider.removePointView(viewId.get());
				mobiTripContext.removeActionFromStack(actionId.get());
				navigateTo.doIt();
			}

			@Override
			public Integer getHintId() {
				return R.string.help_way_point_navigatew_description;
			}

			@Override
			public Integer getTitleId() {
				return R.string.help_way_point_navigate_title;
			}
		};
		// The stack entry id is also given to the view, so closing either side can remove both.
		actionId.set(mobiTripContext.putOnActionStackOnStack(returnAction));
		viewId.set(mapProvider.addWayPointView(returnAction, cancelAction, mobiRoute, wayPoint, actionId.get(), navigateToAction));
		// Uses the larger of the current zoom and the route's map zoom. Example: current 12 with
		// route zoom 15 gives 15; current 17 with route zoom 15 keeps 17.
		final int zoom = mobiTripContext.getZoomValue() > MapUtils.toMapZoom(mobiRoute.getRouteZoomTypeId()) ? mobiTripContext.getZoomValue() : MapUtils.toMapZoom(mobiRoute.getRouteZoomTypeId());
		mobiTripContext.setMapPosition(point, zoom);
		mobiTripContext.setMarkWayPoint(wayPoint);
		mobiTripContext.fireAction(SWITCH_TO_MAP);

	}

	/**
	 * Shows a route on the map without tracking it. The activate action hands the route to the
	 * route dialog. Cancel restores the earlier route, work mode and freeze and silently
	 * re-activates the earlier route at its tracked way point.
	 */
	public void showRoutePreview(MTRoute mobiRoute, Action backAction) {
		if (mobiRoute == null) {
			return;
		}
		final AtomicInteger actionId = new AtomicInteger(-1);
		final MTRoute currentRoute = mobiTripContext.getActiveRoute();
		final WorkMode currentWorkMode = mobiTripContext.getWorkMode();
		final boolean currentFreez = mobiTripContext.isFreeze();
		mobiTripContext.setWorkMode(WorkMode.MAP);
		mobiTripContext.setFreeze(true);

		mobiRoute.resetAllTrackingData();
		mobiTripContext.setActiveRoute(mobiRoute);

		final ActionDrawable activate = new ActionDrawable(context.getResources().getDrawable(R.drawable.routetrack)) {

			@Override
			public void doIt() {
				mobiTripContext.removeActionFromStack(actionId.get());
				routeDialog.activeRoute(mobiRoute);
			}

			@Override
			public Integer getHintId() {
				return R.string.help_routes_activate_description;
			}

			@Override
			public Integer getTitleId() {
				return R.string.help_routes_activate_title;
			}

		};
		final ActionDrawable cancelAction = new ActionDrawable(context.getResources().getDrawable(R.drawable.newcancel), R.string.close) {

			@Override
			public void doIt() {
				mobiTripContext.setActiveRoute(currentRoute);
				mobiTripContext.setWorkMode(currentWorkMode);
				mobiTripContext.setFreeze(currentFreez);
				mapProvider.deactiveModePointLocation();
				mapProvider.removePointViews(ROUTE);
				if (currentRoute != null) {
					activateRoute(currentRoute, currentRoute.getTrackedWayPointNumber(), currentRoute.isFixedTracking(), true);
				}
				mobiTripContext.removeActionFromStack(actionId.get());
			}
		};

		final Action fullBackAction = new Action() {
			@Override
			public void doIt() {
				if (backAction != null) {
					backAction.doIt();
				}
				cancelAction.doIt();
			}
		};
		ActionDrawable topBarBackAction = new ActionDrawable(context.getResources().getDrawable(R.drawable.arrowleft)) {

			@Override
			public void doIt() {
				fullBackAction.doIt();
			}
		};

		actionId.set(mobiTripContext.putOnActionStackOnStack(fullBackAction));
		// Places of the route are loaded only the first time it is shown.
		if (mobiRoute.getFullPlaces().size() == 0) {
			updateRoutePlaces(mobiRoute);
		}

		mapProvider.activeModeRoutePreview();
		mapProvider.addRouteView(topBarBackAction, cancelAction, mobiRoute, null, actionId.get(), activate);

		// The map moves only when the route has active way points. The zoom changes only if the
		// route is not visible at the current one, and the centre moves to the first active way
		// point only when none is already on the map.
		WgsPoint centerTo = mobiTripContext.getMapCenter();
		if (mobiRoute.getActiveMobiRouteWayPoints().size() > 0) {
			int zoom = mobiTripContext.getZoomValue();
			if (!MTRoute.isVisible(mobiTripContext.getZoomValue(), mobiRoute, mobiTripContext)) {
				zoom = MapUtils.toMapZoom(mobiRoute.getRouteZoomTypeId());
			}
			if (!MTRoute.isAnyWaypoinOnMap(mobiRoute, mobiTripContext)) {
				centerTo = mobiRoute.getActiveMobiRouteWayPoints().get(0).getPosition();
			}
			mobiTripContext.setMapPosition(centerTo, zoom);
		}
		mobiTripContext.fireAction(SWITCH_TO_MAP);

	}

	/**
	 * Starts or continues tracking a route and puts its toolbar on the map.
	 * updateTrackedRouteWayPoint also calls it non-silently when a way point is reached, and
	 * cancel actions call it silently to restore an earlier route; silent skips the mode request,
	 * map switch, unfreeze and hint. Synchronized with the other users of the shared DAOs.
	 */
	public synchronized void activateRoute(MTRoute inputMobiRoute, final int trackedWayPointNumber, final boolean fixedTrackingPoint, boolean silent) {
		if (inputMobiRoute == null) {
			return;
		}
		// Always works on the instance held by the current route manager, not the one passed in.
		// Returned null (no manager for the mode, or a lookup failure) ends the activation.
		final MTRoute mobiRoute = reloadFromSource(inputMobiRoute);
		if (mobiRoute == null) {
			return;
		}

		// Ends tracking: the active and tracked routes are cleared, the map returns to MAP mode
		// and the route views are removed.
		ActionDrawable cancelAction = new ActionDrawable(context.getResources().getDrawable(R.drawable.newcancel), R.string.close) {

			@Override
			public void doIt() {
				mobiTripContext.setWorkMode(WorkMode.MAP);
				mobiTripContext.setActiveRoute(null);
				mobiTripContext.setTrackedMobiRoute(null);
				mapProvider.removePointViews(ROUTE);
				mapProvider.removePointViews(WAY_POINT);
				mapProvider.deactiveModeRoutePreview();
				mobiTripContext.fireAction(ACTIVE_PLACE_MODE_UPDATED);
			}
		};
		final ActionDrawable showDetails = new ActionDrawable(context.getResources().getDrawable(R.drawable.moderoutescreen)) {

			@Override
			public void doIt() {
				routeDialog.showDetailsDialog(mobiRoute, new Action() {

					@Override
					public void doIt() {
						routeDialog.dismiss();
					}
				});
			}
		};
		final ActionDrawable showWayPoints = new ActionDrawable(context.getResources().getDrawable(R.drawable.navigationdown)) {

			@Override
			public void doIt() {
				routeDialog.showWayPointsDialog(mobiRoute, null);
			}

			@Override
			public Integer getHintId() {
				return R.string.help_way_point_preview_description;
			}

			@Override
			public Integer getTitleId() {
				return R.string.help_way_point_preview_title;
			}
		};
		final ActionDrawable showCurrentWayPoint = new ActionDrawable(context.getResources().getDrawable(R.drawable.centerg), R.string.close) {

			@Override
			public void doIt() {
				if (mobiRoute.getTrackedWayPoint() != null) {
					if (mobiTripContext.getWorkMode() != WorkMode.MAP) {
						mobiTripContext.setFreeze(true);
					}
					mobiTripContext.setMapPosition(mobiRoute.getTrackedWayPoint().getPosition(), mobiTripContext.getZoomValue());
				}
			}

			@Override
			public Integer getHintId() {
				return R.string.help_routes_current_waypoint_description;
			}

			@Override
			public Integer getTitleId() {
				return R.string.help_routes_current_waypoint_title;
			}
		};
		// The dialog opens at the current order. TO_END sets ascending tracking and TO_BEGIN
		// descending.
		final EnumSwitchDialog dialog = new EnumSwitchDialog(context.getResources().getDrawable(R.drawable.arrowboth), context.getString(R.string.routes_direction), new ActionSingle<MTTraceDirection>() {

			@Override
			public void doIt(MTTraceDirection traceDirection) {
				switch (traceDirection) {
				case TO_END:
					mobiRoute.changeTrackingOrder(true);
					break;
				case TO_BEGIN:
					mobiRoute.changeTrackingOrder(false);
					break;
				default:
					break;
				}
			}
		}, null, false, context, MTTraceDirection.getTraceDirection(mobiRoute.isTrackingOrderAscending()), MTTraceDirection.values());
		final ActionDrawable traceDirection = new ActionDrawable(context.getResources().getDrawable(R.drawable.arrowboth), R.string.close) {

			@Override
			public void doIt() {
				dialog.show();
			}

			@Override
			public Integer getHintId() {
				return R.string.help_routes_direction_description;
			}

			@Override
			public Integer getTitleId() {
				return R.string.help_routes_direction_title;
			}
		};
		// Lets the user choose which other points show while a route is active. Each choice
		// reloads places.
		final ActionDrawable configAction = new ActionDrawable(context.getResources().getDrawable(R.drawable.confbutton)) {

			@Override
			public void doIt() {
				final EnumSwitchDialog enumSwitchDialog = new EnumSwitchDialog(context.getResources().getDrawable(R.drawable.confbutton), context.getString(R.string.routes_waypoint_route_display_type), new ActionSingle<MTRouteDisplayType>() {

					@Override
					public void doIt(MTRouteDisplayType object) {
						mobiTripContext.setRouteDisplayType(object);
						mobiTripContext.fireAction(RELOAD_PLACES);
					}
				}, new Action() {

					// When no display type is stored, LIMITTED is set and places are reloaded.
					@Override
					public void doIt() {
						if (mobiTripContext.getRouteDisplayType() == null) {
							mobiTripContext.setRouteDisplayType(MTRouteDisplayType.LIMITTED);
							mobiTripContext.fireAction(RELOAD_PLACES);
						}
					}
				}, false, context, mobiTripContext.getRouteDisplayType(), MTRouteDisplayType.values());
				enumSwitchDialog.show();
			}

			@Override
			public Integer getHintId() {
				return R.string.help_routes_other_points_description;
			}

			@Override
			public Integer getTitleId() {
				return R.string.help_routes_other_points_title;
			}
		};
		// Route places are loaded the first time the route is activated.
		if (mobiRoute.getFullPlaces().size() == 0) {
			updateRoutePlaces(mobiRoute);
		}

		// Old route, way point and azimuth views are removed, and the azimuth target is dropped
		// because route tracking replaces it.
		mapProvider.removePointViews(ROUTE);
		mapProvider.removePointViews(WAY_POINT);
		mapProvider.removePointViews(AZIMUTH);
		mobiTripContext.setAzimuthPlace(null);

		final MTRouteWayPoint startAt;
		// -1 picks the start by tracking order: the first way point when ascending, the last when
		// descending. Any other value indexes getAllRouteWayPoints directly.
		if (trackedWayPointNumber == -1) {
			if (mobiRoute.isTrackingOrderAscending()) {
				startAt = mobiRoute.getFirstWayPoint();
			} else {
				startAt = mobiRoute.getLastWayPoint();
			}
		} else {
			startAt = mobiRoute.getAllRouteWayPoints().get(trackedWayPointNumber);
		}

		WgsPoint centerAt = null;
		// Without a GPS fix the start way point becomes the map centre. Only the sightseeing
		// branch below applies it.
		if (mobiTripContext.getLocationInWgs() == null) {
			centerAt = startAt.getPosition();
		}

		// Routes are tracked in the SIGHTSEEING mode. From any other mode, the matching
		// sightseeing mode of the same program and language is requested instead, unless silent.
		// Nothing is requested when no place mode is active.
		if (mobiTripContext.getActivePlaceMode() != null && mobiTripContext.getActivePlaceMode().getProgramModeType() == ProgramModeType.SIGHTSEEING) {
			if (centerAt != null) {
				mobiTripContext.setMapPosition(centerAt, mobiTripContext.getZoomValue());
			}
		} else if (mobiTripContext.getActivePlaceMode() != null) {
			final ProgramMode programMode = ProgramModesManager.getProgramModesManager(mobiTripContext, context).getProgramModeFromCache(mobiTripContext.getActivePlaceMode().getProgramId(), ProgramModeType.SIGHTSEEING.getId(),
					mobiTripContext.getActivePlaceMode().getLanguageId());
			if (programMode != null) {
				if (!silent) {
					// Requests the sightseeing mode with true and the start way point as
					// parameters.
					mobiTripContext.fireAction(REQUEST_ACTIVE_PLACE_MODE_UPDATE, programMode, true, startAt);
				}
			}
		}

		// Tracking data is reset only for a different route, so re-activating the same route keeps
		// its progress.
		final boolean theSame = Objects.eq(mobiTripContext.getTrackedMobiRoute(), mobiRoute);
		if (!theSame) {
			mobiRoute.resetAllTrackingData();
		}
		// The tracked way point is set by its position among all way points, and
		// fixedTrackingPoint disables the automatic switching in updateTrackedRouteWayPoint.
		mobiRoute.setTrackedWayPoint(startAt.getWayPointOrderInAll(), fixedTrackingPoint);
		mobiRoute.acceptAllTrackingStatus();
		mobiTripContext.setActiveRoute(mobiRoute);
		mobiTripContext.setTrackedMobiRoute(mobiRoute);
		mobiTripContext.setRouteDisplayTypeCurrent(mobiTripContext.getRouteDisplayType());
		if (mobiTripContext.getActivePlaceMode() != null) {
			mobiTripContext.getActivePlaceMode().setRouteActive(true);
		}
		// Only a newly tracked route announces a place mode update.
		if (!theSame) {
			mobiTripContext.fireAction(MobiTripContext.ACTIVE_PLACE_MODE_UPDATED);
		}
		// -1 as the action id means this toolbar is not put on the back-action stack.
		mapProvider.addRouteView(showDetails, cancelAction, mobiRoute, mobiRoute.getTrackedWayPoint(), -1, configAction, traceDirection, showWayPoints, showCurrentWayPoint);

		// Cleared so the newly tracked way point can be announced when reached.
		lastNotifiedRouteWayPoint = null;
		if (!silent) {
			mobiTripContext.setFreeze(false);
			// Tracking needs a moving work mode; WALK is chosen unless WALK or RIDE is already
			// set.
			if (mobiTripContext.getWorkMode() != WorkMode.WALK && mobiTripContext.getWorkMode() != WorkMode.RIDE) {
				mobiTripContext.setWorkMode(WorkMode.WALK);
			}
			mobiTripContext.fireAction(SWITCH_TO_MAP);
		}
		// Preview mode is left in every case, including after a silent restore from a preview.
		mapProvider.deactiveModeRoutePreview();
		if (!silent) {
			if (HintManager.isToDisplay(HintManager.SHOW_HINT_ROUTE_ACTIVATED)) {
				// The hint is posted to the handler so it runs after the current map work.
				MobiTripActivity.getPropertyHandler().post(new Runnable() {

					@Override
					public void run() {
						HintManager.showHint(mapProvider.getMapView(), HintManager.SHOW_HINT_ROUTE_ACTIVATED, HintPopupWindow.HintBalloonType.CENTER, context);
					}
				});
			}
		}

	}

	/**
	 * Rebuilds the route's full places from each of its place modes through the shared place DAO.
	 * Modes not in cache are skipped, and a failure in one mode is logged while the rest continue.
	 */
	public synchronized void updateRoutePlaces(MTRoute route) {
		if (route == null) {
			return;
		}
		route.clearFullPlaces();
		for (final int modeId : route.getPlaceModes()) {
			final SimpleProgramMode spm = new SimpleProgramMode(route.getProgramId(), modeId, route.getLanguageId());
			if (checkAndReloadPlaceManager(spm)) {
				try {
					route.updateFullPlaces(lastPlaceManager, placesPreferences);
				} catch (final Exception e) {
					MTLog.e(AppUtils.getTag(this), "Error during update routes' places", e);
				}
			}

		}
	}

	/**
	 * Runs on every GPS fix while a route is tracked. It decides whether the tracked way point was
	 * reached and tracking moves on, or whether tracking should jump to another nearby way point.
	 */
	private synchronized void updateTrackedRouteWayPoint() {
		if (mobiTripContext.getActiveRoute() == null || mobiTripContext.getActiveRoute().getTrackedWayPoint() == null || mobiTripContext.getLocationInWgs() == null) {
			return;
		}
		final WgsPoint currentLocation = mobiTripContext.getLocationInWgs();
		final MTRoute route = mobiTripContext.getActiveRoute();
		final MTRouteWayPoint currentTrackedWayPoint = route.getTrackedWayPoint();
		// The route's status must be updated with the new location before the tracking status is
		// read.
		route.updateStatus(currentLocation);
		final MTRouteWayPointTrackingStatus currentWayPointTrackingStatus = route.getTrackingStatus(currentTrackedWayPoint);
		if (currentWayPointTrackingStatus == null) {
			return;
		}
		final double distanceTo = WgsPoint.distanceInMeters(mobiTripContext.getLocationInWgs(), currentTrackedWayPoint.getPosition());
		final boolean areClosePoints;
		// Two successive way points count as close when they are less than 100 m apart.
		if (route.getPreviousTrackedWayPoint() != null && WgsPoint.distanceInMeters(route.getPreviousTrackedWayPoint().getPosition(), currentTrackedWayPoint.getPosition()) < 100) {
			areClosePoints = true;
		} else {
			areClosePoints = false;
		}
		// With no previous way point the distance stays at Double.MAX_VALUE, so the check that
		// keeps tracking at close points can never hold.
		double distanceFrom = Double.MAX_VALUE;
		if (route.getPreviousTrackedWayPoint() != null) {
			distanceFrom = WgsPoint.distanceInMeters(mobiTripContext.getLocationInWgs(), route.getPreviousTrackedWayPoint().getPosition());
		}

		// Reached below 10 m, or below 50 m when the status speed is under -0.3. Example: 30 m
		// with speed -0.5 counts as reached; 30 m with speed 0 does not.
		if (distanceTo < 10 || (distanceTo < 50 && currentWayPointTrackingStatus.getSpeed() < -0.3f)) {
			// Way point reached, unless still closer to the previous one of two near points
			if (areClosePoints && distanceTo > 10) {
				// Example: points 60 m apart; standing 40 m from the current one and 20 m from the
				// previous one keeps the current way point tracked.
				if (distanceFrom < distanceTo) {
					return;
				}
			}
			final MTRouteWayPoint nextMtRouteWayPoint = route.getNextWayPointByCurrentTrackingOrder(currentTrackedWayPoint);
			// The next way point equals the current one only at the end of the route in the
			// present order.
			final boolean isEndOfRoute = Objects.eq(nextMtRouteWayPoint, currentTrackedWayPoint);
			// Once the last way point has been announced, later fixes neither re-activate nor
			// notify again.
			if (isEndOfRoute && Objects.eq(lastNotifiedRouteWayPoint, currentTrackedWayPoint)) {
				return;
			}
			// Tracking moves to the next way point first, and the reached point is announced
			// afterwards.
			activateRoute(route, nextMtRouteWayPoint.getWayPointOrderInAll(), false, false);
			notifyAboutMTWayPointReach(currentTrackedWayPoint, route, isEndOfRoute);

		} else if (!route.isFixedTracking() && System.currentTimeMillis() - currentWayPointTrackingStatus.getLastApproachingTime() > MTRoute.TIME_TO_CHANGE_DIRECTION) { 
			// The nearest way point within 50 m is taken only if it is neither the previous nor
			// the current tracked one. The switch also vibrates.
			MTRouteWayPoint toSet = route.getNearestWayPoint(currentLocation, 50);
			if (toSet != null && route.getPreviousTrackedWayPointNumber() != toSet.getWayPointOrderInAll() && currentTrackedWayPoint.getWayPointOrderInAll() != toSet.getWayPointOrderInAll()) {
				AppUtils.vibrate(WAYPOINT_CHANGE_VIBRATE_TIME, context);
				activateRoute(route, toSet.getWayPointOrderInAll(), false, false);
			} else {
				// Here from and close point strategy (near points and on
				// opposite side)
				toSet = route.getNearestWayPointByClosingSpeed(currentLocation);
				if (toSet != null && route.getPreviousTrackedWayPointNumber() != toSet.getWayPointOrderInAll() && currentTrackedWayPoint.getWayPointOrderInAll() != toSet.getWayPointOrderInAll()) {
					AppUtils.vibrate(WAYPOINT_CHANGE_VIBRATE_TIME, context);
					activateRoute(route, toSet.getWayPointOrderInAll(), false, false);
				}
			}
		}

	}

	/**
	 * Announces each way point only once in a row. Missing reach text is loaded from the route
	 * database, and the popup appears on the handler thread only when the way point has audio or
	 * text.
	 */
	private void notifyAboutMTWayPointReach(final MTRouteWayPoint currentTrackedWayPoint, final MTRoute route, final boolean isEndOfRoute) {
		if (!Objects.eq(lastNotifiedRouteWayPoint, currentTrackedWayPoint)) {
			lastNotifiedRouteWayPoint = currentTrackedWayPoint;
			if (!currentTrackedWayPoint.hasWayPointReachText()) {
				currentTrackedWayPoint.setWayPointReachText(getMTWayPointTextRoutesForActiveManager(route, currentTrackedWayPoint));
			}
			MobiTripActivity.getPropertyHandler().post(new Runnable() {

				@Override
				public void run() {
					AppUtils.vibrate(WAYPOINT_CHANGE_VIBRATE_TIME, context);
					if (currentTrackedWayPoint != null && (currentTrackedWayPoint.hasAudio() || currentTrackedWayPoint.hasWayPointReachText())) {
						// At the end of the route the popup gets an action that ends tracking and
						// clears route views; otherwise it gets null.
						wayPointPopupMonit.update(route, currentTrackedWayPoint, isEndOfRoute ? new Action() {
							@Override
							public void doIt() {
								mobiTripContext.setWorkMode(WorkMode.MAP);
								mobiTripContext.setActiveRoute(null);
								mapProvider.removePointViews(ROUTE);
								mapProvider.removePointViews(WAY_POINT);
								mapProvider.deactiveModeRoutePreview();
							}
						} : null);
						wayPointPopupMonit.showLikeQuickAction(mapProvider.getMapView());
					}
				}
			});
		}

	}

	/**
	 * Reads the reach text of a way point through the route manager of the route's mode. Returns
	 * null for a missing route, mode or way point, for a mode not in cache, or on failure.
	 */
	public String getMTWayPointTextRoutesForActiveManager(final MTRoute route, final MTRouteWayPoint wayPoint) {
		if (route == null || route.getSimpleProgramMode() == null) {
			return null;
		}
		if (wayPoint == null) {
			return null;
		}
		if (checkAndReloadRouteManager(route.getSimpleProgramMode())) {
			try {
				return lastMobiRouteManager.getMTWayPointTextFromDatabase(route.getId(), wayPoint.getWayPointOrderInAll());
			} catch (final Exception e) {
				MTLog.e(AppUtils.getTag(this), "Error during update route description", e);
			}
		}
		return null;
	}

	/**
	 * A GPS that becomes active switches to WALK only when the tracked and active routes are equal
	 * by Objects.eq.
	 */
	private void gpsActivated() {
		if (mobiTripContext.getLocationStatus() == LocationStatus.ACTIVE) {
			if (Objects.eq(mobiTripContext.getTrackedMobiRoute(), mobiTripContext.getActiveRoute())) {
				mobiTripContext.setWorkMode(WorkMode.WALK);
			}
		}

	}

	/**
	 * Refreshes the route dialog list, loads places for a new active route, and removes route
	 * views and marks when the route is cleared. A forced refresh without clearing follows in
	 * every case.
	 */
	private void routeUpdated() {
		if (mapProvider != null) {
			routeDialog.updateList();
			final MTRoute route = mobiTripContext.getActiveRoute();
			if (route != null) {
				if (route.getFullPlaces().size() == 0) {
					updateRoutePlaces(route);
				}
			} else {
				mapProvider.removePointViews(ROUTE);
				mapProvider.removePointViews(WAY_POINT);
				mobiTripContext.setMarkPlace(null);
				mobiTripContext.setMarkWayPoint(null);
			}
		}
		refreshPoints(true, false, false);

	}

	/**
	 * Chooses the program mode after the map moves. Nothing changes with IGNORE or while the
	 * centre is inside the active program. Otherwise the candidates are other non-MAP, non-SPECIAL
	 * programs whose polygon holds the centre, and they are searched only above DOWNLOAD_LEVEL
	 * with an active mode.
	 */
	private void switchActiveProgramAfterMapMoveOrZoom() {
		if (mapProvider == null || mobiTripContext.getProgramSwitchMode() == ProgramSwitchMode.IGNORE) {
			return;
		}
		if (mobiTripContext.getActivePlaceMode() != null) {
			final Program program = ProgramModesManager.getProgramModesManager(mobiTripContext, context).getProgramFromCache(mobiTripContext.getActivePlaceMode());
			if (program != null && isInside(program.getLocationDetails(), mobiTripContext.getMapCenter())) {
				return;
			}
		}
		final List<String> newProgramIds = new ArrayList<String>();
		final List<Program> newPrograms = new ArrayList<Program>();
		if (mobiTripContext.getZoomValue() > DOWNLOAD_LEVEL && mobiTripContext.getActivePlaceMode() != null) {
			for (final Program program : ProgramModesManager.getProgramModesManager(mobiTripContext, context).getCurrentLanguageProgramsFromCache()) {
				if (program.getProgramType() == ProgramType.SPECIAL) {
					continue;
				}

				if (program.getProgramType() != ProgramType.MAP && !program.getId().equals(mobiTripContext.getActivePlaceMode().getProgramId()) && program.getLocationDetails().getPolygon() != null
						&& mapProvider.isInside(program.getLocationDetails().getPolygon(), mobiTripContext.getMapCenter())) {
					newProgramIds.add(program.getId());
					newPrograms.add(program);
				}
			}
		}
		if (newProgramIds.size() > 0) {
			// A single candidate is switched to only in AUTO mode. With several candidates the
			// switch happens in any mode except IGNORE.
			if (newProgramIds.size() == 1) {
				if (mobiTripContext.getProgramSwitchMode() == ProgramSwitchMode.AUTO) {
					executeProgramModeSwitch(newPrograms.get(0), mobiTripContext.getActivePlaceMode());
				}
			} else {
				Program programToRun = null;
				ProgramMode modeToRun = null;
				int modeSizes = 0;
				for (final Program program : newPrograms) {
					final ProgramMode mode = ProgramModeLauncher.findRelatedProgramMode(program, ProgramModesManager.getProgramModesManager(mobiTripContext, context), mobiTripContext.getActivePlaceMode());
					if (mode != null) {
						if (modeToRun == null) {
							programToRun = program;
							modeToRun = mode;
							modeSizes = program.getModeTypeIds().size();
						} else {
							// Picks the candidate with the most mode types among those that have a
							// related mode. The comparison is strict, so ties keep the earlier
							// one; sizes 3, 5, 5 pick the second program.
							if (program.getModeTypeIds().size() > modeSizes) {
								programToRun = program;
								modeToRun = mode;
								modeSizes = program.getModeTypeIds().size();
							}
						}
					}
				}
				if (modeToRun != null && programToRun != null) {
					executeProgramModeSwitch(programToRun, modeToRun);
				}
			}
		} else if (newProgramIds.size() == 0) {
			// With no candidate, which includes every zoom at or below DOWNLOAD_LEVEL, an empty
			// mode of the current type is requested silently.
			if (mobiTripContext.getActivePlaceMode() != null) {
				mobiTripContext.fireAction(REQUEST_ACTIVE_PLACE_MODE_UPDATE_SILENTLY, ProgramMode.getEmptyProgramMode(mobiTripContext.getActivePlaceMode().getProgramModeType(), mobiTripContext, context), false);

			}

		}

	}

	private void exeuteProgramModeSwitchAfterProgramChoose(final Program program) {
		SimpleProgramMode refereceProgramMode = mobiTripContext.getActivePlaceMode();
		if (refereceProgramMode == null) {
			refereceProgramMode = new SimpleProgramMode(refereceProgramMode);
			refereceProgramMode.setPlaceModeId(ProgramModeType.SIGHTSEEING.getId());
		}
		executeProgramModeSwitch(program, refereceProgramMode);

	}

	/**
	 * Switches silently to the program's mode related to the reference mode. The extra flag is
	 * true while a route is active. Nothing happens when no related mode exists.
	 */
	private void executeProgramModeSwitch(final Program program, final SimpleProgramMode referenceProgramMode) {

		final ProgramMode mode = ProgramModeLauncher.findRelatedProgramMode(program, ProgramModesManager.getProgramModesManager(mobiTripContext, context), referenceProgramMode);
		if (mode != null) {
			mobiTripContext.fireAction(REQUEST_ACTIVE_PLACE_MODE_UPDATE_SILENTLY, mode, mobiTripContext.getActiveRoute() != null ? true : false);
		}
	}

	/**
	 * When GPS turns off, any work mode other than MAP falls back to MAP and shows that mode's
	 * hint.
	 */
	private void gpsStateUpdate() {
		if (!mobiTripContext.isActiveGps()) {
			if (mobiTripContext.getWorkMode() != WorkMode.MAP) {
				mobiTripContext.setWorkMode(WorkMode.MAP);
				UiUtils.showHint(mobiTripContext, context, mobiTripContext.getWorkMode().getHintId());
			}
		}

	}

	@Override
	public Set<MTPlace> getNotAddedSpecialPoints() {
		final Set<MTPlace> toAdd = new HashSet<MTPlace>();
		if (mobiTripContext.getAzimuthPlace() != null && !mapDataContainer.isPlaceInStorage(mobiTripContext.getAzimuthPlace().getId())) {
			toAdd.add(mobiTripContext.getAzimuthPlace());
		}
		if (mobiTripContext.getMarkPlace() != null && !mapDataContainer.isPlaceInStorage(mobiTripContext.getMarkPlace().getId())) {
			toAdd.add(mobiTripContext.getMarkPlace());
		}
		if (mobiTripContext.getActiveRoute() != null) {
			for (final MTPlace place : mobiTripContext.getActiveRoute().getFullPlaces()) {
				if (place != null && !mapDataContainer.isPlaceInStorage(place.getId())) {
					toAdd.add(place);
				}
			}
		}
		return toAdd;
	}

	/**
	 * Loads places for the visible area. force skips the box comparison, clear empties stored data
	 * first, and reloadTagCache is passed on to every receiver. It does nothing without a map
	 * provider, in download mode, or without a screen box.
	 */
	private void refreshPoints(final boolean force, final boolean clear, final boolean reloadTagCache) {
		if (mobiTripContext == null) {
			return;
		}
		if (mapProvider == null) {
			return;
		}
		if (downloadMode) {
			return;
		}

		if (clear) {
			clearBuffersAll();
		}
		WgsPoint center;
		WgsBoundingBox screenBox;
		WgsBoundingBox screenBoxExtended;
		// GPS location is preferred over map centre, but the centre is used only for the AR box.
		if (mobiTripContext.getLocation() != null) {
			center = locationToWgsPoint(mobiTripContext.getLocation());
		} else {
			center = mobiTripContext.getMapCenter();
		}
		if (mobiTripContext.getWorkMode() == WorkMode.AR) {
			// The AR box reaches 1.1 times the AR distance around the centre; for a 500 m AR
			// distance the requested size is 550. AR has no extended box.
			screenBox = mapProvider.getWgsBoundingBox(center, (int) (mobiTripContext.getArMode().getDistance() * 1.1));
			screenBoxExtended = screenBox;
		} else {
			screenBox = mobiTripContext.getScreenCoordination();
			screenBoxExtended = mobiTripContext.getScreenCoordinationExtended();
		}
		if (screenBox == null) {
			return;
		}
		final int currentZoom;
		if (mobiTripContext.getWorkMode() == WorkMode.AR) {
			// In AR the AR mode id takes the place of the zoom value in the reload comparison.
			currentZoom = mobiTripContext.getArMode().getId();
		} else {
			currentZoom = mobiTripContext.getZoomValue();
		}
		// A non-forced refresh is skipped only when the last load was not interrupted and
		// shallBeDownload returns false for the old and new box and zoom.
		if (!force && !loadingStopped && !MapUtils.shallBeDownload(lastBox, screenBox, lastZoom, currentZoom)) {
			return;
		}
		requestUpdateOfLoadingStatus(true);
		MTLog.d(AppUtils.getTag(this), "load places");
		// The extended box is both the next comparison base and the area requested from receivers.
		lastBox = screenBoxExtended;
		lastZoom = currentZoom;
		updateProgramList(lastBox, false);
		boolean reqestRoutes = true;
		// Group -6 decides whether routes are requested. Routes are requested when no such group
		// is defined.
		final GroupType routeGroupType = placesPreferences.getGroupTypeById(-6);
		if (routeGroupType != null) {
			reqestRoutes = routeGroupType.isChecked();
		}
		loadingStopped = false; // In case that we have got already places, when program event has been raised ( eg. filter
								// run ) we do not run data request once again

		updateDataReciver();

		// Every receiver is marked pending before any request starts, so an early loadingEnd
		// cannot hide the indicator while others are still loading.
		for (final DataReceiver dataReceiver : dataReceivers.values()) {
			reciversLoadingEndStatus.put(dataReceiver.getSimpleProgramMode(), false);
		}

		for (final DataReceiver dataReceiver : dataReceivers.values()) {
			dataReceiver.requestPlaces(lastBox.getWgsMin(), lastBox.getWgsMax(), reqestRoutes, true, reloadTagCache);
		}

	}

	/**
	 * Makes dataReceivers match the active mode and close programs. It adds a receiver for the
	 * active mode and always keeps the favorite one, drops receivers for programs that are neither
	 * active nor close, and adds one per cached close program. Route managers are opened only for
	 * SIGHTSEEING modes of programs that have routes.
	 */
	synchronized private void updateDataReciver() {
		final ProgramModesManager programModesManager = ProgramModesManager.getProgramModesManager(mobiTripContext, context);
		final Map<String, Program> programsInClose = mapDataContainer.getAllProgramsInClose();
		if (mobiTripContext.getActivePlaceMode() == null) {
			return;
		}
		// A new SimpleProgramMode built from the active mode serves as the map key and is compared
		// by equals.
		final SimpleProgramMode activeProgramMode = new SimpleProgramMode(mobiTripContext.getActivePlaceMode());
		if (!dataReceivers.containsKey(activeProgramMode)) {
			PlaceDAO placeManager = PlaceDAO.getAndOpen(mobiTripContext, activeProgramMode, context);
			MTRouteManager routeManager = null;
			final Program program = programModesManager.getProgramFromCache(activeProgramMode);
			if (program != null && program.hasRoute() && activeProgramMode.getPlaceModeId() == ProgramModeType.SIGHTSEEING.getId()) {
				routeManager = MTRouteManager.getAndOpen(activeProgramMode, mobiTripContext, context);
			}
			final DataReceiver closeDataReciver = new DataReceiver(activeProgramMode, this, placeManager, routeManager, mobiTripContext, placesPreferences);

			// Group definitions are loaded into the shared placesPreferences for each new
			// non-favorite receiver.
			placesPreferences.loadGroupDefinition(placeManager, activeProgramMode, mobiTripContext, context);
			dataReceivers.put(activeProgramMode, closeDataReciver);

		}
		if (!dataReceivers.containsKey(favoriteSimpleProgramMode)) {
			final PlaceDAO favoritePlaceManager = PlaceDAO.getAndOpen(mobiTripContext, favoriteSimpleProgramMode, context);
			final DataReceiver favoriteDataReciver = new DataReceiver(favoriteSimpleProgramMode, this, favoritePlaceManager, null, mobiTripContext, favoritePlacesPreferences);
			dataReceivers.put(favoriteSimpleProgramMode, favoriteDataReciver);

		} else {
			final DataReceiver receiver = dataReceivers.get(favoriteSimpleProgramMode);
		}
		// The keys are copied because receivers are removed while iterating.
		for (final SimpleProgramMode simpleProgramMode : new HashSet<SimpleProgramMode>(dataReceivers.keySet())) {
			if (simpleProgramMode.equals(favoriteSimpleProgramMode)) {
				continue;
			}

			// Example: active mode of program a, close programs a and b; a receiver for program c
			// is stopped, closed and removed.
			if (!Objects.eq(activeProgramMode, simpleProgramMode) && !programsInClose.containsKey(simpleProgramMode.getProgramId())) {
				final DataReceiver dataReceiver = dataReceivers.remove(simpleProgramMode);
				if (dataReceiver != null) {
					dataReceiver.stopAndCloseDb();
				}
			}
		}
		for (final String programId : programsInClose.keySet()) {
			// Close programs get receivers in the active place mode and language, and only when
			// that mode is in the cache.
			final SimpleProgramMode spm = new SimpleProgramMode(programId, activeProgramMode.getPlaceModeId(), activeProgramMode.getLanguageId());
			if (!dataReceivers.containsKey(spm)) {
				if (programModesManager.isModeInCache(spm)) {
					PlaceDAO placeManager = PlaceDAO.getAndOpen(mobiTripContext, spm, context);
					MTRouteManager routeManager = null;
					final Program program = programModesManager.getProgramFromCache(spm);
					if (program.hasRoute() && spm.getPlaceModeId() == ProgramModeType.SIGHTSEEING.getId()) {
						routeManager = MTRouteManager.getAndOpen(spm, mobiTripContext, context);
					}
					final DataReceiver closeDataReciver = new DataReceiver(spm, this, placeManager, routeManager, mobiTripContext, placesPreferences);
					placesPreferences.loadGroupDefinition(placeManager, spm, mobiTripContext, context);
					dataReceivers.put(spm, closeDataReciver);
				}
			}
		}

	}

	/**
	 * Stops every receiver. loadingStopped turns true if any of them was working, so the next
	 * refresh reloads even without a box change. The indicator is hidden.
	 */
	private void stopPlacesProcessing() {
		MTLog.d(AppUtils.getTag(this), "break working process");
		for (final DataReceiver dataReceiver : dataReceivers.values()) {
			loadingStopped = loadingStopped || dataReceiver.isWorking();
			dataReceiver.stop();
		}
		requestUpdateOfLoadingStatus(false);
	}

	/**
	 * STATIC stops rotation. DYNAMIC rotates around the tracked location only when one exists.
	 */
	public void setMapMode(final MapMode mapMode) {
		if (mapProvider == null) {
			return;
		}
		switch (mapMode) {
		case STATIC:
			mapProvider.stopMapRotation();
			break;
		case DYNAMIC:
			if (mobiTripContext.getTrackedLocation() != null) {
				mapProvider.rotateMap(mobiTripContext.getActiveAzimuth().floatValue(), mobiTripContext.getTrackedLocation());
			}
			break;
		}
	}

	/**
	 * Tests the polygon when one is defined, otherwise the bounding box. Null details or a null
	 * point give false.
	 */
	public boolean isInside(final ProgramLocationDetails locationDetails, final WgsPoint point) {
		if (locationDetails == null || point == null) {
			return false;
		}
		if (locationDetails.isPolygonDefined()) {
			return isInside(locationDetails.getPolygon(), point);
		} else {
			return isInside(locationDetails.getBox(), point);
		}
	}

	public boolean isInside(final WgsBoundingBox box, final WgsPoint point) {
		return (box == null || point == null) ? false : MapUtils.isInside(box, point);
	}

	public boolean isInside(final Polygon polygon, final WgsPoint point) {
		return mapProvider == null || polygon == null || point == null ? false : mapProvider.isInside(polygon, point);
	}

	/**
	 * Needs a location and a status other than NO_SERVICE; otherwise a hint is shown. The map
	 * centres on the fix only with a provider, GPS tracking is turned on, and the program under
	 * the new centre is checked.
	 */
	public void centerOnGPSLocation(boolean tracGps) {
		if (mobiTripContext.getLocation() != null && mobiTripContext.getLocationStatus() != LocationStatus.NO_SERVICE) {
			if (mapProvider != null) {
				mobiTripContext.setMapPosition(mobiTripContext.getLocationInWgs(), mobiTripContext.getZoomValue());
			}
			mobiTripContext.setTrackMode(TrackMode.TRACK_GPS);
			switchActiveProgramAfterMapMoveOrZoom();
		} else {
			UiUtils.showHint(mobiTripContext, context, R.string.no_gps_location);
		}
	}

	@Override
	public void azimuthToPlace(final MTPlace fullPlace, final ActionDrawable returnAction) {
		mobiTripContext.setActiveRoute(null);
		mobiTripContext.setAzimuthPlace(fullPlace);
		mapProvider.removePointViews(AZIMUTH);
		final AtomicInteger id = new AtomicInteger(-1);

		final ActionDrawable zoomAction = new ActionDrawable(context.getResources().getDrawable(R.drawable.centerg), R.string.help_place_center_point_title, R.string.help_place_center_point) {

			@Override
			public void doIt() {
				final WgsPoint cp = fullPlace.getWgsLocation();
				int zm = mobiTripContext.getZoomValue();
				// The current zoom is kept while its data zoom lies within the place's range.
				// Example: data zoom 14 with range 10 to 13 jumps to the place's own zoom level.
				if ((MapUtils.toDataZoom(mobiTripContext.getZoomValue()) > fullPlace.getMaxZoomLevel() || MapUtils.toDataZoom(mobiTripContext.getZoomValue()) < fullPlace.getMinZoomLevel())) {
					zm = MapUtils.toMapZoom(fullPlace.getZoomLevel());
				}
				mobiTripContext.setFreeze(true);
				mobiTripContext.setMapPosition(cp, zm);

			}
		};
		final ActionDrawable cancelAction = new ActionDrawable(context.getResources().getDrawable(R.drawable.newcancel), R.string.close) {

			@Override
			public void doIt() {
				// The place is removed from the map only if it was added just for this view and is
				// not part of the loaded data.
				if (mobiTripContext.getAzimuthPlace() != null && !mapDataContainer.isPlaceInStorage(mobiTripContext.getAzimuthPlace().getId())) {
					mapProvider.removePlace(mobiTripContext.getAzimuthPlace());
				}
				mobiTripContext.setAzimuthPlace(null);
				mobiTripContext.setMarkWayPoint(null);
				mapProvider.removePointView(id.get());
				mapProvider.requestMapRefresh();
			}
		};

		final ActionDrawable navAction = new ActionDrawable(context.getResources().getDrawable(R.drawable.googlenavigation), R.string.help_google_navigation_title, R.string.help_google_navigation) {

			@Override
			public void doIt() {
				mobiTripContext.fireAction(OPEN_NAVIGATION);

			}
		};
		navAction.setDrawable(context.getResources().getDrawable(R.drawable.googlenavigation));

		final ActionDrawable wrappedInfoAction = new ActionDrawable(context.getResources().getDrawable(R.drawable.info), R.string.help_place_info_title, R.string.help_place_info) {

			@Override
			public void doIt() {
				if (returnAction != null) {
					returnAction.doIt();
				} else {
					informationManager.showPlaceDialog(fullPlace);
				}
			}
		};
		// The info action uses the caller's icon when a return action exists.
		if (returnAction != null) {
			wrappedInfoAction.setDrawable(returnAction.getDrawable());
		} else {
			wrappedInfoAction.setDrawable(context.getResources().getDrawable(R.drawable.info));
		}
		id.set(mapProvider.addPointView(wrappedInfoAction, cancelAction, mobiTripContext.getAzimuthPlace(), AZIMUTH, -1, zoomAction, navAction));
		mapProvider.clearSelection();
		if (mobiTripContext.getWorkMode() == WorkMode.MAP) {
			if (mobiTripContext.getLocation() != null) {
				if (mobiTripContext.getWorkMode() != WorkMode.WALK && mobiTripContext.getWorkMode() != WorkMode.RIDE) {
					mobiTripContext.setWorkMode(WorkMode.WALK);
				}
			} else {
				UiUtils.showHint(mobiTripContext, context, R.string.no_gps_location, R.string.no_gps_inactive);
			}
		}
	}

	public void showRouteDetails(final MTRoute mobiRoute, final Action backAction) {
		routeDialog.showDetailsDialog(mobiRoute, backAction);
	}

	@Override
	public void showFullPlace(final MTPlace place, final MTRoute route, final ActionDrawable backAction, final boolean center) {
		if (mapProvider == null) {
			return;
		}
		mapProvider.removePointViews(ZOOM);
		final MTRoute currentRoute = mobiTripContext.getActiveRoute();
		final MTRouteDisplayType currentDisplayType = mobiTripContext.getRouteDisplayTypeCurrent();
		final WorkMode currentWorkMode = mobiTripContext.getWorkMode();
		final boolean currentFreez = mobiTripContext.isFreeze();

		if (route != null) {
			mobiTripContext.setWorkMode(WorkMode.MAP);
			mobiTripContext.setRouteDisplayTypeCurrent(MTRouteDisplayType.LIMITTED);
			mobiTripContext.setFreeze(true);
			route.resetAllTrackingData();
			mobiTripContext.setActiveRoute(route);
			mapProvider.activeModeRoutePreview();
		}

		final AtomicInteger viewId = new AtomicInteger(-1);
		final AtomicInteger actionId = new AtomicInteger(-1);
		final ActionDrawable zoomAction = new ActionDrawable(context.getResources().getDrawable(R.drawable.centerg), R.string.help_place_center_point_title, R.string.help_place_center_point) {
			@Override
			public void doIt() {
				// Centring re-opens this view with center set. The old ZOOM views are removed at
				// the start of that call and its stack entry here.
				mobiTripContext.removeActionFromStack(actionId.get());
				showFullPlace(place, route, backAction, true);
			}
		};

		final ActionDrawable cancelAction = new ActionDrawable(context.getResources().getDrawable(R.drawable.newcancel), R.string.close) {

			@Override
			public void doIt() {
				mobiTripContext.setActiveRoute(currentRoute);
				mobiTripContext.setRouteDisplayTypeCurrent(currentDisplayType);
				mobiTripContext.setWorkMode(currentWorkMode);
				mobiTripContext.setFreeze(currentFreez);
				mapProvider.deactiveModeRoutePreview();
				if (currentRoute != null) {
					activateRoute(currentRoute, currentRoute.getTrackedWayPointNumber(), currentRoute.isFixedTracking(), true);
				}
				mobiTripContext.removeActionFromStack(actionId.get());
				mapProvider.removePointViews(ZOOM);
				if (mobiTripContext.getMarkPlace() != null && !mapDataContainer.isPlaceInStorage(mobiTripContext.getMarkPlace().getId())) {
					mapProvider.removePlace(mobiTripContext.getMarkPlace());
				}
				mobiTripContext.setMarkPlace(null);
			}
		};
		// Restores state and marks, then runs the caller's back action or the place dialog. A view
		// opened from AR returns to AR.
		final ActionDrawable fullBackAction = new ActionDrawable() {

			@Override
			public void doIt() {
				cancelAction.doIt();
				mobiTripContext.setMarkPlace(null);
				if (backAction != null) {
					backAction.doIt();
				} else if (informationManager != null) {
					informationManager.showPlaceDialog(place);
				}
				if (currentWorkMode == WorkMode.AR) {
					mobiTripContext.setWorkMode(WorkMode.AR);
				}
			}

		};
		if (backAction != null) {
			fullBackAction.setDrawable(backAction.getDrawable());
		} else {
			fullBackAction.setDrawable(context.getResources().getDrawable(R.drawable.info));
		}
		final ActionDrawable detailsAction = new ActionDrawable(context.getResources().getDrawable(R.drawable.info), R.string.help_place_info_title, R.string.help_place_info) {

			@Override
			public void doIt() {
				if (backAction != null) {
					backAction.doIt();
				} else {
					informationManager.showPlaceDialog(place);
				}
			}
		};
		actionId.set(mobiTripContext.putOnActionStackOnStack(fullBackAction));
		// The stored instance is preferred so the marked place is the one drawn on the map. A
		// place not stored yet is stored and drawn first.
		MTPlace passedFullPlace = mapDataContainer.getStoredMTPlace(place.getId());
		if (passedFullPlace == null) {
			mapDataContainer.storeMTPlaces(Arrays.asList(place));
			mapProvider.addPlace(place);
			passedFullPlace = place;
		}
		if (center) {
			final WgsPoint cp = passedFullPlace.getWgsLocation();
			int zm = mobiTripContext.getZoomValue();
			if ((MapUtils.toDataZoom(mobiTripContext.getZoomValue()) > passedFullPlace.getMaxZoomLevel() || MapUtils.toDataZoom(mobiTripContext.getZoomValue()) < passedFullPlace.getMinZoomLevel())) {
				zm = MapUtils.toMapZoom(passedFullPlace.getZoomLevel());
			}
			mobiTripContext.setFreeze(true);
			mobiTripContext.setMapPosition(cp, zm);
			if (mobiTripContext.getWorkMode() == WorkMode.AR) {
				mobiTripContext.setWorkMode(WorkMode.MAP);
			}
		} else {
			// Without centring, the freeze is only lifted temporarily.
			mobiTripContext.cancelFreezeTemporary();
		}
		mobiTripContext.setMarkPlace(passedFullPlace);
		final ActionDrawable navAction = new ActionDrawable(context.getResources().getDrawable(R.drawable.googlenavigation), R.string.help_google_navigation_title, R.string.help_google_navigation) {

			@Override
			public void doIt() {
				// Navigation records the marked place as the azimuth target before firing
				// OPEN_NAVIGATION with the place.
				mobiTripContext.setAzimuthPlace(mobiTripContext.getMarkPlace());
				mobiTripContext.fireAction(MobiTripContext.OPEN_NAVIGATION, place);

			}
		};
		final ActionDrawable azimuthAction = new ActionDrawable(context.getResources().getDrawable(R.drawable.azimuthb), R.string.help_place_azimuth_title, R.string.help_place_azimuth) {

			@Override
			public void doIt() {
				// The place view is replaced by the azimuth view for the same place.
				mapProvider.removePointView(viewId.get());
				azimuthToPlace(place, backAction);
			}
		};
		final int id = mapProvider.addPointView(fullBackAction, cancelAction, place, ZOOM, actionId.get(), detailsAction, zoomAction, azimuthAction, navAction);
		viewId.set(id);
		mapProvider.clearHighlight();
	}

	/**
	 * Removes everything from both providers and clears stored places and routes. Close programs
	 * are not touched.
	 */
	public void clearBuffersAll() {
		if (mapProvider != null) {
			mapProvider.removeAll();
		}
		if (arProvider != null) {
			arProvider.removeAll();
		}
		mapDataContainer.clearMTPlaceStorage();
		mapDataContainer.clearRoutesStorage();
	}

	/**
	 * Removes the place through the favorite receiver's DAO, then forces a clearing refresh so
	 * favorite marks redraw. Nothing happens without a favorite receiver.
	 */
	public void removePlaceFromFavorite(final MTPlace fullPlace) {
		final DataReceiver favDataReceiver = dataReceivers.get(favoriteSimpleProgramMode);
		if (favDataReceiver != null) {
			final PlaceDAO favoritePlaceManager = favDataReceiver.getPlaceManager();
			if (favoritePlaceManager != null) {
				favoritePlaceManager.removePlace(fullPlace, true);
				refreshPoints(true, true, false);
			}
		}

	}

	@Override
	public void onMapToLoad(final List<OnlineMapSource> onlineMapsToLoad, final List<MapLink> mapLinks) {
		downloadDialog.showMapLoading(mapLinks);

	}

	@Override
	public void onTap(final List<MTRouteWayPoint> wayPoints, final List<MTPlace> fullPlaces, List<String> inputProgramIds, final List<MTRoute> routes, final boolean gpsSelected) {
		if (informationManager == null) {
			return;
		}
		if (inputProgramIds == null) {
			inputProgramIds = new ArrayList<String>();
		}
		mobiTripContext.setMarkPlace(null);
		mapProvider.removePointViews(ZOOM);
		if (mobiTripContext.getActivePlaceMode() != null) {
			// The active program's id, lowercased, is removed so a tap inside the current program
			// does not offer switching to it.
			inputProgramIds.remove(mobiTripContext.getActivePlaceMode().getProgramId().toLowerCase());
		}
		final List<Program> programs = ProgramModesManager.getProgramModesManager(mobiTripContext, context).getProgramsFromCache(inputProgramIds, Language.getLocalLanguage().getId());
		// Iterating backwards keeps the indices valid while SPECIAL programs are removed.
		for (int i = programs.size() - 1; i >= 0; i--) {
			if (programs.get(i).getProgramType() == ProgramType.SPECIAL) {
				programs.remove(i);
			}
		}
		if (fullPlaces.size() == 1 && programs.size() == 0 && gpsSelected == false && wayPoints.size() == 0 && routes.size() == 0) {
			informationManager.showPlaceDialog(fullPlaces.iterator().next());
		} else if (fullPlaces.size() == 0 && programs.size() == 1 && gpsSelected == false && wayPoints.size() == 0 && routes.size() == 0) {
			final Program program = programs.get(0);
			// A non-MAP program switches mode; a MAP program opens its note dialog.
			if (program.getProgramType() != ProgramType.MAP) {
				exeuteProgramModeSwitchAfterProgramChoose(program);
			} else {
				showMapNoteDialog(program);
			}
		} else if (fullPlaces.size() == 0 && programs.size() == 0 && gpsSelected == true && wayPoints.size() == 0 && routes.size() == 0) {
			informationManager.showGpsDialog();
		} else if (fullPlaces.size() == 0 && programs.size() == 0 && gpsSelected == false && wayPoints.size() > 0 && routes.size() == 0) {
			informationManager.showWayPointDialog(mobiTripContext.getActiveRoute(), wayPoints);
		} else if (fullPlaces.size() == 0 && programs.size() == 0 && gpsSelected == false && wayPoints.size() == 0 && routes.size() == 1) {
			informationManager.showRouteDialog(routes.get(0));
		} else if (fullPlaces.size() > 0 || programs.size() > 0 || wayPoints.size() > 0 || routes.size() > 0) {
			final Collection<Pair<Program, Action>> programPairs = new ArrayList<Pair<Program, Action>>();
			for (final Program program : programs) {
				if (program != null) {
					programPairs.add(new Pair<Program, Action>(program, new Action() {

						@Override
						public void doIt() {
							if (program.getProgramType() != ProgramType.MAP) {
								exeuteProgramModeSwitchAfterProgramChoose(program);
								informationManager.hideDialogs(DialogType.NONE);
							} else {
								showMapNoteDialog(program);
							}
						}
					}));
				}

			}
			informationManager.showPlacesListDialog(fullPlaces, routes, wayPoints, programPairs, gpsSelected, mobiTripContext.getActiveRoute());
		}
	}

	private void showMapNoteDialog(final Program program) {
		informationManager.showMapProgramDialog(program);

	}

	/**
	 * Lists the route places whose ids are given, loading the route's places first when needed.
	 * Fewer than 20 ids load on the calling thread, and more go through a waiting dialog. An empty
	 * result shows a hint and runs backAction; onDataLoad is optional.
	 */
	public void showRoutePlaceList(final List<Integer> fullPlaceIds, final MTRoute route, final Action onDataLoad, final Action backAction) {
		final List<MTPlace> list = new ArrayList<MTPlace>();
		final Action loadAction = new Action() {

			@Override
			public void doIt() {
				if (route.getFullPlaces().size() == 0) {
					updateRoutePlaces(route);
				}
				for (final MTPlace place : route.getFullPlaces()) {
					if (fullPlaceIds.contains(place.getId())) {
						list.add(place);
					}
				}
			}
		};
		final Action loadFinish = new Action() {

			@Override
			public void doIt() {

				if (list.size() > 0) {
					informationManager.showRoutePlacesListDialog(list, backAction, route);
				} else {
					UiUtils.showHintMessage(context, R.string.route_no_points);
					backAction.doIt();
				}
				if (onDataLoad != null) {
					onDataLoad.doIt();
				}
			}

		};
		if (fullPlaceIds.size() < 20) {
			loadAction.doIt();
			loadFinish.doIt();
		} else {
			UiUtils.showWaitingDialogTask(loadAction, loadFinish, context);
		}

	}

	/**
	 * Lists all places of the route. The 20 threshold uses the route's place id count, and
	 * onDataLoad runs only when the list is not empty.
	 */
	public void showRoutePlaceList(final MTRoute route, final Action onDataLoad, final Action backAction) {
		final List<MTPlace> list = new ArrayList<MTPlace>();
		final Action loadAction = new Action() {

			@Override
			public void doIt() {
				if (route.getFullPlaces().size() == 0) {
					updateRoutePlaces(route);
				}
				list.addAll(route.getFullPlaces());
			}
		};
		final Action loadFinish = new Action() {

			@Override
			public void doIt() {

				if (list.size() > 0) {
					informationManager.showRoutePlacesListDialog(list, backAction, route);
					onDataLoad.doIt();
				} else {
					UiUtils.showHintMessage(context, R.string.route_no_points);
				}
			}

		};
		if (route.getPlacesIds().size() < 20) {
			loadAction.doIt();
			loadFinish.doIt();
		} else {
			UiUtils.showWaitingDialogTask(loadAction, loadFinish, context);
		}

	}

	public void showRouteWayPointsList(final MTRoute mobiRoute, final List<MTRouteWayPoint> mobiRouteWayPoints, final Action onBackAction) {
		informationManager.showWayPointDialog(mobiRoute, mobiRouteWayPoints, onBackAction);
	}

	/**
	 * Lists places of the active mode by id, with the same 20-id threshold. onDataLoad runs
	 * whether or not places were found.
	 */
	public void showPlaceList(final List<Integer> fullPlaceIds, final Action onDataLoad, final Action backAction) {
		final List<MTPlace> list = new ArrayList<MTPlace>();

		final Action loadFinish = new Action() {
			@Override
			public void doIt() {
				if (list.size() > 0) {
					informationManager.showPlacesListDialog(list, backAction);
				} else {
					UiUtils.showHintMessage(context, R.string.no_places_for_criteria);
				}
				onDataLoad.doIt();
			}
		};
		if (fullPlaceIds.size() < 20) {
			list.addAll(getPlacesByIds(fullPlaceIds, mobiTripContext.getActivePlaceMode()));
			loadFinish.doIt();
		} else {
			UiUtils.showWaitingDialogTask(new Action() {
				@Override
				public void doIt() {
					list.addAll(getPlacesByIds(fullPlaceIds, mobiTripContext.getActivePlaceMode()));
				}
			}, loadFinish, context);
		}
	}

	/**
	 * Returns an empty list when the mode is not cached or the query fails.
	 */
	private synchronized List<MTPlace> getPlacesByIds(List<Integer> fullPlaceIds, SimpleProgramMode simpleProgramMode) {
		try {
			if (checkAndReloadPlaceManager(simpleProgramMode)) {
				return lastPlaceManager.getFullPlaces(fullPlaceIds, this.placesPreferences);
			}
		} catch (final Exception e) {
			MTLog.e(AppUtils.getTag(this), "Error during event check", e);
		}
		return new ArrayList<MTPlace>();
	}

	/**
	 * Runs on the handler from EventBuffer. While frozen it only redraws. Otherwise it rotates on
	 * direction changes in DYNAMIC mode, follows the GPS fix in TRACK_GPS, and rotates around the
	 * fix with the GPS compass.
	 */
	private synchronized void updatePosition(boolean gps, boolean direction) {
		if (mapProvider == null) {
			return;
		}
		if (informationManager != null && gps) {
			informationManager.updateLocation();
		}

		if (mobiTripContext.isFreeze()) {
			if (mapProvider != null) {
				mapProvider.requestMapRefresh();
			}
		} else {
			if (direction && mobiTripContext.getMapMode() == MapMode.DYNAMIC) {
				if (mobiTripContext.getMapCenter() != null) {
					mapProvider.rotateMap(mobiTripContext.getActiveAzimuth().floatValue());
				}
			}
			if (gps && mobiTripContext.getLocationStatus() != null && mobiTripContext.getLocation() != null) {
				final WgsPoint gp = locationToWgsPoint(mobiTripContext.getLocation());
				if (mobiTripContext.getTrackMode() == TrackMode.TRACK_GPS) {
					mobiTripContext.setMapPosition(gp, mobiTripContext.getZoomValue());
				}

				if (mobiTripContext.getDirectionMode() == DirectionMode.GPS_COMPASS) {
					if (mobiTripContext.getMapMode() == MapMode.DYNAMIC) {
						mapProvider.rotateMap(mobiTripContext.getActiveAzimuth().floatValue(), gp);
					}
				}
			} else {
				// Without a usable fix the map redraws only for a GPS update or when the compass
				// or track angle is shown.
				if (gps || mobiTripContext.isShowCompass() || mobiTripContext.isShowTrackAngle()) {
					mapProvider.requestMapRefresh();
				}
			}
		}
	}

	/**
	 * Return instance of mobiRoute loaded from database reserved in manager.
	 */
	public MTRoute reloadFromSource(MTRoute mobiRoute) {
		if (mobiRoute == null || mobiRoute.getSimpleProgramMode() == null) {
			return null;
		}
		// This also switches the shared route manager to the route's mode.
		if (checkAndReloadRouteManager(mobiRoute.getSimpleProgramMode())) {
			try {
				return lastMobiRouteManager.getMobiRouteFromCache(mobiRoute.getId());
			} catch (final Exception e) {
				MTLog.e(AppUtils.getTag(this), "Error during reload  route exist", e);
			}
		}
		return null;
	}

	/**
	 * Returns an empty set for a null place, an id of zero or less, or an uncached mode, and null
	 * if the query fails.
	 */
	public synchronized Set<MTPlace> getChildren(final MTPlace place) {
		Set<MTPlace> children = new HashSet<MTPlace>();
		if (place != null && place.getId() > 0) {
			if (checkAndReloadPlaceManager(place.getOrginalSourceProgramMode())) {
				try {
					children = lastPlaceManager.getChildren(place, placesPreferences);
				} catch (final Exception e) {
					MTLog.e(AppUtils.getTag(this), "Error during get of place childrens", e);
					children = null;
				}

			}
		}
		return children;
	}

	/**
	 * False for a null place, an id of zero or less, an uncached mode or a failure.
	 */
	public synchronized boolean hasChildren(final MTPlace place) {
		boolean result = false;
		if (place != null && place.getId() > 0) {
			if (checkAndReloadPlaceManager(place.getOrginalSourceProgramMode())) {
				try {
					result = lastPlaceManager.hasChildren(place, placesPreferences);
				} catch (final Exception e) {
					MTLog.e(AppUtils.getTag(this), "Error during check of children", e);
				}

			}
		}
		return result;
	}

	/**
	 * Null for a null place, an id of zero or less, an uncached mode or a failure.
	 */
	public synchronized MTPlace getParent(final MTPlace place) {
		MTPlace parent = null;
		if (place != null && place.getId() > 0) {
			if (checkAndReloadPlaceManager(place.getOrginalSourceProgramMode())) {
				try {
					parent = lastPlaceManager.getParent(place, placesPreferences);
				} catch (final Exception e) {
					MTLog.e(AppUtils.getTag(this), "Error during get of parent", e);
				}

			}
		}
		return parent;
	}

	/**
	 * Asks the route manager of the place's original source mode. Any failure gives false.
	 */
	public boolean hasRoute(final MTPlace place) {
		if (place != null && place.getOrginalSourceProgramMode() != null) {
			if (checkAndReloadRouteManager(place.getOrginalSourceProgramMode())) {
				try {
					return lastMobiRouteManager.hasPlaceRoutesOnCache(place);
				} catch (final Exception e) {
					MTLog.e(AppUtils.getTag(this), "Error during checking route exist", e);
				}
			}
		}
		return false;
	}

	/**
	 * Keeps a single reusable DAO, reopened only when the mode changes. If the new mode is not
	 * cached, the old DAO is closed and dropped, and false is returned.
	 */
	private synchronized boolean checkAndReloadPlaceManager(final SimpleProgramMode simpleProgramMode) {
		boolean loaded = false;
		try {
			// A DAO that is already open for an equal mode, compared by Objects.eq, is reused
			// without reopening.
			if (lastPlaceManager == null || !Objects.eq(lastPlaceManager.getSimpleProgramMode(), simpleProgramMode)) {
				if (lastPlaceManager != null) {
					lastPlaceManager.closeDb();
					lastPlaceManager = null;
				}
				// For a mode not in cache the old DAO stays closed, lastPlaceManager stays null
				// and false is returned.
				if (ProgramModesManager.getProgramModesManager(mobiTripContext, context).isModeInCache(simpleProgramMode)) {
					lastPlaceManager = PlaceDAO.getAndOpen(mobiTripContext, simpleProgramMode, context);
				}
			}
			if (lastPlaceManager != null) {
				loaded = true;
			}
		} catch (final Exception e) {
			// A failure is logged and gives false. Whatever DAO state was reached before it is
			// kept.
			MTLog.e(AppUtils.getTag(this), "Error during place manager load", e);
		}
		return loaded;
	}

	/**
	 * Same caching as the place DAO, but for the EVENT mode of the input's program and language.
	 * It is not synchronized.
	 */
	private boolean checkAndReloadEventPlaceManager(final SimpleProgramMode inputProgramMode) {
		boolean loaded = false;
		try {
			final SimpleProgramMode simpleProgramMode = new SimpleProgramMode(inputProgramMode.getProgramId(), ProgramModeType.EVENT.getId(), inputProgramMode.getLanguageId());
			if (lastEventPlaceManager == null || !Objects.eq(lastEventPlaceManager.getSimpleProgramMode(), simpleProgramMode)) {
				if (lastEventPlaceManager != null) {
					lastEventPlaceManager.closeDb();
					lastEventPlaceManager = null;
				}
				if (ProgramModesManager.getProgramModesManager(mobiTripContext, context).isModeInCache(simpleProgramMode)) {
					lastEventPlaceManager = PlaceDAO.getAndOpen(mobiTripContext, simpleProgramMode, context);
				}
			}
			if (lastEventPlaceManager != null) {
				loaded = true;
			}
		} catch (final Exception e) {
			MTLog.e(AppUtils.getTag(this), "Error during event manager load", e);
		}
		return loaded;
	}

	/**
	 * Same caching for the route DAO. A freshly opened manager also loads all its data from the
	 * database, so alternating between two modes reloads on every switch.
	 */
	private boolean checkAndReloadRouteManager(final SimpleProgramMode simpleProgramMode) {
		boolean loaded = false;
		try {
			if (lastMobiRouteManager == null || !Objects.eq(lastMobiRouteManager.getSimpleProgramMode(), simpleProgramMode)) {
				if (lastMobiRouteManager != null) {
					lastMobiRouteManager.closeDb();
					lastMobiRouteManager = null;
				}
				if (ProgramModesManager.getProgramModesManager(mobiTripContext, context).isModeInCache(simpleProgramMode)) {
					lastMobiRouteManager = MTRouteManager.getAndOpen(simpleProgramMode, mobiTripContext, context);
					lastMobiRouteManager.loadAllDataFromDatabase();
				}
			}
			if (lastMobiRouteManager != null) {
				loaded = true;
			}
		} catch (final Exception e) {
			MTLog.e(AppUtils.getTag(this), "Error during route manager load", e);
		}
		return loaded;
	}

	public boolean hasEvents(final MTPlace place) {
		boolean result = false;
		if (place != null && place.getId() > 0) {
			if (checkAndReloadEventPlaceManager(place.getOrginalSourceProgramMode())) {
				try {
					result = lastEventPlaceManager.hasEvent(place, placesPreferences);
				} catch (final Exception e) {
					MTLog.e(AppUtils.getTag(this), "Error during event check", e);
				}
			}
		}
		return result;
	}

	/**
	 * Returns an empty set for a null place, an id of zero or less, an uncached event mode or a
	 * failure, and never null.
	 */
	public Set<MTEvent> getEvents(final MTPlace place) {
		Set<MTEvent> set;
		if (place == null) {
			set = new HashSet<MTEvent>();
		} else if (place != null && place.getId() > 0) {
			if (checkAndReloadEventPlaceManager(place.getOrginalSourceProgramMode())) {
				try {
					set = lastEventPlaceManager.getPlaceEvent(place, placesPreferences);
				} catch (final Exception e) {
					MTLog.e(AppUtils.getTag(this), "Error during search of events", e);
					set = new HashSet<MTEvent>();
				}
			} else {
				set = new HashSet<MTEvent>();
			}
		} else {
			set = new HashSet<MTEvent>();
		}
		return set;
	}

	/**
	 * Looks up the event's parent place in the parent's program mode. Returns null for a missing
	 * event, a parent id of zero or less, an uncached mode or a failure.
	 */
	public synchronized MTPlace getParent(final MTEvent event) {
		MTPlace place = null;
		if (event != null && event.getEventParentId() > 0) {
			if (checkAndReloadPlaceManager(event.getEventParentProgramMode())) {
				try {
					place = lastPlaceManager.getFullPlace(event.getEventParentId(), placesPreferences);
				} catch (final Exception e) {
					MTLog.e(AppUtils.getTag(this), "Error during search of event parent search", e);
				}
			}
		}
		return place;
	}

	/**
	 * A route already marked loaded is returned as it is. Otherwise the cached instance from the
	 * route manager is returned, or null when that fails.
	 */
	public MTRoute checkAndReloadRoute(MTRoute route) {
		if (route == null || route.getSimpleProgramMode() == null) {
			return null;
		}
		if (route.isLoaded()) {
			return route;
		}
		if (checkAndReloadRouteManager(route.getSimpleProgramMode())) {
			try {
				return lastMobiRouteManager.getMobiRouteFromCache(route.getId());
			} catch (final Exception e) {
				MTLog.e(AppUtils.getTag(this), "Error during update route description", e);
			}
		}
		return null;
	}

	/**
	 * Text is taken from the database first, then from the route's file, and finally the
	 * lack-of-text string plus a newline. Nothing is set when the mode is not cached or a failure
	 * occurs.
	 */
	public void updateRouteDescription(final MTRoute route) {
		if (route == null || route.getSimpleProgramMode() == null) {
			return;
		}
		if (checkAndReloadRouteManager(route.getSimpleProgramMode())) {
			try {
				String ds = lastMobiRouteManager.getMobiRouteText(route.getId());
				if (ds == null) {
					ds = route.getRouteDescriptionFromFile();
				}
				if (ds == null) {
					ds = context.getString(R.string.detail_dialog_lock_of_text) + "\n";
				}
				route.setText(ds);
			} catch (final Exception e) {
				MTLog.e(AppUtils.getTag(this), "Error during update route description", e);
			}
		}

	}

	/**
	 * Same fallback chain as for routes. Places with an id of zero or less or an uncached mode
	 * also get the lack-of-text string.
	 */
	public synchronized void updatePlaceDescription(final MTPlace place) {
		String ds = null;
		if (place != null && place.getId() > 0) {
			if (checkAndReloadPlaceManager(place.getOrginalSourceProgramMode())) {
				ds = lastPlaceManager.getPlaceText(place.getId());
				if (ds == null) {
					ds = place.getPlaceDesriptionFromFile();
				}
			}
		}
		if (ds == null) {
			ds = context.getString(R.string.detail_dialog_lock_of_text) + "\n";
		}
		place.setText(ds);
	}

	@Override
	public boolean isPlaceToRemove(final MTPlace place) {
		boolean removable = true;
		if (Objects.eq(mobiTripContext.getAzimuthPlace(), place) || Objects.eq(mobiTripContext.getMarkPlace(), place)) {
			removable = false;
		} else {
			if (mobiTripContext.getWorkMode() == WorkMode.AR) {
				if (mobiTripContext.getLocation() != null && mobiTripContext.getTrackedLocation() != null && place.getWgsLocation() != null) {
					final double dis = MapUtils.getDisntace(place.getWgsLocation(), mobiTripContext.getTrackedLocation());
					// The test is not-greater, so with a 500 m AR distance places at 499 m and at
					// exactly 500 m stay and a place at 501 m is removable.
					if (!(dis > mobiTripContext.getArMode().getDistance())) {
						removable = false;
					}
				}
			} else {
				if (mobiTripContext.getScreenCoordination() != null) {
					if (place.isVisibleAtZoom(mobiTripContext.getZoomValue())) {
						final WgsBoundingBox box = mobiTripContext.getScreenCoordinationExtended();
						if (box != null) {
							if (!MapUtils.pointNotInRange(place.getWgsLocation(), box.getWgsMin(), box.getWgsMax())) {
								removable = false;
							}
						}
					}
				}
			}

		}

		return removable;
	}

	@Override
	public boolean isPlaceAlreadyStored(final MTPlace place) {
		return mapDataContainer.isPlaceInStorage(place.getId());
	}

	@Override
	public void synchFavorite(final MTPlace place) {
		if (place == null) {
			return;
		}
		MTPlace existPlace = mapDataContainer.getStoredMTPlace(place.getId());
		if (existPlace != null) {
			if (place.isFavorite() != existPlace.isFavorite()) {
				existPlace.setFavorite(true);
				existPlace.setMaxRankings();
			}
		}

	}

	@Override
	public void addPlacesToDataDisplayManager(final Collection<MTPlace> places, boolean bulkLoadFinished) {
		mapDataContainer.storeMTPlaces(places);
		if (mobiTripContext.getWorkMode() == WorkMode.AR) {
			arProvider.addPlaces(places);
		} else {
			mapProvider.addPlaces(places, bulkLoadFinished);
		}
	}

	@Override
	public void addRoutesToDataDisplayManager(final Collection<MTRoute> routes) {
		mapDataContainer.storeRoutes(routes);
		mapProvider.addRoutes(routes);
	}

	@Override
	public Collection<MTPlace> getAllPlaces() {
		return mapDataContainer.getAllStoredPlaces();
	}

	@Override
	public Collection<MTRoute> getAllRoutes() {
		return mapDataContainer.getAllStoredRoutes();
	}

	@Override
	public void removePlacesFromDataDisplayManager(final Collection<MTPlace> places) {
		mapDataContainer.removeMTPlaces(places);
		if (mobiTripContext.getWorkMode() == WorkMode.AR) {
			arProvider.removePlaces(places);
		} else {
			mapProvider.removePlaces(places);
		}
	}

	@Override
	public void removeRoutesFromDataDisplayManager(final Collection<MTRoute> routes) {
		mapDataContainer.removeRoutesFromStorage(routes);
		mapProvider.removeRoutes(routes);
	}

}
