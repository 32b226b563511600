/*
 * Caches the latest server responses for three kinds of data: data packet lists, map link lists
 * and diff packet lists. Each is stored with the URL it came from and a success timestamp, and
 * packets and maps also get a version. The addToCache overloads store a response. isCached and
 * isCacheFresh then decide whether a request for a URL can be answered from memory. A transient
 * organized packet map is built lazily from the packet list and emptied when packets or maps
 * change. Notified lists record what the user was already told about, and the getNotNotified
 * methods compare the current packet list against them.
 */
package com.valralor.mobitrip.loading;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Pair;

import com.valralor.mobitrip.commons.map.MapDef;
import com.valralor.mobitrip.commons.map.MapLink;
import com.valralor.mobitrip.commons.map.MapLinksList;
import com.valralor.mobitrip.commons.packet.DataPacketDef;
import com.valralor.mobitrip.commons.packet.DataPacketList;
import com.valralor.mobitrip.commons.packet.DiffPacketList;
import com.valralor.mobitrip.loading.wrappers.DataPacketDefWrapper;
import com.valralor.mobitrip.loading.wrappers.DiffPacketDefWrapper;
import com.valralor.mobitrip.loading.wrappers.MapDefWrapper;
import com.valralor.mobitrip.preferences.MobiTripContext;
import com.valralor.mobitrip.programs.ProgramModesManager;
import com.valralor.mobitrip.programs.SimpleProgramMode;
import com.valralor.mobitrip.utils.Objects;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.simpleframework.xml.Root;

/**
 * Holds cached data of user data packets and maps of this packets
 */
@Root
public class ServerDataStorage implements Serializable, Parcelable {
	private static final long serialVersionUID = 2812512292879431249L;

	/**
	 * Rebuilds instances through the Parcel constructor, which must read values in the same order
	 * writeToParcel writes them.
	 */
	public static final Creator<ServerDataStorage> CREATOR = new Creator<ServerDataStorage>() {
		@Override
		public ServerDataStorage createFromParcel(Parcel in) {
			return new ServerDataStorage(in);
		}

		@Override
		public ServerDataStorage[] newArray(int size) {
			return new ServerDataStorage[size];
		}
	};

	public static enum Type {
		PACKETS, MAPS, DIFF_PACKETS
	};

	/**
	 * isCacheFresh treats a cached response as fresh only while the current time minus its success
	 * timestamp, in milliseconds, is below this value.
	 */
	private final int BUFFER_TIME = 150000; // 2.5 minutes

	/**
	 * A success timestamp of zero or less means no successful load; getSuccesStatus and
	 * isCacheFresh both test for it.
	 */
	private long packetsVersion = 0;
	private long packetsSuccessTimestamp = 0;
	private String packetsLastURL;

	/**
	 * Set to the packet version whenever the corresponding mark...AsNotified method runs.
	 */
	private long notifiedPacketsVersion;
	private long notifiedMapsVersion;

	private long mapsVersion = 0;
	private long mapsSuccessTimestamp = 0;
	private String mapsLastURL;

	private MapLinksList mapsList = null;
	private DataPacketList packetsList;
	private long diffSuccessTimestamp = 0;
	private String diffLastURL;
	private DiffPacketList diffPacketList = null;

	/**
	 * Starts empty and is refilled by markCurrentDataPacketListAsNotified; a null list makes
	 * getNotNotifiedNewPackages report nothing.
	 */
	private List<SimpleProgramMode> lastPacketsNotifiedList = new ArrayList<SimpleProgramMode>();
	private List<SimpleProgramMode> lastMapsNotifiedList = new ArrayList<SimpleProgramMode>();

	/**
	 * Transient and not parcelled, so any restored copy starts as false; the flag is only stored
	 * here.
	 */
	private transient boolean readyToWrite = false;

	/**
	 * Transient, so Java deserialization leaves it null; clearCache and getOrganizedDataPacekts
	 * both allow for that. It is not parcelled either, but the Parcel constructor still runs this
	 * initializer and gets an empty map.
	 */
	private transient Map<String, Map<Integer, List<Pair<DataPacketDefWrapper, MapDefWrapper>>>> organizedPacketsMap = new HashMap<String, Map<Integer, List<Pair<DataPacketDefWrapper, MapDefWrapper>>>>();

	public ServerDataStorage() {
		super();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(android.os.Parcel parcel, int flags) {
		// The diff fields are not written, so a copy restored from a Parcel has no diff data; the
		// write order must match the Parcel constructor exactly.
		parcel.writeLong(packetsVersion);
		parcel.writeLong(packetsSuccessTimestamp);
		parcel.writeString(packetsLastURL);

		parcel.writeLong(notifiedPacketsVersion);
		parcel.writeLong(notifiedMapsVersion);

		parcel.writeLong(mapsVersion);
		parcel.writeLong(mapsSuccessTimestamp);
		parcel.writeString(mapsLastURL);

		// Lists go through ServerDataStoreUtil, and each call pairs with a matching FromParcel
		// read in the constructor.
		ServerDataStoreUtil.toParcel(parcel, packetsList);
		ServerDataStoreUtil.toParcel(parcel, lastPacketsNotifiedList);
		ServerDataStoreUtil.toParcel(parcel, lastMapsNotifiedList);
		ServerDataStoreUtil.toParcel(parcel, mapsList);
	}

	/**
	 * Field initializers run before this body, so the notified lists and organized map exist
	 * before being replaced by parcel data.
	 */
	ServerDataStorage(Parcel in) {
		super();

		packetsVersion = in.readLong();
		packetsSuccessTimestamp = in.readLong();
		packetsLastURL = in.readString();

		notifiedPacketsVersion = in.readLong();
		notifiedMapsVersion = in.readLong();

		mapsVersion = in.readLong();
		mapsSuccessTimestamp = in.readLong();
		mapsLastURL = in.readString();

		packetsList = ServerDataStoreUtil.dataPacketListFromParcel(in);
		lastPacketsNotifiedList = ServerDataStoreUtil.simpleProgramModesFromParcel(in);
		lastMapsNotifiedList = ServerDataStoreUtil.simpleProgramModesFromParcel(in);
		mapsList = ServerDataStoreUtil.mapLinksListFromParcel(in);
	}

	/**
	 * Add new changed data packets list
	 */
	public synchronized void addToCache(String fullURL,
			DataPacketList packetList, long version, long successTimestamp) {
		// Replacing the packet list empties the organized map, so the next getOrganizedDataPacekts
		// call rebuilds it from the new list.
		this.packetsLastURL = fullURL;
		this.packetsList = packetList;
		this.packetsSuccessTimestamp = successTimestamp;
		this.packetsVersion = version;

		clearCache();
	}

	/**
	 * Add new changed data maps list
	 */
	public synchronized void addToCache(String fullURL, MapLinksList mapList,
			long version, long successTimestamp) {
		this.mapsList = mapList;
		this.mapsLastURL = fullURL;
		this.mapsVersion = version;
		this.mapsSuccessTimestamp = successTimestamp;

		clearCache();
	}

	/**
	 * Add new diff list
	 */
	public synchronized void addToCache(String fullURL,
			DiffPacketList packetList, long timestamp) {
		// Diff data has no version, and storing it leaves the organized packet map untouched.
		this.diffPacketList = packetList;
		this.diffLastURL = fullURL;
		this.diffSuccessTimestamp = timestamp;
	}

	/**
	 * Returns current version for given type of packets
	 */
	public long getVersion(Type type) {

		// DIFF_PACKETS has no case here, so it always yields 0; unlike most getters this method is
		// not synchronized.
		long version = 0;

		switch (type) {
		case PACKETS:
			version = packetsVersion;
			break;

		case MAPS:
			version = mapsVersion;
			break;
		}

		return version;
	}

	/**
	 * Get status of success for given packets type
	 */
	public synchronized boolean getSuccesStatus(Type type) {

		// Gives true only for a positive timestamp of a known type.
		boolean status = true;

		switch (type) {
		case PACKETS:
			if (packetsSuccessTimestamp <= 0) {
				status = false;
			}
			break;

		case MAPS:
			if (mapsSuccessTimestamp <= 0) {
				status = false;
			}
			break;

		case DIFF_PACKETS:
			if (diffSuccessTimestamp <= 0) {
				status = false;
			}
			break;

		default:
			status = false;
			break;
		}

		return status;
	}

	/**
	 * Get timestamp of last success for given packets type
	 */
	public synchronized long getSuccesTimestamp(Type type) {

		long timestamp = 0;

		switch (type) {
		case PACKETS:
			timestamp = packetsSuccessTimestamp;
			break;

		case MAPS:
			timestamp = mapsSuccessTimestamp;
			break;

		case DIFF_PACKETS:
			timestamp = diffSuccessTimestamp;
			break;
		}

		return timestamp;
	}

	/**
	 * Returns if storage has fresh data for given type and url from last
	 * request.
	 * 
	 * @return True if time from last call of particular type has not timeouted
	 *         yet, False otherwise
	 */
	public synchronized boolean isCacheFresh(Type type, String fullURL) {
		// Data must be present and come from exactly this URL first. Example: a timestamp of
		// 1,000,000 with now at 1,149,999 gives an age of 149,999, which is fresh; at 1,150,000 it
		// is stale.
		if (!isCached(type, fullURL)) {
			return false;
		}

		long now = System.currentTimeMillis();

		switch (type) {
		case PACKETS:
			if (packetsSuccessTimestamp <= 0
					|| now - packetsSuccessTimestamp >= BUFFER_TIME) {
				return false;
			}
			break;

		case MAPS:
			if (mapsSuccessTimestamp <= 0
					|| now - mapsSuccessTimestamp >= BUFFER_TIME) {
				return false;
			}
			break;
		case DIFF_PACKETS:
			if (diffSuccessTimestamp <= 0
					|| now - diffSuccessTimestamp >= BUFFER_TIME) {
				return false;
			}
			break;
		default:
			return false;
		}

		return true;
	}

	public synchronized String getDiffLastURL() {
		return diffLastURL;
	}

	public synchronized long getDiffSuccessTimestamp() {
		return diffSuccessTimestamp;
	}

	public synchronized DiffPacketList getDiffPacketList() {
		return diffPacketList;
	}

	public synchronized DataPacketList getDataPacketList() {
		return packetsList;
	}

	/**
	 * Returns most recent maps list
	 */
	public MapLinksList getCurrentMapsList() {
		// Not synchronized and may return null, whereas getAllMaps substitutes an empty list.
		return mapsList;
	}

	/**
	 * Returns most recent map links list
	 */
	public synchronized List<MapLink> getAllMaps() {
		// Callers get a new empty list, never null, when no maps are cached.
		if (mapsList != null) {
			return mapsList.getDataPacketLinks();
		} else {
			return new ArrayList<MapLink>();
		}
	}

	/**
	 * Clears cached data from storage or part of them
	 */
	public synchronized void clear(Type type) {
		// The cases have no break, so PACKETS also resets the map and diff state, and MAPS also
		// resets the diff state. mapsLastURL and diffLastURL are never reset here.
		switch (type) {

		case PACKETS:
			packetsVersion = 0;
			packetsSuccessTimestamp = 0;
			packetsLastURL = null;
			packetsList = null;

		case MAPS:
			mapsVersion = 0;
			mapsSuccessTimestamp = 0;
			mapsList = null;
			clearCache();
		case DIFF_PACKETS:
			diffSuccessTimestamp = 0;
			diffPacketList = null;
		}
	}

	public synchronized void clearCache() {
		// The null check covers an instance restored by Java serialization, where the transient
		// map is null.
		if (organizedPacketsMap != null) {
			organizedPacketsMap.clear();
		}
	}

	/**
	 * Clears all cached data of every type from storage
	 */
	public synchronized void clear() {
		clear(Type.PACKETS);
		clear(Type.MAPS);
		clear(Type.DIFF_PACKETS);
	}

	/**
	 * Returns list of upgrade packages that haven't been notified yet
	 */
	public List<DataPacketDefWrapper> getNotNotifiedUpgradePackages(
			MobiTripContext mobiTripContext, Context context) {
		List<DataPacketDefWrapper> ret = new ArrayList<DataPacketDefWrapper>();
		// Diff packets are organized first, and then any wrapper equal to a packet currently
		// loading is dropped.
		List<DataPacketDefWrapper> organizedDiffList = DiffPacketDefWrapper
				.organizeDiffPackets(
						diffPacketList,
						ProgramModesManager.getProgramModesManager(
								mobiTripContext, context), context);

		for (DataPacketDefWrapper wrapper : organizedDiffList) {
			boolean isLoadng = false;
			for (DataPacketDefWrapper loadingWrapper : mobiTripContext
					.getLoadingPackets()) {
				if (Objects.eq(wrapper, loadingWrapper)) {
					isLoadng = true;
				}
			}
			if (!isLoadng)
				ret.add(wrapper);
		}
		return ret;
	}

	public Map<String, Map<Integer, List<Pair<DataPacketDefWrapper, MapDefWrapper>>>> getOrganizedDataPacekts(
			MobiTripContext mobiTripContext, Context androidContext) {
		// Rebuilds when the map is null or empty, so an empty organize result is recomputed on
		// every call.
		if (organizedPacketsMap == null || organizedPacketsMap.size() == 0) {
			organizedPacketsMap = DataPacketDefWrapper.organizeDataPackets(
					packetsList, ProgramModesManager.getProgramModesManager(
							mobiTripContext, androidContext),
					mobiTripContext, androidContext);
		}
		return organizedPacketsMap;
	}

	public List<Pair<DataPacketDefWrapper, MapDefWrapper>> getFormattedPacketList(
			Context context) {
		// Unlike getFormattedList, this ignores which URL the packet list came from.
		return packetsList == null ? new ArrayList<Pair<DataPacketDefWrapper, MapDefWrapper>>()
				: formatList(packetsList, context);
	}

	/**
	 * Returns formatted list of packets in more useful data structure
	 */
	public List<Pair<DataPacketDefWrapper, MapDefWrapper>> getFormattedList(
			String url, Context context) {
		// A URL other than the one the packets were stored with gives an empty list, as do no URL
		// and no packets.
		if (packetsLastURL == null || !packetsLastURL.equals(url)
				|| packetsList == null) {
			return new ArrayList<Pair<DataPacketDefWrapper, MapDefWrapper>>();
		}

		return formatList(packetsList, context);
	}

	private static List<Pair<DataPacketDefWrapper, MapDefWrapper>> formatList(
			DataPacketList packetList, Context context) {
		List<Pair<DataPacketDefWrapper, MapDefWrapper>> retlist = new ArrayList<Pair<DataPacketDefWrapper, MapDefWrapper>>();
		if (packetList != null) {
			for (DataPacketDef pacetDef : packetList.getDataPackets()) {
				DataPacketDefWrapper packetWrap = new DataPacketDefWrapper(
						pacetDef, context);
				// Packets without a map definition are skipped; for example, three packets where
				// one has no map yield two pairs.
				MapDef mapDef = packetList.getMapDef(pacetDef);
				if (mapDef != null) {
					MapDefWrapper mapWrap = new MapDefWrapper(mapDef, null,
							context);
					retlist.add(new Pair<DataPacketDefWrapper, MapDefWrapper>(
							packetWrap, mapWrap));
				}
			}
		}
		return retlist;
	}

	/**
	 * Check if there is cached data of given type for given url
	 */
	public boolean isCached(Type type, String fullURL) {
		// URLs are compared by exact string equality, so a null fullURL never matches a stored
		// URL.
		switch (type) {
		case PACKETS:
			if (packetsList == null || packetsLastURL == null
					|| !packetsLastURL.equals(fullURL)) {
				return false;
			}
			break;
		case MAPS:
			if (mapsList == null || mapsLastURL == null
					|| !mapsLastURL.equals(fullURL)) {
				return false;
			}
			break;
		case DIFF_PACKETS:
			if (diffPacketList == null || diffLastURL == null
					|| !diffLastURL.equals(fullURL)) {
				return false;
			}
			break;
		default:
			return false;
		}

		return true;
	}

	public List<Pair<DataPacketDef, MapDef>> getNotNotifiedNewPackages(
			ProgramModesManager programModesManager,
			MobiTripContext mobiTripContext) {
		List<Pair<DataPacketDef, MapDef>> tmp = new ArrayList<Pair<DataPacketDef, MapDef>>();
		List<Pair<DataPacketDef, MapDef>> ret = new ArrayList<Pair<DataPacketDef, MapDef>>();

		// A null notified list, or no packet list, gives an empty result.
		if (lastPacketsNotifiedList == null) {
			ret = tmp;
		} else {
			if (packetsList != null)
				tmp = DataPacketDefWrapper.findNewTypeOfPackets(
						lastPacketsNotifiedList, packetsList,
						programModesManager);
			// Drops every new packet whose definition equals that of a packet currently loading.
			for (Pair<DataPacketDef, MapDef> pair : tmp) {
				boolean isLoading = false;
				for (DataPacketDefWrapper lodingWrapper : mobiTripContext
						.getLoadingPackets()) {
					if (Objects.eq(lodingWrapper.getDataPacketDef(), pair.first)) {
						isLoading = true;
						break;
					}
				}
				if (!isLoading) {
					ret.add(pair);
				}
			}
		}
		return ret;
	}

	public List<MapDef> getNotNotifiedMapUpgrades(
			ProgramModesManager programModesManager,
			MobiTripContext mobiTripContext) {
		List<MapDef> tmp = new ArrayList<MapDef>();
		List<MapDef> ret = new ArrayList<MapDef>();

		// Mirrors getNotNotifiedNewPackages for maps: an upgraded map already in the loading list
		// is not reported.
		if (lastMapsNotifiedList == null) {
			ret = tmp;
		} else {
			if (packetsList != null)
				tmp = MapDefWrapper.findUpgradedMaps(lastMapsNotifiedList,
						packetsList, programModesManager);
			for (MapDef mapDef : tmp) {
				boolean isLoading = false;
				for (MapDefWrapper lodingWrapper : mobiTripContext
						.getLoadingMaps()) {
					if (Objects.eq(lodingWrapper.getMapDef(), mapDef)) {
						isLoading = true;
						break;
					}
				}
				if (!isLoading) {
					ret.add(mapDef);
				}
			}
		}
		return ret;
	}

	/**
	 * Checks only the packet notified list, not the maps one.
	 */
	public boolean isLastNotifiedListEmpty() {
		return lastPacketsNotifiedList == null
				|| lastPacketsNotifiedList.size() == 0;
	}

	public void markCurrentDataPacketListAsNotified() {
		// Does nothing unless a packet list with a positive version is cached. Otherwise it
		// replaces the notified list with one entry per current packet and empties the organized
		// map so it is rebuilt.
		if (packetsList != null && packetsVersion > 0) {
			lastPacketsNotifiedList.clear();
			for (DataPacketDef packetDef : packetsList.getDataPackets()) {
				lastPacketsNotifiedList.add(SimpleProgramMode
						.getSimpleProgramMode(packetDef));
			}
			notifiedPacketsVersion = packetsVersion;
			clearCache();
		}
	}

	public void markCurrentMapsListAsNotified() {
		// Uses the same guard as the packet variant, adds the map definition of each current
		// packet, and stores the packet version as the notified maps version; the organized map is
		// not cleared.
		if (packetsList != null && packetsVersion > 0) {
			lastMapsNotifiedList.clear();
			for (DataPacketDef packetDef : packetsList.getDataPackets()) {
				lastMapsNotifiedList.add(SimpleProgramMode
						.getSimpleProgramMode(packetsList.getMapDef(packetDef)));
			}
			notifiedMapsVersion = packetsVersion;
		}
	}

	public void setReadyToWrite(boolean readyToWrite) {
		this.readyToWrite = readyToWrite;
	}

	public boolean isReadyToWrite() {
		return readyToWrite;
	}
}
