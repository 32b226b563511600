/*
 * Shows a scrolling list of trip elements in a fixed row order. Routes come first, then places
 * sorted by the selected comparator, then way points. An optional separator row follows the
 * leading run of distinguished places, and an optional GPS row comes at the end. The outer view
 * holds the callbacks, the sort choice, the assigned route and the highlight state, while the
 * inner adapter holds the lists and maps list positions to items. Callers feed data through
 * updatePlacesListDialog, which stores the assigned route first so that the ranking sort built
 * next can use it, then sorts and redraws.
 */
package com.valralor.mobitrip.info;

import android.content.Context;
import android.graphics.Color;
import android.location.Location;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.valralor.mobitrip.R;
import com.valralor.mobitrip.UniqueViewIdGenerator;
import com.valralor.mobitrip.location.GpsView;
import com.valralor.mobitrip.location.LocationStatus;
import com.valralor.mobitrip.places.MTPlace;
import com.valralor.mobitrip.places.comparators.AlphabeticComparator;
import com.valralor.mobitrip.places.comparators.DistanceComparator;
import com.valralor.mobitrip.places.comparators.FavoriteComparator;
import com.valralor.mobitrip.places.comparators.PriceComparator;
import com.valralor.mobitrip.places.comparators.TapPlacesComparator;
import com.valralor.mobitrip.preferences.MobiTripContext;
import com.valralor.mobitrip.routes.MTRoute;
import com.valralor.mobitrip.routes.MTRouteView;
import com.valralor.mobitrip.routes.MTRouteWayPoint;
import com.valralor.mobitrip.routes.MTWayPointView;
import com.valralor.mobitrip.ui.UiUtils;
import com.valralor.mobitrip.utils.Action;
import com.valralor.mobitrip.utils.ActionDouble;
import com.valralor.mobitrip.utils.ActionSingle;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class MapElementListView extends ListView
{

    /**
     * Decides how place rows are drawn against the selected row: HIGHLIGHT_ONCE highlights only
     * the selected row, ACTIVE_ONCE highlights it and draws every other place row deactivated, and
     * NONE draws all place rows plain.
     */
    enum PlaceState
    {
        HIGHLIGHT_ONCE,
        NONE,
        ACTIVE_ONCE
    }

    /**
     * EVENTS has no case of its own in setSortType and falls into the default branch, so it sorts
     * like RANKING.
     */
    enum SortType
    {
        DISTANCE,
        ALPHABETIC,
        RANKING,
        FAVORITE,
        PRICE,
        EVENTS
    }

    /**
     * Adapter position of the row picked by setItemState, or -1 for none; read together with state
     * when the adapter's setState binds place rows.
     */
    private int selected = -1;
    private PlaceState state = PlaceState.NONE;

    /**
     * Ordering for the places list; rebuilt by setSortType and applied in the adapter's refresh.
     */
    private Comparator<MTPlace> comparator;
    private MapElementListAdapter adapter;
    private ActionDouble<MTPlace, MTRoute> centerAction;
    private ActionDouble<MTPlace, View> infoAction;
    private ActionSingle<MTPlace> childrenFromListAction;
    private MobiTripContext mobiTripContext;
    private SortType sortType;
    /**
     * Route given with the latest data; used by the ranking sort, passed along with place clicks
     * and handed to place and way point rows.
     */
    private MTRoute assignedMobiRoute;
    private ActionDouble<MTRoute, MTRouteWayPoint> centerOnWayPoint;
    private ActionDouble<MTRoute, MTRouteWayPoint> navigateTo;
    private ActionDouble<MTRoute, MTRouteWayPoint> showPointsList;
    private ActionSingle<MTRoute> showRouteAction;

    public MTRoute getAssignedMobiRoute()
    {
        return assignedMobiRoute;
    }

    /**
     * Fields are set before the adapter is created and before setSortType runs, because
     * setSortType reads mobiTripContext and refreshes the adapter; the first sort is RANKING.
     */
    public MapElementListView(ActionDouble<MTPlace, MTRoute> placeAction,
                              ActionSingle<MTRoute> showRouteAction, ActionDouble<MTPlace, View> infoAction,
                              ActionDouble<MTPlace, MTRoute> centerAction,
                              ActionSingle<MTPlace> childrenFromListAction,
                              ActionDouble<MTRoute, MTRouteWayPoint> navigateTo,
                              ActionDouble<MTRoute, MTRouteWayPoint> centerOnWayPoint,
                              ActionDouble<MTRoute, MTRouteWayPoint> showPointsList,
                              MobiTripContext mobiTripContext, Context context)
    {
        super(context);
        this.showRouteAction = showRouteAction;
        this.centerAction = centerAction;
        this.infoAction = infoAction;
        this.centerOnWayPoint = centerOnWayPoint;
        this.navigateTo = navigateTo;
        this.childrenFromListAction = childrenFromListAction;
        this.showPointsList = showPointsList;
        this.mobiTripContext = mobiTripContext;

        // The adapter must exist before init attaches it and before setSortType calls refresh on
        // it.
        adapter = new MapElementListAdapter(mobiTripContext, context);
        init(placeAction, infoAction);
        setSortType(SortType.RANKING);
    }

    /**
     * Builds a list with no route action and no way point actions; route rows then do nothing when
     * used, since getView checks showRouteAction for null.
     */
    public MapElementListView(ActionDouble<MTPlace, MTRoute> placeAction, ActionDouble<MTPlace, View> infoAction,
                              ActionDouble<MTPlace, MTRoute> centerAction,
                              ActionSingle<MTPlace> childrenFromListAction, MobiTripContext mobiTripContext,
                              Context context)
    {
        this(placeAction, null, infoAction, centerAction, childrenFromListAction, null, null, null, mobiTripContext,
                context);
    }

    /**
     * Stores the type, rebuilds the comparator, re-sorts through the adapter and scrolls back to
     * the first row.
     */
    public void setSortType(SortType sortType)
    {
        this.sortType = sortType;
        switch (sortType)
        {
            case DISTANCE:
                // Distance sorting needs a known location and a location service; without them the
                // previous comparator is kept and only a hint is shown, while sortType still
                // becomes DISTANCE.
                if (mobiTripContext.getLocation() != null &&
                        mobiTripContext.getLocationStatus() != LocationStatus.NO_SERVICE)
                {
                    comparator = new DistanceComparator(mobiTripContext, false);
                }
                else
                {
                    UiUtils.showHintMessage(getContext(), new int[]{R.string.no_gps_signal});
                }
                break;
            case ALPHABETIC:
                comparator = new AlphabeticComparator(false);
                break;
            case PRICE:
                comparator = new PriceComparator();
                break;
            case FAVORITE:
                comparator = new FavoriteComparator();
                break;
            case RANKING:
            default:
                // Ranking follows the place ids of the assigned route, falling back to the active
                // route, and uses the comparator's no-argument form when neither exists.
                MTRoute route = assignedMobiRoute != null ? assignedMobiRoute : mobiTripContext.getActiveRoute();
                if (route != null)
                {
                    comparator = new TapPlacesComparator(route.getPlacesIds());
                }
                else
                {
                    comparator = new TapPlacesComparator();
                }
                break;
        }
        adapter.refresh();
        setSelection(0);
    }

    private void init(final ActionDouble<MTPlace, MTRoute> placeAction, final ActionDouble<MTPlace, View> infoAction)
    {
        // Using the background colour as the cache colour hint keeps the list's scrolling fade in
        // the same colour.
        this.setBackgroundColor(UiUtils.getDeafultBackgroundColor(getContext()));
        this.setCacheColorHint(UiUtils.getDeafultBackgroundColor(getContext()));

        setAdapter(adapter);
        setOnItemClickListener(new OnItemClickListener()
        {
            public void onItemClick(AdapterView<?> adapterView, final View view, int position, long arg3)
            {
                if (view != null)
                {
                    // The GPS row opens a group dialog instead of acting on a place; its item is
                    // the GpsView, not a place.
                    if (view instanceof GpsView)
                    {
                        UiUtils.showGroupDialog(2, mobiTripContext, getContext());
                        return;
                    }

                    // Any other row's item is handed to placeAction as a place, together with the
                    // currently assigned route.
                    placeAction.doIt((MTPlace) adapterView.getItemAtPosition(position), assignedMobiRoute);
                }
            }
        });
        setOnItemLongClickListener(new OnItemLongClickListener()
        {
            public boolean onItemLongClick(AdapterView<?> adapterView, final View view, int position, long arg3)
            {
                // Returning true consumes the long press so no click follows; the GPS row and a
                // list built without infoAction return false.
                if (view != null && infoAction != null)
                {
                    if (view instanceof GpsView)
                    {
                        return false;
                    }
                    infoAction.doIt((MTPlace) adapterView.getItemAtPosition(position), view);
                    return true;
                }
                return false;
            }
        });

    }

    /**
     * Has an effect only while sorting by distance; see the adapter's updateLocation.
     */
    public void updateGpsLocation(Location location, LocationStatus locationStatus)
    {
        adapter.updateLocation(location, locationStatus);
    }

    /**
     * Shorthand for a list of places alone: no routes, no way points and no assigned route.
     */
    public void updatePlacesListDialog(Collection<? extends MTPlace> collection, boolean showGps, boolean isHistory)
    {
        updatePlacesListDialog(collection, new ArrayList<MTRoute>(), new ArrayList<MTRouteWayPoint>(), showGps,
                isHistory,
                null);
    }

    public void updatePlacesListDialog(Collection<? extends MTPlace> collection, Collection<MTRoute> routes,
                                       Collection<MTRouteWayPoint> wayPoints, boolean showGps, boolean isHistory,
                                       MTRoute assignedRoute)
    {
        // The route is stored before the adapter update because updatePlaces calls setSortType,
        // whose ranking comparator reads assignedMobiRoute.
        assignedMobiRoute = assignedRoute;
        adapter.updatePlaces(collection, routes, wayPoints, showGps, isHistory);
    }

    /**
     * This getter and the two after it return new lists with null entries dropped, so changing
     * them does not change the list's rows.
     */
    public Collection<MTRouteWayPoint> getWayPoints()
    {
        return adapter.getWayPoints();
    }

    public Collection<MTPlace> getPlaces()
    {
        return adapter.getPlaces();
    }

    public Collection<MTRoute> getRoutes()
    {
        return adapter.getRoutes();
    }

    public void clearStates()
    {
        setItemState(null, PlaceState.NONE);
    }

    public void setItemState(MTPlace place, PlaceState state)
    {
        // The selection is the adapter position of the place, shifted past any routes and the
        // separator; for a place not in the list, including null, it is -1, which matches no row.
        int index = place == null ? -1 : adapter.places.indexOf(place);
        if (index >= 0)
        {
            index += adapter.routes.size();
            // Example: with 2 routes and the separator at position 4, place index 2 becomes 4,
            // reaches the separator and moves to 5, the position where getItem returns
            // places.get(2).
            if (adapter.separateIndex > 0 && index >= adapter.separateIndex)
            {
                index++;
            }
        }
        // The new state shows as rows are rebound after notifyDataSetChanged, and it stays until
        // the next call.
        this.selected = index;
        this.state = state;
        adapter.notifyDataSetChanged();
    }

    /**
     * Lays the rows out by position; the separator and the GPS row are single shared views, not
     * one view per row.
     */
    public class MapElementListAdapter extends BaseAdapter
    {
        private Context context;
        private List<MTPlace> places;

        private boolean showGps;
        private GpsView gpsView;
        private MobiTripContext mobiTripContext;
        /**
         * Adapter position of the separator row, counted after the routes, or 0 when there is
         * none; a real separator is never at 0 because at least one distinguished place comes
         * before it.
         */
        private int separateIndex = 0;
        private View separator;
        private List<MTRouteWayPoint> wayPoints;
        private List<MTRoute> routes;

        public MapElementListAdapter(MobiTripContext mobiTripContext, Context context)
        {
            this.showGps = false;
            this.places = new ArrayList<MTPlace>();
            this.wayPoints = new ArrayList<MTRouteWayPoint>();
            this.routes = new ArrayList<MTRoute>();
            this.context = context;
            this.mobiTripContext = mobiTripContext;
            // One GPS view is built here and returned for the GPS row every time.
            gpsView = new GpsView(mobiTripContext, false, false, context);
            initSeparator();
        }

        /**
         * The separator is a transparent, full-width row 3 pixels high with its own generated id.
         */
        private void initSeparator()
        {
            separator = new View(context);
            separator.setId(UniqueViewIdGenerator.getId());
            separator.setBackgroundColor(Color.TRANSPARENT);
            separator.setMinimumHeight(3);
            separator.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, 3));
        }

        private void refresh()
        {
            // Places are re-sorted in place; the order decides which places lead and so where the
            // separator goes.
            Collections.sort(places, comparator);

            separateIndex = 0;
            // Counts the run of distinguished places at the start of the sorted list, stopping at
            // the first place that is not distinguished.
            for (int i = 0; i < places.size(); i++)
            {
                if (places.get(i).isDistinguished())
                {
                    separateIndex = i + 1;
                }
                else
                {
                    break;
                }
            }

            // No separator is shown when no place or every place is distinguished; otherwise the
            // count is shifted past the routes. Example: 2 routes and places D, D, N, N give 2,
            // then 4, so rows are routes 0-1, places 2-3, separator 4 and places 5-6.
            if (separateIndex == 0 || separateIndex == places.size())
            {
                separateIndex = 0;
            }
            else
            {
                separateIndex += routes.size();
            }

            MapElementListAdapter.this.notifyDataSetChanged();
        }

        public void updateLocation(Location location, LocationStatus locationStatus)
        {
            // Location changes matter only to distance order, so other sort types ignore them, and
            // the GPS row is updated only while sorting by distance.
            if (sortType == SortType.DISTANCE)
            {
                gpsView.updateLocation(location, locationStatus);
                refresh();
            }
        }

        public void updatePlaces(Collection<? extends MTPlace> places, Collection<MTRoute> routes,
                                 Collection<MTRouteWayPoint> wayPoints, boolean showGps, boolean isHistory)
        {
            this.showGps = showGps;
            // Each list is cleared and then replaced by a copy when a new collection is given; a
            // null collection leaves that list empty.
            this.wayPoints.clear();
            this.places.clear();
            this.routes.clear();
            if (wayPoints != null)
            {
                this.wayPoints = new ArrayList<MTRouteWayPoint>(wayPoints);
            }
            if (places != null)
            {
                this.places = new ArrayList<MTPlace>(places);
            }
            if (routes != null)
            {
                this.routes = new ArrayList<MTRoute>(routes);
            }
            // setSortType rebuilds the comparator so that a ranking sort picks up the new assigned
            // route, refreshes and scrolls to the top; the refresh after it sorts again with the
            // same comparator.
            setSortType(sortType);
            refresh();
        }

        public List<MTRouteWayPoint> getWayPoints()
        {
            List<MTRouteWayPoint> ret = new ArrayList<MTRouteWayPoint>();
            for (MTRouteWayPoint p : wayPoints)
            {
                if (p != null)
                {
                    ret.add(p);
                }
            }
            return ret;
        }

        public List<MTPlace> getPlaces()
        {
            List<MTPlace> ret = new ArrayList<MTPlace>();
            for (MTPlace p : places)
            {
                if (p != null)
                {
                    ret.add(p);
                }
            }
            return ret;
        }

        public List<MTRoute> getRoutes()
        {
            List<MTRoute> ret = new ArrayList<MTRoute>();
            for (MTRoute p : routes)
            {
                if (p != null)
                {
                    ret.add(p);
                }
            }
            return ret;
        }

        @Override
        public int getCount()
        {
            // One row per route, place and way point, plus the GPS row and the separator when each
            // is present.
            int count = places.size() + wayPoints.size() + routes.size();
            if (showGps)
            {
                count++;
            }
            if (separateIndex != 0)
            {
                count++;
            }
            return count;
        }

        /**
         * @return the item at position: routes, places and way points in that order, null for the separator,
         * the gps view at the end
         * @see android.widget.Adapter#getItem(int)
         */
        @Override
        public Object getItem(int position)
        {
            // gps returns its view, separator returns null
            if ((showGps &&
                    ((separateIndex == 0 && position == getTotalNumber()) ||
                            (separateIndex > 0 && position == getTotalNumber() + 1))))
            {
                return gpsView;
            }
            else if (separateIndex > 0 && position == separateIndex)
            {
                return null;
            }

            // Rows after the separator sit one position further down, so one is subtracted before
            // indexing the lists. Example: with 2 routes and the separator at 4, position 3 gives
            // sp 0 and then places.get(1).
            int sp = (position > separateIndex && separateIndex > 0) ? 1 : 0;
            if (position - sp < routes.size())
            {
                return routes.get(position - sp);
            }

            if (position - sp < (places.size() + routes.size()))
            {
                return places.get(position - sp - routes.size());
            }

            // way points
            if (wayPoints.size() > 0)
            {
                // Remaining positions index the way points, which come after all routes and
                // places.
                return wayPoints.get(position - sp - places.size() - routes.size());
            }

            return null;
        }

        @Override
        public long getItemId(int position)
        {
            // The position serves as the id, so ids change whenever rows are re-sorted or shifted.
            return position;
        }

        @Override
        public int getViewTypeCount()
        {
            // Six view types let the list reuse a recycled row only for a row of the same kind: 0
            // GPS, 1 separator, 2 place, 3 way point, 4 route, 5 anything else.
            return 6;
        }

        @Override
        public int getItemViewType(int position)
        {
            if (showGps && (position == getTotalNumber() ||
                    (separateIndex > 0 && position == (getTotalNumber() + 1))))
            {
                return 0;
            }
            else if (separateIndex != 0 && position == separateIndex)
            {
                return 1;
            }
            else
            {
                // Other rows take their type from the item's class, checked as place, then way
                // point, then route.
                Object object = getItem(position);
                return object instanceof MTPlace ? 2 : object instanceof MTRouteWayPoint ? 3 :
                        object instanceof MTRoute ? 4 : 5;
            }
        }

        /**
         * Count of data rows, without the GPS row and the separator.
         */
        private int getTotalNumber()
        {
            return places.size() + wayPoints.size() + routes.size();
        }

        private int getGpsPosition()
        {
            // The GPS row is last, after all data rows and after the separator when one is shown;
            // when hidden it is -1, which matches no position.
            return showGps ? (places.size() + wayPoints.size() + routes.size()) + (separateIndex > 0 ? 1 : 0) : -1;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent)
        {
            View view = null;
            if (showGps && position == getGpsPosition())
            {
                view = gpsView;
            }
            else if (separateIndex != 0 && position == separateIndex)
            {
                view = separator;
            }
            else
            {
                Object object = getItem(position);
                // Place rows get no assigned route when the list also holds way points.
                MTRoute assignedRoute = wayPoints.size() > 0 ? null : assignedMobiRoute;

                if (object instanceof MTPlace)
                {
                    MTPlace fullPlace = (MTPlace) object;
                    // A recycled view is reused only when it is already a place row; otherwise a
                    // new one is built, and in both cases the highlight state is applied.
                    if (convertView != null && convertView instanceof PlaceView)
                    {
                        PlaceView placeView = (PlaceView) convertView;
                        placeView.setMyPlace(fullPlace, assignedRoute);
                        setState(position, placeView);
                        view = placeView;
                    }
                    else
                    {
                        PlaceView placeView = new PlaceView(fullPlace, infoAction, centerAction,
                                childrenFromListAction, mobiTripContext, assignedRoute, false, context);
                        setState(position, placeView);
                        view = placeView;
                    }
                }
                else if (object instanceof MTRouteWayPoint)
                {
                    if (convertView != null && convertView instanceof MTWayPointView)
                    {
                        MTWayPointView placeView = (MTWayPointView) convertView;
                        view = placeView;
                        // A recycled way point row is refilled with the route, the point and the
                        // context; the callbacks are given only when a way point view is built.
                        placeView.update(assignedMobiRoute, (MTRouteWayPoint) object, context);
                    }
                    else
                    {
                        // A new way point view is built with the assigned route, like a recycled one.
                        MTWayPointView placeView = new MTWayPointView(assignedMobiRoute,
                                (MTRouteWayPoint) object, centerOnWayPoint, navigateTo, showPointsList, false, context);
                        view = placeView;
                    }
                }
                else if (object instanceof MTRoute)
                {
                    if (convertView != null && convertView instanceof MTRouteView)
                    {
                        MTRouteView placeView = (MTRouteView) convertView;
                        view = placeView;
                        // The route row's action forwards to showRouteAction only when one was
                        // given.
                        placeView.update((MTRoute) object, new Action()
                        {
                            @Override
                            public void doIt()
                            {
                                if (showRouteAction != null)
                                {
                                    showRouteAction.doIt((MTRoute) object);
                                }
                            }
                        }, null);
                    }
                    else
                    {
                        MTRouteView placeView = new MTRouteView(context);
                        view = placeView;
                        placeView.update((MTRoute) object, new Action()
                        {
                            @Override
                            public void doIt()
                            {
                                if (showRouteAction != null)
                                {
                                    showRouteAction.doIt((MTRoute) object);
                                }
                            }
                        }, null);
                    }
                }
            }

            return view;
        }

        /**
         * Maps the list-wide state onto one place row by comparing its position with selected;
         * when selected is -1, ACTIVE_ONCE deactivates every place row.
         */
        private void setState(int position, PlaceView placeView)
        {
            switch (state)
            {
                case HIGHLIGHT_ONCE:
                    if (position == selected)
                    {
                        placeView.setState(PlaceView.PlaceViewState.HIGHLIGHT);
                    }
                    else
                    {
                        placeView.setState(PlaceView.PlaceViewState.NONE);
                    }
                    break;
                case NONE:
                    placeView.setState(PlaceView.PlaceViewState.NONE);
                    break;
                case ACTIVE_ONCE:
                    if (position == selected)
                    {
                        placeView.setState(PlaceView.PlaceViewState.HIGHLIGHT);
                    }
                    else
                    {
                        placeView.setState(PlaceView.PlaceViewState.DEACTIVE);
                    }
                    break;
            }
        }
    }
}
