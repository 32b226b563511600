/*
 * Describes a packet that upgrades data from one or more source versions, given as one
 * comma-separated string, to a single target version. It also carries the fields inherited from
 * PacketDef. Every constructor ends in init, which checks and trims both version strings and
 * derives their numeric forms. fromXml instead lets the serializer fill the annotated fields and
 * then rebuilds the same derived fields itself. The sorted numeric list backs the index-based
 * getters, and the map turns a numeric version back into the text it came from.
 */
package com.valralor.mobitrip.commons.packet;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParseException;
import com.valralor.mobitrip.commons.json.JsonUtils;
import com.valralor.mobitrip.commons.utils.Args;
import com.valralor.mobitrip.commons.utils.SimpleXMLUtils;
import com.valralor.mobitrip.commons.utils.Version;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.Serializer;

@Root
public class DiffPacketDef extends PacketDef 
{

	/**
	 * Hides PacketDef.fromJson, so a call through this class parses with the diff-specific reader
	 * and yields a DiffPacketDef.
	 */
	public static PacketDef fromJson(String json) throws JsonParseException, IOException {
		return fromJson_2(json);
	}

	private static final long serialVersionUID = 6436877096610152568L;
	
	public static final String STR_VERSIONS_DELIMITER = ",";
	
	@Element private String fromVersion;
	/**
	 * Distinct numeric source versions in ascending order, so index 0 is the lowest and backs
	 * getFromNumericVersion.
	 */
	private List<Integer> fromNumericVersion;
	/**
	 * Maps each numeric source version to the comma-separated token it came from; when two tokens
	 * give the same number, the later one wins.
	 */
	private Map<Integer, String> fromVersionMap;
	
	@Element private String toVersion;
	private Integer toNumericVersion;

	DiffPacketDef(){}

	public DiffPacketDef(Integer packetId, String lngId, Integer packetType, String placeId,
			String packetFileName, String description, String fromVersion, 
			String toVersion, String packetUrl, String packetFtpUrl, Long packetFileSize, String minAppVersion)
	{
		// packetType is unboxed here, so a null type throws before any check. Version, filters and
		// polygon go in as null, which leaves numericVersion unset and filters at the default.
		super(packetId, lngId, packetType.intValue(), placeId, packetFileName, description, 
				packetUrl, packetFtpUrl, packetFileSize, null, null, minAppVersion, null);

		init(fromVersion, toVersion);
	}
	
	public DiffPacketDef(PacketDef packetDef, String fromVersion, String toVersion) {
		super(packetDef);
		
		init(fromVersion, toVersion);
	}
	
	private void init(String fromVersion, String toVersion) {
		
		Args.checkNotNull(fromVersion); Args.checkCondition(fromVersion.length() > 0); 
		Args.checkNotNull(toVersion); Args.checkCondition(toVersion.length() > 0); 
		
		this.fromVersion = fromVersion.trim();
		// The whole string is trimmed once here, and each comma-separated token is trimmed again
		// inside the helpers before conversion.
		this.fromNumericVersion = toSortedVersionsList(fromVersion.trim());
		// For "1.0, 2.0" the split gives "1.0" and " 2.0"; the numeric key comes from the trimmed
		// token, but the map keeps " 2.0" with its leading space as the value.
		this.fromVersionMap     = toVersionsMapList(fromVersion.trim());
		this.toVersion = toVersion.trim();
		this.toNumericVersion = Version.fromString(toVersion.trim());
	}
	
	
	public DiffPacketDef(Integer packetId, String lngId, Integer packetType, String placeId, String packetFileName, String description, 
			String fromVersion, String toVersion) {
		this(packetId, lngId, packetType, placeId, packetFileName, description, fromVersion, toVersion, null, null, 0L, null);
	}

	public DiffPacketDef(DiffPacketDef dp)
	{
		this(dp.packetId, dp.lngId, dp.packetType, dp.placeId, dp.packetFileName,
			 dp.description, dp.fromVersion,
			 dp.toVersion, dp.packetUrl, dp.packetFtpUrl, dp.packetFileSize, dp.minAppVersion);
	}

	public boolean equals(Object obj)
    {
		if((obj == null) || (obj instanceof DiffPacketDef == false))
			return false;
		
		DiffPacketDef dpd = (DiffPacketDef)obj;
				
		// Besides the base fields, two diffs match only when their distinct sorted source versions
		// and their target text agree, so "1.0,2.0" and "2.0,1.0" compare equal. hashCode is
		// inherited and uses only fields that the base equals already compares.
		return new EqualsBuilder()
				.appendSuper(super.equals(obj))
				.append(fromNumericVersion, dpd.fromNumericVersion)
				.append(toVersion, dpd.toVersion)
				.isEquals();
     }
		
	/**
	 * Returns null instead of throwing when the JSON writer reports an I/O error; the bytes become
	 * text in the platform default charset.
	 */
	public String getJson()
	{
		String json = null;
		
		try{
			OutputStream outputStream = new ByteArrayOutputStream();
			JsonGenerator generator = JsonUtils.openDocument(outputStream);
			JsonUtils.generateToJason(generator, this);
			JsonUtils.closeDocment(generator);
			json = outputStream.toString();
		}
		catch(IOException ex)
		{
			json = null;
		}	
		
		return json;
	}
	
	public static DiffPacketDef fromJson_2(String json) throws JsonParseException, IOException
	{
		// A null input gives null rather than an exception; getBytes uses the platform default
		// charset, as getJson does.
		return (json == null ? null : JsonUtils.getDiffPacketDefFromJson(JsonUtils.getParser(new ByteArrayInputStream(json.getBytes()))));		
	}
	
	public static DiffPacketDef fromXml(String xml) throws Exception
	{
		StringReader sr = null;
		Serializer dserializer = SimpleXMLUtils.getSerializer();
		DiffPacketDef dp;
		try
		{
			sr = new StringReader(xml);
			// The third argument false reads in non-strict mode, so XML elements the class does
			// not declare are ignored instead of failing the read.
			dp = (DiffPacketDef)dserializer.read(DiffPacketDef.class, new StringReader(xml), false);
		}
		finally
		{
			if(sr != null) sr.close();
		}
		
		// derived fields are not part of the XML, rebuild them
		dp.fromNumericVersion = toSortedVersionsList(dp.fromVersion.trim());
		dp.fromVersionMap     = toVersionsMapList(dp.fromVersion.trim());
		dp.toNumericVersion = Version.fromString(dp.toVersion.trim());
		
		// Mirrors the base constructor: a missing minimum app version falls back to the default
		// before its numeric form is derived.
		if(dp.minAppVersion == null) dp.minAppVersion = DEFAULT_MIN_APP_VERSION;
		dp.minAppNumericVersion = Version.fromString(dp.minAppVersion);
		
		return dp;
	}
	
	/**
	 * Converts each trimmed token, drops repeats by numeric value and sorts the rest;
	 * "2.0,1.0,2.0" gives three tokens but two entries, the smaller numeric value first.
	 */
	private static List<Integer> toSortedVersionsList(String versionStr)
	{
		String[] versions = versionStr.split(STR_VERSIONS_DELIMITER);
		List<Integer> l = new ArrayList<Integer>();;
		for(String v : versions)
		{
			int nv = Version.fromString(v.trim());
			if(!l.contains(nv))
				l.add(nv);
		}
		
		if(l.size()>1)
		  Collections.sort(l);
		
		return l;
	}
	
	private static Map<Integer, String> toVersionsMapList(String versionStr)
	{
		String[] versions = versionStr.split(STR_VERSIONS_DELIMITER);
		Map<Integer, String> m = new HashMap<Integer, String>();
		for(String v : versions)
		{
			int nv = Version.fromString(v.trim());
			m.put(nv, v);
		}
		
		return m;
	}
	
	public String getFromVersion(){ return fromVersion; }
	
	/**
	 * Looks up by numeric value and returns null for a number that was not among the source
	 * versions.
	 */
	public String getFromVersion(int numVersion){ return fromVersionMap.get(numVersion); }
	
	/**
	 * Lowest source version, because the list is kept sorted ascending.
	 */
	public int    getFromNumericVersion() { return fromNumericVersion.get(0).intValue(); } 

	public int    getFromNumericVersionsCount() { return fromNumericVersion.size(); } 
	
	public int    getFromNumericVersionAt(int index) { return fromNumericVersion.get(index).intValue(); }
	
	public String getToVersion()   { return toVersion; }
	/**
	 * Reports 0 only while the derived field is unset, as in an instance from the no-argument
	 * constructor that has not yet been filled.
	 */
	public int    getToNumericVersion () { return toNumericVersion==null ? 0 : toNumericVersion; }
}
