package com.valralor.mobitrip.filtering;

/**
 * Tryb ranikngowania (czy punkty maja byc oceniane podlug komercyjnego modelu standardowego
 * czy rkaniking poprzez wybrane ulubione).
 * 
 */
public enum RankingMode {

	/**
	 * Komercyjny tryb
	 */
	COMMERICAL(1),
	
	/**
	 * Tryb ulubionych
	 */
	FAVORITE(2);
	
	/**
	 * Identyfikator 
	 */
	private int id;

	/**
	 * The id is the stored form of the mode; getById maps it back.
	 */
	private RankingMode(int id) {

		this.id = id;
	}

	public int getId() {
		return id;
	}

	public static RankingMode getById(int id) {
		// Any id other than 1, including unknown ones, maps to FAVORITE.
		return id == 1 ? COMMERICAL : FAVORITE;
	}

	

	
	
}
