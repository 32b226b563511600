/*
 * Joins the general date-criteria and general ranking-criteria contracts into one type.
 */
package com.valralor.mobitrip.filtering;

public interface GenerelCriteriaItem extends GeneralDateCriteriaItem, GeneralRankingCriteriaItem{
	

}
