/*
 * Describes one downloadable map: its identity (id, language, place), names, file, icon, download
 * URLs, size, version, filters and coverage area. Simple XML annotations shape its XML form, and
 * JsonUtils produces and reads its JSON form. The main constructor validates input and derives the
 * numeric versions and normalized filters. fromXml repeats part of this because the serializer
 * fills fields directly. The IPacketDef getters delegate to the map-specific ones, so callers can
 * handle maps like packets.
 */
package com.valralor.mobitrip.commons.map;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.valralor.mobitrip.commons.json.JsonUtils;
import com.valralor.mobitrip.commons.packet.IPacketDef;
import com.valralor.mobitrip.commons.packet.Polygon;
import com.valralor.mobitrip.commons.utils.Args;
import com.valralor.mobitrip.commons.utils.FilterUtils;
import com.valralor.mobitrip.commons.utils.SimpleXMLUtils;
import com.valralor.mobitrip.commons.utils.UrlStringConverter;
import com.valralor.mobitrip.commons.utils.Version;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.convert.Convert;

@Root
public class MapDef implements IPacketDef {
	
	private static final long serialVersionUID = 13412412412L;

	/**
	 * Optional on read; in that case the field stays 0, which the constructor itself would reject.
	 */
	@Attribute(required = false)
	private int mapId;

	@Element
	private String lngId;

	@Element
	private String placeId;

	@Element
	private String mapName;

	@Element
	private String mapFileName;
	
	@Element(required = false)
	private String iconFileName;
	
	@Element(required = false)
	@Convert(UrlStringConverter.class)
	private String iconUrl;
	
	@Element(required=false)
	protected Integer elementsCount;
	
	/**
	 * Stays "ANY" unless the constructor receives non-null filters or the XML supplies the
	 * element.
	 */
	@Element(required=false)
	protected String filters = "ANY";
	
	@ElementList(required=false)
	private List<MapLocationDef> mapLocations = new ArrayList<MapLocationDef>();
	
	@Element(data = true, required = false)
	private String description;

	@Element
	private String version;

	@Element(required = false)
	@Convert(UrlStringConverter.class)
	private String mapUrl;

	@Element(required = false)
	@Convert(UrlStringConverter.class)
	private String mapFtpUrl;

	@Element(required = false)
	private long mapFileSize;
	
	/**
	 * Derived from version by Version.fromString, never set on its own.
	 */
	@Element(required = false)
	private int numericVersion;

    @Element(required=false, type=MapArea.class)
    protected MapArea mapArea;

    @Element(required=false)
    protected String minAppVersion;
    
	@Element(required=false)
    protected String groupId = null;
    
	@Element(required=false)
    protected String groupName = null;

    @Element(required=false)
	protected Integer minAppNumericVersion;

	/**
	 * A no-argument constructor for the XML serializer.
	 */
	MapDef() {
	}

	public MapDef(int mapId, String lngId, String placeId, String mapName, String mapFileName,
			String iconFileName, String description, String version, String filters, MapArea mapArea, String minAppVersion) {
		// Builds a map with no download URLs and a file size of 0.
		this(mapId, lngId, placeId, mapName, mapFileName, iconFileName, description, version, null, null, 0, filters, mapArea, minAppVersion);
	}
	
	/**
	 * Copies only the main constructor's parameters. iconUrl, elementsCount, map locations,
	 * groupId and groupName keep their defaults, and the numeric versions are recomputed. The
	 * MapArea object is shared with the source.
	 */
	public MapDef(MapDef mapDef) {
		this(mapDef.mapId, mapDef.lngId, mapDef.placeId, mapDef.mapName, mapDef.mapFileName,
				mapDef.iconFileName, mapDef.description, mapDef.version, mapDef.mapUrl, mapDef.mapFtpUrl, mapDef.mapFileSize, mapDef.filters, mapDef.mapArea, mapDef.minAppVersion);
	}

	public MapDef(int mapId, String lngId, String placeId, String mapName, String mapFileName,
			String iconFileName, String description, String version, String mapUrl,
			String mapFtpUrl, long mapFileSize, String filters, MapArea mapArea, String minAppVersion) {
		super();
		// Requires a positive id, a place id of 1 to 24 characters, a name and a file name of 1 to
		// 60 characters each, and a non-empty version. The language only has to be non-null.
		Args.checkCondition(mapId > 0);
		Args.checkNotNull(lngId);
		Args.checkNotNull(placeId);
		Args.checkCondition(placeId.length() > 0 && placeId.length() <= 24);
		Args.checkNotNull(mapName);
		Args.checkCondition(mapName.length() > 0 && mapName.length() <= 60);
		Args.checkNotNull(mapFileName);
		Args.checkCondition(mapFileName.length() > 0 && mapFileName.length() <= 60);
		Args.checkNotNull(version);
		Args.checkCondition(version.length() > 0);
		this.mapId = mapId;
		this.lngId = lngId;
		this.placeId = placeId;
		this.mapName = mapName;
		this.mapFileName = mapFileName;
		this.iconFileName = iconFileName;
		this.description = description;
		this.version = version;
		this.mapUrl = mapUrl;
		this.mapFtpUrl = mapFtpUrl;
		this.mapFileSize = mapFileSize;
		// Null filters keep the "ANY" default; other values are normalized through FilterUtils.
		if(filters != null) {
			this.filters = FilterUtils.updateFilters(filters);
		}
		this.numericVersion = Version.fromString(version);
		this.mapArea = mapArea;
		// A null minimum app version becomes "1.0.0"; otherwise it is trimmed, so " 2.1.0 "
		// becomes "2.1.0", before the numeric form is derived.
		this.minAppVersion = minAppVersion ==  null ? "1.0.0":  minAppVersion.trim();
		this.minAppNumericVersion = Version.fromString(this.minAppVersion);
	}

	public int getMapId() {
		return mapId;
	}

	@Override
	public String getLngId() {
		return lngId;
	}

	@Override
	public String getPlaceId() {
		return placeId;
	}

	public String getMapName() {
		return mapName;
	}

	public String getMapFileName() {
		return mapFileName;
	}

	@Override
	public String getDescription() {
		return description;
	}

	@Override
	public String getVersion() {
		return version;
	}

	@Override
	public int getNumericVersion() {
		return numericVersion;
	}
	
	@Override
	public String getMinAppVersion() {
		return minAppVersion;
	}
	
	@Override
	public int getMinAppNumericVersion() {
		// The field is an Integer and may be unset after XML reading; in that case the result is
		// 0.
		return minAppNumericVersion == null ? 0 : minAppNumericVersion.intValue();
	}
	
	public void setMapUrl(String mapUrl) {
		this.mapUrl = mapUrl;
	}

	public String getMapUrl() {
		return mapUrl == null ? null : mapUrl.toString();
	}
	
	public void setMapFtpUrl(String mapFtpUrl) {
		this.mapFtpUrl = mapFtpUrl;
	}

	public String getMapFtpUrl() {
		return mapFtpUrl;
	}
	
	public void setMapLocationDef(List<MapLocationDef> mapLoactionDef) {
		this.mapLocations = mapLoactionDef;
	}
	
	public List<MapLocationDef> getMapLocationDef() {
		return mapLocations;
	}

	public long getMapFileSize() {
		return mapFileSize;
	}

	public void setMapFileSize(long packetFileSize) {
		this.mapFileSize = packetFileSize;
	}

	public void setElementsCount(int elementsCount) {
		this.elementsCount = elementsCount;
	}

	public void setGroupId(String groupId) {
		this.groupId = groupId;
	}

	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}
	
	@Override
	public boolean equals(Object obj) {
		if (obj == null || !(obj instanceof MapDef)) {
			return false;
		}
		MapDef otherObject = (MapDef) obj;
		// Compares identity, names, description, version, URLs, size and icon file name. filters,
		// mapArea, iconUrl, elementsCount, groups and locations are not compared.
		return new EqualsBuilder()
				.append(this.mapId, otherObject.mapId)
				.append(this.lngId, otherObject.lngId)
				.append(this.placeId, otherObject.placeId)
				.append(this.mapName, otherObject.mapName)
				.append(this.mapFileName, otherObject.mapFileName)
				.append(this.description, otherObject.description)
				.append(this.version, otherObject.version)
				.append(this.mapUrl, otherObject.mapUrl)
				.append(this.mapFtpUrl, otherObject.mapFtpUrl)
				.append(this.mapFileSize, otherObject.mapFileSize)
				.append(this.numericVersion, otherObject.numericVersion)
				.append(this.iconFileName, otherObject.iconFileName)
				.append(this.mapFileSize, otherObject.mapFileSize)
				.isEquals();
	}

	@Override
	public int hashCode() {
		// Uses only id, language, place and file name, all of which equals also compares, so equal
		// maps get equal hashes.
		return new HashCodeBuilder(3, 21)
				.append(this.mapId)
				.append(this.lngId)
				.append(this.placeId)
				.append(this.mapFileName)
				.hashCode();
	}

	@Override
	public String getXml() {
		// Writes through the shared serializer into a string. If writing throws, the result stays
		// null.
		Serializer serializer = SimpleXMLUtils.getSerializer();
		StringWriter fw = null;
		String result = null;
		try {
			fw = new StringWriter();
            serializer.write(this, fw);
            result = fw.toString();
		} catch (Exception e) {
		} finally {
			if(fw != null) {
				try {
					fw.close();
				} catch (IOException e) {}
			}
		}
		return result;
	}
	
	@Override
	public String getJson() {
		// Returns null if JSON generation throws an IOException.
		String jason = null;
		try{
			OutputStream bas = new ByteArrayOutputStream();
			JsonGenerator generator = JsonUtils.openDocument(bas);
			JsonUtils.generateToJason(generator, this);
			JsonUtils.closeDocment(generator);
			jason = bas.toString();
		} catch(IOException e) {
		}
		return jason;
	}
	
	@Override
	public String toString() {
		// Logging or concatenating a MapDef produces its full XML.
		return getXml();
	}

	public static MapDef fromJson(String json) throws JsonParseException, IOException {
		MapDef mapDef = null;
		// A null input returns null without parsing; the bytes use the platform default charset.
		if(json != null) {
			ByteArrayInputStream bais = new ByteArrayInputStream(json.getBytes());
			JsonParser parser = JsonUtils.getParser(bais); 
			mapDef = JsonUtils.getMapDefFromJson(parser);
		}
		return mapDef;
	}
	
	
	public static MapDef fromXml(String xml) throws Exception {

		Serializer serializer = SimpleXMLUtils.getSerializer();
		StringReader sr = null;
		MapDef md = null; 
		try {
			sr = new StringReader(xml);
			// A non-strict read ignores XML elements and attributes that the class does not
			// declare.
			md = serializer.read(MapDef.class, sr, false);
			// The serializer bypasses the constructor, so the numeric version and normalized
			// filters are computed again here. minAppNumericVersion comes only from the XML.
			md.numericVersion = Version.fromString(md.version);
			md.filters = FilterUtils.updateFilters(md.filters);
		}
		finally {
			if(sr != null) {
				sr.close();
			}
		}
        return md;
	}

	@Override
	public int getId() {
		return getMapId();
	}

	@Override
	public String getFileName() {
		return getMapFileName();
	}

	@Override
	public String getUrl() {
		return getMapUrl();
	}

	@Override
	public String getFtpUrl() {
		return getMapFtpUrl();
	}

	public String getIconUrl() {
		return iconUrl;
	}

	public void setIconUrl(String iconUrl) {
		this.iconUrl = iconUrl;
	}

	public String getIconFileName() {
		return iconFileName;
	}
	
	@Override
	public long getFileSize() {
		return getMapFileSize();
	}

	@Override
	public String getName() {
		return getMapName();
	}

	@Override
	public boolean hasIcon() {
		return this.iconFileName != null;
	}

	@Override
	public boolean hasElementsCount() {
		return this.elementsCount != null;
	}

	@Override
	public Integer getElementsCount() {
		return this.elementsCount;
	}

	@Override
	public String getGroupId() {
		return groupId;
	}
	
	@Override
	public String getGroupName() {
		return groupName;
	}
	
	@Override
	public boolean hasFilters() {
		// The default "ANY" counts as having filters.
		return this.filters != null && this.filters.length() != 0;
	}

	@Override
	public String[] getFilters() {
		return FilterUtils.splitFilters(this.filters);
	}

	@Override
	public boolean hasPolygon() {
		// True only when an area with a polygon of at least one node exists.
		return mapArea != null && mapArea.getPolygon() != null && mapArea.getPolygon().getNodes().length > 0;
	}

	@Override
	public Polygon getPolygon() {
		return mapArea != null ? mapArea.getPolygon() : null;
	}

	public MapArea getMapArea() {
		return this.mapArea;
	}
	
}
