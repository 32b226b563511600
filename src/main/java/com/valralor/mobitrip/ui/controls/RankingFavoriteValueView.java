/*
 * Shows a favorite-value ranking criterion as an icon and label above a ranking image and a radio
 * range selector. The two rows are horizontal LinearLayouts stacked inside this RelativeLayout.
 * There is no checkbox and the ranking area is always visible; the checkable argument is unused in
 * both the constructor and setRankingItem. setRankingItem binds the item and refreshes the ranking
 * image, and the range selector's change callback repeats that refresh from the bound item.
 */
package com.valralor.mobitrip.ui.controls;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valralor.mobitrip.UniqueViewIdGenerator;
import com.valralor.mobitrip.filtering.RankingCriteriaItem;
import com.valralor.mobitrip.filtering.RankingDetailUtils;
import com.valralor.mobitrip.filtering.RankingMode;
import com.valralor.mobitrip.filtering.RankingType;

public class RankingFavoriteValueView extends RankingLayout {
    private ImageView image;
    private TextView textView;
    private ImageView rankingImage;
    private RankingCriteriaItem item;
    private RadioRangeView rangeView;

    public RankingFavoriteValueView(final boolean checkable, final Context context) {
        super(context);
        init();
    }

    @Override
    public boolean isRankingVisible() {
        return true;
    }

    private void init() {
        setPadding(5,5,5,5);

        // Setup north layout (image + text)
        final LinearLayout northView = new LinearLayout(getContext());
        // The south row is placed BELOW this id, so the north view needs one.
        northView.setId(UniqueViewIdGenerator.getId());
        image = new ImageView(getContext());
        image.setId(UniqueViewIdGenerator.getId());
        // Only width and height matter inside the LinearLayout; no RelativeLayout rules are added
        // to these params.
        northView.addView(image, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
        textView = new TextView(getContext());
        textView.setId(UniqueViewIdGenerator.getId());
        // TextView.setTextSize(float) interprets the value in scaled pixels (sp).
        textView.setTextSize(18f);
        northView.addView(textView, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
        LayoutParams northViewParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        northViewParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        northViewParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        addView(northView, northViewParams);

        // South layout (ranking image + range view)
        final LinearLayout southView = new LinearLayout(getContext());
        rankingImage = new ImageView(getContext());
        rankingImage.setId(UniqueViewIdGenerator.getId());
        southView.addView(rankingImage, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
        rangeView = new RadioRangeView(RankingMode.FAVORITE, RankingType.VALUE, getContext());
        rangeView.setId(UniqueViewIdGenerator.getId());
        rangeView.setOnRankingChangeListener(new RadioRangeView.RankingChangeListener() {
            @Override
            public void onRankingChanged(final RankingCriteriaItem item) {
                // The argument is not checked; the bound item field is read, so this relies on
                // setRankingItem having run first.
                updateRankingImage();
            }
        });
        southView.addView(rangeView, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
        LayoutParams southViewParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        southViewParams.addRule(RelativeLayout.BELOW, northView.getId());
        addView(southView, southViewParams);
    }

    private void updateRankingImage() {
        // Both views are forced VISIBLE on every refresh, and the drawable is chosen from the
        // item's current ranking for FAVORITE mode and VALUE type.
        rangeView.setVisibility(View.VISIBLE);
        rankingImage.setVisibility(View.VISIBLE);
        rankingImage.setImageDrawable(RankingDetailUtils.getDrawable(item.getRanking(), RankingMode.FAVORITE, RankingType.VALUE, getContext()));
    }

    @Override
    public RankingType getRankingType() {
        return RankingType.VALUE;
    }

    @Override
    public RankingMode getRankingMode() {
        return RankingMode.FAVORITE;
    }

    @Override
    public void setRankingItem(RankingCriteriaItem item, boolean checkable) {
        this.item = item;
        // The icon is set even when the item has no drawable; unlike the search row, its
        // visibility is never toggled.
        image.setImageDrawable(item.getDrawable(getContext()));
        textView.setText(item.getLabel());
        rangeView.setRankingConfigurableItem(item);
        updateRankingImage();
    }
}
