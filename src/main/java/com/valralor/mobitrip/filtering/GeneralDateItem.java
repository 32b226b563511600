/*
 * Adds a settable general flag and ALL_TYPE_ID 0 to date items.
 */
package com.valralor.mobitrip.filtering;

public interface GeneralDateItem extends DateItem {

	int ALL_TYPE_ID =0; 
	boolean isGeneralChecked();
	void setGeneral(boolean generalChecked);

}
