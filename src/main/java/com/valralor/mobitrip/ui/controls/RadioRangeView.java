/*
 * Shows a horizontal row of radio buttons, one per RankingDetail value, and uses them to edit the
 * ranking bounds of a RankingCriteriaItem in place. The mode and type given at construction decide
 * how clicks are read. FAVORITE VALUE picks a single value. FAVORITE SEARCH sets a threshold,
 * checking every value at or above it. COMMERICAL SEARCH edits an inclusive range from the item's
 * below ranking up to its ranking. setRankingConfigurableItem must run before any click, because
 * every click handler reads and writes the shared item and then reports it to the listener.
 */
package com.valralor.mobitrip.ui.controls;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioButton;

import com.valralor.mobitrip.filtering.RankingCriteriaItem;
import com.valralor.mobitrip.filtering.RankingDetail;
import com.valralor.mobitrip.filtering.RankingMode;
import com.valralor.mobitrip.filtering.RankingType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class RadioRangeView extends LinearLayout {
	/**
	 * Receives the same item instance the view was given, after its bounds have been changed.
	 */
	public interface RankingChangeListener {
		public void onRankingChanged(RankingCriteriaItem item);
	}

	private RankingType rankingType;
	private RankingMode rankingMode;
	private RankingChangeListener listener;
	/**
	 * Shared with the caller and changed in place; null until setRankingConfigurableItem is
	 * called.
	 */
	private RankingCriteriaItem item;
	/**
	 * Buttons in display order; each is tagged with the RankingDetail it stands for, and the
	 * handlers compare tags by getValue rather than by position.
	 */
	private List<RadioButton> buttons = new ArrayList<RadioButton>();

	public RadioRangeView(RankingMode mode, RankingType type, Context context) {
		super(context);
		this.rankingMode = mode;
		this.rankingType = type;
		init();
	}

	/**
	 * LinearLayout does not pass its enabled flag on to its children, so each button is updated
	 * here to follow the container.
	 */
	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		for (RadioButton button : buttons) {
			button.setEnabled(enabled);
		}
	}

	public void setOnRankingChangeListener(RankingChangeListener listener) {
		this.listener = listener;
	}

	private void init() {
		LinearLayout.LayoutParams params;
		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER_HORIZONTAL);
		setPadding(0, 0, 0, 0);

		// values() returns a fresh array, so reversing the list backed by it changes only the
		// order of this row, not the enum.
		List<RankingDetail> values = Arrays.asList(RankingDetail.values());
		if (rankingMode == RankingMode.FAVORITE && rankingType == RankingType.SEARCH) {
			// favorite search lists the rankings in reverse order
			Collections.reverse(values);
		}
		for (final RankingDetail ranking : values) {
			RadioButton button = new RadioButton(getContext());
			button.setPadding(-1, -1, -1, -1);
		
			button.setTag(ranking);
			buttons.add(button);
			// Combinations without a case here, such as COMMERICAL with VALUE, leave the item
			// untouched when a button is clicked.
			button.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (rankingType == RankingType.SEARCH) {
						switch (rankingMode) {
						case COMMERICAL:
							updateCommercialSearchOnChange(ranking);
							break;
						case FAVORITE:
							updateFavoriteSearchOnChange(ranking);
							break;
						default:
							break;
						}

					} else if (rankingType == RankingType.VALUE) {
						switch (rankingMode) {
						case FAVORITE:
							updateFavoriteValueOnChange(ranking);
							break;
						default:
							break;
						}
					}
				}
			});
			// Every button gets weight 1, so the row's width is split evenly among them.
			params = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
			params.weight = 1;
			addView(button, params);
		}
	}

	/**
	 * Checks only the button whose value equals the item's ranking and unchecks all the others.
	 */
	private void setUpFavoriteValueOnChange() {
		for (RadioButton button : buttons) {
			RankingDetail ranking = (RankingDetail) button.getTag();
			if (ranking.getValue() == item.getRanking().getValue()) {
				button.setChecked(true);
			} else {
				button.setChecked(false);
			}
		}
	}

	/**
	 * Re-clicking the current value still redraws the buttons but does not change the item, and
	 * the listener is not called.
	 */
	private void updateFavoriteValueOnChange(RankingDetail ranking) {
		RankingDetail lastRanking = item.getRanking();
		for (RadioButton button : buttons) {
			if (((RankingDetail) button.getTag()).getValue() == ranking.getValue()) {
				button.setChecked(true);
			} else {
				button.setChecked(false);
			}
		}
		if (ranking.getValue() != lastRanking.getValue()) {
			item.setRanking(ranking);
			if (listener != null) {
				listener.onRankingChanged(item);
			}
		}
	}

	/**
	 * Threshold display: with values 1 to 5 and a ranking of 3, the buttons for 3, 4 and 5 are
	 * checked.
	 */
	private void setUpFavoriteSearchOnChange() {
		for (RadioButton button : buttons) {
			RankingDetail ranking = (RankingDetail) button.getTag();
			if (ranking.getValue() >= item.getRanking().getValue()) {
				button.setChecked(true);
			} else {
				button.setChecked(false);
			}
		}
	}

	/**
	 * Inclusive range: with a below ranking of 2 and a ranking of 4, the buttons 2, 3 and 4 are
	 * checked.
	 */
	private void setUpCommercialSearchOnChange() {
		for (RadioButton button : buttons) {
			RankingDetail ranking = (RankingDetail) button.getTag();
			if (ranking.getValue() >= item.getBelowRanking().getValue() && ranking.getValue() <= item.getRanking().getValue()) {
				button.setChecked(true);
			} else {
				button.setChecked(false);
			}
		}
	}

	private void updateFavoriteSearchOnChange(RankingDetail ranking) {
		RankingDetail lastRanking = item.getRanking();
		for (RadioButton button : buttons) {
			if (((RankingDetail) button.getTag()).getValue() >= ranking.getValue()) {
				button.setChecked(true);
			} else {
				button.setChecked(false);
			}
		}
		if (ranking.getValue() != lastRanking.getValue()) {
			item.setRanking(ranking);
			if (listener != null) {
				listener.onRankingChanged(item);
			}
		}
	}

	/**
	 * With bounds 2..4, clicking 1 extends the range down to 1 and clicking 5 extends it up to 5.
	 * Clicking 2 or 4 moves that endpoint one step inward, and clicking 3 collapses both bounds to
	 * 3. The endpoint checks come before the inside check, so an endpoint shrinks the range
	 * instead of collapsing it.
	 */
	private void updateCommercialSearchOnChange(RankingDetail ranking) {
		RankingDetail belowLastRanking = item.getBelowRanking();
		RankingDetail lastRanking = item.getRanking();
		// The buttons from the old lower bound upward are already checked, so only the newly
		// covered buttons are checked here.
		if (ranking.getValue() < belowLastRanking.getValue()) {
			for (RadioButton button : buttons) {
				if (((RankingDetail) button.getTag()).getValue() >= ranking.getValue()
						&& ((RankingDetail) button.getTag()).getValue() < belowLastRanking.getValue()) {
					button.setChecked(true);
				}
			}
			item.setBelowRanking(ranking);
		} else if (ranking.getValue() == belowLastRanking.getValue() && lastRanking != belowLastRanking) {
			item.setBelowRanking(ranking.getNext());
			setUpCommercialSearchOnChange();
		} else if (ranking.getValue() == lastRanking.getValue() && lastRanking != belowLastRanking) {
			item.setRanking(ranking.getPrev());
			setUpCommercialSearchOnChange();
		} else if (ranking.getValue() >= belowLastRanking.getValue() && ranking.getValue() <= lastRanking.getValue()) {
			for (RadioButton button : buttons) {
				RankingDetail tag = (RankingDetail) button.getTag();
				if (tag == ranking) {
					button.setChecked(true);
				} else {
					button.setChecked(false);
				}
			}
			item.setRanking(ranking);
			item.setBelowRanking(ranking);
		} else if (ranking.getValue() > lastRanking.getValue()) {
			for (RadioButton button : buttons) {
				if (((RankingDetail) button.getTag()).getValue() <= ranking.getValue()
						&& ((RankingDetail) button.getTag()).getValue() > lastRanking.getValue()) {
					button.setChecked(true);
				}
			}
			item.setRanking(ranking);
		}
		// Unlike the favorite handlers, this one notifies the listener on every click, even when
		// the bounds did not change.
		if (listener != null) {
			listener.onRankingChanged(item);
		}
	}

	private void setState(boolean enabled) {
		for (RadioButton rb : buttons) {
			rb.setEnabled(enabled);
		}
	}

	/**
	 * Disables the buttons when the item is null, then sets each button's checked state from the
	 * item's current bounds for this mode and type.
	 */
	public void setRankingConfigurableItem(RankingCriteriaItem item) {
		this.item = item;
		setState(item != null);
		if (rankingType == RankingType.SEARCH) {
			switch (rankingMode) {
			case COMMERICAL:
				setUpCommercialSearchOnChange();
				break;
			case FAVORITE:
				setUpFavoriteSearchOnChange();
				break;
			default:
				break;
			}
		} else if (rankingType == RankingType.VALUE) {
			switch (rankingMode) {
			case FAVORITE:
				setUpFavoriteValueOnChange();
				break;
			default:
				break;
			}
		}
	}
}
