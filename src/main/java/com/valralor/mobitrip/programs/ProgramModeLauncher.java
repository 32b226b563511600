/*
 * Switches the app's active program mode and brings dependent state in line. launch chooses what
 * the loading dialog shows, then posts a delayed runnable to the activity's handler that runs
 * switchMode and an optional follow-up action, showing the dialog first unless silent. switchMode
 * stops the data manager if the place-mode id changes, purges completed events, migrates route
 * text files, sets the new active mode, restarts the manager, repositions the map, restores or
 * clears the tracked route, and fires update and reload actions. centerMap serves switchMode,
 * while findRelatedProgramMode maps a program to the mode matching a reference place-mode id.
 */
package com.valralor.mobitrip.programs;

import android.content.Context;

import com.bugsense.trace.BugSenseHandler;
import com.nutiteq.components.WgsPoint;
import com.valralor.mobitrip.DataDisplayManager;
import com.valralor.mobitrip.MTLog;
import com.valralor.mobitrip.MobiTripActivity;
import com.valralor.mobitrip.R;
import com.valralor.mobitrip.images.IconsManager;
import com.valralor.mobitrip.maps.MapProvider;
import com.valralor.mobitrip.places.PlaceDAO;
import com.valralor.mobitrip.preferences.MobiTripContext;
import com.valralor.mobitrip.preferences.PlacesPreferences;
import com.valralor.mobitrip.preferences.TrackMode;
import com.valralor.mobitrip.preferences.WorkMode;
import com.valralor.mobitrip.routes.MTRoute;
import com.valralor.mobitrip.routes.MTRouteMigrateTextFilesToDatabase;
import com.valralor.mobitrip.utils.Action;
import com.valralor.mobitrip.utils.AppUtils;

public class ProgramModeLauncher {
	/**
	 * Created once in the constructor and reused by every launch.
	 */
	private ProgramLoadingDialog dialog;
	private ProgramModesManager programModesManager;
	private MobiTripContext mobiTripContext;
	private Context context;
	private PlacesPreferences placesPreferences;
	private MapProvider mapProvider;
	private DataDisplayManager dataManager;

	public ProgramModeLauncher(ProgramModesManager programModesManager,
			DataDisplayManager dataManager, MapProvider mapProvider,
			MobiTripContext mobiTripContext,
			PlacesPreferences placesPreferences, Context context) {
		this.context = context;
		dialog = new ProgramLoadingDialog(context);
		this.mobiTripContext = mobiTripContext;
		this.placesPreferences = placesPreferences;
		this.dataManager = dataManager;
		this.mapProvider = mapProvider;
		this.programModesManager = programModesManager;
	}

	/**
	 * centerAt, when non-null, overrides map positioning; leftRoute keeps the tracked and active
	 * route across the switch; reload forces a place reload even if the manager was not restarted.
	 */
	private void switchMode(ProgramMode newPlaceMode, WgsPoint centerAt,
			boolean leftRoute, boolean reload) {
		boolean restartManaer = false;

		// Read before setActivePlaceMode so the outgoing mode can be compared with the new one
		// further down.
		ProgramMode loadedPlaceMode = mobiTripContext.getActivePlaceMode();

		if (loadedPlaceMode != null) {
			loadedPlaceMode.setRouteActive(false);
		}

		// The manager is stopped only when a mode was loaded and the place-mode id changes;
		// switching programs within the same place mode keeps it running.
		if (loadedPlaceMode != null && mobiTripContext.getActivePlaceMode() != null
				&& newPlaceMode.getPlaceModeId() != mobiTripContext.getActivePlaceMode()
						.getPlaceModeId()) {
			if (dataManager != null) {
				restartManaer = true;
				dataManager.stopManager(true);
			}
		}

		if (newPlaceMode.getProgramModeType() == ProgramModeType.EVENT) {
			PlaceDAO dao = null;

			// Failures while opening or cleaning are logged and reported but not rethrown, so the
			// switch carries on; the database is closed only if it was opened.
			try {
				dao = PlaceDAO.getAndOpen(mobiTripContext, newPlaceMode, context);
				dao.removeCompletedEvents();
			} catch (Throwable ex) {
				MTLog.e(AppUtils.getTag(this), "Can not clean events", ex);
				BugSenseHandler.sendExceptionMessage("Critical", "Can not clean events", new Exception(ex));
			} finally {
				if (dao != null) {
					dao.closeDb();
				}
			}

		}
		
		// Start migrate text files
		MTRouteMigrateTextFilesToDatabase migrator = new MTRouteMigrateTextFilesToDatabase(newPlaceMode, mobiTripContext, context);
		// Runs synchronously, before the new mode becomes active.
		if(migrator.isAnythingToMove()) {
			migrator.moveFilesToDatabase();
		}
		// Finish migrating text files

		mobiTripContext.setActivePlaceMode(newPlaceMode);

		// Happens after setActivePlaceMode, so the restarted manager sees the new mode as active;
		// the icon storage is cleared alongside.
		if (restartManaer) {
			dataManager.startManager();
			IconsManager.getInstance(context).clearStorage(false, context);
		}

		// An explicit centerAt wins at the current zoom; otherwise modes with id "common" or
		// without location details leave the map where it is.
		if (centerAt != null) {
			mobiTripContext.setMapPosition(centerAt,
					mobiTripContext.getZoomValue());
		} else if (newPlaceMode.getProgramLocationDetails() != null
				&& !newPlaceMode.getProgramId().equals("common")) {

			// Because && binds tighter than ||, this is true when the previous mode has the same
			// program id, or the map center is inside the program, or the device is outside it.
			// The else branch covers a new program whose area holds the device but not the map
			// center, and centers on GPS instead.
			if (loadedPlaceMode != null
					&& (loadedPlaceMode == null || loadedPlaceMode
							.getProgramId().equalsIgnoreCase(
									newPlaceMode.getProgramId()))
					|| dataManager.isInside(
							newPlaceMode.getProgramLocationDetails(),
							mobiTripContext.getMapCenter())
					|| !dataManager.isInside(
							newPlaceMode.getProgramLocationDetails(),
							mobiTripContext.getLocationInWgs())) {
				// True when there was no previous mode, or the program changed and the map center
				// lies outside the program.
				if (loadedPlaceMode == null
						|| !loadedPlaceMode.getProgramId().equalsIgnoreCase(
								newPlaceMode.getProgramId())
						&& !dataManager.isInside(
								newPlaceMode.getProgramLocationDetails(),
								mobiTripContext.getMapCenter())) {
					mobiTripContext.setWorkMode(WorkMode.MAP);
					centerMap(newPlaceMode.getProgramLocationDetails());
				}
			} else {
				mobiTripContext
						.fireAction(MobiTripContext.CENTER_ON_GPS_POSITION);
			}
		}

		// The tracked route is taken and cleared on every switch and restored through
		// activateRoute only when leftRoute is set.
		MTRoute storedRoute = mobiTripContext.getTrackedMobiRoute();
		mobiTripContext.setTrackedMobiRoute(null);

		if (leftRoute && storedRoute != null) {

			dataManager.activateRoute(storedRoute,
					storedRoute.getTrackedWayPointNumber(),
					storedRoute.isFixedTracking(), true);

			mobiTripContext.setWorkMode(WorkMode.WALK);
		}

		// Without leftRoute the active route is dropped; with it, the new mode is flagged
		// route-active only if an active route remains.
		if (!leftRoute) {
			mobiTripContext.setActiveRoute(null);
		} else if (leftRoute && mobiTripContext.getActiveRoute() != null) {
			newPlaceMode.setRouteActive(true);
		}

		mobiTripContext.fireAction(MobiTripContext.ACTIVE_PLACE_MODE_UPDATED);

		if (restartManaer || reload) {
			placesPreferences.fireAction(PlacesPreferences.RELOAD_PLACES);
		}
		
		// Statistics are skipped for modes whose id is "common".
		if(!newPlaceMode.getProgramId().equalsIgnoreCase("common") ) {
			mobiTripContext.getStatisticsHelper().reportProgramModeSwitch(newPlaceMode);
		}
		
	}

	/**
	 * A null programMode does nothing. If the program id matches the active mode, the dialog shows
	 * the given mode; otherwise it shows the manager's cached program for it.
	 */
	public void launch(final ProgramMode programMode, final WgsPoint centerAt,
			final boolean withRouteNavigation, final boolean silent, final Action executeAfterSwitch) {
		if (programMode != null) {
			if (mobiTripContext.getActivePlaceMode() != null
					&& programMode.getProgramId().equalsIgnoreCase(
							mobiTripContext.getActivePlaceMode().getProgramId())) {
				dialog.update(context.getString(R.string.program_loading),
						programMode);
			} else {

				dialog.update(context.getString(R.string.program_loading),
						programModesManager.getProgramFromCache(programMode));
			}

			// The dialog is shown in one message and the switch runs in another 50 ms later, so
			// the dialog can appear before the switch work runs; reload is true on this path.
			if (!silent) {
				MobiTripActivity.getPropertyHandler().post(new Runnable() {
					@Override
					public void run() {
						dialog.show();

						MobiTripActivity.getPropertyHandler().postDelayed(
								new Runnable() {
									@Override
									public void run() {
										mobiTripContext.setHide(false);
										switchMode(programMode, centerAt,
												withRouteNavigation, !silent);
										
										if(executeAfterSwitch != null) {
											executeAfterSwitch.doIt();
										}

										dialog.dismiss();
									}
								}, 50);
					}
				});
			} else {
				// On the silent path no dialog is shown, the !silent check below is false so
				// setHide is skipped, and reload is passed as false.
				MobiTripActivity.getPropertyHandler().postDelayed(
						new Runnable() {
							@Override
							public void run() {
								if (!silent) {
									mobiTripContext.setHide(false);
								}
								switchMode(programMode, centerAt,
										withRouteNavigation, !silent ? true
												: false);
								if(executeAfterSwitch != null) {
									executeAfterSwitch.doIt();
								}
							}
						}, 50);
			}
		}
	}

	/**
	 * Targets getActingPoint. In MAP work mode tracking is turned off and the map moves only if
	 * the program is neither around the map center nor visible; in other work modes the app
	 * switches to MAP only in that same case.
	 */
	private void centerMap(ProgramLocationDetails details) {
		if (details != null && mapProvider != null) {
			final WgsPoint defaultCenter = details.getActingPoint();
			if (mobiTripContext.getWorkMode() == WorkMode.MAP) {
				mobiTripContext.setTrackMode(TrackMode.NONE);
				if (dataManager.isInside(details, mobiTripContext.getMapCenter())
						|| mapProvider.isProgramVisibleOnMap(details)) {
					mobiTripContext.setMapPosition(
							mobiTripContext.getMapCenter(),
							mobiTripContext.getZoomValue());
				} else {
					mobiTripContext.setMapPosition(defaultCenter,
							mobiTripContext.getZoomValue());
				}
			} else if (!dataManager.isInside(details, mobiTripContext.getMapCenter())
					&& !mapProvider.isProgramVisibleOnMap(details)) {
				mobiTripContext.setWorkMode(WorkMode.MAP);
				mobiTripContext.setTrackMode(TrackMode.NONE);
				mobiTripContext.setMapPosition(defaultCenter,
						mobiTripContext.getZoomValue());
			}
		}

	}
	
	/**
	 * For a reference other than MAP_AND_FAVORITE, returns the first cached mode of the program's
	 * id and language whose type id equals the reference's place-mode id, or null if none; for
	 * MAP_AND_FAVORITE it builds a new, uncached mode from the program's fields.
	 */
	public static ProgramMode findRelatedProgramMode(Program program,
			ProgramModesManager programModesManager,
			SimpleProgramMode referenceProgramMode) {
		if (referenceProgramMode.getPlaceModeId() != ProgramModeType.MAP_AND_FAVORITE
				.getId()) {
			for (ProgramMode programMode : programModesManager
					.getProgramModesFromCache(program.getId(), program.getLanguageId())) {
				if (programMode.getProgramModeType().getId() == referenceProgramMode
						.getPlaceModeId()) {
					return programMode;
				}
			}
			return null;
		} else {
			return new ProgramMode(program.getId(), program.getTitle(),
					program.getDrawable(), ProgramModeType.MAP_AND_FAVORITE.getId(),
					program.getLanguageId(), program.getLocationDetails(),
					program.getProgramType());
		}
	}
}
