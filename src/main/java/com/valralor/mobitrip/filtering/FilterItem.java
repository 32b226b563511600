/*
 * Joins the ranking-criteria and date-criteria contracts into one item type.
 */
package com.valralor.mobitrip.filtering;

public interface FilterItem extends RankingCriteriaItem,DateCriteriaItem {
}
