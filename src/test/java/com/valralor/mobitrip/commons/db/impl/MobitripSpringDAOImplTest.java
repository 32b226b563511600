/*
 * Runs MobitripSpringDAOImpl against a PostgreSQL database that FreshDatabase creates once for the
 * class and drops afterwards. Before each test every table is truncated with its identity
 * sequences restarted, and a new DAO is wired to the database's single data source with the
 * default packet filter, so tests share no rows. The builders at the end fill only the fields each
 * test needs. Results are mostly compared as sets of file names, since the tests assert an order
 * only for the Sorted lists.
 */
package com.valralor.mobitrip.commons.db.impl;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.valralor.mobitrip.commons.db.FreshDatabase;
import com.valralor.mobitrip.commons.map.MapArea;
import com.valralor.mobitrip.commons.map.MapDef;
import com.valralor.mobitrip.commons.packet.DataPacketDef;
import com.valralor.mobitrip.commons.packet.DataPacketPolygon;
import com.valralor.mobitrip.commons.packet.DiffPacketDef;
import com.valralor.mobitrip.commons.packet.IPacketDef;
import com.valralor.mobitrip.commons.packet.PacketDef;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.dao.DataAccessException;

public class MobitripSpringDAOImplTest {

	private static FreshDatabase db;
	private MobitripSpringDAOImpl dao;

	@BeforeClass
	public static void createDatabase() throws Exception {
		db = new FreshDatabase();
	}

	@AfterClass
	public static void dropDatabase() throws Exception {
		db.close();
	}

	@Before
	public void setUp() {
		// restart identity resets the id sequences too, so generated ids do not depend on earlier
		// tests.
		db.run("truncate MAP_DEF, MAP_FILTER, PACKET_DEF, PACKET_FILTER, DIFF_PACKET_DEF restart identity");
		dao = new MobitripSpringDAOImpl();
		dao.setDataSource(db.dataSource);
		// This is the filter that packet lists match when the caller gives none.
		dao.setPktDefaultFilter(IPacketDef.DEFAULT_FILTER);
	}

	@Test
	public void storesMapsAndFindsTheCurrentOnesByPlaceAndLanguage() {
		// The only map built with every field: size, filters, a polygon and a zoom range, each
		// read back below.
		dao.insert(new MapDef(1, "en", "rome", "Rome", "rome_en.mgz", "rome.png", "Eternal city", "1.0.0", null, null,
				2048L, "HIKE,ANY", new MapArea(new DataPacketPolygon(1, 255, "1;2;3;4;5;6"), 10, 16), null));
		dao.insert(map("rome", "de", "rome_de.mgz"));
		dao.insert(map("paris", "en", "paris_en.mgz"));

		MapDef rome = dao.getMapDef("rome", "en");
		assertEquals("rome_en.mgz", rome.getMapFileName());
		assertEquals(2048L, rome.getMapFileSize());
		assertEquals("1;2;3;4;5;6", rome.getPolygon().getNodesStr());
		assertEquals(16, rome.getMapArea().getMaxZoom());
		// The filters go in as the text HIKE,ANY and come back as an array; they are compared as
		// sets because their order is not asserted.
		assertEquals(set("ANY", "HIKE"), set(asList(rome.getFilters())));
		assertEquals(set("rome_en.mgz", "paris_en.mgz"), files(dao.getMapDef("en")));
		// A null language returns all three maps; the cast picks the String overload.
		assertEquals(3, dao.getMapDef((String) null).size());
		// The padded " paris " still matches, so place ids are trimmed before the lookup.
		assertEquals(set("rome_en.mgz", "paris_en.mgz"), files(dao.getMapDef(new String[] { " paris ", "rome" }, "en")));
		// A null language with a place list keeps both of Rome's maps.
		assertEquals(set("rome_en.mgz", "rome_de.mgz"), files(dao.getMapDef(new String[] { "rome" }, null)));

		// a newer version of a map stands for it until the old file is removed
		dao.insert(new MapDef(1, "en", "rome", "Rome", "rome_en_2.mgz", null, null, "1.1.0", null, null, null));
		// The lookup now returns the 1.1.0 file, although the 1.0.0 row is still stored.
		assertEquals("rome_en_2.mgz", dao.getMapDef("rome", "en").getMapFileName());
	}

	@Test
	public void refusesPacketWithoutMapForItsPlaceAndLanguage() {
		dao.insert(map("rome", "en", "rome_en.mgz"));
		// Rome has a map only in English, so a German packet is refused.
		assertThrows(IllegalStateException.class, () -> dao.insert(packet("rome", "de", 1, "1.0.0", null, null, "r.agz")));
		// The refused insert leaves no packet behind.
		assertEquals(0, dao.getSortedPacketFileNamesList().size());
	}

	@Test
	public void storesPacketAndReadsItBackByIdWithItsMap() {
		dao.insert(map("rome", "en", "rome_en.mgz"));
		dao.insert(oldTown(0));
		// The database assigns the id; the packet goes in with 0 and its id is read back from the
		// list.
		int id = dao.getPacketDef("rome", "en").get(0).getPacketId();

		DataPacketDef read = dao.getPacketDef(id);
		// The expected value is rebuilt with the assigned id, since the inserted one carried 0.
		assertEquals(oldTown(id), read);
		assertEquals("1.0.0", read.getVersion());
		// getMapDef by packet id finds the map of the packet's place and language.
		assertEquals("rome_en.mgz", dao.getMapDef(id).getMapFileName());
	}

	@Test
	public void packetListsKeepPacketsHavingEveryFilterElseTheDefaultOne() {
		dao.insert(map("rome", "en", "rome_en.mgz"));
		dao.insert(map("paris", "en", "paris_en.mgz"));
		dao.insert(map("paris", "de", "paris_de.mgz"));
		dao.insert(packet("rome", "en", 1, "1.0.0", null, "ANY,HIKE", "a.agz"));
		dao.insert(packet("rome", "en", 2, "1.0.0", null, null, "b.agz"));
		dao.insert(packet("rome", "en", 3, "1.0.0", null, "HIKE,BIKE", "c.agz"));
		dao.insert(packet("paris", "en", 1, "1.0.0", null, "BIKE", "d.agz"));
		dao.insert(packet("paris", "de", 1, "1.0.0", null, "BIKE", "e.agz"));

		// without filters only the packets carrying the default one (ANY, which b got by having none)
		assertEquals(set("a.agz", "b.agz"), files(dao.getPacketDef("rome", "en")));
		// HIKE alone gives a (ANY,HIKE) and c (HIKE,BIKE); b has only the default filter and drops
		// out.
		assertEquals(set("a.agz", "c.agz"), files(dao.getPacketDef("rome", "en", null, "HIKE")));
		// Several filters must all be present: only a carries both HIKE and ANY.
		assertEquals(set("a.agz"), files(dao.getPacketDef("rome", "en", null, "HIKE", "ANY")));
		// A null language widens the search to every language of Rome; d is in Paris, so only c is
		// left.
		assertEquals(set("c.agz"), files(dao.getPacketDef("rome", null, null, "BIKE")));
		// A null place widens the search to every place in English: c and d, but not the German e.
		assertEquals(set("c.agz", "d.agz"), files(dao.getPacketDef(null, "en", null, "BIKE")));
		// With both null, every packet that has BIKE.
		assertEquals(set("c.agz", "d.agz", "e.agz"), files(dao.getPacketDef(null, null, null, "BIKE")));
	}

	@Test
	public void selectsNewestVersionOfATypeAndTheVersionsAnAppCanRun() {
		dao.insert(map("rome", "en", "rome_en.mgz"));
		dao.insert(packet("rome", "en", 1, "1.0.0", "1.0.0", null, "v100.agz"));
		dao.insert(packet("rome", "en", 1, "1.2.0", "2.0.0", null, "v120.agz"));
		dao.insert(packet("rome", "en", 1, "1.1.0", "1.0.0", null, "v110.agz"));
		dao.insert(packet("rome", "en", 2, "3.0.0", null, null, "other.agz"));

		// Type 1 was inserted as 1.0.0, 1.2.0, 1.1.0; the lookup by type returns 1.2.0, the
		// highest version, whatever its minimum app version of 2.0.0.
		assertEquals("v120.agz", dao.getPacketDef("rome", "en", 1).getPacketFileName());
		// For app version 1.5.0 the result is the packets whose minimum app version is at most
		// 1.5.0 or unset: v100 and v110, both of type 1, and other. v120 needs 2.0.0 and is left
		// out.
		assertEquals(set("v100.agz", "v110.agz", "other.agz"), files(dao.getPacketDef("rome", "en", "1.5.0")));
		// There is no packet of type 3, so the single-row lookup throws instead of returning null.
		assertThrows(DataAccessException.class, () -> dao.getPacketDef("rome", "en", 3));
	}

	@Test
	public void findsDiffsFromInstalledVersionsThatTheAppCanRun() {
		// Diff 1 lists two source versions, 1.0.0 and 1.1.0. The last argument acts as the app
		// version the diff needs, 1.0.0 here and 3.0.0 for diff 2, as the 2.0.0 query below shows.
		dao.insert(new DiffPacketDef(0, "en", 1, "rome", "rome_1.ugz", "fixes", "1.0.0,1.1.0", "1.2.0", null, null,
				100L, "1.0.0"));
		dao.insert(new DiffPacketDef(0, "en", 2, "rome", "rome_2.ugz", "fixes", "1.0.0", "2.0.0", null, null, 100L,
				"3.0.0"));
		List<PacketDef> installed = asList(new PacketDef("en", 1, "rome", "1.0.0"), new PacketDef("en", 2, "rome", "1.0.0"));

		List<DiffPacketDef> diffs = dao.getDiffPacketDef(installed);
		assertEquals(set("rome_1.ugz", "rome_2.ugz"), files(diffs));
		// Each diff reports the source version it matched, the installed 1.0.0, out of the ones it
		// lists.
		assertEquals(asList("1.0.0", "1.0.0"), asList(diffs.get(0).getFromVersion(), diffs.get(1).getFromVersion()));
		// Reading one diff by its id gives the same value as its entry in the list.
		assertEquals(diffs.get(1), dao.getDiffPacketDef(diffs.get(1).getPacketId()));
		// With app version 2.0.0, diff 2, which needs 3.0.0, drops out.
		assertEquals(set("rome_1.ugz"), files(dao.getDiffPacketDef(installed, "2.0.0")));
		// no installed packets: every diff of both source versions the app can run
		assertEquals(2, dao.getDiffPacketDef(null, "2.0.0").size());
	}

	@Test
	public void fileNameListsAreSortedAndShrinkOnRemoval() {
		dao.insert(map("rome", "en", "rome.mgz"));
		dao.insert(map("paris", "en", "paris.mgz"));
		dao.insert(packet("rome", "en", 2, "1.0.0", null, null, "rome_2.agz"));
		dao.insert(packet("rome", "en", 1, "1.0.0", null, null, "rome_1.agz"));
		dao.insert(new DiffPacketDef(0, "en", 1, "rome", "b.ugz", null, "1.0.0,1.1.0", "1.2.0"));
		dao.insert(new DiffPacketDef(0, "en", 2, "rome", "a.ugz", null, "1.0.0", "1.1.0"));

		// Names come back in alphabetical order, not in insertion order: paris was added after
		// rome, rome_2 before rome_1, and b before a.
		assertEquals(asList("paris.mgz", "rome.mgz"), dao.getSortedMapFileNamesList());
		assertEquals(asList("rome_1.agz", "rome_2.agz"), dao.getSortedPacketFileNamesList());
		assertEquals(asList("a.ugz", "b.ugz"), dao.getSortedDiffPacketFileNamesList());

		// Each remove takes a file name and deletes the row with that file.
		dao.removeMap("paris.mgz");
		dao.removePacket("rome_1.agz");
		dao.removeDiffPacket("b.ugz");
		assertEquals(asList("rome.mgz"), dao.getSortedMapFileNamesList());
		assertEquals(asList("rome_2.agz"), dao.getSortedPacketFileNamesList());
		assertEquals(asList("a.ugz"), dao.getSortedDiffPacketFileNamesList());
	}

	@Test
	public void lastUpdatedTimestampFollowsMapPacketAndDiffChanges() throws Exception {
		// tick waits 5 ms before reading the clock, so t is later than any earlier write and each
		// >= check shows that the stamp moved forward.
		long t = tick();
		dao.insert(map("rome", "en", "rome.mgz"));
		assertTrue(dao.getMapsLastUpdatedTimestamp() >= t);
		t = tick();
		dao.insert(packet("rome", "en", 1, "1.0.0", null, null, "rome_1.agz"));
		assertTrue(dao.getPacketsLastUpdatedTimestamp() >= t);
		t = tick();
		// A diff counts as a packet change and moves the packets' timestamp.
		dao.insert(new DiffPacketDef(0, "en", 1, "rome", "rome_1.ugz", null, "1.0.0", "1.1.0"));
		assertTrue(dao.getPacketsLastUpdatedTimestamp() >= t);
	}

	private static long tick() throws InterruptedException {
		Thread.sleep(5);
		return System.currentTimeMillis();
	}

	private static MapDef map(String place, String lng, String file) {
		// Every map built here has version 1.0.0 and the name "Map of" plus its place; the
		// optional fields stay null.
		return new MapDef(1, lng, place, "Map of " + place, file, null, null, "1.0.0", null, null, null);
	}

	private static DataPacketDef packet(String place, String lng, int type, String version, String minAppVersion,
			String filters, String file) {
		// Id 0 lets the database assign one. The name is always Walks, so packets differ only by
		// the given place, language, type, versions, filters and file.
		return new DataPacketDef(0, lng, type, place, "Walks", file, "walk.png", null, version, null, null, null, 0L,
				null, null, minAppVersion, filters, null);
	}

	private static DataPacketDef oldTown(int id) {
		// Every field is set and the id is passed in, so the same packet can be built before and
		// after insertion.
		return new DataPacketDef(id, "en", 1, "rome", "Old town", "rome_1.agz", "walk.png", "Walks", "1.0.0", null,
				null, null, 4096L, 41L, 12L, "1.2.0", "ANY,HIKE", new DataPacketPolygon(2, 7, "1;2;3;4"));
	}

	private static Set<String> set(String... values) {
		return set(asList(values));
	}

	private static Set<String> set(Collection<String> values) {
		return new HashSet<String>(values);
	}

	private static Set<String> files(List<? extends IPacketDef> defs) {
		// Maps, packets and diffs all work here through getFileName; equal names collapse into
		// one.
		Set<String> names = new HashSet<String>();
		for (IPacketDef def : defs) {
			names.add(def.getFileName());
		}
		return names;
	}
}
