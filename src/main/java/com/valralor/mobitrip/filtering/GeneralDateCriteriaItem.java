/*
 * Adds a settable general flag and ALL_TYPE_ID 0 to date criteria.
 */
package com.valralor.mobitrip.filtering;

public interface GeneralDateCriteriaItem extends DateCriteriaItem {

	int ALL_TYPE_ID =0; 
	boolean isGeneralChecked();
	void setGeneral(boolean generalChecked);

}
