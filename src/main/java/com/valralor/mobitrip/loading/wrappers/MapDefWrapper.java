/*
 * Wraps a MapDef as a list entry for the map download screen, supplying its title, status text and
 * an icon whose overlay follows the loading state. It also holds static helpers that relate,
 * deduplicate, sort and pick maps for download. init must run with a Context before status text or
 * state icons are built, since it fills the shared static labels and marks. checkRelation
 * classifies two maps by place id prefix, light postfix and version, and getMapsToLoad and
 * getUnloadedMapsToLoad use it to drop redundant maps. Only mapDef survives serialization; icons
 * and flags are transient, so they are rebuilt or reset to false.
 */
package com.valralor.mobitrip.loading.wrappers;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Pair;

import com.valralor.mobitrip.R;
import com.valralor.mobitrip.commons.map.MapDef;
import com.valralor.mobitrip.commons.packet.DataPacketDef;
import com.valralor.mobitrip.commons.packet.DataPacketList;
import com.valralor.mobitrip.programs.Program;
import com.valralor.mobitrip.programs.ProgramModesManager;
import com.valralor.mobitrip.programs.SimpleProgramMode;
import com.valralor.mobitrip.ui.UIActionNoRightPanel;
import com.valralor.mobitrip.ui.UiUtils;
import com.valralor.mobitrip.ui.controls.DownloadCheckerListView;
import com.valralor.mobitrip.utils.Action;
import com.valralor.mobitrip.utils.AppUtils;
import com.valralor.mobitrip.utils.Language;
import com.valralor.mobitrip.utils.VersionComparator;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class MapDefWrapper extends UIActionNoRightPanel implements Serializable {

	/**
	 * Matched against the lower-cased place id, so "Rome_LIGHT" counts as light; the postfix
	 * itself must stay lower case for any match to happen.
	 */
	public static transient String LIGHT_POSTFIX = "_light";

	private static final long serialVersionUID = 8005923155218304572L;

	private MapDef mapDef;
	/**
	 * Main icon with the small map overlay; null until it is built from the constructor argument
	 * or lazily by getUnchangedMainIcon.
	 */
	private transient Drawable drawable;

	/**
	 * Static labels and marks are shared by every instance and are set only by init.
	 */
	private transient static String versionLabel;
	private transient static String lightString;
	private transient static String fullString;
	private transient static String sizeLabel;
	private transient boolean loaded;
	private transient boolean loading;
	private transient Action action;
	private transient static Drawable downloadedMark;
	private transient static Drawable downloadingMark;
	private transient static Drawable mapSmall;
	private transient static Drawable defaultMap;

	private transient Drawable orginal;

	/**
	 * State icons are built once from the main icon and cached, so a later change to drawable does
	 * not reach them.
	 */
	private transient Drawable downloadingIcon;
	private transient Drawable downloadedIcon;

	public MapDefWrapper(MapDef mapDef, Drawable mainDrawable, boolean loading,
			boolean loaded, Context context) {
		super();
		this.mapDef = mapDef;
		if (mainDrawable != null) {
			// The supplied icon gets the same small map overlay that getUnchangedMainIcon adds to
			// icons loaded from file.
			this.drawable = UiUtils.mergeTransitionDrawables(mainDrawable,
					context.getResources().getDrawable(
							R.drawable.modemapsmall));
		}
		this.loading = loading;
		this.loaded = loaded;
	}

	public static void init(Context context) {
		// Drawables are loaded only on the first call, but the four strings below are re-read on
		// every call.
		if (downloadedMark == null) {
			downloadedMark = context.getResources().getDrawable(
					R.drawable.downloaded);
		}
		if (downloadingMark == null) {
			downloadingMark = context.getResources().getDrawable(
					R.drawable.download3);
		}
		if (mapSmall == null) {
			mapSmall = context.getResources().getDrawable(R.drawable.modemapsmall);
		}
		if (defaultMap == null) {
			defaultMap = context.getResources().getDrawable(R.drawable.map);
		}
		versionLabel = context.getString(R.string.version) + ": ";
		sizeLabel = context.getString(R.string.size) + ": ";
		lightString = context.getString(R.string.package_download_all_light);
		fullString = context.getString(R.string.package_download_all_full);
	}

	// //////////////////////CONSTRUCTORS
	public MapDefWrapper(MapDef mapDef, Context context) {
		this(mapDef, null, false, false, context);
	}

	public MapDefWrapper(MapDef mapDef, Drawable mainDrawable, Context context) {
		this(mapDef, mainDrawable, false, false, context);
	}

	// //////////////////////METHOD
	public void setAction(Action action) {
		this.action = action;
	}

	@Override
	public Action getAction() {
		return action;
	}

	@Override
	public String getTitle() {
		return mapDef.getMapName();
	}

	public String getShortDescription() {
		return mapDef.getDescription();
	}

	@Override
	public String getStatusDescription() {

		String size = "";
		// A size of zero or less leaves the size part empty; before init has run, the labels are
		// null and concatenate as "null".
		if (mapDef.getMapFileSize() > 0) {
			size = ", " + sizeLabel
					+ AppUtils.getSizeStringFromBytes(mapDef.getMapFileSize());
		}

		// The first line names the package kind, light or full; the second holds the version and
		// the optional size.
		String ret = (mapDef.getPlaceId().toLowerCase().endsWith(LIGHT_POSTFIX) ? lightString
				: fullString);
		ret += "\n";

		ret += versionLabel + mapDef.getVersion() + size;
		return ret;
	}

	public void setLoaded(boolean loaded) {
		this.loaded = loaded;
	}

	public boolean isLoaded() {
		return loaded;
	}

	public boolean isLoading() {
		return loading;
	}

	public LoadingState getLoadingState() {
		// Loading takes precedence over loaded, so a wrapper flagged both reports LOADING.
		return loading ? LoadingState.LOADING : loaded ? LoadingState.LOADED
				: LoadingState.UNLOADED;
	}

	private Drawable getIcon() {
		// UNLOADED shows the plain main icon; the other two states add a downloaded or downloading
		// mark on top of it.
		switch (getLoadingState()) {
		case LOADED:
			if (downloadedIcon == null) {
				downloadedIcon = UiUtils.mergeTransitionDrawables(
						getUnchangedMainIcon(),
						(BitmapDrawable) downloadedMark);
			}
			return downloadedIcon;
		case LOADING:
			if (downloadingIcon == null) {
				downloadingIcon = UiUtils.mergeTransitionDrawables(
						getUnchangedMainIcon(),
						(BitmapDrawable) downloadingMark);
			}
			return downloadingIcon;
		default:
			return getUnchangedMainIcon();
		}
	}

	public void setLoading(boolean loading) {
		this.loading = loading;
	}

	@Override
	public Drawable getMainIcon() {
		return getIcon();
	}

	public Drawable getOrginalIcon() {
		// Loads the same image file as getUnchangedMainIcon but with no overlay or fallback, so it
		// can stay null and is then retried on each call.
		if (orginal == null) {
			orginal = UiUtils.getDrawableFromFile(Program.getImageFile(
					getMapDef().getPlaceId(),
					Language.getByStringId(getMapDef().getLngId()).getId(),
					getMapDef().getIconFileName()), true);
		}
		return orginal;
	}

	public Drawable getUnchangedMainIcon() {
		if (drawable == null) {
			// The image path is built from the place id, the language resolved from the map's
			// language id, and the icon file name.
			drawable = UiUtils.getDrawableFromFile(Program.getImageFile(
					getMapDef().getPlaceId(),
					Language.getByStringId(getMapDef().getLngId()).getId(),
					getMapDef().getIconFileName()), true);
			// When no drawable is obtained from the file, the shared default map drawable is used
			// and cached instead.
			if (drawable != null) {
				drawable = UiUtils.mergeTransitionDrawables(drawable, mapSmall);
			} else {
				drawable = defaultMap;
			}
		}
		return drawable;
	}

	@Override
	public List<Drawable> getSmallIcons() {
		return new ArrayList<Drawable>();
	}

	public MapDef getMapDef() {
		return mapDef;
	}

	/**
	 * Reduces checkRelation's result to SAME, HIGHER, LOWER or DIFFERENT, dropping the version
	 * direction.
	 */
	public static SimpleDataRelation checkSimpleRelation(MapDefWrapper mdw1,
			MapDefWrapper mdw2) {
		return SimpleDataRelation.getSimpleRelation(checkRelation(mdw1, mdw2));
	}

	public static FullDataRelation checkRelation(MapDefWrapper mdw1,
			MapDefWrapper mdw2) {
		FullDataRelation relation;
		// Two null wrappers or two null map defs count as SAME; a null against a non-null counts
		// as DIFFERENT.
		if (mdw1 == null && mdw2 == null) {
			relation = FullDataRelation.SAME;
		} else if ((mdw1 == null && mdw2 != null)
				|| (mdw1 != null && mdw2 == null)) {
			relation = FullDataRelation.DIFFERENT;
		} else {
			if (mdw1.getMapDef() == null && mdw2.getMapDef() == null) {
				relation = FullDataRelation.SAME;
			} else if ((mdw1.getMapDef() == null && mdw2.getMapDef() != null)
					|| (mdw1.getMapDef() != null && mdw2.getMapDef() == null)) {
				relation = FullDataRelation.DIFFERENT;
			} else {
				MapDef dp1 = mdw1.getMapDef();
				MapDef dp2 = mdw2.getMapDef();

				// The version state is computed once; it decides SAME only together with equal
				// ids, and otherwise refines the LOWER and HIGHER cases.
				VersionComparator.VersionCompareState state = VersionComparator.compareVersion(
								dp1.getVersion(), dp2.getVersion());
				if (state == VersionComparator.VersionCompareState.SAME
						&& dp1.getPlaceId().equals(dp2.getPlaceId())) {
					relation = FullDataRelation.SAME;
				} else if (dp1.getPlaceId().startsWith(dp2.getPlaceId())
						&& !dp1.getPlaceId().toLowerCase()
								.endsWith(LIGHT_POSTFIX)) {

					// Reached when mdw1's id starts with mdw2's and mdw1 is not light, which also
					// covers equal non-light ids with differing versions, e.g. "rome" against
					// another "rome" version.
					switch (state) {
					case OLDER:
						relation = FullDataRelation.LOWER_OLDER;
						break;
					case NEWER:
						relation = FullDataRelation.LOWER_NEWER;
						break;
					default:
						relation = FullDataRelation.LOWER;
						break;
					}
				} else if (dp2.getPlaceId().startsWith(dp1.getPlaceId())
						&& !dp2.getPlaceId().toLowerCase()
								.endsWith(LIGHT_POSTFIX)) {
					// Mirror case: mdw2's id extends mdw1's and mdw2 is not light.
					switch (state) {
					case OLDER:
						relation = FullDataRelation.HIGHER_OLDER;
						break;
					case NEWER:
						relation = FullDataRelation.HIGHER_NEWER;
						break;
					default:
						relation = FullDataRelation.HIGHER;
						break;
					}
				} else {
					// "rome_light" against "rome" gives LIGHT_VERSION, "rome" against "rome_light"
					// gives HEAVIER_VERSION, and ids with no prefix link give DIFFERENT.
					relation = dp1.getPlaceId().startsWith(dp2.getPlaceId())
							&& dp1.getPlaceId().toLowerCase()
									.endsWith(LIGHT_POSTFIX) ? FullDataRelation.LIGHT_VERSION
							: dp2.getPlaceId().startsWith(dp1.getPlaceId())
									&& dp2.getPlaceId().toLowerCase()
											.endsWith(LIGHT_POSTFIX) ? FullDataRelation.HEAVIER_VERSION
									: FullDataRelation.DIFFERENT;
				}
			}
		}
		return relation;

	}

	public static List<MapDefWrapper> getUnloadedMapsToLoad(
			List<MapDefWrapper> mapList, boolean lightOnly) {
		List<MapDefWrapper> ret = new ArrayList<MapDefWrapper>();
		List<MapDefWrapper> unloaded;
		// In light-only mode the candidates are filtered before pruning, so a full map cannot
		// evict its light counterpart through HEAVIER_VERSION.
		if (lightOnly) {
			List<MapDefWrapper> lightList = new ArrayList<MapDefWrapper>();
			for (MapDefWrapper mapDefWrapper : mapList) {
				if (mapDefWrapper.getMapDef().getPlaceId().toLowerCase()
						.endsWith(LIGHT_POSTFIX)) {
					lightList.add(mapDefWrapper);
				}
			}
			// Passing no view makes every map count as checked.
			unloaded = getMapsToLoad(lightList, null);
		} else {
			unloaded = getMapsToLoad(mapList, null);
		}
		// After pruning, maps already loaded or still loading are dropped.
		for (MapDefWrapper mapDefWrapper : unloaded) {
			if ((!mapDefWrapper.isLoaded() && !mapDefWrapper.isLoading())
					&& (!lightOnly || mapDefWrapper.getMapDef().getPlaceId()
							.toLowerCase().endsWith(LIGHT_POSTFIX))) {
				ret.add(mapDefWrapper);
			}
		}
		return ret;
	}

	public static List<MapDef> getUniqueMaps(DataPacketList dataPacketList) {
		List<MapDef> toLoad = new ArrayList<MapDef>();
		// PLACES
		for (DataPacketDef dataPacketDef : dataPacketList.getDataPackets()) {
			// Keeps the first MapDef for each distinct place id and version pair, in packet order;
			// the linear scan makes this quadratic in the packet count.
			MapDef mapDef = dataPacketList.getMapDef(dataPacketDef);
			boolean founded = false;
			for (MapDef tmpMapDef : toLoad) {
				if (mapDef.getPlaceId().equals(tmpMapDef.getPlaceId())
						&& mapDef.getVersion().equals(tmpMapDef.getVersion())) {
					founded = true;
					break;
				}
			}
			if (!founded) {
				toLoad.add(mapDef);
			}
		}
		return toLoad;
	}

	public static List<MapDefWrapper> getUniqueMaps(
			Map<Integer, List<Pair<DataPacketDefWrapper, MapDefWrapper>>> map) {
		// Collects the MapDefWrapper from each pair, then deduplicates and sorts them through the
		// list overload.
		List<MapDefWrapper> ret = new ArrayList<MapDefWrapper>();
		for (List<Pair<DataPacketDefWrapper, MapDefWrapper>> list : map
				.values()) {
			for (Pair<DataPacketDefWrapper, MapDefWrapper> pair : list) {
				ret.add(pair.second);
			}
		}
		return getUniqueMaps(ret);
	}

	public static List<MapDefWrapper> getUniqueMaps(List<MapDefWrapper> mapList) {
		List<MapDefWrapper> toLoad = new ArrayList<MapDefWrapper>();
		// PLACES
		for (int i = 0; i < mapList.size(); i++) {
			boolean founded = false;
			for (MapDefWrapper mapDefWrappers : toLoad) {
				if (mapList.get(i).getMapDef().getPlaceId()
						.equals(mapDefWrappers.getMapDef().getPlaceId())
						&& mapList
								.get(i)
								.getMapDef()
								.getVersion()
								.equals(mapDefWrappers.getMapDef().getVersion())) {
					founded = true;
					break;
				}
			}
			if (!founded) {
				toLoad.add(mapList.get(i));
			}
		}
		Collections.sort(toLoad, new MapDefComparator());
		return toLoad;
	}

	public static List<MapDefWrapper> sortMaps(List<MapDefWrapper> mapList,
			ProgramModesManager programModesManager) {
		// Without a manager the loaded flags are left as they are; otherwise a SAME or OLDER
		// result from compareWithLocalMapVersion sets loaded and any other result clears it.
		if (programModesManager != null) {
			for (MapDefWrapper mapDefWrapper : mapList) {
				VersionComparator.VersionCompareState compareState = programModesManager
						.compareWithLocalMapVersion(mapDefWrapper.getMapDef());
				if (compareState == VersionComparator.VersionCompareState.SAME
						|| compareState == VersionComparator.VersionCompareState.OLDER) {
					mapDefWrapper.setLoaded(true);
				} else {
					mapDefWrapper.setLoaded(false);
				}
			}
		}
		// Sorts the given list in place and returns that same list.
		Collections.sort(mapList, new MapDefComparator());
		return mapList;
	}

	public static boolean isMissingMap(
			Map<Integer, List<Pair<DataPacketDefWrapper, MapDefWrapper>>> map) {
		// Returns on the first unloaded map; an empty map yields false.
		for (List<Pair<DataPacketDefWrapper, MapDefWrapper>> list : map
				.values()) {
			for (Pair<DataPacketDefWrapper, MapDefWrapper> pair : list) {
				if (!pair.second.isLoaded()) {
					return true;
				}
			}
		}
		return false;
	}

	public static List<MapDefWrapper> getMaps(
			List<Pair<DataPacketDefWrapper, MapDefWrapper>> list) {
		List<MapDefWrapper> ret = new ArrayList<MapDefWrapper>();
		// A null list yields an empty list rather than null.
		if (list != null) {
			for (Pair<DataPacketDefWrapper, MapDefWrapper> pair : list) {
				ret.add(pair.second);
			}
		}
		return ret;
	}

	public static List<MapDef> findUpgradedMaps(
			List<SimpleProgramMode> lastNotifiedList,
			DataPacketList newDataPacketListType,
			ProgramModesManager programModesManager) {
		List<MapDef> retList = new ArrayList<MapDef>();
		// A null new packet list yields an empty result.
		if (newDataPacketListType != null) {
			// PLACES
			for (MapDef mapDef : getUniqueMaps(newDataPacketListType)) {
				boolean newType = true;
				// A map whose program mode already appears in the notified list is skipped; a null
				// list treats every map as new.
				if (lastNotifiedList != null) {
					for (SimpleProgramMode simpleProgramMode : lastNotifiedList) {
						if (simpleProgramMode.equals(SimpleProgramMode
								.getSimpleProgramMode(mapDef))) {
							newType = false;
							break;
						}
					}
				}
				if (newType) {
					// Only maps for which the flat local comparison reports NEWER are returned;
					// the manager must be non-null once any map reaches this point.
					VersionComparator.VersionCompareState compareState = programModesManager
							.compareWithFlatLocalMapVersion(mapDef);
					if (compareState == VersionComparator.VersionCompareState.NEWER) {
						retList.add(mapDef);
					}
				}
			}
		}
		return retList;
	}

	// Drops already chosen maps that the current one supersedes and skips
	// the current one if a related map is already chosen.
	public static List<MapDefWrapper> getMapsToLoad(
			List<MapDefWrapper> mapList, DownloadCheckerListView conView) {
		// toLoad is scanned backwards so that removing index j does not shift entries still to be
		// visited.
		List<MapDefWrapper> toLoad = new ArrayList<MapDefWrapper>();
		for (int i = 0; i < mapList.size(); i++) {
			if (conView == null || conView.isCheck(i)) {
				boolean founded = false;

				for (int j = toLoad.size() - 1; j >= 0; j--) {
					FullDataRelation relation = checkRelation(mapList.get(i),
							toLoad.get(j));
					// The current map supersedes a chosen one that it relates to as HIGHER or
					// HEAVIER_VERSION, e.g. "rome" drops an earlier "rome_light"; any other
					// non-DIFFERENT relation marks the current map as already covered.
					if (relation == FullDataRelation.HIGHER
							|| relation == FullDataRelation.HIGHER_NEWER
							|| relation == FullDataRelation.NEWER
							|| relation == FullDataRelation.HEAVIER_VERSION) {
						toLoad.remove(j);
					} else if (relation != FullDataRelation.DIFFERENT) {
						founded = true;
					}
				}

				// With "rome_light" checked before "rome", the result is just "rome"; in the
				// reverse order it is also "rome", because "rome_light" relates to it as
				// LIGHT_VERSION and is skipped.
				if (!founded) {
					toLoad.add(mapList.get(i));
				}
			}
		}
		return toLoad;
	}

	@Override
	public String toString() {
		// The text comes entirely from the wrapped MapDef.
		return mapDef.toString();
	}
}
