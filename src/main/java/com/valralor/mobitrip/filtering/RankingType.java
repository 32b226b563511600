package com.valralor.mobitrip.filtering;

/**
 * Rodzajowatosc do czego wykozystywane jest ranikng.
 * 
 */
public enum RankingType {

	/**
	 * Ranking wyszukiwania
	 */
	SEARCH, 
	
	/**
	 * wartosc dodana punktu
	 */
	VALUE
}
