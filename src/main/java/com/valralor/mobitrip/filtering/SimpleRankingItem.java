/*
 * RankingCriteriaItem holding a fixed drawable and label with a mutable ranking, which starts at
 * RankingDetail.getMax(), and a checked flag. It keeps no below-ranking: the getter always returns
 * null and the setter discards its argument.
 */
package com.valralor.mobitrip.filtering;

import android.content.Context;
import android.graphics.drawable.Drawable;

public class SimpleRankingItem implements RankingCriteriaItem {

    private Drawable drawable;
    private String label;
    private RankingDetail ranking = RankingDetail.getMax();
    private boolean checked;

    public SimpleRankingItem(Drawable drawable, String label) {
        this.drawable = drawable;
        this.label = label;
    }

    /**
     * The context argument is ignored; the drawable given to the constructor is returned.
     */
    public Drawable getDrawable(Context context) {
        return drawable;
    }

    public void setRanking(RankingDetail ranking) {
        this.ranking = ranking;
    }

    public RankingDetail getRanking() {
        return ranking;
    }

    public RankingDetail getBelowRanking() {
        return null;
    }

    public void setBelowRanking(RankingDetail ranking) {
    }

    public String getLabel() {
        return label;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

}
