/*
 * Builds the map overlay: a vertical list at the top holding an optional GPS readout and stacked
 * place, route and way-point cards, with zoom, screen-size, rotation and extra-map buttons placed
 * beneath it. The add methods create cards, register them in a map keyed by their generated view
 * id and return that id for later removal. Location, audio source, route and choose-mode changes
 * are fanned out to every registered card. Map state lives in the shared MobiTripContext, which
 * the buttons read and write. updateButtons re-syncs button enablement, visibility and the
 * rotation icon, and most mutating methods end by calling it.
 */
package com.valralor.mobitrip.ui.panels;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.nutiteq.components.WgsPoint;
import com.nutiteq.components.ZoomRange;
import com.valralor.mobitrip.MobiTripActivity;
import com.valralor.mobitrip.R;
import com.valralor.mobitrip.UniqueViewIdGenerator;
import com.valralor.mobitrip.hint.HintManager;
import com.valralor.mobitrip.hint.HintPopupWindow;
import com.valralor.mobitrip.info.AudioSourceProvider;
import com.valralor.mobitrip.location.FrontPlaceView;
import com.valralor.mobitrip.location.GpsView;
import com.valralor.mobitrip.location.LocationStatus;
import com.valralor.mobitrip.maps.MapUtils;
import com.valralor.mobitrip.places.MTPlace;
import com.valralor.mobitrip.preferences.MapMode;
import com.valralor.mobitrip.preferences.MapScreenType;
import com.valralor.mobitrip.preferences.MobiTripContext;
import com.valralor.mobitrip.routes.MTRoute;
import com.valralor.mobitrip.routes.MTRouteWayPoint;
import com.valralor.mobitrip.ui.EnumSwitchDialog;
import com.valralor.mobitrip.ui.UiUtils;
import com.valralor.mobitrip.ui.controls.AdvancedImageButton;
import com.valralor.mobitrip.utils.Action;
import com.valralor.mobitrip.utils.ActionDrawable;
import com.valralor.mobitrip.utils.ActionSingle;
import com.valralor.mobitrip.utils.AppUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.TreeMap;

public class NorthMapPanel extends RelativeLayout {

    /**
     * Vertical container pinned to the panel's top-left; holds the GPS view when shown and every
     * card, and the button columns are laid out below it by its id, so they move down as cards are
     * added.
     */
    private LinearLayout listLayout;

    private AdvancedImageButton zoomInButton;
    private AdvancedImageButton zoomOutButton;
    private AdvancedImageButton mapScaleButton;
    private AdvancedImageButton mapRotationButton;
    private AdvancedImageButton extraMapButton;
    private GpsView gpsView;
    private MobiTripContext mobiTripContext;
    /**
     * Cards currently inside listLayout, keyed by their view id; the TreeMap keeps them sorted by
     * id, and the add and remove methods keep it in step with listLayout.
     */
    private TreeMap<Integer, FrontPlaceView> frontPlaceViews;
    /**
     * Map mode seen at the last rotation-button refresh; updateButtons redraws the rotation icon
     * only when the context's mode differs from this.
     */
    private MapMode prevMode;

    private Context context;
    /**
     * Zoom limits for enabling the zoom buttons; while null, updateButtons leaves their enabled
     * state unchanged.
     */
    private ZoomRange zoomRange;
    /**
     * Built on the first scale-button click and reused after that.
     */
    private EnumSwitchDialog mapScreenTypeDialog;

    public void setZoomRange(ZoomRange zoomRange) {
        this.zoomRange = zoomRange;
    }

    public ZoomRange getZoomRange() {
        return zoomRange;
    }

    public NorthMapPanel(MobiTripContext mobiTripContex, Context context) {
        super(context);
        this.context = context;
        // Top padding includes the action bar height so the children start below the action bar
        // rather than under it.
        setPadding(2, mobiTripContex.getActionBarHeight() + 2, 2, 2);
        setId(UniqueViewIdGenerator.getId());
        this.mobiTripContext = mobiTripContex;
        // Must exist before makeElements runs, because makeElements ends by calling
        // updateLocation, which iterates this map.
        this.frontPlaceViews = new TreeMap<Integer, FrontPlaceView>();
        // Seeded with the current mode so the first updateButtons does not redraw the rotation
        // icon unless the mode has changed since construction.
        prevMode = mobiTripContex.getMapMode();
        makeElements();

    }

    /**
     * Creates children in dependency order: each BELOW rule needs the id of a sibling that already
     * has one. So listLayout gets its id first, then the right column (zoom in, zoom out, scale)
     * and the left column (rotation, extra map) are stacked beneath it.
     */
    private void makeElements() {
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);

        params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        params.addRule(RelativeLayout.ALIGN_PARENT_TOP);

        listLayout = new LinearLayout(getContext());
        listLayout.setId(UniqueViewIdGenerator.getId());
        listLayout.setOrientation(LinearLayout.VERTICAL);
        layoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        addView(listLayout, layoutParams);

        layoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        // The right column starts directly under the list.
        layoutParams.addRule(RelativeLayout.BELOW, listLayout.getId());
        zoomInButton = new AdvancedImageButton(R.string.help_map_zoom_in_title,
                R.string.help_map_zoom_in, getContext());
        zoomInButton.setImageDrawable(getContext().getResources().getDrawable(
                R.drawable.zoomin), 4, 4);
        zoomInButton.setId(UniqueViewIdGenerator.getId());
        addView(zoomInButton, layoutParams);

        zoomOutButton = new AdvancedImageButton(
                R.string.help_map_zoom_out_title, R.string.help_map_zoom_out,
                getContext());
        zoomOutButton.setImageDrawable(getContext().getResources().getDrawable(
                R.drawable.zoomout), 4, 4);
        zoomOutButton.setId(UniqueViewIdGenerator.getId());
        RelativeLayout.LayoutParams layoutParams3 = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        layoutParams3.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        layoutParams3.addRule(RelativeLayout.BELOW, zoomInButton.getId());
        addView(zoomOutButton, layoutParams3);

        mapScaleButton = new AdvancedImageButton(
                R.string.help_map_size_control_title,
                R.string.help_map_size_control, getContext());
        // Starts invisible; updateButtons makes it visible only on extra-large screens and hides
        // it otherwise.
        mapScaleButton.setVisibility(View.INVISIBLE);
        mapScaleButton.setImageDrawable(getContext().getResources().getDrawable(
                R.drawable.mapsreentype), 4, 4);
        mapScaleButton.setId(UniqueViewIdGenerator.getId());
        RelativeLayout.LayoutParams layoutParams4 = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        layoutParams4.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        layoutParams4.addRule(RelativeLayout.BELOW, zoomOutButton.getId());
        addView(mapScaleButton, layoutParams4);

        mapScaleButton.setOnClick(new Action() {
            @Override
            public void doIt() {
                getMapScreenTypeDialog().show();
            }
        });

        // Takes its icon and help text from mapRotationAction; that field's initialiser runs
        // before the constructor body, so it is already set when makeElements is called.
        mapRotationButton = new AdvancedImageButton(mapRotationAction, getContext());
        layoutParams4 = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        layoutParams4.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        layoutParams4.addRule(RelativeLayout.BELOW, listLayout.getId());
        addView(mapRotationButton, layoutParams4);
        zoomOutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The zoom change runs 10 ms later, as a Runnable on the activity's property
                // handler, not inside the click callback.
                MobiTripActivity.getPropertyHandler().postDelayed(
                        new Runnable() {

                            @Override
                            public void run() {
                                WgsPoint cp;
                                // In STATIC mode or while frozen, zoom keeps the current map
                                // centre; otherwise it recentres on the tracked location. For
                                // example, DYNAMIC at zoom 12 moves to the tracked point at zoom
                                // 11.
                                if (mobiTripContext.getMapMode() == MapMode.STATIC
                                        || mobiTripContext.isFreeze()) {
                                    cp = mobiTripContext.getMapCenter();
                                } else {
                                    cp = mobiTripContext.getTrackedLocation();
                                }
                                mobiTripContext.setMapPosition(
                                        cp,
                                        mobiTripContext.getZoomValue() - 1);
                                // Rechecks the zoom limits, so reaching the minimum disables this
                                // button.
                                updateButtons();
                            }
                        }, 10);
            }
        });

        extraMapButton = new AdvancedImageButton(R.string.help_map_size_control_title,
                R.string.help_map_size_control, getContext());
        // Hidden at first; setExtraMapButton controls it afterwards.
        extraMapButton.setVisibility(View.GONE);
        extraMapButton.setImageDrawable(getContext().getResources().getDrawable(
                R.drawable.maplocation), 4, 4);
        extraMapButton.setId(UniqueViewIdGenerator.getId());
        layoutParams4 = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        layoutParams4.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        layoutParams4.addRule(RelativeLayout.BELOW, mapRotationButton.getId());
        addView(extraMapButton, layoutParams4);
        extraMapButton.setOnClick(new Action() {
            @Override
            public void doIt() {
                mobiTripContext.fireAction(MobiTripContext.OPEN_EXTRA_MAP_DIALOG);
            }
        });

        // Mirrors the zoom-out handler with the zoom value plus one, with the same centre choice
        // and the same 10 ms deferral.
        zoomInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MobiTripActivity.getPropertyHandler().postDelayed(
                        new Runnable() {

                            @Override
                            public void run() {
                                WgsPoint cp;
                                if (mobiTripContext.getMapMode() == MapMode.STATIC
                                        || mobiTripContext.isFreeze()) {
                                    cp = mobiTripContext.getMapCenter();
                                } else {
                                    cp = mobiTripContext.getTrackedLocation();
                                }
                                mobiTripContext.setMapPosition(
                                        cp,
                                        mobiTripContext.getZoomValue() + 1);
                                updateButtons();
                            }
                        }, 10);

            }
        });
        updateLocation(mobiTripContext.getLocation(), mobiTripContext.getLocationStatus());
        // Adds the GPS view to the list if the context asks for it; that path also calls
        // updateButtons, which sets the initial zoom and scale button state.
        updateGpsViewVisibility();
        invalidate();
    }

    /**
     * Shows the button for true and makes it invisible for false. When it is shown and HintManager
     * reports the switch-map hint as due, the hint balloon is posted to the handler and opens next
     * to the button after this call returns.
     */
    public void setExtraMapButton(boolean visibility) {
        extraMapButton.setVisibility(visibility ? View.VISIBLE : View.INVISIBLE);
        if (visibility && HintManager.isToDisplay(HintManager.SHOW_HINT_SWITCH_MAP)) {
            MobiTripActivity.getPropertyHandler().post(new Runnable() {
                @Override public void run() {
                    HintManager.showHint(extraMapButton, HintManager.SHOW_HINT_SWITCH_MAP,
                            HintPopupWindow.HintBalloonType.RIGHT_UP, context);

                }
            });
        }
    }




    /**
     * Syncs the controls with the context. With a zoom range of 3 to 18, zoom 18 disables zoom in
     * and enables zoom out, and zoom 3 does the reverse. Both zoom buttons are made visible if
     * they were invisible. The scale button follows the screen size, and the rotation icon is
     * refreshed only on a mode change.
     */
    public void updateButtons() {
        boolean invalidate = false;

        if (zoomRange != null) {
            zoomOutButton.setEnabled(mobiTripContext.getZoomValue() > zoomRange.getMinZoom());
            zoomInButton.setEnabled(mobiTripContext.getZoomValue() < zoomRange.getMaxZoom());
        }

        if (zoomOutButton.getVisibility() == View.INVISIBLE) {
            zoomOutButton.setVisibility(View.VISIBLE);
            invalidate = false;
        }
        if (zoomInButton.getVisibility() == View.INVISIBLE) {
            zoomInButton.setVisibility(View.VISIBLE);
            invalidate = false;
        }
        if (UiUtils.isXLarge()) {
            if (mapScaleButton.getVisibility() == View.INVISIBLE) {
                mapScaleButton.setVisibility(View.VISIBLE);
                invalidate = false;
            }
        } else {
            if (mapScaleButton.getVisibility() == View.VISIBLE) {
                mapScaleButton.setVisibility(View.INVISIBLE);
                invalidate = false;
            }

        }

        if (prevMode != mobiTripContext.getMapMode()) {
            // update re-reads mapRotationAction.getDrawable, which picks the icon from the current
            // map mode.
            mapRotationButton.update(mapRotationAction, getContext(), true, 4, 4);
            prevMode = mobiTripContext.getMapMode();
        }

        if (invalidate) {
            postInvalidate();
        }
    }

    /**
     * Creates a way-point card, appends it at the bottom of the list, registers it and returns its
     * id for removePointView. The removeActionStackId is stored on the card, and removePointViews
     * later passes it to mobiTripContext.removeActionFromStack. Unlike addPointView, this does not
     * call updateButtons.
     */
    public int addWayPointView(ActionDrawable returnAction, ActionDrawable cancelAction,
            MTRoute route, MTRouteWayPoint focusedWayPoint, int removeActionStackId, ActionDrawable... actions
    ) {
        FrontPlaceView frontPlaceView = new FrontPlaceView(mobiTripContext, getContext());
        frontPlaceView.setId(UniqueViewIdGenerator.getId());
        frontPlaceView.setVisibility(View.VISIBLE);

        frontPlaceView.setRouteWayPoint(returnAction, cancelAction, route,  focusedWayPoint, actions);
        frontPlaceView.setStackIdToRemove(removeActionStackId);
        listLayout.addView(frontPlaceView);
        frontPlaceViews.put(frontPlaceView.getId(), frontPlaceView);
        return frontPlaceView.getId();
    }

    /**
     * Same steps as addWayPointView, but the card is filled through setRoute instead of
     * setRouteWayPoint.
     */
    public int addRouteView(ActionDrawable returnAction, ActionDrawable cancelAction,
            MTRoute route, MTRouteWayPoint focusedWayPoint, int removeActionStackId, ActionDrawable... actions
    ) {
        FrontPlaceView frontPlaceView = new FrontPlaceView(mobiTripContext, getContext());
        frontPlaceView.setId(UniqueViewIdGenerator.getId());
        frontPlaceView.setVisibility(View.VISIBLE);
        frontPlaceView.setRoute(returnAction, cancelAction, route, focusedWayPoint, actions);
        frontPlaceView.setStackIdToRemove(removeActionStackId);
        listLayout.addView(frontPlaceView);
        frontPlaceViews.put(frontPlaceView.getId(), frontPlaceView);
        return frontPlaceView.getId();
    }

    /**
     * Creates a place card, sets its audio state from the context's current play source, appends
     * and registers it, and returns its id. For AZIMUTH cards, updateLocation runs at once so the
     * distance line is filled immediately; that call refreshes every card, not only the new one.
     */
    public int addPointView(ActionDrawable returnAction, ActionDrawable cancelAction,
            MTPlace fullPlace, FrontPlaceView.FrontMode frontMode, int removeActionStackId,
            ActionDrawable... actions) {
        FrontPlaceView frontPlaceView = new FrontPlaceView(mobiTripContext, getContext());
        frontPlaceView.setId(UniqueViewIdGenerator.getId());
        frontPlaceView.setPoint(returnAction, cancelAction, fullPlace, frontMode, actions);
        frontPlaceView.updateAudioPlay(mobiTripContext.getCurrentPlaySource());
        frontPlaceView.setStackIdToRemove(removeActionStackId);
        listLayout.addView(frontPlaceView);
        frontPlaceViews.put(frontPlaceView.getId(), frontPlaceView);
        if (frontMode == FrontPlaceView.FrontMode.AZIMUTH) {
            updateLocation(mobiTripContext.getLocation(), mobiTripContext.getLocationStatus());
        }
        updateButtons();
        return frontPlaceView.getId();
    }

    /**
     * Passes the new audio source to every registered card, then refreshes the buttons.
     */
    public void updatePlaySource(AudioSourceProvider audioSourceProvider) {
        Iterator<FrontPlaceView> it = frontPlaceViews.values().iterator();
        while (it.hasNext()) {

            FrontPlaceView placeView = it.next();
            placeView.updateAudioPlay(audioSourceProvider);
        }
        updateButtons();
    }

    /**
     * While choose mode is active, the GPS view and all cards are set to GONE. When choose mode is
     * off, the GPS view is first created or removed to match isShowGps, then it and every card are
     * made visible again.
     */
    public void updateChoodeMode() {
        boolean value = mobiTripContext.isMapChooseModeActive();
        if (value) {
            if (gpsView != null) {
                gpsView.setVisibility(View.GONE);
            }
        } else {
            updateGpsViewVisibility();
            if (gpsView != null) {
                gpsView.setVisibility(View.VISIBLE);
            }
        }
        for (FrontPlaceView view : frontPlaceViews.values()) {
            view.setVisibility(value ? View.GONE : View.VISIBLE);
        }

    }

    /**
     * Adds a GPS view at the end of the list when GPS display is on and none exists, and removes
     * it when display is off and one exists; when the state already matches, nothing happens and
     * updateButtons is not called.
     */
    public void updateGpsViewVisibility() {
        if (mobiTripContext.isShowGps() && gpsView == null) {
            gpsView = new GpsView(mobiTripContext, true, false, getContext());

            gpsView.setBackgroundResource(android.R.drawable.screen_background_dark_transparent);
            listLayout.addView(gpsView);
            updateButtons();

        } else {
            if (!mobiTripContext.isShowGps() && gpsView != null) {
                listLayout.removeView(gpsView);
                gpsView = null;
                updateButtons();
            }
        }

    }

    /**
     * Refreshes only ROUTE cards, passing the active route and its tracked way point; when there
     * is no active route, both arguments are null.
     */
    public void updateWayPoint() {

        Iterator<FrontPlaceView> it = frontPlaceViews.values().iterator();
        while (it.hasNext()) {
            FrontPlaceView frontPlaceView = it.next();
            if (frontPlaceView.getFrontMode() == FrontPlaceView.FrontMode.ROUTE) {

                MTRouteWayPoint focus = mobiTripContext.getActiveRoute() != null ?
                        mobiTripContext.getActiveRoute().getTrackedWayPoint() : null;
                frontPlaceView.updateRouteWayPoint(mobiTripContext.getActiveRoute(), focus);
            }
        }
    }

    /**
     * Forwards the fix to the GPS view, then sets each card's second line. Cards without a
     * location point get null. With an active status and a non-null location, the line shows the
     * distance from MapUtils.getDisntace, formatted by AppUtils.getDistanceString. Otherwise it
     * shows the distance label followed by "?".
     */
    public void updateLocation(Location location, LocationStatus locationStatus) {
        if (gpsView != null) {
            gpsView.updateLocation(location, locationStatus);
        }

        Iterator<FrontPlaceView> it = frontPlaceViews.values().iterator();
        while (it.hasNext()) {
            FrontPlaceView frontPlaceView = it.next();
            if (frontPlaceView.getLocationPoint() == null) {
                frontPlaceView.setSecoundTextView(null);
                continue;
            }
            if (LocationStatus.isActive(locationStatus) && location != null) {
                double dis = MapUtils.getDisntace(
                        MapUtils.locationToWgsPoint(location), frontPlaceView.getLocationPoint()
                );
                String s = getContext().getString(R.string.gps_distance)
                        + ": "
                        + AppUtils.getDistanceString(dis);
                frontPlaceView.setSecoundTextView(s);
            } else {
                frontPlaceView.setSecoundTextView(getContext().getString(R.string.gps_distance)
                        + ": " + "?");
            }
        }

    }

    /**
     * Removes every card from the layout and the map; unlike removePointViews, it leaves the
     * cards' stack actions in the context. The GPS view is untouched.
     */
    public void clearPointViews() {

        for (FrontPlaceView place : frontPlaceViews.values()) {
            listLayout.removeView(place);
        }
        frontPlaceViews.clear();
        updateButtons();
    }

    /**
     * Removes every card whose mode equals type, and removes its stored stack action from the
     * context; cards with a null mode never match.
     */
    public void removePointViews(FrontPlaceView.FrontMode type) {
        List<Integer> toRemove = new ArrayList<Integer>();
        List<Action> toCall = new ArrayList<Action>();
        for (FrontPlaceView view : frontPlaceViews.values()) {
            if (view.getFrontMode() != null && view.getFrontMode().equals(type)) {
                listLayout.removeView(view);
                toRemove.add(view.getId());
                mobiTripContext.removeActionFromStack(view.getStackIdToRemove());
            }
        }

        // Ids are collected during the loop and removed afterwards, because removing from the
        // TreeMap while iterating its values view would throw ConcurrentModificationException.
        for (Integer id : toRemove) {
            frontPlaceViews.remove(id);
        }

        for (Action ac : toCall) {
            ac.doIt();
        }

        updateButtons();
    }

    /**
     * An unknown id is ignored, but the buttons are still refreshed; the card's stack action is
     * not removed here.
     */
    public void removePointView(int id) {
        FrontPlaceView frontPlaceView = frontPlaceViews.get(id);
        if (frontPlaceView != null) {
            listLayout.removeView(frontPlaceView);
            frontPlaceViews.remove(id);
        }
        updateButtons();
    }


    /**
     * Builds the dialog with the context's current screen type preselected and three choices
     * offered; picking one writes it back to the context through setMapScreenType.
     */
    private EnumSwitchDialog getMapScreenTypeDialog() {
        if (mapScreenTypeDialog == null) {
            mapScreenTypeDialog = new EnumSwitchDialog(
                    context.getResources().getDrawable(R.drawable.mapsreentype),
                    context.getString(R.string.help_map_size_control_title),
                    new ActionSingle<MapScreenType>() {
                        @Override
                        public void doIt(MapScreenType object) {
                            mobiTripContext.setMapScreenType(object);
                        }
                    }, null,
                    false, context, mobiTripContext.getMapScreenType(),
                    MapScreenType.FULL_SMALL_MAP, MapScreenType.REDUCE_075, MapScreenType.REDUCE_050
            );
        }
        return mapScreenTypeDialog;
    }


    /**
     * Returns the card list container, so callers can position other views relative to it.
     */
    public View getAnchor() {
        return listLayout;
    }

    /**
     * Switches between STATIC and DYNAMIC, clears freeze in both cases and shows the matching
     * hint. Any other mode falls through both cases and is left unchanged. getDrawable returns the
     * rotating icon only for DYNAMIC and the stopped icon for every other mode.
     */
    private ActionDrawable mapRotationAction = new ActionDrawable(null, R.string.help_map_rotate_title, R.string.help_map_rotate) {
        @Override
        public void doIt() {
            switch (mobiTripContext.getMapMode()) {
                case STATIC: {
                    mobiTripContext.setMapMode(MapMode.DYNAMIC);
                    mobiTripContext.setFreeze(false);
                    UiUtils.showHint(mobiTripContext, getContext(), R.string.hint_map_is_dynamic);
                    break;
                }
                case DYNAMIC: {
                    mobiTripContext.setMapMode(MapMode.STATIC);
                    mobiTripContext.setFreeze(false);
                    UiUtils.showHint(mobiTripContext, getContext(), R.string.hint_map_is_stable);
                    break;
                }
            }
        }

        @Override
        public Drawable getDrawable() {
            switch (mobiTripContext.getMapMode()) {
                case DYNAMIC: {
                    return getContext().getResources().getDrawable(R.drawable.maprotation);
                }
            }
            return getContext().getResources().getDrawable(R.drawable.maprotationstop);
        }
    };
}
