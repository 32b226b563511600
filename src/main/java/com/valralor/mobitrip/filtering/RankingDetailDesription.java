/*
 * Pairs an Android string resource id for a title with a drawable resource id for one ranking
 * level.
 */
package com.valralor.mobitrip.filtering;

public class RankingDetailDesription {
	int titleId;
	int drawableId;
	public RankingDetailDesription(int titleId, int drawableId){
		this.titleId = titleId;
		this.drawableId = drawableId;
	}
	
	public int getDrawableId() {
		return drawableId;
	}
	
	public int getTitleId() {
		return titleId;
	}
}
