/*
 * Holds one link record: an integer map id, a place id, a language id and a details URL. Simple
 * XML writes the first three as attributes and the URL as one converted element. No setter changes
 * the fields after construction. Equality and hashing cover all four fields, while toString leaves
 * the URL out.
 */
package com.valralor.mobitrip.commons.map;

import com.valralor.mobitrip.commons.utils.Args;
import com.valralor.mobitrip.commons.utils.UrlStringConverter;

import java.io.Serializable;

import org.apache.commons.lang.builder.HashCodeBuilder;
import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.convert.Convert;

@Root
public class MapLink implements Serializable {

	private static final long serialVersionUID = 8011564894662349733L;

	@Attribute
	private int mapId;

	@Attribute
	private String placeId;

	@Attribute
	private String langId;

	@Element
	@Convert(UrlStringConverter.class)
	private String mapDetailsUrl;

	/**
	 * Lets the XML serializer create the object before it fills the fields by reflection.
	 */
	MapLink() {
	}

	/**
	 * Rejects a mapId of zero or below, null place or language ids, and a null or empty URL before
	 * any field is assigned.
	 */
	public MapLink(int mapId, String placeId, String langId, String mapDetailsUrl) {
		Args.checkCondition(mapId > 0);
		Args.checkCondition(placeId != null);
		Args.checkCondition(langId != null);
		Args.checkNotNull(mapDetailsUrl);
		Args.checkCondition(mapDetailsUrl.toString().length() > 0);

		this.mapId = mapId;
		this.placeId = placeId;
		this.langId = langId;
		this.mapDetailsUrl = mapDetailsUrl;
	}

	/**
	 * Copying reuses the checking constructor, and the strings are shared because they are
	 * immutable.
	 */
	public MapLink(MapLink mapLink) {
		this(mapLink.mapId, mapLink.placeId, mapLink.langId, mapLink.mapDetailsUrl);
	}

	public String getPacketDetailsUrl() {
		return mapDetailsUrl;
	}

	public int getPacketId() {
		return mapId;
	}

	public String getPlaceId() {
		return placeId;
	}

	public String getLangId() {
		return langId;
	}

	@Override
	public boolean equals(Object other) {
		boolean ret = false;

		if ((other != null) && (other instanceof MapLink)) {
			MapLink otherLink = (MapLink) other;
			ret = ((this.mapId == otherLink.mapId) && (this.placeId.equals(otherLink.placeId)) && (this.langId.equals(otherLink.langId)) &&
					(this.mapDetailsUrl.toString().equals(otherLink.mapDetailsUrl.toString())));
		}
		return ret;
	}

	@Override
	public int hashCode() {
		return new HashCodeBuilder(3, 21).append(this.mapId).append(this.placeId).append(this.langId).append(this.mapDetailsUrl).hashCode();
	}

	@Override
	public String toString() {
		// Gives "7,p1,en" for map 7, place p1 and language en; the URL is not part of the text.
		return new StringBuilder().append(this.mapId).append(",").append(this.placeId).append(",").append(this.langId).toString();
	}
}
