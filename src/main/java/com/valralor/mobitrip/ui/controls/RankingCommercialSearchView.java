/*
 * Shows one commercial search criterion. The top row holds a checkbox, an icon and a label. The
 * bottom row holds a RadioRangeView in COMMERICAL SEARCH mode, set between images for the range's
 * lower and upper bounds. setRankingItem binds the item and passes it to the range view. The
 * checkbox listener and range view clicks both change that item and call updateRankingImage to
 * redraw visibility, endpoint images and the icon. That method reads the item, so it must not run
 * before an item is set.
 */
package com.valralor.mobitrip.ui.controls;

import android.content.Context;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valralor.mobitrip.UniqueViewIdGenerator;
import com.valralor.mobitrip.filtering.RankingCriteriaItem;
import com.valralor.mobitrip.filtering.RankingDetailUtils;
import com.valralor.mobitrip.filtering.RankingMode;
import com.valralor.mobitrip.filtering.RankingType;
import com.valralor.mobitrip.ui.UiUtils;

public class RankingCommercialSearchView extends RankingLayout {
	private CheckBox checkBox;
	/**
	 * Set by setRankingItem; when false, updateRankingImage hides the checkbox entirely.
	 */
	private boolean checkable;
	/**
	 * Fixed at construction; when false, the range row is always GONE whatever the item's checked
	 * state.
	 */
	private boolean isRankingVisible;
	private ImageView image;
	private TextView textView;
	private ImageView rankingAboveImage;
	private ImageView rankingBelowImage;
	private RankingCriteriaItem item;
	private RadioRangeView rangeView;

	public RankingCommercialSearchView(boolean isRankingVisible, Context context) {
		super(context);
		this.isRankingVisible = isRankingVisible;
		init();

	}

	@Override
	public boolean isRankingVisible() {
		return isRankingVisible;
	}

	private void init() {
		setPadding(5, 5, 5, 5);
		RelativeLayout northLayout = new RelativeLayout(getContext());
		northLayout.setId(UniqueViewIdGenerator.getId());
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		params.addRule(RelativeLayout.CENTER_VERTICAL);

		checkBox = new CheckBox(getContext());
		checkBox.setId(UniqueViewIdGenerator.getId());
		// Ignores changes made before an item is bound, since updateRankingImage reads the item.
		checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (item != null) {
					item.setChecked(isChecked);
					updateRankingImage();
				}
			}
		});
		northLayout.addView(checkBox, params);
		image = new ImageView(getContext());
		image.setId(UniqueViewIdGenerator.getId());
		image.setPadding(2, 0, 2, 0);
		RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		params1.addRule(RelativeLayout.RIGHT_OF, checkBox.getId());
		params1.addRule(RelativeLayout.CENTER_VERTICAL);
		northLayout.addView(image, params1);

		textView = UiUtils.getBaseTextView(false, getContext());
		textView.setId(UniqueViewIdGenerator.getId());
		textView.setPadding(2, 0, 2, 0);
		RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		params2.addRule(RelativeLayout.RIGHT_OF, image.getId());
		params2.addRule(RelativeLayout.CENTER_VERTICAL);
		northLayout.addView(textView, params2);

		RelativeLayout southLayout = new RelativeLayout(getContext());
		rankingBelowImage = new ImageView(getContext());
		rankingBelowImage.setId(UniqueViewIdGenerator.getId());
		RelativeLayout.LayoutParams rp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		rp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		rp.addRule(RelativeLayout.BELOW, textView.getId());
		southLayout.addView(rankingBelowImage, rp);

		rankingAboveImage = new ImageView(getContext());
		rankingAboveImage.setId(UniqueViewIdGenerator.getId());
		RelativeLayout.LayoutParams rp1 = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		rp1.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		rp1.addRule(RelativeLayout.BELOW, textView.getId());
		southLayout.addView(rankingAboveImage, rp1);

		rangeView = new RadioRangeView(RankingMode.COMMERICAL, RankingType.SEARCH, getContext());
		rangeView.setId(UniqueViewIdGenerator.getId());
		// The range view edits the item's bounds itself, so this listener only needs to refresh
		// the endpoint images from the new bounds.
		rangeView.setOnRankingChangeListener(new RadioRangeView.RankingChangeListener() {
			@Override
			public void onRankingChanged(RankingCriteriaItem item) {
				updateRankingImage();
			}
		});
		// The range view fills the width between the lower-bound image on the left and the
		// upper-bound image on the right.
		RelativeLayout.LayoutParams rp2 = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		rp2.addRule(RelativeLayout.BELOW, textView.getId());
		rp2.addRule(RelativeLayout.RIGHT_OF, rankingBelowImage.getId());
		rp2.addRule(RelativeLayout.LEFT_OF, rankingAboveImage.getId());
		southLayout.addView(rangeView, rp2);

		RelativeLayout.LayoutParams params3 = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		params3.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		params3.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		addView(northLayout, params3);
		RelativeLayout.LayoutParams params4 = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		params4.addRule(RelativeLayout.BELOW, northLayout.getId());
		addView(southLayout, params4);

	}

	private void updateRankingImage() {
		if (isRankingVisible) {
			// INVISIBLE keeps the range row's space when the item is unchecked, so the layout does
			// not shift as the checkbox toggles.
			rangeView.setVisibility(item.isChecked() ? View.VISIBLE : View.INVISIBLE);
			rankingBelowImage.setVisibility(item.isChecked() ? View.VISIBLE : View.INVISIBLE);
			rankingAboveImage.setVisibility(item.isChecked() ? View.VISIBLE : View.INVISIBLE);
		} else {
			rangeView.setVisibility(View.GONE);
			rankingBelowImage.setVisibility(View.GONE);
			rankingAboveImage.setVisibility(View.GONE);
		}
		// The left image follows the item's below ranking and the right image follows its ranking,
		// so both update after every range click.
		rankingBelowImage.setImageDrawable(RankingDetailUtils.getDrawable(item.getBelowRanking(), RankingMode.COMMERICAL, RankingType.SEARCH, getContext()));
		rankingAboveImage.setImageDrawable(RankingDetailUtils.getAboveDrawable(item.getRanking(), RankingMode.COMMERICAL, RankingType.SEARCH, getContext()));
		checkBox.setVisibility(checkable ? View.VISIBLE : View.GONE);
		// An unchecked item shows its icon reduced to monochrome.
		if (item.isChecked()) {
			image.setImageDrawable(item.getDrawable(getContext()));
		} else {
			image.setImageDrawable(UiUtils.reduceToMonochrome(item.getDrawable(getContext())));
		}
	}

	@Override
	public void setRankingItem(RankingCriteriaItem item, boolean checkable) {
		this.item = item;
		this.checkable = checkable;
		checkBox.setChecked(item.isChecked());
		image.setVisibility(item.getDrawable(getContext()) != null ? View.VISIBLE : View.GONE);
		image.setImageDrawable(item.getDrawable(getContext()));
		textView.setVisibility(item.getLabel() == null ? View.GONE : View.VISIBLE);
		textView.setText(item.getLabel());
		// The range view needs the item before the redraw below, so its buttons already match the
		// item's bounds when the endpoint images are set.
		rangeView.setRankingConfigurableItem(item);
		updateRankingImage();
	}

	@Override
	public RankingMode getRankingMode() {
		return RankingMode.COMMERICAL;
	}

	@Override
	public RankingType getRankingType() {
		return RankingType.SEARCH;
	}

}
