package com.valralor.mobitrip.maps;

import com.nutiteq.components.MapPos;

import java.util.ArrayList;
import java.util.List;

/**
 * Describes position and list of tile urls for online map
 * 
 */
public class OnlineMapSource {
    private MapPos mapPos;
    private List<String> sources = new ArrayList<String>();

    /**
     * Creates on-line map position and source urls
     * 
     * @param mapPos
     *            geo location
     * @param sources
     *            urls which makes this location visible
     */
    public OnlineMapSource(MapPos mapPos, List<String> sources) {
        this.mapPos = mapPos;
        // Keeps its own copy of the list. A null list gives an empty source list.
        if (sources != null) {
            this.sources.addAll(sources);
        }
    }

    /**
     * Returns map geo location
     */
    public MapPos getMapPos() {
        return this.mapPos;
    }

    /**
     * Returns urls which according to online mode defines location map
     */
    public List<String> getSources() {
        // Returns the internal list, so callers' changes affect this object.
        return this.sources;
    }
}
