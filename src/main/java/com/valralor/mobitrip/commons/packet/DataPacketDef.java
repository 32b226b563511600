/*
 * Describes one data packet for XML and JSON exchange, adding a packet name, icon file and URL,
 * map details URL and centre coordinates to the fields held by PacketDef. The public constructors
 * pass the shared fields to the superclass and then call initValues, which validates the name, the
 * icon file name and the inherited version before storing the packet-specific values. fromXml
 * reads through the Simple XML serializer and then derives the numeric versions and normalises
 * filters. JSON goes through JsonUtils in both directions. fromJson only forwards to fromJson_2.
 */
package com.valralor.mobitrip.commons.packet;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParseException;
import com.valralor.mobitrip.commons.json.JsonUtils;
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

import org.apache.commons.lang.builder.EqualsBuilder;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.convert.Convert;

@Root
public class DataPacketDef extends PacketDef  {
	private static final long serialVersionUID = -4191230362662303300L;

	
	@Element
	private String packetName;
	
	@Element
	private String 	iconFileName;
	
	/**
	 * iconUrl and mapDetailsURL are optional in XML and pass through UrlStringConverter when read
	 * or written.
	 */
	@Element (required = false)
	@Convert(UrlStringConverter.class)
	private String 	iconUrl;
	
	
	@Element (required = false)
	@Convert(UrlStringConverter.class)
	private String mapDetailsURL;
	
	/**
	 * The centre coordinates are Long objects, so an absent element leaves them null rather than
	 * zero.
	 */
	@Element (required = false, type=Long.class)
	private Long centerLon;

	@Element (required = false, type=Long.class)
	private Long centerLat;
	
	
	/**
	 * Forwards to fromJson_2; a null string gives null.
	 */
	public static PacketDef fromJson(String jason) throws JsonParseException, IOException {
		return fromJson_2(jason);
	}


	DataPacketDef() {
	}


	public DataPacketDef(
			Integer packetId
		,	String lngId
		,	int packetType
		,	String placeId
		,	String packetName
		,	String packetFileName
		,	String iconFileName
		,	String description
		,	String version
		,	String packetUrl
		,	String packetFtpUrl
		,	String iconUrl
		,	Long packetFileSize
		,	Long centreLat
		,	Long centreLon
		,	String minAppVersion
		,	String filters
		,	Polygon polygon
		) {
		super(packetId, lngId, packetType, placeId, packetFileName, description, packetUrl, packetFtpUrl, packetFileSize, version, filters, minAppVersion, polygon);
		// initValues has to run after super(...) because it checks the inherited version and
		// packetFileName fields, which must already hold the values passed to the superclass.
		initValues(
				packetId
			,	packetName
			,	iconFileName
			,	iconUrl
			,	centreLat
			,	centreLon
			);
	}
	
	public DataPacketDef(
			PacketDef packetDef
		,	String packetName
		,	String iconFileName
		,	String iconUrl
		,	Long centreLat
		,	Long centreLon
		) {
		// The base fields come from an existing PacketDef, and the id handed to initValues is read
		// back from that same def.
		super(packetDef);
		initValues(
				packetDef.getPacketId()
			,	packetName
			,	iconFileName
			,	iconUrl
			,	centreLat
			,	centreLon
			);
		
	}
	
	/**
	 * Args throws, before any field is assigned, when packetName or iconFileName is null, empty or
	 * longer than 60 characters, or when version is null or empty. For example, a 61-character
	 * name is rejected here. The inherited packetFileName is also capped at 60 characters.
	 */
	private void initValues(
			Integer packetId
		,	String packetName
		,	String iconFileName
		,	String iconUrl
		,	Long centreLat
		,	Long centreLon
		) {
		Args.checkNotNull(packetName);
		Args.checkCondition(packetName.length() > 0 && packetName.length() <= 60);
		Args.checkCondition(packetName.length() > 0 && packetFileName.length() <= 60);
		Args.checkNotNull(iconFileName);
		Args.checkCondition(iconFileName.length() > 0 && iconFileName.length() <= 60);
		Args.checkNotNull(version);
		Args.checkCondition(version.length() > 0);
		this.packetId = packetId;
		this.packetName = packetName;
		this.iconFileName = iconFileName;
		this.iconUrl = iconUrl;
		this.centerLat = centreLat;
		this.centerLon = centreLon;
		
	}

	
	/**
	 * Short form for packets with no URLs, file size, centre, minimum app version, filters or
	 * polygon; all of those go to the full constructor as null.
	 */
	public DataPacketDef(
			int packetId
	,	String lngId
	,	int packetType
	,	String placeId
	,	String packetName
	,	String packetFileName
	,	String iconFileName
	,	String description
	,	String version
	) {
	this(	
			packetId
		,	lngId
		,	packetType
		,	placeId
		,	packetName
		, 	packetFileName
		, 	iconFileName
		, 	description
		, 	version
		, 	null
		, 	null
		, 	null
		, 	null
		,	null
		,   null
		,	null
		,	null
		,	null
		);
	}
	
	/**
	 * The copy runs through the validating constructor, so copying a def whose name or icon file
	 * name breaks the 60-character rule throws.
	 */
	public DataPacketDef(DataPacketDef def) {
		this(	def.packetId
			,	def.lngId
			,	def.packetType
			,	def.placeId
			,	def.packetName
			, 	def.packetFileName
			, 	def.iconFileName
			, 	def.description
			, 	def.version
			, 	def.packetUrl
			, 	def.packetFtpUrl
			, 	def.iconUrl
			, 	def.packetFileSize
			,	def.centerLat
			,	def.centerLon
			,	def.minAppVersion
			,	def.filters
			,	def.polygon
		);
	}

	public String getPacketName() {
		return packetName;
	}

	/**
	 * Lookups through the base type get the packet name.
	 */
	@Override
	public String getName() {
		return getPacketName();
	}

	public String getIconFileName() {
		return iconFileName;
	}

	public void setIconUrl(String iconUrl) {
		this.iconUrl = iconUrl;
	}

	public String getIconUrl() {
		return iconUrl;
	}
	
	

	public void setMapDetailsURL(String mapDetailsURL) {
		this.mapDetailsURL = mapDetailsURL;
	}
	
	public String getMapDetailsURL() {
		return mapDetailsURL;
	}
	
	public Long getCenterLon() {
		return centerLon;
	}
	
	
	public Long getCenterLat() {
		return centerLat;
	}
	
	
	/**
	 * An icon counts as present once the file name is set; iconUrl is not consulted.
	 */
	@Override
	public boolean hasIcon() {
		return iconFileName != null;
	}
    
	/**
	 * Combines PacketDef.equals with the name, icon file, icon URL, centre and minimum app
	 * version; mapDetailsURL takes no part.
	 */
	@Override
	public boolean equals(Object obj) {
		if (obj == null || !(obj instanceof DataPacketDef))
			return false;
		 DataPacketDef other = (DataPacketDef)obj;
		 return new EqualsBuilder()
		 	.appendSuper(super.equals(obj))
		 	.append(this.packetName, other.packetName)
			.append(this.iconFileName, other.iconFileName)
			
			.append(iconUrl, other.iconUrl)
			.append(centerLat, other.centerLat)
			.append(centerLon, other.centerLon)
			.append(this.minAppVersion, other.minAppVersion)
			.isEquals();
	}

	/**
	 * Writes this packet through JsonUtils into an in-memory stream and returns the text, or null
	 * if writing throws IOException. os.toString() decodes with the platform default charset.
	 */
	@Override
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
	 * jason.getBytes() encodes with the platform default charset, matching the decoding in
	 * getJson; a null input gives null rather than an exception.
	 */
	public static final DataPacketDef fromJson_2(String jason) throws JsonParseException, IOException {
		DataPacketDef obj = jason == null
			? null
			: JsonUtils.getDataPacketDefFromJson(JsonUtils.getParser(new ByteArrayInputStream(jason.getBytes())));
		return obj;
	}
	
	
	
	/**
	 * The false argument reads non-strictly, so XML elements that match no field are skipped
	 * instead of failing the read.
	 */
	public static DataPacketDef 	fromXml(String xml) throws Exception {
		StringReader sr = null;
		Serializer serializer = SimpleXMLUtils.getSerializer();
		DataPacketDef dp = null;
		try {
			sr = new StringReader(xml);
			dp = serializer.read(DataPacketDef.class, new StringReader(xml), false);
		} finally {
			if (sr != null) {
				sr.close();
			}
		}
		// The numeric versions are set only after the read. If version came back null, trim throws
		// NullPointerException. A missing minAppVersion defaults to "1.0.0" before its numeric
		// form is derived.
		dp.numericVersion = Version.fromString(dp.version.trim());
		if (dp.minAppVersion == null)
			dp.minAppVersion = "1.0.0";
		dp.minAppNumericVersion = Version.fromString(dp.minAppVersion.trim());
		dp.filters = FilterUtils.updateFilters(dp.filters);
		return dp;
	}
	

}
