/*
 * Ranking filter modes with numeric ids; getById maps an id back and returns NONE for any unknown
 * id, such as 5.
 */
package com.valralor.mobitrip.programs;

public enum RankingFilterType {
	
	ONE_PER_TYPE(1), ONE_FOR_ALL(2), NONE(0);
	
	private int id;
	RankingFilterType(int id) {
		this.id = id;
	}
	
	public int getId() {
		return id;
	}
	
	public static RankingFilterType getById(int val) {
		for (RankingFilterType value : values()) {
			if (value.getId() == val) {
				return value;
			}
		}
		return NONE;
	}
	

}
