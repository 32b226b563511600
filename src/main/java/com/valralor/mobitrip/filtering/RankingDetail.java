/*
 * Defines five ordered ranking levels with values in steps of 100 and converts raw values back to
 * levels. getNext and getPrev step through that value-to-level mapping, so stepping stops at
 * LEVEL0 and LEVEL4.
 */
package com.valralor.mobitrip.filtering;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root
public enum RankingDetail {
	LEVEL0(0), LEVEL1(100), LEVEL2(200), LEVEL3(300), LEVEL4(400);

	@Element
	private int value;
	private RankingDetail() {
	}

	private RankingDetail(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}
	
	public static RankingDetail getMin() {
		return LEVEL0;
	}
	
	public static RankingDetail getMax() {
		return LEVEL4;
	}
	
	public int getRelatedValue(RankingMode rankingMode, boolean flor) {
		// A commercial ranking without flor adds 100 (LEVEL2 gives 300); a null or unlisted mode
		// gives -1.
		return (rankingMode == RankingMode.COMMERICAL && !flor) ? value + 100
				: (rankingMode == RankingMode.COMMERICAL && flor) ? value
						: (rankingMode == RankingMode.FAVORITE) ? value : -1;
	}

	public RankingDetail getNext() {
		return getRankingDetail(value + 101);
	}

	public RankingDetail getPrev() {
		return getRankingDetail(value - 99);
	}

	/**
	 * Picks the highest level whose value is strictly below the input, so 100 maps to LEVEL0 and
	 * 101 to LEVEL1, which is why getNext adds 101 and getPrev subtracts 99.
	 */
	public static RankingDetail getRankingDetail(int value) {
		return value > LEVEL4.getValue() ? LEVEL4
				: value > LEVEL3.getValue() ? LEVEL3
						: value > LEVEL2.getValue() ? LEVEL2 : value > LEVEL1
								.getValue() ? LEVEL1 : LEVEL0;
	}
};
