package com.valralor.mobitrip.agumentyreality;

import com.valralor.mobitrip.R;
import com.valralor.mobitrip.filtering.RankingDetail;

/**
 * Enum of different modes which are connected with different zooming mode and
 * filtering.
 * 
 */
public enum ArMode {
	/**
	 * Showing markers up to 150 meters.
	 */
	STREET(0, 150, 1, 4, R.drawable.ar150, RankingDetail.LEVEL0),
	/**
	 * Showing markers up to 300 meters.
	 */
	SQUARE(1, 300, 1, 4, R.drawable.ar300, RankingDetail.LEVEL0),
	/**
	 * Showing markers up to 1 km, excluding one place type.
	 */
	LONG(2, 1000, 3, 5, R.drawable.ar1000, RankingDetail.LEVEL0,
			50),
	/**
	 * Showing higher ranked place markers up to 4 km, excluding several place
	 * types.
	 */
	VERY_LONG(3, 4000, 3, 5, R.drawable.ar4000, RankingDetail.LEVEL3,
			50, 33,
			63, 5,
			25, 26),
	/**
	 * Showing markers up to 8 km, excluding one place type.
	 */
	VIEW_POINT(4, 8000, 5, 7, R.drawable.ar8000, RankingDetail.LEVEL0,
			50),
	/**
	 * Showing markers up to 20 km.
	 */
	PANORAMA(5, 20000, 6, 40, R.drawable.ar20000, RankingDetail.LEVEL0);

	private int id;
	private RankingDetail minRanking;
	private int distance;
	private int fromZoomLevel;
	private int toZoomLevel;
	private int iconResId;
	private int[] excludePlaceType = new int[] {};

	/**
	 * Rule: ids must stay unique and match ordinal order, because getById looks modes up by id.
	 */
	private ArMode(final int id, final int distance, final int from,
			final int to, int iconResId, RankingDetail ranking,
			final int... excludePlaceType) {
		this.id = id;
		this.distance = distance;
		this.fromZoomLevel = from;
		this.toZoomLevel = to;
		this.iconResId = iconResId;
		// When no varargs are passed, Java supplies an empty array, so the result is never null.
		this.excludePlaceType = excludePlaceType;
		this.minRanking = ranking;
	}

	/**
	 * Returns null for an unknown id, so callers must handle a missing mode.
	 */
	public static ArMode getById(final int id) {
		for (ArMode cur : values()) {
			if (cur.id == id) {
				return cur;
			}
		}
		return null;
	}

	/**
	 * Returns the internal array itself, so changes made by a caller affect every user of this
	 * constant.
	 */
	public int[] getExcludePlaceType() {
		return excludePlaceType;
	}

	public int getDistance() {
		return distance;
	}

	public int getFromZoomLevel() {
		return fromZoomLevel;
	}

	public int getToZoomLevel() {
		return toZoomLevel;
	}

	public int getId() {
		return id;
	}

	public int getIconResId() {
		return iconResId;
	}

	public RankingDetail getMinRanking() {
		return minRanking;
	}

}
