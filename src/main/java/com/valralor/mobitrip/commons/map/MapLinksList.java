/*
 * Wraps an ordered list of MapLink records and an optional lastUpdated stamp. It converts the
 * whole list to and from XML through the shared Simple XML serializer, and to and from JSON
 * through JsonUtils. The constructors and the getter copy the list, so callers never share the
 * internal one. The serializing methods swallow failures and return null, while the static parsers
 * let exceptions through to the caller.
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
public class MapLinksList implements Serializable {

	private static final long serialVersionUID = -2204587142575802283L;

	/**
	 * Optional in XML; the no-argument constructor starts it as an empty list.
	 */
	@ElementList(required = false)
	private List<MapLink> list;

	/**
	 * Null means no timestamp is set, which isLastUpdatedSet reports.
	 */
	@Attribute(required = false)
	private Long lastUpdated;

	MapLinksList() {
		this.list = new ArrayList<MapLink>();
	}

	public MapLinksList(Collection<MapLink> links, Long lastUpdated) {
		this.list = new ArrayList<MapLink>();
		this.list.addAll(links);
		this.lastUpdated = lastUpdated;
	}

	public MapLinksList(List<MapLink> packetLinks) {
		this(packetLinks, null);
	}

	public List<MapLink> getDataPacketLinks() {
		return new ArrayList<MapLink>(this.list);
	}

	/**
	 * Goes through the List constructor, so the copy has the same links but a null lastUpdated.
	 */
	public MapLinksList(MapLinksList otherLinks) {
		this(otherLinks.list);
	}

	public MapLinksList(Collection<MapLink> links) {
		this(links, null);
	}

	public int getLinksListSize() {
		return this.list.size();
	}

	/**
	 * Returns null if the serializer throws. Closing a StringWriter has no effect, so the inner
	 * catch never runs in practice.
	 */
	public String getXml()  {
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

	public static MapLinksList fromJson(String json) throws JsonParseException, IOException {
		// A null input gives null. Otherwise the string is turned into bytes with the platform
		// default charset before JsonUtils parses it.
		return (json == null) ? null : JsonUtils.getMapLinksListFromJson(JsonUtils.getParser(new ByteArrayInputStream(json.getBytes())));
	}

	/**
	 * Returns null if any JsonUtils step throws an IOException; the buffered bytes are decoded
	 * with the default charset.
	 */
	public String getJson() {
		String ret = null;
		try {
			OutputStream outputStream = new ByteArrayOutputStream();
			JsonGenerator jsonGenerator = JsonUtils.openDocument(outputStream);
			JsonUtils.generateToJason(jsonGenerator, this);
			JsonUtils.closeDocment(jsonGenerator);
			ret = outputStream.toString();
		} catch (IOException e) {
		}
		return ret;
	}

	public static MapLinksList fromXml(String xml) throws Exception {
		StringReader sr = null;
		Serializer serializer = SimpleXMLUtils.getSerializer();
		try  {
			sr = new StringReader(xml);
			// Reads in non-strict mode, so XML elements or attributes unknown to this class are
			// ignored. A null string fails with a NullPointerException in the StringReader.
			return serializer.read(MapLinksList.class, new StringReader(xml), false);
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
		if ((other != null) && (other instanceof MapLinksList)) {
			MapLinksList otherL = (MapLinksList) other;
			// Compares the links in order, element by element with MapLink.equals, and compares
			// lastUpdated null-safely.
			ret = new EqualsBuilder().append(this.list, otherL.list).append(this.lastUpdated, otherL.lastUpdated).isEquals();
		}
		return ret;
	}

	@Override
	public int hashCode() {
		// The hash depends only on the link count, so lists that are equal always hash alike,
		// while different lists of the same size collide.
		return HashCodeBuilder.reflectionHashCode(this.list.size());
	}
}
