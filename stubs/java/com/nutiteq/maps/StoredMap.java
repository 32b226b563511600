/* Stand-in for the Nutiteq map library (not served by any registry): a map stored in files under a folder, laid
 * out as <path>/<name>_<zoom>/<fileX>_<fileY>.mgm where each file holds tilesPerFile tiles (a power of two,
 * split into columns and rows with any odd power going to the columns). The count is read from the folder's
 * cache.conf (tiles_per_file=N) when it is there, else 1; setTilesPerFile overrides it. The boolean constructor
 * argument is not used by the stand-in, which reads no tile contents. */
package com.nutiteq.maps;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.ArrayList;

import com.nutiteq.ui.StringCopyright;
import com.nutiteq.utils.Utils;

public class StoredMap extends GeoMap {

	private final String name;
	private final String path;
	private int tilesPerFile = 1;

	public StoredMap(String name, String path, boolean flag, StringCopyright copyright) {
		super(copyright, 256, 0, 18);
		this.name = name;
		this.path = path.endsWith("/") ? path : path + "/";
		File conf = new File(this.path, "cache.conf");
		try {
			for (String line : conf.exists() ? Files.readAllLines(conf.toPath()) : new ArrayList<String>()) {
				if (line.startsWith("tiles_per_file=")) {
					tilesPerFile = Integer.parseInt(line.substring("tiles_per_file=".length()).trim());
				}
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public String getName() {
		return name;
	}

	public void setTilesPerFile(int tilesPerFile) {
		this.tilesPerFile = tilesPerFile;
	}

	@Override
	public String buildPath(int mapX, int mapY, int zoom) {
		int bits = Utils.log2(tilesPerFile);
		int columns = 1 << (bits / 2 + bits % 2);
		int rows = 1 << (bits / 2);
		return path + name + "_" + zoom + "/" + tileX(mapX, zoom) / columns + "_" + Math.floorDiv(tileY(mapY), rows) + ".mgm";
	}
}
