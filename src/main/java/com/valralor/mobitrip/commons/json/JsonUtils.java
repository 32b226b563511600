/*
 * Converts the trip map and data packet model objects to and from JSON using Jackson's streaming
 * generator and parser, with one writer and one reader per type. Writers nest by calling each
 * other. A list writes an array of definitions, and a definition writes its polygon, map area,
 * locations or nested packetDef object. Each writer opens either a named member or, for array
 * elements, an anonymous object. Readers mirror that nesting: each scans member names up to the
 * matching close token and hands nested values to the matching reader. Callers get a generator
 * from openDocument, call writers, and finish with closeDocment; generators and parsers made here
 * all come from one lazily created shared JsonFactory.
 */
package com.valralor.mobitrip.commons.json;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerationException;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.valralor.mobitrip.commons.map.MapArea;
import com.valralor.mobitrip.commons.map.MapDef;
import com.valralor.mobitrip.commons.map.MapLink;
import com.valralor.mobitrip.commons.map.MapLinksList;
import com.valralor.mobitrip.commons.map.MapList;
import com.valralor.mobitrip.commons.map.MapLocationDef;
import com.valralor.mobitrip.commons.packet.DataPacketDef;
import com.valralor.mobitrip.commons.packet.DataPacketLink;
import com.valralor.mobitrip.commons.packet.DataPacketLinksList;
import com.valralor.mobitrip.commons.packet.DataPacketList;
import com.valralor.mobitrip.commons.packet.DataPacketPolygon;
import com.valralor.mobitrip.commons.packet.DiffPacketDef;
import com.valralor.mobitrip.commons.packet.DiffPacketList;
import com.valralor.mobitrip.commons.packet.PacketDef;
import com.valralor.mobitrip.commons.packet.Polygon;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class JsonUtils {
	// general/common
	private static final String ID = "id";
	/**
	 * Member name for the place identifier, shared by MapLink, PacketDef and MapDef records.
	 */
	private static final String PLACE_ID = "placeId";
	/**
	 * Language key used by PacketDef and MapDef; MapLink uses LANG_ID instead, so the two
	 * spellings must not be swapped.
	 */
	private static final String LNG_ID = "lngId";
	private static final String LANG_ID = "langId";
	private static final String NAME = "name";
	private static final String DESCRIPTION = "description";
	/**
	 * Key for a map id; it is the MapDef's own id key and is also written into every non-null
	 * PacketDef.
	 */
	private static final String MAP_ID = "mapId";
	/**
	 * Written as a string in PacketDef and MapDef but as a number in Polygon, so the readers use
	 * getValueAsString or getValueAsInt according to the owning object.
	 */
	private static final String VERSION = "version";
	private static final String MIN_APP_VERSION = "minAppVersion";
	private static final String FILTERS = "filters";
	private static final String POLYGON = "polygon";
	private static final String FILE_NAME = "fileName";
	private static final String FILE_SIZE = "fileSize";
	private static final String ELEMENTS_COUNT = "elementsCount";
	private static final String GROUP_ID = "groupId";
	private static final String GROUP_NAME = "groupName";
	private static final String LAST_UPDATED = "lastUpdated";

	// PacketLink
	private static final String PACKET_DETAILS_URL = "packetDetailsUrl";

	// MapLink
	private static final String MAP_LINKS = "mapLinks";
	/**
	 * Used both by MapLink and by DataPacketDef; in DataPacketDef it is optional and written only
	 * when set.
	 */
	private static final String MAP_DETAILS_URL = "mapDetailsUrl";
	private static final String MAP_LINK = "mapLink";

	// MapLinksList
	private static final String MAP_LINKS_LIST = "mapLinksList";

	// DataPacketLink
	private static final String DATA_PACKET_LINKS = "dataPacketLinks";

	// DataPacketLinksList
	private static final String DATA_PACKET_LINKS_LIST = "dataPacketLinksList";

	// DataPacketList
	private static final String MAP_DEFS = "mapDefs";
	private static final String DATA_PACKET_DEFS = "dataPacketDefs";
	private static final String DATA_PACKET_LIST = "dataPacketList";

	// PacketDef
	private static final String PACKET_NAME = "packetName";
	private static final String PACKET_TYPE = "packetType";
	private static final String PACKET_URL = "packetUrl";
	private static final String PACKET_FTP_URL = "packetFtpUrl";
	private static final String PACKET_DEF = "packetDef";

	// Polygon / MapLocationDef
	private static final String VER = "ver";
	private static final String NODES_STR = "nodesStr";
	private static final String COLOR = "color";

	// DataPacketDef
	private static final String DATA_PACKET_DEF = "dataPacketDef";
	private static final String ICON_FILE_NAME = "iconFileName";
	private static final String ICON_URL = "iconUrl";
	private static final String CENTER_LAT = "centerLat";
	private static final String CENTER_LON = "centerLon";

	// DiffPacketDef
	private static final String DIFF_PACKET_DEF = "diffPacketDef";
	private static final String DIFF_PACKET_DEFS = "diffPacketDefs";
	private static final String FROM_VERSION = "fromVersion";
	private static final String TO_VERSION = "toVersion";
	private static final String DIFF_PACKET_LIST = "diffPacketList";

	// key of a map definition inside DataPacketList
	private static final String PACKET_DATA_KEY = "packetDataKey";

	// MapList (MapDef/MapArea)
	private static final String MAP_DEF = "mapDef";
	
	// MapArea / MapLocationDef
	private static final String MIN_ZOOM = "minZoom";
	private static final String MAX_ZOOM = "maxZoom";
	private static final String MAP_AREA = "mapArea";
	private static final String TITLE = "title";
	private static final String LOCATION = "location";
	private static final String MAP_LOCATION_DEF = "mapLocationDef";
	private static final String MAP_LOCATIONS = "mapLocations";

	// MapList / MapDef
	private static final String MAPS = "maps";
	private static final String MAP_LIST = "mapList";
	private static final String MAP_NAME = "mapName";
	private static final String MAP_FILE_NAME = "mapFileName";
	private static final String MAP_FILE_SIZE = "mapFileSize";
	private static final String MAP_URL = "mapUrl";
	private static final String MAP_FTP_URL = "mapFtpUrl";

	
	/**
	 * Shared factory, null until getJsonFactory first runs.
	 */
	private static JsonFactory jsonFactory=null;
	
	/**
	 * Returns the one shared factory, creating it on the first call; getGenerator and getParser
	 * both go through here, so every stream uses the same factory settings.
	 */
	public static JsonFactory getJsonFactory () {
		if(jsonFactory==null) {
			jsonFactory = new JsonFactory();
		}
		
		return jsonFactory;
	}
	
	/**
	 * Creates a UTF-8 generator over the given stream from the shared factory.
	 */
	private static JsonGenerator getGenerator(OutputStream outputStream) throws IOException {
		return getJsonFactory().createGenerator(outputStream);
	}
	
	/**
	 * Starts a document by writing the root opening brace, so the labelled writers, which open
	 * named members, have an enclosing object to write into; the returned generator must later be
	 * passed to closeDocment.
	 */
	public static JsonGenerator openDocument(OutputStream outputStream) throws IOException {
		JsonGenerator g = getGenerator(outputStream);
		g.writeStartObject();
		return g;
	}
	
	/**
	 * Writes the root closing brace and closes the generator, which flushes pending output; with
	 * the factory's default settings this also closes the underlying stream, so the stream cannot
	 * be written to afterwards.
	 */
	public static void closeDocment(JsonGenerator g) throws IOException { 
		g.writeEndObject();
		g.close();
	}
	
	/**
	 * Returns a new parser positioned before the first token; the readers advance it themselves,
	 * and their entry check accepts either the target token or the token just before it.
	 */
	public static JsonParser getParser(InputStream inputStream) throws IOException {
		return getJsonFactory().createParser(inputStream);
	}
	
	/**
	 * Writes the list as a named mapLinksList member holding an optional lastUpdated number and a
	 * mapLinks array; a null list writes nothing. The generator must be inside an object because
	 * the member is opened by name.
	 */
	public static void generateToJason(JsonGenerator g, MapLinksList mapLinksList) throws JsonGenerationException, IOException {
		if (mapLinksList != null) {
			g.writeObjectFieldStart(MAP_LINKS_LIST);
			if (mapLinksList.getLastUpdated() != null) {
				// lastUpdated is left out when unset, and the reader then picks the constructor
				// without a timestamp.
				g.writeNumberField(LAST_UPDATED, mapLinksList.getLastUpdated().longValue());
			}
			// mapLinks
			g.writeArrayFieldStart(MAP_LINKS);
			for (MapLink mapLink : mapLinksList.getDataPacketLinks()) {
				// Array elements cannot carry a member name, so each link is written as an
				// anonymous object.
				generateToJason(g, mapLink, false);
			}
			g.writeEndArray();
			g.writeEndObject();
		}
	}
	
	/**
	 * Reads the object written by the MapLinksList writer. The parser may sit on the opening brace
	 * or one token before it, such as on the mapLinksList member name; anything else throws
	 * IllegalArgumentException. It returns with the parser on the object's closing brace.
	 */
	public static MapLinksList getMapLinksListFromJson(JsonParser p) throws JsonParseException, IOException {
		Long lastUpdated = null;
		List<MapLink> links = new ArrayList<MapLink>();

		if (p.getCurrentToken() == JsonToken.START_OBJECT || p.nextToken() == JsonToken.START_OBJECT) {
			// Visits name and value tokens alike. getCurrentName gives the member name for both,
			// and the value token comes last, so its read is the one kept. Scalar members with
			// other names are ignored.
			while (p.nextToken() != JsonToken.END_OBJECT) {
				String filedName = p.getCurrentName();
				if (LAST_UPDATED.equals(filedName)) {
					lastUpdated = p.getValueAsLong();
				} else if (MAP_LINKS.equals(filedName)) {
					// Called while the parser is on the mapLinks name; the nested reader steps
					// onto the array's opening bracket and consumes through its closing bracket.
					links = getMapLinksFromJason(p);
				}
			}
		} else {
			throw new IllegalArgumentException("Incorrect foramat.Object Start expected");
		}

		MapLinksList mapLinksList = null;
		// A missing lastUpdated selects the constructor without a timestamp instead of passing
		// null.
		if (lastUpdated != null) {
			mapLinksList = new MapLinksList(links, lastUpdated);
		} else {
			mapLinksList = new MapLinksList(links);
		}
		return mapLinksList;
	}
	
	/**
	 * Reads an array of link objects. Each element starts from id -1 and null strings, so a member
	 * missing from one element never inherits the previous element's value. Example:
	 * [{"id":3,"placeId":"x"}] yields one MapLink(3, "x", null, null).
	 */
	public static List<MapLink> getMapLinksFromJason(JsonParser p) throws JsonParseException, IOException {
		int mapId;
		String placeId;
		String langId;
		String mapUrl;

		List<MapLink> ret = new ArrayList<MapLink>();

		if (p.getCurrentToken() == JsonToken.START_ARRAY || p.nextToken() == JsonToken.START_ARRAY) {
			// Each nextToken here lands on an element's opening brace, and the inner loop then
			// reads that element's members up to its closing brace; the elements must be objects.
			while (p.nextToken() != JsonToken.END_ARRAY) {
				mapId = -1;
				placeId = null;
				langId = null;
				mapUrl = null;
				while (p.nextToken() != JsonToken.END_OBJECT) {
					String filedName = p.getCurrentName();
					if (ID.equals(filedName)) {
						mapId = p.getValueAsInt();
					} else if (PLACE_ID.equals(filedName)) {
						placeId = p.getValueAsString();
					} else if (LANG_ID.equals(filedName)) {
						langId = p.getValueAsString();
					} else if (MAP_DETAILS_URL.equals(filedName)) {
						mapUrl = p.getValueAsString();
					}
				}
				MapLink mapLink = new MapLink(mapId, placeId, langId, mapUrl);
				ret.add(mapLink);
			}
		} else {
			throw new IllegalArgumentException("Incorrect foramat.Object Start expected");
		}
		
		return ret;
	}
	
	/**
	 * Public entry that writes the link as a named mapLink member; array elements go through the
	 * private overload with false.
	 */
	public static void generateToJason(JsonGenerator g, MapLink mapLink) throws JsonGenerationException, IOException {
		generateToJason(g, mapLink, true);
	}

	/**
	 * addTopLabel chooses between opening a named mapLink member, which needs an enclosing object,
	 * and an anonymous object, which needs an enclosing array. The id comes from getPacketId and
	 * the URL from getPacketDetailsUrl, under the keys the link reader expects.
	 */
	private static void generateToJason(JsonGenerator g, MapLink mapLink, boolean addTopLabel) throws JsonGenerationException, IOException { 
		if (mapLink != null) {
			if (addTopLabel) {
				g.writeObjectFieldStart(MAP_LINK);
			} else {
				g.writeStartObject();
			}
			g.writeNumberField(ID, mapLink.getPacketId());
			g.writeStringField(PLACE_ID, mapLink.getPlaceId());
			g.writeStringField(LANG_ID, mapLink.getLangId());
			// mapDetailsUrl
			g.writeStringField(MAP_DETAILS_URL, mapLink.getPacketDetailsUrl());
			g.writeEndObject();
		}
	}
	
	/**
	 * Always writes an anonymous object with id and packetDetailsUrl, because data packet links
	 * are only written as elements of the dataPacketLinks array.
	 */
	private static void generateToJason(JsonGenerator g, DataPacketLink dataPacketLink) throws JsonGenerationException, IOException { 
		if (dataPacketLink != null) {
			g.writeStartObject();
			g.writeNumberField(ID, dataPacketLink.getPacketId());
			// packetDetailsUrl
			g.writeStringField(PACKET_DETAILS_URL, dataPacketLink.getPacketDetailsUrl());
			g.writeEndObject();
		}
	}
	
	/**
	 * Same scheme as the map link reader: each array element resets packetId to -1 and the URL to
	 * null before its members are read, then becomes one DataPacketLink.
	 */
	public static List<DataPacketLink> getDataPacketLinksFromJason(JsonParser p) throws JsonParseException, IOException {
		int packetId;
		String packetUrl;

		List<DataPacketLink> ret = new ArrayList<DataPacketLink>();

		if (p.getCurrentToken() == JsonToken.START_ARRAY || p.nextToken() == JsonToken.START_ARRAY) {
			while (p.nextToken() != JsonToken.END_ARRAY) {
				packetId = -1;
				packetUrl = null;
				while (p.nextToken() != JsonToken.END_OBJECT) {
					String filedName = p.getCurrentName();
					if (ID.equals(filedName)) {
						packetId = p.getValueAsInt();
					} 
					// packetDetailsUrl
					else if (PACKET_DETAILS_URL.equals(filedName)) {
						packetUrl = p.getValueAsString();
					}
				}
				DataPacketLink dataPacketLink = new DataPacketLink(packetId, packetUrl);
				ret.add(dataPacketLink);
			}
		} else {
			throw new IllegalArgumentException("Incorrect foramat.Object Start expected");
		}
		
		return ret;
	}
	
	/**
	 * Writes a named dataPacketLinksList member with an optional lastUpdated and a dataPacketLinks
	 * array of anonymous link objects; a null list writes nothing.
	 */
	public static void generateToJason(JsonGenerator g, DataPacketLinksList dataPacketLinksList) throws JsonGenerationException, IOException {
		if (dataPacketLinksList != null) {
			// dataPacketLinksList
			g.writeObjectFieldStart(DATA_PACKET_LINKS_LIST);
			if (dataPacketLinksList.getLastUpdated() != null) {
				g.writeNumberField(LAST_UPDATED, dataPacketLinksList.getLastUpdated().longValue());
			}
			// dataPacketLinks
			g.writeArrayFieldStart(DATA_PACKET_LINKS);
			for (DataPacketLink dataPacketLink : dataPacketLinksList.getDataPacketLinks()) {
			generateToJason(g, dataPacketLink);
			}
			g.writeEndArray();
			g.writeEndObject();
		}
	}
	
	/**
	 * Mirror of the data packet links writer, with the same positioning and error rules as the map
	 * links list reader; an absent dataPacketLinks member yields an empty list rather than null.
	 */
	public static DataPacketLinksList getDataPacketLinksListFromJson(JsonParser p) throws JsonParseException, IOException {
		Long lastUpdated = null;
		List<DataPacketLink> links = new ArrayList<DataPacketLink>();

		if (p.getCurrentToken() == JsonToken.START_OBJECT || p.nextToken() == JsonToken.START_OBJECT) {
			while (p.nextToken() != JsonToken.END_OBJECT) {
				String filedName = p.getCurrentName();
				if (LAST_UPDATED.equals(filedName)) {
					lastUpdated = p.getValueAsLong();
				} else if (DATA_PACKET_LINKS.equals(filedName)) {
					links = getDataPacketLinksFromJason(p);
				}
			}
		} else {
			throw new IllegalArgumentException("Incorrect foramat.Object Start expected");
		}

		DataPacketLinksList dataPacketLinksList = null;
		if (lastUpdated != null) {
			dataPacketLinksList = new DataPacketLinksList(links, lastUpdated);
		} else {
			dataPacketLinksList = new DataPacketLinksList(links);
		}
		return dataPacketLinksList;
	}
	
	/**
	 * Reads lastUpdated, the mapDefs array of packetDataKey/mapDef pairs and the dataPacketDefs
	 * array. An absent array stays as an empty collection, and the timestamp chooses the
	 * constructor as in the other list readers.
	 */
	public static DataPacketList getDataPacketListFromJson(JsonParser p) throws JsonParseException, IOException {
		Long lastUpdated = null;
		Map<Integer,MapDef> mapDefs = new HashMap<Integer,MapDef>();
		List<DataPacketDef> dataPacketDefs = new ArrayList<DataPacketDef>();
		
		if (p.getCurrentToken() == JsonToken.START_OBJECT || p.nextToken() == JsonToken.START_OBJECT) {
			
			while (p.nextToken() != JsonToken.END_OBJECT) {
				String filedName = p.getCurrentName();
				if (LAST_UPDATED.equals(filedName)) {
					lastUpdated = p.getValueAsLong();
				} else if (MAP_DEFS.equals(filedName)) {
					mapDefs = getMapOfMapAndPacketDataKey(p);
				} else if(DATA_PACKET_DEFS.equals(filedName)) {
					dataPacketDefs = getDataPacketDefsFromJson(p);
				}
			}
			
		} else {
			throw new IllegalArgumentException("Incorrect foramat.Object Start expected");
		}

		DataPacketList dataPacketList = null;
		if (lastUpdated != null) {
			dataPacketList = new DataPacketList(dataPacketDefs, mapDefs, lastUpdated);
		} else {
			dataPacketList = new DataPacketList(dataPacketDefs, mapDefs);
		}

		return dataPacketList;
	}

	/**
	 * Writes the list as a named dataPacketList member: optional lastUpdated, then mapDefs with
	 * each distinct map written once, then dataPacketDefs. Every packet must resolve to a MapDef
	 * through getMapDef, because getId is called on the result without a check.
	 */
	public static void generateToJason(JsonGenerator g, DataPacketList dataPacketList) throws JsonGenerationException, IOException {
		if (dataPacketList != null) {
			g.writeObjectFieldStart(DATA_PACKET_LIST); // DataPacketList
			if (dataPacketList.getLastUpdated() != null) {
				g.writeNumberField(LAST_UPDATED, dataPacketList.getLastUpdated().longValue());
			}
			g.writeArrayFieldStart(MAP_DEFS); // mapDefs

			// Collects the maps referenced by the packets, keyed by MapDef id and keeping the
			// first one seen for each id. Example: three packets whose maps have ids 5, 5 and 7
			// give two entries, so map 5 is written once.
			Map<Integer, MapDef> mapDefs = new HashMap<Integer, MapDef>();
			for (DataPacketDef dataPacketDef : dataPacketList.getDataPackets()) {
				MapDef mapDef = dataPacketList.getMapDef(dataPacketDef);
				if(!mapDefs.containsKey(mapDef.getId())){
					mapDefs.put(mapDef.getId(), mapDef);
				}
			}
			// Each entry becomes an anonymous object holding packetDataKey and a named mapDef, the
			// shape getMapOfMapAndPacketDataKey reads back. Because the entries come from a
			// HashMap, their order is not fixed.
			generateToJasonMapDefs(g, mapDefs);
			g.writeEndArray();

			g.writeArrayFieldStart(DATA_PACKET_DEFS); // DataPacketDefs
			generateToJasonDataPacketDefs(g, dataPacketList.getDataPackets());
			g.writeEndArray();

			g.writeEndObject();
		}
	}
	
	/**
	 * Writes the base packet fields as a named packetDef member; the DataPacketDef and
	 * DiffPacketDef writers call this to nest their inherited fields. elementsCount, groupId,
	 * groupName and polygon are written only when non-null, the other scalars always.
	 */
	public static void generateToJasonPacketDef(JsonGenerator g, PacketDef packetDef) throws JsonGenerationException, IOException { 
		if (packetDef != null) {
			g.writeObjectFieldStart(PACKET_DEF);
			g.writeNumberField(ID, packetDef.getId());
			g.writeNumberField(PACKET_TYPE, packetDef.getPacketType());
			g.writeStringField(PLACE_ID, packetDef.getPlaceId());
			g.writeStringField(LNG_ID, packetDef.getLngId());
			g.writeStringField(NAME, packetDef.getName());
			g.writeStringField(DESCRIPTION, packetDef.getDescription());
			g.writeStringField(FILE_NAME, packetDef.getFileName());
			g.writeStringField(VERSION, packetDef.getVersion());
			g.writeStringField(MIN_APP_VERSION, packetDef.getMinAppVersion());
			g.writeStringField(PACKET_URL, packetDef.getPacketUrl());
			g.writeStringField(PACKET_FTP_URL, packetDef.getPacketFtpUrl());
			g.writeNumberField(FILE_SIZE, packetDef.getFileSize());
			// Filters are joined with commas and no trailing separator; null filters give an empty
			// string. Example: {"a","b","c"} becomes "a,b,c", with commas after indices 0 and 1
			// only.
			String[] filters = packetDef.getFilters();
			StringBuilder strBld = new StringBuilder();
			if (filters != null) {
				int i = 0;
				for (String f : filters) {
					strBld.append(f);
					if (i < filters.length - 1) {
						strBld.append(",");
					}
					i++;
				}
			}
			g.writeStringField(FILTERS, strBld.toString());
			// Nested as a named polygon member and skipped when the packet has no polygon.
			generateToJason(g, packetDef.getPolygon());

			if (packetDef.getElementsCount() != null) { 
				g.writeNumberField(ELEMENTS_COUNT, packetDef.getElementsCount().intValue());
			}
			if (packetDef.getGroupId() != null) {
				g.writeStringField(GROUP_ID, packetDef.getGroupId());
			}
			if (packetDef.getGroupName() != null) {
				g.writeStringField(GROUP_NAME, packetDef.getGroupName());
			}
			g.writeNumberField(MAP_ID, packetDef.getMapId());
			
			g.writeEndObject();
		}
	}
	
	/**
	 * Reads a packetDef object. Missing ints default to 0 and missing strings and boxed values to
	 * null. Filters stay one comma-separated string and are passed to the constructor in that
	 * form.
	 */
	public static PacketDef getPacketDefFromJson(JsonParser p) throws JsonParseException, IOException {
		int packetId=0;
		String placeId=null;
		String lngId=null;
		int packetType=0;
		String packetFileName=null;
		String description=null;
		String version=null;
		String packetUrl=null;
		String packetFtpUrl=null;
		Long packetFileSize=null;
		String minAppVersion=null;
		String filters=null;
		Polygon polygon=null;
		Integer mapId=null;
		Integer elementsCount=null;
		String groupId=null;
		String groupName=null;

		if (p.getCurrentToken() == JsonToken.START_OBJECT || p.nextToken() == JsonToken.START_OBJECT) {
			while (p.nextToken() != JsonToken.END_OBJECT) {
				String filedName = p.getCurrentName();
				// packetDef
				if (ID.equals(filedName)) {
					packetId = p.getValueAsInt();
				} else if (PLACE_ID.equals(filedName)) {
					placeId = p.getValueAsString();
				} else if (LNG_ID.equals(filedName)) {
					lngId = p.getValueAsString();
				} else if (PACKET_TYPE.equals(filedName)) {
					packetType = p.getValueAsInt();
				} else if (FILE_NAME.equals(filedName)) {
					packetFileName = p.getValueAsString();
				} else if (DESCRIPTION.equals(filedName)) {
					description = p.getValueAsString();
				} else if (VERSION.equals(filedName)) {
					version = p.getValueAsString();
				} else if (PACKET_URL.equals(filedName)) {
					packetUrl = p.getValueAsString();
				} else if (PACKET_FTP_URL.equals(filedName)) {
					packetFtpUrl = p.getValueAsString();
				} else if (FILE_SIZE.equals(filedName)) {
					packetFileSize = p.getValueAsLong();
				} else if (MIN_APP_VERSION.equals(filedName)) {
					minAppVersion = p.getValueAsString();
				} else if (FILTERS.equals(filedName)) {
					filters = p.getValueAsString();
				} else if (POLYGON.equals(filedName)) {
					// Called while on the polygon member name; the polygon reader steps onto the
					// opening brace itself.
					polygon = getPolygonFromJason(p);
				} else if(MAP_ID.equals(filedName)) {
					mapId = p.getValueAsInt();
				} else if (ELEMENTS_COUNT.equals(filedName)) {
					elementsCount = p.getValueAsInt();
				} else if (GROUP_ID.equals(filedName)) {
					groupId = p.getValueAsString();
				} else if (GROUP_NAME.equals(filedName)) {
					groupName = p.getValueAsString();
				}
			}
		} else {
			throw new IllegalArgumentException("Incorrect foramat.Object Start expected");
		}

		// The argument order differs from the reading order: lngId comes before packetType and
		// placeId, and the file size comes before version.
		PacketDef packetDef = new PacketDef(packetId, lngId, packetType,
				placeId, packetFileName, description, packetUrl,
				packetFtpUrl, packetFileSize, version, filters,
				minAppVersion, polygon);
		// mapId and elementsCount are applied only when present, whereas the group fields are
		// always set, possibly to null.
		if (mapId != null) {
			packetDef.setMapId(mapId);
		}
		if (elementsCount != null) {
			packetDef.setElementsCount(elementsCount);
		}
		packetDef.setGroupId(groupId);
		packetDef.setGroupName(groupName);

		return packetDef;
	}
	
	/**
	 * Public entry that writes a named dataPacketDef member; the list writer uses the unlabelled
	 * form for array elements.
	 */
	public static void generateToJason(JsonGenerator g, DataPacketDef dataPacketDef) throws JsonGenerationException, IOException {
		generateToJason(g, dataPacketDef, true);
	}

	/**
	 * Writes packetName, the icon fields, optional centre coordinates and an optional
	 * mapDetailsUrl at this level, then the inherited fields as a nested packetDef object, so the
	 * reader must look for those one level down.
	 */
	private static void generateToJason(JsonGenerator g, DataPacketDef dataPacketDef, boolean addStartLabel) throws JsonGenerationException, IOException { 
		if (dataPacketDef != null) {
			if (addStartLabel) {
				g.writeObjectFieldStart(DATA_PACKET_DEF);
			} else {
				g.writeStartObject();
			}
			g.writeStringField(PACKET_NAME, dataPacketDef.getPacketName());
			g.writeStringField(ICON_FILE_NAME, dataPacketDef.getIconFileName());
			g.writeStringField(ICON_URL, dataPacketDef.getIconUrl());
			if (dataPacketDef.getCenterLat() != null) {
				// Centre coordinates are Long values and are left out when null.
				g.writeNumberField(CENTER_LAT, dataPacketDef.getCenterLat()
						.longValue());
			}
			if (dataPacketDef.getCenterLon() != null) {
				g.writeNumberField(CENTER_LON, dataPacketDef.getCenterLon()
						.longValue());
			}
			if (dataPacketDef.getMapDetailsURL() != null) { 
				g.writeStringField(MAP_DETAILS_URL, dataPacketDef.getMapDetailsURL());
			}
			// The DataPacketDef is passed as its PacketDef part, so elementsCount and the group
			// fields land inside packetDef, not beside packetName.
			generateToJasonPacketDef(g, dataPacketDef);
			
			
			g.writeEndObject();
		}
	}
	
	/**
	 * Reads a dataPacketDef object. elementsCount, groupId and groupName are copied from the
	 * nested packetDef, and top-level members with the same names also set them; whichever comes
	 * later in the object wins.
	 */
	public static DataPacketDef getDataPacketDefFromJson(JsonParser p) throws JsonParseException, IOException { 
		String packetName=null;
		String iconFileName=null;
		String iconUrl=null;
		Long centerLat=null;
		Long centerLon=null;
		Integer elementsCount=null;
		String groupId=null;
		String groupName=null;
		String mapDetailsURL=null;
		PacketDef packetDef=null;

		if (p.getCurrentToken() == JsonToken.START_OBJECT || p.nextToken() == JsonToken.START_OBJECT) {
			while (p.nextToken() != JsonToken.END_OBJECT) {
				String filedName = p.getCurrentName();
				// DataPacketDef
				if (PACKET_NAME.equals(filedName)) {
					packetName = p.getValueAsString();
				} else if (PACKET_DEF.equals(filedName)) {
					// Reading the nested object leaves the parser on its closing brace, and the
					// outer loop continues with the next member.
					packetDef = getPacketDefFromJson(p);
					elementsCount = packetDef.getElementsCount();
					groupId = packetDef.getGroupId();
					groupName = packetDef.getGroupName();
				} else if (ICON_FILE_NAME.equals(filedName)) {
					iconFileName = p.getValueAsString();
				} else if (ICON_URL.equals(filedName)) {
					iconUrl = p.getValueAsString();
				} else if (CENTER_LAT.equals(filedName)) {
					centerLat = p.getValueAsLong();
				} else if (CENTER_LON.equals(filedName)) {
					centerLon = p.getValueAsLong();
				} else if (ELEMENTS_COUNT.equals(filedName)) {
					elementsCount = p.getValueAsInt();
				} else if (GROUP_ID.equals(filedName)) {
					groupId = p.getValueAsString();
				} else if (GROUP_NAME.equals(filedName)) {
					groupName = p.getValueAsString();
				} else if (MAP_DETAILS_URL.equals(filedName)) {
					mapDetailsURL = p.getValueAsString();
				}					

			}
		} else {
			throw new IllegalArgumentException("Incorrect foramat.Object Start expected");
		}

		// Without a packetDef member, the constructor receives null for it.
		DataPacketDef dataPacketDef = new DataPacketDef(packetDef, packetName, iconFileName, iconUrl, centerLat, centerLon);
		if (elementsCount != null) {
			dataPacketDef.setElementsCount(elementsCount);
		}

		dataPacketDef.setGroupId(groupId);
		dataPacketDef.setGroupName(groupName);
		// An empty mapDetailsUrl is treated like a missing one and is not set.
		if (mapDetailsURL != null && mapDetailsURL.length() > 0) {
			dataPacketDef.setMapDetailsURL(mapDetailsURL);
		}	
		return dataPacketDef;
	}
	
	/**
	 * Writes each definition as an anonymous object, as needed inside the dataPacketDefs array
	 * that the caller has opened.
	 */
	private static void generateToJasonDataPacketDefs(JsonGenerator g, List<DataPacketDef> dataPacketDefs) throws JsonGenerationException, IOException { 
		for (DataPacketDef dataPacketDef : dataPacketDefs) {
			generateToJason(g, dataPacketDef, false);
		}
	}
	
	/**
	 * Reads the dataPacketDefs array. On entry the current token is the opening bracket, and after
	 * each element it is that element's closing brace, so the left loop test is false and each
	 * pass advances one token: an opening brace starts an element, the closing bracket stops.
	 * Example: [{...},{...}] takes two passes.
	 */
	private static List<DataPacketDef> getDataPacketDefsFromJson(JsonParser p) throws JsonParseException, IOException { 
		if (p.getCurrentToken() == JsonToken.START_ARRAY || p.nextToken() == JsonToken.START_ARRAY) {
			List<DataPacketDef> dataPacketDefs = new ArrayList<DataPacketDef>();
			while (p.getCurrentToken() == JsonToken.START_OBJECT || p.nextToken() != JsonToken.END_ARRAY ) {					
				dataPacketDefs.add(getDataPacketDefFromJson(p));
			}
			return dataPacketDefs;
		} else {
			throw new IllegalArgumentException("Incorrect foramat.Object Start expected");
		}
	}
	
	/**
	 * Writes a named diffPacketList member whose diffPacketDefs array holds anonymous diff
	 * objects; no timestamp is written for this list.
	 */
	public static void generateToJason(JsonGenerator g, DiffPacketList diffPacketList) throws JsonGenerationException, IOException {
		if (diffPacketList != null) {			
			g.writeObjectFieldStart(DIFF_PACKET_LIST);
			g.writeArrayFieldStart(DIFF_PACKET_DEFS);
			for (DiffPacketDef diffPacketDef : diffPacketList.getDiffDataPackets()) {
					generateToJason(g, diffPacketDef, false);
			}
			g.writeEndArray();
			g.writeEndObject();
		}
	}
	
	/**
	 * Reads a diffPacketList object. Without a diffPacketDefs member, the list passed to
	 * DiffPacketList is null rather than empty, unlike the other list readers.
	 */
	public static DiffPacketList getDiffPacketDefListFromJson(JsonParser p) throws JsonParseException, IOException {
		List<DiffPacketDef> list = null;
		if (p.getCurrentToken() == JsonToken.START_OBJECT || p.nextToken() == JsonToken.START_OBJECT) {	
			while (p.nextToken() != JsonToken.END_OBJECT) {
				String filedName = p.getCurrentName();
				if (DIFF_PACKET_DEFS.equals(filedName)) {
					list = getDiffPacketDefsFromJson(p);
				}
			}
		} else {
			throw new IllegalArgumentException("Incorrect foramat.Object Start expected");
		}
		DiffPacketList diffPacketDef = new DiffPacketList(list);
		return diffPacketDef;
	}
	
	/**
	 * Each nextToken lands on an element's opening brace, which getDiffPacketDefFromJson accepts
	 * without advancing, and the element reader ends on that element's closing brace.
	 */
	private static List<DiffPacketDef> getDiffPacketDefsFromJson(JsonParser p) throws JsonParseException, IOException {
		DiffPacketDef diff;
		List<DiffPacketDef> list = new ArrayList<DiffPacketDef>();
		if (p.getCurrentToken() == JsonToken.START_ARRAY || p.nextToken() == JsonToken.START_ARRAY) {
			JsonToken token = p.getCurrentToken();			
			while (p.nextToken() != JsonToken.END_ARRAY) {
				token = p.getCurrentToken();				
				diff = getDiffPacketDefFromJson(p);
				list.add(diff);
			}
		} else {
			throw new IllegalArgumentException("Incorrect foramat.Object Start expected");
		}
		return list;
	}
	
	public static void generateToJason(JsonGenerator g, DiffPacketDef diffPacketDef) throws JsonGenerationException, IOException {
		generateToJason(g, diffPacketDef, true);
	}

	/**
	 * Writes the nested packetDef first, then fromVersion and toVersion beside it, matching the
	 * members getDiffPacketDefFromJson looks for.
	 */
	private static void generateToJason(JsonGenerator g, DiffPacketDef diffPacketDef, boolean addTopLabel) throws JsonGenerationException, IOException {
		if (diffPacketDef != null) {
			if (addTopLabel) {
				g.writeObjectFieldStart(DIFF_PACKET_DEF);
			} else {
				g.writeStartObject();
			}
			generateToJasonPacketDef(g, diffPacketDef);
			g.writeStringField(FROM_VERSION, diffPacketDef.getFromVersion());
			g.writeStringField(TO_VERSION, diffPacketDef.getToVersion());
			g.writeEndObject();
		}
	}
	
	/**
	 * Reads a diff object. The base fields come only from the nested packetDef, and a missing
	 * packetDef gives the constructor null.
	 */
	public static DiffPacketDef getDiffPacketDefFromJson(JsonParser p) throws JsonParseException, IOException {
		String fromVersion=null;
		String toVersion=null;
		PacketDef packetDef=null;
		
		if (p.getCurrentToken() == JsonToken.START_OBJECT || p.nextToken() == JsonToken.START_OBJECT) {
			while (p.nextToken() != JsonToken.END_OBJECT) {
				String filedName = p.getCurrentName();
				// diffpacketdef
				if (FROM_VERSION.equals(filedName)) {
					fromVersion = p.getValueAsString();
				} else if (TO_VERSION.equals(filedName)) {
					toVersion = p.getValueAsString();
				} else if (PACKET_DEF.equals(filedName)) {
					packetDef = getPacketDefFromJson(p);
				}
			}
		} else {
			throw new IllegalArgumentException("Incorrect foramat.Object Start expected");
		}
		
		DiffPacketDef diffPacketDef = new DiffPacketDef(packetDef, fromVersion, toVersion);
		return diffPacketDef;
	}
	
	/**
	 * Writes one anonymous object per map, holding a packetDataKey number equal to the map key and
	 * a named mapDef. The caller must have opened the array.
	 */
	public static void generateToJasonMapDefs(JsonGenerator g, Map<Integer,MapDef> mapDefs) throws JsonGenerationException, IOException { 
		for (Integer mapDefId : mapDefs.keySet()) {
			g.writeStartObject();
			g.writeNumberField(PACKET_DATA_KEY, mapDefId.intValue());
			generateToJason(g,mapDefs.get(mapDefId), true);
			g.writeEndObject();
		}
	}
	
	/**
	 * Reads the mapDefs array as pairs keyed by packetDataKey. Tokens are walked flat: the key is
	 * read on its name and value tokens, and mapDef is delegated on its name token. At each
	 * element's closing brace the pair is stored if both parts were read, then both are cleared.
	 * Example: [{"packetDataKey":4,"mapDef":{...}}] gives {4=that MapDef}; an element lacking
	 * mapDef adds nothing, and a repeated key keeps the later map.
	 */
	public static Map<Integer, MapDef> getMapOfMapAndPacketDataKey(JsonParser p) throws JsonParseException, IOException {
		Integer dataPacketId = null;
		MapDef mapDef = null;
		Map<Integer, MapDef> mapDefs = new HashMap<Integer, MapDef>();

		if (p.getCurrentToken() == JsonToken.START_ARRAY || p.nextToken() == JsonToken.START_ARRAY) {
			while (p.nextToken() != JsonToken.END_ARRAY) {
				String filedName = p.getCurrentName();
				if (MAP_DEF.equals(filedName)) {
					mapDef = getMapDefFromJson(p);
				} else if(PACKET_DATA_KEY.equals(filedName)) {
					dataPacketId = p.getValueAsInt();
				} else if(p.getCurrentToken() == JsonToken.END_OBJECT) {
					if(mapDef != null && dataPacketId != null) {
						mapDefs.put(dataPacketId, mapDef);
					}
					// reset
					dataPacketId = null;
					mapDef = null;
				}
			}
		} else {
			throw new IllegalArgumentException("Incorrect foramat.Object Start expected");
		}

		return mapDefs;
	}
	
	/**
	 * Public entry that writes a named mapDef member.
	 */
	public static void generateToJason(JsonGenerator g, MapDef mapDef) throws JsonGenerationException, IOException {
		generateToJason(g, mapDef, true);
	}
	
	/**
	 * Public entry that writes a named mapLocationDef member; MapDef writing uses the unlabelled
	 * form inside its mapLocations array.
	 */
	public static void generateToJason(JsonGenerator g, MapLocationDef mapLocationDef) throws JsonGenerationException, IOException {
		generateToJason(g, mapLocationDef, true);
	}

	/**
	 * Writes id, title, description, location and the numeric ver member, the keys the location
	 * reader looks for; only map locations use ver, whereas polygons use version.
	 */
	private static void generateToJason(JsonGenerator g, MapLocationDef mapLocationDef, boolean addStartLabel) throws JsonGenerationException, IOException {
		if (mapLocationDef != null) {
			if (addStartLabel) {
				g.writeObjectFieldStart(MAP_LOCATION_DEF);
			} else {
				g.writeStartObject();
			}
			g.writeNumberField(ID, mapLocationDef.getId());
			g.writeStringField(TITLE, mapLocationDef.getTitle());
			g.writeStringField(DESCRIPTION, mapLocationDef.getDescription());
			g.writeStringField(LOCATION, mapLocationDef.getLocation());
			g.writeNumberField(VER, mapLocationDef.getVer());
			g.writeEndObject();
		}
	}

	/**
	 * Writes the map's scalar fields, the comma-joined filters, the mapLocations array, the
	 * optional named mapArea and the optional count and group fields. getMapLocationDef must
	 * return a list, possibly empty, because it is iterated without a null check; an empty list
	 * still writes an empty array.
	 */
	private static void generateToJason(JsonGenerator g, MapDef mapDef, boolean addStartLabel) throws JsonGenerationException, IOException { 
		if (mapDef != null) {
			if (addStartLabel) {
				g.writeObjectFieldStart(MAP_DEF);
			} else {
				g.writeStartObject();
			}
			g.writeNumberField(MAP_ID, mapDef.getMapId());
			g.writeStringField(PLACE_ID, mapDef.getPlaceId());
			g.writeStringField(LNG_ID, mapDef.getLngId());
			g.writeStringField(MAP_NAME, mapDef.getMapName());
			g.writeStringField(DESCRIPTION, mapDef.getDescription());
			g.writeStringField(MAP_FILE_NAME, mapDef.getMapFileName());
			g.writeStringField(VERSION, mapDef.getVersion());
			g.writeStringField(MIN_APP_VERSION, mapDef.getMinAppVersion());
			g.writeStringField(MAP_URL, mapDef.getMapUrl());
			g.writeStringField(MAP_FTP_URL, mapDef.getMapFtpUrl());
			g.writeStringField(ICON_FILE_NAME, mapDef.getIconFileName());
			g.writeStringField(ICON_URL, mapDef.getIconUrl());
			g.writeNumberField(MAP_FILE_SIZE, mapDef.getMapFileSize());
			// Same comma join as for PacketDef filters: null gives an empty string, and no comma
			// follows the last entry.
			String[] filters = mapDef.getFilters();
			StringBuilder strBld = new StringBuilder();
			if (filters != null) {
				int i = 0;
				for (String f : filters) {
					strBld.append(f);
					if (i < filters.length - 1) {
						strBld.append(",");
					}
					i++;
				}
			}
			g.writeStringField(FILTERS, strBld.toString());
			List<MapLocationDef> mapLocations = mapDef.getMapLocationDef();
			g.writeArrayFieldStart(MAP_LOCATIONS); // mapLocations
			for (MapLocationDef mapLocationDef : mapLocations) {		
				generateToJason(g, mapLocationDef, false);
			}
			g.writeEndArray();
			generateToJason(g, mapDef.getMapArea());
			if (mapDef.getElementsCount() != null) { 
				g.writeNumberField(ELEMENTS_COUNT, mapDef.getElementsCount().intValue());
			}
			if (mapDef.getGroupId() != null) {
				g.writeStringField(GROUP_ID, mapDef.getGroupId());
			}
			if (mapDef.getGroupName() != null) {
				g.writeStringField(GROUP_NAME, mapDef.getGroupName());
			}
			g.writeEndObject();
		}
	}

	/**
	 * Reads a mapDef object, whose id key is mapId rather than id. Absent numbers default to -1
	 * and are still passed to the setters, so a map without elementsCount ends up with -1, unlike
	 * the packet reader, which skips absent counts.
	 */
	public static MapDef getMapDefFromJson(JsonParser p) throws JsonParseException, IOException {
		int mapId = -1;
		String placeId = null;
		String lngId = null;
		String mapName = null;
		String description = null;
		String mapFileName = null;
		String version = null;
		String minAppVersion = null;
		String mapUrl = null;
		String mapFtpUrl = null;
		String iconFileName = null;
		String iconUrl = null;
		long mapFileSize = -1;
		String filters = null;
		List<MapLocationDef> mapLocations = new ArrayList<MapLocationDef>();
		MapArea mapArea = null;
		int elementsCount = -1;
		String groupId = null;
		String groupName = null;

		
		if (p.getCurrentToken() == JsonToken.START_OBJECT || p.nextToken() == JsonToken.START_OBJECT) {
			while (p.nextToken() != JsonToken.END_OBJECT) {
				String filedName = p.getCurrentName();
				// mapDef
				if (MAP_ID.equals(filedName)) {
					mapId = p.getValueAsInt();
				} else if (PLACE_ID.equals(filedName)) {
					placeId = p.getValueAsString();
				} else if (LNG_ID.equals(filedName)) {
					lngId = p.getValueAsString();						
				} else if (MAP_NAME.equals(filedName)) {
					mapName = p.getValueAsString();
				} else if (DESCRIPTION.equals(filedName)) {
					description = p.getValueAsString();
				} else if (MAP_FILE_NAME.equals(filedName)) {
					mapFileName = p.getValueAsString();
				} else if (VERSION.equals(filedName)) {
					version = p.getValueAsString();
				} else if (MIN_APP_VERSION.equals(filedName)) {
					minAppVersion = p.getValueAsString();
				} else if (MAP_URL.equals(filedName)) {
					mapUrl = p.getValueAsString();
				} else if (MAP_FTP_URL.equals(filedName)) {
					mapFtpUrl = p.getValueAsString();
				} else if (ICON_FILE_NAME.equals(filedName)) {
					iconFileName = p.getValueAsString();
				} else if (ICON_URL.equals(filedName)) {
					iconUrl = p.getValueAsString();
				} else if (MAP_FILE_SIZE.equals(filedName)) {
					// The size is read through getValueAsLong into the long variable.
					mapFileSize = p.getValueAsLong();
				} else if (FILTERS.equals(filedName)) {
					filters = p.getValueAsString();
				} else if (MAP_AREA.equals(filedName)) {
					mapArea = getMapAreaFromJason(p);
				} else if (GROUP_ID.equals(filedName)) {
					groupId = p.getValueAsString();
				} else if (GROUP_NAME.equals(filedName)) {
					groupName = p.getValueAsString();
				} else if (MAP_LOCATIONS.equals(filedName)) {
					// An absent mapLocations member leaves the empty list created above, and the
					// location reader always returns a list, so setMapLocationDef never receives
					// null from here.
					mapLocations = getMapLocationDefsFromJason(p);
				} else if (ELEMENTS_COUNT.equals(filedName)) {
					elementsCount = p.getValueAsInt();
				}														
			}
		} else {
			throw new IllegalArgumentException("Incorrect foramat.Object Start expected");
		}
		
		// The constructor takes only part of the fields. File size, element count, URLs, locations,
		// icon URL and group fields are applied through setters afterwards.
		MapDef mapDef = new MapDef(mapId, lngId, placeId, mapName,
				mapFileName, iconFileName, description, version,
				filters, mapArea, minAppVersion);
		mapDef.setMapFileSize(mapFileSize);
		mapDef.setElementsCount(elementsCount);
		mapDef.setMapFtpUrl(mapFtpUrl);
		mapDef.setMapUrl(mapUrl);
		mapDef.setMapLocationDef(mapLocations);
		mapDef.setIconUrl(iconUrl);
		mapDef.setGroupId(groupId);
		mapDef.setGroupName(groupName);

		return mapDef;
	}
	
	/**
	 * Writes a named mapList member with an optional lastUpdated and a maps array of anonymous
	 * MapDef objects; a null list writes nothing.
	 */
	public static void generateToJason(JsonGenerator g, MapList mapList) throws JsonGenerationException, IOException {
		if (mapList != null) {
			g.writeObjectFieldStart(MAP_LIST);
			if (mapList.getLastUpdated() != null) {
				g.writeNumberField(LAST_UPDATED, mapList.getLastUpdated().longValue());
			}
			g.writeArrayFieldStart(MAPS);
			for (MapDef mapDef : mapList.getMaps()) {
				generateToJason(g, mapDef, false);
			}
			g.writeEndArray();
			g.writeEndObject();
		}
	}
	
	/**
	 * Mirror of the map list writer, with the same entry positioning, error and timestamp rules as
	 * the other list readers.
	 */
	public static MapList getMapListFromJson(JsonParser p) throws JsonParseException, IOException {
		Long lastUpdated = null;
		List<MapDef> maps = new ArrayList<MapDef>();
		if (p.getCurrentToken() == JsonToken.START_OBJECT || p.nextToken() == JsonToken.START_OBJECT) {	
			while (p.nextToken() != JsonToken.END_OBJECT) {
				String filedName = p.getCurrentName();
				if (LAST_UPDATED.equals(filedName)) {
					lastUpdated = p.getValueAsLong();
				} else if (MAPS.equals(filedName)) {
					maps = getMapDefsFromJson(p);
				}
			}
		} else {
			throw new IllegalArgumentException("Incorrect foramat.Object Start expected");
		}
		MapList mapList = null;
		if (lastUpdated != null) {
			mapList = new MapList(maps, lastUpdated);
		} else {
			mapList = new MapList(maps);
		}
		return mapList;
	}

	/**
	 * Reads the maps array; the loop test works as in getDataPacketDefsFromJson, moving one token
	 * per pass onto either the next element's opening brace or the closing bracket.
	 */
	private static List<MapDef> getMapDefsFromJson(JsonParser p) throws JsonParseException, IOException { 
		MapDef mapDef;
		List<MapDef> mapDefs = new ArrayList<MapDef>();
		if (p.getCurrentToken() == JsonToken.START_ARRAY || p.nextToken() == JsonToken.START_ARRAY) {
			while (p.getCurrentToken() == JsonToken.START_OBJECT || p.nextToken() != JsonToken.END_ARRAY) {
				mapDef = getMapDefFromJson(p);
				mapDefs.add(mapDef);
			}
		} else {
			throw new IllegalArgumentException("Incorrect foramat.Object Start expected");
		}
		return mapDefs;
	}

	/**
	 * Reads the mapLocations array. Each element is reset to id -1, ver -1 and null strings, and
	 * an element that is not an object throws IllegalArgumentException.
	 */
	public static List<MapLocationDef> getMapLocationDefsFromJason(JsonParser p) throws JsonParseException, IOException {
		int id;
		String title;
		String description;
		String location;
		int ver;

		List<MapLocationDef> ret = new ArrayList<MapLocationDef>();

		if (p.getCurrentToken() == JsonToken.START_ARRAY || p.nextToken() == JsonToken.START_ARRAY) {
			while (p.nextToken() != JsonToken.END_ARRAY) {
				id = -1;
				title = null;
				description = null;
				location = null;
				ver = -1;
				// The current token is already the element's opening brace here, so the left test
				// succeeds without advancing.
				if (p.getCurrentToken() == JsonToken.START_OBJECT || p.nextToken() == JsonToken.START_OBJECT) {
					while (p.nextToken() != JsonToken.END_OBJECT) {
						String filedName = p.getCurrentName();
						if (TITLE.equals(filedName)) {
							title = p.getValueAsString();
						} else if (DESCRIPTION.equals(filedName)) {
							description = p.getValueAsString();
						} else if (LOCATION.equals(filedName)) {
							location = p.getValueAsString();
						} else if (ID.equals(filedName)) {
							id = p.getValueAsInt();
						} else if (VER.equals(filedName)) {
							ver = p.getValueAsInt();
						}
					}
				} else {
					throw new IllegalArgumentException("Incorrect foramat.Object Start expected");
				}
				MapLocationDef mapLocationDef = new MapLocationDef(id, title, description, location, ver);
				ret.add(mapLocationDef);
			}
		} else {
			throw new IllegalArgumentException("Incorrect foramat.Object Start expected");
		}

		return ret;
	}

	
	/**
	 * Writes a named mapArea member with the optional polygon followed by minZoom and maxZoom.
	 */
	public static void generateToJason(JsonGenerator g, MapArea mapArea) throws JsonGenerationException, IOException {
		if (mapArea != null) {
			g.writeObjectFieldStart(MAP_AREA);
			generateToJason(g, mapArea.getPolygon());
			g.writeNumberField(MIN_ZOOM, mapArea.getMinZoom());
			g.writeNumberField(MAX_ZOOM, mapArea.getMaxZoom());
			g.writeEndObject();
		}
	}

	/**
	 * Reads a mapArea object; missing zoom levels stay -1 and a missing polygon stays null.
	 */
	public static MapArea getMapAreaFromJason(JsonParser p) throws JsonParseException, IOException {
		int minZoom = -1;
		int maxZoom = -1;
		Polygon polygon = null;

		if (p.getCurrentToken() == JsonToken.START_OBJECT || p.nextToken() == JsonToken.START_OBJECT) {
			while (p.nextToken() != JsonToken.END_OBJECT) {
				String filedName = p.getCurrentName();
				if (POLYGON.equals(filedName)) {
					polygon = getPolygonFromJason(p);
				} else if (MIN_ZOOM.equals(filedName)) {
					minZoom = p.getValueAsInt();
				} else if (MAX_ZOOM.equals(filedName)) {
					maxZoom = p.getValueAsInt();
				}
			}
		} else {
			throw new IllegalArgumentException("Incorrect foramat.Object Start expected");
		}
		
		MapArea mapArea = new MapArea(polygon, minZoom, maxZoom);

		return mapArea;
	}

	/**
	 * Writes a named polygon member, with version and color as numbers and the node list as a
	 * single string.
	 */
	public static void generateToJason(JsonGenerator g, Polygon polygon) throws JsonGenerationException, IOException {
		if (polygon != null) {
			g.writeObjectFieldStart(POLYGON);
			g.writeNumberField(VERSION, polygon.getVersion());
			g.writeNumberField(COLOR, polygon.getColor());
			g.writeStringField(NODES_STR, polygon.getNodesStr());
			g.writeEndObject();
		}
	}

	/**
	 * Reads a polygon object into a DataPacketPolygon, returned as a Polygon; missing version or
	 * color stay -1. The same reader serves both PacketDef and MapArea polygons.
	 */
	public static Polygon getPolygonFromJason(JsonParser p) throws JsonParseException, IOException {
		int version = -1;
		int color = -1;
		String nodesStr = null;

		
		if (p.getCurrentToken() == JsonToken.START_OBJECT || p.nextToken() == JsonToken.START_OBJECT) {
			while (p.nextToken() != JsonToken.END_OBJECT) {
				String filedName = p.getCurrentName();
				if (VERSION.equals(filedName)) {
					version = p.getValueAsInt();
				} else if (COLOR.equals(filedName)) {
					color = p.getValueAsInt();
				} else if (NODES_STR.equals(filedName)) {
					nodesStr = p.getValueAsString();
				}
			}
		} else {
			throw new IllegalArgumentException("Incorrect foramat.Object Start expected");
		}

		Polygon polygon = new DataPacketPolygon(version, color, nodesStr);

		return polygon;
	}

}
