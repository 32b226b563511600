/*
 * Holds a list of DataPacketLink entries plus an optional lastUpdated stamp, and converts the
 * whole list to and from XML through Simple XML and JSON through JsonUtils. Constructors copy the
 * given collection into a new ArrayList, and getDataPacketLinks returns a copy, so neither hands
 * out the internal list. toString renders the XML form. Equality compares the list in order
 * together with lastUpdated.
 */
package com.valralor.mobitrip.commons.packet;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParseException;
import com.valralor.mobitrip.commons.json.JsonUtils;
import com.valralor.mobitrip.commons.utils.SimpleXMLUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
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
public class DataPacketLinksList {
	@ElementList (required = false)
	private List<DataPacketLink> list;

	/**
	 * Written as an attribute of the root element; null means unset, as isLastUpdatedSet reports.
	 */
	@Attribute (required = false)
	private Long lastUpdated;
	
	DataPacketLinksList() {
		list = new ArrayList<DataPacketLink>();
	}
	
	/**
	 * Copies pLinkList into a new list; a null collection throws NullPointerException from addAll.
	 */
	public DataPacketLinksList(Collection<DataPacketLink> pLinkList, Long lastUpdated) {
		list = new ArrayList<DataPacketLink>();
		list.addAll(pLinkList);
		this.lastUpdated = lastUpdated;
	}

	/**
	 * The List and Collection overloads both delegate here with lastUpdated left null. The
	 * argument's static type decides which overload runs.
	 */
	public DataPacketLinksList(List<DataPacketLink> linkList) {
		this(linkList, null);
	}
	
	public List<DataPacketLink> getDataPacketLinks() {
		return new ArrayList<DataPacketLink>(list);
	}
	
	public DataPacketLinksList(DataPacketLinksList pLinkList) {
		this(pLinkList.list, pLinkList.lastUpdated);
	}

	public DataPacketLinksList(Collection<DataPacketLink> linkList) {
		this(linkList, null);
	}
	
	public int getLinksListSize() {
	  return list.size();
	}
	
	/**
	 * Returns null if the serializer throws; a failure while closing the writer is ignored as
	 * well.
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
	 * A null xml throws from the StringReader constructor. The false argument reads non-strictly,
	 * so unmatched elements are skipped.
	 */
	public static DataPacketLinksList fromXml(String xml) throws Exception {
		StringReader sr = null;
		Serializer serializer = SimpleXMLUtils.getSerializer();
		DataPacketLinksList pl = null;
		try {
			sr = new StringReader(xml);
			pl = serializer.read(DataPacketLinksList.class, new StringReader(xml), false);
		} finally {
			if (sr != null) 
				sr.close();
		}
		return pl;
	}

	public static DataPacketLinksList fromJson(String jason) throws JsonParseException, IOException {
		DataPacketLinksList obj = jason == null
				? null
				: JsonUtils.getDataPacketLinksListFromJson(JsonUtils.getParser(new ByteArrayInputStream(jason.getBytes())));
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
		if (obj == null || !(obj instanceof DataPacketLinksList))
			return false;
		DataPacketLinksList other = (DataPacketLinksList)obj;
		return   new EqualsBuilder().append(list, other.list).append(this.lastUpdated, other.lastUpdated).isEquals();
	}
	
	/**
	 * The hash depends only on the list size. Equal lists have equal sizes, so they always hash
	 * alike.
	 */
	@Override
	public int hashCode() {
		return HashCodeBuilder.reflectionHashCode(list.size());
	}
}
