/*
 * Wraps a downloadable data packet definition as a list entry with an icon, title, status text and
 * action, and tracks whether it is loaded or loading. Static helpers pair packets with map
 * wrappers, compare packets by place id, packet type and version, and reduce lists to what still
 * needs downloading. organizeDataPackets sorts the pairs, groups them by main program id and
 * packet type, drops superseded versions, and refreshes the loaded and loading flags from the
 * program modes manager and the packets currently loading. init must run before icons or status
 * text are built, since they read static resources it sets.
 */
package com.valralor.mobitrip.loading.wrappers;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.Pair;

import com.bugsense.trace.BugSenseHandler;
import com.valralor.mobitrip.MTLog;
import com.valralor.mobitrip.MobiTripException;
import com.valralor.mobitrip.R;
import com.valralor.mobitrip.commons.map.MapDef;
import com.valralor.mobitrip.commons.packet.DataPacketDef;
import com.valralor.mobitrip.commons.packet.DataPacketList;
import com.valralor.mobitrip.commons.packet.DiffPacketDef;
import com.valralor.mobitrip.commons.packet.PacketDef;
import com.valralor.mobitrip.places.comparators.DataPacekDefComparator;
import com.valralor.mobitrip.preferences.MobiTripContext;
import com.valralor.mobitrip.programs.Program;
import com.valralor.mobitrip.programs.ProgramModeType;
import com.valralor.mobitrip.programs.ProgramModesManager;
import com.valralor.mobitrip.programs.ProgramType;
import com.valralor.mobitrip.programs.SimpleProgramMode;
import com.valralor.mobitrip.ui.UIActionNoRightPanel;
import com.valralor.mobitrip.ui.UiUtils;
import com.valralor.mobitrip.ui.controls.DownloadCheckerListView;
import com.valralor.mobitrip.utils.Action;
import com.valralor.mobitrip.utils.AppUtils;
import com.valralor.mobitrip.utils.Language;
import com.valralor.mobitrip.utils.VersionComparator;
import com.valralor.mobitrip.utils.VersionComparator.VersionCompareState;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One entry in a packet list; equality and hash code come only from the wrapped definition, so
 * list lookups and removals match wrappers that share an equal definition.
 */
public class DataPacketDefWrapper extends UIActionNoRightPanel
		implements Serializable {
	private static final long serialVersionUID = -5397501880729919985L;
	/**
	 * Only this field survives serialization; icons, the action and both flags are transient and
	 * come back as null or false.
	 */
	private DataPacketDef dataPacketDef;
	/**
	 * Set through the constructor or setMainIcon, or loaded lazily from the packet's icon file by
	 * getUnchangedMainIcon.
	 */
	private transient Drawable mainIcon;
	private transient Drawable smallIcon;
	private transient Action action;
	/**
	 * Checked after loading by getLoadingState, so a packet that is both loading and loaded shows
	 * as loading.
	 */
	private transient boolean loaded = false;
	private transient boolean loading = false;
	/**
	 * A place id ending with this text marks a light variant, as used by getStatusDescription and
	 * getLightUnloadedMapPackgesPairToLoad.
	 */
	public static transient String LIGHT_POSTFIX = "_LIGHT";
	/**
	 * 3 * 1024 * 1024 = 3145728 bytes, the largest packet size accepted as a light fallback when
	 * no place id carries the light postfix.
	 */
	public static transient int LIGHT_MAX_SIZE = 3 * 1024 * 1024;
	private static transient String fullString;
	private static transient String lightString;
	/**
	 * Shared overlay marks, loaded once by init and merged onto each wrapper's main icon by
	 * getIcon.
	 */
	private static transient Drawable downloadedMark;
	private static transient Drawable downloadingMark;
	/**
	 * Per-instance caches of the main icon merged with a mark, built on first use.
	 */
	private transient Drawable downloadedIcon;
	private transient Drawable downloadingIcon;

	/**
	 * Labels with ": " already appended, set by init and used by getStatusDescription.
	 */
	private static transient String versionLabel;
	private static transient String sizeLabel;

	/**
	 * The two marks are loaded only while still null, but the four strings are re-read on every
	 * call, so calling again after a language change updates the labels.
	 */
	public static void init(Context c) {
		if (downloadedMark == null) {
			downloadedMark = c.getResources().getDrawable(R.drawable.downloaded);
		}
		if (downloadingMark == null) {
			downloadingMark = c.getResources().getDrawable(R.drawable.download3);
		}
		lightString = c.getString(R.string.package_download_all_light);
		fullString = c.getString(R.string.package_download_all_full);
		versionLabel = c.getString(R.string.version) + ": ";
		sizeLabel = c.getString(R.string.size) + ": ";
	}

	/**
	 * The small icon comes from the mode type of the packet type; when no mode type matches, it
	 * stays null.
	 */
	public DataPacketDefWrapper(DataPacketDef dataPacketDef, Drawable mainIcone,
			Action action, boolean loaded, boolean loading, Context c) {
		super();
		this.loaded = loaded;
		this.loading = loading;
		this.dataPacketDef = dataPacketDef;
		this.action = action;
		this.mainIcon = mainIcone;
		ProgramModeType type = ProgramModeType.getPlaceModeType(dataPacketDef
				.getPacketType());
		if (type != null) {
			this.smallIcon = type.getSmallIcon(c);
		}
	}

	public DataPacketDefWrapper(DataPacketDef dataPacketDef, Context c) {
		this(dataPacketDef, null, null, false, false, c);
	}

	public DataPacketDefWrapper(DataPacketDef dataPacketDef,
			Drawable mainIcone, Context c) {
		this(dataPacketDef, mainIcone, null, false, false, c);
	}

	public DataPacketDefWrapper(DataPacketDef dataPacketDef,
			Drawable mainIcone, Action action, Context c) {
		this(dataPacketDef, mainIcone, action, false, false, c);
	}

	/**
	 * @return the dataPacketDef
	 */
	public DataPacketDef getDataPacketDef() {
		return dataPacketDef;
	}

	public Drawable getSmallIcon() {
		return this.smallIcon;
	}

	/**
	 * @param action
	 *            the action to set
	 */
	public void setAction(Action action) {
		this.action = action;
	}

	public void setLoaded(boolean loaded) {
		this.loaded = loaded;
	}

	public void setLoading(boolean loading) {
		this.loading = loading;
	}

	public boolean isLoaded() {
		return loaded;
	}

	public boolean isLoading() {
		return loading;
	}

	/**
	 * Loading wins over loaded: loading true gives LOADING whatever loaded is.
	 */
	public LoadingState getLoadingState() {
		return loading ? LoadingState.LOADING : loaded ? LoadingState.LOADED
				: LoadingState.UNLOADED;
	}

	public void setMainIcon(Drawable mainIcon) {
		this.mainIcon = mainIcon;
	}

	public void setSmallIcon(Drawable smallIcon) {
		this.smallIcon = smallIcon;
	}

	/**
	 * Without a preset icon, it is read from the image file under the packet's place id, language
	 * id and icon file name, then kept for later calls.
	 */
	public Drawable getUnchangedMainIcon() {
		if (mainIcon == null) {
			File orgFile = Program.getImageFile(getDataPacketDef().getPlaceId(),
							Language.getByStringId(getDataPacketDef().getLngId())
									.getId(), getDataPacketDef()
									.getIconFileName());
			mainIcon = UiUtils.getDrawableFromFile(orgFile, true,	UiUtils.isXLarge());
		}
		return mainIcon;
	}

	/**
	 * Picks the icon for the current state; the merged LOADED and LOADING icons are built once and
	 * reused, and the unloaded state shows the bare main icon.
	 */
	private Drawable getIcon() {
		Drawable d;
		switch (getLoadingState()) {
		case LOADED:
			if (downloadedIcon == null) {
				downloadedIcon = UiUtils.mergeTransitionDrawables(
						getUnchangedMainIcon(), downloadedMark);
			}
			d = downloadedIcon;
			break;
		case LOADING:
			if (downloadingIcon == null) {
				downloadingIcon = UiUtils.mergeTransitionDrawables(
						getUnchangedMainIcon(), downloadingMark);
			}
			d = downloadingIcon;
			break;
		default:
			d = getUnchangedMainIcon();
			break;
		}
		return d;

	}

	/**
	 * The language id string is turned into the numeric language id, the same conversion
	 * getUnchangedMainIcon uses.
	 */
	public SimpleProgramMode getSimpleProgramMode() {
		return new SimpleProgramMode(dataPacketDef.getPlaceId(),
				dataPacketDef.getPacketType(), Language.getByStringId(
						dataPacketDef.getLngId()).getId());
	}

	@Override
	public Drawable getMainIcon() {
		return getIcon();
	}

	@Override
	public List<Drawable> getSmallIcons() {
		// The single element is null when the constructor found no mode type for the packet type.
		return Collections.singletonList(smallIcon);
	}

	@Override
	public String getTitle() {
		return dataPacketDef.getPacketName();
	}

	/**
	 * The first line is the light or full text, chosen by whether the place id ends with _LIGHT;
	 * the second holds the version and, only for a size above zero, the formatted size. For a size
	 * of 0 the ", size" part is left off.
	 */
	@Override
	public String getStatusDescription() {
		String size = "";
		if (dataPacketDef.getPacketFileSize() > 0) {
			size = ", " + sizeLabel
					+ AppUtils.getSizeStringFromBytes(dataPacketDef
							.getPacketFileSize());
		}
		String ret = (dataPacketDef.getPlaceId().endsWith(LIGHT_POSTFIX) ? lightString
				: fullString) + "\n";
		return ret + versionLabel + dataPacketDef.getVersion() + size;
	}

	public String getPacketDescription() {
		return dataPacketDef.getDescription();
	}

	@Override
	public Action getAction() {
		return action;
	}

	/**
	 * Place id, language id and packet type are joined with no separator.
	 */
	public String getCombinedId() {
		return dataPacketDef.getPlaceId() + dataPacketDef.getLngId()
				+ dataPacketDef.getPacketType();
	}

	@Override
	public String toString() {
		return dataPacketDef.toString();
	}

	/**
	 * Runs the full comparison and reduces its result with SimpleDataRelation.getSimpleRelation.
	 */
	public static SimpleDataRelation checkSimpleRelation(String id1,
			String version1, int programModeType1, String id2, String version2,
			int programModeType2) {
		return SimpleDataRelation.getSimpleRelation(checkRelation(id1,
				version1, programModeType1, id2, version2, programModeType2));
	}

	public static SimpleDataRelation checkSimpleRelation(
			DataPacketDefWrapper dataPacket1, DataPacketDefWrapper dataPacket2) {
		return SimpleDataRelation.getSimpleRelation(checkRelation(dataPacket1,
				dataPacket2));
	}

	/**
	 * Null handling happens at this level: two null wrappers, or two null definitions, count as
	 * SAME, and exactly one null gives DIFFERENT; otherwise it compares place id, version and
	 * packet type.
	 */
	public static FullDataRelation checkRelation(DataPacketDefWrapper dataPacket1,
			DataPacketDefWrapper dataPacket2) {
		if (dataPacket1 == null && dataPacket2 == null) {
			return FullDataRelation.SAME;
		}
		if ((dataPacket1 == null && dataPacket2 != null)
				|| (dataPacket1 != null && dataPacket2 == null)) {
			return FullDataRelation.DIFFERENT;
		}
		if (dataPacket1.getDataPacketDef() == null
				&& dataPacket2.getDataPacketDef() == null) {
			return FullDataRelation.SAME;
		}
		if ((dataPacket1.getDataPacketDef() == null && dataPacket2
				.getDataPacketDef() != null)
				|| (dataPacket1.getDataPacketDef() != null && dataPacket2
						.getDataPacketDef() == null)) {
			return FullDataRelation.DIFFERENT;
		}
		return checkRelation(dataPacket1.getDataPacketDef().getPlaceId(),
				dataPacket1.getDataPacketDef().getVersion(), dataPacket1
						.getDataPacketDef().getPacketType(), dataPacket2
						.getDataPacketDef().getPlaceId(), dataPacket2
						.getDataPacketDef().getVersion(), dataPacket2
						.getDataPacketDef().getPacketType());
	}

	public static FullDataRelation checkRelation(PacketDef packet1,
			PacketDef packet2) {
		return checkRelation(packet1.getPlaceId(), packet1.getVersion(),
				packet1.getPacketType(), packet2.getPlaceId(),
				packet2.getVersion(), packet2.getPacketType());
	}

	/**
	 * Compares two packets by id prefix and version: an id that starts with
	 * the other id is treated as a lower level of the same program.
	 */
	public static FullDataRelation checkRelation(String id1,
			String version1, int programModeType1, String id2, String version2,
			int programModeType2) {
		// Ids and versions are lowercased first, so ids that differ only in case count as the same
		// program.
		id1 = id1.toLowerCase();
		id2 = id2.toLowerCase();
		version1 = version1.toLowerCase();
		version2 = version2.toLowerCase();
		if (id1 == null && version1 == null && id2 == null && version2 == null) {
			return FullDataRelation.SAME;
		}
		if ((id1 == null && id2 != null) || (id1 != null && id2 == null)
				|| (version1 == null && version2 != null)
				|| (version1 != null && version2 == null)) {
			return FullDataRelation.DIFFERENT;
		}
		// Different packet types never relate, whatever the ids and versions.
		if (programModeType1 != programModeType2) {
			return FullDataRelation.DIFFERENT;
		}
		VersionCompareState versionState = VersionComparator.compareVersion(
				version1, version2);
		FullDataRelation ret = FullDataRelation.DIFFERENT;
		// With equal ids and a version state other than OLDER, NEWER or SAME, no case returns, so
		// control falls into the prefix check below, which is true for equal ids and gives LOWER.
		if (id1.equals(id2)) {
			switch (versionState) {
			case OLDER:
				return FullDataRelation.OLDER;
			case NEWER:
				return FullDataRelation.NEWER;
			case SAME:
				return FullDataRelation.SAME;
			}
		}

		// Example: id1 "rome_light" and id2 "rome" with state SAME give LOWER, with OLDER give
		// LOWER_OLDER, and with NEWER give LOWER_NEWER; the reverse order of the arguments takes
		// the HIGHER branch instead.
		if (id1.startsWith(id2)) {
			switch (versionState) {
			case OLDER:
				return FullDataRelation.LOWER_OLDER;
			case NEWER:
				return FullDataRelation.LOWER_NEWER;
			}
			return FullDataRelation.LOWER;

		}
		if (id2.startsWith(id1)) {
			switch (versionState) {
			case OLDER:
				return FullDataRelation.HIGHER_OLDER;
			case NEWER:
				return FullDataRelation.HIGHER_NEWER;
			}
			return FullDataRelation.HIGHER;
		}
		// Reached only when neither id starts with the other, so the result is DIFFERENT.
		return ret;

	}

	/**
	 * Builds a reduced list in input order, skipping entries the view leaves unchecked (a null
	 * view keeps all). Each candidate is compared with each kept entry, from the end back; kept
	 * entries that the candidate relates to as HIGHER, HIGHER_NEWER or NEWER are removed. Any
	 * other relation except DIFFERENT stops the candidate from being added, though the loop still
	 * runs to the start of the list so more removals can happen. Example: a kept "rome_light"
	 * entry is replaced by a later "rome" entry of the same type and version, which relates to it
	 * as HIGHER.
	 */
	public static List<Pair<DataPacketDefWrapper, ?>> getPackgesToLoad(
			List<Pair<DataPacketDefWrapper, ?>> packageList,
			DownloadCheckerListView conView) {
		List<Pair<DataPacketDefWrapper, ?>> toLoad = new ArrayList<Pair<DataPacketDefWrapper, ?>>();
		for (int i = 0; i < packageList.size(); i++) {
			if (conView != null && !conView.isCheck(i)) {
				continue;
			}
			FullDataRelation relation;
			boolean founded = false;
			// Walking backwards keeps the indices of entries not yet visited valid after
			// remove(j).
			for (int j = toLoad.size() - 1; j >= 0; j--) {
				relation = checkRelation(packageList.get(i).first,
						toLoad.get(j).first);
				switch (relation) {
				case HIGHER:
				case HIGHER_NEWER:
				case NEWER:
					toLoad.remove(j);
					break;
				case DIFFERENT:
					break;
				default:
					founded = true;
				}
			}
			if (!founded) {
				toLoad.add(packageList.get(i));
			}
		}
		return toLoad;
	}

	public static boolean isAnyToLoad(
			Map<Integer, List<Pair<DataPacketDefWrapper, MapDefWrapper>>> map) {
		for (List<Pair<DataPacketDefWrapper, MapDefWrapper>> list : map
				.values()) {
			if (isAnyToLoad(list)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * True as soon as a pair has a packet or map that is neither loaded nor loading; an empty list
	 * gives false.
	 */
	public static boolean isAnyToLoad(
			List<Pair<DataPacketDefWrapper, MapDefWrapper>> organizedList) {
		for (Pair<DataPacketDefWrapper, MapDefWrapper> pair : organizedList) {
			if ((pair.first.isLoaded() || pair.first.isLoading())
					&& (pair.second.isLoaded() || pair.second.isLoading())) {
				continue;
			}
			return true;
		}
		return false;
	}

	/**
	 * True if any packet in the list relates to the given packet as HIGHER, HIGHER_NEWER or NEWER,
	 * with the list entry as the first argument of checkRelation.
	 */
	public static boolean isAnyToLoad(DataPacketDefWrapper dataPacketDef,
			List<Pair<DataPacketDefWrapper, MapDefWrapper>> list) {
		for (Pair<DataPacketDefWrapper, MapDefWrapper> pair : list) {
			FullDataRelation relation = checkRelation(pair.first, dataPacketDef);
			switch (relation) {
			case HIGHER:
			case HIGHER_NEWER:
			case NEWER:
				return true;
			}
		}
		return false;
	}

	/**
	 * Copies the pairs into a wildcard list to reuse getPackgesToLoad, then casts back; every
	 * element came from the typed input list, so each cast holds.
	 */
	public static List<Pair<DataPacketDefWrapper, MapDefWrapper>> getPackgesMapPairToLoad(
			List<Pair<DataPacketDefWrapper, MapDefWrapper>> packageList,
			DownloadCheckerListView conView) {
		List<Pair<DataPacketDefWrapper, ?>> tmp = new ArrayList<Pair<DataPacketDefWrapper, ?>>();
		tmp.addAll(packageList);
		tmp = getPackgesToLoad(tmp, conView);
		List<Pair<DataPacketDefWrapper, MapDefWrapper>> ret = new ArrayList<Pair<DataPacketDefWrapper, MapDefWrapper>>();
		for (Pair<DataPacketDefWrapper, ?> pair : tmp) {
			ret.add((Pair<DataPacketDefWrapper, MapDefWrapper>) pair);
		}
		return ret;
	}

	public static List<Pair<DataPacketDefWrapper, ?>> getPackgesToLoad(
			List<Pair<DataPacketDefWrapper, ?>> packageList) {
		return getPackgesToLoad(packageList, null);
	}

	public static List<Pair<DataPacketDefWrapper, MapDefWrapper>> getUnloadedMapPackgesPairToLoad(
			List<Pair<DataPacketDefWrapper, MapDefWrapper>> packageList) {
		List<Pair<DataPacketDefWrapper, ?>> tmp = new ArrayList<Pair<DataPacketDefWrapper, ?>>();
		tmp.addAll(packageList);
		tmp = getUnloadedPackgesToLoad(tmp);
		List<Pair<DataPacketDefWrapper, MapDefWrapper>> ret = new ArrayList<Pair<DataPacketDefWrapper, MapDefWrapper>>();
		for (Pair<DataPacketDefWrapper, ?> pair : tmp) {
			ret.add((Pair<DataPacketDefWrapper, MapDefWrapper>) pair);
		}
		return ret;
	}

	/**
	 * Returns the first pair whose place id ends with _LIGHT at once, even after a fallback has
	 * been picked. Otherwise it keeps the smallest packet that is at most LIGHT_MAX_SIZE: the
	 * first pair under the limit starts the choice and only a strictly smaller one replaces it.
	 * Example: sizes 5 MiB, 2 MiB and 1 MiB with no light id give the 1 MiB pair; if every size is
	 * above 3 MiB the result is null.
	 */
	public static Pair<DataPacketDefWrapper, MapDefWrapper> getLightUnloadedMapPackgesPairToLoad(
			List<Pair<DataPacketDefWrapper, MapDefWrapper>> packageList) {
		Pair<DataPacketDefWrapper, MapDefWrapper> ret = null;
		for (Pair<DataPacketDefWrapper, MapDefWrapper> pair : packageList) {
			if (pair.first.getDataPacketDef().getPlaceId()
					.endsWith(LIGHT_POSTFIX)) {
				return pair;
			}
			if ((ret == null && pair.first.getDataPacketDef()
					.getPacketFileSize() <= LIGHT_MAX_SIZE)
					|| (ret != null && pair.first.getDataPacketDef()
							.getPacketFileSize() < ret.first
							.getDataPacketDef().getPacketFileSize())) {
				ret = pair;
			}
		}
		return ret;
	}

	/**
	 * Keeps pairs whose packet is neither loaded nor loading; the map side is not checked.
	 */
	public static List<Pair<DataPacketDefWrapper, MapDefWrapper>> getUnloadedPackges(
			List<Pair<DataPacketDefWrapper, MapDefWrapper>> packageList) {
		List<Pair<DataPacketDefWrapper, MapDefWrapper>> ret = new ArrayList<Pair<DataPacketDefWrapper, MapDefWrapper>>();
		for (Pair<DataPacketDefWrapper, MapDefWrapper> pair : packageList) {
			if (pair.first.isLoaded() || pair.first.isLoading()) {
				continue;
			}
			ret.add(pair);
		}
		return ret;
	}

	/**
	 * Reduces the list with getPackgesToLoad first, then drops packets already loaded or loading,
	 * so a superseded packet cannot come back through this filter.
	 */
	public static List<Pair<DataPacketDefWrapper, ?>> getUnloadedPackgesToLoad(
			List<Pair<DataPacketDefWrapper, ?>> packageList) {
		List<Pair<DataPacketDefWrapper, ?>> ret = new ArrayList<Pair<DataPacketDefWrapper, ?>>();
		List<Pair<DataPacketDefWrapper, ?>> tmp = getPackgesToLoad(packageList, null);
		for (Pair<DataPacketDefWrapper, ?> pair : tmp) {
			if (pair.first.isLoaded() || pair.first.isLoading()) {
				continue;
			}
			ret.add(pair);
		}
		return ret;
	}

	/**
	 * Sorts the given list in place; if the comparator throws, the error is logged and reported
	 * and the list is returned in whatever order it was left.
	 */
	public static List<Pair<DataPacketDefWrapper, MapDefWrapper>> sortDataPackets(
			List<Pair<DataPacketDefWrapper, MapDefWrapper>> resultList) {
		try {
			Collections.sort(resultList, new DataPacekDefComparator());
		} catch (Throwable e) {
			MTLog.e(AppUtils.getTag(DataPacketDefWrapper.class),
					"Sorting error");
			BugSenseHandler
					.sendExceptionMessage(
							"Notification",
							"Problem with sorting",
							new MobiTripException("Problem with sorting", e));
		}
		return resultList;
	}

	/**
	 * Flattens every pair of every program and type into packet and map lists, so each wrapper's
	 * flags are recomputed in one pass.
	 */
	public static void updateLoadingStatus(
			Map<String, Map<Integer, List<Pair<DataPacketDefWrapper, MapDefWrapper>>>> organizedMap,
			ProgramModesManager pmm, MobiTripContext mtc) {
		List<DataPacketDefWrapper> packetDefWrapperList = new ArrayList<DataPacketDefWrapper>();
		List<MapDefWrapper> mapDefWrapperList = new ArrayList<MapDefWrapper>();
		for (Map<Integer, List<Pair<DataPacketDefWrapper, MapDefWrapper>>> map : organizedMap
				.values()) {
			for (List<Pair<DataPacketDefWrapper, MapDefWrapper>> list : map
					.values()) {
				for (Pair<DataPacketDefWrapper, MapDefWrapper> pair : list) {
					packetDefWrapperList.add(pair.first);
					mapDefWrapperList.add(pair.second);
				}
			}
		}
		updatePacketLoadingStatus(packetDefWrapperList, pmm, mtc);
		updateMapLoadingStatus(mapDefWrapperList, pmm, mtc);
	}

	public static void updateLoadingStatus(
			List<Pair<DataPacketDefWrapper, MapDefWrapper>> list,
			ProgramModesManager pmm, MobiTripContext mtc) {
		List<DataPacketDefWrapper> packetDefWrapperList = new ArrayList<DataPacketDefWrapper>();
		List<MapDefWrapper> mapDefWrapperList = new ArrayList<MapDefWrapper>();

		for (Pair<DataPacketDefWrapper, MapDefWrapper> pair : list) {
			packetDefWrapperList.add(pair.first);
			mapDefWrapperList.add(pair.second);
		}
		updatePacketLoadingStatus(packetDefWrapperList, pmm, mtc);
		updateMapLoadingStatus(mapDefWrapperList, pmm, mtc);
	}

	/**
	 * Both flags are reset first and then recomputed. A packet counts as loading when a packet in
	 * the context's loading list relates to it as HIGHER or SAME. It counts as loaded when the
	 * local version compares as SAME or OLDER; with a null manager, loaded stays false from the
	 * reset.
	 */
	public static void updatePacketLoadingStatus(
			List<DataPacketDefWrapper> list, ProgramModesManager pmm,
			MobiTripContext mtc) {
		VersionCompareState compareState;
		SimpleDataRelation relation;
		for (DataPacketDefWrapper packet : list) {
			packet.setLoaded(false);
			packet.setLoading(false);
			for (DataPacketDefWrapper wp : mtc.getLoadingPackets()) {
				relation = DataPacketDefWrapper.checkSimpleRelation(wp, packet);
				if (relation == SimpleDataRelation.HIGHER
						|| relation == SimpleDataRelation.SAME) {
					packet.setLoading(true);
					break;
				}
			}
			if (pmm != null) {
				compareState = pmm.compareWithLocalPackageVersion(packet
						.getDataPacketDef());

				if (compareState == VersionCompareState.SAME
						|| compareState == VersionCompareState.OLDER) {
					packet.setLoaded(true);
				} else {
					packet.setLoaded(false);
				}
			}

		}
	}

	/**
	 * Same steps as updatePacketLoadingStatus, using the context's loading maps and the manager's
	 * local map version.
	 */
	public static void updateMapLoadingStatus(List<MapDefWrapper> list,
			ProgramModesManager pmm, MobiTripContext mtc) {
		VersionCompareState compareState;
		SimpleDataRelation relation;
		for (MapDefWrapper map : list) {
			map.setLoaded(false);
			map.setLoading(false);
			for (MapDefWrapper wp : mtc.getLoadingMaps()) {
				relation = MapDefWrapper.checkSimpleRelation(wp, map);
				if (relation == SimpleDataRelation.HIGHER
						|| relation == SimpleDataRelation.SAME) {
					map.setLoading(true);
					break;
				}
			}
			if (pmm != null) {
				compareState = pmm.compareWithLocalMapVersion(map.getMapDef());

				if (compareState == VersionCompareState.SAME
						|| compareState == VersionCompareState.OLDER) {
					map.setLoaded(true);
				} else {
					map.setLoaded(false);
				}
			}

		}
	}

	/**
	 * Wraps each packet with the map definition the list holds for it; a pair that throws while
	 * being built is logged, reported and skipped, so one bad packet does not stop the rest. A
	 * null list, or a list with no packets, yields an empty map.
	 */
	public static Map<String, Map<Integer, List<Pair<DataPacketDefWrapper, MapDefWrapper>>>> organizeDataPackets(
			DataPacketList dataPacketList, ProgramModesManager pmm,
			MobiTripContext mtc, Context context) {
		List<Pair<DataPacketDefWrapper, MapDefWrapper>> resultList = new ArrayList<Pair<DataPacketDefWrapper, MapDefWrapper>>();

		Pair<DataPacketDefWrapper, MapDefWrapper> pair;
		if (dataPacketList == null || dataPacketList.getDataPackets() == null) {
			return new HashMap<String, Map<Integer, List<Pair<DataPacketDefWrapper, MapDefWrapper>>>>();
		}

		for (DataPacketDef packetDef : dataPacketList.getDataPackets()) {
			try {
				pair = new Pair<DataPacketDefWrapper, MapDefWrapper>(
						new DataPacketDefWrapper(packetDef, context),
						new MapDefWrapper(dataPacketList.getMapDef(packetDef),
								context));
				resultList.add(pair);
			} catch (Throwable t) {
				String msg = "Can not create data map pair for packet "
						+ packetDef;
				MTLog.e(AppUtils.getTag(DataPacketDefWrapper.class), msg);
				BugSenseHandler
						.sendExceptionMessage("Unknow Error",
								"Can not create data map pair for packet",
								new MobiTripException(msg, t));
			}
		}
		return organizeDataPackets(resultList, pmm, mtc);
	}

	/**
	 * Picks packets of the EVENT type whose definition compares as NEWER with the local package
	 * version, and gives each its mode type's small icon before returning it.
	 */
	public static List<DataPacketDefWrapper> getNewEvents(ProgramModesManager pmm,
			List<Pair<DataPacketDefWrapper, MapDefWrapper>> inputData, Context c) {
		List<DataPacketDefWrapper> ret = new ArrayList<DataPacketDefWrapper>();
		for (Pair<DataPacketDefWrapper, MapDefWrapper> pair : inputData) {
			if (pair.first.getDataPacketDef().getPacketType() == ProgramModeType.EVENT
					.getId()) {
				VersionCompareState ver = pmm
						.compareWithLocalPackageVersion(pair.first
								.getDataPacketDef());
				if (ver == VersionCompareState.NEWER) {
					pair.first.setSmallIcon(ProgramModeType.getPlaceModeType(
							pair.first.getDataPacketDef().getPacketType())
							.getSmallIcon(c));
					ret.add(pair.first);
				}
			}
		}
		return ret;
	}

	/**
	 * Sorts the pairs, then groups them in a LinkedHashMap keyed by main program id, so programs
	 * keep the order in which sorting first met them; each program holds a map from packet type to
	 * a list.
	 */
	public static Map<String, Map<Integer, List<Pair<DataPacketDefWrapper, MapDefWrapper>>>> organizeDataPackets(
			List<Pair<DataPacketDefWrapper, MapDefWrapper>> resultList,
			ProgramModesManager pmm, MobiTripContext mtc) {
		Map<String, Map<Integer, List<Pair<DataPacketDefWrapper, MapDefWrapper>>>> placesGroups;

		if (resultList == null) {
			return new HashMap<String, Map<Integer, List<Pair<DataPacketDefWrapper, MapDefWrapper>>>>();
		}

		List<Pair<DataPacketDefWrapper, MapDefWrapper>> list = sortDataPackets(resultList);
		placesGroups = new LinkedHashMap<String, Map<Integer, List<Pair<DataPacketDefWrapper, MapDefWrapper>>>>();
		String mainPlaceId;
		Map<Integer, List<Pair<DataPacketDefWrapper, MapDefWrapper>>> map;
		List<Pair<DataPacketDefWrapper, MapDefWrapper>> typeList;
		for (Pair<DataPacketDefWrapper, MapDefWrapper> pair : list) {
			mainPlaceId = ProgramModesManager.getMainProgramId(pair.first
					.getDataPacketDef().getPlaceId());
			if (!placesGroups.containsKey(mainPlaceId)) {
				placesGroups
						.put(mainPlaceId,
								new HashMap<Integer, List<Pair<DataPacketDefWrapper, MapDefWrapper>>>());
			}
			map = placesGroups.get(mainPlaceId);
			if (!map.containsKey(pair.first.getDataPacketDef().getPacketType())) {
				map.put(pair.first.getDataPacketDef().getPacketType(),
						new ArrayList<Pair<DataPacketDefWrapper, MapDefWrapper>>());
			}
			typeList = map.get(pair.first.getDataPacketDef().getPacketType());
			boolean isToAdd = true;
			FullDataRelation dataRelation;
			// Compares each kept entry, from the end back, with the new pair: an OLDER entry is
			// removed, while a NEWER or SAME entry blocks the new pair and ends the scan. Other
			// relations, such as LOWER or DIFFERENT, keep both.
			for (int i = typeList.size() - 1; i >= 0; i--) {
				Pair<DataPacketDefWrapper, MapDefWrapper> listpair = typeList
						.get(i);
				dataRelation = DataPacketDefWrapper.checkRelation(
						listpair.first, pair.first);
				if (dataRelation == FullDataRelation.OLDER) {
					typeList.remove(i);
				} else if (dataRelation == FullDataRelation.NEWER
						|| dataRelation == FullDataRelation.SAME) {
					isToAdd = false;
					break;
				}
			}
			if (isToAdd) {
				typeList.add(pair);
			}

		}
		// Flags are refreshed on the whole sorted list, including pairs left out of the groups, so
		// every wrapper passed in gets current flags.
		updateLoadingStatus(list, pmm, mtc);
		return placesGroups;
	}

	/**
	 * Returns new maps and copied lists, leaving the input untouched. Pairs whose filters give one
	 * of the listed program types are dropped, as are types and programs left empty. The result is
	 * a HashMap, so the input's program order is not kept.
	 */
	public static Map<String, Map<Integer, List<Pair<DataPacketDefWrapper, MapDefWrapper>>>> removeByFilter(
			Map<String, Map<Integer, List<Pair<DataPacketDefWrapper, MapDefWrapper>>>> inputMap,
			ProgramType... types) {
		Map<String, Map<Integer, List<Pair<DataPacketDefWrapper, MapDefWrapper>>>> ret = new HashMap<String, Map<Integer, List<Pair<DataPacketDefWrapper, MapDefWrapper>>>>();
		for (String programId : inputMap.keySet()) {
			Map<Integer, List<Pair<DataPacketDefWrapper, MapDefWrapper>>> programMap = inputMap
					.get(programId);
			Map<Integer, List<Pair<DataPacketDefWrapper, MapDefWrapper>>> retProgramMap = new HashMap<Integer, List<Pair<DataPacketDefWrapper, MapDefWrapper>>>();
			for (Integer typeId : programMap.keySet()) {
				List<Pair<DataPacketDefWrapper, MapDefWrapper>> list = new ArrayList<Pair<DataPacketDefWrapper, MapDefWrapper>>(
						programMap.get(typeId));
				for (int i = list.size() - 1; i >= 0; i--) {
					for (ProgramType type : types) {
						if (ProgramType.getProgramType(list.get(i).first
								.getDataPacketDef().getFilters()) == type) {
							list.remove(i);
							break;
						}
					}
				}

				if (list.size() > 0) {
					retProgramMap.put(typeId, list);
				}
			}
			if (retProgramMap.size() > 0) {
				ret.put(programId, retProgramMap);
			}
		}
		return ret;
	}

	public static List<Pair<DataPacketDefWrapper, MapDefWrapper>> removeByFilter(
			List<Pair<DataPacketDefWrapper, MapDefWrapper>> inputList,
			ProgramType... types) {
		List<Pair<DataPacketDefWrapper, MapDefWrapper>> ret = new ArrayList<Pair<DataPacketDefWrapper, MapDefWrapper>>();
		ret.addAll(inputList);
		// Removing by index from the copy works because the copy starts equal to the input and
		// indices are visited from the end, so no removal shifts a position still to be checked.
		for (int i = inputList.size() - 1; i >= 0; i--) {
			for (ProgramType type : types) {
				if (ProgramType.getProgramType(inputList.get(i).first
						.getDataPacketDef().getFilters()) == type) {
					ret.remove(i);
					break;
				}
			}
		}
		return ret;
	}

	public static List<Pair<DataPacketDefWrapper, MapDefWrapper>> getMissingPackageList(
			Map<Integer, List<Pair<DataPacketDefWrapper, MapDefWrapper>>> organizedMap) {
		List<Pair<DataPacketDefWrapper, MapDefWrapper>> ret = new ArrayList<Pair<DataPacketDefWrapper, MapDefWrapper>>();
		for (List<Pair<DataPacketDefWrapper, MapDefWrapper>> list : getMissingPackage(
				organizedMap).values()) {
			ret.addAll(list);
		}
		return ret;
	}

	/**
	 * Per packet type, collects the pairs whose packet is not loaded; a packet that is still
	 * loading counts as missing. Types with nothing missing are left out.
	 */
	public static Map<Integer, List<Pair<DataPacketDefWrapper, MapDefWrapper>>> getMissingPackage(
			Map<Integer, List<Pair<DataPacketDefWrapper, MapDefWrapper>>> organizedMap) {
		Map<Integer, List<Pair<DataPacketDefWrapper, MapDefWrapper>>> ret = new HashMap<Integer, List<Pair<DataPacketDefWrapper, MapDefWrapper>>>();

		List<Pair<DataPacketDefWrapper, MapDefWrapper>> missing;
		for (int id : organizedMap.keySet()) {
			missing = new ArrayList<Pair<DataPacketDefWrapper, MapDefWrapper>>();
			for (Pair<DataPacketDefWrapper, MapDefWrapper> pair : organizedMap
					.get(id)) {
				if (!pair.first.isLoaded()) {
					missing.add(pair);
				}
			}
			if (missing.size() > 0) {
				ret.put(id, missing);
			}
		}
		return ret;
	}

	/**
	 * Returns the first packet of the first list in the map's iteration order, or null for a null
	 * or empty map or an empty first list.
	 */
	public static DataPacketDefWrapper getExamplePacketDef(
			Map<Integer, List<Pair<DataPacketDefWrapper, MapDefWrapper>>> organizedMap) {
		if (organizedMap == null || organizedMap.size() == 0) {
			return null;
		}
		List<Pair<DataPacketDefWrapper, MapDefWrapper>> list = organizedMap
				.values().iterator().next();
		if (list == null || list.size() == 0) {
			return null;
		}
		return list.get(0).first;
	}

	/**
	 * Keeps the first pair for each exact match of place id, packet type and version; unlike
	 * checkRelation this check is case-sensitive and does not look at id prefixes.
	 */
	public static List<Pair<DataPacketDefWrapper, ?>> getUniqueDeltaToLoad(
			List<Pair<DataPacketDefWrapper, ?>> packageList) {

		List<Pair<DataPacketDefWrapper, ?>> toLoad = new ArrayList<Pair<DataPacketDefWrapper, ?>>();
		boolean founded;
		for (int i = 0; i < packageList.size(); i++) {
			founded = false;
			for (Pair<DataPacketDefWrapper, ?> pair : toLoad) {
				if (packageList.get(i).first.getDataPacketDef().getPlaceId()
						.equals(pair.first.getDataPacketDef().getPlaceId())
						&& packageList.get(i).first.getDataPacketDef()
								.getPacketType() == pair.first
								.getDataPacketDef().getPacketType()
						&& packageList.get(i).first.getDataPacketDef()
								.getVersion()
								.equals(pair.first.getDataPacketDef()
										.getVersion())) {
					founded = true;
				}
			}
			if (!founded) {
				toLoad.add(packageList.get(i));
			}
		}
		return toLoad;
	}

	/**
	 * Builds a definition that keeps the base packet's identity, name, icon file name, description
	 * and polygon, and takes the file name, target version, URLs and file size from the diff. The
	 * icon is read from the base packet's image file.
	 */
	public static DataPacketDefWrapper createUpgradedDefinition(
			DataPacketDef dataPacketDef, DiffPacketDef diffDef, Context c) {
		File orgFile = Program.getImageFile(dataPacketDef.getPlaceId(),
				Language.getByStringId(dataPacketDef.getLngId()).getId(),
				dataPacketDef.getIconFileName());
		return new DataPacketDefWrapper(new DataPacketDef(
				dataPacketDef.getPacketId(), dataPacketDef.getLngId(),
				dataPacketDef.getPacketType(), dataPacketDef.getPlaceId(),
				dataPacketDef.getPacketName(), diffDef.getPacketFileName(),
				dataPacketDef.getIconFileName(),
				dataPacketDef.getDescription(), diffDef.getToVersion(),
				diffDef.getPacketUrl(), diffDef.getPacketFtpUrl(), null,
				diffDef.getPacketFileSize(), null, null, null, null,
				dataPacketDef.getPolygon()), UiUtils.getDrawableFromFile(
				orgFile, true), null, c);
	}

	public static boolean isOnlineRecommended(DataPacketDefWrapper dataPacket) {
		if (dataPacket == null) {
			return false;
		}
		return isOnlineRecommended(dataPacket.getDataPacketDef());
	}

	public static final String ON_LINE = "ON_LINE";

	/**
	 * True when any filter, trimmed and compared without case, equals ON_LINE; a null packet gives
	 * false.
	 */
	public static boolean isOnlineRecommended(DataPacketDef packet) {
		if (packet != null) {
			for (String filter : packet.getFilters()) {
				if (filter.trim().equalsIgnoreCase(ON_LINE)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Returns the first non-empty description among the SIGHTSEEING packets, or null when that
	 * type is absent or none has a description.
	 */
	public static String getProgramDescription(
			Map<Integer, List<Pair<DataPacketDefWrapper, MapDefWrapper>>> csr) {
		if (csr.containsKey(ProgramModeType.SIGHTSEEING.getId())) {
			List<Pair<DataPacketDefWrapper, MapDefWrapper>> pc = csr
					.get(ProgramModeType.SIGHTSEEING.getId());
			if (pc != null) {
				for (Pair<DataPacketDefWrapper, MapDefWrapper> pair : pc) {
					if ((pair.first.getDataPacketDef().getDescription() != null)
							&& pair.first.getDataPacketDef().getDescription()
									.length() > 0) {
						return pair.first.getDataPacketDef().getDescription();
					}
				}
			}

		}
		return null;
	}

	/**
	 * Returns an empty list when nothing was notified before, so a first run reports nothing.
	 * Otherwise a packet counts as new when its simple program mode is not in the notified list
	 * and the manager reports NONE for its local version. Each such packet is paired with its map
	 * definition.
	 */
	public static List<Pair<DataPacketDef, MapDef>> findNewTypeOfPackets(
			List<SimpleProgramMode> lastNotifiedList,
			DataPacketList newDataPacketListType,
			ProgramModesManager programModesManager) {
		List<Pair<DataPacketDef, MapDef>> retList = new ArrayList<Pair<DataPacketDef, MapDef>>();
		if (lastNotifiedList == null || lastNotifiedList.size() == 0) {
			return retList;
		}
		for (DataPacketDef packetDef : newDataPacketListType.getDataPackets()) {
			boolean newType = true;
			for (SimpleProgramMode simpleProgramMode : lastNotifiedList) {
				if (simpleProgramMode
						.equals(SimpleProgramMode
								.getSimpleProgramMode(packetDef))) {
					newType = false;
					break;
				}
			}
			if (newType) {
				VersionCompareState compareState = programModesManager
						.compareWithLocalPackageVersion(packetDef);
				if (compareState == VersionCompareState.NONE) {
					retList.add(new Pair<DataPacketDef, MapDef>(packetDef,
							newDataPacketListType.getMapDef(packetDef)));
				}
			}
		}
		return retList;
	}

	@Override
	public boolean equals(Object o) {
		if (o instanceof DataPacketDefWrapper) {
			return dataPacketDef.equals(((DataPacketDefWrapper) o)
					.getDataPacketDef());
		}
		return false;
	}

	@Override
	public int hashCode() {
		return dataPacketDef.hashCode();
	}

}
