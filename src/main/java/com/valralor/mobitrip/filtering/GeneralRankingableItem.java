/*
 * Adds a settable general flag and ALL_TYPE_ID 0 to ranking items.
 */
package com.valralor.mobitrip.filtering;

public interface GeneralRankingableItem extends RankingItem {

	int ALL_TYPE_ID =0; 
	boolean isGeneralChecked();
	void setGeneral(boolean generalChecked);

}
