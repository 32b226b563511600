/*
 * Models an event as a place of entity type EVENT that also carries start and end times, the id
 * and program mode of its parent, and an optional owning place.
 */
package com.valralor.mobitrip.places;

import android.util.Pair;

import com.nutiteq.components.WgsPoint;
import com.valralor.mobitrip.programs.SimpleProgramMode;

import java.util.HashSet;
import java.util.Set;

public class MTEvent extends MTPlace {

	private int eventParentId;
	private SimpleProgramMode eventParentProgramMode;
	private long startTime;
	private long endTime;
	
	private MTPlace eventOwner;

	public MTEvent(
			  int eventId,
			  int placeId,
			  WgsPoint point,
			  long start,
			  long end,
			  int maxGroupRanking,
			  int generalRanking,
			  int worldWidth,
			  int minZoomConst,
			  int mapZoomConstMax,
			  Set<Pair<Integer, Integer>> categories,
			  int groupId,
			  String name,
			  String text,
			  String audio,
			  SimpleProgramMode parentProgramMode,
			  SimpleProgramMode eventParentProgramMode,
			  int eventParentId){
		// Passes zeros for two inherited arguments and a new empty pair set for the second
		// category set.
		super(eventId, placeId, point, maxGroupRanking, generalRanking, 0, 0, worldWidth,
				 minZoomConst, mapZoomConstMax, categories, new HashSet<Pair<Integer, Integer>>(), groupId, name, text, audio, EntityType.EVENT, parentProgramMode);
		// Start and end are stored as given, with no check that start precedes end.
		this.startTime = start;
		this.endTime = end;
		this.eventParentProgramMode = eventParentProgramMode;
		this.eventParentId = eventParentId;
	}

	/**
	 * Returns the inherited parent id.
	 */
	public int getPlaceId() {
		return getParentId();
	}
	
	public int getEventId() {
		return getId();
	}
	
	public int getEventParentId() {
		return this.eventParentId;
	}
	
	public long getStartTime() {
		return startTime;
	}

	public long getEndTime() {
		return endTime;
	}
	
	
	public SimpleProgramMode getEventParentProgramMode() {
		return eventParentProgramMode;
	}

	/**
	 * Null until setEventOwner is called, since the constructor never sets it.
	 */
	public MTPlace getEventOwner() {
		return eventOwner;
	}

	public void setEventOwner(MTPlace eventOwner) {
		this.eventOwner = eventOwner;
	}

}
