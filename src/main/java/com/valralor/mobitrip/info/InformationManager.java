/*
 * Coordinates the app's information dialogs for places, events, routes, way points, programs,
 * pictures and GPS status, and keeps a stack of earlier screens so a back press returns to the
 * previous list or place. The constructor creates each dialog and hands it the callback fields
 * declared below, so clicks inside one dialog come back here and open the next one. Every "show"
 * path funnels into showElementsListDialogFinal or showPlaceDialogFinal, which first push a
 * history record chosen by a Change value and then refresh and show the dialog. backAction pops
 * that stack and reopens whatever the record describes. DataDisplayManager supplies place
 * relations, descriptions and map actions, and MobiTripContext supplies location and app-wide
 * actions.
 */
package com.valralor.mobitrip.info;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.Pair;
import android.view.View;

import com.valralor.mobitrip.DataDisplayManager;
import com.valralor.mobitrip.MobiTripActivity;
import com.valralor.mobitrip.R;
import com.valralor.mobitrip.images.IconsManager;
import com.valralor.mobitrip.images.PictureDetail;
import com.valralor.mobitrip.location.GpsDetailsDialog;
import com.valralor.mobitrip.network.NetStatusChecker;
import com.valralor.mobitrip.places.GroupType;
import com.valralor.mobitrip.places.MTEvent;
import com.valralor.mobitrip.places.MTPlace;
import com.valralor.mobitrip.places.PlaceDAO;
import com.valralor.mobitrip.places.PlaceDistributor;
import com.valralor.mobitrip.preferences.MobiTripContext;
import com.valralor.mobitrip.programs.Program;
import com.valralor.mobitrip.qrcode.ScanIntentExecutor;
import com.valralor.mobitrip.routes.MTRoute;
import com.valralor.mobitrip.routes.MTRouteWayPoint;
import com.valralor.mobitrip.routes.MTWayPointsDialog;
import com.valralor.mobitrip.tags.InformationTag;
import com.valralor.mobitrip.ui.UiUtils;
import com.valralor.mobitrip.utils.Action;
import com.valralor.mobitrip.utils.ActionDouble;
import com.valralor.mobitrip.utils.ActionDrawable;
import com.valralor.mobitrip.utils.ActionSingle;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.Stack;

public class InformationManager {

    /**
     * Names the one dialog that hideDialogs leaves open; NONE matches no dialog, so passing it
     * closes all five.
     */
    public enum DialogType {
        GPS, LIST, FIND, DETAILS, WAY_POINT, NONE;
    }

    private Context context;

    private DataDisplayManager dataManager;
    private PlaceDistributor placeDistributor;
    private MobiTripContext mobiTripContext;


    /**
     * Each dialog is built once in the constructor and reused; callers update its content before
     * showing it instead of creating a new instance.
     */
    private PlaceDetailsDialog detailsDialog = null;
    private MapElementListDialog mapElementListDialog = null;
    private FindPlacesListDialog findListDialog = null;
    private MTWayPointsDialog wayPointsDialog;
    /**
     * Two popup instances share one class but get different callback sets: the list popup gets the
     * full set, the details popup only a subset.
     */
    private PlaceInfoPopup placeListInfoPopup;
    private PlaceInfoPopup placeDetailsInfoPopup;
    private PictureDialog pictureDialog;
    private GpsDetailsDialog gpsDetailsDialog;
    private MapProgramDialog mapProgramDialog;


    /**
     * Back-navigation stack shared by all dialogs: forward moves push a record of the screen being
     * left, and backAction pops one record and reopens it; Change.NEW clears it.
     */
    private Stack<InfoNavigationHistoryRecord> navigationHistory = new Stack<InfoNavigationHistoryRecord>();

    /**
     * Tells the two show methods which history record to push before the new content appears: NEW
     * clears the stack, BACK pushes nothing because the record was just popped, and each
     * NEXT_FROM_* value saves the state of the dialog named in it.
     */
    private enum Change {
        BACK, NEW, NEXT_FROM_DETAIL,
        NEXT_FROM_LIST, NEXT_FROM_FIND, NEXT_FROM_WAY_POINT_DIALOG
                ;
    }

    public InformationManager(DataDisplayManager mapManager, PlaceDistributor placeDistributor, NetStatusChecker netManager,
                              MobiTripContext mobiTripContext, Context context) {
        this.context = context;
        this.mobiTripContext = mobiTripContext;
        this.dataManager = mapManager;
        this.placeDistributor = placeDistributor;

        // Java runs all field initializers before this constructor body, so every callback field
        // passed here, even those declared further down, already holds its action object.
        detailsDialog = new PlaceDetailsDialog(showOnMapFromDetails, pictureAction,
                childrenFromDetailAction, parentFromDetailAction, showEventParentDetail, showEventListDetail,
                showRoutesList,
                googleNavigation, addToFavoriteAction, removeFromFavoriteDetailsAction, azimuthAction,
                shareAction, backAction, mobiTripContext, context);

        mapElementListDialog = new MapElementListDialog(showPlaceFromListAction,
                showRouteDetails, placeListInfoAction, showOnMapFromList, childrenFromListAction, navigateTo,
                wayPointCenterFromListDialog, showPointListFormListDialog, backAction, mobiTripContext, context);

        findListDialog = new FindPlacesListDialog(showPlaceFromFindAction,
                showOnMapFromFindList, findListInfoAction, mobiTripContext, context);
        wayPointsDialog = new MTWayPointsDialog(wayPointCenterFromWayPointDialog, navigateTo,
                showPointListFormWayPointDialog, mobiTripContext, context);

        placeListInfoPopup = new PlaceInfoPopup(childrenFromListAction, backAction,
                parentFromListAction, showOnMapFromList, azimuthAction, googleNavigation, pictureAction,
                audioPlayAction, shareAction, removeFromFavoriteListAction, addToFavoriteAction,
                showEventParentList, showEventListList, listPopupClosed, context);

        // Only the children, back, parent, azimuth, share and closed callbacks are given to the
        // details popup; null is passed for the other slots.
        placeDetailsInfoPopup = new PlaceInfoPopup(childrenFromDetailAction, backAction,
                parentFromDetailAction, null, azimuthAction, null, null, null,
                shareAction, null, null,
                null, null, detailPopupClosed, context);

        pictureDialog = new PictureDialog(netManager, mobiTripContext, context);
        gpsDetailsDialog = new GpsDetailsDialog(mobiTripContext, context);
        mapProgramDialog = new MapProgramDialog(context);
        // Seeds the details, GPS, list and find dialogs with the current location so distances are
        // ready at first display.
        updateLocation();
    }


    /**
     * Pushes the location and status currently held by mobiTripContext into four dialogs; the
     * way-point, picture and program dialogs are not updated here.
     */
    public void updateLocation() {
        detailsDialog.updateLocation();
        gpsDetailsDialog.updateLocation(mobiTripContext.getLocation(), mobiTripContext.getLocationStatus());
        mapElementListDialog.updateGpsLocation(mobiTripContext.getLocation(), mobiTripContext.getLocationStatus());
        findListDialog.updateGpsLocation(mobiTripContext.getLocation(), mobiTripContext.getLocationStatus());
    }

    /**
     * The find list starts a fresh navigation chain: other dialogs close and the history is
     * emptied, so its back press uses the backAction given here rather than the stack.
     */
    public void showFindList(Collection<MTPlace> placesList, Action backAction) {
        hideDialogs(DialogType.FIND);
        navigationHistory.clear();
        findListDialog.updatePlacesListDialog(placesList, backAction, false, true);
        findListDialog.show();
    }

    /**
     * Entry point for the main list: starts new history (Change.NEW), asks for flag reloading, and
     * uses the default list icon and "choose point" title.
     */
    public void showPlacesListDialog(Collection<MTPlace> esList,
                                     Collection<MTRoute> routesList, Collection<MTRouteWayPoint> wayPointsList,
                                     Collection<Pair<Program, Action>> android, boolean showgps, MTRoute activatedMobiRoute) {

        showElementsListDialogFinal(esList, routesList, wayPointsList, android, null, Change.NEW, showgps, true,
                null, null, context.getResources().getDrawable(R.drawable.placeslist), context.getString(R.string.choose_point), null,
                activatedMobiRoute, false);
    }

    /**
     * Uses the activated route's icon when a route is given, otherwise the default list icon;
     * backAction is stored as the bottom history record.
     */
    public void showRoutePlacesListDialog(Collection<MTPlace> esList, Action backAction, MTRoute activatedMobiRoute) {
        showElementsListDialogFinal(esList, null, null, null, null, Change.NEW, false, true,
                backAction, null, activatedMobiRoute != null ? IconsManager.getInstance(context).getRouteMainDrawable(activatedMobiRoute)
                : context.getResources().getDrawable(R.drawable.placeslist),
                context.getString(R.string.routes_place_list), null, activatedMobiRoute, false);
    }

    public void showPlacesListDialog(Collection<MTPlace> esList, Action action) {
        showElementsListDialogFinal(esList, null, null, null, null, Change.NEW, false, true,
                action, null, context.getResources().getDrawable(R.drawable.placeslist), context.getString(R.string.choose_point), null, null, false);
    }

    public void showPlacesListDialog(Collection<MTPlace> esList,
                                     Action backAction, Action applyAction, Drawable drawable, String title, String des) {
        showElementsListDialogFinal(esList, null, null, null, null, Change.NEW, false, true,
                backAction, applyAction, drawable, title, des, null, false);
    }

    public void showPlacesListDialog(Collection<MTPlace> esList, Action backAction,
                                     Drawable drawable, String title, String des, boolean changeSetOfIDs) {
        showElementsListDialogFinal(esList, null, null, null, null, Change.NEW, false, true,
                backAction, null, drawable, title, des, null, changeSetOfIDs);
    }

    public boolean isPlaying() {
        return detailsDialog.isPlaying();
    }

    /**
     * A null argument is treated as NONE, so every dialog is closed.
     */
    public void hideDialogs(DialogType doNotClose) {
        if (doNotClose == null) doNotClose = DialogType.NONE;

        if (doNotClose != DialogType.GPS) {
            gpsDetailsDialog.dismiss();
        }

        if (doNotClose != DialogType.LIST) {
            mapElementListDialog.dismiss();
        }

        if (doNotClose != DialogType.FIND) {
            findListDialog.dismiss();
        }

        if (doNotClose != DialogType.DETAILS) {
            // Closing the details dialog also finishes its audio, so leaving a place stops
            // playback unless DETAILS is the dialog kept open.
            detailsDialog.dismiss();
            detailsDialog.finishAudio();
        }

        if (doNotClose != DialogType.WAY_POINT) {
            wayPointsDialog.dismiss();
        }
    }

    /**
     * Internal overloads used when moving between dialogs; they pass no back action, icon or
     * title, so the list falls back to the default icon and title.
     */
    private void showPlacesListDialog(Collection<? extends MTPlace> esList,
                                      Collection<MTRoute> routesList, Collection<MTRouteWayPoint> wayPointsList,
                                      MTPlace place, Change actualChange, boolean doReload, MTRoute activatedMobiRoute) {
        showElementsListDialogFinal(esList, routesList, wayPointsList, null, place, actualChange, false, doReload,
                null, null, null, null, null, activatedMobiRoute, false);
    }

    private void showPlacesListDialog(Collection<? extends MTPlace> esList, MTPlace place, Change actualChange, boolean doReload, MTRoute route) {
        showElementsListDialogFinal(esList, null, null, null, place, actualChange, false, doReload,
                null, null, null, null, null, route, false);
    }

    /**
     * Shared path behind every list display: it skips empty input, optionally refreshes each
     * place's parent, event and route flags, pushes a history record chosen by actualChange, then
     * fills and shows the list dialog.
     */
    private synchronized void showElementsListDialogFinal(Collection<? extends MTPlace> esList,
                                                          Collection<MTRoute> routesList, Collection<MTRouteWayPoint> wayPointsList,
                                                          Collection<Pair<Program, Action>> programsList,
                                                          final MTPlace place, final Change actualChange, final boolean shogpsDialog, final boolean doReload,
                                                          final Action backAction, Action applyAction, Drawable drawable, final String title, final String des,
                                                          final MTRoute activatedMobiRoute, final boolean changeSetOfIDs) {

        // With nothing in any of the four collections nothing is shown, no history is pushed and
        // the currently visible dialogs stay as they are.
        if ((esList == null || esList.size() == 0)
                && (programsList == null || programsList.size() == 0)
                && (wayPointsList == null || wayPointsList.size() == 0)
                && (routesList == null || routesList.size() == 0)
                ) {
            // empty result nothing to display
            return;
        }

        hideDialogs(DialogType.LIST);

        // Parameters are copied to final locals so the two anonymous actions below can capture
        // them.
        final Action applayAction = applyAction;
        final Drawable icon = drawable;
        final Collection<? extends MTPlace> fullPlaces = esList;
        final Collection<MTRoute> routes = routesList;
        final Collection<MTRouteWayPoint> wayPoints = wayPointsList;
        final Collection<Pair<Program, Action>> programPairs = programsList;

        // Recomputes the parent, event and route flags from dataManager so the list shows current
        // state; it does nothing when the caller asked for no reload, as backAction does when it
        // restores a saved list.
        Action reloadAction = new Action() {
            public void doIt() {
                if (!doReload || fullPlaces == null) return;

                for (MTPlace pl : fullPlaces) {
                    pl.setIsParent(dataManager.hasChildren(pl));
                    pl.setHasEvent(dataManager.hasEvents(pl));
                    pl.setHasRoute(dataManager.hasRoute(pl));
                }
            }
        };

        Action actualAction = new Action() {
            public void doIt() {
                // For a new chain, custom sorting and history are reset, and a record holding only
                // the caller's backAction is pushed so that going back from this first list can
                // run the caller's action.
                if (actualChange == Change.NEW) {
                    mapElementListDialog.clearCustomSortType();
                    navigationHistory.clear();
                    if (backAction != null) {
                        InfoNavigationHistoryRecord structure = new InfoNavigationHistoryRecord(backAction);
                        navigationHistory.push(structure);
                    }
                } else if (actualChange == Change.NEXT_FROM_WAY_POINT_DIALOG) {
                    if (wayPointsDialog.getMobiRoute() != null) {
                        InfoNavigationHistoryRecord structure = new InfoNavigationHistoryRecord(wayPointsDialog.getMobiRoute(),
                                wayPointsDialog.getWayPoints());
                        structure.setBackAction(backAction);
                        navigationHistory.push(structure);
                    }
                } else if (actualChange == Change.NEXT_FROM_DETAIL) {
                    if (detailsDialog.getPlace() != null) {
                        InfoNavigationHistoryRecord structure = new InfoNavigationHistoryRecord(detailsDialog.getPlace(),
                                activatedMobiRoute);
                        structure.setBackAction(backAction);
                        navigationHistory.push(structure);
                    }
                } else if (actualChange == Change.NEXT_FROM_LIST) {
                    if (mapElementListDialog.getPlaces() != null
                            || mapElementListDialog.getRoutes() != null
                            || mapElementListDialog.getMobiRouteWayPoints() != null
                            ) {
                        InfoNavigationHistoryRecord structure = new InfoNavigationHistoryRecord(mapElementListDialog.getPlaces(),
                                mapElementListDialog.getRoutes(),
                                mapElementListDialog.getMobiRouteWayPoints());
                        structure.setBackAction(backAction);
                        navigationHistory.push(structure);
                    }
                }
                // The history-is-not-empty flag is read after the push above, so a list opened
                // from another screen already reports history.
                mapElementListDialog.updateElementsList(fullPlaces, routes, wayPoints, programPairs, applayAction,
                        shogpsDialog, navigationHistory.size() > 0, activatedMobiRoute, changeSetOfIDs);

                // A missing description becomes a count line, e.g. five places with des null gives
                // the place_list_dialog_number_text string followed by ": 5".
                String newDes = des;
                if (des == null && fullPlaces != null) {
                    newDes = context.getString(R.string.place_list_dialog_number_text) + ": " + fullPlaces.size();
                }


                // Icon and title are used only together; if either is null both fall back to the
                // default list icon and "choose point" title.
                if (icon != null && title != null) {
                    mapElementListDialog.updateTitle(icon, title, newDes);
                } else {
                    mapElementListDialog.updateTitle(context.getResources().getDrawable(R.drawable.placeslist),
                            context.getString(R.string.choose_point), newDes);
                }

                // Only a step inside the list with a given place highlights that place once
                // (parentFromListAction passes the parent this way); every other case clears the
                // selection.
                if (actualChange == Change.NEXT_FROM_LIST && place != null) {
                    mapElementListDialog.setSelected(place, MapElementListView.PlaceState.HIGHLIGHT_ONCE);

                } else {
                    mapElementListDialog.clearSelected();
                }

                mapElementListDialog.show();
            }
        };


        // Only when a reload is requested and there are more than 20 places (21 or more) are both
        // actions handed to UiUtils.showWaitingDialogTask; otherwise they run inline, reload first
        // so the list is built from fresh flags.
        if (doReload && esList != null && esList.size() > 20) {
            UiUtils.showWaitingDialogTask(reloadAction, actualAction, context);
        } else {
            reloadAction.doIt();
            actualAction.doIt();
        }

    }


    public void showRouteDialog(MTRoute route) {
        dataManager.showRouteDetails(route, null);
    }

    public void showWayPointDialog(MTRoute route, Collection<MTRouteWayPoint> wayPoints) {
        showWayPointDialog(route, wayPoints, null);
    }

    /**
     * The way points are copied into a new list before sorting with MTRouteWayPointComparator, so
     * the caller's collection is left in its original order.
     */
    public void showWayPointDialog(MTRoute route, Collection<MTRouteWayPoint> wayPoints, Action onBackAction) {

        List<MTRouteWayPoint> wayPointsList = new ArrayList<MTRouteWayPoint>(wayPoints);
        Collections.sort(wayPointsList, new MTRouteWayPoint.MTRouteWayPointComparator());
        wayPointsDialog.update(route, wayPointsList);
        wayPointsDialog.show(onBackAction);
    }

    /**
     * Refreshes the location right before showing, so the GPS dialog does not show a stale fix.
     */
    public void showGpsDialog() {
        gpsDetailsDialog.updateLocation(mobiTripContext.getLocation(), mobiTripContext.getLocationStatus());
        gpsDetailsDialog.show();
    }

    public void showPlaceDialog(MTPlace place) {
        showPlaceDialogFinal(place, null, Change.NEW, false, false);
    }

    public void showMapProgramDialog(Program program) {
        // The dialog is shown only when updateProgram returns true.
        if (mapProgramDialog.updateProgram(program)) {
            mapProgramDialog.show();
        }
    }

    /**
     * Shared path behind every place display: it refreshes the place's flags, pushes a history
     * record chosen by actualChange, loads the description if missing and fills the details
     * dialog, showing it unless hidden is true.
     */
    private void showPlaceDialogFinal(final MTPlace newPlace, final MTRoute activatedMobiRoute, final Change actualChange,
                                      final boolean hideOnCompletion, final boolean hidden) {

        // A null place does nothing, so the current dialogs stay open.
        if (newPlace == null) {
            return;
        }

        hideDialogs(DialogType.DETAILS);
        newPlace.setIsParent(dataManager.hasChildren(newPlace));
        // For events the owner is looked up only if not yet set, and the has-event flag is left
        // untouched; other places get their has-event flag recomputed.
        if (newPlace instanceof MTEvent) {
            MTEvent event = (MTEvent) newPlace;
            if (event.getEventOwner() == null) {
                event.setEventOwner(dataManager.getParent(event));
            }
        } else {
            newPlace.setHasEvent(dataManager.hasEvents(newPlace));
        }
        newPlace.setHasRoute(dataManager.hasRoute(newPlace));


        // A new chain clears history and custom sorting and empties the details dialog before the
        // new place is loaded.
        if (actualChange == Change.NEW) {
            mapElementListDialog.clearCustomSortType();
            navigationHistory.clear();
            detailsDialog.updatePlaceDetailsDialog(null);

        } else if (actualChange == Change.NEXT_FROM_DETAIL) {
            if (detailsDialog.getPlace() != null) {
                InfoNavigationHistoryRecord structure = new InfoNavigationHistoryRecord(detailsDialog.getPlace(),
                        activatedMobiRoute);
                navigationHistory.push(structure);
            }
        } else if (actualChange == Change.NEXT_FROM_LIST) {
            if (mapElementListDialog.getPlaces() != null
                    || mapElementListDialog.getRoutes() != null
                    || mapElementListDialog.getMobiRouteWayPoints() != null
                    ) {
                InfoNavigationHistoryRecord structure = new InfoNavigationHistoryRecord(mapElementListDialog.getPlaces(),
                        mapElementListDialog.getRoutes(),
                        mapElementListDialog.getMobiRouteWayPoints());
                navigationHistory.push(structure);
            }
        } else if (actualChange == Change.NEXT_FROM_FIND) {
            navigationHistory.push(new InfoNavigationHistoryRecord(true));
        }
        // The description is fetched lazily: only when the place has no text yet does dataManager
        // load it.
        if (newPlace.getText() == null) {
            dataManager.updatePlaceDescription(newPlace);
        }
        detailsDialog.updatePlaceDetailsDialog(newPlace, activatedMobiRoute);
        if (!hidden) {
            detailsDialog.show();
        }
    }

    /**
     * Stops and releases the details audio in every case; with hide true the details, list and GPS
     * dialogs close, otherwise the current place's description is loaded if missing and the
     * details dialog is refreshed in place.
     */
    public void stop(boolean hide) {

        detailsDialog.finishAudio();
        detailsDialog.releaseAudio();

        if (hide) {
            detailsDialog.dismiss();
            mapElementListDialog.dismiss();
            gpsDetailsDialog.dismiss();
        } else {
            MTPlace place = detailsDialog.getPlace();
            if (place != null && place.getText() == null) {
                dataManager.updatePlaceDescription(place);
            }
            // The place may be null here when no place was ever loaded; it is passed on unchanged.
            detailsDialog.updatePlaceDetailsDialog(place);
        }
    }

    /**
     * Closing the list popup removes the highlight set by placeListInfoAction.
     */
    private Action listPopupClosed = new Action() {

        public void doIt() {
            mapElementListDialog.clearSelected();
        }
    };

    private Action detailPopupClosed = new Action() {

        public void doIt() {
        }
    };

    /**
     * Moves a place to the map with a back button; the back action reopens the details dialog as
     * is only if it still shows this place and audio is still playing, otherwise showPlaceDialog
     * rebuilds it, which starts a new history.
     */
    private ActionSingle<MTPlace> minimaizeAction = new ActionSingle<MTPlace>() {
        public void doIt(final MTPlace place) {

            ActionDrawable backAction = new ActionDrawable() {
                public void doIt() {
                    if (detailsDialog != null
                            && detailsDialog.getPlace() != null
                            && detailsDialog.getPlace().equals(place)
                            && detailsDialog.isPlaying()) {
                        detailsDialog.show();
                    } else {
                        showPlaceDialog(place);
                    }
                }
            };
            backAction.setDrawable(context.getResources().getDrawable(R.drawable.info));
            // The map view is set up before the dialogs are dismissed, so the map already shows
            // the place when the dialogs disappear.
            dataManager.showFullPlace(place, null, backAction, true);

            detailsDialog.dismiss();
            mapElementListDialog.dismiss();
            findListDialog.dismiss();
        }
    };


    /**
     * Shows the chosen place and route on the map and switches to the map screen; back returns to
     * the playing details dialog for the same place, otherwise to the find list.
     */
    private ActionDouble<MTPlace, MTRoute> showOnMapFromFindList = new ActionDouble<MTPlace, MTRoute>() {

        public void doIt(final MTPlace place, MTRoute route) {

            ActionDrawable backAction = new ActionDrawable() {
                public void doIt() {
                    if (detailsDialog != null
                            && detailsDialog.getPlace() != null
                            && detailsDialog.getPlace().equals(place)
                            && detailsDialog.isPlaying()) {
                        detailsDialog.show();
                    } else {
                        findListDialog.show();
                    }
                }
            };
            backAction.setDrawable(context.getResources().getDrawable(R.drawable.arrowleft));
            dataManager.showFullPlace(place, route, backAction, true);

            mobiTripContext.fireAction(MobiTripContext.SWITCH_TO_MAP);

            detailsDialog.dismiss();
            mapElementListDialog.dismiss();
            findListDialog.dismiss();
        }
    };

    /**
     * Same as the find-list variant, but back falls back to the place list dialog.
     */
    private ActionDouble<MTPlace, MTRoute> showOnMapFromList = new ActionDouble<MTPlace, MTRoute>() {

        public void doIt(final MTPlace place, MTRoute route) {

            ActionDrawable backAction = new ActionDrawable() {
                public void doIt() {
                    if (detailsDialog != null
                            && detailsDialog.getPlace() != null
                            && detailsDialog.getPlace().equals(place)
                            && detailsDialog.isPlaying()) {
                        detailsDialog.show();
                    } else {
                        mapElementListDialog.show();
                    }
                }
            };
            backAction.setDrawable(context.getResources().getDrawable(R.drawable.arrowleft));
            dataManager.showFullPlace(place, route, backAction, true);

            mobiTripContext.fireAction(MobiTripContext.SWITCH_TO_MAP);

            detailsDialog.dismiss();
            mapElementListDialog.dismiss();
            findListDialog.dismiss();
        }
    };

    /**
     * From the details dialog, back from the map always reopens the details dialog, without any
     * playing check.
     */
    private ActionDouble<MTPlace, MTRoute> showOnMapFromDetails = new ActionDouble<MTPlace, MTRoute>() {

        public void doIt(final MTPlace place, MTRoute route) {

            ActionDrawable backAction = new ActionDrawable() {
                public void doIt() {
                    detailsDialog.show();
                }
            };
            backAction.setDrawable(context.getResources().getDrawable(R.drawable.arrowleft));
            dataManager.showFullPlace(place, route, backAction, true);

            mobiTripContext.fireAction(MobiTripContext.SWITCH_TO_MAP);

            detailsDialog.dismiss();
            mapElementListDialog.dismiss();
            findListDialog.dismiss();
        }
    };

    /**
     * Switches to the map and points toward the place; back reopens the place through
     * showPlaceDialog, which clears history.
     */
    private ActionSingle<MTPlace> azimuthAction = new ActionSingle<MTPlace>() {
        public void doIt(final MTPlace place) {

            ActionDrawable backAction = new ActionDrawable() {
                public void doIt() {
                    showPlaceDialog(place);
                }
            };
            backAction.setDrawable(context.getResources().getDrawable(R.drawable.info));
            mobiTripContext.fireAction(MobiTripContext.SWITCH_TO_MAP);
            dataManager.azimuthToPlace(place, backAction);


            detailsDialog.dismiss();
            mapElementListDialog.dismiss();
            findListDialog.dismiss();
        }
    };

    private ActionSingle<MTPlace> googleNavigation = new ActionSingle<MTPlace>() {
        public void doIt(final MTPlace place) {
            mobiTripContext.fireAction(MobiTripContext.OPEN_NAVIGATION, place);
        }
    };

    /**
     * Loads the place into the details dialog without showing it (pushing the current list as
     * history), starts playback, then moves to the map, where minimaizeAction's back action can
     * reopen the playing dialog.
     */
    private ActionSingle<MTPlace> audioPlayAction = new ActionSingle<MTPlace>() {

        public void doIt(final MTPlace place) {
            showPlaceDialogFinal(place, null, Change.NEXT_FROM_LIST, true, true);
            detailsDialog.play(place, true);
            minimaizeAction.doIt(place);
        }
    };

    /**
     * Reads picture details from the database for the place's source program mode; if getAndOpen
     * returns null the list stays empty and only the place's own pictures are used.
     */
    private ActionSingle<MTPlace> pictureAction = new ActionSingle<MTPlace>() {

        public void doIt(final MTPlace place) {
            PlaceDAO placeDAO = null;
            List<PictureDetail> pictureDetails = new ArrayList<PictureDetail>();
            try {

                placeDAO = PlaceDAO.getAndOpen(mobiTripContext, place.getOrginalSourceProgramMode(), context);
                if (placeDAO != null) {
                    pictureDetails.addAll(placeDAO.getPictureDetails(place.getId(), PictureDetail.PictureType.PLACE));
                }
            } finally {
                if (placeDAO != null) {
                    placeDAO.closeDb();
                }
            }
            final List<InformationTag> tagList = InformationTag.getPictureTags(place.getTagsId());
            pictureDialog.update(place.getLabel(),
                    IconsManager.getInstance(context).getPlaceMainDrawable(place),
                    place.getPictures(pictureDetails), tagList, place.getOrginalSourceProgramMode());
            pictureDialog.show();
        }
    };

    /**
     * From the list popup: more than one event opens them as a list, exactly one opens its details
     * directly, and none does nothing; e.g. a place with 3 events shows a 3-row list.
     */
    private ActionSingle<MTPlace> showEventListList = new ActionSingle<MTPlace>() {

        public void doIt(final MTPlace place) {

            if (place != null && place.hasEvent()) {
                Set<MTEvent> eventList = dataManager.getEvents(place);
                if (eventList.size() > 1) {
                    showPlacesListDialog(eventList, null,
                            Change.NEXT_FROM_LIST, true, null);
                } else if (eventList.size() == 1) {
                    showPlaceDialogFinal(eventList.iterator().next(), null,
                            Change.NEXT_FROM_LIST, false, false);
                }
            }
        }
    };

    /**
     * Hides the details dialog while the route dialog is open and reopens it as that dialog's back
     * action.
     */
    private ActionSingle<MTPlace> showRoutesList = new ActionSingle<MTPlace>() {

        public void doIt(final MTPlace fullPlace) {
            detailsDialog.dismiss();
            dataManager.openRouteDialog(fullPlace, new Action() {

                public void doIt() {
                    detailsDialog.show();

                }
            });
        }
    };

    /**
     * Same choice as showEventListList, but history records the details dialog instead of the
     * list.
     */
    private ActionSingle<MTPlace> showEventListDetail = new ActionSingle<MTPlace>() {

        public void doIt(final MTPlace place) {

            if (place != null && place.hasEvent()) {
                Set<MTEvent> eventList = dataManager.getEvents(place);
                if (eventList.size() > 1) {
                    showPlacesListDialog(eventList, null,
                            Change.NEXT_FROM_DETAIL, true, null);
                } else if (eventList.size() == 1) {
                    showPlaceDialogFinal(eventList.iterator().next(), null,
                            Change.NEXT_FROM_DETAIL, false, false);
                }
            }
        }
    };

    /**
     * Opens the event's owner place, saving the current list as history; nothing happens when the
     * owner is not set.
     */
    private ActionSingle<MTEvent> showEventParentList = new ActionSingle<MTEvent>() {

        public void doIt(final MTEvent event) {
            if (event != null && event.getEventOwner() != null) {
                showPlaceDialogFinal(event.getEventOwner(), null,
                        Change.NEXT_FROM_LIST, false, false);
            }
        }
    };

    /**
     * Loads the owner's description before opening it, saving the current details place as
     * history.
     */
    private ActionSingle<MTEvent> showEventParentDetail = new ActionSingle<MTEvent>() {

        public void doIt(final MTEvent event) {
            if (event != null && event.getEventOwner() != null) {
                dataManager.updatePlaceDescription(event.getEventOwner());
                showPlaceDialogFinal(event.getEventOwner(), null,
                        Change.NEXT_FROM_DETAIL, false, false);
            }
        }
    };

    /**
     * Shows the children of the place in the details dialog; an empty child set does nothing.
     */
    private ActionSingle<MTPlace> childrenFromDetailAction = new ActionSingle<MTPlace>() {

        public void doIt(MTPlace place) {

            Collection<MTPlace> childrenList = dataManager.getChildren(place);

            if (childrenList.size() > 0) {

                // if the last history entry is a single place not among the children, take it off the history and add it to the list
                if (navigationHistory.size() > 0
                        && navigationHistory.peek().isSinglePlace()
                        && !childrenList.contains(navigationHistory.peek().getSinglePlace())) {
                    childrenList.add(navigationHistory.pop().getSinglePlace());
                }

                showPlacesListDialog(childrenList, null, Change.NEXT_FROM_DETAIL, true,
                        null);
            }
        }
    };

    /**
     * Shows the children of the chosen list row as a new list, saving the current list as history;
     * with no children nothing happens.
     */
    private ActionSingle<MTPlace> childrenFromListAction = new ActionSingle<MTPlace>() {

        public void doIt(MTPlace place) {

            Collection<MTPlace> childrenList = dataManager.getChildren(place);
            if (childrenList.size() > 0) {
                showPlacesListDialog(childrenList, null, Change.NEXT_FROM_LIST, true, null);
            }
        }
    };

    /**
     * Opening a row's details saves the current list, so back returns to it; the row's route goes
     * along as the activated route.
     */
    private ActionDouble<MTPlace, MTRoute> showPlaceFromListAction = new ActionDouble<MTPlace, MTRoute>() {

        public void doIt(MTPlace place, MTRoute mobiRoute) {
            showPlaceDialogFinal(place, mobiRoute, Change.NEXT_FROM_LIST, false, false);
        }

    };

    private ActionSingle<MTPlace> showPlaceFromFindAction = new ActionSingle<MTPlace>() {

        public void doIt(MTPlace place) {
            showPlaceDialogFinal(place, null, Change.NEXT_FROM_FIND, false, false);
        }

    };

    /**
     * Pops one record and reopens what it describes: a single place, a list, a route or the find
     * list. A record with none of these runs its stored back action after closing every dialog.
     * With an empty stack it cancels the temporary freeze and closes every dialog.
     */
    private Action backAction = new Action() {

        public void doIt() {

            if (navigationHistory.size() > 0) {

                InfoNavigationHistoryRecord structure = navigationHistory.pop();

                if (structure.isSinglePlace()) {
                    showPlaceDialogFinal(structure.getSinglePlace(), structure.getActiveRoute(), Change.BACK, false, false);
                } else if (structure.isPlacesList() || structure.isWayPointsList() || structure.isRoutesList()) {
                    // Restored lists are shown with doReload false, so saved flags are kept and
                    // the waiting dialog is never used on back.
                    showPlacesListDialog(structure.getPlacesList(), structure.getRouteslist(),
                            structure.getWayPointsList(), null, Change.BACK, false, mapElementListDialog.getAssignedMobiRoute());
                } else if (structure.isWayPointsList() && structure.isSingleRoute()) {
                    showWayPointDialog(structure.getSingleRoute(), structure.getWayPointsList());
                } else if (structure.isSingleRoute()) {
                    showRouteDialog(structure.getSingleRoute());
                } else if (structure.isFindDialog()) {
                    findListDialog.show();
                } else {
                    if (structure.getBackAction() != null) {
                        hideDialogs(DialogType.NONE);
                        structure.getBackAction().doIt();
                    }
                }
            } else {
                mobiTripContext.cancelFreezeTemporary();
                hideDialogs(DialogType.NONE);
            }
        }
    };

    /**
     * Opens the parent of the place in the details dialog after refreshing its flags, saving the
     * current details place as history; nothing happens without a parent.
     */
    private ActionSingle<MTPlace> parentFromDetailAction = new ActionSingle<MTPlace>() {

        public void doIt(MTPlace place) {

            if (place != null) {
                MTPlace parent = dataManager.getParent(place);
                if (parent != null) {
                    parent.setIsParent(dataManager.hasChildren(parent));
                    parent.setHasEvent(dataManager.hasEvents(parent));
                    parent.setHasRoute(dataManager.hasRoute(parent));

                    showPlaceDialogFinal(parent, null, Change.NEXT_FROM_DETAIL, false, false);
                }
            }
        }
    };

    /**
     * Shows the parent among its own siblings (the children of the grandparent), adding it if the
     * child set lacks it, with the parent highlighted once; the list's assigned route is kept.
     */
    private ActionSingle<MTPlace> parentFromListAction = new ActionSingle<MTPlace>() {

        public void doIt(MTPlace place) {//go to parent

            if (place != null) {
                MTPlace parent = dataManager.getParent(place);
                if (parent != null) {
                    MTPlace tmpParent = dataManager.getParent(parent);
                    Set<MTPlace> placesList = dataManager.getChildren(tmpParent);

                    if (!placesList.contains(parent)) {
                        placesList.add(parent);
                    }
                    showPlacesListDialog(placesList, parent, Change.NEXT_FROM_LIST, true, mapElementListDialog.getAssignedMobiRoute());
                }
            }
        }
    };


    /**
     * Opens the list popup for a row: the row is marked active once, the parent button is enabled
     * when getParentId() is above zero, and the event buttons are visible only when the place has
     * events or an event owner.
     */
    private ActionDouble<MTPlace, View> placeListInfoAction = new ActionDouble<MTPlace, View>() {

        public void doIt(MTPlace place, View view) {

            final boolean hasEvent = place.hasEvent();
            final boolean hasBackEvent = place instanceof MTEvent && ((MTEvent) place).getEventOwner() != null;
            mapElementListDialog.setSelected(place, MapElementListView.PlaceState.ACTIVE_ONCE);
            placeListInfoPopup
                    .setButtonState(place.isParent(), place.getParentId() > 0 ? true : false,
                            place.hasPicture(), place.hasAudio(), true, true, place.isFavorite(),
                            hasBackEvent ? View.VISIBLE : View.GONE,
                            hasEvent ? View.VISIBLE : View.GONE);
            placeListInfoPopup.showInWindowCenter(place, mapElementListDialog.getMainLayout(), context);
        }
    };

    /**
     * Builds the same popup state as placeListInfoAction but centers it over the find list layout.
     */
    private ActionDouble<MTPlace, View> findListInfoAction = new ActionDouble<MTPlace, View>() {

        public void doIt(MTPlace place, View view) {

            final boolean hasEvent = place.hasEvent();
            final boolean hasBackEvent = place instanceof MTEvent && ((MTEvent) place).getEventOwner() != null;
            mapElementListDialog.setSelected(place, MapElementListView.PlaceState.ACTIVE_ONCE);
            placeListInfoPopup
                    .setButtonState(place.isParent(), place.getParentId() > 0 ? true : false,
                            place.hasPicture(), place.hasAudio(), true, true, place.isFavorite(),
                            hasBackEvent ? View.VISIBLE : View.GONE,
                            hasEvent ? View.VISIBLE : View.GONE);
            placeListInfoPopup.showInWindowCenter(place, findListDialog.getMainLayout(), context);
        }
    };

    /**
     * Closes the way-point dialog and centers the map on the point; the map offers navigation to
     * it, and its back action is backAction, which pops the history.
     */
    private ActionDouble<MTRoute, MTRouteWayPoint> wayPointCenterFromWayPointDialog = new ActionDouble<MTRoute, MTRouteWayPoint>() {

        public void doIt(final MTRoute mobiRoute, final MTRouteWayPoint point) {

            wayPointsDialog.dismiss();
            dataManager.showWayPoint(mobiRoute, point, new Action() {

                public void doIt() {
                    navigateTo.doIt(mobiRoute, point);
                }
            }, backAction);
        }
    };

    /**
     * Like the way-point-dialog variant, but back reopens the list dialog directly instead of
     * popping history.
     */
    private ActionDouble<MTRoute, MTRouteWayPoint> wayPointCenterFromListDialog = new ActionDouble<MTRoute, MTRouteWayPoint>() {

        public void doIt(final MTRoute mobiRoute, final MTRouteWayPoint point) {

            mapElementListDialog.dismiss();
            dataManager.showWayPoint(mobiRoute, point, new Action() {

                public void doIt() {
                    navigateTo.doIt(mobiRoute, point);
                }
            }, new Action() {

                public void doIt() {
                    mapElementListDialog.show();
                }
            });
        }
    };

    /**
     * Keeps the route's places whose IDs appear in the way point's point list, in route order; if
     * none match, every dialog closes and backAction pops history instead.
     */
    private ActionDouble<MTRoute, MTRouteWayPoint> showPointListFormListDialog = new ActionDouble<MTRoute, MTRouteWayPoint>() {

        public void doIt(MTRoute mobiRoute, MTRouteWayPoint wayPoint) {

            hideDialogs(DialogType.LIST);

            List<Integer> wayPointsPlaceIds = new ArrayList<Integer>();
            List<MTPlace> placesList = new ArrayList<MTPlace>();

            wayPointsPlaceIds.addAll((wayPoint).getPointList());
            for (MTPlace place : mobiRoute.getFullPlaces()) {
                if (wayPointsPlaceIds.contains(place.getId())) {
                    placesList.add(place);
                }
            }
            if (placesList.size() > 0) {
                showElementsListDialogFinal(placesList, null, null, null, null, Change.NEXT_FROM_LIST, false, true,
                        backAction,
                        null,
                        context.getResources().getDrawable(R.drawable.placeslist),
                        context.getString(R.string.choose_point), null, null, false);
            } else {
                hideDialogs(DialogType.NONE);
                backAction.doIt();
            }
        }
    };

    /**
     * Same filtering as the list variant, but history saves the way-point dialog's route and
     * points and the list gets this route as the activated route.
     */
    private ActionDouble<MTRoute, MTRouteWayPoint> showPointListFormWayPointDialog = new ActionDouble<MTRoute, MTRouteWayPoint>() {

        public void doIt(MTRoute mobiRoute, MTRouteWayPoint wayPoint) {

            hideDialogs(DialogType.NONE);

            List<Integer> wayPointsPlaceIds = new ArrayList<Integer>();
            List<MTPlace> placesList = new ArrayList<MTPlace>();
            wayPointsPlaceIds.addAll((wayPoint).getPointList());
            for (MTPlace place : mobiRoute.getFullPlaces()) {
                if (wayPointsPlaceIds.contains(place.getId())) {
                    placesList.add(place);
                }
            }
            if (placesList.size() > 0) {
                showElementsListDialogFinal(placesList, null, null, null, null, Change.NEXT_FROM_WAY_POINT_DIALOG, false, true,
                        backAction,
                        null,
                        context.getResources().getDrawable(R.drawable.placeslist),
                        context.getString(R.string.choose_point), null, mobiRoute, false);
            } else {
                backAction.doIt();
            }
        }
    };

    /**
     * Saves the current list before leaving for the route details, so backAction returns to the
     * list; all dialogs close afterwards.
     */
    private ActionSingle<MTRoute> showRouteDetails = new ActionSingle<MTRoute>() {

        public void doIt(MTRoute mobiRoute) {

            InfoNavigationHistoryRecord structure = new InfoNavigationHistoryRecord(
                    mapElementListDialog.getPlaces(),
                    mapElementListDialog.getRoutes(),
                    mapElementListDialog.getMobiRouteWayPoints());
            structure.setBackAction(backAction);
            navigationHistory.push(structure);

            dataManager.showRouteDetails(mobiRoute, backAction);
            hideDialogs(DialogType.NONE);
        }
    };

    /**
     * Closes both route dialogs and activates the route starting at the way point's position
     * within the whole route.
     */
    private ActionDouble<MTRoute, MTRouteWayPoint> navigateTo = new ActionDouble<MTRoute, MTRouteWayPoint>() {

        public void doIt(MTRoute mobiRoute, MTRouteWayPoint point) {

            wayPointsDialog.dismiss();
            mapElementListDialog.dismiss();
            dataManager.activateRoute(mobiRoute, point.getWayPointOrderInAll(), false, false);
        }
    };

    /**
     * Fills the details popup's button states the same way as the list popup and centers it over
     * the details layout.
     */
    private ActionDouble<MTPlace, View> placeDetailsInfoAction = new ActionDouble<MTPlace, View>() {

        public void doIt(MTPlace place, View view) {

            final boolean hasEvent = place.hasEvent();
            final boolean hasBackEvent = place instanceof MTEvent && ((MTEvent) place).getEventOwner() != null;


            placeDetailsInfoPopup
                    .setButtonState(place.isParent(), place.getParentId() > 0 ? true : false,
                            place.hasPicture(), place.hasAudio(), true, true, place.isFavorite(),
                            hasBackEvent ? View.VISIBLE : View.GONE,
                            hasEvent ? View.VISIBLE : View.GONE);
            placeDetailsInfoPopup.showInWindowCenter(place, detailsDialog.getMainLayout(), context);
        }
    };

    /**
     * Raises the place's rankings to the maximum and loads its description before storing it in
     * the favorite group.
     */
    private ActionSingle<MTPlace> addToFavoriteAction = new ActionSingle<MTPlace>() {

        @Override
        public void doIt(MTPlace fullPlace) {
            fullPlace.setMaxRankings();
            dataManager.updatePlaceDescription(fullPlace);
            placeDistributor.addAsFavorite(fullPlace, GroupType.getFavoriteGroupType(context), false, true, context);

        }

    };

    private ActionSingle<MTPlace> shareAction = new ActionSingle<MTPlace>() {

        @Override
        public void doIt(MTPlace fullPlace) {
            ScanIntentExecutor.shareFullPlace(MobiTripActivity.getActivity(), fullPlace);
        }

    };

    /**
     * With exactly one place in the list, every dialog closes before removal; if the list then
     * reports more than one place, OPEN_FAVORITE_LIST_ACTION is fired.
     */
    private ActionSingle<MTPlace> removeFromFavoriteListAction = new ActionSingle<MTPlace>() {

        @Override
        public void doIt(MTPlace fullPlace) {
            if (mapElementListDialog.getPlaces().size() == 1) {
                hideDialogs(DialogType.NONE);
            }

            dataManager.removePlaceFromFavorite(fullPlace);

            if (mapElementListDialog.getPlaces().size() > 1) {
                mobiTripContext.fireAction(MobiTripContext.OPEN_FAVORITE_LIST_ACTION);
            }
        }

    };

    /**
     * Closes every dialog first, then removes the place from the favorites.
     */
    private ActionSingle<MTPlace> removeFromFavoriteDetailsAction = new ActionSingle<MTPlace>() {

        @Override
        public void doIt(MTPlace fullPlace) {
            hideDialogs(DialogType.NONE);
            dataManager.removePlaceFromFavorite(fullPlace);
        }

    };
}
