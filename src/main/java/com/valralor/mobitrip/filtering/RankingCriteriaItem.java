/*
 * Criteria item that also carries a ranking and a below-ranking detail, each readable and
 * settable.
 */
package com.valralor.mobitrip.filtering;

public interface RankingCriteriaItem extends CriteriaItem {
	public RankingDetail getRanking();
	public void setRanking(RankingDetail ranking);
	public RankingDetail getBelowRanking();
	public void setBelowRanking(RankingDetail belowRanking);
}
