/*
 * Resolves the app's data folder on external storage and publishes each file and folder path under
 * it as public static strings. init reads the storage root and a saved preference, picks the base
 * folder, then builds every derived path from that base and the private folder-name constants. It
 * must run before any of the mutable path fields are read, because until then they are null.
 * isInited reports whether it has run. The final constants hold file names, postfixes and
 * extensions that callers combine with these paths.
 */
package com.valralor.mobitrip.utils;

import android.content.Context;
import android.os.Environment;
import android.preference.PreferenceManager;

import com.valralor.mobitrip.programs.ProgramModeType;

import java.io.File;

public class DirUtils {

	/**
	 * init writes this last, and it is volatile, so a thread that reads true through isInited also
	 * sees every path field assigned before it.
	 */
	private static volatile boolean inited = false;
	
	/**
	 * Synchronized so two callers cannot interleave the assignments, and calling it again
	 * recomputes every path from the current storage root and preference. Example: with storage
	 * root /sdcard and no saved preference, APPLICATION_DIR becomes
	 * /sdcard/Android/data/com.valralor.mobitrip, unless /sdcard/mobiTrip exists.
	 */
	public static synchronized void init(Context context) {
		SDCARD_DIR = Environment.getExternalStorageDirectory().getAbsolutePath();
		// The default folder is always the namespace folder, whichever folder is chosen below.
		APPLICATION_DEFAULT_DIR = SDCARD_DIR + "/" + APPLICATION_ROOT + "/" + APPLICATION_NAMESPACE;

		// There are three candidates: the older folder directly under the storage root, the
		// namespace folder, and whatever path was saved in preferences.
		File legacyDir = new File(SDCARD_DIR + "/" + "mobiTrip");
		File currentDir = new File(SDCARD_DIR + "/" + APPLICATION_ROOT + "/" + APPLICATION_NAMESPACE);
		File customDir = null;
		
		// A missing key yields null, which is the first-run case handled in the else branch.
		String pathApplication = PreferenceManager.getDefaultSharedPreferences(context).getString("APPLICATION_DIR_PROPERTY_NAME", null);
		if(pathApplication != null) {
			customDir = new File(pathApplication);
		}
		else {
			// On first run the namespace path is stored with a synchronous commit, but customDir
			// stays null. So this call still chooses between the legacy and namespace folders, and
			// the saved value only counts on the next init, and then only if that folder exists.
			PreferenceManager.getDefaultSharedPreferences(context).edit().putString("APPLICATION_DIR_PROPERTY_NAME", currentDir.getAbsolutePath()).commit();
		}

		// The stored directory is used only when it exists; otherwise the legacy directory takes precedence.
		if (customDir != null && customDir.exists()) {
			APPLICATION_DIR = pathApplication;
		} else {
			if (legacyDir.exists()) {
				APPLICATION_DIR = SDCARD_DIR + "/" + "mobiTrip";
			} else if (currentDir.exists()) {
				// This branch and the next give the same namespace path, so a fresh install uses
				// it even though the folder may not exist yet; nothing here creates it.
				APPLICATION_DIR = SDCARD_DIR + "/" + APPLICATION_ROOT + "/"
						+ APPLICATION_NAMESPACE;
			} else {
				APPLICATION_DIR = SDCARD_DIR + "/" + APPLICATION_ROOT + "/"
						+ APPLICATION_NAMESPACE;
			}
		}

		// Every path from here on hangs off APPLICATION_DIR, so these assignments must stay after
		// the choice above.
		APPLICATION_ERROR_LOG = APPLICATION_DIR + "/" + ERROR_LOG;
		CACHE_PATH = APPLICATION_DIR + "/maps_lib_cache";
		CACHE_PATH_HTTP = CACHE_PATH + "/http_tile_openstreetmap_org";

		APPLICATION_TMP_DIR = APPLICATION_DIR + "/" + "tmp";
		APPLICATION_DOWNLOAD_DIR = APPLICATION_DIR + "/" + "downloads";

		APPLICATION_DATABASE_MODE_DIR = APPLICATION_DIR + "/" + "modes";
		APPLICATION_STORED_MAP_LOCATIONS = APPLICATION_DIR + "/"
				+ "storedMaps";
		// Unlike the other folder paths this one ends with a slash, as in
		// .../storedMaps/OpenStreetMap/, so callers can append a file name without a separator.
		DEFAULT_STORED_MAP_LOCATIONS = APPLICATION_STORED_MAP_LOCATIONS + "/"
				+ DEFAULT_STORED_MAP_NAME + "/";

		APPLICATION_POINTS_DIR = APPLICATION_DIR + "/" + POINTS_DIR;
		// MODE_MARK "__" serves as a folder name here. points/__ holds the route folder, and
		// points/__/__ holds the per-mode images, audio and private icons.
		APPLICATION_POINTS_DIR_LOCATED = APPLICATION_DIR + "/" + POINTS_DIR
				+ "/" + MODE_MARK;
		APPLICATION_POINTS_MODE_DIR_LOCATED = APPLICATION_POINTS_DIR_LOCATED + "/" + MODE_MARK;
		FULL_TAGS_DIR = APPLICATION_DIR + "/" +  POINTS_DIR + "/" + TAGS_DIR;
		APPLICATION_POINTS_AUDIO_DIR = APPLICATION_POINTS_DIR + "/" + AUDIO_DIR;
		APPLICATION_POINTS_IMAGES_DIR = APPLICATION_POINTS_DIR + "/"
				+ IMAGES_DIR;
		APPLICATION_POINTS_TXT_DIR = APPLICATION_POINTS_DIR + "/" + TXT_DIR;
		// The route folder is named after the numeric id of the ROUTE mode, so it sits at
		// points/__/<that id>, and the route images, text, audio and icons folders nest under it.
		APPLICATION_ROUTE_DIR = APPLICATION_POINTS_DIR_LOCATED
				+ "/" + ROUTES_DIR;
		APPLICATION_POINTS_IMAGES_DIR_LOCALED =  APPLICATION_POINTS_MODE_DIR_LOCATED + "/"
				+ IMAGES_DIR;
		APPLICATION_POINTS_AUDIO_DIR_LOCALED =  APPLICATION_POINTS_MODE_DIR_LOCATED
				+ "/" + AUDIO_DIR;
		APPLICATIONS_PRIVATE_ICONS_DIR_LOCALED = APPLICATION_POINTS_MODE_DIR_LOCATED
				+ "/" + PRIVATE_ICONS_DIR;
		APPLICATIONS_PRIVATE_ICONS_DIR = APPLICATION_POINTS_DIR + "/"
				+ PRIVATE_ICONS_DIR;
		APPLICATION_IMAGES_DIR_ROUTE = APPLICATION_ROUTE_DIR + "/"
				+ IMAGES_DIR;
		APPLICATION_TXT_DIR_ROUTE = APPLICATION_ROUTE_DIR + "/" + TXT_DIR;
		APPLICATION_AUDIO_DIR_ROUTE = APPLICATION_ROUTE_DIR + "/"
				+ AUDIO_DIR;
		APPLICATION_ICONS_DIR_ROUTE = APPLICATION_ROUTE_DIR + "/"
				+ ICONS_DIR;
		APPLICATION_POINTS_MOVIE_DIR = APPLICATION_POINTS_DIR + "/"
				+ MOVIE_DIR;
		APPLICATION_DISPLAYS_DIR = APPLICATION_POINTS_DIR + "/"
				+ "displays";
		APPLICATION_ICONS_DIR = APPLICATION_POINTS_DIR + "/" + ICONS_DIR;

		// Reassigns the same value the field is initialised with.
		APPLICATION_MAP_ASSET = "maps.zip";

		// Cache files and databases sit directly in APPLICATION_DIR; for example,
		// APPLICATION_DATABASE_MAIN becomes .../com.valralor.mobitrip/main.mgd.
		SERVER_CACHE_FILE = APPLICATION_DIR + "/" + "servercache.msc";
		MAPS_ASSIGEMENT_CACHE_FILE = APPLICATION_DIR + "/" + "mapsassgcache.msc";
		
		APPLICATION_DATABASE_MAIN = APPLICATION_DIR + "/" + APPLICATION_DATABASE_ASSET_MAIN;
		APPLICATION_DATABASE_DISPLAY = APPLICATION_DIR + "/" + "display.mgd";
		
		inited = true;
	}

	public static boolean isInited() {
		return inited;
	}

	/**
	 * Each field from here to SDCARD_DIR is filled only by init and is null before it runs.
	 */
	public static String APPLICATION_DIR;
	public static String APPLICATION_DATABASE_MAIN;
	public static String APPLICATION_DATABASE_DISPLAY;
	public static String APPLICATION_DATABASE_MODE_DIR;
	public static String APPLICATION_ICONS_DIR;
	public static String APPLICATION_DEFAULT_DIR;
	public static String APPLICATION_POINTS_DIR;
	public static String APPLICATION_ROUTE_DIR;
	public static String APPLICATION_POINTS_DIR_LOCATED;
	public static String APPLICATION_POINTS_MODE_DIR_LOCATED;
	public static String FULL_TAGS_DIR;
	public static String APPLICATION_POINTS_AUDIO_DIR;
	public static String APPLICATION_POINTS_IMAGES_DIR;
	public static String APPLICATION_POINTS_AUDIO_DIR_LOCALED;
	public static String APPLICATION_POINTS_IMAGES_DIR_LOCALED;
	public static String APPLICATION_POINTS_TXT_DIR;
	public static String APPLICATION_POINTS_MOVIE_DIR;
	public static String APPLICATION_DISPLAYS_DIR;
	public static String APPLICATION_ICONS_DIR_ROUTE;
	public static String APPLICATIONS_PRIVATE_ICONS_DIR_LOCALED;
	
	public static String APPLICATION_AUDIO_DIR_ROUTE;
	public static String APPLICATION_TXT_DIR_ROUTE;
	public static String APPLICATION_DOWNLOAD_DIR;
	public static String APPLICATION_STORED_MAP_LOCATIONS;
	public static String APPLICATIONS_PRIVATE_ICONS_DIR;
	public static String APPLICATION_TMP_DIR;
	public static String APPLICATION_IMAGES_DIR_ROUTE;
	/**
	 * This field also has an initializer, so unlike its neighbours it holds a value before init.
	 */
	public static String APPLICATION_MAP_ASSET = "maps.zip";
	public static String APPLICATION_ERROR_LOG;
	public static String SERVER_CACHE_FILE;
	public static String MAPS_ASSIGEMENT_CACHE_FILE;
	
	public static String CACHE_PATH;
	public static String CACHE_PATH_HTTP;
	public static String DEFAULT_STORED_MAP_LOCATIONS;
	
	
	public static String SDCARD_DIR;
	private static final String TAGS_DIR = "tags";
	
	public static final String TAGS_FILE_NAME = "tags.pdi";
	public static final String TAGS_EXTENSION = "tag";
	public static final String TAGS_PICTURE_EXTENSION = "tpg";
	public static final String TMP_TAGS_POSTFIX = "_tmp";
	
	
	/**
	 * The audio and text folder names are the same strings as POINTS_AUDIO_EXTENSION and
	 * TXT_EXTENSION.
	 */
	private static final String AUDIO_DIR = "dgz";
	private static final String IMAGES_DIR = "images";
	private static final String MOVIE_DIR = "movies";
	private static final String TXT_DIR = "tgz";
	private static final String ICONS_DIR = "icons";
	/**
	 * Computed from ProgramModeType when this class is loaded, so it is not a compile-time
	 * constant.
	 */
	private static final String ROUTES_DIR = Integer.toString(ProgramModeType.ROUTE.getId());
	private static final String POINTS_DIR = "points";
	private static final String PRIVATE_ICONS_DIR = "privateIcons";
	
	/**
	 * Not final. init reads ROOT and NAMESPACE on every call, so changing them before init changes
	 * every derived path.
	 */
	public static String APPLICATION_ROOT = "Android/data";
	public static String APPLICATION_NAMESPACE = "com.valralor.mobitrip";
	public static final String APPLICATION_MICROLOG_PROPERTIES = "microlog.properties";
	public static final String APPLICATION_DATABASE_ASSET_MAIN = "main.mgd";
	public static final String PREFERENCES_CONF_FILE = "preferences.conf";
	
	public static final String POLYGONS_FILE_NAME = "polygons.pdi";
	public static final String PACKAGE_DETAIL_FILE_NAME = "details.pdi";
	public static final String COMMERCIAL_DETAIL_FILE_NAME = "com_details.pdi";
	public static final String PACKAGE_DATABASE_FILE_NAME = "data.mgd";
	public static final String ERROR_LOG = "error.log";
	public static final String PROGRAM_CONF_FILE = "common.conf";
	public static final String MODE_MARK = "__";
	public static final String APPLICATION_DATABASE_MODE_POSTFIX = ".mgd";
	public static final String DEL_PNG_REMOVE_FILE_NAME = "png_remove.pdi";
	public static final String DEL_TGZ_REMOVE_FILE_NAME = "tgz_remove.pdi";
	public static final String DEL_TGZW_REMOVE_FILE_NAME = "tgzw_remove.pdi";
	/**
	 * Removal-list names follow the pattern <extension>_remove.pdi, matching extensions declared
	 * below such as dgz and dgzw.
	 */
	public static final String DEL_DGZ_REMOVE_FILE_NAME = "dgz_remove.pdi";
	public static final String DEL_DGZW_REMOVE_FILE_NAME = "dgzw_remove.pdi";
	public static final String DEL_ROUTES_REMOVE_FILE_NAME = "rdi_remove.pdi";
	public static final String DEL_PLACES_REMOVE_FILE_NAME = "places_remove.pdi";
	public static final String DEL_DATA_REMOVE_FILE_NAME = "data_remove.pdi";
	public static final String DEL_GROUPS_REMOVE_FILE_NAME = "groups_remove.pdi";
	public static final String DEL_ROUTE_TYPES_REMOVE_FILE_NAME = "routetypes_remove.pdi";
	public static final String DEL_IGZ_REMOVE_FILE_NAME = "igz_remove.pdi";
	public static final String DEL_IGZR_REMOVE_FILE_NAME = "igzr_remove.pdi";
	public static final String DEL_FGZ_REMOVE_FILE_NAME = "fgz_remove.pdi";
	public static final String DEL_TGZR_REMOVE_FILE_NAME = "tgzr_remove.pdi";
	public static final String DEL_DGZR_REMOVE_FILE_NAME = "dgzr_remove.pdi";
	public static final String DEL_OGZ_REMOVE_FILE_NAME = "ogz_remove.pdi";
	public static final String DEL_OGZR_REMOVE_FILE_NAME = "ogzr_remove.pdi";
	public static final String DELTA_FILE_NAME = "delta.pdi";
	/**
	 * Waypoint variants append w and route variants append r to the base extension; for text these
	 * are tgz, tgzw and tgzr.
	 */
	public static final String AUDIO_EXTENSION_WAYPOINT = "dgzw";
	public static final String TXT_EXTENSION_WAYPOINT = "tgzw";
	public static final String AUDIO_EXTENSION_ROUTE = "dgzr";
	public static final String TXT_EXTENSION_ROUTE = "tgzr";
	public static final String IMAGES_EXTENSION_ROUTE = "ogzr";
	public static final String ICONS_EXTENSION = "igz";
	public static final String ICONS_EXTENSION_ROUTE = "igzr";
	public static final String ICONS_EXTENSION_MAP_LOCACTION = "mgzr";
	public static final String ICONS_EXTENSION_ROUTE_TYPE = "igzrt";
	public static final String ICONS_EXTENSION_MODE = "igzm";
	public static final String IMAGES_EXTENSION = "ogz";
	public static final String IMAGES_EXTENSION_LOCALED = "ogzl";
	public static final String TXT_EXTENSION = "tgz";
	public static final String TXT_EXTENSION_LOCALED = "tgzl";
	public static final String POINTS_AUDIO_EXTENSION = "dgz";
	public static final String MOVIE_EXTENSION = "fgz";
	public static final String PRIVATE_ICONS_PREFIX = "p";
	public static final String COM_TXT_EXTENSION = "tcz";
	public static final String COM_IMAGES_EXTENSION = "ocz";
	public static final String COM_ICONS_EXTENSION = "icz";
	public static final String ROUTES_FILE_NAME = "route.rdi";
	public static final String PLACES_TYPES_FILE_NAME = "places.pdi";
	public static final String PLACES_CONF_FILE = "places.conf";
	public static final String ROUTE_TYPES_FILE_NAME = "routetypes.pdi";
	public static final String GROUPS_TYPES_FILE_NAME = "groups.pdi";
	public static final String PLACES_DETAILS_FILE_NAME = "data.pdi";
	public static final String PICTURE_DESCRIPTION_FILE_NAME = "picturedescription.pdi";
	public static final String TEMP_FILE_POSTFIX = "_tmp";
	public static final String POSTPOND_FILE_POSTFIX = "_postponed";
	public static final String LOADING_FILE_POSTFIX = "_loading";
	public static final String READY_FILE_POSTFIX = "_ready";
	public static final String MAP_PACKAGE_EXTENSION = "mgz";
	public static final String MAP_TILE_EXTENSION = "mgm";
	public static final String MAP_CONFIG_FILE = "cache.conf";
	public static final String MAP_DETAIL_FILE_NAME = "map_details.pdi";
	public static final String DATA_PACKAGE_INSTALL_EXTENSION = "agz";
	public static final String DATA_PACKAGE_COMMERCIAL_EXTENSION = "cgz";
	public static final String DATA_PACKAGE_UPGRADE_EXTENSION = "ugz";
	public static final String DATA_PACKET_TYPE_DEF_EXTENSION = "pmdt";
	public static final String DATA_PACKET_TYPE_DEF_ICON_EXTENSION = "phgz";
	/**
	 * Evaluates to type.pmdt.
	 */
	public static final String DATA_PACKET_TYPE_DEF = "type." + DATA_PACKET_TYPE_DEF_EXTENSION;
	/**
	 * Appended to a database file name, this matches the rollback journal file SQLite keeps beside
	 * a database.
	 */
	public static final String JURNAL_EXTENSION = "-journal";
	public static final String IMAGES_FULL_EXTENSION = "fogz";
	public static final String IMAGES_FULL_EXTENSION_ROUTE = "fogzr";
	public static final String COMMERCIAL_DATA_FILE_NAME = "com_data.pdi";
	public static final String APPLICATION_DATABASE_ASSET_ROUTE = "routes.mgd";
	public static final String APPLICATION_DATABASE_ASSET_MODE = "mode.mgd";
	public static final String APPLICATION_DATABASE_ASSET_ADDRESSES = "addresses.mgd";
	public static final String APPLICATION_SQL_DATABASE_ASSET_ADDRESSES = "addressesDB.mgd";
	public static final String DEFAULT_STORED_MAP_NAME = "OpenStreetMap";


	public static final String ROUTE_DATABASE_FILE_NAME = "routes.mgd";
	public static final  String TERM_OF_USE_URL_STRING = "file:///android_asset/regulations.htm";
}
