package com.valralor.mobitrip.tags;

import com.valralor.mobitrip.places.PlaceDAO;
import com.valralor.mobitrip.places.SimpleGroupRankingStructure;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Lazily loaded caches of place-to-tag assignments and group rankings read from the PlaceDAO.
 */
public class TagsCache {

  private PlaceDAO source;

  private boolean loadTags;

  /** Cache for place assigments - place ID -> list of tags ID */
  private volatile Map<Integer, List<Integer>> placesAssigmentCache = new HashMap<Integer, List<Integer>>();

  private volatile Map<Integer, SimpleGroupRankingStructure> simpleGroupRankingCache = new HashMap<Integer, SimpleGroupRankingStructure>();

  public TagsCache(PlaceDAO source) {
    this.source = source;
  }

  /**
   * Setting the maps to null forces the next read to reload them from the source with the new
   * loadTags flag.
   */
  public synchronized void initialize(boolean loadTags) {
    placesAssigmentCache = null;
    simpleGroupRankingCache = null;
    this.loadTags = loadTags;
  }

  // Not synchronized: the source takes the shared database lock, which a place loader holds while
  // it asks for tags, so holding this object's monitor while waiting for that lock deadlocks.
  private Map<Integer, List<Integer>> getPlacesAssigment() {
    Map<Integer, List<Integer>> cache = placesAssigmentCache;
    if (cache == null) {
      cache = new HashMap<Integer, List<Integer>>();
      // When tags are not loaded the cache stays empty, so every place reports no tags.
      if (loadTags) {
        cache.putAll(source.getPlaceAssigments());
      }
      placesAssigmentCache = cache;
    }
    return cache;
  }

  public Map<Integer, SimpleGroupRankingStructure> getSimpleGroupRanking() {
    Map<Integer, SimpleGroupRankingStructure> cache = simpleGroupRankingCache;
    if (cache == null) {
      cache = new HashMap<Integer, SimpleGroupRankingStructure>();
      cache.putAll(source.getAllSimpleGroupStructures());
      simpleGroupRankingCache = cache;
    }
    return cache;
  }

  /**
   * 
   * @param placeId
   * @return Return list of tags id for passing place id
   */
  public List<Integer> getPlaceTagsId(int placeId) {
    List<Integer> ret = new ArrayList<Integer>();
    List<Integer> tags = getPlacesAssigment().get(placeId);
    if (tags != null) {
      for (Integer pair : tags) {
        ret.add(pair);
      }
      return ret;
    } else {
      return ret;
    }
  }

  public SimpleGroupRankingStructure getSimpleGroupRankingStrucutre(int placeId) {
    SimpleGroupRankingStructure strucutre = getSimpleGroupRanking().get(placeId);
    // Unknown places get a fresh structure that is not stored in the cache.
    if (strucutre == null) {
      return new SimpleGroupRankingStructure(placeId);
    }
    return getSimpleGroupRanking().get(placeId);
  }
}
