/*
 * Builds a row for one favorite-search ranking criterion: a top strip with an optional checkbox,
 * the criterion icon and its label, and below it a radio range selector next to an image for the
 * current ranking. setRankingItem binds a RankingCriteriaItem and then refreshes the row. The
 * checkbox writes its state back into the bound item, and both the checkbox and the range
 * selector's callback lead into updateRankingImage. That method recomputes visibility and icons
 * from the item's checked state and ranking. The isRankingVisible flag, fixed at construction,
 * decides whether the range area can appear at all.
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

public class RankingFavoriteSearchView extends RankingLayout {

	private ImageView image;
	private TextView textView;
	private CheckBox checkBox;
	private ImageView rankingImage;
	/**
	 * Set by setRankingItem; when false, every refresh hides the checkbox (GONE), so the user
	 * cannot toggle the item's checked state from this row.
	 */
	private boolean checkable;

	private RankingCriteriaItem item;
	private RadioRangeView rangeView;
	/**
	 * When false, the range selector and ranking image are GONE whatever the item's checked state
	 * is.
	 */
	private boolean isRankingVisible;

	public RankingFavoriteSearchView(boolean isRankingVisible, Context context) {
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

		// Setup north layout (checkbox+image+text)
		RelativeLayout northView = new RelativeLayout(getContext());
		// Ids are needed because the RelativeLayout rules (RIGHT_OF, BELOW) refer to sibling views
		// by id; the south view is placed BELOW this view's id.
		northView.setId(UniqueViewIdGenerator.getId());
		LayoutParams northViewParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		northViewParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		northViewParams.addRule(RelativeLayout.CENTER_VERTICAL);
		checkBox = new CheckBox(getContext());
		checkBox.setId(UniqueViewIdGenerator.getId());
		checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Changes are ignored until an item is bound. setRankingItem assigns item and
				// checkable before calling checkBox.setChecked, so if that call changes the state
				// and fires this listener, the refresh already sees the new item.
				if (item != null) {
					item.setChecked(isChecked);
					updateRankingImage();
				}
			}

		});
		northView.addView(checkBox, northViewParams);
		image = new ImageView(getContext());
		image.setId(UniqueViewIdGenerator.getId());
		image.setPadding(2, 0, 2, 0);
		LayoutParams imageParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		imageParams.addRule(RelativeLayout.RIGHT_OF, checkBox.getId());
		imageParams.addRule(RelativeLayout.CENTER_VERTICAL);
		northView.addView(image, imageParams);
		textView = UiUtils.getBaseTextView(false, getContext());
		textView.setId(UniqueViewIdGenerator.getId());
		textView.setPadding(2, 0, 2, 0);
		LayoutParams textViewParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		textViewParams.addRule(RelativeLayout.RIGHT_OF, image.getId());
		textViewParams.addRule(RelativeLayout.CENTER_VERTICAL);
		northView.addView(textView, textViewParams);
		LayoutParams northViewParams1 = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		northViewParams1.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		northViewParams1.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		addView(northView, northViewParams1);

		// Setup south layout (range view + ranking image)
		RelativeLayout southView = new RelativeLayout(getContext());
		rankingImage = new ImageView(getContext());
		rankingImage.setId(UniqueViewIdGenerator.getId());
		rangeView = new RadioRangeView(RankingMode.FAVORITE, RankingType.SEARCH, getContext());
		rangeView.setId(UniqueViewIdGenerator.getId());
		rangeView.setOnRankingChangeListener(new RadioRangeView.RankingChangeListener() {

			public void onRankingChanged(RankingCriteriaItem item) {
				// This tests the callback's own argument, while updateRankingImage reads the bound
				// item field.
				if (item != null) {
					updateRankingImage();
				}
			}

		});
		LayoutParams rankingImageParam = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		rankingImageParam.addRule(RelativeLayout.CENTER_VERTICAL);
		rankingImageParam.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		southView.addView(rankingImage, rankingImageParam);
		LayoutParams rangeViewParams = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		rangeViewParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		rangeViewParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		// LEFT_OF stops the full-width range view from running under the ranking image pinned to
		// the right edge; this is why the image needs an id.
		rangeViewParams.addRule(RelativeLayout.LEFT_OF, rankingImage.getId());
		southView.addView(rangeView, rangeViewParams);
		LayoutParams southViewParams = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		southViewParams.addRule(RelativeLayout.BELOW, northView.getId());
		addView(southView, southViewParams);
	}

	/**
	 * Every state-dependent visual is recomputed from item, so item must be non-null. With
	 * isRankingVisible true and the item unchecked, the range view and ranking image become
	 * INVISIBLE and the icon is drawn in monochrome. With isRankingVisible false, both are GONE.
	 */
	private void updateRankingImage() {
		if (isRankingVisible) {
			// INVISIBLE rather than GONE keeps the south row's space, so checking or unchecking
			// does not change the row's height.
			rangeView.setVisibility(item.isChecked() ? View.VISIBLE : View.INVISIBLE);
			rankingImage.setVisibility(item.isChecked() ? View.VISIBLE : View.INVISIBLE);
			rankingImage.setImageDrawable(RankingDetailUtils.getDrawable(item.getRanking(), RankingMode.FAVORITE, RankingType.SEARCH, getContext()));
		} else {
			rangeView.setVisibility(View.GONE);
			rankingImage.setVisibility(View.GONE);
		}
		checkBox.setVisibility(checkable ? View.VISIBLE : View.GONE);

		if (item.isChecked()) {
			image.setImageDrawable(item.getDrawable(getContext()));
		} else {
			image.setImageDrawable(UiUtils.reduceToMonochrome(item.getDrawable(getContext())));
		}
	}

	/**
	 * Only the field is replaced; the given view is not added to the layout, yet later refreshes
	 * style it instead of the image placed in init.
	 */
	public void setRankingImage(ImageView rankingImage) {
		this.rankingImage = rankingImage;
	}

	@Override
	public void setRankingItem(RankingCriteriaItem item, boolean checkable) {
		this.item = item;
		this.checkable = checkable;
		// If the state changes, this fires the checkbox listener, which writes the same value back
		// to item and refreshes.
		checkBox.setChecked(item.isChecked());
		// GONE removes the icon's space from the top strip when the item supplies no drawable.
		image.setVisibility(item.getDrawable(getContext()) != null ? View.VISIBLE : View.GONE);
		image.setImageDrawable(item.getDrawable(getContext()));
		textView.setText(item.getLabel());
		// The range selector receives the item; its changes come back through the ranking listener
		// set in init.
		rangeView.setRankingConfigurableItem(item);
		updateRankingImage();
	}

	@Override
	public RankingMode getRankingMode() {
		return RankingMode.FAVORITE;
	}

	@Override
	public RankingType getRankingType() {
		return RankingType.SEARCH;
	}
}
