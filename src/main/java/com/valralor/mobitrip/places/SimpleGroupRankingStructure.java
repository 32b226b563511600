/*
 * Keeps, for one id, a map from group type id to a pair of (group ranking, child ranking).
 * getGroupTypes and getChildrenGroupTypes split that map into two sets of (group id, ranking)
 * pairs, and the max methods take the highest ranking over chosen group ids.
 */
package com.valralor.mobitrip.places;

import android.util.Pair;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class SimpleGroupRankingStructure{
    private int id;
    private Map<Integer, Pair<Integer, Integer>> map=new HashMap<Integer, Pair<Integer, Integer>>();

    public SimpleGroupRankingStructure(int id) {
        this.id=id;
    }

    public int getId() {
        return id;
    }
    
    public Set<Pair<Integer, Integer>> getGroupTypes() {
        Set<Pair<Integer, Integer>> ret=new HashSet<Pair<Integer,Integer>>();
        for(int grId:map.keySet()) {
            ret.add(new Pair<Integer, Integer>(grId, map.get(grId).first));
        }
        return ret;
    }

    public Set<Pair<Integer, Integer>> getChildrenGroupTypes() {
        Set<Pair<Integer, Integer>> ret=new HashSet<Pair<Integer,Integer>>();
        for(int grId:map.keySet()) {
            ret.add(new Pair<Integer, Integer>(grId, map.get(grId).second));
        }
        return ret;
    }

    /**
     * A second call with the same group id replaces the earlier pair.
     */
    public void addRankings(int grupTypeId, int groupRanking, int childRanking) {
        map.put(grupTypeId, new Pair<Integer, Integer>(groupRanking, childRanking));
    }
    /**
     * Ids not in the map are skipped, and the result is -1 when nothing matches or the set is
     * empty. For example, with {1:(3,0), 2:(5,4)}, the ids {2,9} give 5.
     */
    public int getMaxGroupRanking(Set<Integer> groupIds) {
        int max=-1;
        for(Integer grId:groupIds) {
            Pair<Integer, Integer> p=map.get(grId);
            if(p!=null) {
                if(p.first>max) {
                    max=p.first;
                }
            }
        }
        return max;
    }
    /**
     * Same as getMaxGroupRanking but over child rankings; ids {1,2} in the example above give 4.
     */
    public int getMaxChildGroupRanking(Set<Integer> groupIds) {
        int max=-1;
        for(Integer grId:groupIds) {
            Pair<Integer, Integer> p=map.get(grId);
            if(p!=null) {
                if(p.second>max) {
                    max=p.second;
                }
            }
        }
        return max;
    }
    /**
     * Returns the map's live key set, so later addRankings calls show through it.
     */
    public Set<Integer> getGroupId() {
        return map.keySet();
    }
}
