/*
 * Keeps the general group type and an id-ordered map of the other group types for the current
 * program mode. The constructor sets general defaults with no mode, then reloadGroupsTypes
 * rebuilds both from the mode, the PlaceDAO's loaded types and mode-specific static groups. Every
 * public instance method is synchronized on the manager, so a reload does not interleave with
 * another synchronized call.
 */
package com.valralor.mobitrip.places;

import android.content.Context;

import com.valralor.mobitrip.filtering.RankingDetail;
import com.valralor.mobitrip.preferences.MobiTripContext;
import com.valralor.mobitrip.programs.Program;
import com.valralor.mobitrip.programs.ProgramModeType;
import com.valralor.mobitrip.programs.ProgramModesManager;

import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class GroupTypeManager {

	/**
	 * Holds the six ids 900 through 905, filled once when the class loads.
	 */
	public static Set<Integer> hiddenRange;
	static {
		hiddenRange = new HashSet<Integer>();
		hiddenRange.addAll(Arrays.asList(900, 901, 902, 903, 904, 905));
	}

	// compare two integers in ascending order. Null is sorted after every
	// other value
	public static Comparator<Integer> comparator = new Comparator<Integer>() {

		// Comparing 3 with 7 returns 3 - 7 = -4, so 3 sorts first.
		@Override
		public int compare(Integer lhs, Integer rhs) {
			if (lhs == null) {
				return 1; // null lhs goes last
			}
			if (rhs == null) {
				return -1; // null rhs goes last
			}

			// lhs < rhs -> < 0
			// lhs == rhs -> == 0
			// lhs > rhs -> > 0
			return lhs - rhs;
		}
	};
	/**
	 * Keyed by group id and ordered by the comparator, so values come out in ascending id order.
	 */
	private Map<Integer, GroupType> types = new TreeMap<Integer, GroupType>(
			comparator);
	private GroupType generalGroupType;

	/**
	 * The general type spans the full ranking range and the event default date window, with today,
	 * tomorrow and week all enabled.
	 */
	public GroupTypeManager() {
		// default values loaded before mode type set
		long now = System.currentTimeMillis();

		generalGroupType = new GroupType(0, "");
		generalGroupType.setRanking(RankingDetail.getMax());
		generalGroupType.setBelowRanking(RankingDetail.getMin());
		generalGroupType.setFrom(ProgramModeType.EVENT.getDefaultFromDate(now));
		generalGroupType.setTo(ProgramModeType.EVENT.getDefaultToDate(now));
		generalGroupType.setToday(true);
		generalGroupType.setTomorrow(true);
		generalGroupType.setWeek(true);
	}

	public synchronized GroupType getGeneralGroupType() {
		return generalGroupType;
	}

	public synchronized void clear() {
		this.types.clear();
	}

	/**
	 * Empties the map first, so only the types added during this call remain afterwards.
	 */
	public synchronized void reloadGroupsTypes(ProgramModeType defaultMode,
			PlaceDAO placeDao, MobiTripContext context, Context androidContext) {
		clear();

		long now = System.currentTimeMillis();

		// A new GroupType object replaces the old one, so a reference obtained earlier from
		// getGroupTypes or getGeneralGroupType keeps the previous state.
		generalGroupType = new GroupType(0,
				defaultMode.getSearchText(androidContext) != null ? defaultMode
						.getSearchText(androidContext) : null);

		generalGroupType.setRanking(defaultMode.getDefaultRankingDetail());
		generalGroupType
				.setBelowRanking(defaultMode.getDefaultBelowRankingDetail());
		generalGroupType.setFrom(ProgramModeType.EVENT
				.getDefaultFromDate(now));
		generalGroupType.setTo(ProgramModeType.EVENT.getDefaultToDate(now));
		generalGroupType.setToday(true);
		generalGroupType.setTomorrow(true);
		generalGroupType.setWeek(true);

		// In sightseeing mode the route group is added only when the cached program for the DAO's
		// mode has a route.
		if (defaultMode == ProgramModeType.SIGHTSEEING) {
			Program program = ProgramModesManager
					.getProgramModesManager(context, androidContext)
					.getProgramFromCache(placeDao.getSimpleProgramMode());
			if (program != null && program.hasRoute()) {
				types.put(GroupType.STATIC_ROUTE_GROUP_ID, GroupType
						.getRouteGroupType(androidContext));
			}
		}

		// A loaded type whose id equals a static group id already put replaces it, since put
		// overwrites by key.
		for (GroupType type : placeDao.loadGroupTypes()) {
			// the general group (id 0) is not kept among the types
			if (type.getId() != GroupType.GENERAL_TYPE_ID) {

				type.setRanking(defaultMode.getDefaultRankingDetail());
				type.setBelowRanking(defaultMode
						.getDefaultBelowRankingDetail());
				type.setFrom(ProgramModeType.EVENT
						.getDefaultFromDate(now));
				type.setTo(ProgramModeType.EVENT
						.getDefaultToDate(now));
				// Loaded types start with today and tomorrow off, unlike the general type; week is
				// left as loaded.
				type.setToday(false);
				type.setTomorrow(false);
				types.put(type.getId(), type);
			}
		}

		// These are put after the loaded types, so they win over any loaded type with the same id.
		if (defaultMode == ProgramModeType.MAP_AND_FAVORITE) {
			types.put(GroupType.STATIC_LOCAL_FAVORITE_GROUP_ID, GroupType
					.getFavoriteGroupType(androidContext));
			types.put(GroupType.STATIC_LOCAL_MY_PLACES_GROUP_ID, GroupType
					.getMyPlacesGroupType(androidContext));
			types.put(GroupType.STATIC_LOCAL_QR_CODE_GROUP_ID, GroupType
					.getQRCodeGroupType(androidContext));
		}
	}

	/**
	 * Returns the TreeMap's values view, so a later clear or reload changes what a caller holding
	 * it sees.
	 */
	public synchronized Collection<GroupType> getGroupTypes() {
		return types.values();
	}
}
