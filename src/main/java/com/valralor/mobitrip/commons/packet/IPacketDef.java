/*
 * Contract shared by packet definitions: identity, file and download locations, versions,
 * grouping, filters, polygon and XML or JSON output, plus the limits and defaults that PacketDef
 * applies.
 */
package com.valralor.mobitrip.commons.packet;

import java.io.Serializable;

public interface IPacketDef extends Serializable{

	/**
	 * PacketDef's main constructor rejects an empty place id or one longer than this.
	 */
	public static final int MAX_PLACE_ID_LENGTH = 24;
	public static final int MAX_PACKET_NAME_LENGTH = 60;
	public static final int MAX_PACKET_FILE_NAME_LENGTH = 60;
	/**
	 * Applied whenever a packet is built or read from XML without a minimum app version.
	 */
	public static final String DEFAULT_MIN_APP_VERSION = "1.0.0";
	
	/**
	 * Initial filters value in PacketDef, kept when no filters are supplied.
	 */
	public static final String DEFAULT_FILTER = "ANY";
	public static final String STR_FILTERS_DELIMITER = ",";
	
	int getId();
	
	String getDescription();

	String getFileName();
	
	String getUrl();
	
	String getFtpUrl();
	
	long getFileSize();
	
	String getVersion();
	int    getNumericVersion();
	String getMinAppVersion();
	int    getMinAppNumericVersion();
	
	String getJson();
	String getXml();
	
	boolean hasElementsCount();
	Integer getElementsCount();
	String getGroupId();
	String getGroupName();
	String getName();
	
	String getLngId();
	
	String getPlaceId();
	
	boolean hasFilters();
	String[] getFilters();
	
	boolean hasIcon();
	
	boolean hasPolygon();
	Polygon getPolygon();
}
