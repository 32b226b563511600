/*
 * Holds the app's shared preference and runtime state. Persisted settings cover work mode, GPS and
 * compass tuning, network and upgrade permissions, map position and hint choices. Runtime-only
 * state covers the current location, azimuths, the opened view and loading status. Most setters
 * compare the new value with the stored one and call notifyConfigurationListener with an id from
 * the static table only on a real change; a few also call fireAction with an action id. Simple XML
 * writes the annotated fields and getter/setter pairs to common.conf, and the configuration
 * annotations and nested transformator and read-only classes describe the generated settings
 * screen. Work-mode, freeze and GPS setters call one another, so the order of calls matters.
 */
package com.valralor.mobitrip.preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.util.Pair;
import android.view.ViewConfiguration;

import com.nutiteq.components.WgsBoundingBox;
import com.nutiteq.components.WgsPoint;
import com.valralor.mobitrip.MTLog;
import com.valralor.mobitrip.MobiTripActivity;
import com.valralor.mobitrip.R;
import com.valralor.mobitrip.StatisticsHelper;
import com.valralor.mobitrip.agumentyreality.ArMode;
import com.valralor.mobitrip.agumentyreality.Matrix;
import com.valralor.mobitrip.commons.map.MapLocationDef;
import com.valralor.mobitrip.hint.HintStructure;
import com.valralor.mobitrip.hint.HintTypes;
import com.valralor.mobitrip.info.AudioSourceProvider;
import com.valralor.mobitrip.loading.ServerDataStorage;
import com.valralor.mobitrip.loading.wrappers.DataPacketDefWrapper;
import com.valralor.mobitrip.loading.wrappers.MapDefWrapper;
import com.valralor.mobitrip.location.LocationStatus;
import com.valralor.mobitrip.maps.MapUtils;
import com.valralor.mobitrip.places.MTPlace;
import com.valralor.mobitrip.programs.Program;
import com.valralor.mobitrip.programs.ProgramMode;
import com.valralor.mobitrip.routes.MTRoute;
import com.valralor.mobitrip.routes.MTRouteDisplayType;
import com.valralor.mobitrip.routes.MTRouteWayPoint;
import com.valralor.mobitrip.ui.metamodel.CheckBoxType;
import com.valralor.mobitrip.ui.metamodel.ConfigurationAction;
import com.valralor.mobitrip.ui.metamodel.ConfigurationActions;
import com.valralor.mobitrip.ui.metamodel.ConfigurationEnum;
import com.valralor.mobitrip.ui.metamodel.ConfigurationGroup;
import com.valralor.mobitrip.ui.metamodel.ConfigurationItem;
import com.valralor.mobitrip.ui.metamodel.ConfigurationObject;
import com.valralor.mobitrip.ui.metamodel.ConfigurationSlider;
import com.valralor.mobitrip.ui.metamodel.DiscrectSliderTransformator;
import com.valralor.mobitrip.ui.metamodel.Group;
import com.valralor.mobitrip.ui.metamodel.NaturalSliderTransformator;
import com.valralor.mobitrip.ui.metamodel.ReadOnlyRule;
import com.valralor.mobitrip.ui.metamodel.ToStringTransformator;
import com.valralor.mobitrip.ui.metamodel.Transformator;
import com.valralor.mobitrip.utils.Action;
import com.valralor.mobitrip.utils.AppUtils;
import com.valralor.mobitrip.utils.DirUtils;
import com.valralor.mobitrip.utils.Language;
import com.valralor.mobitrip.utils.Objects;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementMap;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.convert.Convert;
import org.simpleframework.xml.convert.Converter;
import org.simpleframework.xml.stream.InputNode;
import org.simpleframework.xml.stream.OutputNode;

/**
 * Class-level annotations make this the Simple XML root element and attach a settings-screen
 * action with actionName 0, titled with the reset string.
 */
@Root
@ConfigurationActions(
	actions = { @ConfigurationAction(
		actionName = 0,
		titleResId = R.string.appilcationConfiguration_reset,
		iconResourceId = R.drawable.refreshdef
		) }
)
@ConfigurationObject( locatedName = "Preferences", name = "Preferences")
public class MobiTripContext extends Preferences {

	// Source of the ids returned by putOnActionStackOnStack. It is static, so ids keep rising
	// across every instance and are never handed out twice in one process.
	private static int actionId = 0;

	// Items reach a group through parentGroupId. The compass, GPS, mobile network and upgrade
	// groups are declared by the Group fields at the end of the field list.
	private static final int MAP_POINTS_GROUP_ID        = 3;
	public  static final int UPGRADE_GROUP_ID    = 22;
	public  static final int GPS_GROUP_ID    = 2;
	public  static final int MOBILE_NETWORK_GROUP_ID    = 10;
	private static final int COMPASS_GROUP_ID       = 1;
	// Id of the hint-type configuration item. It is an item id, not a group id, even though it has
	// the same number as GPS_GROUP_ID.
	public  static final int HINT_PREFERENCES_PROPERTY           = 2;
	
	// Lowest GPS interval offered, in milliseconds, as FrequencyToStringTransformator prints
	// values up to 1000 as "ms". It is also the first step of GpsFrequencySliderTransformator.
	public static final int MIN_GPS_FREQUENCY = 800;
	
	public final static String KEY_MAP_SOURCE_ZIP = "KEY_MAP_SOURCE_ZIP";
	public final static String KEY_FIRST_DIR_CHECK = "KEY_FIRST_DIR_CHECK";
	public final static String KEY_FIRST_RUN = "KEY_FIRST_RUN";
	public final static String KEY_TIME_OF_WORK = "KEY_TIME_OF_WORK";
	public final static String	KEY_LAST_CHANGES_NOTIFICATION		= "KEY_LAST_CHANGES_NOTIFICATION";
	public final static String	KEY_LAST_UPGRADE_NOTIFICATION		= "KEY_LAST_UPGRADE_NOTIFICATION";
	public final static String	KEY_LAST_DATA_MOVE_NOTIFICATION		= "KEY_LAST_DATA_MOVE_NOTIFICATION";
	public final static String KEY_SHOW_DATA_MOVE_HINT			= "KEY_SHOW_DATA_MOVE_HINT";
	public final static String	KEY_LAST_EMPTY_DATA_NOTIFICATION		= "KEY_LAST_EMPTY_DATA_NOTIFICATION";
	public final static String KEY_MAP_POSITION = "KEY_MAP_POSITION";
    public final static String KEY_RATING_DIALOG = "KEY_RATING_DIALOG";
    public final static String KEY_CONTACT_DIALOG = "KEY_CONTACT_DIALOG";
    public final static String KEY_ROUTE_POINT_DIALOG_SHOWN = "KEY_ROUTE_POINT_DIALOG_SHOWN";
    public final static String KEY_PROGRAM_SWITCH_DIALOG_SHOWN = "KEY_PROGRAM_SWITCH_DIALOG_SHOWN";
	public final static String KEY_FIRST_RUN_VERSION = "FIRST_RUN_VERSION";
	public final static String KEY_FIRST_RUN_DATE = "FIRST_RUN_DATE";
	public static double [] FIXED_POSITION_ALTITIUDE = new double[]{
		50.0612710000,  19.9385910000, 253.
	};
	public final static String KEY_APPLICATION_CUSTOM_DIR = "APPLICATION_DIR_PROPERTY_NAME";
    // Property ids come from the inherited propertyIdCounter as the class initialises, in
    // declaration order. Inserting or moving a constant therefore renumbers every later one, so
    // never persist these numbers.
    public static final Integer ROUTE_DISPLAY_TYPE = propertyIdCounter++;
    public static final Integer ACTIVE_ROUTE = propertyIdCounter++;
	public static final Integer POSITION_PROGRAM = propertyIdCounter++;
	public static final Integer MAP_CHOOSE_MODE_ACTIVE = propertyIdCounter++;
	public static final Integer OPENED_VIEW = propertyIdCounter++;
	public static final Integer IN_PLACE_PROGRAMS = propertyIdCounter++;
	// Action ids come from a separate counter, actionIdCounter, so an action id can equal a
	// property id. An id only means something together with the call it is passed to, fireAction
	// or notifyConfigurationListener.
	public static final Integer CALL_CHECK_FOR_DATA_MOVE_HINT = actionIdCounter++;
	public static final Integer UPGRADE_DETECTED = propertyIdCounter++;
	public static final Integer OPEN_WORK_MODE_DIALOG = actionIdCounter++;
	public static final Integer OPEN_ROUTE_DIALOG_FROM_MODES_VIEW = actionIdCounter++;
	public static final Integer OPEN_GPS_DETAILS_ACTION = actionIdCounter++;
	public static final Integer OPEN_QR_CODE_SCAN_ACTION = actionIdCounter++;
	public static final Integer OPEN_APPLICATION_CONFIGURATION_ACTION = actionIdCounter++;
	public static final Integer GPS_SERVICE_PROVIDER_STATUS = propertyIdCounter++;
	public static final Integer OPEN_APPLICATION_MENU_ACTION = actionIdCounter++;
	public static final Integer OPEN_PLACE_FIND_ALL_ACTION = actionIdCounter++;
	public static final Integer OPEN_FAVORITE_LIST_ACTION = actionIdCounter++;
	public static final Integer OPEN_PLACE_LIST_FILTERED_ACTION = actionIdCounter++;
	public static final Integer OPEN_ADDRESSES_LOCATION_LIST_FILTERED_ACTION = actionIdCounter++;
	public static final Integer OPEN_ADDRESSES_LOCATION_FROM_MENU = actionIdCounter++;
	public static final Integer OPEN_PLACE_TAG_LIST = actionIdCounter++;
	public static final Integer OPEN_WORKING_MODE_ACTION = actionIdCounter++;
	public static final Integer SWITCH_TO_CONTROL_MODE_FILTER = actionIdCounter++;
	public static final Integer SWITCH_TO_CONTROL_MODE_FILTER_NO_UPDATE = actionIdCounter++;
	public static final Integer OPEN_EXTRA_MAP_DIALOG= actionIdCounter++;
	public static final Integer OPEN_PREVIOUS_VIEW = actionIdCounter++;
	public static final Integer SWITCH_TO_CONTROL_MODE_LIST = actionIdCounter++;
	public static final Integer SWITCH_TO_MAP_PROGRAM = actionIdCounter++;
	public static final Integer MAP_FILTER_UPDATED = actionIdCounter++;
	public static final Integer SWITCH_TO_CONTROL_MODE_WITHOUT_UPDATE = actionIdCounter++;
	public static final Integer ADD_NEW_PLACE_ACTION = actionIdCounter++;
	public static final Integer NO_GPS_DIRECTION = actionIdCounter++;
	public static final Integer SHOW_COMMERCIALS = actionIdCounter++;
	public static final Integer SHOW_DOWNLOAD_DIALOG = actionIdCounter++;
	public static final Integer SLOW_DOWN_DETECTED = actionIdCounter++;
	public static final Integer SHOW_ABOUT = actionIdCounter++;
	public static final Integer SHOW_CONTACT = actionIdCounter++;
	public static final Integer SHOW_DATA_MANAGEMENT_DIALOG = actionIdCounter++;
	public static final Integer SHOW_DATA_DOWNLOAD_DIALOG = actionIdCounter++;
	public static final Integer SHOW_RATING_US = actionIdCounter++;
	public static final Integer REQUEST_MAP_REFRESH = actionIdCounter++;
	public static final Integer REQUEST_MAP_RELOAD = actionIdCounter++;
	public static final Integer NEW_MAP_INSTALLED = actionIdCounter++;
	public static final Integer OPEN_DATA_OPTYMALIZATION = actionIdCounter++;
	public static final Integer MAP_REMOVED = actionIdCounter++;
	public static final Integer REQUEST_APP_RESTART = actionIdCounter++;
	public static final Integer REQUEST_GPS_SWITCH = actionIdCounter++;
	public static final Integer GPS_ACTIVATED = actionIdCounter++;
	public static final Integer OPEN_NAVIGATION = actionIdCounter++;
	public static final Integer REQUEST_ACTIVE_PLACE_MODE_UPDATE = actionIdCounter++;
	public static final Integer REQUEST_ACTIVE_PLACE_MODE_UPDATE_SILENTLY = actionIdCounter++;
	public static final Integer CENTER_ON_GPS_POSITION = actionIdCounter++;
	public static final Integer NO_GPS_DETECTED = actionIdCounter++;
	public static final Integer SWITCH_TO_MAIN = actionIdCounter++;
	public static final Integer SWITCH_TO_MAP = actionIdCounter++;
	public static final Integer REQUEST_GPS_ACTIVATE_ON_OS = actionIdCounter++;
	public static final Integer CHECK_UPGRADED_PACKAGES = actionIdCounter++;
	public static final Integer UNLOCK_INSTALLATION = actionIdCounter++;
	public static final Integer CHECK_DOWNLOAD_PACKAGES = actionIdCounter++;
	public static final Integer CHANGE_MAP_ONLINE_ACTIVE = actionIdCounter++;
	public static final Integer ACTIVE_PLACE_MODE_UPDATED = actionIdCounter++;
	public static final Integer PROGRAM_UPGRADE_FAILED = actionIdCounter++;
	public static final Integer CACHE_MAIN_LOADED = actionIdCounter++;
	public static final Integer CACHE_DIFF_LOADED = actionIdCounter++;
	public static final Integer MAP_IN_MOVE = actionIdCounter++;
	public static final Integer PROGRAMS_UPDATED = actionIdCounter++;
	public static final Integer NEW_PACKED_DATA_LOADED = actionIdCounter++;
	public static final Integer INSTALL_PROCESS_FINISHED = actionIdCounter++;
	public static final Integer MAGNETIC_AZIMUTH = propertyIdCounter++;
	public static final Integer ROTATION_MATRIX = propertyIdCounter++;
	public static final Integer GPS_AZIMUTH = propertyIdCounter++;
	public static final Integer GPS_LOCATION = propertyIdCounter++;
	public static final Integer AZIMUTH_PLACE = propertyIdCounter++;
	public static final Integer CURRENT_PLAY_SOURCE = propertyIdCounter++;
	public static final Integer INSTALLING_POSTPOND = propertyIdCounter++;
	public static final Integer LOADING_STATUS = propertyIdCounter++;
	public static final Integer HIDE = propertyIdCounter++;
	public static final Integer FREEZE = propertyIdCounter++;
	public static final Integer MAP_SCREEN_TYPE = propertyIdCounter++;
	public static final Integer ONLINE_MAP_ACTIVE = propertyIdCounter++;
	public static Integer MAP_POSITION = propertyIdCounter++;
	public final static String POINTER_TIME = "pointerTime";
	public static final Integer PROGRAM_SWITCH_MODE = propertyIdCounter++;
	public static final Integer AR_MODE = propertyIdCounter++;
	public static final Integer MAP_MODE = propertyIdCounter++;
	public static final Integer SCREEN_COORDINATION = propertyIdCounter++;
	public static final Integer WORK_MODE = propertyIdCounter++;
	public static final Integer EXTRA_STORED_MAP = propertyIdCounter++;
	public static final Integer SHOW_COMPASS = propertyIdCounter++;
	/**
	 * Status rusowania GPS
	 * */
	public static final Integer ACTIVE_GPS = propertyIdCounter++;
	public static final Integer SHOW_GPS = propertyIdCounter++;
	public static final Integer GPS_FREQUENCY = propertyIdCounter++;
	public static final Integer GPS_DISTANCE = propertyIdCounter++;
	public static final Integer FIND_IN_DISTANCE = propertyIdCounter++;
	public static final Integer DIRECTION_MODE = propertyIdCounter++;
	public static final Integer TRACK_MODE = propertyIdCounter++;
	// Byte steps for the mobile download size slider. The 0 at the start and -1 at the end are not
	// sizes: MobileDownloadSizeToString shows them as the "always" and "never" labels. For
	// example, step 4 is 2 * 1024 * 1024 = 2097152 bytes.
	private final static Long[]	sizes = {
			0l, 10 * 1024l, 100 * 1024l, 500 * 1024l,
			2 * 1024 * 1024l, 1024 * 1024l * 4, 1024 * 1024l * 8,
			1024 * 1024l * 12, 1024 * 1024l * 16,
			1024 * 1024l * 32, 1024 * 1024l * 64, 1024 * 1024l * 96,
			1024 * 1024l * 128, -1l,
	};
	public static final Integer     STOP_ANY_MOBILE_ACCESS = propertyIdCounter++;
	public static final Integer     ALLOWED_MAP_ONLINE = propertyIdCounter++;
	public static final Integer     ALLOWED_NAV_ONLINE = propertyIdCounter++;
	public static final Integer     STOP_ANY_UPGRADE = propertyIdCounter++;
	public static final Integer     ALLOW_MOBILE_UPGRADE = propertyIdCounter++;

	// Persisted route display choice. routeDisplayTypeCurrent below copies it on each change but
	// can also be set alone without notifying listeners.
	@Attribute(required = false)
    private MTRouteDisplayType routeDisplayType = MTRouteDisplayType.FULL;
	
	private MTRouteDisplayType routeDisplayTypeCurrent = MTRouteDisplayType.FULL;
	
	// Not serialized. saveObjectToFile copies it into trackedMobiRoute when the two are equal, so
	// the instance that carries the tracking state is the one written out.
	private MTRoute activeRoute;
	
	@Element(required=false)
	private MTRoute trackedMobiRoute;
	
	// markWayPoint and markPlace exclude each other: each setter clears the other field.
	private MTRouteWayPoint markWayPoint;
	
	private MTPlace markPlace;
	
	private MTPlace azimuthPlace;
	
	//ostatni wybrany punkt z mapy
	private WgsPoint lastTappedPoint;
	
	// Starts null. setPositionProgram notifies only when the program differs by Objects.eq.
	private Program positionProgram = null;
	
	// activePlaceMode exists only at runtime. lastActivePlaceMode is serialized and set together
	// with it, so it survives a restart.
	private ProgramMode activePlaceMode = null;

	@Element(required=false)
	private ProgramMode lastActivePlaceMode = null;
	
	// Loaded lazily from the server cache file. Every read or write of it goes through
	// localServerDataStorageLock.
	private ServerDataStorage localServerDataStorage;

	private Object localServerDataStorageLock = new Object();
	
	private boolean mapChooseModeActive = false;
	
	private MobiTripActivity.OpenedView openedView = MobiTripActivity.OpenedView.NONE;
	
	private MobiTripActivity.OpenedView openedFromView = MobiTripActivity.OpenedView.NONE;
	
	// Screen metrics are plain values. Their setters notify nobody.
	private int actionBarHeight = 0;
	private int screenHeight = 0;
	private int screenWidht = 0;
	
	// This set instance is never replaced. setInPlacePrograms copies into it, so a set obtained
	// from getInPlacePrograms stays current.
	private Set<Program> inPlacePrograms = new HashSet<Program>();
	
	// Results of the last upgrade check. setUpgradeDetected rewrites all three lists on every
	// call.
	private List<DataPacketDefWrapper> upgradedPacketDefWrappers = new ArrayList<DataPacketDefWrapper>();
	private List<Pair<DataPacketDefWrapper, MapDefWrapper>> newDataPacketDefWrappers = new ArrayList<Pair<DataPacketDefWrapper, MapDefWrapper>>();
	private List<MapDefWrapper> upgradedMapDefWrappers = new ArrayList<MapDefWrapper>();
	private boolean upgradeDetected;
	private boolean gpsServiceProviderActivated = false;
	// Live compass azimuth. setFreeze(true) copies it into freezedCompassAzimuth, and
	// getActiveAzimuth returns that copy while frozen.
	private Float compassAzimuth = 0f;
	
	private Float freezedCompassAzimuth = 0f;
	private Float freezedGpsAzimuth = 0f;
	private Matrix rotationMatrix = new Matrix();
	// Starts at -1 rather than 0, unlike the compass azimuth.
	private Float gpsAzimuth = -1f;
	
	// obiekt nie serializowalny - dlatego transietn
	private transient Location location = null;
	
	// Null until the first setLocation call. setLocation treats the null-to-non-null change as a
	// change.
	private LocationStatus locationStatus = null;
	
	private int i = 0;
	// Back actions stack. Each entry pairs the id from putOnActionStackOnStack with its Action, so
	// a single entry can be removed later by id.
	private Stack<Pair<Integer, Action>> onBackActons = new Stack<Pair<Integer, Action>>();
	private boolean installingPostponed = false;
	private List<DataPacketDefWrapper> loadedPackets = new ArrayList<DataPacketDefWrapper>();
	private List<MapDefWrapper> loadedMaps = new ArrayList<MapDefWrapper>();
	// False until updateLoadingStatus runs. Before that, isLoadingEmpty reports false even though
	// both lists are empty.
	private boolean loadingChacked = false;
	
	private transient AudioSourceProvider currentPlaySource;
	private boolean hide = false;
	// Three states. Null means no temporary freeze; otherwise it holds the freeze value to restore
	// when cancelFreezeTemporary runs.
	private Boolean temporaryFreeze = null;
	private boolean freeze = false;
	private boolean onlineMapActive = false;
	private MapScreenType mapScreenType;
	
	private String firstInstallDate;
	
	private String firstVersion;
	
	private String currentVersion;

	// Default map view. The WgsPoint takes longitude first, the same order WgsPointConverter uses
	// when it reads.
	private int zoomValue = 7;
	
	private WgsPoint mapCenter = new WgsPoint(19.936893, 50.061690);
	
	private ProgramSwitchMode programSwitchMode = ProgramSwitchMode.ASK;

	private ArMode arMode = ArMode.STREET;
	private MapMode mapMode = MapMode.DYNAMIC;
	// Cached result of getTrackedLocation. In track modes other than NONE and TRACK_GPS, the last
	// cached value is returned unchanged.
	private WgsPoint trackedLocation = null;
	
	// Required element, so a stored file that lacks it fails to load, and loadObjectFromFile then
	// falls back to factory settings.
	@Element
	private WorkMode workMode = WorkMode.MAP;
	
	private String storedMapLocations = DirUtils.DEFAULT_STORED_MAP_LOCATIONS;
	
	@Element(required = false)
	private MapLocationDef extraStoredMapLocation = null;
	
	// screenCoordination is the visible box. screenCoordinationExtended is that box widened by
	// MapUtils.extendCoorditnatonByMargin. Both are set together.
	private WgsBoundingBox screenCoordination;
	private WgsBoundingBox screenCoordinationExtended;
	@ConfigurationEnum(actions = @ConfigurationAction(
			actionName = 1,
			titleResId = R.string.hint_reset,
			iconResourceId = R.drawable.hintreset
	))
	@ConfigurationItem(
			iconResourceId = R.drawable.hintconf,
			id = HINT_PREFERENCES_PROPERTY,
			locationName = R.string.hint,
			order = 7,
			parentGroupId = -1
	)
	@Element(required = false)
	private HintTypes hintTypes = HintTypes.NOT_AT_ALL;
	// Hint state keyed by hint id. synch looks entries up by HintStructure.getHintId, and save
	// replaces the whole contents.
	@ElementMap
	private Map<Integer, HintStructure> map = new HashMap<Integer, HintStructure>();

	@ConfigurationSlider(sliderTransformator = CompassFluencySliderTransformator.class,
			toStringTransformator = CompassFluencyToStringTransformator.class)
	@ConfigurationItem(
			locationName = R.string.configuration_fluency,
			locationDesription = R.string.configuration_compass_fluency_description,
			order = 3,
			parentGroupId = COMPASS_GROUP_ID
	)
	private int compassFluency = 5;
	@ConfigurationSlider(sliderTransformator = CompassSensitiveSliderTransformator.class,
			toStringTransformator = CompassSensitiveToStringTransformator.class)
	@ConfigurationItem(
			locationName = R.string.configuration_sensitiveness,
			locationDesription = R.string.configuration_compass_sensitiveness_description,
			order = 2,
			parentGroupId = COMPASS_GROUP_ID
	)
	private int compassSensitive = 20;
	@ConfigurationSlider(sliderTransformator = CompassFrequencyTransformator.class,
			toStringTransformator = FrequencyToStringTransformator.class)
	@ConfigurationItem(
			locationName = R.string.configuration_frequency,
			locationDesription = R.string.configuration_compass_frequency_description,
			order = 1,
			parentGroupId = COMPASS_GROUP_ID
	)
	private int compassFrequency = 1000;
	@CheckBoxType
	@ConfigurationItem(
			locationName = R.string.configuration_compas_visibility,
			locationDesription = R.string.configuration_compas_visibility_description,
			order = 4,
			parentGroupId = COMPASS_GROUP_ID
	)
	private boolean showCompass = false;
	// Value bound to the settings checkbox. Its setter goes through setActiveGps with ask=true,
	// and setActiveGps always resets this field to the real activeGps. A switch-on that the OS GPS
	// cannot honour therefore snaps back to false.
	@CheckBoxType
	@ConfigurationItem(
			iconResourceId = R.drawable.gpson,
			locationName = R.string.gps_activate,
			order = 1,
			parentGroupId = GPS_GROUP_ID,
			reloadAfterChange = true
	)
	private boolean activeGpsForConfig = true;
	// Actual GPS activation. It can only become true while gpsServiceProviderActivated is true.
	private boolean activeGps = true;
	@CheckBoxType
	@ConfigurationItem(
			iconResourceId = R.drawable.gpsdetails,
			locationName = R.string.gps_show_details,
			order = 4,
			parentGroupId = GPS_GROUP_ID,
			reloadAfterChange = true
	)
	private boolean showGps = false;
	@ConfigurationSlider(sliderTransformator = GpsFrequencySliderTransformator.class,
			toStringTransformator = FrequencyToStringTransformator.class)
	@ConfigurationItem(
			locationName = R.string.configuration_frequency,
			locationDesription = R.string.configuration_gps_frequency_description,
			order = 2,
			parentGroupId = GPS_GROUP_ID
	)
	private int gpsFrequency = 2000;
	@ConfigurationSlider(sliderTransformator = GpsDistanceSliderTransformator.class,
			toStringTransformator = GpsDistanceToStringTransformator.class)
	@ConfigurationItem(
			locationName = R.string.configuration_sensitiveness,
			locationDesription = R.string.configuration_gps_sensitiveness_description,
			order = 3,
			parentGroupId = GPS_GROUP_ID
	)
	private int gpsDistanceSensity = 7;
	@ConfigurationSlider(sliderTransformator = CloseDistanceTransformator.class,
			toStringTransformator = CloseDistanceToStringTransformator.class)
	@ConfigurationItem(
			locationName = R.string.configuration_close_distance,
			locationDesription = R.string.configuration_close_distance_description,
			order = 5,
			parentGroupId = MAP_POINTS_GROUP_ID
	)
	private int closeDistance = 25;
	@ConfigurationSlider(sliderTransformator = FindInDistanceSliderTransformator.class,
			toStringTransformator = FindInDistanceToStringTransformator.class)
	@ConfigurationItem(
			locationName = R.string.configuration_visibility_distance,
			locationDesription = R.string.configuration_visibility_distance_description,
			order = 3,
			parentGroupId = MAP_POINTS_GROUP_ID
	)
	private int findInDistance = 1000;
	@ConfigurationSlider(sliderTransformator = TrackPointerAngleSliderTransformator.class,
			toStringTransformator = TrackPointerAngleToStringTransformator.class)
	@ConfigurationItem(
			locationName = R.string.configuration_angle_view,
			locationDesription = R.string.configuration_angle_view_description,
			order = 4,
			parentGroupId = MAP_POINTS_GROUP_ID
	)
	private int trackPointerAngle = 160;
	@CheckBoxType
	@ConfigurationItem(
			locationName = R.string.configuration_angle_visibility,
			locationDesription = R.string.configuration_angle_visibility_description,
			order = 7,
			parentGroupId = MAP_POINTS_GROUP_ID
	)
	private boolean showTrackAngle = true;
	private int pointerTime = 5000;
	@ConfigurationEnum
	@ConfigurationItem(
			locationName = R.string.configuration_direction_source,
			locationDesription = R.string.configuration_direction_source_description,
			order = 1,
			parentGroupId = MAP_POINTS_GROUP_ID
	)
	private DirectionMode directionMode = DirectionMode.MAGNETIC_COMPASS;
	// Chosen by setWorkMode: TRACK_GPS for RIDE and WALK, NONE for MAP. getTrackedLocation and
	// getMapCenter read it.
	private TrackMode trackMode = TrackMode.NONE;
	@CheckBoxType
	@ConfigurationItem(
			locationName = R.string.choosen_preferences_stop_mobile_access_title,
			locationDesription = R.string.choosen_preferences_stop_mobile_access_des,
			order = 1,
			parentGroupId = MOBILE_NETWORK_GROUP_ID
	)
	private boolean stopAnyMobileAccess = false;
	@CheckBoxType
	@ConfigurationItem(
			locationName = R.string.choosen_preferences_always_allow_online_map_title,
			locationDesription = R.string.choosen_preferences_always_allow_online_map_des,
			order = 2,
			parentGroupId = MOBILE_NETWORK_GROUP_ID,
			readOnlyClass = MobileInternetReadOnly.class
	)
	private boolean allowedOnlineMap = false;
	@CheckBoxType
	@ConfigurationItem(
			locationName = R.string.choosen_preferences_always_allow_online_nav_title,
			locationDesription = R.string.choosen_preferences_always_allow_online_nav_des,
			order = 10,
			parentGroupId = MOBILE_NETWORK_GROUP_ID,
			readOnlyClass = MobileInternetReadOnly.class
	)
	private boolean allowedNavigationProgram = false;
	@ConfigurationSlider(sliderTransformator = SizeSliderTransformator.class,
			toStringTransformator = MobileDownloadSizeToString.class)
	@ConfigurationItem(
			locationName = R.string.choosen_preferences_allow_download_up_to_title,
			locationDesription = R.string.choosen_preferences_allow_download_up_to_des,
			order = 15,
			parentGroupId = MOBILE_NETWORK_GROUP_ID,
			readOnlyClass = MobileInternetReadOnly.class
	)
	private long allowedMobileSize = 0;
	@CheckBoxType
	@ConfigurationItem(
			locationName = R.string.choosen_preferences_allow_upgrade_title,
			locationDesription = R.string.choosen_preferences_allow_upgrade,
			order = 1,
			parentGroupId = UPGRADE_GROUP_ID
	)
	private boolean allowUpgrade = true;
	// Serialized plain flag. Its setter notifies nobody.
	@Element(required=false)
	private boolean generalUpgradeQuestionAsked = false;
	@CheckBoxType
	@ConfigurationItem(
			locationName = R.string.choosen_preferences_allow_mobile_upgrade_title,
			locationDesription = R.string.choosen_preferences_allow_mobile_upgrade,
			order = 2,
			parentGroupId = UPGRADE_GROUP_ID,
			readOnlyClass = UpgradeReadOnly.class
	)
	private boolean allowMobileUpgrade = false;
	// Byte limit read and written only through its annotated getter and setter. Nothing in this
	// class compares sizes against it.
	private long allowedSilentMobileUpgradeSize = 0;
	private StatisticsHelper statisticsHelper;
	private SharedPreferences sharedPreferences;

	// These Group fields carry only the group declarations for the settings screen. The compass
	// group also offers a calibration action with actionName 2.
	@ConfigurationActions(
			actions = { @ConfigurationAction(
					actionName = 2,
					titleResId = R.string.comapss_calibration_title,
					iconResourceId = R.drawable.compass,
					parentGroupId = COMPASS_GROUP_ID
			) }
	)
	@ConfigurationGroup(groupId = COMPASS_GROUP_ID, iconResourceId = R.drawable.compass,
			locationName = R.string.configuration_compass, order = 3)
	private Group compassConfigurationGroup;

	@ConfigurationGroup(groupId = GPS_GROUP_ID, iconResourceId = R.drawable.satellite,
			locationName = R.string.configuration_gps, order = 2)
	private Group gpsConfigurationGroup;

	@ConfigurationGroup(groupId = MOBILE_NETWORK_GROUP_ID, iconResourceId = R.drawable.onlinesettings,
			locationName = R.string.internet_access_configuration, order = 5)
	private Group networkGroup;
	
	@ConfigurationGroup(groupId = UPGRADE_GROUP_ID, iconResourceId = R.drawable.downloadbutton,
			locationName = R.string.upgrade_configuration, order = 4)
	private Group upgradeGroup;

    // Builds the state from factory values. The helper and the preferences handle are stored
    // before setFactoryMode, because setters called from it may reach code that uses them.
    public MobiTripContext(SharedPreferences prefs, Context context)
	{
		statisticsHelper = new StatisticsHelper(context);
		sharedPreferences = prefs;
		setFactoryMode();
		setWorkMode(WorkMode.MAP);
	}

	public StatisticsHelper getStatisticsHelper() {
		return statisticsHelper;
	}

	public SharedPreferences getSharedPreferences() {
		return sharedPreferences;
	}

	public String getFirstInstallDate() {
		return firstInstallDate;
	}

	public void setFirstInstallDate(String firstInstalDate) {
		this.firstInstallDate = firstInstalDate;
	}

	public String getFirstVersion() {
		return firstVersion;
	}

	public void setFirstVersion(String firstVersion) {
		this.firstVersion = firstVersion;
	}

	public void setCurrentVersion(String currentVersion) {
		this.currentVersion = currentVersion;
	}
	
	public String getCurrentVersion() {
		return currentVersion;
	}
	
    // Changing the persisted type also overwrites the current type. Setting the same value leaves
    // a separately changed routeDisplayTypeCurrent untouched.
    public void setRouteDisplayType(MTRouteDisplayType routeDisplayType) {
        if (this.routeDisplayType != routeDisplayType) {
            this.routeDisplayType = routeDisplayType;
            setRouteDisplayTypeCurrent(routeDisplayType);
            notifyConfigurationListener(ROUTE_DISPLAY_TYPE);
        }
    }

    public MTRouteDisplayType getRouteDisplayType() {
        return routeDisplayType;
    }

	public MTRouteDisplayType getRouteDisplayTypeCurrent() {
		return routeDisplayTypeCurrent;
	}

	public void setRouteDisplayTypeCurrent(
			MTRouteDisplayType routeDisplayTypeCurrent) {
		this.routeDisplayTypeCurrent = routeDisplayTypeCurrent;
	}

    public void setActiveRoute(MTRoute activeRoute) {
    	// By identity: each route manager loads its own instance, and tracking state lives on it.
    	if (this.activeRoute != activeRoute) {
	        this.activeRoute = activeRoute;
	        notifyConfigurationListener(ACTIVE_ROUTE);
    	}
    }

    public MTRoute getActiveRoute() {
        return activeRoute;
    }

	// Plain setter with no notification. saveObjectToFile also calls it to store the active route
	// instance.
	public void setTrackedMobiRoute(MTRoute lastActiveMobiRoute) {
		this.trackedMobiRoute = lastActiveMobiRoute;
	}

	public MTRoute getTrackedMobiRoute() {
		return trackedMobiRoute;
	}

	// Setting a way point drops any marked place, so at most one mark kind is set.
	public void setMarkWayPoint(MTRouteWayPoint markWayPoint) {
		this.markWayPoint = markWayPoint;
		markPlace = null;
	}
	
	public MTRouteWayPoint getMarkWayPoint() {
		return markWayPoint;
	}

    public void setPositionProgram(Program positionProgram) {
    	if (Objects.eq(this.positionProgram, positionProgram) == false) {
	        this.positionProgram = positionProgram;
	        notifyConfigurationListener(POSITION_PROGRAM);
    	}
    }

    public Program getPositionProgram() {
        return positionProgram;
    }
    
    // Sets both fields to the same value, null included. Clearing the mode therefore also clears
    // the value that would be persisted.
    public void setActivePlaceMode(ProgramMode mode)
    {
    	activePlaceMode = mode;
    	lastActivePlaceMode = mode;
    }

    public ProgramMode getActivePlaceMode()
    {
    	return activePlaceMode;
    }

	public ProgramMode getLastActivePlaceMode() {
		return lastActivePlaceMode;
	}

	// Reports whether the storage is in memory without triggering the file read that
	// getServerDataStorage would cause.
	public boolean isServerDataStorageLoaded() {
		synchronized (localServerDataStorageLock) {
			return localServerDataStorage != null;
		}
	}
		
	// Never returns null. A missing or unreadable cache yields a fresh empty ServerDataStorage
	// from readServerDataStorageFromFileIfIsEmpty.
	public ServerDataStorage getServerDataStorage()
	{
		synchronized (localServerDataStorageLock) {
			readServerDataStorageFromFileIfIsEmpty();
			return localServerDataStorage;
		}
	}
	
	// Reads the parcel cache only on first use. If AppUtils.readFromFileCacheParcel returns null,
	// a new empty storage is used instead, so later calls do not retry the file.
	public void readServerDataStorageFromFileIfIsEmpty()
	{
		synchronized (localServerDataStorageLock) {
			if (localServerDataStorage == null)
			{
				localServerDataStorage = (ServerDataStorage) AppUtils.readFromFileCacheParcel(DirUtils.SERVER_CACHE_FILE, ServerDataStorage.CREATOR);
				if (localServerDataStorage == null)
				{
					localServerDataStorage = new ServerDataStorage();
				}
			}
		}
	}
	
	// Writes only storage that was loaded or created. When nothing has been loaded yet, the call
	// does nothing rather than write an empty cache.
	public void writeServerDataStorageFromFile()
	{
		synchronized (localServerDataStorageLock) {
			if (localServerDataStorage != null)
			{
				AppUtils.writeToFileCacheParcel(DirUtils.SERVER_CACHE_FILE, localServerDataStorage);
			}
		}
	}

	public void setMapChooseModeActive(boolean mapChooseModeActive) {
		if (this.mapChooseModeActive != mapChooseModeActive) {
			this.mapChooseModeActive = mapChooseModeActive;
			notifyConfigurationListener(MAP_CHOOSE_MODE_ACTIVE);
		}
	}

	public boolean isMapChooseModeActive() {
		return mapChooseModeActive;
	}
	
	public MobiTripActivity.OpenedView getOpenedView() {
		return openedView;
	}

	public MobiTripActivity.OpenedView getOpenedFromView() {
		return openedFromView;
	}
	
	// openedFromView is stored on every call. Only a change of openedView notifies, so calls that
	// change just the source view are silent.
	public void setOpenedView(MobiTripActivity.OpenedView openedView,
			MobiTripActivity.OpenedView openedFromView) {
		
		this.openedFromView = openedFromView;
		if (this.openedView != openedView) {
			this.openedView = openedView;
			notifyConfigurationListener(OPENED_VIEW);
		}
	}		

	public int getActionBarHeight() {
		return actionBarHeight;
	}

	public void setActionBarHeight(int actionBarHeight) {
		this.actionBarHeight = actionBarHeight;
	}

	public int getScreenHeight() {
		return screenHeight;
	}

	public int getScreenWidht() {
		return screenWidht;
	}

	public void setScreenHeight(int screenHeight) {
		this.screenHeight = screenHeight;
	}

	public void setScreenWidht(int screenWidht) {
		this.screenWidht = screenWidht;
	}
	
	public Set<Program> getInPlacePrograms() {
		return inPlacePrograms;
	}

	// A null argument is ignored. An equal set causes no notification; otherwise the contents are
	// copied into the existing set.
	public void setInPlacePrograms(Set<Program> inPlacePrograms) {
		if (inPlacePrograms != null && !this.inPlacePrograms.equals(inPlacePrograms)) {
			this.inPlacePrograms.clear();
			this.inPlacePrograms.addAll(inPlacePrograms);
			notifyConfigurationListener(IN_PLACE_PROGRAMS);
		}
	}
	
	public boolean isUpgradeDetected() {
		return upgradeDetected;
	}

	// A null list clears the stored list. The lists are replaced even when the flag does not
	// change, but listeners hear about UPGRADE_DETECTED only when the flag flips, so callers
	// re-reading the lists must not rely on the notification alone.
	public void setUpgradeDetected(boolean upgradeDetected,
								   List<DataPacketDefWrapper> upgradedPacketDefWrappers,
								   List<Pair<DataPacketDefWrapper, MapDefWrapper>> newDataPacketDefWrappers,
								   List<MapDefWrapper> upgradedMapDefWrappers) {
		
		this.newDataPacketDefWrappers.clear();
		if (newDataPacketDefWrappers != null) {
			this.newDataPacketDefWrappers.addAll(newDataPacketDefWrappers);
		}
		this.upgradedPacketDefWrappers.clear();
		if (upgradedPacketDefWrappers != null) {
			this.upgradedPacketDefWrappers.addAll(upgradedPacketDefWrappers);
		}
		
		this.upgradedMapDefWrappers.clear();
		if (upgradedMapDefWrappers != null) {
			this.upgradedMapDefWrappers.addAll(upgradedMapDefWrappers);
		}
		if (this.upgradeDetected != upgradeDetected) {
			this.upgradeDetected = upgradeDetected;
			notifyConfigurationListener(UPGRADE_DETECTED);
		}
	}
	
	public List<Pair<DataPacketDefWrapper, MapDefWrapper>> getNewDataPacketDefWrappers() {
		return newDataPacketDefWrappers;
	}
	
	public List<DataPacketDefWrapper> getUpgradedPacketDefWrappers() {
		return upgradedPacketDefWrappers;
	}
	
	public List<MapDefWrapper> getUpgradedMapDefWrappers() {
		return upgradedMapDefWrappers;
	}

	// The provider flag is stored before setActiveGps runs. setActiveGps checks
	// isGpsServiceProviderActivated, so with the old value a newly available provider would still
	// force activeGps to false.
	public void setGpsServiceProviderActivated(boolean gpsServiceProviderActivated) {
		
		if (this.gpsServiceProviderActivated != gpsServiceProviderActivated) {
			
			this.gpsServiceProviderActivated = gpsServiceProviderActivated;
			//W razie aktywacji, synch, o ile juz nie jest true
			setActiveGps(gpsServiceProviderActivated,false);
			notifyConfigurationListener(GPS_SERVICE_PROVIDER_STATUS);
		}
	}
	
	
	public boolean isGpsServiceProviderActivated() {
		return gpsServiceProviderActivated;
	}
	
    // Maps the default locale's language code, for example "en", through Language.valueOf. A code
    // with no matching enum constant throws IllegalArgumentException.
    public Language getLanguage() {
        return Language.valueOf(Locale.getDefault().getLanguage());
    }

    public Float getCompassAzimuth() {
		return compassAzimuth;
	}

	// Synchronized on this instance, like setLocation and setRotationMatrix. It notifies only when
	// the Float differs by equals.
	public synchronized void setCompassAzimuth(Float compassAzimuth) {
		if (this.compassAzimuth.equals(compassAzimuth) == false) {
			this.compassAzimuth = compassAzimuth;
			notifyConfigurationListener(MAGNETIC_AZIMUTH);
		}
	}

	public Matrix getRotationMatrix() {
		return rotationMatrix;
	}
	
	// Replaces the reference instead of copying. The caller must not change the Matrix afterwards,
	// or the next equals check compares against its own changes.
	public synchronized void setRotationMatrix(Matrix rotationMatrix) {
		if (this.rotationMatrix.equals(rotationMatrix) == false) {
			this.rotationMatrix = rotationMatrix;
			notifyConfigurationListener(ROTATION_MATRIX);
		}
	}

	public Float getGpsAzimuth() {
		return gpsAzimuth;
	}

	public void setGpsAzimuth(Float gpsAzimuth) {
		if (this.gpsAzimuth.equals(gpsAzimuth) == false) {
			this.gpsAzimuth = gpsAzimuth;
			notifyConfigurationListener(GPS_AZIMUTH);
		}
	}


	public Location getLocation() {
		return location;
	}
	
	// Converts the current Location through MapUtils. Before the first fix, location is null.
	public WgsPoint getLocationInWgs() {
		return MapUtils.locationToWgsPoint(location);
	}

	public LocationStatus getLocationStatus() {
		return locationStatus;
	}

	// Skips the update when old and new location and status are all null. Otherwise the update is
	// stored when either location is null, the fix moved at least getGpsDistanceSensity metres, or
	// speed, bearing or status changed. Example: with sensitivity 4, a fix 3 m away with the same
	// speed, bearing and status is dropped and the old Location is kept.
	public synchronized void setLocation(Location location, LocationStatus locationStatus) {
		if ((this.location != null ||
				location != null ||
				this.locationStatus != null ||
				locationStatus != null) &&
				(	this.location == null ||
					location == null ||
					this.location.distanceTo(location) >= getGpsDistanceSensity() ||
					this.location.getSpeed() != location.getSpeed() ||
					this.location.getBearing() != location.getBearing() ||
					!Objects.eq(this.locationStatus, locationStatus))) {

			// GPS_ACTIVATED fires only on a move from a known non-ACTIVE status to ACTIVE, not
			// from null. It fires before the fields are updated, so handlers still see the
			// previous location and status.
			if (this.locationStatus != null && this.locationStatus != LocationStatus.ACTIVE &&
					locationStatus == LocationStatus.ACTIVE) {
				fireAction(GPS_ACTIVATED);
			}

			this.locationStatus = locationStatus;
			this.location = location;
			notifyConfigurationListener(GPS_LOCATION);
		}
	}
	
	// While frozen, returns the azimuth snapshot taken by setFreeze(true) for the current
	// direction mode. Otherwise returns the live value, like getCurrentAzimuth.
	public Float getActiveAzimuth() {
		
		if (isFreeze()) {
			return getDirectionMode() == DirectionMode.MAGNETIC_COMPASS ?
					freezedCompassAzimuth :
					freezedGpsAzimuth;
			
		} else {
			
			return getDirectionMode() == DirectionMode.MAGNETIC_COMPASS ?
					getCompassAzimuth() :
					getGpsAzimuth();
		}
	}
	
	// Always live, even while frozen. The direction mode picks the compass or the GPS azimuth.
	public Float getCurrentAzimuth() {
		
		return getDirectionMode() == DirectionMode.MAGNETIC_COMPASS ?
				getCompassAzimuth() :
				getGpsAzimuth();
	}
	
	public void setAzimuthPlace(MTPlace azimuthPlace) {
        if (Objects.eq(this.azimuthPlace, azimuthPlace) == false) {
        	this.azimuthPlace = azimuthPlace;
            notifyConfigurationListener(AZIMUTH_PLACE);
        }
	}
	
	public MTPlace getAzimuthPlace() {
		return azimuthPlace;
	}

	public MTPlace getMarkPlace() {
		return markPlace;
	}

	public void setMarkPlace(MTPlace markPlace) {
		this.markPlace = markPlace;
		markWayPoint = null;
	}
	
	public void setLastTappedPoint(WgsPoint lastTappedPoint) {
		this.lastTappedPoint = lastTappedPoint;
	}
	
	public WgsPoint getLastTappedPoint() {
		return lastTappedPoint;
	}

	public void setCurrentPlaySource(AudioSourceProvider currentPlaySource) {
        if (Objects.eq(this.currentPlaySource, currentPlaySource) == false) {
        	this.currentPlaySource = currentPlaySource;
            notifyConfigurationListener(CURRENT_PLAY_SOURCE);
        }
	}

	public AudioSourceProvider getCurrentPlaySource() {
		return currentPlaySource;
	}
	
	// Pushes the action and returns its id. Pass that id to removeActionFromStack to drop it
	// without popping.
	public int putOnActionStackOnStack(Action onBack) {
		int id = actionId++;
		onBackActons.push(new Pair<Integer, Action>(id, onBack));
		return id;
	}

	// Compares the id with == after unboxing the Integer, so values compare by number.
	public void removeActionFromStack(int actionId) {
		for (int i = 0; i < onBackActons.size(); i++) {
			Pair<Integer, Action> pair = onBackActons.elementAt(i);
			if (pair.first == actionId) {
				onBackActons.remove(i);
			}
		}
	}

	// Last in, first out. Returns null on an empty stack, and the returned action is removed.
	public Action getOnBackActionFromStack() {
		return onBackActons.isEmpty() ?
				null :
				onBackActons.pop().second;
	}

	public void clearActionStack() {
		onBackActons.clear();
	}

	
	public boolean isInstallingPostponed() {
		return installingPostponed;
	}

	public void setInstallingPostponed(boolean instalingPostponed) {
		
		if (this.installingPostponed != instalingPostponed) {
			this.installingPostponed = instalingPostponed;
			notifyConfigurationListener(INSTALLING_POSTPOND);
		}
	}

	public List<DataPacketDefWrapper> getLoadingPackets() {
		return loadedPackets;
	}

	public List<MapDefWrapper> getLoadingMaps() {
		return loadedMaps;
	}

	// Copies both lists, so later changes by the caller do not leak in. Null lists make the
	// ArrayList constructor throw.
	public void updateLoadingStatus(List<DataPacketDefWrapper> packets, List<MapDefWrapper> maps) {
		
		loadedMaps = new ArrayList<MapDefWrapper>(maps);
		loadedPackets = new ArrayList<DataPacketDefWrapper>(packets);
		loadingChacked = true;
		notifyConfigurationListener(LOADING_STATUS);
	}
	
	// True only after at least one status update, and only when both maps and packets came back
	// empty.
	public boolean isLoadingEmpty() {
		return loadingChacked && loadedMaps.size() == 0 && loadedPackets.size() == 0;
	}

	public void setHide(boolean hide) {
		if (hide != this.hide) {
			this.hide = hide;
			notifyConfigurationListener(HIDE);
		}
	}

	public boolean isHide() {
		return hide;
	}
	
	// Saves the previous freeze state and turns freeze on. setFreeze runs while temporaryFreeze is
	// still null, because setFreeze overwrites a non-null temporaryFreeze. A second call before
	// cancelFreezeTemporary does nothing.
	public void freezeTemporary() {
		if (temporaryFreeze == null) {

		    boolean tmp = isFreeze();
			setFreeze(true);
			
			temporaryFreeze = tmp;
		}
	}
	
	// Restores the saved freeze state and ends the temporary freeze. It does nothing when no
	// temporary freeze is active.
	public void cancelFreezeTemporary() {

		if (temporaryFreeze != null) {
			setFreeze(temporaryFreeze);
			temporaryFreeze = null;
	   }
	}
	
	public boolean isTemporaryFreeze() {
		return temporaryFreeze != null;
	}
	
	public Boolean getTemporaryFreeze() {
		return temporaryFreeze;
	}

	// During a temporary freeze the new value also replaces the state to restore. Example: not
	// frozen, freezeTemporary, then setFreeze(true): cancelFreezeTemporary leaves the map frozen.
	public void setFreeze(boolean freeze) {
		
		if (temporaryFreeze != null) {
			temporaryFreeze = freeze;
		}
		
		if (freeze != this.freeze) {
			
			// Both azimuths are captured only on the false-to-true change. Unfreezing keeps the
			// old snapshot, and getActiveAzimuth then ignores it.
			if (freeze) {
			//  wlacznam freeze
				freezedGpsAzimuth = getGpsAzimuth();
				freezedCompassAzimuth = getCompassAzimuth();
			}
			
			this.freeze = freeze;
			notifyConfigurationListener(FREEZE);
		}
	}

	public boolean isFreeze() {
		return freeze;
	}
	
	// Simple XML serializes this getter/setter pair as an optional element. Missing elements keep
	// the field default.
	@Element(required=false)
	public MapScreenType getMapScreenType() {
		return mapScreenType;
	}

	@Element(required=false)
	public void setMapScreenType(MapScreenType mapScreenType) {
		if (this.mapScreenType != mapScreenType) {
			this.mapScreenType = mapScreenType;
			notifyConfigurationListener(MAP_SCREEN_TYPE);
		}
	}

	@Element(required=false)
	public boolean isOnlineMapActive() {
		return onlineMapActive;
	}

	@Element(required=false)
	public void setOnlineMapActive(boolean onlineMapActive) {
		if (this.onlineMapActive != onlineMapActive) {
			this.onlineMapActive = onlineMapActive;
			notifyConfigurationListener(ONLINE_MAP_ACTIVE);
		}
	}

	@Element
	public int getZoomValue() {
		return zoomValue;
	}
	
	// Deserialization hook. It reuses setMapPosition with the currently stored center, so the zoom
	// is applied together with whatever center has been read so far.
	@Element
	private void setZoomValue(int zoomValue) {
		setMapPosition(mapCenter, zoomValue);
	}
	
	// Center and zoom are always stored together. Listeners get MAP_POSITION when either one
	// differs.
	public void setMapPosition(WgsPoint point, int zoomValue) {
		if (this.zoomValue != zoomValue ||	Objects.eq(this.mapCenter, point) == false) {
			this.zoomValue = zoomValue;
			this.mapCenter = point;
			notifyConfigurationListener(MAP_POSITION);
		}
	}

	// Also the serialized value. In DYNAMIC mode, unfrozen and tracking GPS, the saved center is
	// the last GPS point rather than the stored center. A null tracked location falls back to
	// mapCenter.
	@Element
	@Convert(WgsPointConverter.class)
	public WgsPoint getMapCenter() {
		return getMapMode() == MapMode.STATIC || isFreeze()  ?
			mapCenter :
			getTrackedLocation() != null ?
					getTrackedLocation() :
					mapCenter;
	}

	// Deserialization hook. It updates the center without notifying and ignores a value equal to
	// the current one.
	@Element
	@Convert(WgsPointConverter.class)
	private void setMapCenter(WgsPoint point) {
		
		if (mapCenter.equals(point) == false) {
			this.mapCenter = point;
		}
	}

	@Element(required=false)
	public ProgramSwitchMode getProgramSwitchMode() {
		return programSwitchMode;
	}

	@Element(required=false)
	public void setProgramSwitchMode(ProgramSwitchMode programSwitchMode) {
		if (Objects.eq(programSwitchMode, this.programSwitchMode) == false) {
			this.programSwitchMode = programSwitchMode;
			notifyConfigurationListener(PROGRAM_SWITCH_MODE);
		}
	}

	@Attribute(required=false)
	public ArMode getArMode() {
		return arMode;
	}

	@Attribute(required=false)
	public void setArMode(ArMode arMode) {
		if (this.arMode != arMode) {
			this.arMode = arMode;
			notifyConfigurationListener(AR_MODE);
		}
	}

	@Attribute
	public MapMode getMapMode() {
		return mapMode;
	}

	@Attribute
	public void setMapMode(MapMode mapMode) {
		if (Objects.eq(mapMode, this.mapMode) == false) {
			this.mapMode = mapMode;
			notifyConfigurationListener(MAP_MODE);
		}
	}

	// A box whose min equals its max is ignored, as is a box with the same corners as the stored
	// one. Otherwise both the visible and the extended box are replaced before listeners are told.
	public void setScreenCoordination(WgsBoundingBox box) {
		
		if (!box.getWgsMin().equals(box.getWgsMax()) &&
			(	screenCoordination == null ||
				!screenCoordination.getWgsMin().equals(box.getWgsMin()) ||
				!screenCoordination.getWgsMax().equals(box.getWgsMax()))) {
			
			screenCoordination = box;
			screenCoordinationExtended = MapUtils.extendCoorditnatonByMargin(box);
			notifyConfigurationListener(SCREEN_COORDINATION);
		}
	}

	public WgsBoundingBox getScreenCoordination() {
		return screenCoordination;
	}

	public WgsBoundingBox getScreenCoordinationExtended() {
		return screenCoordinationExtended;
	}

	// NONE returns mapCenter. TRACK_GPS caches the GPS point, or mapCenter without a fix. Any
	// other track mode returns the previous cached value, which is null until TRACK_GPS has run
	// once.
	public WgsPoint getTrackedLocation() {
		switch (getTrackMode()) {
			case NONE : return mapCenter;
			case TRACK_GPS :
				trackedLocation = getLocation() == null ?
					mapCenter :
					MapUtils.locationToWgsPoint(getLocation());
		}
		
		return trackedLocation;
	}

	// Applies factory values and passes the current work mode to setWorkMode.
	public void resetToWorkMode() {
		
		setFactoryMode();
		setWorkMode(workMode);
	}
	
	// Sets the factory values for GPS, compass, network, upgrade, hint, distance and route
	// settings. Work mode, map mode and track mode are left alone.
	public void setFactoryMode() {
		
		// Calling setActiveGps with the current value changes nothing else. It does resync
		// activeGpsForConfig to activeGps.
		setActiveGps(activeGps, false);
		setGpsFrequency(2000);
		setGpsDistanceSensity(4);
		
		setCompassFrequency(200);
		setCompassSensitive(4);
		setCompassFluency(2);
		
		setAllowUpgrade(true);
		setAllowMobileUpgrade(false);
		
		setStopAnyMobileAccess(false);
		setAllowedOnlineMap(false);
		setAllowedNavigationProgram(false);
		setAllowedMobileSize(0);
		
		setHintTypes(HintTypes.NOT_AT_ALL);
		setProgramSwitchMode(ProgramSwitchMode.AUTO);
		setCloseDistance(100);
		setFindInDistance(500);
		setTrackPointerAngle(160);
		setRouteDisplayType(MTRouteDisplayType.FULL);
	}
	
	// Does nothing when the mode is unchanged. Otherwise it first sets mode-specific direction,
	// tracking and angle values, then steps shared by every mode.
	public void setWorkMode(WorkMode workMode) {
		if (this.workMode != workMode) {

			this.workMode = workMode;

			switch (workMode) {

				case AR: break;
				case RIDE : {

					setDirectionMode(DirectionMode.GPS_COMPASS);
					setTrackMode(TrackMode.TRACK_GPS);
					setShowTrackAngle(true);
					break;
				}
				case WALK : {
					
					setDirectionMode(DirectionMode.MAGNETIC_COMPASS);
					setTrackMode(TrackMode.TRACK_GPS);
					setShowTrackAngle(true);
					break;
				}

				case MAP :
					setTrackMode(TrackMode.NONE);
					setShowTrackAngle(false);
				break;
			}

			// Every work-mode change clears hide and freeze. setFreeze(false) leaves the azimuth
			// snapshots as they were.
			setHide(false);
			setFreeze(false);
			if(workMode == WorkMode.RIDE || workMode == WorkMode.WALK){
				setMapMode(MapMode.DYNAMIC);
			}
            if(workMode == WorkMode.MAP){
                setTrackMode(TrackMode.NONE);
            }
			// AR keeps the previous track mode. It asks for centring on the GPS position and then
			// forces the magnetic compass.
			if(workMode	== WorkMode.AR){
				fireAction(MobiTripContext.CENTER_ON_GPS_POSITION);
				setDirectionMode(DirectionMode.MAGNETIC_COMPASS);
			}
			// Notified last, so WORK_MODE listeners already see the derived direction, track and
			// map modes.
			notifyConfigurationListener(WORK_MODE);
		}
	}
	
	public WorkMode getWorkMode() {
		return workMode;
	}

	public int getPixelSensitive() {
		return ViewConfiguration.getWindowTouchSlop() * 1;
	}

	// Tap tolerance is 1.5 times the window touch slop, truncated. A slop of 16 px gives 24 px.
	public int getTappedSensitive() {
		return (int)(ViewConfiguration.getWindowTouchSlop() * 1.5);
	}

	public int getMapTouchTolerance() {
		return 20;
	}

	public String getStoredMapLocations() {
		return storedMapLocations;
	}

	// Notifies only when the new location differs from the stored one by Objects.eq.
	public void setExtraStoredMapocation(MapLocationDef extraStoredMapLocation) {
        if (Objects.eq(extraStoredMapLocation, this.extraStoredMapLocation) == false) {
        	this.extraStoredMapLocation = extraStoredMapLocation;
            notifyConfigurationListener(EXTRA_STORED_MAP);
        }
	}
	
	public MapLocationDef getExtraStoredMapLocation() {
		return extraStoredMapLocation;
	}
	
	public String getStoredMapName() {
		return "OpenStreetMap";
	}
	
	public HintTypes getHintTypes() {

		return hintTypes;
	}

	public void setHintTypes(HintTypes hintTypes) {

		this.hintTypes = hintTypes;
	}

	public Map<Integer, HintStructure> getMap() {
		return map;
	}

	// Replaces the stored hints with the given map. Entries absent from it are dropped.
	public void save(Map<Integer, HintStructure> map) {
		
		this.map.clear();
		this.map.putAll(map);
	}

	// Updates the source map rather than this one. Each source hint gets the noMoreChecked flag of
	// the stored hint with the same id, and hints with no stored entry stay as they are.
	public void synch(Map<Integer, HintStructure> source) {

		for (HintStructure hs : source.values()) {

			HintStructure nhs = this.map.get(hs.getHintId());
			if (nhs != null) {
				hs.setNoMoreChecked(nhs.isNoMoreChecked());
			}
		}
	}

	@Attribute
	public boolean isShowCompass() {
		return showCompass;
	}

	@Attribute
	public void setShowCompass(boolean showCompass) {
		
		if (this.showCompass != showCompass) {
			this.showCompass = showCompass;
			notifyConfigurationListener(SHOW_COMPASS);
		}
	}

	@Attribute
	public int getCompassFluency() {
		
		return compassFluency;
	}
	
	// Fluency, sensitivity and compass frequency are stored without any notification. Readers must
	// poll the getters.
	@Attribute
	public void setCompassFluency(int compassFluency) {
		
		this.compassFluency = compassFluency;
	}
	
	@Attribute
	public int getCompassSensitive() {
		return compassSensitive;
	}

	@Attribute
	public void setCompassSensitive(int compassSensitive) {
		
		this.compassSensitive = compassSensitive;
	}
	
	@Attribute
	public int getCompassFrequency() {
		return compassFrequency;
	}

	@Attribute
	public void setCompassFrequency(int compassFrequency) {
		
		this.compassFrequency = compassFrequency;
	}
	
	public boolean isActiveGpsForConfig() {
		return activeGpsForConfig;
	}
	
	// Settings-screen path. ask=true makes setActiveGps fire REQUEST_GPS_ACTIVATE_ON_OS when the
	// OS GPS provider is off.
	public void setActiveGpsForConfig(boolean activeGpsForConfig) {
		setActiveGps(activeGpsForConfig,true);
	}
	
	@Element
	public boolean isActiveGps() {
		return activeGps;
	}

	@Element
	public void setActiveGps(boolean activeGps) {
		setActiveGps(activeGps, false);
	}
	
	// Acts only on a real change of activeGps. Without an active provider, the flag is forced to
	// false whatever was asked.
	public void setActiveGps(boolean activeGps, boolean ask) {
		
		if (this.activeGps != activeGps) {
			
			if (isGpsServiceProviderActivated() == false) {
				this.activeGps = false;
				if (ask) {
					fireAction(REQUEST_GPS_ACTIVATE_ON_OS);
				}
			} else {
				// With the provider on, the location is kept but its status is reset to
				// NO_SERVICE. An earlier ACTIVE status then produces no GPS_ACTIVATED event when
				// the status becomes ACTIVE again.
				this.activeGps = activeGps;
				setLocation(location,LocationStatus.NO_SERVICE);
			}

			notifyConfigurationListener(ACTIVE_GPS);
		}
		// Runs even when nothing changed, keeping the checkbox value equal to the real GPS state.
		activeGpsForConfig = this.activeGps;
	}

	@Element
	public void setShowGps(boolean showGps) {
		
		if (this.showGps != showGps) {
			this.showGps = showGps;
			notifyConfigurationListener(SHOW_GPS);
		}
	}

	@Element
	public boolean isShowGps() {
		return showGps;
	}

	@Attribute
	public int getGpsFrequency() {
		return gpsFrequency;
	}

	@Attribute
	public void setGpsFrequency(int gpsFrequency) {
		if (this.gpsFrequency != gpsFrequency) {
			this.gpsFrequency = gpsFrequency;
			notifyConfigurationListener(GPS_FREQUENCY);
		}
	}

	@Attribute
	public int getGpsDistanceSensity() {
		return gpsDistanceSensity;
	}

	@Attribute
	public void setGpsDistanceSensity(int gpsDistanceSensity) {
		
		if (gpsDistanceSensity != this.gpsDistanceSensity) {
			this.gpsDistanceSensity = gpsDistanceSensity;
			notifyConfigurationListener(GPS_DISTANCE);
		}
	}
	
	@Attribute
	public int getCloseDistance() {
		return closeDistance;
	}

	// Close distance, pointer angle and track angle are plain setters without notification, unlike
	// setFindInDistance.
	@Attribute
	public void setCloseDistance(int closeDistance) {
		this.closeDistance = closeDistance;
	}
	
	@Attribute
	public void setFindInDistance(int findInDistance) {
		
		if (this.findInDistance != findInDistance) {
			this.findInDistance = findInDistance;
			notifyConfigurationListener(FIND_IN_DISTANCE);
		}
	}
	
	@Attribute
	public int getFindInDistance() {
		return findInDistance;
	}

	@Attribute
	public int getTrackPointerAngle() {
		return trackPointerAngle;
	}

	@Attribute
	public void setTrackPointerAngle(int trackPointerAngle) {
		this.trackPointerAngle = trackPointerAngle;
	}

	@Attribute
	public boolean isShowTrackAngle() {
		return showTrackAngle;
	}

	@Attribute
	public void setShowTrackAngle(boolean showTrackAngle) {
		this.showTrackAngle = showTrackAngle;
	}

	public void setPointerTime(int pointerTime) {
		this.pointerTime = pointerTime;
	}
	
	public int getPointerTime() {
		return pointerTime;
	}

	@Attribute
	public DirectionMode getDirectionMode() {
		return directionMode;
	}
	
	@Attribute
	public void setDirectionMode(DirectionMode directionMode) {
		
		if (Objects.eq(directionMode, this.directionMode) == false) {
			this.directionMode = directionMode;
			notifyConfigurationListener(DIRECTION_MODE);
		}
	}
	
	@Attribute
	public TrackMode getTrackMode() {
		return trackMode;
	}

	@Attribute
	public void setTrackMode(TrackMode trackMode) {
		
		if (this.trackMode != trackMode) {
			this.trackMode = trackMode;
			notifyConfigurationListener(TRACK_MODE);
		}
	}
	
	
	@Element(required=false)
	public boolean isStopAnyMobileAccess() {
		return stopAnyMobileAccess;
	}

	@Element(required=false)
	public void setStopAnyMobileAccess(boolean stopAnyMobileAccess) {
		
		if (this.stopAnyMobileAccess != stopAnyMobileAccess) {
			this.stopAnyMobileAccess = stopAnyMobileAccess;
			notifyConfigurationListener(STOP_ANY_MOBILE_ACCESS);
		}
	}

	@Element(required = false)
	public boolean isAllowedOnlineMap() {
		return allowedOnlineMap;
	}

	@Element(required = false)
	public void setAllowedOnlineMap(boolean allowedOnlineMap) {
		if (this.allowedOnlineMap != allowedOnlineMap) {
			this.allowedOnlineMap = allowedOnlineMap;
			notifyConfigurationListener(ALLOWED_MAP_ONLINE);
		}
	}

	@Element(required = false)
	public boolean isAllowedNavigationProgram() {
		return allowedNavigationProgram;
	}

	@Element(required = false)
	public void setAllowedNavigationProgram(boolean allowedNavigationProgram) {
		if (this.allowedNavigationProgram != allowedNavigationProgram) {
			this.allowedNavigationProgram = allowedNavigationProgram;
			notifyConfigurationListener(ALLOWED_NAV_ONLINE);
		}
	}

	// Stored without notification. 0 and -1 carry the special meanings shown by
	// MobileDownloadSizeToString.
	@Element(required=false)
	public void setAllowedMobileSize(long allowedMobileSize) {
		this.allowedMobileSize = allowedMobileSize;
	}

	@Element(required=false)
	public long getAllowedMobileSize() {
		return allowedMobileSize;
	}

	public boolean isGeneralUpgradeQuestionAsked() {
		return generalUpgradeQuestionAsked;
	}

	public void setGeneralUpgradeQuestionAsked(boolean generalUpgradeQuestionAsked) {
		this.generalUpgradeQuestionAsked = generalUpgradeQuestionAsked;
	}

	
	@Element(required=false)
	public boolean isAllowUpgrade () {
		return allowUpgrade;
	}

	// Despite the parameter name, the value is stored directly as allowUpgrade. Listeners are
	// notified under the STOP_ANY_UPGRADE id.
	@Element(required=false)
	public void setAllowUpgrade(boolean stopUpgrade) {
		
		if (allowUpgrade != stopUpgrade) {
			this.allowUpgrade = stopUpgrade;
			notifyConfigurationListener(STOP_ANY_UPGRADE);
		}
	}
	
	@Element(required = false)
	public boolean isAllowMobileUpgrade() {
		return allowMobileUpgrade;
	}
	
	@Element(required=false)
	public void setAllowMobileUpgrade(boolean allowMobileUpgrade) {
		if (this.allowMobileUpgrade != allowMobileUpgrade) {
			this.allowMobileUpgrade = allowMobileUpgrade;
			notifyConfigurationListener(ALLOW_MOBILE_UPGRADE);
		}
	}
	
	@Element(required=false)
	public void setAllowedSilentMobileUpgradeSize(long allowedSilentMobileUpgradeSize) {
		this.allowedSilentMobileUpgradeSize = allowedSilentMobileUpgradeSize;
	}

	@Element(required=false)
	public long getAllowedSilentMobileUpgradeSize() {
		return allowedSilentMobileUpgradeSize;
	}

	// A separate SharedPreferences file holds the rolling daily upgrade byte count and the time of
	// the last increase.
	private final static String UPGRADE_LOGGER = "UPGRADE_LOGGER";
	private final static String UPGRADE_LOGGER_LAST_TIME = "UPGRADE_LOGGER_LAST_TIME";
	private final static String UPGRADE_LOGGER_LAST_SIZE = "UPGRADE_LOGGER_LAST_SIZE";
	
	// Returns bytes counted since the last increase. When more than 24 hours (86400000 ms) have
	// passed since the last increase, the stored sum is reset to 0 first.
	public long getDayUpgradeSum(Context context) {
		
		SharedPreferences prefs = context.getSharedPreferences(UPGRADE_LOGGER, Context.MODE_PRIVATE);
		
		long lastUpgradeTime = prefs.getLong(UPGRADE_LOGGER_LAST_TIME, 0);
		long dayUpgradeSize = prefs.getLong(UPGRADE_LOGGER_LAST_SIZE, 0);
		
		if (System.currentTimeMillis() - lastUpgradeTime > 24 * 60 * 60 * 1000) {
			prefs.edit().putLong(UPGRADE_LOGGER_LAST_SIZE, 0).commit();
			dayUpgradeSize = 0;
		}
		
		return dayUpgradeSize;
	}
	
	// Adds to the stored sum and stamps the current time. It does not apply the 24-hour reset
	// itself, so call getDayUpgradeSum first; each increase restarts the 24-hour window.
	public void increaseDayUpgradeSum(long size, Context context) {
		
		SharedPreferences prefs = context.getSharedPreferences(UPGRADE_LOGGER, Context.MODE_PRIVATE);
		long dayUpgradeSize = prefs.getLong(UPGRADE_LOGGER_LAST_SIZE, 0);
		prefs.edit().putLong(UPGRADE_LOGGER_LAST_TIME, System.currentTimeMillis()).commit();
		prefs.edit().putLong(UPGRADE_LOGGER_LAST_SIZE, dayUpgradeSize + size).commit();
	}
	
	// Loads common.conf through the superclass. On failure, runtime state and settings are reset
	// to defaults with hints shown. The steps after it run in every case.
	public synchronized boolean loadObjectFromFile() {
		
		boolean ret = super.loadObjectFromFile("common.conf");
		if (!ret) {
			
			setActivePlaceMode(null);
			setLocation(null,null);
			setActiveGps(true,false);
			setShowGps(false);
			setOnlineMapActive(false);
			setHintTypes(HintTypes.SHOW);
			
			setFactoryMode();
			setWorkMode(WorkMode.MAP);
		}

		// Deletes the old per-mode preference files each time. File.delete simply returns false
		// when a file is absent.
		removeLegacyApplicationPreferencesFiles();
		
		// A NOT_NOW choice lasts only one run. It becomes SHOW again on the next load.
		if (getHintTypes() == HintTypes.NOT_NOW) {
			setHintTypes(HintTypes.SHOW);
		}
		
		// AR mode is never restored at startup; the app starts in MAP instead. Route display and
		// program switch mode are also forced back to their defaults on every load.
		if (getWorkMode() == WorkMode.AR) {
			setWorkMode(WorkMode.MAP);
		}

		setRouteDisplayType(MTRouteDisplayType.FULL);
		setProgramSwitchMode(ProgramSwitchMode.AUTO);
		
		return ret;
	}

	private void removeLegacyApplicationPreferencesFiles() {

		File toDel = new File(DirUtils.APPLICATION_DIR + "/" + WorkMode.MAP.toString() + "preferences.conf");
		toDel.delete();

		toDel = new File(DirUtils.APPLICATION_DIR + "/" + WorkMode.RIDE.toString() + "preferences.conf");
		toDel.delete();
		toDel = new File(DirUtils.APPLICATION_DIR + "/" + "STAND" + "preferences.conf");
		toDel.delete();
		toDel = new File(DirUtils.APPLICATION_DIR + "/" + WorkMode.WALK.toString() + "preferences.conf");
		toDel.delete();
	}

	// Before writing, a tracked route equal to the active route is replaced by the active route
	// instance, so the saved route carries the live state.
	public synchronized boolean saveObjectToFile() {

		if (Objects.eq(trackedMobiRoute, activeRoute)) {
			setTrackedMobiRoute(activeRoute);
		}
		return super.saveObjectToFile("common.conf");
	}
	
	// Rule that always reports read-only.
	public static class PointReadOnly extends ReadOnlyRule<MobiTripContext> {
		
		@Override
		public boolean isReadOnly(MobiTripContext preferences) {
			return true;
		}
	}
	
	// Stores a WgsPoint as lon and lat attributes. The longitude is passed first to the WgsPoint
	// constructor, matching how it is written.
	public static class WgsPointConverter implements Converter<WgsPoint> {

		@Override
		public WgsPoint read(InputNode node) {

			WgsPoint p = null;

			// A missing attribute or unparsable number is logged and yields null instead of
			// throwing out of deserialization.
			try {
				double lon = Double.valueOf(node.getAttribute("lon").getValue());
				double lat = Double.valueOf(node.getAttribute("lat").getValue());
				p = new WgsPoint(lon, lat);

			} catch (Exception e) {
				MTLog.e(AppUtils.getTag(this), "Object deserialization failed", e);
				p = null;
			}

			return p;
		}

		@Override
		public void write(OutputNode node, WgsPoint mapCenter) {

			// A null point writes no attributes. Reading that node back fails and returns null.
			if (mapCenter != null) {

				double lat = mapCenter.getLat();
				double lon = mapCenter.getLon();

				node.setAttribute("lon", Double.toString(lon));
				node.setAttribute("lat", Double.toString(lat));
			}
		}
	}

	// Slider for compassFluency. It is given the bounds 1 and 15; both the field default 5 and the
	// factory value 2 lie within them.
	public static class CompassFluencySliderTransformator extends NaturalSliderTransformator {
		
		public CompassFluencySliderTransformator() {
			super(1, 15);
		}
	}
	
	public static class CompassFluencyToStringTransformator extends ToStringTransformator<Integer>{

		@Override
		public String toString(Integer input, Context context) {
			return "" + input;
		}
		
	}

	public static class CompassSensitiveToStringTransformator extends ToStringTransformator<Integer> {

		@Override
		public String toString(Integer input, Context context) {
			return input + " °";
		}
	}

	public static class CompassSensitiveSliderTransformator extends NaturalSliderTransformator {
		
		public CompassSensitiveSliderTransformator() {
			super(1, 6);
		}
	}
	
	// Maps milliseconds to a slider index: 100 ms steps below 1500, then 500 ms steps. Examples:
	// 1000 gives 1000 / 100 - 1 = 9, and 2000 gives (2000 - 1500) / 500 + 14 = 15.
	public static class CompassFrequencyToSliderTransformator extends Transformator<Integer, Integer> {

		@Override
		public Integer transform(Integer value) {
			
			return value < 1500 ?
					value / 100 - 1 :
					(value - 1500) / 500 + 14;
		}
	}
	
	/**
	 * 200 do 3000
	 * ms*/
	public static class CompassFrequencyTransformator extends DiscrectSliderTransformator<Integer> {
		
		/**
		 * Discrete steps from 200 to 3000 ms in steps of 200. The factory value 200 and the
		 * default 1000 are both steps.
		 */
		public CompassFrequencyTransformator() {
			super(new Integer[] {
					200, 400, 600, 800,
					1000, 1200, 1400, 1600, 1800,
					2000, 2200, 2400, 2600, 2800,
					3000
			});
		}
	}
	
	// Inverse of CompassFrequencyToSliderTransformator. Index 9 gives (9 + 1) * 100 = 1000, 14
	// gives 1500, and 15 gives (15 - 14) * 500 + 1500 = 2000.
	public static class CompassFrequencyFromSliderTransformator extends Transformator<Integer, Integer> {

		@Override
		public Integer transform(Integer from) {
			
			return from < 15 ?
				(from + 1) * 100 :
				(from - 14) * 500 + 1500;
		}
	}

	public static class TrackPointerAngleSliderTransformator extends NaturalSliderTransformator {
		
		public TrackPointerAngleSliderTransformator() {
			super(10, 260);
		}
	}

	// Slider position plus 10, the inverse of the ToSlider transformator. Position 150 gives an
	// angle of 160.
	public static class TrackPointerAngleFromSliderTransformator extends Transformator<Integer, Integer> {

		@Override
		public Integer transform(Integer from) {
			
			return from + 10;
		}
	}

	public static class TrackPointerAngleToSliderTransformator extends Transformator<Integer, Integer> {

		@Override
		public Integer transform(Integer value) {
			
			return value - 10;
		}
	}
	
	public static class TrackPointerAngleToStringTransformator extends ToStringTransformator<Integer> {

		@Override
		public String toString(Integer input, Context context) {
			
			return input + " degree";
		}
	}
	
	// Discrete GPS intervals in milliseconds, starting at MIN_GPS_FREQUENCY. The default 2000 is
	// one of the steps.
	public static class GpsFrequencySliderTransformator extends DiscrectSliderTransformator<Integer> {
		
		public GpsFrequencySliderTransformator() {
			super(new Integer[] {
					MIN_GPS_FREQUENCY, 1000,1200, 1400, 1800, 2000, 2500,
					3000, 3500, 4000, 4500, 5000, 5500, 6000, 8000, 10000, 15000, 20000,
			});
		}
	}
	
	public static class SizeSliderTransformator extends DiscrectSliderTransformator<Long> {
		
		public SizeSliderTransformator() {
			super(sizes);
		}
	}
	
	public static class CloseDistanceTransformator extends NaturalSliderTransformator {
		
		public CloseDistanceTransformator() {
			super(5,100);
		}
	}
	
	// Values above 1200 are shown in kilometres with one decimal in the default locale's format.
	// For example, 1500 gives "1.5 km" and 1200 gives "1200 m".
	public static class FindInDistanceToStringTransformator extends ToStringTransformator<Integer> {

		@Override
		public String toString(Integer input, Context context) {
			return input > 1200 ?
				String.format("%.1f km",(float) input / 1000) :
				input + " m";
		}
	}
	
	public static class CloseDistanceToStringTransformator extends ToStringTransformator<Integer> {

		@Override
		public String toString(Integer input, Context context) {
			return input + " m";
		}
	}
	
	// Values above 1000 ms are shown as seconds with one decimal. For example, 2000 gives "2.0 s",
	// while 1000 stays "1000 ms".
	public static class FrequencyToStringTransformator extends ToStringTransformator<Integer> {

		@Override
		public String toString(Integer input, Context context) {
			return input > 1000 ?
			String.format("%.1f s", (float) input / 1000) :
			input + " ms";
		}
	}
	
	// Discrete visibility distances in metres, from 20 to 200000. The factory value 500 and the
	// default 1000 are both steps.
	public static class FindInDistanceSliderTransformator extends DiscrectSliderTransformator<Integer> {
		public FindInDistanceSliderTransformator() {
			super(
				new Integer[] {
					20, 40, 60, 80, 100, 150,200,250,300,350,400,450,500,
					600,700,800,900,1000,1200,1400,1600,1800,
					2000,2200,2400,2600,2800,
					3000,3400,3800,4200,4600,
					5000,5500,
					6000,6500,7000,7500,8000,8500,
					9000,
					10000,15000,
					20000,25000,30000,35000,40000,45000,
					50000,
					60000,70000,
					80000,90000,
					100000,120000,140000,160000,180000,
					200000
				}
			);
		}
	}
	
	// Slider for gpsDistanceSensity, the minimum move in metres before setLocation keeps a fix. It
	// is given the bounds 2 and 20.
	public static class GpsDistanceSliderTransformator extends NaturalSliderTransformator {
		
		public GpsDistanceSliderTransformator() {
			super(2, 20);
		}
	}
	
	public static class GpsDistanceToStringTransformator extends ToStringTransformator<Integer> {

		@Override
		public String toString(Integer input, Context context) {
			return input + " m";
		}
	}

	// Makes the mobile-internet items read-only while all mobile access is stopped.
	public static class MobileInternetReadOnly extends ReadOnlyRule<MobiTripContext> {

		@Override
		public boolean isReadOnly(MobiTripContext mobiTripContext) {
			return mobiTripContext.isStopAnyMobileAccess();
		}
	}

	// Read-only while mobile access is stopped or mobile upgrades are not allowed.
	public static class AllowedSilentMobileUpgradeReadOnly extends ReadOnlyRule<MobiTripContext> {

		@Override
		public boolean isReadOnly(MobiTripContext mobiTripContext) {
			return mobiTripContext.stopAnyMobileAccess ||
					!mobiTripContext.isAllowMobileUpgrade() ||
					!mobiTripContext.isAllowMobileUpgrade();
		}
	}

	// Locks the mobile-upgrade checkbox while mobile access is stopped or upgrades are disabled.
	public static class UpgradeReadOnly extends ReadOnlyRule<MobiTripContext> {

		@Override
		public boolean isReadOnly(MobiTripContext mobiTripContext) {
			return mobiTripContext.stopAnyMobileAccess ||
					!mobiTripContext.isAllowUpgrade();
		}
	}

	// -1 shows the "never" string and 0 the "always" string. Any other byte count is shown as the
	// "above" string followed by the size formatted by AppUtils.getSizeStringFromBytes.
	public static class MobileDownloadSizeToString extends ToStringTransformator<Long> {

		@Override
		public String toString(Long input, Context context) {
			return input == -1 ?
					context.getString(R.string.choosen_preferences_allow_download_up_never) :
					input == 0 ?
						context.getString(R.string.choosen_preferences_allow_download_up_always) :
						context.getString(R.string.choosen_preferences_allow_download_up_above) + " " +
							AppUtils.getSizeStringFromBytes(input);
		}
	}

}
