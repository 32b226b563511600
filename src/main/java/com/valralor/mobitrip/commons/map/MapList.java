/*
 * Holds an ordered list of MapDef entries plus an optional lastUpdated stamp. It converts the list
 * to and from XML with the shared Simple XML serializer, and to and from JSON with JsonUtils.
 * Every constructor and getMaps copy the list, so the internal one is never handed out. getXml and
 * getJson return null on failure, whereas fromXml and fromJson pass their errors to the caller.
 */
package com.valralor.mobitrip.commons.map;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParseException;
import com.valralor.mobitrip.commons.json.JsonUtils;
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
import java.util.List;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.Serializer;

@Root
public class MapList implements Serializable {

	private static final long serialVersionUID = -2352745190131164914L;

	@ElementList(required = false)
	private List<MapDef> maps;

	@Attribute(required = false)
	private Long lastUpdated;

	/**
	 * Used by the XML serializer; it starts with an empty list and no timestamp.
	 */
	MapList() {
		this.maps = new ArrayList<MapDef>();
	}

	public MapList(Collection<MapDef> maps, Long lastUpdated) {
		this.maps = new ArrayList<MapDef>();
		// addAll throws a NullPointerException for a null collection, so maps is never left null.
		this.maps.addAll(maps);
		this.lastUpdated = lastUpdated;
	}

	public MapList(Collection<MapDef> maps) {
		this(maps, null);
	}

	/**
	 * Unlike the MapLinksList copy constructor, this one carries the timestamp over.
	 */
	public MapList(MapList other) {
		this(other.maps, other.lastUpdated);
	}

	public List<MapDef> getMaps() {
		return new ArrayList<MapDef>(this.maps);
	}

	public int getMapListSize() {
		return this.maps.size();
	}

	/**
	 * On any serializer exception the method returns null, and toString passes that null on.
	 */
	public String getXml() {
		String ret = null;
		Serializer serializer = SimpleXMLUtils.getSerializer();
		StringWriter fw = null;
		try {
			fw = new StringWriter();
			serializer.write(this, fw);
			ret = fw.toString();
		} catch (Exception e) {
			return ret;
		} finally {
			try {
				if (fw != null) {
					fw.close();
				}
			} catch (IOException e) {
			}

		}
		return ret;
	}

	public String getJson() {
		String ret = null;
		try {
			OutputStream outputStream = new ByteArrayOutputStream();
			JsonGenerator jsonGenerator = JsonUtils.openDocument(outputStream);
			JsonUtils.generateToJason(jsonGenerator, this);
			JsonUtils.closeDocment(jsonGenerator);
			// Decoded with the platform default charset; the method gives null if JsonUtils throws
			// an IOException.
			ret = outputStream.toString();
		} catch (IOException e) {
		}
		return ret;
	}

	public static final MapList fromJson(String json) throws JsonParseException, IOException {
		// Returns null for null input instead of throwing.
		return (json == null) ? null : JsonUtils.getMapListFromJson(JsonUtils.getParser(new ByteArrayInputStream(json.getBytes())));
	}

	public static MapList fromXml(String xml) throws Exception {
		StringReader sr = null;
		Serializer serializer = SimpleXMLUtils.getSerializer();
		try {
			sr = new StringReader(xml);
			// Reads in non-strict mode, so unknown XML content is skipped rather than rejected.
			return serializer.read(MapList.class, new StringReader(xml), false);
		} finally {
			if (sr != null) {
				sr.close();
			}
		}
	}

	public Long getLastUpdated() {
		return this.lastUpdated;
	}

	public boolean isLastUpdatedSet() {
		return this.lastUpdated != null;
	}

	@Override
	public String toString() {
		return this.getXml();
	}

	@Override
	public boolean equals(Object other) {
		boolean ret = false;
		if ((other != null) && (other instanceof MapList)) {
			MapList otherList = (MapList) other;
			// Equal only if both hold the same MapDef entries in the same order and the same
			// lastUpdated, with two nulls counting as equal.
			ret = new EqualsBuilder().append(this.maps, otherList.maps).append(this.lastUpdated, otherList.lastUpdated).isEquals();
		}
		return ret;
	}

	@Override
	public int hashCode() {
		// Uses only the entry count, so any two three-entry lists share a hash; this still agrees
		// with equals.
		return new HashCodeBuilder(17, 37).append(this.maps.size()).toHashCode();
	}
}
