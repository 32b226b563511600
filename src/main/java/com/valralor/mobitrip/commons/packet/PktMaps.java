/*
 * Holds a list of packets beside their map definitions keyed by map id; both getters hand out the
 * live collections.
 */
package com.valralor.mobitrip.commons.packet;

import com.valralor.mobitrip.commons.map.MapDef;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PktMaps<T extends PacketDef, Z extends MapDef>
{
	private List<T> packets = new ArrayList<T>();
	private Map<Integer, Z> maps = new HashMap<Integer, Z>();
	
	public List<T> getList(){ return packets; }
	
	public Map<Integer, Z> getMap(){ return maps; }
	
	public void addPacket(T pkt) { packets.add(pkt); }
	
	/**
	 * Keeps the first map stored for an id; later maps with the same id are ignored.
	 */
	public void putMap(Z map) { if(!maps.containsKey(map.getId())) maps.put(map.getId(), map); }
}
