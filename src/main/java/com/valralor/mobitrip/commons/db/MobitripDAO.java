/*
 * Storage contract for the definitions of maps, data packets and diff packets. Entries can be
 * looked up by numeric id or by language, place, type and filters. They can be inserted, or
 * removed by file name. Sorted file-name lists and per-kind last-updated timestamps let callers
 * compare stored content with the files present.
 */
package com.valralor.mobitrip.commons.db;

import com.valralor.mobitrip.commons.map.MapDef;
import com.valralor.mobitrip.commons.packet.DataPacketDef;
import com.valralor.mobitrip.commons.packet.DiffPacketDef;
import com.valralor.mobitrip.commons.packet.PacketDef;

import java.util.List;

public interface MobitripDAO {

	public MapDef getMapDef(int mapId);
	
	public List<String> getSortedMapFileNamesList();
	
	public long getMapsLastUpdatedTimestamp();
	
	public DataPacketDef getPacketDef(int packetId);
	
	public List<String> getSortedPacketFileNamesList();
	
	public long getPacketsLastUpdatedTimestamp();
	
	/**
	 * Looks up a single packet within a language and place, rather than by id alone.
	 */
	public DataPacketDef getPacketDef(String lng, String placeId, int packetId);
	
	public void insert(MapDef mapDef);
	
	public void insert(DataPacketDef packetDef);

	public void removePacket(String packetFileName);
	
	public void removeMap(String mapFileName);
	
	public List<MapDef> getMapDef(String lng);

	public List<MapDef> getMapDef(String [] placesIds, String lng);

	public MapDef getMapDef(String mapName, String lng);
	
	public List<DataPacketDef> getPacketDef(String placeId, String lng);
	
	public List<DataPacketDef> getPacketDef(String placeId, String lng,  String type);

	/**
	 * Narrows by place, language and type, then by any number of filter values.
	 */
	public List<DataPacketDef> getPacketDef(String placeId, String lng, String type, String ... filters);
	
	public DiffPacketDef getDiffPacketDef(int id);
	
	public List<DiffPacketDef> getDiffPacketDef(List<PacketDef> packetDef);
	
	public List<String> getSortedDiffPacketFileNamesList();
	
	public void removeDiffPacket(String diffFileName);

	public void insert(DiffPacketDef pd);
	
	/**
	 * The same as the single-argument overload, with a server URL as well.
	 */
	public List<DiffPacketDef> getDiffPacketDef(List<PacketDef> newPacketsDef, String serverUrl);

}
