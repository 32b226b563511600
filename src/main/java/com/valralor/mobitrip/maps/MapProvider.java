/*
 * Builds and runs the map screen around one Nutiteq map component that all instances share. A
 * custom map view paints that component into an offscreen bitmap, draws markers over it, then
 * draws the bitmap rotated by the map angle, and the surrounding layout adds the north and south
 * panels, the compass and the choose-mode buttons. Places, program icons, polygons and route lines
 * are kept in the MapDataContainer and reach the component once mapping has started. Property and
 * action callbacks mostly set flags in MapRequestsBuffer, which runs on the property handler every
 * 100 ms and applies centering, refresh and reload in a fixed order. Taps are resolved into
 * places, programs, GPS, waypoints, routes or empty-tile actions and passed to the
 * MapEventHandler.
 */
package com.valralor.mobitrip.maps;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.util.Pair;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;

import com.bugsense.trace.BugSenseHandler;
import com.nutiteq.BasicMapComponent;
import com.nutiteq.android.MapView;
import com.nutiteq.cache.AndroidFileSystemCache;
import com.nutiteq.cache.Cache;
import com.nutiteq.cache.CachingChain;
import com.nutiteq.cache.MemoryCache;
import com.nutiteq.components.Line;
import com.nutiteq.components.MapPos;
import com.nutiteq.components.MapPosBox;
import com.nutiteq.components.MapTile;
import com.nutiteq.components.OnMapElement;
import com.nutiteq.components.Place;
import com.nutiteq.components.PlaceLabel;
import com.nutiteq.components.Polygon;
import com.nutiteq.components.Rectangle;
import com.nutiteq.components.WgsBoundingBox;
import com.nutiteq.components.WgsPoint;
import com.nutiteq.components.ZoomRange;
import com.nutiteq.fs.AndroidFileSystem;
import com.nutiteq.listeners.MapListener;
import com.nutiteq.listeners.OnMapElementListener;
import com.nutiteq.maps.GeoMap;
import com.nutiteq.maps.OpenStreetMap;
import com.nutiteq.maps.StoredMap;
import com.nutiteq.ui.EventDrivenPanning;
import com.nutiteq.ui.SimpleScaleBar;
import com.nutiteq.ui.StringCopyright;
import com.nutiteq.wrappers.AppContext;
import com.nutiteq.wrappers.Graphics;
import com.nutiteq.wrappers.Image;
import com.valralor.mobitrip.MTLog;
import com.valralor.mobitrip.MapDataContainer;
import com.valralor.mobitrip.MobiTripActivity;
import com.valralor.mobitrip.MobiTripException;
import com.valralor.mobitrip.R;
import com.valralor.mobitrip.UniqueViewIdGenerator;
import com.valralor.mobitrip.commons.map.MapLink;
import com.valralor.mobitrip.commons.map.MapLocationDef;
import com.valralor.mobitrip.compass.CompassView;
import com.valralor.mobitrip.hint.HintManager;
import com.valralor.mobitrip.hint.HintPopupWindow.HintBalloonType;
import com.valralor.mobitrip.images.IconsManager;
import com.valralor.mobitrip.images.ImageType;
import com.valralor.mobitrip.location.FrontPlaceView.FrontMode;
import com.valralor.mobitrip.location.LocationStatus;
import com.valralor.mobitrip.places.MTMapPolygon;
import com.valralor.mobitrip.places.MTPlace;
import com.valralor.mobitrip.places.MapPlaceListener;
import com.valralor.mobitrip.places.MapPlacemark;
import com.valralor.mobitrip.preferences.ActionListener;
import com.valralor.mobitrip.preferences.ConfigurationListener;
import com.valralor.mobitrip.preferences.DirectionMode;
import com.valralor.mobitrip.preferences.MapMode;
import com.valralor.mobitrip.preferences.MapScreenType;
import com.valralor.mobitrip.preferences.MobiTripContext;
import com.valralor.mobitrip.preferences.PlacesPreferences;
import com.valralor.mobitrip.preferences.TrackMode;
import com.valralor.mobitrip.preferences.WorkMode;
import com.valralor.mobitrip.programs.Program;
import com.valralor.mobitrip.programs.ProgramLocationDetails;
import com.valralor.mobitrip.programs.ProgramLocationDetails.ProgramLocationType;
import com.valralor.mobitrip.programs.ProgramModesManager;
import com.valralor.mobitrip.programs.ProgramPlacemark;
import com.valralor.mobitrip.routes.MTRoute;
import com.valralor.mobitrip.routes.MTRouteLine;
import com.valralor.mobitrip.routes.MTRouteWayPoint;
import com.valralor.mobitrip.ui.UiUtils;
import com.valralor.mobitrip.ui.controls.AdvancedImageButton;
import com.valralor.mobitrip.ui.panels.NorthMapPanel;
import com.valralor.mobitrip.ui.panels.SouthMapPanel;
import com.valralor.mobitrip.utils.ActionDouble;
import com.valralor.mobitrip.utils.ActionDrawable;
import com.valralor.mobitrip.utils.AppUtils;
import com.valralor.mobitrip.utils.DirUtils;
import com.valralor.mobitrip.utils.FloatPoint;
import com.valralor.mobitrip.utils.Objects;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

public class MapProvider implements MapPlaceListener, ConfigurationListener, ActionListener, MobiTripDownloadListener {

    /**
     * Speed thresholds compared with Location.getSpeed() in suggestWorkMode. The first branch is
     * taken above 6 m/s and the second between 0.3 and 6 m/s, in each case only when the current
     * work mode differs.
     */
    private static final int MIN_CAR_SPEED = 6; // meters per second
    private static final float MIN_WALK_SPEED = 0.3f;// meters per second
    /**
     * Window in milliseconds used by crashAction. Two library errors closer together than this
     * take the small-rotation fallback path instead of a plain refresh.
     */
    private static final int ALLOWED_CHRASH_PERIOD = 3000;
    /**
     * Border band in percent of a stored map's rectangle, used by getMapsInPoint. A position from
     * 0 to 10 or from 90 to 100 on an axis also pulls in the neighbouring server map on that side.
     */
    private static final int BORDER_SIZE = 10;
    /**
     * Width in pixels of the scale bar bitmap and the upper limit of the bar. drawMapScale uses
     * the same value to centre the bitmap horizontally.
     */
    private static final int MAX_SCALE_SIZE = 100;
    /**
     * Tiles-per-file and tile-size values for online and stored maps. Only the stored-map
     * tiles-per-file value and the online tile size are applied in the sources built by getGeoMap.
     */
    public static final int ONLINE_MAPS_TILES_PER_FILE = 1;
    public static final int STORED_MAPS_TILES_PER_FILE = 32;
    public static final int ONLINE_MAPS_TILES_SIZE = 256;
    public static final int STORED_MAPS_TILES_SIZE = 256;
    /**
     * Zoom bounds for getMapsInPoint when getAll is set. The scan always starts at level 1 and
     * ends at 13 for zooms up to 13, and at 17 otherwise.
     */
    private static final int TOP_LEVEL_MAP_TO = 1;
    private static final int HIGH_LEVEL_MAP_TO = 13;
    private static final int LOW_LEVEL_MAP_TO = 17;
    /**
     * Byte sizes of the two tiers of the network tile cache set up in getMapComponent, 24 MiB
     * each, for memory and for files.
     */
    private static final int MEMORY_CHAHE_SIZE = 24 * 1024 * 1024;
    private static final int FILE_CHAHE_SIZE = 24 * 1024 * 1024;

    private MapRequestsBuffer eventBuffer;
    /**
     * Set by restInternalCanvas. The next onDraw then recycles the offscreen bitmap and builds a
     * new one that matches the component's current screen bounds. It is volatile because
     * setMapComponentSize can also run on the checker thread.
     */
    private volatile boolean resetCanvas = false;
    private boolean pointsLoading = false;
    private boolean networkLoading = false;
    private Matrix matrix = new Matrix();
    /**
     * Place ids and route waypoints picked by the last tap. With copy-on-write lists, drawMarks
     * and clearSelection iterate a snapshot, so a tap that clears and refills them does not
     * disturb a draw in progress.
     */
    private List<Integer> selectedFullPlaceIds = new CopyOnWriteArrayList<Integer>();
    private List<MTRouteWayPoint> selectedWgsPoints = new CopyOnWriteArrayList<MTRouteWayPoint>();
    /**
     * Whether the last tap hit the GPS marker. It is recomputed only while a location is known and
     * the location service is available.
     */
    private boolean gpsSelected = false;
    /**
     * Point picked in point-location mode. drawMarks draws it, the confirm button reads it, and
     * restMode clears it.
     */
    private WgsPoint choosedPoint = null;
    /**
     * When this is set, mapTapped hands every tap to this action and skips its normal selection
     * logic.
     */
    private volatile ActionDouble<MapPos, WgsPoint> customOnTapAction;
    /**
     * Gesture state of the current touch sequence, written by onTouchEvent. The drawing code reads
     * it to skip overlays during a pinch and azimuth arrows during a pan.
     */
    private volatile ActionMode actionMode = ActionMode.FREE;
    // icons
    private static Bitmap missingDownload;
    private static Bitmap missingZoomOut;
    private static Image missingOnlineTitle;
    private static Image missingTitle;
    // paints
    private Paint mapPaint;
    /**
     * Same settings as mapPaint plus a colour matrix with saturation 0, which draws bitmaps in
     * grey.
     */
    private Paint mapMonochomPaint;
    private Paint angleDirectionPaint;
    private Paint rotationPaint;
    private Paint pausePaint;
    private Paint textPaint;
    // context
    private MapDataContainer mapDataContainer;
    private MobiTripContext mobiTripContext;
    private Activity activity;
    // stored maps
    private List<StoredMap> extraMaps = new ArrayList<StoredMap>();
    private StoredMap defaultStoredMap;
    /**
     * The three live tile servers built by getGeoMap. getOnlineMapsInPoint uses them to build tile
     * paths.
     */
    private List<OpenStreetMap> onlineMaps = new ArrayList<OpenStreetMap>();
    /**
     * Server-side maps keyed by place id and filled by updateCachedMaps. A key match means a
     * downloadable map exists for that area.
     */
    private Map<String, MapLink> cachedMap = new HashMap<String, MapLink>();
    // handler
    private MapEventHandler eventHandler;
    private MTMapView mapView;
    private NorthMapPanel northMapPanel;
    private SouthMapPanel southMapPanel;
    private CompassView compassView;
    private ChooseModeView choosePanel;
    /**
     * The component's listener from before MTMapListeners replaced it. The replacement forwards
     * events to it, and terminateMapping puts it back.
     */
    private MapListener orginalMapListener;
    // transformation

    private Rect screenSize;
    private volatile Transformation transformation;
    // plain variables
    private volatile static int placeId = 0;
    /**
     * Static, so it describes the shared component rather than this instance. The first switchMap
     * sets it and terminateMapping clears it. All four request methods of MapRequestsBuffer drop
     * their request while it is false.
     */
    private static boolean isMapStarted = false;
    /**
     * Tiles that arrived without an image. tileRetrieved adds them, they are pruned when they
     * leave the view, and switchMap clears them all. drawNoMapButton draws icons over them and
     * mapTapped hit-tests them.
     */
    private static List<SimpleMapTitle> emptyMapBounds = new CopyOnWriteArrayList<SimpleMapTitle>();
    private Bitmap scaleBitmap;
    private Graphics scaleGraphics;
    /**
     * Zoom at which draw orders were last recomputed. The starting value -1 matches no zoom, so
     * the first updateMapElementOrder call always runs.
     */
    private int lastPlaceOrderZoomUpdate = -1;
    private static MyDownloadStreamOpener downloadStreamOpener;
    // standard dialogs
    private MapLocationDialog mapLocationDialog;
    private RelativeLayout mapLayout;
    /**
     * Built once by getMapComponent and reused by every MapProvider, so its caches, download
     * opener and handlers outlive a single screen.
     */
    private static MTMapComponent singletonMapComponent;
    /**
     * Only ever set to true in this class: by updateTransformation on large screens, or by
     * crashAction after repeated library errors.
     */
    private static boolean rotateSmallMode = false;

    /**
     * Order matters here. eventBuffer must exist before initMapComponent passes it to the
     * component. initMapComponent must create mapView before init adds it to the layout. The
     * download opener exists only after getMapComponent has run, so the listener is attached after
     * both. The buffer's first run is posted after 50 ms, and from then on it reschedules itself.
     */
    public MapProvider(Activity activity, MobiTripContext mobiTripContext, MapDataContainer mapDataContainer) {
        Display display = activity.getWindowManager().getDefaultDisplay();
        // Full display size in pixels. getSimpleRadiouse derives marker sizes from it, so they do
        // not change with the layout.
        screenSize = new Rect(0, 0, display.getWidth(), display.getHeight());
        this.transformation = new Transformation();
        this.activity = activity;
        this.mobiTripContext = mobiTripContext;
        this.mapDataContainer = mapDataContainer;

        missingTitle = UiUtils.getImage(R.drawable.nomapimage, false, activity);
        missingOnlineTitle = UiUtils.getImage(R.drawable.nomapnetimage, false, activity);
        missingDownload = UiUtils.getImage(R.drawable.nomapdownload, false, activity).getBitmap();
        missingZoomOut = UiUtils.getImage(R.drawable.nomapzoomout, false, activity).getBitmap();

        mapPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mapPaint.setAntiAlias(true);
        mapPaint.setFilterBitmap(true);

        // A colour matrix with saturation 0 turns every colour into its grey value.
        // mapMonochomPaint uses it.
        ColorMatrix colorMatrix = new ColorMatrix();
        colorMatrix.setSaturation(0);
        ColorMatrixColorFilter colorMatrixFilter = new ColorMatrixColorFilter(colorMatrix);

        mapMonochomPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mapMonochomPaint.setAntiAlias(true);
        mapMonochomPaint.setFilterBitmap(true);
        mapMonochomPaint.setColorFilter(colorMatrixFilter);

        angleDirectionPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        angleDirectionPaint.setColor(Color.BLACK);
        angleDirectionPaint.setStyle(Style.STROKE);
        angleDirectionPaint.setStrokeWidth(2);

        rotationPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        rotationPaint.setAntiAlias(true);
        rotationPaint.setFilterBitmap(true);

        pausePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        pausePaint.setColor(Color.BLACK);
        pausePaint.setAntiAlias(true);
        pausePaint.setFilterBitmap(true);
        pausePaint.setStyle(Style.FILL);
        // An alpha of 120 out of 255 draws the pause text semi-transparent.
        pausePaint.setAlpha(120);
        pausePaint.setFakeBoldText(true);
        pausePaint.setTextSize(50);

        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(Color.BLACK);
        textPaint.setStyle(Style.FILL);
        textPaint.setTypeface(Typeface.DEFAULT_BOLD);
        textPaint.setFakeBoldText(true);
        textPaint.setTextSize(12);
        textPaint.setAntiAlias(true);

        eventBuffer = new MapRequestsBuffer();
        // init objects
        initMapComponent();
        init();
        getDownloadStreamOpener().setDownloadListener(this);
        MobiTripActivity.getPropertyHandler().postDelayed(eventBuffer, 50);
    }

    /**
     * Recomputes the base canvas geometry from the layout's current height and width and the map
     * screen type, using the device default when no type is configured. Screens with more than
     * 480,000 pixels first switch on rotateSmallMode. For example 1280 × 800 = 1,024,000
     * qualifies, while 800 × 480 = 384,000 does not.
     */
    private void updateTransformation() {
        if (!rotateSmallMode && mobiTripContext.getScreenHeight() * mobiTripContext.getScreenWidht() > 1200 * 400) {
            rotateSmallMode = true;
        }
        MapScreenType type = mobiTripContext.getMapScreenType() == null ? MapScreenType.getDefaultBasedOnDevice(mobiTripContext) : mobiTripContext
                .getMapScreenType();
        transformation.setOrginalCanvasSize(mapLayout.getHeight(), mapLayout.getWidth(), type);
    }

    private MyDownloadStreamOpener getDownloadStreamOpener() {
        return downloadStreamOpener;
    }

    /**
     * Builds the shared component the first time it is needed and returns the same object
     * afterwards. The component starts at the context's map centre and zoom, with smooth zoom,
     * double-tap zoom and overlays during zoom switched off. Network tiles pass through a memory
     * cache and then a file cache in DirUtils.CACHE_PATH.
     */
    private synchronized MTMapComponent getMapComponent() {
        if (singletonMapComponent == null) {
            SimpleScaleBar scaleBar = new SimpleScaleBar() {
                @Override
                public void paint(Graphics graphics) {
                    // The scale bar paints into its own 100 × 40 bitmap, erased before each paint,
                    // instead of the map's graphics, and drawMapScale later copies that bitmap
                    // onto the view. The anonymous class captures the MapProvider that first built
                    // the component, so these fields belong to that instance.
                    if (scaleBitmap == null) {
                        scaleBitmap = Bitmap.createBitmap(MAX_SCALE_SIZE, 40, Config.ARGB_8888);
                    }
                    scaleBitmap.eraseColor(0);
                    if (scaleGraphics == null) {
                        scaleGraphics = new Graphics(new Canvas(scaleBitmap));
                    }
                    super.paint(scaleGraphics);
                }
            };
            scaleBar.setAlignment(0);
            scaleBar.setBarWidthRange(0, MAX_SCALE_SIZE);
            singletonMapComponent = new MTMapComponent("YOUR_NUTITEQ_LICENSE_KEY", new AppContext(MobiTripActivity.getActivity()), 1, 1,
                    mobiTripContext.getMapCenter(), mobiTripContext.getZoomValue());
            downloadStreamOpener = new MyDownloadStreamOpener();
            singletonMapComponent.setScaleBar(scaleBar);
            singletonMapComponent.setDownloadStreamOpener(downloadStreamOpener);
            singletonMapComponent.setFileSystem(new AndroidFileSystem());
            singletonMapComponent.setPanningStrategy(new EventDrivenPanning());
            singletonMapComponent.setSmoothZoom(false);
            singletonMapComponent.setDualClickZoomOut(false);
            singletonMapComponent.setDoubleClickZoomIn(false);
            singletonMapComponent.setShowOverlaysWhileZooming(false);
            File cacheDir = new File(DirUtils.CACHE_PATH);
            if (!cacheDir.exists()) {
                cacheDir.mkdir();
            }
            // Caches are chained memory first, then file.
            MemoryCache memoryCache = new MemoryCache(MEMORY_CHAHE_SIZE);
            AndroidFileSystemCache fileSystemCache = new AndroidFileSystemCache(activity, "network_cache", cacheDir, FILE_CHAHE_SIZE);
            singletonMapComponent.setNetworkCache(new CachingChain(new Cache[] { memoryCache, fileSystemCache }));
        }
        return singletonMapComponent;
    }

    /**
     * Attaches a new MTMapView to the shared component and routes the component's element and map
     * events through MTMapListeners. The original listener is saved before it is replaced, because
     * the wrapper forwards repaint, move and click events to it. The method ends by starting the
     * thread that waits for the map to become usable.
     */
    private void initMapComponent() {
        // On the first call mapView is still null, so mapLayout, which does not exist yet, is left
        // alone.
        if (mapView != null) {
            mapLayout.removeView(mapView);
        }
        getMapComponent().setHandlers(eventBuffer, mobiTripContext, activity);
        mapView = new MTMapView(activity, getMapComponent());
        orginalMapListener = getMapComponent().getMapListener();
        MTMapListeners myMapListeners = new MTMapListeners();
        getMapComponent().setOnMapElementListener(myMapListeners);
        getMapComponent().setMapListener(myMapListeners);
        getMapComponent().setTouchClickTolerance(mobiTripContext.getMapTouchTolerance());

        checkBounders();
    }

    /**
     * Rebuilds the component's places from the container: every place is removed, then polygons,
     * stored places and program places are added back. Before mapping starts it does nothing.
     */
    private void synchElementsOnMap() {
        if (isMapStarted) {
            getMapComponent().removeAllPlaces();
            getMapComponent().addPolygons(mapDataContainer.getAllPolygons().toArray(new Polygon[0]));
            getMapComponent().addPlaces(mapDataContainer.getAllStoredPlacesOnMap().toArray(new Place[0]));
            getMapComponent().addPlaces(mapDataContainer.getAllProgramPlaces().toArray(new Place[0]));
        }
    }

    /**
     * A background thread checks every 200 ms until mapping has started, the view is on screen,
     * and the component's bounding box has a real extent, meaning its min and max corners differ.
     * Only then are the elements pushed, the map centred from the context, and a refresh posted to
     * the handler 100 ms later. setMapComponentSize runs after the loop whether it ended normally
     * or was interrupted.
     */
    private void checkBounders() {
        Thread checkBounder = new Thread("Map checker") {

            @Override
            public void run() {
                try {
                    while (!isMapStarted || !mapView.isShown() || getMapComponent().getBoundingBox().getWgsMax().equals(getMapComponent().getBoundingBox().getWgsMin())) {
                        Thread.sleep(200);
                    }
                    synchElementsOnMap();
                    executeSetMapPositionFromContext();
                    MobiTripActivity.getPropertyHandler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            requestMapRefresh();
                        }
                    }, 100);
                } catch (InterruptedException e) {
                    MTLog.e(AppUtils.getTag(this), "Checker interrupted", e);
                }
                setMapComponentSize();
            }
        };
        checkBounder.start();
    }

    /**
     * Builds the layout that getMapView returns. Every layout pass recomputes the transformation,
     * but the component's bounds are refreshed only when the size actually changed.
     */
    protected void init() {
        mapLayout = new RelativeLayout(activity) {
            @Override
            protected void onLayout(boolean changed, int l, int t, int r, int b) {
                super.onLayout(changed, l, t, r, b);
                // first change transformation to orginal (default)
                updateTransformation();
                if (changed) {
                    // now we refresh map size (Nutiteq)
                    setMapComponentSize();
                }
            }
        };
        mapLayout.setId(UniqueViewIdGenerator.getId());
        mapLayout.setKeepScreenOn(true);
        // The map view goes in at index 0, so every later child is drawn on top of it.
        mapLayout.addView(mapView, 0);
        northMapPanel = new NorthMapPanel(mobiTripContext, activity);
        southMapPanel = new SouthMapPanel(northMapPanel, mobiTripContext, activity);
        LayoutParams params = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        mapLayout.addView(northMapPanel, params);
        params = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        mapLayout.addView(southMapPanel, params);
        // compass
        compassView = new CompassView(mobiTripContext, activity);
        // The compass is 160 pixels square on extra-large screens and 80 otherwise, pinned to the
        // left edge at mid-height.
        if (UiUtils.isXLarge()) {
            params = new LayoutParams(160, 160);
        } else {
            params = new LayoutParams(80, 80);
        }
        params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        params.addRule(RelativeLayout.CENTER_VERTICAL);
        mapLayout.addView(compassView, params);
        if (mobiTripContext.isShowCompass()) {
            compassView.setVisibility(View.VISIBLE);
        } else {
            compassView.setVisibility(View.GONE);
        }
        // choose panel
        choosePanel = new ChooseModeView(activity);
        params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        params.addRule(RelativeLayout.CENTER_HORIZONTAL);
        mapLayout.addView(choosePanel, params);

    }

    public View getMapView() {
        return mapLayout;
    }

    /**
     * Rebuilds the place-id index of server maps from the stored list. If two entries share an id,
     * the later one wins.
     */
    private void updateCachedMaps() {
        cachedMap.clear();
        List<MapLink> list = mobiTripContext.getServerDataStorage().getAllMaps();
        for (MapLink def : list) {
            cachedMap.put(def.getPlaceId(), def);
        }
    }

    /**
     * Full search across zoom levels at the point, without a tile shift.
     */
    private List<MapLink> getMapsInPoint(WgsPoint point, int zoom) {
        return getMapsInPoint(point, zoom, true, 0, 0);
    }

    /**
     * Returns one source that holds this position's tile path on each live server. After getGeoMap
     * has run there are three such paths.
     */
    private List<OnlineMapSource> getOnlineMapsInPoint(MapPos mapPos, int zoom, boolean getAll, int xShift, int yShift) {
        List<OnlineMapSource> ret = new ArrayList<OnlineMapSource>();
        List<String> links = new ArrayList<String>();
        for (OpenStreetMap geoMap : onlineMaps) {
            links.add(MapUtils.getOnlineMapTilePath(mapPos, xShift, yShift, geoMap));
        }
        ret.add(new OnlineMapSource(mapPos, links));
        return ret;
    }

    /**
     * With getAll false, only the tile at the given zoom, shifted by xShift and yShift, is looked
     * up, and the loop ends after one pass. With getAll true, the point is projected at every
     * level from 1 to 13, or from 1 to 17 when zoom is above 13. Each map found also brings in its
     * neighbours when the point lies near its edge. Example: zoom 15 scans levels 1 to 17, so one
     * tap can return maps from many levels.
     */
    private List<MapLink> getMapsInPoint(WgsPoint point, int zoom, boolean getAll, int xShift, int yShift) {
        int to;
        int from;
        List<MapLink> ret = new ArrayList<MapLink>();
        to = zoom;
        if (getAll && zoom <= HIGH_LEVEL_MAP_TO) {
            to = HIGH_LEVEL_MAP_TO;
        } else if (getAll) {
            to = LOW_LEVEL_MAP_TO;
        }
        from = zoom;
        if (getAll) {
            from = TOP_LEVEL_MAP_TO;
        }
        for (int i = from; i <= to; i++) {
            MapPos mapPos = getMapComponent().getMap().wgsToMapPos(point.toInternalWgs(), i);
            if (getAll) {
                // get acting
                String mapId = MapUtils.getServerStoredMapId(mapPos, xShift, yShift);
                MapLink mapLink = cachedMap.get(mapId);
                if (mapLink != null) {
                    ret.add(mapLink);
                    // from border
                    int[] positionInRectangle = getPositionInRectangle(mapLink.getPlaceId(), mapPos);
                    String nextXmapId = null;
                    String nextYmapId = null;
                    String nextXYmapId = null;
                    // An x or y value within the 10 percent border selects the map one step over
                    // on that axis. The diagonal neighbour is added only at the top-left corner,
                    // where both values are at most 10, or at the bottom-right corner, where both
                    // are at least 90. An id left null finds nothing in the HashMap.
                    if (positionInRectangle != null) {
                        if (positionInRectangle[0] <= BORDER_SIZE) {
                            nextXmapId = MapUtils.getServerStoredMapId(mapPos, -1, 0);
                        } else if (positionInRectangle[0] >= 100 - BORDER_SIZE) {
                            nextXmapId = MapUtils.getServerStoredMapId(mapPos, 1, 0);
                        }
                        if (positionInRectangle[1] <= BORDER_SIZE) {
                            nextYmapId = MapUtils.getServerStoredMapId(mapPos, 0, -1);
                        } else if (positionInRectangle[1] >= 100 - BORDER_SIZE) {
                            nextYmapId = MapUtils.getServerStoredMapId(mapPos, 0, 1);
                        }
                        if (positionInRectangle[0] <= BORDER_SIZE && positionInRectangle[1] <= BORDER_SIZE) {
                            nextXYmapId = MapUtils.getServerStoredMapId(mapPos, -1, -1);
                        } else if (positionInRectangle[0] >= 100 - BORDER_SIZE && positionInRectangle[1] >= 100 - BORDER_SIZE) {
                            nextXYmapId = MapUtils.getServerStoredMapId(mapPos, 1, 1);
                        }
                        MapLink nextX = cachedMap.get(nextXmapId);
                        if (nextX != null) {
                            ret.add(nextX);
                        }
                        MapLink nextY = cachedMap.get(nextYmapId);
                        if (nextY != null) {
                            ret.add(nextY);
                        }
                        MapLink nextXY = cachedMap.get(nextXYmapId);
                        if (nextXY != null) {
                            ret.add(nextXY);
                        }
                    }
                }
            } else {
                String mapId = MapUtils.getServerStoredMapId(mapPos, xShift, yShift);
                MapLink mapLink = cachedMap.get(mapId);
                if (mapLink != null) {
                    ret.add(mapLink);
                }
                break;
            }
        }
        return ret;
    }

    /**
     * Returns where the point lies inside a stored map's rectangle, as whole percentages measured
     * from its left-top corner. Corners 0 and 1 give the width, corners 0 and 3 give the height,
     * and index 2 is not used. Example: left edge at x 1000, right edge at 1256 and point at 1020
     * give (20 / 256) · 100 = 7.8, truncated to 7, which is inside the border band. Null input
     * gives the middle, {50, 50}, and null comes back when MapUtils returns no corners.
     */
    private int[] getPositionInRectangle(String placeId, MapPos mapPos) {
        int[] positions;
        if (placeId == null || mapPos == null) {
            positions = new int[] { 50, 50 };
        } else {
            MapPos[] tabMapPos = MapUtils.getMapPosBoxFromMapPlaceId(placeId);
            if (tabMapPos == null) {
                positions = null;
            } else {
                MapPos lt = tabMapPos[0];
                MapPos rt = tabMapPos[1];
                MapPos pos = tabMapPos[2];
                MapPos lb = tabMapPos[3];
                float xl = Math.abs(lt.getX() - rt.getX());
                float yl = Math.abs(lt.getY() - lb.getY());
                float xd = Math.abs(lt.getX() - mapPos.getX());
                float yd = Math.abs(lt.getY() - mapPos.getY());
                int xPos = (int) ((xd / xl) * 100);
                int yPos = (int) ((yd / yl) * 100);
                positions = new int[] { xPos, yPos };
            }
        }
        return positions;
    }

    /**
     * Looks only at the first extra stored map. It tries the current zoom and each higher level up
     * to 18, then the current zoom and each lower level down to 1, and returns the first level
     * whose tile file for the point exists. With no extra maps, or no file found, it returns the
     * current zoom.
     */
    public int findNearestZoomLevelWithMap(WgsPoint pointOnMap) {
        int zoomLevel;
        if (extraMaps.size() != 0) {
            for (zoomLevel = mobiTripContext.getZoomValue(); zoomLevel <= 18; zoomLevel++) {
                MapPos mapPos = getMapComponent().getMap().wgsToMapPos(pointOnMap.toInternalWgs(), zoomLevel);
                File file = MapUtils.getMapFile(mapPos, extraMaps.get(0));
                if (file.exists()) {
                    return zoomLevel;
                }
            }
            for (zoomLevel = mobiTripContext.getZoomValue(); zoomLevel >= 1; zoomLevel--) {
                MapPos mapPos = getMapComponent().getMap().wgsToMapPos(pointOnMap.toInternalWgs(), zoomLevel);
                File file = MapUtils.getMapFile(mapPos, extraMaps.get(0));
                if (file.exists()) {
                    return zoomLevel;
                }
            }
            zoomLevel = mobiTripContext.getZoomValue();
            return zoomLevel;
        } else {
            zoomLevel = mobiTripContext.getZoomValue();
        }
        return zoomLevel;
    }

    /**
     * Returns true as soon as one non-null waypoint falls inside the extended screen box. A route
     * with no waypoints is reported as not visible.
     */
    public boolean isMobiRouteVisibleOnMap(MTRoute mobiRoute) {
        WgsBoundingBox box = mobiTripContext.getScreenCoordinationExtended();
        boolean visible = false;
        for (MTRouteWayPoint wayPoint : mobiRoute.getAllRouteWayPoints()) {
            if (wayPoint != null && !MapUtils.pointNotInRange(wayPoint.getPosition(), box.getWgsMin(), box.getWgsMax())) {
                visible = true;
                break;
            }
        }
        return visible;
    }

    /**
     * Projects both the polygon and the point at the fixed zoom 10, so the containment test
     * compares pixel positions in one space. With no map loaded the answer is false.
     */
    public boolean isInside(Polygon polygon, WgsPoint point) {
        boolean inside;
        if (getMapComponent().getMap() == null) {
            inside = false;
        } else {
            GeoMap geoMap = getMapComponent().getMap();
            polygon.calculatePosition(geoMap, 10);
            MapPos mapPos = geoMap.wgsToMapPos(point.toInternalWgs(), 10);
            inside = polygon.isCentered(mapPos);
        }
        return inside;
    }

    /**
     * Lines are taken off the component only while mapping runs, but the container is cleared
     * either way. removeAllPolygons and removeAllPrograms follow the same pattern.
     */
    public void removeAllRoutes() {
        if (isMapStarted) {
            getMapComponent().removeLines(mapDataContainer.getAllStoredRouteLines().toArray(new Line[0]));
        }
        mapDataContainer.clearMapRoutesStorage();
    }

    public void removeAllPolygons() {
        if (isMapStarted) {
            getMapComponent().removePolygons(mapDataContainer.getAllPolygons().toArray(new Polygon[0]));
        }
        mapDataContainer.removeAllPolygons();
        mapDataContainer.clearPolygonStorage();
    }

    public void removePolygon(Program program) {
        Polygon polygon = mapDataContainer.removePolygon(program.getId());
        if (polygon != null) {
            getMapComponent().removePolygon(polygon);
        }
    }

    public void removeAllPrograms() {
        if (isMapStarted) {
            getMapComponent().removePlaces(mapDataContainer.getAllProgramPlaces().toArray(new Place[0]));
        }
        mapDataContainer.removeAllPrograms();
    }

    /**
     * Works on a copy of the list. Program ids are lowercased before every container lookup and
     * store, so ids that differ only in case share one entry. Elements are stored in the container
     * straight away but are sent to the component only if mapping has started. In that case the
     * result is true even when nothing new was built.
     */
    public synchronized boolean addLocations(List<ProgramLocationDetails> inactiveLocationDetails) {
        boolean added = false;
        List<ProgramLocationDetails> toProcess = new ArrayList<ProgramLocationDetails>(inactiveLocationDetails);
        MTLog.d(AppUtils.getTag(this), "locations to add:" + toProcess.size());
        List<Polygon> polygonsToAdd = new ArrayList<Polygon>();
        List<Place> placesToAdd = new ArrayList<Place>();
        for (ProgramLocationDetails programDetails : toProcess) {
            // add polygons:
            if (!mapDataContainer.isProgramPolygonOnMap(programDetails.getProgramId().toLowerCase())) {
                // createPolygone returns null when the details lack points or a colour, and then
                // nothing is stored for this program.
                MTMapPolygon polygon = createPolygone(programDetails);
                if (polygon != null) {
                    polygonsToAdd.add(polygon);
                    mapDataContainer.storePolygonOnMap(programDetails.getProgramId().toLowerCase(), polygon);
                    added = true;
                }
            }
            // add Program Place (if active)
            if ((programDetails.getProgramLocationType() == ProgramLocationType.INSTALL_PROGRAM || programDetails.getProgramLocationType() == ProgramLocationType.MAP_PROGRAM)
                    && !mapDataContainer.isProgramOnMap(programDetails.getProgramId().toLowerCase())) {
                Place place = createProgram(programDetails);
                if (place != null) {
                    mapDataContainer.storeProgramOnMap(programDetails.getProgramId().toLowerCase(), place);
                    placesToAdd.add(place);
                }
            }
        }
        if (isMapStarted) {
            if (polygonsToAdd.size() > 0) {
                MTLog.d(AppUtils.getTag(this), "polygons to add:" + polygonsToAdd.size());
                getMapComponent().addPolygons(polygonsToAdd.toArray(new Polygon[0]));
            }
            if (placesToAdd.size() > 0) {
                MTLog.d(AppUtils.getTag(this), "places to add:" + placesToAdd.size());
                getMapComponent().addPlaces(placesToAdd.toArray(new Place[0]));
            }
            added = true;
        }
        return added;
    }

    /**
     * Turns choose mode on and updates both panels, but keeps the confirm bar hidden.
     * customOnTapAction is left as it is.
     */
    public void activeModeRoutePreview() {
        mobiTripContext.setMapChooseModeActive(true);
        northMapPanel.updateChoodeMode();
        southMapPanel.updateChoodeMode();
        choosePanel.deactivate();
    }

    /**
     * Starts point picking. Each tap replaces choosedPoint, re-enables confirm and repaints.
     * Confirm or cancel later passes the result to onFinish. Any existing selection highlight is
     * cleared first.
     */
    public void activeModePointLocation(WgsPoint currentPoint, ActionDouble<WgsPoint, WgsPoint> onFinish) {
        mobiTripContext.setMapChooseModeActive(true);
        northMapPanel.updateChoodeMode();
        southMapPanel.updateChoodeMode();
        choosedPoint = currentPoint;
        customOnTapAction = new ActionDouble<MapPos, WgsPoint>() {
            @Override
            public void doIt(MapPos mapPos, WgsPoint wgsPoint) {
                choosedPoint = wgsPoint;
                choosePanel.refresh();
                requestMapRefresh();
            }
        };
        clearHighlight();
        choosePanel.activate(onFinish);
    }

    /**
     * Turns choose mode on and sends every tap to onClick in place of the normal selection logic.
     */
    public void activeModePolygonSelect(ActionDouble<MapPos, WgsPoint> onClick) {
        mobiTripContext.setMapChooseModeActive(true);
        northMapPanel.updateChoodeMode();
        southMapPanel.updateChoodeMode();
        choosePanel.deactivate();
        customOnTapAction = onClick;
    }

    /**
     * Common exit for every choose mode. It turns the flag off, refreshes both panels, hides the
     * bar, and drops both the custom tap action and the chosen point.
     */
    private void restMode() {
        mobiTripContext.setMapChooseModeActive(false);
        northMapPanel.updateChoodeMode();
        southMapPanel.updateChoodeMode();
        choosePanel.deactivate();
        customOnTapAction = null;
        choosedPoint = null;
    }

    public void deactiveModePolygonSelect() {
        restMode();
    }

    public void deactiveModeRoutePreview() {
        restMode();
    }

    public void deactiveModePointLocation() {
        restMode();
    }

    public void deactiveAllModes() {
        restMode();
    }

    /**
     * Dispatches actions fired through the context by comparing boxed constants with the autoboxed
     * action id. Reloading places also drops the current selection and rebuilds the server map
     * index. A map reload request and a finished install both rebuild the tile sources through
     * switchMap.
     */
    public void onActionExecution(int actionName, Object... parameters) {
        if (PlacesPreferences.RELOAD_PLACES.equals(actionName)) {
            southMapPanel.updateButtons();
            selectedFullPlaceIds.clear();
            updateCachedMaps();
        } else if (MobiTripContext.ACTIVE_PLACE_MODE_UPDATED.equals(actionName)) {
            southMapPanel.updateButtons();
            getMapComponent().updatePlacesDrawOrder();
            requestMapRefresh();
        } else if (MobiTripContext.GPS_ACTIVATED.equals(actionName)) {
            gpsActivated();
        } else if (MobiTripContext.OPEN_GPS_DETAILS_ACTION.equals(actionName)) {
            mobiTripContext.setShowGps(true);
            northMapPanel.updateLocation(mobiTripContext.getLocation(), mobiTripContext.getLocationStatus());
            northMapPanel.updateGpsViewVisibility();
        } else if (MobiTripContext.REQUEST_MAP_REFRESH.equals(actionName)) {
            requestMapRefresh();
        } else if (MobiTripContext.REQUEST_MAP_RELOAD.equals(actionName) || MobiTripContext.INSTALL_PROCESS_FINISHED.equals(actionName)) {
            switchMap();
        } else if (MobiTripContext.OPEN_EXTRA_MAP_DIALOG.equals(actionName)) {
            showMapLocationDialog();
        }
    }

    /**
     * Once mapping runs and a canvas width is known, pushes the transformation's canvas into the
     * component. DYNAMIC uses the rotated canvas. STATIC uses the static canvas and resets
     * rotation to 0. The screen centre is the middle of the chosen rectangle; for example x 0 and
     * width 800 give 400. The view's offscreen bitmap is then flagged for rebuilding, and the
     * context's middle point and zoom are applied again in every case.
     */
    private synchronized void setMapComponentSize() {
        if (isMapStarted && transformation.getOrginalCanvasWidth() > 0) {
            if (mobiTripContext.getMapMode() == MapMode.DYNAMIC) {
                getMapComponent().setScreenCenter(transformation.getRotatedCanvasX() + transformation.getRotatedCanvasWidth() / 2,
                        transformation.getRotatedCanvasY() + transformation.getRotatedCanvasHeight() / 2);
                getMapComponent().setScreenBounds(transformation.getRotatedCanvasX(), transformation.getRotatedCanvasY(), transformation.getRotatedCanvasWidth(),
                        transformation.getRotatedCanvasHeight());
            } else if (mobiTripContext.getMapMode() == MapMode.STATIC) {
                getMapComponent().setScreenCenter(transformation.getStaticCanvasX() + transformation.getStaticCanvasWidth() / 2,
                        transformation.getStaticCanvasY() + transformation.getStaticCanvasHeight() / 2);
                getMapComponent().setScreenBounds(transformation.getStaticCanvasX(), transformation.getStaticCanvasY(), transformation.getStaticCanvasWidth(),
                        transformation.getStaticCanvasHeight());
                stopMapRotation();
            }
            mapView.restInternalCanvas();
        }
        getMapComponent().setMiddlePoint(mobiTripContext.getMapCenter(), mobiTripContext.getZoomValue());
    }

    public void requestMapReload() {
        eventBuffer.requestMapReload();
    }

    /**
     * Handles one changed context property per call. A map position change is queued for the
     * buffer rather than applied at once. A screen type change recomputes the transformation,
     * resizes the component and reloads the map. A change of map source, online or extra map,
     * switches maps only while the view is shown.
     */
    public void onPropertyUpdate(int property) {
        if (MobiTripContext.SHOW_COMPASS.intValue() == property) {
            setCompassVisible(mobiTripContext.isShowCompass());
        } else if (MobiTripContext.MAP_SCREEN_TYPE.intValue() == property) {
            updateTransformation();
            setMapComponentSize();
            eventBuffer.requestMapReload();
        } else if (MobiTripContext.GPS_LOCATION.equals(property)) {
            northMapPanel.updateLocation(mobiTripContext.getLocation(), mobiTripContext.getLocationStatus());
            requestMapRefresh();
            suggestWorkMode();
        } else if (MobiTripContext.GPS_SERVICE_PROVIDER_STATUS.equals(property)) {
            northMapPanel.updateLocation(mobiTripContext.getLocation(), mobiTripContext.getLocationStatus());
            eventBuffer.requestMapRefresh();
        } else if (MobiTripContext.MAP_POSITION.intValue() == property) {
            // Draw orders are recomputed only when the zoom has changed since the last
            // recomputation.
            eventBuffer.requestCenterMapToMobiTripContextValue();
            updateMapElementOrder(false);
        } else if (MobiTripContext.MAP_MODE.intValue() == property || MobiTripContext.WORK_MODE.intValue() == property) {
            southMapPanel.updateButtons();
            northMapPanel.updateButtons();
            if (MobiTripContext.ACTIVE_ROUTE.intValue() == property) {
                updateMapElementOrder(true);
            }
            setMapComponentSize();
        } else if (MobiTripContext.HIDE.equals(property)) {
            requestMapRefresh();
            southMapPanel.updateButtons();
        } else if (MobiTripContext.FREEZE.equals(property)) {
            southMapPanel.updateButtons();
            eventBuffer.requestMapRefresh();
        } else if (MobiTripContext.SHOW_GPS.equals(property)) {
            northMapPanel.updateGpsViewVisibility();
        } else if (MobiTripContext.ACTIVE_GPS.equals(property)) {
            eventBuffer.requestMapRefresh();
        } else if (MobiTripContext.CURRENT_PLAY_SOURCE.equals(property)) {
            northMapPanel.updatePlaySource(mobiTripContext.getCurrentPlaySource());
        } else if (MobiTripContext.ONLINE_MAP_ACTIVE.equals(property)) {
            if (mapView.isShown()) {
                switchMap();
            }
        } else if (MobiTripContext.ACTIVE_ROUTE.equals(property)) {
            northMapPanel.updateWayPoint();
        } else if (MobiTripContext.EXTRA_STORED_MAP.equals(property)) {
            if (mapView.isShown()) {
                switchMap();
            }
        }
    }

    /**
     * Adds the waypoint card to the north panel's stack, then refreshes its location and buttons
     * so the new card shows current values. Returns the panel's stack id.
     */
    public int addWayPointView(ActionDrawable returnAction, ActionDrawable cancelAction, MTRoute route, MTRouteWayPoint wayPoint, int stackIdToRemove,
            ActionDrawable... actions) {
        int ret = northMapPanel.addWayPointView(returnAction, cancelAction, route, wayPoint, stackIdToRemove, actions);
        northMapPanel.updateLocation(mobiTripContext.getLocation(), mobiTripContext.getLocationStatus());
        northMapPanel.updateButtons();
        return ret;
    }

    public int addRouteView(ActionDrawable returnAction, ActionDrawable cancelAction, MTRoute route, MTRouteWayPoint mobiRouteWayPoint, int stackIdToRemove,
            ActionDrawable... actions) {
        int ret = northMapPanel.addRouteView(returnAction, cancelAction, route, mobiRouteWayPoint, stackIdToRemove, actions);
        northMapPanel.updateLocation(mobiTripContext.getLocation(), mobiTripContext.getLocationStatus());
        northMapPanel.updateButtons();
        return ret;
    }

    public void clearPointViews() {
        northMapPanel.clearPointViews();
    }

    public void removePointViews(FrontMode ofType) {
        northMapPanel.removePointViews(ofType);
    }

    public int addPointView(ActionDrawable returnAction, ActionDrawable cancelAction, MTPlace fullPlace, FrontMode frontMode, int stackIdToRemove,
            ActionDrawable... actions) {
        return (northMapPanel.addPointView(returnAction, cancelAction, fullPlace, frontMode, stackIdToRemove, actions));
    }

    public void removePointView(int id) {
        northMapPanel.removePointView(id);
    }

    public void setNetworkLoading(boolean networkLoading) {
        this.networkLoading = networkLoading;
        requestMapRefresh();
    }

    public boolean isNetworkLoading() {
        return networkLoading;
    }

    public void setLoadingStatusVisible(boolean loadingInProgress) {
        this.pointsLoading = loadingInProgress;
    }

    public boolean isPointsLoading() {
        return pointsLoading;
    }

    public void setCompassVisible(boolean visible) {
        if (!visible && compassView.getVisibility() != View.GONE) {
            compassView.setVisibility(View.GONE);
        } else if (visible && compassView.getVisibility() == View.GONE) {
            compassView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Called on every map move. When the context location differs from the map middle, the buffer
     * later copies the map position back into the context.
     */
    private void updateScreenCordination() {
        if (!Objects.eq(mobiTripContext.getLocationInWgs(), getMapComponent().getMiddlePoint())) {
            eventBuffer.requestCenterMobiTripContextToMapValue();
        }
    }

    public void setEventHandler(MapEventHandler eventHandler) {
        this.eventHandler = eventHandler;
    }

    public void requestMapRefresh() {
        eventBuffer.requestMapRefresh();
    }

    private void suggestWorkMode() {
        if (mobiTripContext.getLocation() != null && mapView.isShown() && mobiTripContext.getLocationStatus() == LocationStatus.ACTIVE) {
            if (mobiTripContext.getLocation().getSpeed() > MIN_CAR_SPEED && mobiTripContext.getWorkMode() != WorkMode.RIDE) {
                MobiTripActivity.getPropertyHandler().post(new Runnable() {
                    @Override
                    public void run() {
                    }
                });
            } else if (mobiTripContext.getLocation().getSpeed() > MIN_WALK_SPEED && mobiTripContext.getLocation().getSpeed() < MIN_CAR_SPEED
                    && mobiTripContext.getWorkMode() != WorkMode.WALK) {
                MobiTripActivity.getPropertyHandler().post(new Runnable() {
                    @Override
                    public void run() {
                    }
                });
            }
        }
    }

    private void gpsActivated() {
        if (mobiTripContext.getLocationStatus() == LocationStatus.ACTIVE && mapView.isShown()) {
            MobiTripActivity.getPropertyHandler().post(new Runnable() {
                @Override
                public void run() {
                }
            });
        }
    }

    public void clearHighlight() {
        clearSelection();
        requestMapRefresh();
    }

    /**
     * Reverses startup. It restores the original map listener, stops the buffer from rescheduling
     * itself, stops the component, and marks mapping as stopped so the next switchMap starts it
     * again.
     */
    public void terminateMapping() {
        getMapComponent().setMapListener(orginalMapListener);
        MobiTripActivity.getPropertyHandler().removeCallbacks(eventBuffer);
        getMapComponent().stopMapping();
        isMapStarted = false;
    }

    /**
     * Rebuilds the tile source list for the current online or offline choice. Empty-tile records
     * are dropped and any running download is broken off before the new sources are set. The first
     * call starts mapping at the context zoom, and later calls only move to the context centre.
     * The server map index is loaded only while it is still empty.
     */
    public void switchMap() {
        emptyMapBounds.clear();
        if (downloadStreamOpener != null) {
            downloadStreamOpener.setOnLineMap(mobiTripContext.isOnlineMapActive());
            downloadStreamOpener.breakDownload();
        }
        getMapComponent().setTileSearchStrategy(getGeoMap(mobiTripContext.isOnlineMapActive()));
        // stop double zoom
        getMapComponent().stopDualZoom();
        if (isMapStarted && mobiTripContext.getMapCenter() != null) {
            getMapComponent().setMiddlePoint(mobiTripContext.getMapCenter(), mobiTripContext.getZoomValue());
        }
        if (!isMapStarted) {
            getMapComponent().startMapping(mobiTripContext.getZoomValue());
            getMapComponent().setMiddlePoint(mobiTripContext.getMapCenter(), mobiTripContext.getZoomValue());
            isMapStarted = true;
        }
        northMapPanel.setZoomRange(getMapComponent().getZoomRange());
        if (cachedMap.size() == 0) {
            updateCachedMaps();
        }
        requestMapRefresh();
    }

    /**
     * Lists tile sources in search order: the selected extra map unless it has the default
     * location id, then the default stored map, then the file caches of the three OpenStreetMap
     * servers, and, when online, the live servers. Every extra map with a title and location is
     * also recorded in extraMaps, selected or not. The list always has at least four entries.
     */
    private GeoMap[] getGeoMap(boolean online) {
        List<GeoMap> maps = new ArrayList<GeoMap>();
        extraMaps.clear();
        List<MapLocationDef> mapList = ProgramModesManager.getProgramModesManager(mobiTripContext, activity).readMapsLocationFromDatabase();
        // When the context has no extra map yet, the first database entry becomes the selected
        // one.
        if (mapList.size() > 0 && mobiTripContext.getExtraStoredMapLocation() == null) {
            // set first from database
            mobiTripContext.setExtraStoredMapocation(mapList.get(0));
        }
        for (MapLocationDef em : mapList) {
            if (em.getTitle() != null && em.getLocation() != null) {
                StoredMap esm = new StoredMap(em.getLocation(), DirUtils.APPLICATION_STORED_MAP_LOCATIONS + "/" + em.getLocation(), true,
                        new StringCopyright("\u00a9 OpenStreetMap contributors, CC-BY-SA", 8));
                esm.setZoomRange(new ZoomRange(1, 18));
                esm.setTilesPerFile(STORED_MAPS_TILES_PER_FILE);
                if (mobiTripContext.getExtraStoredMapLocation() != null && mobiTripContext.getExtraStoredMapLocation().getId() != MapLocationDialog.DEFAULT_MAP_LOCATION_ID
                        && Objects.eq(mobiTripContext.getExtraStoredMapLocation(), em)) {
                    maps.add(esm);
                }
                extraMaps.add(esm);
            }
        }
        defaultStoredMap = new StoredMap(mobiTripContext.getStoredMapName(), mobiTripContext.getStoredMapLocations(), true,
                new StringCopyright("\u00a9 OpenStreetMap contributors, CC-BY-SA", 8));
        defaultStoredMap.setZoomRange(new ZoomRange(1, 18));
        maps.add(defaultStoredMap);
        Pair<OpenStreetMap, GeoMap> oma = getOnLineMapAndCache("a.tile.openstreetmap.org/", 0, 17);
        Pair<OpenStreetMap, GeoMap> omb = getOnLineMapAndCache("b.tile.openstreetmap.org/", 0, 17);
        Pair<OpenStreetMap, GeoMap> omc = getOnLineMapAndCache("c.tile.openstreetmap.org/", 0, 17);
        onlineMaps.clear();
        onlineMaps.add(oma.first);
        onlineMaps.add(omb.first);
        onlineMaps.add(omc.first);
        // Online mode uses the network placeholder and offline mode the plain one. Every source in
        // the list, stored maps included, gets the same placeholder.
        if (online) {
            maps.addAll(Arrays.asList(oma.second, omb.second, omc.second, oma.first, omb.first, omc.first));
            for (GeoMap gm : maps) {
                gm.setMissingTileImage(missingOnlineTitle);
            }
        } else {
            maps.addAll(Arrays.asList(oma.second, omb.second, omc.second));
            for (GeoMap gm : maps) {
                gm.setMissingTileImage(missingTitle);
            }
        }
        return maps.toArray(new GeoMap[2]);
    }

    /**
     * Returns a live server source and a file source under the cache directory, both using
     * 256-pixel tiles and zooms 1 to 18. In the cache path, dots become underscores and file names
     * end in _png instead of .png. For example, a.tile.openstreetmap.org/ becomes
     * http_a_tile_openstreetmap_org/ under DirUtils.CACHE_PATH.
     */
    private Pair<OpenStreetMap, GeoMap> getOnLineMapAndCache(String urlWithHttp, int minZoom, int maxZoom) {
        OpenStreetMap oma = new OpenStreetMap("http://" + urlWithHttp, ONLINE_MAPS_TILES_SIZE, 1, 18);
        OpenStreetMap cm = new OpenStreetMap("file://" + DirUtils.CACHE_PATH + "/http_" + urlWithHttp.replace(".", "_"), ONLINE_MAPS_TILES_SIZE, 1, 18) {
            @Override
            public String buildPath(int mapX, int mapY, int zoom) {
                return super.buildPath(mapX, mapY, zoom).replace(".png", "_png");
            }
        };
        return new Pair<OpenStreetMap, GeoMap>(oma, cm);
    }

    /**
     * Looks up the server map that covers the tile's centre. With 256-pixel tiles, a tile at 512,
     * 768 is checked at 640, 896.
     */
    private boolean isOffLineMapToDownload(SimpleMapTitle mapTitle) {
        int tileSize = getMapComponent().getMap().getTileSize();
        MapPos mapPos = new MapPos(mapTitle.getX() + tileSize / 2, mapTitle.getY() + tileSize / 2, mapTitle.getZoom());
        String mapId = MapUtils.getServerStoredMapId(mapPos, 0, 0);
        return cachedMap.containsKey(mapId);
    }

    /**
     * Wraps an MTPlace in a Place with an empty label and the place's own placemark. isVisible
     * always returns true, so the component never culls the place by bounds. A paint error is
     * caught and logged per place, so it does not propagate out of the component's painting.
     * Places start inactive and get their draw order from DrawOrderValues.
     */
    private Place createPlace(final MTPlace fullPlace) {
        Place place = new Place(placeId++, new PlaceLabel("", 0), fullPlace.getPlacemark(transformation, mobiTripContext, activity), fullPlace.getWgsLocation()) {
            @Override
            public boolean isVisible(int screenLeft, int screenTop, int width, int height, int zoom) {
                return true;
            }

            @Override
            public void paint(Graphics graphics, MapPos mapPos, int screenLeft, int screenTop, Rectangle clipRect) {
                try {
                    super.paint(graphics, mapPos, screenLeft, screenTop, clipRect);
                } catch (Throwable t) {
                    MTLog.e(AppUtils.getTag(this), "Place error:" + fullPlace.getId(), t);
                }
            }
        };
        place.setIsActive(false);
        place.setDrawOrder(DrawOrderValues.getDrawOrderValue(fullPlace, mobiTripContext).getOrderValue());
        return place;
    }

    /**
     * updates zIndex for places and routes/lines - active route should be in upper order than other routes and other places
     * 
     * @param force
     */
    private synchronized void updateMapElementOrder(boolean force) {
        // do it only if have not done it in this zoom value
        if (force || lastPlaceOrderZoomUpdate != mobiTripContext.getZoomValue()) {
            // updates zIndex for places
            for (int id : mapDataContainer.getStoredMapPlaceIds()) {
                Place place = mapDataContainer.getStoredMapPlace(id);
                MTPlace mtPlace = mapDataContainer.getStoredMTPlace(id);
                if (place != null && mtPlace != null) {
                    place.setDrawOrder(DrawOrderValues.getDrawOrderValue(mtPlace, mobiTripContext).getOrderValue());
                }
            }
            // updates zIndex for routes/lines
            for (MTRoute route : mapDataContainer.getAllStoredRoutes()) {
                // Only the context's active route is raised to ACTIVE_ROUTE order; every other
                // stored route uses ROUTE.
                boolean active;
                if (mobiTripContext.getActiveRoute() == null || !route.equals(mobiTripContext.getActiveRoute())) {
                    active = false;
                } else {
                    active = true;
                }
                for (MTRouteLine line : mapDataContainer.getRouteLines(route)) {
                    line.setDrawOrder(active ? DrawOrderValues.ACTIVE_ROUTE.getOrderValue() : DrawOrderValues.ROUTE.getOrderValue());
                }
            }
            // refresh
            getMapComponent().updatePlacesDrawOrder();
            lastPlaceOrderZoomUpdate = mobiTripContext.getZoomValue();
        }
    }

    private MTMapPolygon createPolygone(ProgramLocationDetails details) {
        if (details.getPolygons() != null && details.getPolygons().size() > 0 && details.getPolygoneColor() != null) {
            return new MTMapPolygon(details.getPolygons().toArray(new WgsPoint[0]), details, mobiTripContext);
        } else {
            return null;
        }
    }

    /**
     * Returns null when there are no details or no icon file. Otherwise returns an inactive place
     * at the acting point, drawn by a ProgramPlacemark.
     */
    private Place createProgram(ProgramLocationDetails locationDetails) {
        Place place;
        if (locationDetails != null && locationDetails.getIconFile() != null) {
            place = new Place(placeId++, new PlaceLabel("", 0), new ProgramPlacemark(locationDetails.getProgramId(), locationDetails.getIconFile(),
                    locationDetails.isMarkAsLoaded(), mobiTripContext, activity), locationDetails.getActingPoint());
            place.setIsActive(false);
        } else {
            place = null;
        }
        return place;
    }

    /**
     * Nothing happens before mapping starts. Otherwise the icons of visible places are recycled
     * and detached before the places are removed. Polygons, programs and routes then go through
     * their own removal methods, and the container's program and place storage is emptied.
     */
    public synchronized void removeAll() {
        if (isMapStarted) {
            for (Place place : getMapComponent().getVisiblePlaces()) {
                if (place.getIcon() != null && place.getIcon().getBitmap() != null) {
                    place.getIcon().getBitmap().recycle();
                    place.setIcon(null);
                }
            }
            getMapComponent().removeAllPlaces();
            removeAllPolygons();
            removeAllPrograms();
            removeAllRoutes();
            mapDataContainer.clearProgramSotrage();
            mapDataContainer.clearMapPlaceStorage();
        }
    }

    public synchronized void addPlace(MTPlace fullPlace) {
        addPlaces(Collections.singletonList(fullPlace), true);
    }

    /**
     * Polygon programs are positioned at the current zoom and tested against the view rectangle in
     * map pixels. Other programs count as visible when any of their four corners lies inside the
     * screen box. The result is false whenever the component, its map or the screen box is
     * missing.
     */
    public boolean isProgramVisibleOnMap(ProgramLocationDetails programLocationDetails) {
        boolean visible = false;
        WgsBoundingBox boundingBox = mobiTripContext.getScreenCoordination();
        if (getMapComponent() != null && boundingBox != null && getMapComponent().getMap() != null) {
            if (programLocationDetails.isPolygonDefined()) {
                Polygon polygon = programLocationDetails.getPolygon();
                polygon.calculatePosition(getMapComponent().getMap(), getMapComponent().getZoom());
                // isVisible takes the view's top-left corner in map pixels, not its screen position.
                MapPos middle = getMapComponent().getInternalMiddlePoint();
                visible = programLocationDetails.getPolygon().isVisible(middle.getX() - getMapComponent().getWidth() / 2, middle.getY() - getMapComponent().getHeight() / 2,
                        getMapComponent().getWidth(), getMapComponent().getHeight(), getMapComponent().getZoom());
            } else {
                if (programLocationDetails.getLetfTop() != null && programLocationDetails.getLetfButton() != null && programLocationDetails.getRightTop() != null
                        && programLocationDetails.getRightButton() != null) {
                    if (MapUtils.isInside(boundingBox, programLocationDetails.getLetfTop()) || MapUtils.isInside(boundingBox, programLocationDetails.getRightButton())
                            || MapUtils.isInside(boundingBox, programLocationDetails.getLetfButton()) || MapUtils.isInside(boundingBox, programLocationDetails.getRightTop())) {
                        visible = true;
                    }
                }
            }
        }
        return visible;
    }

    /**
     * An empty collection does nothing, not even a refresh. Places whose ids are in the tap
     * selection come back marked selected. Every place is stored in the container, but the
     * component receives them only after mapping starts.
     */
    public synchronized void addPlaces(Collection<MTPlace> myplaces, boolean bulkLoadFinished) {
        long t1 = System.currentTimeMillis();
        if (myplaces.size() != 0) {
            List<MTPlace> toAdd = new ArrayList<MTPlace>();
            // place
            for (MTPlace fullPlace : myplaces) {
                toAdd.add(fullPlace);
                if (selectedFullPlaceIds.contains(fullPlace.getId())) {
                    fullPlace.setSelected(true);
                }
            }
            if (toAdd.size() > 0) {
                Place[] mapPlaces = new Place[toAdd.size()];
                for (int i = 0; i < toAdd.size(); i++) {
                    // An existing Place for the id is reused and only its placemark is bound to
                    // the new MTPlace, so repeated loads keep the same Place object and draw
                    // order.
                    Place place = mapDataContainer.getStoredMapPlace(toAdd.get(i).getId());
                    if (place == null) {
                        place = createPlace(toAdd.get(i));
                    } else {
                        MapPlacemark mapPlacemark = (MapPlacemark) place.getPlacemark();
                        mapPlacemark.setPlace(toAdd.get(i));
                    }
                    mapDataContainer.storeMapPlace(toAdd.get(i).getId(), place);
                    mapPlaces[i] = place;
                }
                if (isMapStarted) {
                    // execute on map
                    getMapComponent().addPlaces(mapPlaces);
                }
            }
            MTLog.d(AppUtils.getTag(this), "Synch with map... " + myplaces.size() + " in " + (System.currentTimeMillis() - t1));
            requestMapRefresh();
        }
    }

    public synchronized void removePlace(MTPlace fullPlace) {
        Set<MTPlace> set = new HashSet<MTPlace>();
        set.add(fullPlace);
        removePlaces(set);
    }

    /**
     * Nothing happens before mapping starts. Places are removed from the container, then from the
     * component, and only then are their icon bitmaps recycled. Ids with no stored place are
     * skipped.
     */
    public synchronized void removePlaces(Collection<MTPlace> places) {
        if (isMapStarted && places != null && places.size() != 0) {
            List<Place> toRemove = new ArrayList<Place>();
            for (MTPlace mtPlace : places) {
                Place place = mapDataContainer.removeMapPlaceFromStorage(mtPlace.getId());
                if (place != null) {
                    toRemove.add(place);
                }
            }
            getMapComponent().removePlaces(toRemove.toArray(new Place[0]));
            for (Place pl : toRemove) {
                if (pl.getIcon() != null && pl.getIcon().getBitmap() != null) {
                    pl.getIcon().getBitmap().recycle();
                    pl.setIcon(null);
                }
            }
        }
    }

    /**
     * Collects every line the container held for the given routes and removes them from the
     * component in a single call. Routes with no stored lines add nothing.
     */
    public synchronized void removeRoutes(Collection<MTRoute> routes) {
        if (isMapStarted && routes != null && routes.size() != 0) {
            List<Line> toRemove = new ArrayList<Line>();
            for (MTRoute route : routes) {
                List<MTRouteLine> list = mapDataContainer.removeRouteFromMap(route);
                if (list != null) {
                    toRemove.addAll(list);
                }
            }
            getMapComponent().removeLines(toRemove.toArray(new Line[0]));
        }
    }

    /**
     * Builds one line for each non-empty point array of each route. If building a line throws, the
     * error is reported through BugSense and that line is left out, while the rest of the route is
     * still added. The container entry for a route is replaced even when no line was built.
     */
    public synchronized void addRoutes(Collection<MTRoute> routes) {
        List<Line> linesToAdd = new ArrayList<Line>();
        for (MTRoute route : routes) {
            if (route.getLinesToDraw() != null) {
                List<MTRouteLine> routeLinesToAdd = new ArrayList<MTRouteLine>();
                for (WgsPoint[] linePoints : route.getLinesToDraw()) {
                    if (linePoints != null) {
                        try {
                            if (linePoints.length > 0) {
                                MTRouteLine line = new MTRouteLine(linePoints, route, mobiTripContext);
                                routeLinesToAdd.add(line);
                            }
                        } catch (Throwable th) {
                            BugSenseHandler.sendExceptionMessage("Catched error", "Error with new line", new MobiTripException(th));
                        }
                    }
                }
                mapDataContainer.storeRouteOnMap(route, routeLinesToAdd);
                linesToAdd.addAll(routeLinesToAdd);
            }
        }
        if (linesToAdd.size() > 0) {
            getMapComponent().addLines(linesToAdd.toArray(new Line[0]));
        }
    }

    /**
     * Unmarks each selected place still held by the container, then empties both selection lists.
     * No repaint is requested here; clearHighlight adds one.
     */
    public void clearSelection() {
        MTPlace fp;
        for (Integer id : selectedFullPlaceIds) {
            fp = mapDataContainer.getStoredMTPlace(id);
            if (fp != null) {
                fp.setSelected(false);
            }
        }
        selectedFullPlaceIds.clear();
        selectedWgsPoints.clear();
    }

    /**
     * Resolves a tap. With a custom tap action it only forwards the point. Otherwise, unless
     * markers are hidden, it rebuilds the selection from scratch within getTappedSensitive pixels.
     * Any hit goes to the event handler. A tap that hits nothing, on a map that had no selection
     * before, goes to the empty-tile handling.
     */
    private void mapTapped(final MapPos tappedMapPos, final WgsPoint tappedWgsPoint) {
        if (tappedMapPos != null && tappedWgsPoint != null) {
            mobiTripContext.setLastTappedPoint(tappedWgsPoint);
            boolean wasSelected;
            // wasSelected is taken before the lists are cleared. A first tap on empty map
            // therefore only clears the old selection, and the empty-tile handling needs a second
            // tap.
            if (selectedFullPlaceIds.size() > 0) {
                wasSelected = true;
            } else {
                wasSelected = false;
            }

            if (customOnTapAction != null) {
                customOnTapAction.doIt(tappedMapPos, tappedWgsPoint);
            } else {
                if (!mobiTripContext.isHide()) {
                    selectedFullPlaceIds.clear();
                    selectedWgsPoints.clear();
                    List<MTPlace> newSelected = new ArrayList<MTPlace>();
                    int sensitive = mobiTripContext.getTappedSensitive();
                    for (int id : mapDataContainer.getStoredMapPlaceIds()) {
                        MTPlace mtPlace = mapDataContainer.getStoredMTPlace(id);
                        Place place = mapDataContainer.getStoredMapPlace(id);
                        if (mtPlace != null && place != null) {
                            if (isTapped(tappedWgsPoint, tappedMapPos, mtPlace.getWgsLocation(), sensitive)) {
                                mtPlace.setSelected(true);
                                selectedFullPlaceIds.add(mtPlace.getId());
                                newSelected.add(mtPlace);
                            } else {
                                mtPlace.setSelected(false);
                            }
                        }
                    }
                    // The GPS marker counts as hit when its pixel distance from the tap is within
                    // the sensitivity. This is checked only while a location exists and the
                    // service is available.
                    if (mobiTripContext.getLocation() != null && mobiTripContext.getLocationStatus() != LocationStatus.NO_SERVICE) {
                        // gps
                        MapPos gps = getMapComponent().getMapPosition(mobiTripContext.getLocationInWgs());
                        if (gps != null && MapUtils.pixelDistance(tappedMapPos, gps) <= sensitive) {
                            gpsSelected = true;
                        } else {
                            gpsSelected = false;
                        }
                    }
                    // programs
                    List<String> programIds = new ArrayList<String>();
                    for (String programId : mapDataContainer.getStoredProgramIds()) {
                        programId = programId.toLowerCase();
                        Place pp = mapDataContainer.getStoredProgramPlace(programId);
                        if (pp != null) {
                            if (isTapped(tappedWgsPoint, tappedMapPos, pp.getWgs(), sensitive)) {
                                programIds.add(programId);
                            }
                        }
                    }
                    // polygons
                    for (String programId : mapDataContainer.getStoredPolygonsProgramId()) {
                        programId = programId.toLowerCase();
                        if (!programIds.contains(programId)) {
                            MTMapPolygon polygon = mapDataContainer.getStoredPolygon(programId);
                            if (polygon != null) {
                                if (mapDataContainer.isProgramPolygonOnMap(programId)) {
                                    if (polygon.isCentered(tappedMapPos)) {
                                        programIds.add(programId);
                                    }
                                }
                            }
                        }
                    }
                    // routes
                    List<MTRouteWayPoint> wayPoints = new ArrayList<MTRouteWayPoint>();
                    // Only waypoints of the active route can be tapped. They are also kept in
                    // selectedWgsPoints, so drawMarks draws a marker on them.
                    if (mobiTripContext.getActiveRoute() != null) {
                        for (MTRouteWayPoint wayPoint : mobiTripContext.getActiveRoute().getActiveMobiRouteWayPoints()) {
                            if (isTapped(tappedWgsPoint, tappedMapPos, wayPoint.getPosition(), sensitive)) {
                                wayPoints.add(wayPoint);
                                selectedWgsPoints.add(wayPoint);
                            }
                        }
                    }
                    // other routes
                    List<MTRoute> routes = new ArrayList<MTRoute>();
                    // A stored route counts as tapped when any of its lines passes within the
                    // sensitivity of the tap. Checking stops at the first such line.
                    for (MTRoute route : mapDataContainer.getStoredMapRoutes()) {
                        List<MTRouteLine> lines = mapDataContainer.getRouteLines(route);
                        if (lines != null) {
                            for (Line line : lines) {
                                if (line.isCentered(tappedMapPos, sensitive)) {
                                    routes.add(route);
                                    break;
                                }
                            }
                        }
                    }
                    if ((selectedFullPlaceIds.size() > 0 || programIds.size() > 0 || gpsSelected || wayPoints.size() > 0 || routes.size() > 0)
                            && eventHandler != null) {
                        eventHandler.onTap(wayPoints, newSelected, programIds, routes, gpsSelected);
                    } else if (!wasSelected && selectedFullPlaceIds.size() == 0 && !gpsSelected) {
                        // Empty map clicked
                        int tileSize = getMapComponent().getMap().getTileSize();
                        for (SimpleMapTitle tile : new ArrayList<SimpleMapTitle>(emptyMapBounds)) {
                            if (tile.getZoom() == tappedMapPos.getZoom() && tappedMapPos.getX() > tile.getX() + tileSize * 3 / 8
                                    && tappedMapPos.getX() < tile.getX() + tileSize * 5 / 8 && tappedMapPos.getY() > tile.getY() + tileSize * 3 / 8
                                    && tappedMapPos.getY() < tile.getY() + tileSize * 5 / 8) {
                                if (mobiTripContext.isOnlineMapActive()) {
                                    requestMapReload();
                                } else if (isOffLineMapToDownload(tile)) {
                                    eventHandler.onMapToLoad(getOnlineMapsInPoint(tappedMapPos, mobiTripContext.getZoomValue(), false, 0, 0),
                                            getMapsInPoint(tappedWgsPoint, mobiTripContext.getZoomValue()));
                                } else {
                                    getOnlineMapsInPoint(tappedMapPos, mobiTripContext.getZoomValue(), false, 0, 0);
                                    mobiTripContext.setMapPosition(mobiTripContext.getMapCenter(), mobiTripContext.getZoomValue() - 1);
                                }
                            } else {
                                // tap on the lower right corner of the empty tile
                                if (!mobiTripContext.isOnlineMapActive() && tappedMapPos.getX() > tile.getX() + tileSize * 6 / 8
                                        && tappedMapPos.getX() < tile.getX() + tileSize * 8 / 8 && tappedMapPos.getY() > tile.getY() + tileSize * 6 / 8
                                        && tappedMapPos.getY() < tile.getY() + tileSize * 8 / 8) {
                                    mobiTripContext.setOnlineMapActive(true);
                                }
                            }
                        }
                    }
                    requestMapRefresh();
                }
            }
        }
    }

    /**
     * Measures the pixel distance between the checked point's map position and the tap. It counts
     * as a hit only when above 0 and at most sensitive; with sensitivity 20, a distance of 12 is a
     * hit and 25 is not.
     */
    private boolean isTapped(WgsPoint tappedWgsPoint, MapPos tappedMapPos, WgsPoint checkingPos, int sensitive) {
        boolean tapped = false;
        if (tappedWgsPoint != null && tappedMapPos != null && checkingPos != null) {
            int dis = getMapComponent().getMapPosition(checkingPos).distanceInPixels(tappedMapPos);
            if (dis > 0 && dis <= sensitive) {
                tapped = true;
            }
        }
        return tapped;
    }

    /**
     * This overload rotates even while the context is frozen. The overload with a centre does not.
     */
    public void rotateMap(float rotateAngle) {
        executeRotateMap(rotateAngle, null);
    }

    public void rotateMap(float rotateAngle, WgsPoint rotateCenter) {
        if (!mobiTripContext.isFreeze()) {
            executeRotateMap(rotateAngle, rotateCenter);
        }
    }

    public void stopMapRotation() {
        executeRotateMap(0, null);
    }

    /**
     * Ignored before mapping starts, for negative angles, and while the transformation's rotated
     * canvas height is -1. Without an explicit centre, the transformation's own rotate centre is
     * kept.
     */
    private void executeRotateMap(float rotateAngle, WgsPoint rotateCenter) {
        if (isMapStarted && !(rotateAngle < 0) && transformation.getRotatedCanvasHeight() != -1) {
            MapPos mapPosRotateCenter;
            if (rotateCenter == null) {
                mapPosRotateCenter = transformation.getRotateCenter();
            } else {
                mapPosRotateCenter = getMapComponent().getMapPosition(rotateCenter);
            }
            transformation.setRotate(rotateAngle, mapPosRotateCenter);
            requestMapRefresh();
        }
    }

    /**
     * Converts both corners of a geographic box to map pixels at the current zoom. A null box
     * gives null.
     */
    public MapPosBox getWgsBoxToMapPosBox(WgsBoundingBox box) {
        return box == null ? null :
                new MapPosBox(getMapComponent().getMapPosition(box.getWgsMin()), getMapComponent().getMapPosition(box.getWgsMax()));
    }

    /**
     * Turns a radius in meters into a box around center. The pixel scale comes from projecting
     * points 0.1 degree east and north of the centre and dividing their pixel offset by their
     * distance in meters. Example: 20 pixels over 7,000 meters with radious 1,000 gives radiusx =
     * 20,000 / 7,000 = 2 pixels after truncation. The pixel corners are converted back to WGS at
     * the current zoom.
     */
    public WgsBoundingBox getWgsBoundingBox(WgsPoint center, int radious) {
        WgsPoint centerDeltaX = new WgsPoint(center.getLon() + 0.1d, center.getLat());
        WgsPoint centerDeltaY = new WgsPoint(center.getLon(), center.getLat() + 0.1d);
        MapPos centerScreenPos = getMapComponent().getMapPosition(center);
        MapPos centerScreenPosPlusXDelta = getMapComponent().getMapPosition(centerDeltaX);
        MapPos centerScreenPosPlusYDelta = getMapComponent().getMapPosition(centerDeltaY);
        int dpix = Math.abs(centerScreenPos.getX() - centerScreenPosPlusXDelta.getX());
        int dpiy = Math.abs(centerScreenPos.getY() - centerScreenPosPlusYDelta.getY());
        double dxmap = WgsPoint.distanceInMeters(center, centerDeltaX);
        double dymap = WgsPoint.distanceInMeters(center, centerDeltaY);
        int radiusx = (int) (radious * dpix / dxmap);
        int radiusy = (int) (radious * dpiy / dymap);
        // mapPosnw ends up right of and above the centre, and mapPosse left of and below it. The
        // box constructor receives the lower-left corner first.
        MapPos mapPosnw = centerScreenPos.copy();
        mapPosnw.setY(centerScreenPos.getY() - radiusy);
        mapPosnw.setX(centerScreenPos.getX() + radiusx);
        MapPos mapPosse = centerScreenPos.copy();
        mapPosse.setY(centerScreenPos.getY() + radiusy);
        mapPosse.setX(centerScreenPos.getX() - radiusx);
        WgsBoundingBox retWgs = new WgsBoundingBox(getMapComponent().getMap().mapPosToWgs(mapPosse).toWgsPoint(), getMapComponent().getMap().mapPosToWgs(
                mapPosnw).toWgsPoint());
        return retWgs;
    }

    /**
     * The dialog is created once and reused. Each time it gets the current map middle, the cached
     * map locations and every extra stored map.
     */
    private synchronized void showMapLocationDialog() {
        if (mapLocationDialog == null) {
            mapLocationDialog = new MapLocationDialog(mobiTripContext, activity);
        }
        mapLocationDialog.show(getMapComponent().getInternalMiddlePoint(), ProgramModesManager.getProgramModesManager(mobiTripContext, activity)
                .getMapLocationsFromCache(), extraMaps);
    }

    /**
     * Repaints the component and invalidates the map view and both panels. Once the view is shown
     * with a real size, at most one hint is offered per refresh, checked in the order written.
     */
    private void executeMapRefresh() {
        if (mobiTripContext != null && mapView != null) {
            getMapComponent().fullScreenUpdate();
            mapView.postInvalidate();
            northMapPanel.postInvalidate();
            southMapPanel.postInvalidate();
            if (mapView.isShown() && mapView.getHeight() != 0 && mapView.getWidth() != 0) {
                if (HintManager.isToDisplay(HintManager.SHOW_MAP_HINT)) {
                    HintManager.showHint(mapView, HintManager.SHOW_MAP_HINT, HintBalloonType.CENTER, activity);
                } // startup but compass mode active
                else if (mobiTripContext.getDirectionMode() == DirectionMode.MAGNETIC_COMPASS
                        && (mobiTripContext.getWorkMode() != WorkMode.MAP || mobiTripContext.getMapMode() == MapMode.DYNAMIC) && HintManager.isToDisplay(HintManager.SHOW_COMPASS_CALIBRATION)) {
                    HintManager.showHint(mapView, HintManager.SHOW_COMPASS_CALIBRATION, HintBalloonType.CENTER, activity);
                } // fist used, but got gps active
                else if (HintManager.isToDisplay(HintManager.SHOW_WORK_MODES_HINT) && mobiTripContext.getLocationStatus() == LocationStatus.ACTIVE) {

                } else if (HintManager.isToDisplay(HintManager.SHOW_PROGRAM_LABEL_HINT)) {
                    HintManager.showHint(northMapPanel.getAnchor(), HintManager.SHOW_PROGRAM_LABEL_HINT, HintBalloonType.CENTER_UP, activity);
                } // version changed since first run
                else if (!Objects.eq(mobiTripContext.getFirstVersion(), MobiTripActivity.getCurrentVersion())) {
                    HintManager.isToDisplay(HintManager.SHOW_HINT_TRY_AR);
                }
            }
        }
    }

    private void executeReloadMap() {
        switchMap();
    }

    /**
     * Stops the running download, then aligns the map with the context. A zoom mismatch sets
     * middle and zoom together. Otherwise the map moves only when the centres differ by more than
     * one pixel on an axis, so a one-pixel difference on both axes leaves it where it is.
     */
    private void executeSetMapPositionFromContext() {
        getDownloadStreamOpener().breakDownload();
        MapPos mp1 = getMapComponent().getMapPosition(mobiTripContext.getMapCenter());
        MapPos mp2 = getMapComponent().getMapPosition(getMapComponent().getMiddlePoint());
        int diffX = Math.abs(mp1.getX() - mp2.getX());
        int diffY = Math.abs(mp1.getY() - mp2.getY());
        int mapZoom = getMapComponent().getZoom();
        int confZoom = mobiTripContext.getZoomValue();
        if (mapZoom != confZoom) {
            getMapComponent().setMiddlePoint(mobiTripContext.getMapCenter(), confZoom);
        } else if (diffX > 1 || diffY > 1) {
            getMapComponent().moveMap(mobiTripContext.getMapCenter());
        }
    }

    /**
     * Copies the map state into the context. While GPS tracking is on and the view is not frozen,
     * the context centre stays on the GPS location instead of the map middle; the zoom always
     * comes from the map. The screen box is stored, empty-tile records out of view are pruned, and
     * the extra-map button is updated.
     */
    private void executeSetContextPositionFromMap() {
        if (!mobiTripContext.isFreeze() && mobiTripContext.getTrackMode() == TrackMode.TRACK_GPS && mobiTripContext.getLocation() != null) {
            mobiTripContext.setMapPosition(mobiTripContext.getLocationInWgs(), getMapComponent().getZoom());
        } else {
            mobiTripContext.setMapPosition(getMapComponent().getMiddlePoint(), getMapComponent().getZoom());
        }
        mobiTripContext.setScreenCoordination(getMapComponent().getBoundingBox());
        showEmptyMapHint();
        removeNoNeededEmptyTitles();
        checkExtraMap();
    }

    private void showEmptyMapHint() {
        if (emptyMapBounds.size() > 5 && HintManager.isToDisplay(HintManager.SHOW_NO_MAP_ON_MAP_HINT) && mapView.isShown()) {
            MobiTripActivity.getPropertyHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                }
            }, 100);
        }
    }

    /**
     * Walks backwards, so removing by index does not shift entries that are still to be checked.
     * Null entries and tiles no longer visible at the current zoom are dropped.
     */
    private void removeNoNeededEmptyTitles() {
        for (int i = emptyMapBounds.size() - 1; i >= 0; i--) {
            if (emptyMapBounds.get(i) == null || !emptyMapBounds.get(i).isVisible(getMapComponent(), getMapComponent().getZoom())) {
                emptyMapBounds.remove(i);
            }
        }
    }

    /**
     * Shows the extra-map button when any extra stored map has a tile file at the current map
     * middle. Maps are checked in order and the search stops at the first hit.
     */
    private void checkExtraMap() {
        MapPos mapPos = getMapComponent().getInternalMiddlePoint();
        for (StoredMap specialMap : extraMaps) {
            File file = MapUtils.getMapFile(mapPos, specialMap);
            if (file != null && file.exists()) {
                northMapPanel.setExtraMapButton(true);
                return;
            }
        }
        northMapPanel.setExtraMapButton(false);
    }

    /**
     * Touch gesture states. startMovePoint is a static field of the enum, so a single down
     * position is shared by every view.
     */
    private static enum ActionMode {
        ZOOM_MOVE, MOVE, CLICK, FREE;

        public static FloatPoint startMovePoint = null;
    }

    /**
     * Collects requests from any thread into four flags and carries them out on the property
     * handler. Each run handles, in this order, context from map, map from context, refresh and
     * reload, clearing each flag after its work. The finally block reposts the buffer 100 ms
     * later, so an exception costs only one cycle. With nothing pending and no active location,
     * the view is still invalidated.
     */
    private class MapRequestsBuffer implements Runnable {

        private volatile boolean centerToMap = false;
        private volatile boolean refresh = false;
        private volatile boolean reload = false;
        private volatile boolean centerToMobiTripContext = false;

        @Override
        public void run() {
            try {
                if (isMapStarted) {
                    if (!centerToMap && !centerToMobiTripContext && !refresh && !reload && mobiTripContext.getLocationStatus() != LocationStatus.ACTIVE) {
                        mapView.postInvalidate();
                    }
                    if (centerToMap) {
                        executeSetContextPositionFromMap();
                        centerToMap = false;
                    }
                    if (centerToMobiTripContext) {
                        executeSetMapPositionFromContext();
                        centerToMobiTripContext = false;
                    }
                    if (refresh) {
                        executeMapRefresh();
                        refresh = false;
                    }
                    if (reload) {
                        executeReloadMap();
                        reload = false;
                    }
                }
            } catch (Throwable e) {
                MTLog.e(AppUtils.getTag(this), "unexpected error", e);
            } finally {
                MobiTripActivity.getPropertyHandler().postDelayed(eventBuffer, 100);
            }
        }

        /**
         * Like the other request methods, this drops the request while mapping has not started.
         * Nothing is kept for later.
         */
        public void requestCenterMobiTripContextToMapValue() {
            if (isMapStarted) {
                centerToMap = true;
            }
        }

        private synchronized void requestMapReload() {
            if (isMapStarted) {
                reload = true;
            }
        }

        private synchronized void requestMapRefresh() {
            if (isMapStarted) {
                refresh = true;
            }
        }

        private synchronized void requestCenterMapToMobiTripContextValue() {
            if (isMapStarted) {
                centerToMobiTripContext = true;
            }
        }
    }

    /**
     * Confirm and cancel bar for point picking. It starts hidden, and activate shows it and stores
     * the callback.
     */
    private class ChooseModeView extends LinearLayout {

        private AdvancedImageButton confirm;
        private AdvancedImageButton cancel;
        private ActionDouble<WgsPoint, WgsPoint> onFinish;

        public ChooseModeView(Context context) {
            super(context);
            init();
        }

        private void init() {
            this.setVisibility(View.GONE); // hide it from beginning
            this.setBackgroundResource(android.R.drawable.screen_background_dark_transparent);
            confirm = new AdvancedImageButton(getContext());
            confirm.setImageResource(R.drawable.confirm);
            confirm.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    // choosedPoint is read before end(), because end leads to restMode, which sets
                    // it to null.
                    WgsPoint point = choosedPoint;
                    end();
                    if (onFinish != null) {
                        onFinish.doIt(point, mobiTripContext.getMapCenter());
                    }
                }
            });
            cancel = new AdvancedImageButton(getContext());
            cancel.setImageResource(R.drawable.cancel);
            cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    end();
                    if (onFinish != null) {
                        // Cancel reports null as the point, together with the current map centre.
                        onFinish.doIt(null, mobiTripContext.getMapCenter());
                    }
                }
            });
            addView(confirm);
            addView(cancel);
        }

        private void end() {
            deactivate();
            deactiveModePointLocation();
        }

        /**
         * Confirm is enabled only once a point has been chosen.
         */
        public void refresh() {
            confirm.setEnabled(choosedPoint != null);
        }

        public void deactivate() {
            this.setVisibility(View.GONE);
        }

        public void activate(ActionDouble<WgsPoint, WgsPoint> onFinish) {
            this.onFinish = onFinish;
            this.setVisibility(View.VISIBLE);
            this.refresh();
        }
    }

    /**
     * Element events are ignored except entering, which drops place focus. Map events are
     * forwarded to the original listener, and moves also trigger a context sync.
     */
    private class MTMapListeners implements OnMapElementListener, MapListener {
        public void elementLeft(OnMapElement element) {
        }

        public void elementEntered(OnMapElement element) {
            getMapComponent().loosePlaceFocus();
        }

        public void elementClicked(OnMapElement element) {
        }

        public void needRepaint(boolean mapIsComplete) {
            orginalMapListener.needRepaint(mapIsComplete);
        }

        public void mapMoved() {
            orginalMapListener.mapMoved();
            updateScreenCordination();
        }

        public void mapClicked(WgsPoint wgsPoint) {
            orginalMapListener.mapClicked(wgsPoint);
        }
    }

    /**
     * Wraps component calls that can fail inside the library, so any Throwable goes to crashAction
     * instead of propagating. setHandlers must run before an error reaches crashAction, because
     * crashAction reads the context stored there.
     */
    private class MTMapComponent extends BasicMapComponent {
        private MapRequestsBuffer eventBuffer;
        private MobiTripContext mobiTripContext;
        private Context context;
        private long lastCrash = 0;

        private MTMapComponent(String licenseKey, AppContext appContext, int columns, int rows, WgsPoint center, int zoom) {
            super(licenseKey, appContext, columns, rows, center, zoom);
            setOnMapClickActive(false);
        }

        public void setHandlers(MapRequestsBuffer eventBuffer, MobiTripContext mobiTripContext, Context context) {
            this.eventBuffer = eventBuffer;
            this.mobiTripContext = mobiTripContext;
            this.context = context;
        }

        @Override
        public void setScreenBounds(int x, int y, int width, int height) {
            try {
                super.setScreenBounds(x, y, width, height);
            } catch (Throwable error) {
                crashAction(error);
            }
        }

        @Override
        public void setMiddlePoint(WgsPoint point) {
            try {
                super.setMiddlePoint(point);
            } catch (Throwable error) {
                crashAction(error);
            }
        }

        @Override
        public void setMiddlePoint(WgsPoint point, int zoom) {
            try {
                super.setMiddlePoint(point, zoom);
            } catch (Throwable error) {
                crashAction(error);
            }
        }

        /**
         * A tile that arrives without an image is recorded in emptyMapBounds, which drives the
         * no-map icons and the empty-tile taps. Nothing is recorded while the placeholder image is
         * not loaded.
         */
        @Override
        public void tileRetrieved(MapTile mapTile) {
            try {
                super.tileRetrieved(mapTile);
                if (!mapTile.isImage() && missingTitle != null) {
                    emptyMapBounds.add(new SimpleMapTitle(mapTile));
                }
            } catch (Throwable error) {
                crashAction(error);
            }
        }

        @Override
        public void updateTile(MapTile mapTile) {
            try {
                super.updateTile(mapTile);
            } catch (Throwable error) {
                crashAction(error);
            }
        }

        @Override
        public void setZoom(int zoomLevel) {
            try {
                super.setZoom(zoomLevel);
            } catch (Throwable error) {
                crashAction(error);
            }
        }

        @Override
        public void zoomIn() {
            try {
                super.zoomIn();
            } catch (Throwable error) {
                crashAction(error);
            }
        }

        @Override
        public void zoomOut() {
            try {
                super.zoomOut();
            } catch (Throwable error) {
                crashAction(error);
            }
        }

        @Override
        public void fullScreenUpdate() {
            try {
                super.fullScreenUpdate();
            } catch (Throwable error) {
                crashAction(error);
            }
        }

        @Override
        public void setTileSearchStrategy(GeoMap[] geoMaps) {
            try {
                super.setTileSearchStrategy(geoMaps);
            } catch (Throwable error) {
                crashAction(error);
            }
        }

        @Override
        public void paint(Graphics g) {
            try {
                super.paint(g);
            } catch (Throwable error) {
                crashAction(error);
            }
        }

        @Override
        public void resize(int width, int height) {
            try {
                super.resize(width, height);
            } catch (Throwable error) {
                crashAction(error);
            }
        }

        /**
         * Two errors less than 3,000 ms apart in DYNAMIC mode, while rotateSmallMode is still off,
         * switch rotateSmallMode on, recompute the transformation, show a warning, set STATIC and
         * then DYNAMIC, and request a reload. Otherwise only a refresh is requested. Example:
         * errors at 10,000 and 12,000 ms are 2,000 apart and take the first path. lastCrash is
         * updated on every call.
         */
        private void crashAction(Throwable error) {
            long now = System.currentTimeMillis();
            MTLog.e(AppUtils.getTag(this), "Error from nutiteq", error);
            boolean fixed = false;
            // if crashed is too often and presentation is not small
            if (ALLOWED_CHRASH_PERIOD > now - lastCrash && mobiTripContext.getMapMode() == MapMode.DYNAMIC && !rotateSmallMode) {
                rotateSmallMode = true;
                updateTransformation();
                HintManager.dispayWarningHint(R.string.ci_nutiteq_memory_error, mapView, R.string.ci_nutiteq_memory_error, R.string.ci_nutiteq_memory_error_messega,
                        context);
                mobiTripContext.setMapMode(MapMode.STATIC);
                eventBuffer.requestMapReload();
                mobiTripContext.setMapMode(MapMode.DYNAMIC);
                fixed = true;
            }
            if (eventBuffer != null && fixed == false) {
                eventBuffer.requestMapRefresh();
            }
            lastCrash = now;

        }
    }

    /**
     * Paints the component into an offscreen bitmap, draws markers on that bitmap, then draws it
     * rotated by the map angle. Touch input is mapped back through the same rotation, so taps line
     * up with what is shown.
     */
    private class MTMapView extends MapView {

        private Canvas canvas;
        private Bitmap mainBitmap;
        private Rect srcBitmapRect = new Rect();
        private Rect destBitmapRect = new Rect();
        private FloatPoint screenCenterPoint = null;
        private long lastUpTimeStamp = 0L;
        /**
         * Moves arriving within this many milliseconds after a pinch move are ignored.
         */
        private final long deactiveTimeAfterZoom = 600L;
        private Bitmap pinPoint;
        private Bitmap choosedMarkPoint;
        private Bitmap placesLoadingBitmap;
        private Bitmap mapLoadingBitmap;
        private Bitmap smallMarkPoint;
        private Bitmap mediumMarkPoint;
        private Bitmap normalMarkPoint;
        private Bitmap azimuthBitmap;
        private Bitmap markBitmap;
        private Paint monochromaticPaint;
        private String pauseText;

        /**
         * Loads all marker bitmaps once from resources. The casts require each drawable to be a
         * BitmapDrawable.
         */
        public MTMapView(Context context, BasicMapComponent mapComponent) {
            super(context, mapComponent);
            pinPoint = ((BitmapDrawable) context.getResources().getDrawable(R.drawable.pinpointmain)).getBitmap();
            choosedMarkPoint = ((BitmapDrawable) context.getResources().getDrawable(R.drawable.newplacemain)).getBitmap();
            placesLoadingBitmap = ((BitmapDrawable) context.getResources().getDrawable(R.drawable.refreshpoints)).getBitmap();
            mapLoadingBitmap = ((BitmapDrawable) context.getResources().getDrawable(R.drawable.refreshwifi)).getBitmap();
            smallMarkPoint = ((BitmapDrawable) context.getResources().getDrawable(R.drawable.select12)).getBitmap();
            mediumMarkPoint = ((BitmapDrawable) context.getResources().getDrawable(R.drawable.select24)).getBitmap();
            normalMarkPoint = ((BitmapDrawable) context.getResources().getDrawable(R.drawable.select32)).getBitmap();
            azimuthBitmap = ((BitmapDrawable) context.getResources().getDrawable(R.drawable.direction_up)).getBitmap();
            markBitmap = ((BitmapDrawable) context.getResources().getDrawable(R.drawable.mark)).getBitmap();
            ColorMatrix colorMatrix = new ColorMatrix();
            colorMatrix.setSaturation(0);
            ColorMatrixColorFilter colorMatrixFilter = new ColorMatrixColorFilter(colorMatrix);
            monochromaticPaint = new Paint();
            monochromaticPaint.setColorFilter(colorMatrixFilter);
            pauseText = context.getString(R.string.map_paused);
            setBackgroundColor(Color.WHITE);
        }

        /**
         * Only sets the outer flag. The bitmap itself is rebuilt in the next onDraw.
         */
        public void restInternalCanvas() {
            resetCanvas = true;
        }

        @Override
        public void onSizeChanged(int w, int h, int oldw, int oldh) {
            restInternalCanvas();
        }

        @Override
        public boolean onTouchEvent(MotionEvent motionEvent) {
            boolean handled = true;
            // When the map is rotated, the touch point is first transformed into unrotated
            // map-view coordinates, and all later handling uses the transformed point.
            if (transformation.getRotateAngle() != 0) {
                FloatPoint transformedPoint = MapUtils.transformPointWithAngle(transformation, new FloatPoint(motionEvent.getX(), motionEvent.getY()), false);
                motionEvent.setLocation(transformedPoint.x, transformedPoint.y);
            }
            if (motionEvent.getAction() == MotionEvent.ACTION_MOVE) {
                // ignore small moves and moves just after zooming
                if (actionMode != ActionMode.MOVE && MapUtils.distance(ActionMode.startMovePoint, new FloatPoint(motionEvent.getX(), motionEvent.getY())) < mobiTripContext
                        .getPixelSensitive()
                        || System.currentTimeMillis() - lastUpTimeStamp < deactiveTimeAfterZoom) {
                    return handled;
                }
                // One pointer starts a pan. More pointers start a pinch, which freezes tracking
                // temporarily and restarts the 600 ms window.
                if (motionEvent.getPointerCount() == 1) {
                    actionMode = ActionMode.MOVE;
                } else {
                    mobiTripContext.freezeTemporary();
                    lastUpTimeStamp = System.currentTimeMillis();
                    actionMode = ActionMode.ZOOM_MOVE;
                }
                // Outside MAP work mode, a one-finger pan freezes following. In MAP mode, tracking
                // is switched off instead.
                if (mobiTripContext.getWorkMode() != WorkMode.MAP && actionMode != ActionMode.ZOOM_MOVE) {
                    mobiTripContext.setFreeze(true);
                }
                if (mobiTripContext.getWorkMode() == WorkMode.MAP) {
                    mobiTripContext.setTrackMode(TrackMode.NONE);
                }
                mobiTripContext.fireAction(MobiTripContext.MAP_IN_MOVE);
            }
            if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                actionMode = ActionMode.CLICK;
                ActionMode.startMovePoint = new FloatPoint(motionEvent.getX(), motionEvent.getY());
                if (mobiTripContext.isTemporaryFreeze()) {
                    mobiTripContext.cancelFreezeTemporary();
                }
            } else if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                // An up after a pan or pinch breaks off the running download, ends any temporary
                // freeze and forgets the last tapped point.
                if (downloadStreamOpener != null && (actionMode == ActionMode.MOVE || actionMode == ActionMode.ZOOM_MOVE)) {
                    downloadStreamOpener.breakDownload();
                    if (mobiTripContext.isTemporaryFreeze()) {
                        mobiTripContext.cancelFreezeTemporary();
                    }
                    mobiTripContext.setLastTappedPoint(null);
                }
                // An up with no pan or pinch counts as a tap. The point is converted through the
                // view's own centre mapping before mapTapped sees it.
                if (actionMode != ActionMode.MOVE && actionMode != ActionMode.ZOOM_MOVE) {
                    MapPos pos = pointToMapPos(new Point(Math.round(motionEvent.getX()), Math.round(motionEvent.getY())));
                    mapTapped(pos, getMapComponent().getMap().mapPosToWgs(pos).toWgsPoint());
                }
                actionMode = ActionMode.FREE;
            }
            handled = super.onTouchEvent(motionEvent);
            return handled;
        }

        /**
         * Draws an arrow from the current location toward the active route's tracked waypoint,
         * when a fix is active and markers are not hidden.
         */
        private void drawWgsPointAzimuth(Canvas canvas) {
            if (mobiTripContext.getActiveRoute() != null && mobiTripContext.getActiveRoute().getTrackedWayPoint() != null && mobiTripContext.getLocation() != null
                    && LocationStatus.isActive(mobiTripContext.getLocationStatus()) && !mobiTripContext.isHide()) {
                WgsPoint fromPoint = mobiTripContext.getLocationInWgs();
                drawAzimuthTo(mobiTripContext.getActiveRoute().getTrackedWayPoint().getPosition(), fromPoint, canvas);
            }
        }

        /**
         * Draws an arrow from the current location toward the context's azimuth place, under the
         * same conditions as the waypoint arrow.
         */
        private void drawFullPlaceAzimuth(Canvas canvas) {
            if (mobiTripContext.getAzimuthPlace() != null && mobiTripContext.getLocation() != null && LocationStatus.isActive(mobiTripContext.getLocationStatus())
                    && !mobiTripContext.isHide()) {
                WgsPoint toPoint = mobiTripContext.getAzimuthPlace().getWgsLocation();
                WgsPoint fromPoint = mobiTripContext.getLocationInWgs();
                drawAzimuthTo(toPoint, fromPoint, canvas);
            }
        }

        /**
         * Skipped while panning. The arrow sits centred above the location with its top 1.1 bitmap
         * heights up, and is rotated around the location by the bearing. Nothing is drawn when the
         * target is within two bitmap heights in pixels; a 40-pixel arrow needs the target more
         * than 80 pixels away.
         */
        private void drawAzimuthTo(WgsPoint toPoint, WgsPoint fromPoint, Canvas canvas) {
            if (actionMode != ActionMode.MOVE) {
                MapPos mapPos = getMapComponent().getMapPosition(fromPoint);
                MapPos cen = getMapComponent().getInternalMiddlePoint();
                FloatPoint pc = screenCenterPoint;
                FloatPoint p = new FloatPoint(pc.x + mapPos.getX() - cen.getX(), pc.y + mapPos.getY() - cen.getY());

                int bWidth = azimuthBitmap.getWidth();
                int bHeight = azimuthBitmap.getHeight();

                // skip when the target is too close to draw the arrow
                if (toPoint != null && fromPoint != null) {
                    double dis = distanceToPixels(MapUtils.getDisntace(toPoint, fromPoint));
                    if (dis <= bHeight * 2) {
                        return;
                    }
                }

                // bitmap position
                float xTop = p.x - bWidth / 2;
                float yTop = p.y - (int) (bHeight * 1.1d);

                double atp = MapUtils.bearing(fromPoint, toPoint);
                float rotate = (float) atp;
                canvas.save();
                canvas.rotate(rotate, p.x, p.y);
                canvas.drawBitmap(azimuthBitmap, xTop, yTop, mapPaint);
                canvas.restore();
            }
        }

        /**
         * Rotates the bitmap by the map angle around a pivot given in bitmap coordinates, then
         * moves it to the target point. Callers pass the bottom-left corner as the pivot for the
         * pin, so that corner stays on the marked point under rotation.
         */
        private void drawRotatedBitmap(Bitmap bitmap, float xMapPos, float yMapPos, int xBitmapRotation, int yBitmapRotation, Canvas canvas) {
            matrix.reset();
            if (transformation.getRotateAngle() != 0) {
                matrix.setRotate(transformation.getRotateAngle(), xBitmapRotation, yBitmapRotation);
            }
            matrix.postTranslate(xMapPos, yMapPos);
            canvas.drawBitmap(bitmap, matrix, rotationPaint);
        }

        /**
         * Draws the azimuth pin, mark icons and selection markers of tapped places and waypoints,
         * but not while markers are hidden or a pinch is in progress. The point chosen in
         * point-location mode is drawn in all cases, with its left edge one pixel left of the
         * point.
         */
        private void drawMarks(Canvas canvas) {
            // azimuth
            // bitmap position
            if (!mobiTripContext.isHide() && actionMode != ActionMode.ZOOM_MOVE) {
                if (mobiTripContext.getAzimuthPlace() != null) {
                    FloatPoint gpsP = mapPosToScreenPoint(getMapComponent().getMapPosition(mobiTripContext.getAzimuthPlace().getWgsLocation()));
                    drawRotatedBitmap(pinPoint, gpsP.x, gpsP.y - pinPoint.getHeight(), 0, pinPoint.getHeight(), canvas);
                    if (selectedFullPlaceIds.contains(mobiTripContext.getAzimuthPlace().getId())) {
                        drawTicker(mobiTripContext.getAzimuthPlace(), canvas);
                    }
                }
                // mark
                if (mobiTripContext.getMarkPlace() != null) {
                    FloatPoint gpsP = mapPosToScreenPoint(getMapComponent().getMapPosition(mobiTripContext.getMarkPlace().getWgsLocation()));
                    canvas.drawBitmap(markBitmap, gpsP.x - markBitmap.getWidth() / 2, gpsP.y - markBitmap.getHeight(), null);
                }
                if (mobiTripContext.getMarkWayPoint() != null) {
                    FloatPoint gpsP = mapPosToScreenPoint(getMapComponent().getMapPosition(mobiTripContext.getMarkWayPoint().getPosition()));
                    canvas.drawBitmap(markBitmap, gpsP.x - markBitmap.getWidth() / 2, gpsP.y - markBitmap.getHeight(), null);
                }
                // places
                MTPlace place;
                for (int id : selectedFullPlaceIds) {
                    place = mapDataContainer.getStoredMTPlace(id);
                    if (place != null) {
                        drawTicker(place, canvas);
                    }
                }
                // route wpoints
                for (MTRouteWayPoint point : selectedWgsPoints) {
                    drawTicker(point, canvas);
                }
            }
            // choosen
            if (choosedPoint != null) {
                FloatPoint gpsP = mapPosToScreenPoint(getMapComponent().getMapPosition(choosedPoint));
                canvas.drawBitmap(choosedMarkPoint, gpsP.x - 1, gpsP.y - choosedMarkPoint.getHeight(), null);
            }
        }

        /**
         * Waypoints always get the medium marker, anchored bottom-centre on the point.
         */
        private void drawTicker(MTRouteWayPoint point, Canvas canvas) {
            FloatPoint gpsP = mapPosToScreenPoint(getMapComponent().getMapPosition(point.getPosition()));
            matrix.reset();
            if (transformation.getRotateAngle() != 0) {
                matrix.setRotate(transformation.getRotateAngle());
            }
            matrix.postTranslate(gpsP.x - mediumMarkPoint.getWidth() / 2, gpsP.y - mediumMarkPoint.getHeight());
            canvas.drawBitmap(mediumMarkPoint, gpsP.x - mediumMarkPoint.getWidth() / 2, gpsP.y - mediumMarkPoint.getHeight(), rotationPaint);
        }

        /**
         * The marker size follows the place's image type at the current zoom. MEDIUM and SMALL get
         * their matching marker; anything else gets the normal one, anchored bottom-centre.
         */
        private void drawTicker(MTPlace fullPlace, Canvas canvas) {
            if (fullPlace != null) {
                Place place = mapDataContainer.getStoredMapPlace(fullPlace.getId());
                if (place != null) {
                    FloatPoint gpsP = mapPosToScreenPoint(getMapComponent().getMapPosition(place.getWgs()));
                    if (gpsP != null) {
                        Bitmap bitmap;
                        switch (MapPlacemark.getImageType(fullPlace, mobiTripContext.getZoomValue(), mobiTripContext)) {
                            case MEDIUM:
                                bitmap = mediumMarkPoint;
                                break;
                            case SMALL:
                                bitmap = smallMarkPoint;
                                break;
                            default:
                                bitmap = normalMarkPoint;
                                break;
                        }

                        canvas.drawBitmap(bitmap, gpsP.x - bitmap.getWidth() / 2, gpsP.y - bitmap.getHeight(), rotationPaint);
                    }
                }
            }
        }

        /**
         * Skipped during a pinch. Accuracy in meters becomes the circle radius in pixels, with a
         * minimum of 5; without accuracy the radius is 5. The location status draws the marker
         * itself and is also given the fixed size from getSimpleRadiouse.
         */
        private void drawLocation(Canvas canvas) {
            if (actionMode != ActionMode.ZOOM_MOVE) {
                Location location = mobiTripContext.getLocation();
                LocationStatus locationStatus = mobiTripContext.getLocationStatus();
                if (mobiTripContext.isActiveGps() && location != null && locationStatus != null && actionMode != ActionMode.ZOOM_MOVE) {
                    WgsPoint locationPoint = mobiTripContext.getLocationInWgs();
                    if (locationPoint != null) {
                        FloatPoint gpsP = mapPosToScreenPoint(getMapComponent().getMapPosition(locationPoint));
                        float rad = 0;
                        if (location.hasAccuracy()) {
                            rad = (float) distanceToPixels(location.getAccuracy());
                        }
                        long value = getSimpleRadiouse();
                        if (rad < 5) {
                            rad = 5f;
                        }
                        mobiTripContext.getLocationStatus().drawOnCanvas(gpsP.x, gpsP.y, rad, value, canvas);
                    }
                }
            }
        }

        /**
         * Takes the map pixel's offset from the component's middle and adds it to the view centre.
         * Example: centre 240, 400, middle 5000, 3000 and point 5010, 2990 give 250, 390. A null
         * position gives null.
         */
        private FloatPoint mapPosToScreenPoint(MapPos mapPos) {
            FloatPoint point;
            if (mapPos == null) {
                point = null;
            } else {
                FloatPoint p = screenCenterPoint;
                MapPos centerScreenPos = getMapComponent().getInternalMiddlePoint();
                long xgc = mapPos.getX() - centerScreenPos.getX();
                long ygc = mapPos.getY() - centerScreenPos.getY();
                float pxgc = xgc + p.x;
                float pygc = ygc + p.y;
                point = new FloatPoint(pxgc, pygc);
            }
            return point;
        }

        /**
         * Inverse of mapPosToScreenPoint at the current zoom. With the same centre and middle,
         * screen point 250, 390 maps back to 5010, 2990.
         */
        private MapPos pointToMapPos(Point point) {
            MapPos pos;
            if (point == null) {
                pos = null;
            } else {
                FloatPoint p = screenCenterPoint;
                MapPos centerScreenPos = getMapComponent().getInternalMiddlePoint();
                int dx = (int) p.x - point.x;
                int dy = (int) p.y - point.y;
                int xgc = centerScreenPos.getX() - dx;
                int ygc = centerScreenPos.getY() - dy;
                pos = new MapPos(xgc, ygc, getMapComponent().getZoom());
            }
            return pos;
        }

        /**
         * Measures how many pixels 0.1 degree of latitude spans at the map middle, or 10 degrees
         * for 500 km and more, and scales meters by that ratio. Example: 0.1 degree, about 11,100
         * m, spanning 50 pixels makes 222 m come out as 1 pixel. A span of exactly one pixel is
         * treated as zero, which makes the result zero.
         */
        private double distanceToPixels(double meters) {
            // optimisation for long distances
            double d = meters < 500000 ? 0.1 : 10;
            MapPos centerScreenPos;
            WgsPoint centerScreen = getMapComponent().getMiddlePoint();
            WgsPoint centerScreenPlusDelta = new WgsPoint(centerScreen.getLon(), centerScreen.getLat() + d);
            centerScreenPos = getMapComponent().getMapPosition(centerScreen);
            MapPos centerScreenPosPlusDelta = getMapComponent().getMapPosition(centerScreenPlusDelta);
            long dpix = Math.abs(centerScreenPos.getY() - centerScreenPosPlusDelta.getY());
            if (dpix == 1) {
                dpix = 0;
            }
            double dmap = WgsPoint.distanceInMeters(centerScreen, centerScreenPlusDelta);
            return dpix * meters / dmap;
        }

        protected synchronized void onDraw(Canvas c) {
            // The bitmap is rebuilt on the first draw or after restInternalCanvas, sized to the
            // component's screen bounds. The old bitmap is recycled and the centre point
            // recomputed.
            if (resetCanvas || canvas == null || mainBitmap == null) {
                resetCanvas = false;
                if (mainBitmap != null) {
                    mainBitmap.recycle();
                }
                destBitmapRect = new Rect(getMapComponent().getScreenLeft(), getMapComponent().getScreenTop(), getMapComponent().getWidth()
                        + getMapComponent().getScreenLeft(), getMapComponent().getHeight() + getMapComponent().getScreenTop());
                mainBitmap = Bitmap.createBitmap(destBitmapRect.width(), destBitmapRect.height(), UiUtils.getBitmapOptions().inPreferredConfig);

                canvas = new Canvas();
                canvas.setDensity(c.getDensity());
                canvas.setDrawFilter(c.getDrawFilter());
                canvas.setBitmap(mainBitmap);
                screenCenterPoint = null;
            }
            if (screenCenterPoint == null) {
                screenCenterPoint = calculateScreenMiddlePoint();
            }
            // The component's screen offset is set to 0, 0 while it paints into the bitmap and
            // restored afterwards. Overlays are translated by the bitmap's left and top so their
            // view coordinates line up with the tiles.
            int scl = getMapComponent().getScreenLeft();
            int sct = getMapComponent().getScreenTop();
            getMapComponent().setScreenPosition(0, 0);
            super.onDraw(canvas);
            canvas.save();
            canvas.translate(-destBitmapRect.left, -destBitmapRect.top);
            drawNoMapButton(destBitmapRect, canvas);
            drawRouteFlags(canvas);
            drawActiveRouteFlags(canvas);
            drawLocation(canvas);
            drawFullPlaceAzimuth(canvas);
            drawWgsPointAzimuth(canvas);
            drawMarks(canvas);
            canvas.restore();
            // rotate
            getMapComponent().setScreenPosition(scl, sct);
            // The finished bitmap is rotated by the negative map angle around the view centre.
            // Scale, tracking wedge, pause text and loading icons are drawn afterwards, unrotated.
            c.save();
            c.rotate(-transformation.getRotateAngle(), screenCenterPoint.x, screenCenterPoint.y);
            c.drawBitmap(mainBitmap, destBitmapRect.left, destBitmapRect.top, mapPaint);
            c.restore();
            // other
            drawMapScale(transformation.getOrginalCanvasWidth(), transformation.getOrginalCanvasHeight(), c);
            drawEyeTrackingAngle(c);
            drawPauseMark(c);
            drawLoadingMark(c);
        }

        /**
         * Offline only. Each empty tile's origin in map pixels is converted into bitmap
         * coordinates through the top-left of the visible area. The download icon is drawn when a
         * server map covers the tile, the zoom-out icon otherwise.
         */
        private void drawNoMapButton(Rect currentRect, Canvas canvas) {
            if (!mobiTripContext.isOnlineMapActive()) {
                int topLeftX = getMapComponent().getInternalMiddlePoint().getX() - currentRect.width() / 2 - currentRect.left;
                int topLeftY = getMapComponent().getInternalMiddlePoint().getY() - currentRect.height() / 2 - currentRect.top;
                for (SimpleMapTitle mapTitle : new ArrayList<SimpleMapTitle>(emptyMapBounds)) {
                    Bitmap bitmap;
                    if (isOffLineMapToDownload(mapTitle)) {
                        bitmap = missingDownload;
                    } else {
                        bitmap = missingZoomOut;
                    }
                    canvas.drawBitmap(bitmap, mapTitle.getX() - topLeftX, mapTitle.getY() - topLeftY, mapPaint);
                }
            }
        }

        /**
         * Draws a 140-degree wedge around the location. Canvas angles start at 3 o'clock, so
         * subtracting 90 points the wedge up at azimuth 0: start −160, sweep 140, centred on −90.
         */
        private void drawEyeTrackingAngle(Canvas canvas) {
            if (mobiTripContext.isShowTrackAngle() && mobiTripContext.isActiveGps() && mobiTripContext.getLocation() != null
                    && mobiTripContext.getLocationStatus() != null && actionMode != ActionMode.ZOOM_MOVE) {
                // rotate
                canvas.save();
                float rotate = mobiTripContext.getCurrentAzimuth();
                // The azimuth is ignored when negative or when a dynamic map is following freely.
                // When a dynamic map is frozen, the map angle is subtracted from it.
                if (mobiTripContext.getCurrentAzimuth() < 0 || (mobiTripContext.getMapMode() == MapMode.DYNAMIC && !mobiTripContext.isFreeze())) {
                    rotate = 0;
                } else if (mobiTripContext.getMapMode() == MapMode.DYNAMIC && mobiTripContext.isFreeze()) {
                    rotate -= transformation.getRotateAngle();
                }
                // gps
                FloatPoint fp = mapPosToScreenPoint(getMapComponent().getMapPosition(mobiTripContext.getLocationInWgs()));
                if (transformation.getRotateAngle() > 0) {
                    fp = MapUtils.transformPointWithAngle(transformation, fp, true);
                }
                long value = getSimpleRadiouse();
                RectF rectF = new RectF(fp.x - value, fp.y - value, fp.x + value, fp.y + value);
                int visibleAngle = 140;
                float sa = rotate - 90 - (float) visibleAngle / 2;
                canvas.drawArc(rectF, sa, visibleAngle, true, angleDirectionPaint);
                canvas.restore();
            }

        }

        private void drawMapScale(int screenWidth, int screenHeight, Canvas canvas) {
            if (mapView != null && scaleBitmap != null) {
                int x = mapView.getMeasuredWidth() / 2 - MAX_SCALE_SIZE / 2;
                int y = mapView.getMeasuredHeight() - scaleBitmap.getHeight();
                canvas.drawBitmap(scaleBitmap, x, y, mapPaint);
            }
            getMapComponent().getCopyright().paint(new Graphics(canvas), screenWidth, screenHeight);
        }

        /**
         * Shown only for a lasting freeze, and only outside MAP work mode or in dynamic mode. The
         * text is centred using half its measured right bound, at two thirds of the view height.
         */
        private void drawPauseMark(Canvas canvas) {
            if (mobiTripContext.isFreeze() && !mobiTripContext.isTemporaryFreeze()
                    && (mobiTripContext.getWorkMode() != WorkMode.MAP || mobiTripContext.getMapMode() == MapMode.DYNAMIC)) {
                int x = mapView.getMeasuredWidth() / 2;
                int y = mapView.getMeasuredHeight() * 2 / 3;
                Rect rect = new Rect();
                pausePaint.getTextBounds(pauseText, 0, pauseText.length(), rect);
                canvas.drawText(pauseText, x - rect.right / 2, y, pausePaint);
            }
        }

        /**
         * Draws the icon waypoints inside the screen box for every stored route visible at this
         * zoom. Index 0 is skipped.
         */
        private void drawRouteFlags(Canvas canvas) {
            if (actionMode != ActionMode.ZOOM_MOVE && !mobiTripContext.isHide()) {
                for (MTRoute mobiRoute : mapDataContainer.getStoredMapRoutes()) {
                    if (MTRoute.isVisible(mobiTripContext.getZoomValue(), mobiRoute, mobiTripContext)) {
                        boolean isMonoChromatic = false;
                        MTRouteWayPoint wayPoint;
                        List<MTRouteWayPoint> wayPoints = mobiRoute.getAllRouteWayPoints();
                        for (int i = 1; i < wayPoints.size(); i++) {
                            wayPoint = wayPoints.get(i);
                            if (wayPoint.isIconPoint() && MapUtils.isInside(mobiTripContext.getScreenCoordination(), wayPoint.getPosition())) {
                                FloatPoint gpsP = mapPosToScreenPoint(getMapComponent().getMapPosition(wayPoint.getPosition()));
                                ImageType imageType = MTRoute.getImageType(mobiTripContext.getZoomValue(), mobiRoute, mobiTripContext);
                                Bitmap bitmap = IconsManager.getInstance(getContext()).getRouteMapIcon(mobiRoute, imageType).getBitmap();
                                canvas.drawBitmap(bitmap, gpsP.x - bitmap.getWidth() / 2, gpsP.y - bitmap.getHeight() / 2, isMonoChromatic ? monochromaticPaint : mapPaint);
                            }
                        }
                    }
                }
            }
        }

        /**
         * Works on a copy of the active waypoints with the first moved to the end, so it is drawn
         * last and lands on top. Begin and end waypoints get an image type two zoom levels up, the
         * others one level up. The pin then marks the tracked waypoint.
         */
        private void drawActiveRouteFlags(Canvas canvas) {
            if (actionMode != ActionMode.ZOOM_MOVE) {
                MTRoute mobiRoute = mobiTripContext.getActiveRoute();
                if (mobiRoute != null && !mobiTripContext.isHide() && MTRoute.isVisible(mobiTripContext.getZoomValue(), mobiRoute, mobiTripContext)) {
                    MTRouteWayPoint wayPoint;
                    // create copy
                    List<MTRouteWayPoint> listToDraw = new ArrayList<MTRouteWayPoint>(mobiRoute.getActiveMobiRouteWayPoints());
                    listToDraw.add(listToDraw.remove(0));
                    for (int i = 0; i < listToDraw.size(); i++) {
                        wayPoint = listToDraw.get(i);
                        if (MapUtils.isInside(mobiTripContext.getScreenCoordinationExtended(), wayPoint.getPosition())) {
                            boolean isBeginOrEnd;
                            if (Objects.eq(mobiRoute.getLastWayPoint(), wayPoint) || Objects.eq(mobiRoute.getFirstWayPoint(), wayPoint)) {
                                isBeginOrEnd = true;
                            } else {
                                isBeginOrEnd = false;
                            }
                            int zoomLevel = mobiTripContext.getZoomValue() + 1;
                            if (isBeginOrEnd) {
                                zoomLevel++;
                            }
                            ImageType imageType = MTRoute.getImageType(zoomLevel, mobiRoute, mobiTripContext);
                            Bitmap bm = IconsManager.getInstance(getContext()).getRouteMapIcon(mobiRoute, imageType).getBitmap();
                            FloatPoint gpsP = mapPosToScreenPoint(getMapComponent().getMapPosition(wayPoint.getPosition()));
                            canvas.drawBitmap(bm, gpsP.x - bm.getWidth() / 2, gpsP.y - bm.getHeight() / 2, mapPaint);
                            // For NORMAL_ROUTE icons, the waypoint's order number is drawn into a
                            // 24 × 12 bitmap beside the icon. Two-digit numbers start at x 0 and
                            // single digits at x 4.
                            if (imageType == ImageType.NORMAL_ROUTE) {
                                Bitmap bitmapOrg = Bitmap.createBitmap(24, 12, Bitmap.Config.ARGB_8888);
                                float xDelta = 7;
                                float yDelta = bitmapOrg.getHeight() - 4;
                                Canvas mCanvas = new Canvas(bitmapOrg);
                                if (wayPoint.getWayPointOrderInActive() > 9) {
                                    mCanvas.drawText(Integer.toString(wayPoint.getWayPointOrderInActive()), 0, bitmapOrg.getHeight(), textPaint);
                                } else {
                                    mCanvas.drawText(Integer.toString(wayPoint.getWayPointOrderInActive()), 4, bitmapOrg.getHeight(), textPaint);
                                }
                                matrix.reset();
                                if (transformation.getRotateAngle() != 0) {
                                    matrix.setRotate(transformation.getRotateAngle(), xDelta, yDelta);
                                    matrix.postTranslate(gpsP.x - xDelta, gpsP.y - xDelta);
                                } else {
                                    matrix.postTranslate(gpsP.x - xDelta, gpsP.y - yDelta);
                                }
                                canvas.drawBitmap(bitmapOrg, matrix, mapPaint);
                            }
                        }
                    }
                    // azimuth
                    if (mobiTripContext.getActiveRoute() != null && mobiTripContext.getActiveRoute().getTrackedWayPoint() != null) {
                        MTRouteWayPoint trackedWayPoint = mobiTripContext.getActiveRoute().getTrackedWayPoint();
                        // bitmap position
                        FloatPoint gpsP = mapPosToScreenPoint(getMapComponent().getMapPosition(trackedWayPoint.getPosition()));
                        drawRotatedBitmap(pinPoint, gpsP.x, gpsP.y - pinPoint.getHeight(), 0, pinPoint.getHeight(), canvas);
                    }
                }
            }
        }

        /**
         * The places-loading icon is drawn near 20 percent of the width and the network icon
         * centred on 60 percent, both 5 pixels above the bottom edge.
         */
        private void drawLoadingMark(Canvas canvas) {
            if (pointsLoading) {
                int x = mapView.getMeasuredWidth() * 2 / 10 + placesLoadingBitmap.getWidth() / 2;
                int y = mapView.getMeasuredHeight() - placesLoadingBitmap.getHeight() - 5;
                canvas.drawBitmap(placesLoadingBitmap, x, y, mapPaint);
            }
            if (networkLoading) {
                int x = mapView.getMeasuredWidth() * 6 / 10 - mapLoadingBitmap.getWidth() / 2;
                int y = mapView.getMeasuredHeight() - mapLoadingBitmap.getHeight() - 5;
                canvas.drawBitmap(mapLoadingBitmap, x, y, mapPaint);
            }
        }

        /**
         * Returns one thirtieth of the screen diagonal, or one sixtieth on extra-large screens.
         * Example: 480 × 800 gives a diagonal of 932.96, truncated to 932, plus 1 = 933, divided
         * by 30 = 31 pixels.
         */
        private long getSimpleRadiouse() {
            long ret = (long) Math.sqrt(Math.pow(MapProvider.this.screenSize.height(), 2) + Math.pow(MapProvider.this.screenSize.width(), 2)) + 1;
            return ret / (UiUtils.isXLarge() ? 60 : 30);
        }

        @SuppressWarnings("unused")
        private long getRadiouse(float w, float h, FloatPoint fp) {
            float fh, f;
            if (Math.abs(h - fp.y) > Math.abs(0 - fp.y)) {
                fh = Math.abs(h - fp.y);
            } else {
                fh = Math.abs(0 - fp.y);
            }
            if (Math.abs(w - fp.x) > Math.abs(0 - fp.x)) {
                f = Math.abs(w - fp.x);
            } else {
                f = Math.abs(0 - fp.x);
            }
            return ((long) Math.sqrt(Math.pow(fh, 2) + Math.pow(f, 2)) + 1) / 20;
        }

        /**
         * Uses the measured size, so before measurement it returns 0, 0. onDraw recomputes it
         * after each bitmap rebuild.
         */
        private FloatPoint calculateScreenMiddlePoint() {
            int width = this.getMeasuredWidth();
            int height = this.getMeasuredHeight();
            float x = width / 2.0f;
            float y = height / 2.0f;
            return new FloatPoint(x, y);
        }
    }
}
