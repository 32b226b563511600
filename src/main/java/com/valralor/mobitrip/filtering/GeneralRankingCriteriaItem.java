/*
 * Adds a settable general flag and ALL_TYPE_ID 0 to ranking criteria.
 */
package com.valralor.mobitrip.filtering;

public interface GeneralRankingCriteriaItem extends RankingCriteriaItem {

	int ALL_TYPE_ID =0; 
	boolean isGeneralChecked();
	void setGeneral(boolean generalChecked);

}
