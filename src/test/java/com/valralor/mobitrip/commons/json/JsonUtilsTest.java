/*
 * Checks that the JSON the server writes with getJson is read back by fromJson on the client. It
 * covers a packet list with its map, a map list whose locations have and lack a description, and a
 * malformed list that must be refused.
 */
package com.valralor.mobitrip.commons.json;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.valralor.mobitrip.commons.map.MapDef;
import com.valralor.mobitrip.commons.map.MapList;
import com.valralor.mobitrip.commons.map.MapLocationDef;
import com.valralor.mobitrip.commons.packet.DataPacketDef;
import com.valralor.mobitrip.commons.packet.DataPacketList;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class JsonUtilsTest {

	@Test
	public void packetListWrittenByServerIsReadBackByClient() throws Exception {
		MapDef map = new MapDef(4, "en", "krakow", "Krakow", "krakow.mgz", "krakow.png", "Old town", "1.0.0",
				"ftp://u:p@127.0.0.1/krakow.mgz", "ftp://u:p@127.0.0.1/krakow.mgz", 1200L, null, null, "1.0.0");
		DataPacketDef packet = new DataPacketDef(7, "en", 1, "krakow", "Krakow guide", "krakow_1_en.agz",
				"krakow.png", "Places", "1.2.0", "ftp://u:p@127.0.0.1/krakow_1_en.agz",
				"ftp://u:p@127.0.0.1/krakow_1_en.agz", null, 3400L, 50061000L, 19937000L, "1.0.0", null, null);
		// These two are set after construction and must survive the round trip; map id 4 is also
		// the key the map is stored under, so getMapDef finds it.
		packet.setMapId(4);
		packet.setElementsCount(13);
		DataPacketList sent = new DataPacketList(Collections.singletonList(packet),
				Collections.singletonMap(4, map), 99L);

		DataPacketList read = DataPacketList.fromJson(sent.getJson());

		// The last-updated value comes back as a Long.
		assertEquals(99L, read.getLastUpdated().longValue());
		assertEquals(1, read.getPktListSize());
		DataPacketDef readPacket = read.getDataPackets().get(0);
		assertEquals("Krakow guide", readPacket.getPacketName());
		assertEquals("krakow_1_en.agz", readPacket.getPacketFileName());
		assertEquals("Krakow", read.getMapDef(readPacket).getMapName());
		assertEquals(13, readPacket.getElementsCount().intValue());
	}

	@Test
	public void mapListKeepsLocationsWithAndWithoutDescription() throws Exception {
		MapDef map = new MapDef(4, "en", "krakow", "Krakow", "krakow.mgz", "krakow.png", "Old town", "1.0.0",
				null, null, 1200L, null, null, "1.0.0");
		// The second location is built without a description.
		map.setMapLocationDef(Arrays.asList(new MapLocationDef(1, "Old town", "Offline map", "OpenStreetMap", 2),
				new MapLocationDef(2, "Suburbs", "StoredSuburbs", 1)));

		List<MapLocationDef> read = MapList.fromJson(new MapList(Collections.singletonList(map)).getJson())
				.getMaps().get(0).getMapLocationDef();

		assertEquals("OpenStreetMap", read.get(0).getLocation());
		assertEquals("Offline map", read.get(0).getDescription());
		assertEquals("StoredSuburbs", read.get(1).getLocation());
	}

	@Test
	public void malformedPacketListIsRejected() throws Exception {
		try {
			// An array of numbers is not a packet list. Only IllegalArgumentException passes; any
			// other exception propagates and fails the test.
			DataPacketList.fromJson("[1, 2]");
			fail();
		} catch (IllegalArgumentException expected) {
		}
	}
}
