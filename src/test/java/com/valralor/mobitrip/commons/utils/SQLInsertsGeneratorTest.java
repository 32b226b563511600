/*
 * Writes two colon-separated files to a temporary folder and runs SQLInsertsGenerator.main on them
 * with -m, -p and -o. It then loads the produced SQL into a fresh PostgreSQL schema and reads the
 * rows back through the DAO. The second map line has six fields instead of seven, so it must be
 * skipped while the rows around it still load.
 */
package com.valralor.mobitrip.commons.utils;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;

import com.valralor.mobitrip.commons.db.FreshDatabase;
import com.valralor.mobitrip.commons.db.impl.MobitripSpringDAOImpl;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SQLInsertsGeneratorTest {

	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	@Test
	public void generatedInsertsLoadIntoTheSchemaSkippingMalformedRows() throws Exception {
		// maps: language, place, name, file, icon, description, version
		File maps = csv("maps.csv", "en:rome:Rome:rome_en.mgz:rome.png:Eternal city:1.0.0", "en:paris:too:few:fields:x",
				"de:rome:Rom:rome_de.mgz:rome.png:Ewige Stadt:1.0.0");
		// packets: language, type, place (its map's place plus _suffix), name, file, icon, description, version
		File packets = csv("packets.csv", "en:1:rome_1:Old town:rome_1_en.agz:walk.png:Walks:1.2.0");
		File out = new File(dir.getRoot(), "out.sql");

		SQLInsertsGenerator.main(new String[] { "-m", maps.getPath(), "-p", packets.getPath(), "-o", out.getPath() });

		FreshDatabase db = new FreshDatabase();
		try {
			db.run(new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8));
			MobitripSpringDAOImpl dao = new MobitripSpringDAOImpl();
			dao.setDataSource(db.dataSource);
			// Two maps, so the short Paris line left nothing behind.
			assertEquals(asList("rome_de.mgz", "rome_en.mgz"), dao.getSortedMapFileNamesList());
			// The only packet gets id 1 in the new database.
			assertEquals("Old town", dao.getPacketDef(1).getPacketName());
			// the packet is linked to the map of its place's prefix and language
			assertEquals("rome_en.mgz", dao.getMapDef(1).getMapFileName());
		} finally {
			// Closing drops the database even when an assertion fails.
			db.close();
		}
	}

	private File csv(String name, String... lines) throws Exception {
		File file = dir.newFile(name);
		Files.write(file.toPath(), asList(lines), StandardCharsets.UTF_8);
		return file;
	}
}
