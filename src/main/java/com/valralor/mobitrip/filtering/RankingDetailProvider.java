/*
 * Maps a ranking level, mode and type to a title-string and drawable resource pair. The public
 * entry switches on mode, then type, and calls one of four lookup tables. The commercial tables
 * also take an above flag that changes only the LEVEL4 drawable; the favorite tables have no such
 * flag. Each call creates a new description object.
 */
package com.valralor.mobitrip.filtering;

import com.valralor.mobitrip.R;

public class RankingDetailProvider {
	/**
	 * Used by RankingDetailUtils.getDrawable and getTitle; it always asks for the ordinary
	 * variant, not the above one.
	 */
	public static RankingDetailDesription getRankingDetailType(
			RankingDetail rankingDetail, RankingMode rankingMode,
			RankingType rankingType) {
		return getRankingDetailType(rankingDetail, rankingMode, rankingType,
				false);
	}

	public static RankingDetailDesription getRankingDetailType(
			RankingDetail rankingDetail, RankingMode rankingMode,
			RankingType rankingType, boolean above) {
		// A null mode throws NullPointerException here, as a switch on a null enum does.
		switch (rankingMode) {
		case COMMERICAL:
			switch (rankingType) {
			case SEARCH:
				return getCommercialSearch(rankingDetail, above);
			case VALUE:
				return getCommercialValue(rankingDetail, above);
			}
		case FAVORITE:
			switch (rankingType) {
			case SEARCH:
				return getFavoriteSearch(rankingDetail);
			case VALUE:
				return getFavoriteValue(rankingDetail);
			}
		default:
			return null;
		}

	}

	/**
	 * The above flag selects comranking500 instead of comranking400 at LEVEL4.
	 * RankingDetailUtils.getAboveDrawable uses it to show a step beyond the top level, which
	 * getNext cannot give.
	 */
	private static RankingDetailDesription getCommercialSearch(
			RankingDetail rankingDetail, boolean above) {
		// A null rankingDetail throws in the switch. Because every one of the five constants has a
		// case, any non-null level replaces this null.
		RankingDetailDesription desription = null;
		switch (rankingDetail) {
		case LEVEL0:
			desription = new RankingDetailDesription(
					R.string.place_ranking_range_0, R.drawable.comranking0);
			break;
		case LEVEL1:
			desription = new RankingDetailDesription(
					R.string.place_ranking_range_1, R.drawable.comranking100);
			break;
		case LEVEL2:
			desription = new RankingDetailDesription(
					R.string.place_ranking_range_2, R.drawable.comranking200);
			break;
		case LEVEL3:
			desription = new RankingDetailDesription(
					R.string.place_ranking_range_3, R.drawable.comranking300);
			break;
		case LEVEL4:
			// Both variants share the LEVEL4 title; only the image differs.
			desription = above ? new RankingDetailDesription(
					R.string.place_ranking_range_4, R.drawable.comranking500)
					: new RankingDetailDesription(
							R.string.place_ranking_range_4,
							R.drawable.comranking400);
			break;
		}
		return desription;
	}

	/**
	 * Returns the same title and drawable pairs as getCommercialSearch for every level and flag,
	 * so a change to one table does not carry over to the other.
	 */
	private static RankingDetailDesription getCommercialValue(
			RankingDetail rankingDetail, boolean above) {
		RankingDetailDesription desription = null;
		switch (rankingDetail) {
		case LEVEL0:
			desription = new RankingDetailDesription(
					R.string.place_ranking_range_0, R.drawable.comranking0);
			break;
		case LEVEL1:
			desription = new RankingDetailDesription(
					R.string.place_ranking_range_1, R.drawable.comranking100);
			break;
		case LEVEL2:
			desription = new RankingDetailDesription(
					R.string.place_ranking_range_2, R.drawable.comranking200);
			break;
		case LEVEL3:
			desription = new RankingDetailDesription(
					R.string.place_ranking_range_3, R.drawable.comranking300);
			break;
		case LEVEL4:
			desription = above ? new RankingDetailDesription(
					R.string.place_ranking_range_4, R.drawable.comranking500)
					: new RankingDetailDesription(
							R.string.place_ranking_range_4,
							R.drawable.comranking400);
			break;
		}
		return desription;
	}
	
	/**
	 * Uses the range titles with favvalue images; with no above variant, LEVEL4 always gives
	 * favvalue400.
	 */
	private static RankingDetailDesription getFavoriteValue(
			RankingDetail rankingDetail) {
		RankingDetailDesription desription = null;
		switch (rankingDetail) {
		case LEVEL0:
			desription = new RankingDetailDesription(
					R.string.place_ranking_range_0, R.drawable.favvalue0);
			break;
		case LEVEL1:
			desription = new RankingDetailDesription(
					R.string.place_ranking_range_1, R.drawable.favvalue100);
			break;
		case LEVEL2:
			desription = new RankingDetailDesription(
					R.string.place_ranking_range_2, R.drawable.favvalue200);
			break;
		case LEVEL3:
			desription = new RankingDetailDesription(
					R.string.place_ranking_range_3, R.drawable.favvalue300);
			break;
		case LEVEL4:
			desription = new RankingDetailDesription(
					R.string.place_ranking_range_4, R.drawable.favvalue400);
			break;
		}
		return desription;
	}
	
	
	/**
	 * The only table that uses the item title strings instead of the range ones.
	 */
	private static RankingDetailDesription getFavoriteSearch(
			RankingDetail rankingDetail) {
		RankingDetailDesription desription = null;
		switch (rankingDetail) {
		case LEVEL0:
			desription = new RankingDetailDesription(
					R.string.place_ranking_item_0, R.drawable.favranking0);
			break;
		case LEVEL1:
			desription = new RankingDetailDesription(
					R.string.place_ranking_item_1, R.drawable.favranking100);
			break;
		case LEVEL2:
			desription = new RankingDetailDesription(
					R.string.place_ranking_item_2, R.drawable.favranking200);
			break;
		case LEVEL3:
			desription = new RankingDetailDesription(
					R.string.place_ranking_item_3, R.drawable.favranking300);
			break;
		case LEVEL4:
			desription = new RankingDetailDesription(
					R.string.place_ranking_item_4, R.drawable.favranking400);
			break;
		}
		return desription;
	}

}
