/*
 * Joins the general date-item and general ranking-item contracts into one type.
 */
package com.valralor.mobitrip.filtering;

public interface GenerelFilterItem extends GeneralDateItem, GeneralRankingableItem{
	

}
