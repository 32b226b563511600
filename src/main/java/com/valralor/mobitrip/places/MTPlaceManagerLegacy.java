/*
 * Builds SQL selects over PLACES left-joined with EVENT and hands each one to the inherited
 * loadMyPlces loader, which delivers results to anonymous PlaceConsumer callbacks that fill lists
 * or sets. getPlacesCriteria turns the general-type preferences (ranking bounds or an event time
 * window) into a where fragment, and can join it with getZoomCriteria, whose filter depends on
 * whether the work mode is AR. Lookups by id, tag, parent or event parent return their collected
 * results directly. requestPlaces instead queues a bounding-box query on the single loader action
 * manager and streams rows to the caller's consumer. One TagsCache, opened in the constructor, is
 * passed to every load.
 */
package com.valralor.mobitrip.places;

import android.content.Context;

import com.nutiteq.components.WgsPoint;
import com.valralor.mobitrip.filtering.RankingDetail;
import com.valralor.mobitrip.filtering.RankingMode;
import com.valralor.mobitrip.maps.MapUtils;
import com.valralor.mobitrip.preferences.MobiTripContext;
import com.valralor.mobitrip.preferences.PlacesPreferences;
import com.valralor.mobitrip.preferences.WorkMode;
import com.valralor.mobitrip.programs.ProgramModeType;
import com.valralor.mobitrip.programs.SimpleProgramMode;
import com.valralor.mobitrip.tags.TagsCache;
import com.valralor.mobitrip.utils.ActionBreakable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class MTPlaceManagerLegacy extends PlaceDAOLegacy {

	
	private PlacesPreferences placesPreferences;
	private MobiTripContext mobiTripContext;
	/**
	 * Tag cache over the database opened for this program mode; re-initialized by requestPlaces
	 * when old values are dropped.
	 */
	private TagsCache databaseCache;
	/**
	 * Kept so that re-initializing the cache in requestPlaces uses the same flag as the
	 * constructor.
	 */
	private boolean loadTags;
	
	public MTPlaceManagerLegacy(PlacesPreferences placesPreferences,MobiTripContext mobiTripContext,SimpleProgramMode placeModeType,boolean loadTags,Context context) {
		super(placeModeType,mobiTripContext,context);
		this.placesPreferences = placesPreferences;
		this.mobiTripContext = mobiTripContext;
		this.loadTags = loadTags;
		databaseCache = new TagsCache(PlaceDAO.getAndOpen(mobiTripContext, placeModeType, context));
		databaseCache.initialize(loadTags);
	}
	
	
	/**
	 * Returns a where fragment with no leading "where" or "and", or null when neither a ranking
	 * filter nor a zoom filter applies, so callers append it only when it is non-null.
	 */
	private String getPlacesCriteria(boolean includingZoom)
	{
		ProgramModeType modeType = ProgramModeType.getPlaceModeType(getSimpleProgramMode().getPlaceModeId());
		StringBuilder sb = new StringBuilder();
		if (!placesPreferences.getGeneralType().isGeneralChecked())
		{
			// With the general type unchecked and no checked group ids, " 1 != 1 " is false for
			// every row, so the query returns nothing.
			if (placesPreferences.getCheckedGroupTypeIds().size() == 0)
				return " 1 != 1 ";
			else
			{
				if (includingZoom)
					return getZoomCriteria();
				else
					return null;
			}
		}
		else
		{
			if (modeType.getRankingMode() == RankingMode.COMMERICAL && modeType != ProgramModeType.EVENT)
			{
				// Ranking at the maximum and below-ranking at the minimum select the whole range,
				// so no ranking clause is written.
				if (placesPreferences.getGeneralType().getRanking() == RankingDetail.getMax()
				&& placesPreferences.getGeneralType().getBelowRanking() == RankingDetail.getMin())
				{
					if (includingZoom)
						return getZoomCriteria();
					else
						return null;
				}
				else
				{
					// A row passes if its own GENERAL_RANKING or its CHILD_GENERAL_RANKING lies in
					// the range (below, upper], with the lower bound exclusive and the upper bound
					// inclusive.
					sb.append("(" +
								"(GENERAL_RANKING <= " + placesPreferences.getGeneralType().getRanking().getRelatedValue(RankingMode.COMMERICAL,false) + " and GENERAL_RANKING > " + placesPreferences.getGeneralType().getBelowRanking().getRelatedValue(RankingMode.COMMERICAL,true) + ")" + 
								" or " + 
								"(CHILD_GENERAL_RANKING <= " + placesPreferences.getGeneralType().getRanking().getRelatedValue(RankingMode.COMMERICAL,false) + " and CHILD_GENERAL_RANKING > " + placesPreferences.getGeneralType().getBelowRanking().getRelatedValue(RankingMode.COMMERICAL,true) + ")" +
							 ")");
				}
			}
			else if (modeType.getRankingMode() == RankingMode.FAVORITE && modeType != ProgramModeType.EVENT)
			{
				// In favourite mode LEVEL0 adds no ranking clause.
				if (placesPreferences.getGeneralType().getRanking() == RankingDetail.LEVEL0)
				{
					if (includingZoom)
						return getZoomCriteria();
					else
						return null;
				}
				else
				{
					// Keeps rows whose own or child ranking is strictly above the chosen level's
					// value.
					sb.append("(" +
					"GENERAL_RANKING > " + placesPreferences.getGeneralType().getRanking().getValue() +
					" or " + "CHILD_GENERAL_RANKING > " + placesPreferences.getGeneralType().getRanking().getValue() + ")");
				}
			}
			else if (modeType == ProgramModeType.EVENT)
			{
				// Keeps events whose START_TIME..END_TIME overlaps the from..to window, plus rows
				// with no START_TIME. Example: window 10..20 and event 15..30 gives not(15 > 20 or
				// 30 < 10), which is true, so the row is kept; event 25..30 gives 25 > 20, so it
				// is dropped.
				sb.append("(" +
							"(not (START_TIME > " + placesPreferences.getGeneralType().getTo() + " or END_TIME < " + placesPreferences.getGeneralType().getFrom() +")) or " + 
							"(START_TIME is null))");
			}
			
			if (includingZoom)
			{
				sb.append(" and " + getZoomCriteria());
				return sb.toString();
			}
			else
				return sb.toString();
					
		}
		
		
	}
	
	/**
	 * In AR mode this keeps POINT_ZOOM_LEVEL inside the AR mode's inclusive range and can exclude
	 * place types. Otherwise it keeps rows whose MIN..MAX zoom range contains the current map zoom
	 * after MapUtils.toDataZoom.
	 */
	private String getZoomCriteria()
	{
		if (mobiTripContext.getWorkMode() == WorkMode.AR)
		{
			StringBuilder ret = new StringBuilder( 
					 " POINT_ZOOM_LEVEL >= " + mobiTripContext.getArMode().getFromZoomLevel() + " and POINT_ZOOM_LEVEL <= " + mobiTripContext.getArMode().getToZoomLevel());
			
			// The not-in clause is written only when there are types to exclude. For example,
			// types {3,7} give " and POINT_TYPE_ID not in (3,7)".
			if (mobiTripContext.getArMode().getExcludePlaceType().length > 0)
			{
				ret.append(" and POINT_TYPE_ID not in (");
				for (int i = 0; i < mobiTripContext.getArMode().getExcludePlaceType().length; i++)
				{
					ret.append(mobiTripContext.getArMode().getExcludePlaceType()[i]);
					if (i < mobiTripContext.getArMode().getExcludePlaceType().length - 1)
						ret.append(",");
					
				}
				ret.append(")");
			}
			return ret.toString();
		}
		else
			return  " MAX_ZOOM_LEVEL >= " + MapUtils.toDataZoom(mobiTripContext.getZoomValue()) + " and MIN_ZOOM_LEVEL <= " + MapUtils.toDataZoom(mobiTripContext.getZoomValue());
	}


	/**
	 * Reads the row by id without applying the preference criteria; gives null if there is no row.
	 */
	public MTPlace getFullPlace(int id)
	{
		return getPlace(id,false);
	}
	
	public MTPlace getParent(MTPlace place)
	{
		return getPlace(place.getParentId(),false);
	}
	
	/**
	 * Matches places linked to the tag through TAG_TO_PLACE. It returns null rather than an empty
	 * list when nothing matches.
	 */
	public List<MTPlace> getPlaceByTags(int tagId)
	{
		final List<MTPlace> ret = new ArrayList<MTPlace>();
		String externalCriteria = " where ID in ( select PLACE_ID from TAG_TO_PLACE where TAG_ID = " + tagId + ")";
		PlaceDAOLegacy.loadMyPlces(-1,"select ID,PARENT_ID,LON,LAT,POINT_ZOOM_LEVEL,MAX_ZOOM_LEVEL,MIN_ZOOM_LEVEL,POINT_TYPE_ID,GENERAL_RANKING,CHILD_GENERAL_RANKING,LABEL,AUDIO_FILE_NAME,TEXT_FILE_NAME,ENTITY_TYPE,START_TIME,END_TIME,EVENT_PARENT_MODE_ID,EVENT_PARENT_ID,DISTINGUISHED,ALTITIUDE,SOURCE_MODE from PLACES left join EVENT on ID = PLACE_ID" + externalCriteria,new PlaceConsumer() {
			
			@Override
			public int getPlacesPackageSize() {
				return -1;
			}
			
			@Override
			public boolean consumePlaces(int requestId,Collection<MTPlace> places, boolean isEnded) {
				// Appends each delivered batch to the list that the method reads once loadMyPlces
				// has returned.
				ret.addAll(places);
				return true;
			}
		},placesPreferences,mobiTripContext,getSimpleProgramMode(),null,databaseCache,false,false,false,-1,getContext());
		if(ret == null || ret.size() == 0)
			return null;
		else
			return ret;
	}
	
	/**
	 * Builds "where ID in (...)" from the ids; for example, [4,9] gives " where ID in (4,9)". A
	 * null or empty list returns an empty list and runs no query.
	 */
	public List<MTPlace> getFullPlaces(final List<Integer> ids)
	{
	
		final List<MTPlace> ret = new ArrayList<MTPlace>();
		if (ids != null && ids.size() != 0)
		{
			StringBuilder sb = new StringBuilder().append("select ID,PARENT_ID,LON,LAT,POINT_ZOOM_LEVEL,MAX_ZOOM_LEVEL,MIN_ZOOM_LEVEL,POINT_TYPE_ID,GENERAL_RANKING,CHILD_GENERAL_RANKING,LABEL,AUDIO_FILE_NAME,TEXT_FILE_NAME,ENTITY_TYPE,START_TIME,END_TIME,EVENT_PARENT_MODE_ID,EVENT_PARENT_ID,DISTINGUISHED,ALTITIUDE,SOURCE_MODE from PLACES left join EVENT on ID = PLACE_ID");
			sb.append(" where ID in (");
			for (int i = 0 ; i < ids.size();i++)
			{
				sb.append(ids.get(i));
				if (i < ids.size() - 1)
					sb.append(",");
			}
			sb.append(")");
			PlaceDAOLegacy.loadMyPlces(-1,sb.toString(),new PlaceConsumer() {
				
				public int getPlacesPackageSize() {
					// One more than the number of requested ids.
					return ids.size() + 1;
				}

				public boolean consumePlaces(int requestId,Collection<MTPlace> places,boolean isEnded)
				{
					ret.addAll(places);
					return true;
				}

			},placesPreferences,mobiTripContext,getSimpleProgramMode(),null,databaseCache,false,false,false,-1,getContext());
			return ret;
		}
		else
			return ret;
	}
	
	/**
	 * Passes checkCriteria on to the loader with a limit of 1; returns the first result, or null
	 * if none came back.
	 */
	private MTPlace getPlace(int id,final boolean checkCriteria)
	{
		final List<MTPlace> ret = new ArrayList<MTPlace>();
		String externalCriteria = " where ID = " + id;
		PlaceDAOLegacy.loadMyPlces(-1,"select ID,PARENT_ID,LON,LAT,POINT_ZOOM_LEVEL,MAX_ZOOM_LEVEL,MIN_ZOOM_LEVEL,POINT_TYPE_ID,GENERAL_RANKING,CHILD_GENERAL_RANKING,LABEL,AUDIO_FILE_NAME,TEXT_FILE_NAME,ENTITY_TYPE,START_TIME,END_TIME,EVENT_PARENT_MODE_ID,EVENT_PARENT_ID,DISTINGUISHED,ALTITIUDE,SOURCE_MODE from PLACES left join EVENT on ID = PLACE_ID" + externalCriteria,new PlaceConsumer() {
			
			@Override
			public int getPlacesPackageSize() {
				return -1;
			}
			
			@Override
			public boolean consumePlaces(int requestId,Collection<MTPlace> places, boolean isEnded) {
				ret.addAll(places);
				return true;
			}
		},placesPreferences,mobiTripContext,getSimpleProgramMode(),null,databaseCache,checkCriteria,false,false,1,getContext());
		if(ret == null || ret.size() == 0)
			return null;
		else
			return ret.get(0);
	}
	
	
	/**
	 * A limit of one child is enough to decide whether any exist.
	 */
	public boolean hasChildren(MTPlace place)
	{
		return getChildren(place,1).size() > 0;
	}
	
	public Set<MTPlace> getChildren(MTPlace place)
	{
		return getChildren(place,-1);
	}
	
	/**
	 * Selects rows with PARENT_ID equal to the place's id, filtered by the preference criteria but
	 * not by zoom, so children at any zoom level qualify. max is passed as the loader limit, and
	 * the public overload uses -1. A null place gives an empty set.
	 */
	private Set<MTPlace> getChildren(MTPlace place,int max)
	{
		final Set<MTPlace> ret = new HashSet<MTPlace>();
		if (place != null)
		{
			StringBuilder sb = new StringBuilder().append("select ID,PARENT_ID,LON,LAT,POINT_ZOOM_LEVEL,MAX_ZOOM_LEVEL,MIN_ZOOM_LEVEL,POINT_TYPE_ID,GENERAL_RANKING,CHILD_GENERAL_RANKING,LABEL,AUDIO_FILE_NAME,TEXT_FILE_NAME,ENTITY_TYPE,START_TIME,END_TIME,EVENT_PARENT_MODE_ID,EVENT_PARENT_ID,DISTINGUISHED,ALTITIUDE,SOURCE_MODE from PLACES left join EVENT on ID = PLACE_ID");
			sb.append(" where PARENT_ID = " + place.getId());
			String placesCriteria = getPlacesCriteria(false);
			if (placesCriteria != null)
				sb.append(" and " + placesCriteria);
			
			PlaceDAOLegacy.loadMyPlces(-1,sb.toString(),new PlaceConsumer() {
			
				@Override
				public int getPlacesPackageSize() {
					return -1;
				}
			
				@Override
				public boolean consumePlaces(int requestId,Collection<MTPlace> places, boolean isEnded) {
					ret.addAll(places);
					return true;
				}
			},placesPreferences,mobiTripContext,getSimpleProgramMode(),null,databaseCache,true,false,false,max,getContext());
		}
		return ret;
	}
	
	
	public Set<MTEvent> getPlaceEvent(MTPlace place)
	{
		return getPlaceEvent(place,-1);
	}
	
	
	public boolean hasEvent(MTPlace place)
	{
		return getPlaceEvent(place,1).size() > 0;
	}
	
	/**
	 * Selects rows whose EVENT_PARENT_ID is the place's id and keeps only MTEvent results; max is
	 * the loader limit. A null place gives an empty set.
	 */
	private Set<MTEvent> getPlaceEvent(MTPlace place,int max)
	{
		final Set<MTEvent> ret = new HashSet<MTEvent>();
		if (place != null)
		{
			String externalCriteria = " where EVENT_PARENT_ID = " + place.getId();
			PlaceDAOLegacy.loadMyPlces(-1,"select ID,PARENT_ID,LON,LAT,POINT_ZOOM_LEVEL,MAX_ZOOM_LEVEL,MIN_ZOOM_LEVEL,POINT_TYPE_ID,GENERAL_RANKING,CHILD_GENERAL_RANKING,LABEL,AUDIO_FILE_NAME,TEXT_FILE_NAME,ENTITY_TYPE,START_TIME,END_TIME,EVENT_PARENT_MODE_ID,EVENT_PARENT_ID,DISTINGUISHED,ALTITIUDE,SOURCE_MODE from PLACES left join EVENT on ID = PLACE_ID" + externalCriteria,new PlaceConsumer() {
				
				@Override
				public int getPlacesPackageSize() {
					return -1;
				}
				
				@Override
				public boolean consumePlaces(int requestId,Collection<MTPlace> places, boolean isEnded) {
					for (MTPlace place:places)
					{
						// Rows that did not load as MTEvent are dropped.
						if (place instanceof MTEvent)
							ret.add((MTEvent)place);
							
					}
					return true;
				}
			},placesPreferences,mobiTripContext,getSimpleProgramMode(),null,databaseCache,false,false,false,max, getContext());
		}
		return ret;
	}

	public Set<MTPlace> getAll(final boolean useCriteria,final boolean removeHidden)
	{
		return getAll(useCriteria, removeHidden, null);
	}
	
	/**
	 * Loads every row with no where clause and leaves filtering to the loader. useCriteria is
	 * passed for two flags and removeHidden for a third; a null preferences argument falls back to
	 * the instance's preferences.
	 */
	public Set<MTPlace> getAll(final boolean useCriteria,final boolean removeHidden,PlacesPreferences placesPreferences)
	{
		if(placesPreferences == null)
			placesPreferences = this.placesPreferences;
		final Set<MTPlace> ret = new HashSet<MTPlace>();
		StringBuilder sb = new StringBuilder().append("select ID,PARENT_ID,LON,LAT,POINT_ZOOM_LEVEL,MAX_ZOOM_LEVEL,MIN_ZOOM_LEVEL,POINT_TYPE_ID,GENERAL_RANKING,CHILD_GENERAL_RANKING,LABEL,AUDIO_FILE_NAME,TEXT_FILE_NAME,ENTITY_TYPE,START_TIME,END_TIME,EVENT_PARENT_MODE_ID,EVENT_PARENT_ID,DISTINGUISHED,ALTITIUDE,SOURCE_MODE from PLACES left join EVENT on ID = PLACE_ID");
		PlaceDAOLegacy.loadMyPlces(-1,sb.toString(),new PlaceConsumer() {
			
			@Override
			public int getPlacesPackageSize() {
				return -1;
			}
			
			@Override
			public boolean consumePlaces(int requestId,Collection<MTPlace> places, boolean isEnded) {
				ret.addAll(places);
				return true;
			}
		},placesPreferences,mobiTripContext,getSimpleProgramMode(),null,databaseCache,useCriteria,useCriteria,removeHidden,-1, getContext());
		return ret;
	}
	
	/**
	 * Reports whether the single loader action manager is busy.
	 */
	public boolean isWorking()
	{
		return getSingleLoaderActionManager().isWorking();
	}
	
	/**
	 * synchronized covers only the queuing; the query runs later inside the queued action. Results
	 * reach placeConsumer, not the caller.
	 */
	public synchronized void requestPlaces(final int requestId,
										   final WgsPoint leftBottom,
										   final WgsPoint topRight,
										   final PlaceConsumer placeConsumer,
										   final boolean useZoom,
										   final boolean dropOldValues)
	{
		getSingleLoaderActionManager().executeAction(new ActionBreakable<Void>() {
		
			public void doIt(final Void param) {
				// When old values are dropped, the tag cache is rebuilt before the query.
				if (dropOldValues)
					databaseCache.initialize(loadTags);
				// General checked while the general type itself is unchecked: the consumer gets an
				// empty set marked as ended, and no query runs.
				if (placesPreferences.getGeneralType().isGeneralChecked() && !placesPreferences.getGeneralType().isChecked())
				{
					placeConsumer.consumePlaces(requestId,new HashSet<MTPlace>(), true);
				}
				else
				{
					StringBuilder sb = new StringBuilder().append("select ID,PARENT_ID,LON,LAT,POINT_ZOOM_LEVEL,MAX_ZOOM_LEVEL,MIN_ZOOM_LEVEL,POINT_TYPE_ID,GENERAL_RANKING,CHILD_GENERAL_RANKING,LABEL,AUDIO_FILE_NAME,TEXT_FILE_NAME,ENTITY_TYPE,START_TIME,END_TIME,EVENT_PARENT_MODE_ID,EVENT_PARENT_ID,DISTINGUISHED,ALTITIUDE,SOURCE_MODE from PLACES left join EVENT on ID = PLACE_ID");
					sb.append(" where ");
					// Strict bounds leave out points lying exactly on the box edges.
					sb.append("LAT > " + MapUtils.getLat(leftBottom));
					sb.append(" and LAT < " + MapUtils.getLat(topRight));
					sb.append(" and ");
					sb.append("LON > " + MapUtils.getLon(leftBottom));
					sb.append(" and LON < " + MapUtils.getLon(topRight));
					String placesCriteria = getPlacesCriteria(useZoom);
					if (placesCriteria != null)
						sb.append(" and " + placesCriteria);
					sb.append(" order by LAT");
					// The action passes itself to the loader, where the synchronous queries pass
					// null; rows come back ordered by LAT.
					PlaceDAOLegacy.loadMyPlces(requestId,sb.toString(),placeConsumer,placesPreferences,mobiTripContext,getSimpleProgramMode(),this,databaseCache,true,false,false,-1,getContext());
				}
			}
		});
	}
	

	
}
