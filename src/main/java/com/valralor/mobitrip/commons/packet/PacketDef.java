/*
 * Describes one downloadable data packet: place, language, type, file name, download URLs, size,
 * versions, filters, grouping and an optional polygon. Fields are annotated for the Simple XML
 * serializer, while JSON goes through JsonUtils helpers. The main constructor checks arguments and
 * derives the numeric versions; fromString and the other constructors delegate to it, and the copy
 * constructor then adds the fields it does not take. toString and fromString share a four-field
 * comma format.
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
import java.io.StringWriter;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.convert.Convert;

public class PacketDef implements IPacketDef 
{

	private static final long serialVersionUID = 13412412412L;
	
    /**
     * elementsCount, groupId and groupName are not constructor arguments; they arrive through
     * setters, the copy constructor or XML.
     */
    @Element(required = false) protected Integer 	  elementsCount;
    @Element(required = false) protected String  	  groupId = null;
    @Element(required = false) protected 	 String   groupName = null;
    /**
     * Starts as DEFAULT_FILTER and is replaced only when a constructor receives non-null filters.
     */
    @Element(required = false) protected String       filters = DEFAULT_FILTER;

    /**
     * mapId and packetId are XML attributes rather than child elements; either may be absent, and
     * its getter then reports 0.
     */
    @Attribute(required = false) protected Integer    mapId;
	@Attribute(required = false) protected Integer    packetId;

	@Element protected String         lngId;
	@Element protected String         placeId;
	@Element protected Integer        packetType;
	@Element protected String         packetFileName;
	/**
	 * data=true writes the description as a CDATA section, so markup inside it survives the round
	 * trip.
	 */
	@Element (required=false, data=true) protected String  description;
	@Element(required = false) @Convert(UrlStringConverter.class) protected       String packetUrl;
	@Element(required = false) @Convert(UrlStringConverter.class) protected       String packetFtpUrl;
	
	/**
	 * Declared as the Polygon interface but read and written as DataPacketPolygon, because the
	 * serializer needs a concrete class to build.
	 */
	@Element(required = false, type = DataPacketPolygon.class) protected Polygon polygon;
	
	@Element(required = false) protected Long packetFileSize;
	
	@Element(required = false) protected String  version;
	/**
	 * Numeric forms sit beside the text versions; the constructor derives them, and equals uses
	 * the numeric minimum app version.
	 */
	@Element(required = false) protected Integer numericVersion;
	@Element(required = false) protected 	 String   minAppVersion;
	@Element(required = false) protected Integer minAppNumericVersion;
	
	protected PacketDef(){}

	
	public static final String STR_DESCRIPTOR_FIELDS_DELIMITER = ",";
	public static final int STR_DESCRIPTOR_FIELDS_NUMBER = 4;
	
	/**
	 * Parses "placeId,lngId,packetType,version", the order toString writes. "P1,en,3,2.1" gives
	 * place P1, language en, type 3, version 2.1, and packet id and size 0. split drops a trailing
	 * empty field, so "P1,en,3," has three parts and is rejected; a non-numeric type throws
	 * NumberFormatException.
	 */
	public static PacketDef fromString(String pktDef) {
		
		Args.checkNotNull(pktDef);
		
		String[] strings = pktDef.split(STR_DESCRIPTOR_FIELDS_DELIMITER);
				
		if (strings.length != STR_DESCRIPTOR_FIELDS_NUMBER) 
			throw new IllegalArgumentException("invalid packet definition: " + pktDef);
	
		return new PacketDef(strings[1], Integer.parseInt(strings[2]), strings[0], strings[3]);
	}
	
	public PacketDef(Integer packetId, String lngId, int packetType, String placeId,
     		         String packetFileName, String description, String packetUrl, String packetFtpUrl,
     		         Long packetFileSize, String version, String filters, String minAppVersion, Polygon polygon){
		
		// A null packet id is allowed and later reads as 0; the place id must be non-empty and
		// within MAX_PLACE_ID_LENGTH, and the type must be positive.
		Args.checkCondition(packetId == null || packetId >= 0);
		Args.checkNotNull(lngId);
		Args.checkNotNull(placeId);
		Args.checkCondition(placeId.length() > 0 && placeId.length() <= IPacketDef.MAX_PLACE_ID_LENGTH);
		Args.checkCondition(packetType > 0);
		
		this.packetId = packetId;
		this.lngId = lngId;
		this.placeId = placeId;
		this.packetType = packetType;
		this.packetFileName = packetFileName;
		this.description = description;
		this.packetUrl = packetUrl;
		this.packetFtpUrl = packetFtpUrl;
		this.polygon = polygon;
		// Null filters keep the default; otherwise the text is passed through
		// FilterUtils.updateFilters before it is stored.
		if(filters != null)
		  this.filters = FilterUtils.updateFilters(filters);
		this.packetFileSize = packetFileSize;
		this.version = version;
		// Without a version, numericVersion stays null, which getNumericVersion reports as 0.
		if(this.version != null)
		   this.numericVersion = Version.fromString(version);
		// In this constructor the minimum app version is always set, either trimmed or defaulted,
		// so its numeric form is derived every time.
		this.minAppVersion = (minAppVersion == null ? DEFAULT_MIN_APP_VERSION : minAppVersion.trim());
		this.minAppNumericVersion = Version.fromString(this.minAppVersion); 
	}
	
	public PacketDef(PacketDef bpd) {

		// packetType is unboxed for the int parameter, so a source with a null type throws. The
		// values go through the same checks again, and the numeric versions are recomputed.
		this(bpd.packetId, bpd.lngId, bpd.packetType, bpd.placeId, bpd.packetFileName, bpd.description, 
			 bpd.packetUrl, bpd.packetFtpUrl,bpd.packetFileSize, 
			 bpd.version, bpd.filters, bpd.minAppVersion, bpd.polygon);
		
		// These four fields are not constructor parameters, so they are copied after the delegated
		// call.
		this.mapId = bpd.mapId;
		this.elementsCount = bpd.elementsCount;
		this.groupId = bpd.groupId;
		this.groupName = bpd.groupName;
	}

	public PacketDef(String lngId, int packetType, String placeId, String version){
		 // Fills in packet id 0 and file size 0; URLs, description, file name, filters and polygon
		 // stay unset or at their defaults.
		 this(0, lngId, packetType, placeId, null, null, null, null, 0L, version, null, null, null);
	}

	public int getPacketId()       { return (packetId == null ? 0 : packetId);}
	 
	public int getMapId()          { return (mapId == null ? 0 : mapId); }
	
	public void setMapId(int mapId){ this.mapId = mapId; }
	 
	@Override
	public String getLngId()       { return lngId;}
	
	@Override
	public String getPlaceId()     { return placeId;}
	 
	public String getPacketFileName(){ return packetFileName; }
	
	public int getPacketType()     { return (packetType==null ? 0 : packetType);}
	 
	public String getDescription() { return description; }
	
	public void setPacketUrl(String url){ packetUrl = url; }

	public void setPacketFtpUrl(String ftpUrl){ packetFtpUrl = ftpUrl; }

	public String getPacketUrl()   { return packetUrl;}
	
	public String getPacketFtpUrl(){ return packetFtpUrl;}
	
	@Override
	public String getVersion()     { return version; }
	
	@Override
	public int getNumericVersion() { return (numericVersion == null ? 0 : numericVersion); }
	
	@Override
	public String getMinAppVersion() { return minAppVersion; }
	
	@Override
	public int getMinAppNumericVersion() { return (minAppNumericVersion == null ? 0 : minAppNumericVersion); }
	
	public long   getPacketFileSize() {return (packetFileSize == null ? 0 : packetFileSize);}
	
	public void   setPacketFileSize(long packetFileSize) { this.packetFileSize = packetFileSize; }

	public void   setElementsCount(int elementsCount) { this.elementsCount = elementsCount; }

	public void   setGroupId(String groupId) { this.groupId = groupId; }

	public void   setGroupName(String groupName) { this.groupName = groupName; }

	@Override
    public String[] getFilters()
    {
    	return FilterUtils.splitFilters(filters);
    }
	
	@Override
	public boolean hasFilters(){ return (filters != null && filters.length() != 0); }
	
	/**
	 * Returns null when writing fails, because every exception is swallowed; being final,
	 * subclasses share this method.
	 */
	@Override
	public final String getXml(){
    	Serializer serializer = SimpleXMLUtils.getSerializer();
		StringWriter fw = null; String result = null;
		try {
				fw = new StringWriter();
				serializer.write(this, fw);
				result = fw.toString(); 
		}
		catch (Exception e) {}
		finally{
			try
			   { if(fw != null) fw.close(); }
			catch (IOException e) {}
		}		
		return result;
    }
	
	@Override
	public String getJson()
	{
		String json = null;
		
		try{
			OutputStream outputStream = new ByteArrayOutputStream();
			JsonGenerator generator = JsonUtils.openDocument(outputStream);
			// Uses the packet-specific generator, whereas the diff classes call generateToJason.
			JsonUtils.generateToJasonPacketDef(generator, this);
			JsonUtils.closeDocment(generator);
			json = outputStream.toString();
		}
		catch(IOException ex)
		{
			json = null;
		}	
		
		return json;
	}
	
	public static PacketDef fromJson(String json) throws JsonParseException, IOException
	{
		// A null input gives null; the bytes come from the platform default charset.
		return (json == null ? null : JsonUtils.getPacketDefFromJson(JsonUtils.getParser(new ByteArrayInputStream(json.getBytes()))));		
	}
	
	@Override
	public String toString(){
		// A null version prints as "null", and fromString would read that back as literal text.
		return String.format("%s,%s,%d,%s", this.placeId, this.lngId, this.packetType, this.version);	
	}
		
    @Override
    public boolean equals(Object rhs) 
    {
		if((rhs == null) || (rhs instanceof PacketDef == false))
			return false;
		
		PacketDef bpd = (PacketDef)rhs;
				
		// Version text, numericVersion, minimum app version text and grouping fields are left out.
		// mapId and file size go through their getters, so a packet with mapId unset equals one
		// with mapId 0.
		return new EqualsBuilder()
				.append(this.packetId, bpd.packetId)
				.append(this.getMapId(), bpd.getMapId())
				.append(this.lngId, bpd.lngId)
				.append(this.placeId, bpd.placeId)
				.append(this.packetFileName, bpd.packetFileName)
				.append(this.packetType, bpd.packetType)
				.append(this.description, bpd.description)
				.append(this.packetUrl, bpd.packetUrl)
				.append(this.packetFtpUrl, bpd.packetFtpUrl)
				.append(this.getPacketFileSize(), bpd.getPacketFileSize())
				.append(this.filters, bpd.filters)
				.append(this.polygon, bpd.polygon)
				.append(this.minAppNumericVersion, bpd.minAppNumericVersion)
				.isEquals();
     }
	 
    @Override
    public int hashCode(){
      // Uses only place, language and type, all three compared by equals, so equal packets always
      // share a hash code.
      return new HashCodeBuilder(3, 21).append(this.placeId).append(this.lngId).append(this.packetType).hashCode();
    }

	@Override
	public int getId() {
		return getPacketId();
	}
    
	@Override
	public String getFileName() {
		return getPacketFileName();
	}
	
	@Override
	public String getUrl(){ 
		return getPacketUrl(); 
	}

	@Override
	public String getFtpUrl(){
		return getPacketFtpUrl();
	}
	
	@Override
	public long getFileSize() {
		return getPacketFileSize();
	}
	
    public boolean hasElementsCount(){ return elementsCount != null; }
    
	public Integer getElementsCount()  {return elementsCount;}
	
	public String getGroupId() { return groupId; }
	public String getGroupName() { return groupName; }
	
	/**
	 * A base packet has no name and reports an empty string rather than null.
	 */
	public String getName() { return ""; }
	
	public boolean hasIcon() { return false; }
	
	public boolean hasPolygon() { return polygon != null; }
	public Polygon getPolygon() { return polygon; }
}
