/*
 * Defines the common base for ranking rows: a RelativeLayout that can be bound to a
 * RankingCriteriaItem and asked for its fixed ranking mode, its ranking type and whether its
 * ranking area is shown.
 */
package com.valralor.mobitrip.ui.controls;

import android.content.Context;
import android.widget.RelativeLayout;

import com.valralor.mobitrip.filtering.RankingCriteriaItem;
import com.valralor.mobitrip.filtering.RankingMode;
import com.valralor.mobitrip.filtering.RankingType;

public abstract class RankingLayout extends RelativeLayout {

	public RankingLayout(final Context context) {
		super(context);
	}

	public abstract void setRankingItem(RankingCriteriaItem item, boolean checkable);

	public abstract RankingType getRankingType();

	public abstract RankingMode getRankingMode();

	public abstract boolean isRankingVisible();
}
