/*
 * Flattens server catalogue objects into an Android Parcel and rebuilds them from one: program
 * modes, map link lists, diff packet lists, data packet lists with their map definitions, and the
 * nested map, location, area and polygon records. Each type has a writer overload of toParcel and
 * a matching reader, and composite writers call the writers of their parts. A reader must consume
 * fields in exactly the order its writer emitted them, or every later read shifts. Most nullable
 * values are preceded by a tag byte where 0 means null, and strings also use 2 for empty.
 */
package com.valralor.mobitrip.loading;

import android.os.Parcel;

import com.valralor.mobitrip.commons.map.MapArea;
import com.valralor.mobitrip.commons.map.MapDef;
import com.valralor.mobitrip.commons.map.MapLink;
import com.valralor.mobitrip.commons.map.MapLinksList;
import com.valralor.mobitrip.commons.map.MapLocationDef;
import com.valralor.mobitrip.commons.packet.DataPacketDef;
import com.valralor.mobitrip.commons.packet.DataPacketList;
import com.valralor.mobitrip.commons.packet.DataPacketPolygon;
import com.valralor.mobitrip.commons.packet.DiffPacketDef;
import com.valralor.mobitrip.commons.packet.Polygon;
import com.valralor.mobitrip.programs.SimpleProgramMode;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ServerDataStoreUtil {
	
	/**
	 * Joins the fields of each SimpleProgramMode into one string on write and is passed to decode
	 * to split it again, so both sides must use this same value.
	 */
	private static final String SIMPLE_MODE_SEPARATOR = ";";

	/**
	 * Writes tag 0 for a null or empty list; otherwise it writes tag 1, the count, and each mode
	 * as a tagged string built by toString with the separator.
	 */
	public static void toParcel(Parcel dest, List<SimpleProgramMode> mainPrograms) {
		if(mainPrograms == null || mainPrograms.size() == 0) {
			dest.writeByte((byte) 0);
		} else {
			dest.writeByte((byte) 1);
			dest.writeInt(mainPrograms.size());
			for (SimpleProgramMode simpleProgramMode : mainPrograms) {
				toParcel(dest,simpleProgramMode.toString(SIMPLE_MODE_SEPARATOR));
			}
		}		
	}

	/**
	 * Reads the layout written by the list overload of toParcel. Tag 0 yields an empty list, not
	 * null, so a list that was null before writing comes back empty: a null list writes byte 0 and
	 * is read as a new ArrayList of size 0.
	 */
	public static List<SimpleProgramMode> simpleProgramModesFromParcel(Parcel in) {
		List<SimpleProgramMode> ret = new ArrayList<SimpleProgramMode>();
		byte b = in.readByte();
		if (b == (byte) 0) {
		} else {
			int size = in.readInt();
			for (int i = 0; i < size; i++) {
				 ret.add(SimpleProgramMode.decode(stringFromParcel(in),SIMPLE_MODE_SEPARATOR));
			}
		}
		return ret;
	}
	
	/**
	 * Writes the tag, the last-updated time and the link count, then each link through the MapLink
	 * overload, which adds its own per-link tag.
	 */
	public static void toParcel(Parcel dest,MapLinksList flags) {
		if(flags==null) {
			dest.writeByte((byte) 0);
		} else {
			dest.writeByte((byte) 1);
			dest.writeLong(flags.getLastUpdated());
			List<MapLink> data = flags.getDataPacketLinks();
			dest.writeInt(data.size());
			for(MapLink mapLink : data) {
				toParcel(dest,mapLink);
			}
		}
		
	}
	
	public static MapLinksList mapLinksListFromParcel(Parcel in) {
		byte b = in.readByte();
		if (b == (byte) 0) {
			return null;
		} else {
			long lastUpdated = in.readLong();
			int size= in.readInt();
			List<MapLink> mapLinks = new ArrayList<MapLink>();
			for(int i = 0; i < size;i++) {
				// Entries written for null links come back as null elements, since each link
				// carries its own tag.
				mapLinks.add(mapLinkFromParcel(in));
			}
			return new MapLinksList(mapLinks,lastUpdated);
		}
	}
	
	/**
	 * Per-link layout is the tag, the packet id, then place, language and details URL as tagged
	 * strings.
	 */
	public static void toParcel(Parcel dest,MapLink link) {
		if(link == null) {
			dest.writeByte((byte) 0);
		} else {
			dest.writeByte((byte) 1);
			dest.writeInt(link.getPacketId());
			toParcel(dest, link.getPlaceId());
			toParcel(dest, link.getLangId());
			toParcel(dest, link.getPacketDetailsUrl());
		}
	}

	public static MapLink mapLinkFromParcel(Parcel in) {
		byte b = in.readByte();
		if (b == (byte) 0) {
			return null;
		} else {
			// Java evaluates constructor arguments left to right, so the int and the three strings
			// are read in the same order toParcel wrote them.
			return new MapLink(in.readInt(),stringFromParcel(in), stringFromParcel(in), stringFromParcel(in));
		}
	}
	
	
	/**
	 * A null list writes only tag 0, while an empty list writes tag 1 and count 0, so the reader
	 * can tell the two apart.
	 */
	public static void toParcelDiffList(Parcel dest,List<DiffPacketDef> diffList) {
		if(diffList== null) {
			dest.writeByte((byte) 0);
		} else {
			dest.writeByte((byte) 1);
			dest.writeInt(diffList.size());
			for(DiffPacketDef def : diffList) {
				toParcel(dest, def);
			}
		}
	}
	
	public static List<DiffPacketDef> diffPacketDefListFromParcel(Parcel in) {
		byte b = in.readByte();
		if (b == (byte) 0) {
			return null;
		} else {
			int size = in.readInt();
			List<DiffPacketDef> diffList = new ArrayList<DiffPacketDef>();
			for(int i = 0 ; i< size;i++) {
				// Entries are read without a per-entry tag, matching the DiffPacketDef writer,
				// which writes none.
				diffList.add(diffPacketDefFromParcel(in));
			}
			return diffList;
		}
	}

	/**
	 * For each packet, writes an optional map definition before the packet itself: tag 0 when the
	 * list has no MapDef for it, otherwise tag 1, the map's id and the full MapDef. A map shared
	 * by several packets is written once per packet.
	 */
	public static void toParcel(Parcel dest,DataPacketList dataPacketList) {
		if(dataPacketList == null) {
			dest.writeByte((byte) 0);
		} else {
			dest.writeByte((byte) 1);
			dest.writeLong(dataPacketList.getLastUpdated());
			List<DataPacketDef> dataPacketDefs = dataPacketList.getDataPackets();
			dest.writeInt(dataPacketDefs.size());
			for(DataPacketDef def :dataPacketDefs) {
				MapDef defMap = dataPacketList.getMapDef(def);
				if(defMap == null) {
					dest.writeByte((byte) 0);
				} else {
					dest.writeByte((byte) 1);
					dest.writeInt(defMap.getId());
					toParcel(dest,defMap);
				}
				toParcel(dest, def);
			}
		}
	}

	public static DataPacketList dataPacketListFromParcel(Parcel in) {
		byte b = in.readByte();
		if (b == (byte) 0) {
			return null;
		} else {
			long lastUpdated = in.readLong();
			List<DataPacketDef> dataPacketDefs = new ArrayList<DataPacketDef>();
			// Collects the map definitions keyed by the id written before each one; when the same
			// id appears for several packets, put keeps the last one read.
			Map<Integer,MapDef> mapDefMap = new HashMap<Integer,MapDef>();
			int size = in.readInt();
			for(int i= 0;i<size;i++) {
				// The optional map block must be consumed before the packet, matching the
				// per-entry write order.
				if(in.readByte()==(byte) 1) {
					int id = in.readInt();
					MapDef def = mapDefFromParcel(in);
					mapDefMap.put(id, def);
				}
				DataPacketDef defPacket = dataPacketDefFromParcel(in);
				dataPacketDefs.add(defPacket);
			}
			return new DataPacketList(dataPacketDefs, mapDefMap, lastUpdated);
		}
	}

	/**
	 * Writes the MapDef fields in a fixed order with no leading null tag, so mapDef must not be
	 * null; its location list and area are dereferenced too.
	 */
	public static void toParcel(Parcel dest,MapDef mapDef) {
		dest.writeInt(mapDef.getMapId());
		toParcel(dest, mapDef.getPlaceId());
		toParcel(dest, mapDef.getLngId());
		toParcel(dest, mapDef.getMapName());
		toParcel(dest, mapDef.getDescription());
		toParcel(dest, mapDef.getMapFileName());
		toParcel(dest, mapDef.getVersion());
		toParcel(dest,mapDef.getMinAppVersion());
		toParcel(dest, mapDef.getMapUrl());
		toParcel(dest, mapDef.getMapFtpUrl());
		toParcel(dest, mapDef.getIconFileName());
		toParcel(dest, mapDef.getIconUrl());
		dest.writeLong(mapDef.getMapFileSize());
		// Filters are joined with commas into one plain string written with writeString rather
		// than the tagged form. For example, filters a, b and c become a,b,c, and a null array
		// becomes an empty string.
		String[] filtersArr = mapDef.getFilters();
		StringBuilder strBld = new StringBuilder();
		if (filtersArr != null) {
			int i = 0;
			for(String f : filtersArr) {
				strBld.append(f);
				if(i < filtersArr.length-1) {
					strBld.append(",");
				}
				i++;
			}
		}
		dest.writeString(strBld.toString());
		List<MapLocationDef> locationList = mapDef.getMapLocationDef();
		// The location count comes first so the reader knows how many untagged location records
		// follow.
		dest.writeInt(locationList.size());
		for(MapLocationDef def : locationList) {
			toParcel(dest,def);
		}
		toParcel(dest, mapDef.getMapArea());
		toParcel(dest, mapDef.getElementsCount());
		toParcel(dest, mapDef.getGroupId());
		toParcel(dest, mapDef.getGroupName());
	}

	/**
	 * Reads fields in the order toParcel(MapDef) wrote them, and passes the filters to the
	 * constructor as the one comma-joined string.
	 */
	public static MapDef mapDefFromParcel(Parcel in) {
		int mapId = in.readInt();
		String placeId = stringFromParcel(in);
		String lngId = stringFromParcel(in);
		String mapName = stringFromParcel(in);
		String description = stringFromParcel(in);
		String mapFileName = stringFromParcel(in);
		String version = stringFromParcel(in);
		String minAppVersion = stringFromParcel(in);
		String mapUrl = stringFromParcel(in); 
		String mapFtpUrl = stringFromParcel(in); 
		String iconFileName = stringFromParcel(in);
		String iconUrl = stringFromParcel(in);
		long mapFileSize = in.readLong();
		String filtersString = in.readString();
		List<MapLocationDef> locationDefs = new ArrayList<MapLocationDef>();
		int size = in.readInt();
		for(int i = 0 ; i < size;i++) {
			locationDefs.add(mapLocationDefFromParcel(in));
		}
		MapArea mapArea = mapAreaFromParcel(in);
		// The object is built once the area is read; the trailing elements count and group fields
		// are read afterward, which still follows the write order.
		MapDef mapDef = new MapDef(mapId, lngId, placeId, mapName, mapFileName, iconFileName, description, version, filtersString, mapArea, minAppVersion);
		Integer elementsCount = integerFromParcel(in);
		String mapGroupId = stringFromParcel(in);
		String mapGroupName = stringFromParcel(in);
		// Optional values overwrite the constructor's defaults only when present, while the file
		// size and location list are always set.
		if(elementsCount != null) {  mapDef.setElementsCount(elementsCount);}
		if(mapGroupId != null) { mapDef.setGroupId(mapGroupId);}
		if(mapGroupName != null) { mapDef.setGroupName(mapGroupName);}
		if(iconUrl != null) { mapDef.setIconUrl(iconUrl);}
		mapDef.setMapFileSize(mapFileSize);
		if(mapFtpUrl != null) { mapDef.setMapFtpUrl(mapFtpUrl);}
		mapDef.setMapLocationDef(locationDefs);
		if(mapUrl != null) { mapDef.setMapUrl(mapUrl);}
		return mapDef;
	}

	/**
	 * Area layout is a tagged polygon followed by the minimum and maximum zoom; the area itself
	 * has no null tag.
	 */
	public static void toParcel(Parcel dest,MapArea mapArea) {
		toParcel(dest, mapArea.getPolygon());
		dest.writeInt(mapArea.getMinZoom());
		dest.writeInt(mapArea.getMaxZoom());
	}

	public static MapArea mapAreaFromParcel(Parcel in) {
		// Arguments are evaluated left to right, so the polygon is read first, then the minimum
		// and then the maximum zoom, matching the writer.
		return new MapArea(polygonFromParcel(in),in.readInt(),in.readInt());
	}

	/**
	 * Location layout is the id, three tagged strings for title, description and location, then
	 * the version.
	 */
	public static void toParcel(Parcel dest,MapLocationDef locationDef) {
		dest.writeInt(locationDef.getId());
		toParcel(dest, locationDef.getTitle());
		toParcel(dest, locationDef.getDescription());
		toParcel(dest, locationDef.getLocation());
		dest.writeInt(locationDef.getVer());
	}

	public static MapLocationDef mapLocationDefFromParcel(Parcel in) {
		return new MapLocationDef(in.readInt(), stringFromParcel(in), stringFromParcel(in), stringFromParcel(in), in.readInt());
	}
	
	/**
	 * Writes no null tag for the packet itself, and fromVersion and toVersion lead, unlike the
	 * DataPacketDef layout, which starts with the packet id.
	 */
	public static void toParcel(Parcel dest,DiffPacketDef defPacket) {
		toParcel(dest, defPacket.getFromVersion());
		toParcel(dest, defPacket.getToVersion());
		dest.writeInt(defPacket.getPacketId());
		toParcel(dest, defPacket.getLngId());
		dest.writeInt(defPacket.getPacketType());
		toParcel(dest, defPacket.getPlaceId());
		toParcel(dest, defPacket.getFileName());
		toParcel(dest, defPacket.getDescription());
		toParcel(dest, defPacket.getVersion());
		toParcel(dest, defPacket.getPacketUrl());
		toParcel(dest, defPacket.getPacketFtpUrl());
		dest.writeLong(defPacket.getPacketFileSize());
		toParcel(dest, defPacket.getMinAppVersion());
		String[] filtersArr = defPacket.getFilters();
		StringBuilder strBld = new StringBuilder();
		if (filtersArr != null) {
			int i = 0;
			for(String f : filtersArr) {
				strBld.append(f);
				if(i < filtersArr.length-1) {
					strBld.append(",");
				}
				i++;
			}
		}
		dest.writeString(strBld.toString());
		toParcel(dest,defPacket.getPolygon());
		dest.writeInt(defPacket.getMapId());
		toParcel(dest,defPacket.getElementsCount());
		toParcel(dest, defPacket.getGroupId());
		toParcel(dest, defPacket.getGroupName());
	}
	
	/**
	 * Every field the writer emitted must be read here, even ones not passed to the constructor,
	 * so the parcel position stays aligned for the next entry in a list.
	 */
	public static DiffPacketDef diffPacketDefFromParcel(Parcel in) {
		String fromVersion = stringFromParcel(in);
		String toVersion = stringFromParcel(in);
		int packetId = in.readInt();
		String lngId = stringFromParcel(in);
		int packetType = in.readInt();
		String placeId = stringFromParcel(in);
		String packetFileName = stringFromParcel(in);
		String description = stringFromParcel(in);
		String version = stringFromParcel(in);
		String packetUrl = stringFromParcel(in);
		String packetFtpUrl =stringFromParcel(in); 
		Long packetFileSize = in.readLong();
		String minAppVersion = stringFromParcel(in);
		String filtersString = in.readString();
		Polygon polygon = polygonFromParcel(in);
		int mapId = in.readInt(); 
		Integer elementsCount = integerFromParcel(in); 
		String groupId = stringFromParcel(in); 
		String groupName = stringFromParcel(in);
		DiffPacketDef diffDef = new DiffPacketDef(packetId, lngId, packetType, placeId, packetFileName, description, fromVersion, toVersion, packetUrl, packetFtpUrl, packetFileSize, minAppVersion);
		return diffDef;
	}

	/**
	 * Layout mirrors dataPacketDefFromParcel: the centre coordinates go through the Long overload,
	 * and the map id is written as a plain int.
	 */
	public static void toParcel(Parcel dest,DataPacketDef dataPacket) {
		dest.writeInt(dataPacket.getPacketId());
		toParcel(dest, dataPacket.getLngId());
		dest.writeInt(dataPacket.getPacketType());
		toParcel(dest, dataPacket.getPlaceId());
		toParcel(dest, dataPacket.getPacketName());
		toParcel(dest, dataPacket.getFileName());
		toParcel(dest, dataPacket.getIconFileName());
		toParcel(dest, dataPacket.getDescription());
		toParcel(dest, dataPacket.getVersion());
		toParcel(dest, dataPacket.getPacketUrl());
		toParcel(dest, dataPacket.getPacketFtpUrl());
		toParcel(dest, dataPacket.getIconUrl());
		dest.writeLong(dataPacket.getPacketFileSize());
		toParcel(dest, dataPacket.getCenterLat());
		toParcel(dest, dataPacket.getCenterLon());
		toParcel(dest, dataPacket.getMinAppVersion());
		String[] filtersArr = dataPacket.getFilters();
		StringBuilder strBld = new StringBuilder();
		if (filtersArr != null) {
			int i = 0;
			for(String f : filtersArr) {
				strBld.append(f);
				if(i < filtersArr.length-1) {
					strBld.append(",");
				}
				i++;
			}
		}
		dest.writeString(strBld.toString());
		toParcel(dest,dataPacket.getPolygon());
		dest.writeInt(dataPacket.getMapId());
		toParcel(dest,dataPacket.getElementsCount());
		toParcel(dest, dataPacket.getGroupId());
		toParcel(dest, dataPacket.getGroupName());
		toParcel(dest, dataPacket.getMapDetailsURL());
	}

	public static DataPacketDef dataPacketDefFromParcel(Parcel in) {
		int packetId = in.readInt(); 
		String lngId = stringFromParcel(in); 
		int packetType = in.readInt(); 
		String placeId = stringFromParcel(in);
		String packetName = stringFromParcel(in);
		String packetFileName = stringFromParcel(in);
		String iconFileName = stringFromParcel(in); 
		String description = stringFromParcel(in);
		String version = stringFromParcel(in);
		String packetUrl = stringFromParcel(in);
		String packetFtpUrl = stringFromParcel(in);
		String iconUrl = stringFromParcel(in);
		Long packetFileSize = in.readLong();
		Long centerLat = longFromParcel(in);
		Long centerLon = longFromParcel(in);
		String minAppVersion = stringFromParcel(in);
		String filtersString = in.readString();
		Polygon polygon = polygonFromParcel(in);
		Integer mapId = in.readInt();
		Integer elementsCount = integerFromParcel(in);
		String groupId = stringFromParcel(in);
		String groupName = stringFromParcel(in);
		String mapDetailsURL = stringFromParcel(in);
		DataPacketDef dataPacketDef = new DataPacketDef(packetId, lngId, packetType, placeId, packetName, packetFileName, iconFileName, description, version, packetUrl,
				packetFtpUrl, iconUrl, packetFileSize, centerLat, centerLon, minAppVersion, filtersString, polygon);
		if(mapId != null) { dataPacketDef.setMapId(mapId); }
		if(elementsCount != null) { dataPacketDef.setElementsCount(elementsCount); }
		// Group id and name are set even when null, unlike the other optional fields.
		dataPacketDef.setGroupId(groupId);
		dataPacketDef.setGroupName(groupName);
		// An empty details URL, which stringFromParcel returns for tag 2, is treated like null and
		// left unset.
		if(mapDetailsURL != null && mapDetailsURL.length()>0) { dataPacketDef.setMapDetailsURL(mapDetailsURL);}
		return dataPacketDef;
	}

	/**
	 * Writes tag byte 1 followed by the int, or tag 0 alone for null.
	 */
	public static void toParcel(Parcel dest,Integer val) {
		if(val ==null) {
			dest.writeByte((byte)0);
		} else {
			dest.writeByte((byte)1);
			dest.writeInt(val);
		}
	}

	/**
	 * Any tag other than 0 is taken as present.
	 */
	public static Integer integerFromParcel(Parcel in) {
		byte b = in.readByte();
		if (b == ((byte) 0)) {
			return null;
		} else {
			int val = in.readInt();
			return val;
		}
	}

	public static void toParcel(Parcel dest,Long val) {
		if(val ==null) {
			dest.writeByte((byte)0);
		} else {
			dest.writeByte((byte)1);
			dest.writeLong(val);
		}
	}

	public static Long longFromParcel(Parcel in) {
		byte b = in.readByte();
		if (b == ((byte) 0)) {
			return null;
		} else {
			return in.readLong();
		}
	}

	/**
	 * URL layout is the byte length of the text in the platform default charset, or -1 for null,
	 * followed by the bytes through writeByteArray.
	 */
	public static void toParcel(Parcel dest,URL url) {
		if (url == null) {
			dest.writeInt(-1);
		} else {
			byte[] bs = url.toString().getBytes();
			dest.writeInt(bs.length);
			dest.writeByteArray(url.toString().getBytes());
		}
	}
	
	/**
	 * Reads the stored length, fills an array of exactly that size and decodes it with the
	 * platform default charset. It throws MalformedURLException when the stored text is not a
	 * valid URL.
	 */
	public static URL urlFromParcelString(Parcel in) throws MalformedURLException {
		URL url;
		int lenght = in.readInt();
		if (lenght == -1) {
			url = null;
		} else {
			byte[] bytes = new byte[lenght];
			in.readByteArray(bytes);
			String str = new String(bytes);
			url = new URL(str);
		}
		return url;
	}

	/**
	 * Uses the same layout as urlFromParcelString but returns the raw text without URL parsing, so
	 * it also reads what toParcelURLString wrote.
	 */
	public static String urlStringFromParcelString(Parcel in) {
		String urlStr;
		int lenght = in.readInt();
		if (lenght == -1) {
			urlStr = null;
		} else {
			byte[] bytes = new byte[lenght];
			in.readByteArray(bytes);
			String str = new String(bytes);
			urlStr = str;
		}
		return urlStr;
	}
	/**
	 * Writes the URL-string layout from a plain String, so it pairs with urlStringFromParcelString
	 * or urlFromParcelString; for example, null writes just -1.
	 */
	public static void toParcelURLString(Parcel dest,String url) {
		if (url == null) {
			dest.writeInt(-1);
		} else {
			byte[] bs = url.getBytes();
			dest.writeInt(bs.length);
			dest.writeByteArray(url.getBytes());
		}
	}
	
	/**
	 * Tagged string: 0 for null, 2 for empty with no payload, or 1 followed by the text. For
	 * example, an empty string costs one byte and reads back as empty, not null.
	 */
	public static void toParcel(Parcel dest, String str) {
		if (str == null) {
			dest.writeByte((byte) 0);
		} else if (str.length() == 0) {
			dest.writeByte((byte) 2);
		} else {
			dest.writeByte((byte) 1);
			dest.writeString(str);
		}
	}

	/**
	 * Any tag other than 0 or 2 is treated as 1 and reads a string.
	 */
	public static String stringFromParcel(Parcel in) {
		byte strType = in.readByte();
		if (strType == (byte) 0) {
			return null;
		} else if (strType == (byte) 2) {
			return new String();
		} else {
			return in.readString();
		}
	}
	
	/**
	 * Polygon layout is the tag, version and color, then the node text as a plain writeString.
	 */
	public static void toParcel(Parcel dest,Polygon polygon) {
		if(polygon == null) {
			dest.writeByte((byte)0);
		} else {
			dest.writeByte((byte)1);
			dest.writeInt(polygon.getVersion());
			dest.writeInt(polygon.getColor());
			dest.writeString(polygon.getNodesStr());
		}
	}
	
	public static Polygon polygonFromParcel(Parcel in) {
		byte b = in.readByte();
		if (b == (byte) 0) {
			return null;
		} else {
			// Always rebuilds a DataPacketPolygon whatever Polygon subtype was written, reading
			// version, color and then nodes in write order.
			return new DataPacketPolygon(in.readInt(),in.readInt(),in.readString());
		}
	}
}
