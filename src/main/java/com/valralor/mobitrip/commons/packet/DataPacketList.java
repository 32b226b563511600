/*
 * Bundles a list of DataPacketDef entries with a map from map id to MapDef and an optional
 * lastUpdated stamp, and converts the whole bundle to and from XML through Simple XML and JSON
 * through JsonUtils. getMapDef finds a packet's map through the packet's map id. Constructors copy
 * the given packets and maps into new containers, and getDataPackets returns a copy of the list.
 * Equality compares the packets in order, the maps and lastUpdated, while the hash uses only the
 * two sizes.
 */
package com.valralor.mobitrip.commons.packet;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParseException;
import com.valralor.mobitrip.commons.json.JsonUtils;
import com.valralor.mobitrip.commons.map.MapDef;
import com.valralor.mobitrip.commons.utils.SimpleXMLUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Serializable;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.ElementMap;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.Serializer;

@Root
public class DataPacketList implements Serializable {
	private static final long serialVersionUID = -1844724827498143537L;
	
	@ElementList (required = false)
	private List<DataPacketDef> packets;

	/**
	 * Keyed by map id and written as an XML map element.
	 */
	@ElementMap (required = false)
	private Map<Integer, MapDef> maps;

	@Attribute (required = false)
	private Long lastUpdated;
	
	DataPacketList() {
		packets = new ArrayList<DataPacketDef>();
		maps = new HashMap<Integer, MapDef>();
	}
	
	/**
	 * Both containers are copied, so later changes to dpackets or maps do not reach this object;
	 * null for either throws from addAll or putAll.
	 */
	public DataPacketList(Collection<DataPacketDef> dpackets, Map<Integer, MapDef> maps, Long lastUpdated) {
		packets = new ArrayList<DataPacketDef>();
		packets.addAll(dpackets);
		this.maps = new HashMap<Integer, MapDef>();
		this.maps.putAll(maps);
		this.lastUpdated = lastUpdated;
	}

	public DataPacketList(Collection<DataPacketDef> dpackets, Map<Integer, MapDef> maps) {
		this(dpackets, maps, null);
	}

	public List<DataPacketDef> getDataPackets() {
		return new ArrayList<DataPacketDef>(packets);
	}
	
	/**
	 * Returns null when no MapDef is stored under the packet's map id.
	 */
	public MapDef getMapDef(DataPacketDef p) {
		return maps.get(p.getMapId());
	}
	
	public DataPacketList(DataPacketList pList) {
		this(pList.packets, pList.maps, pList.lastUpdated);
	}

	public int getPktListSize() {
	  return packets.size();
	}
	
	/**
	 * Exceptions from the serializer are swallowed, and the method then returns null.
	 */
	public String getXml() {
		String result = null;
		Serializer serializer = SimpleXMLUtils.getSerializer();
		StringWriter fw = null;
		try {
			fw = new StringWriter();
			serializer.write(this, fw);
			result = fw.toString();
		} catch (Exception ex) {
		} finally {
			if (fw != null) {
				try {
					fw.close();
				} catch (IOException ioe) {
				}
			}
		}
		return result;
	}
	
	public String getJson() {
		String jason = null;
		try {
			OutputStream os = new ByteArrayOutputStream();
			JsonGenerator generator = JsonUtils.openDocument(os);
			JsonUtils.generateToJason(generator, this);
			JsonUtils.closeDocment(generator);
			jason = os.toString();
		} catch (IOException e) {
		}		
		return jason;
	}
	
	/**
	 * A null xml throws from the StringReader constructor. The false flag reads non-strictly.
	 */
	public static DataPacketList fromXml(String xml) throws Exception {
		StringReader sr = null;
		Serializer serializer = SimpleXMLUtils.getSerializer();
		DataPacketList pl = null;
		try {
			sr = new StringReader(xml);
			pl = serializer.read(DataPacketList.class, new StringReader(xml), false);
		} finally {
			if (sr != null) 
				sr.close();
		}
		return pl;
	}

	/**
	 * jason.getBytes() uses the platform default charset, matching the decoding in getJson; a null
	 * string gives null.
	 */
	public static final DataPacketList fromJson(String jason) throws JsonParseException, IOException {
		DataPacketList obj = jason == null
				? null
				: JsonUtils.getDataPacketListFromJson(JsonUtils.getParser(new ByteArrayInputStream(jason.getBytes())));
		return obj;
	}
	
	public Long getLastUpdated() {
		return lastUpdated;
	}

	public boolean isLastUpdatedSet() {
		return lastUpdated != null;
	}
	
	@Override
	public String toString() {
		return getXml();
	}
	
	@Override
	public boolean equals(Object obj) {
		if (obj == null || !(obj instanceof DataPacketList))
			return false;
		DataPacketList other = (DataPacketList)obj;
		return   new EqualsBuilder()
		        .append(this.packets, other.packets)
		        .append(this.maps, other.maps)
		        .append(this.lastUpdated, other.lastUpdated)
		        .isEquals();
	}
	
	/**
	 * Only the packet and map counts feed the hash, which stays consistent with equals because
	 * equal bundles have equal sizes. For example, any two bundles with one packet and one map
	 * hash alike.
	 */
	@Override
	public int hashCode() {
		return  new HashCodeBuilder(17, 37)
				 				.append(packets.size())
				 				.append(maps.size())
				 				.toHashCode();
	}
}
