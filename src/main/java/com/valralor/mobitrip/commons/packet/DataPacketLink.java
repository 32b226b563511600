/*
 * Pairs a packet id with the URL of that packet's details, both written as optional XML elements.
 * The public constructors reject an id that is not positive or a URL that is null or empty.
 * Equality compares the id and the URL text.
 */
package com.valralor.mobitrip.commons.packet;

import com.valralor.mobitrip.commons.utils.Args;
import com.valralor.mobitrip.commons.utils.UrlStringConverter;

import org.apache.commons.lang.builder.HashCodeBuilder;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.convert.Convert;

@Root
public class DataPacketLink  {

	@Element (required = false)
	private int	packetId;
	
	@Element (required = false)
	@Convert(UrlStringConverter.class)
	private String packetDetailsUrl;
	
	DataPacketLink() {
	}
	
	public DataPacketLink(int packetId, String packetDetailsUrl) {
		Args.checkCondition(packetId>0);
		Args.checkNotNull(packetDetailsUrl);
		Args.checkCondition(packetDetailsUrl.toString().length() > 0);
		this.packetId = packetId;
		this.packetDetailsUrl = packetDetailsUrl;
	}
	
	/**
	 * The copy goes through the validating constructor, so copying a link whose id is 0, such as
	 * one read without a packetId element, throws.
	 */
	public DataPacketLink(DataPacketLink pLink) {
		this(pLink.packetId, pLink.packetDetailsUrl);
	}
	
	public String getPacketDetailsUrl() {
		return packetDetailsUrl;
	}

	public int getPacketId() {
		return packetId;
	}
	
	
	@Override
	public boolean equals(Object obj) {
		boolean equal = false;
		if (obj != null) {
			if (obj instanceof DataPacketLink) { 
			 DataPacketLink item = (DataPacketLink)obj;
			 equal = this.packetId == item.packetId 
			 &&	this.packetDetailsUrl.toString().equals(item.packetDetailsUrl.toString());
			}
		}
		return equal;
	}

	
	/**
	 * Hashes the same two fields that equals compares, so equal links share a hash code.
	 */
	@Override
	public int hashCode() {
		return new HashCodeBuilder(3, 21)
					.append(packetId)
		 			.append(packetDetailsUrl)
		 			.hashCode();
	}
}
