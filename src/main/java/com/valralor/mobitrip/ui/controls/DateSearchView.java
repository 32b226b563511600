/*
 * Builds a date filter row for a bound DateCriteriaItem, stacked in three layouts: an enable
 * checkbox with icon and label on top, today/tomorrow/week shortcut boxes in the middle, and
 * from/to date pickers at the bottom. setDateItem binds the item and must run before the shortcut
 * boxes or pickers are used, because their listeners read item without a null check. Shortcut
 * toggles write flags into item and then call updateDates, which passes item's range through the
 * pickers and back. Picker callbacks check the new bound against the other end of the range, clear
 * all shortcut flags and rebind through setDateItem.
 */
package com.valralor.mobitrip.ui.controls;

import android.content.Context;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valralor.mobitrip.R;
import com.valralor.mobitrip.UniqueViewIdGenerator;
import com.valralor.mobitrip.filtering.DateCriteriaItem;
import com.valralor.mobitrip.ui.UiUtils;
import com.valralor.mobitrip.utils.ActionSingle;

public class DateSearchView extends RelativeLayout {
	private ImageView image;
	private TextView textView;
	private CheckBox todayCheckBox;
	private CheckBox tomorrowCheckBox;
	private CheckBox weekCheckBox;
	private CheckBox checkBox;
	private TextView fromTextView;
	private TextView toTextView;
	private DatePickerControl startDate;
	private DatePickerControl endDate;
	private DateCriteriaItem item;
	/**
	 * When false, the middle and bottom rows are GONE whatever the item's checked state is.
	 */
	private boolean isRankingVisible;
	private RelativeLayout bottomLayout;
	private RelativeLayout middleLayout;
	/**
	 * Remembered from the last setDateItem call so the picker callbacks can rebind with the same
	 * value.
	 */
	private boolean checkable = true;

	public DateSearchView(boolean isRankingVisible, Context context) {
		super(context);
		this.isRankingVisible = isRankingVisible;
		init();
	}

	private void init() {
		this.setPadding(5, 5, 5, 5);
		RelativeLayout topLayout = new RelativeLayout(this.getContext());
		topLayout.setId(UniqueViewIdGenerator.getId());
		checkBox = new CheckBox(this.getContext());
		checkBox.setId(UniqueViewIdGenerator.getId());
		checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton compoundButton,
					boolean isChecked) {

				// setDateItem assigns item before calling checkBox.setChecked, so a change fired
				// there writes the same value back and refreshes the rows and icon.
				if (item != null) {
					item.setChecked(isChecked);
					updateRankingImage();
				}
			}
		});
		// -2 is ViewGroup.LayoutParams.WRAP_CONTENT; every param in this view uses it for both
		// dimensions.
		RelativeLayout.LayoutParams checkBoxParam = new RelativeLayout.LayoutParams(
				-2, -2);
		checkBoxParam.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		checkBoxParam.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		topLayout.addView(checkBox, checkBoxParam);
		image = new ImageView(this.getContext());
		image.setId(UniqueViewIdGenerator.getId());
		RelativeLayout.LayoutParams imageParam = new RelativeLayout.LayoutParams(
				-2, -2);
		imageParam.addRule(RelativeLayout.RIGHT_OF, checkBox.getId());
		imageParam.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		topLayout.addView(image, imageParam);
		textView = UiUtils.getBaseTextView(false, this.getContext());
		textView.setId(UniqueViewIdGenerator.getId());
		RelativeLayout.LayoutParams textViewParam = new RelativeLayout.LayoutParams(
				-2, -2);
		textViewParam.addRule(RelativeLayout.RIGHT_OF, image.getId());
		textViewParam.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		topLayout.addView(textView, textViewParam);
		
		middleLayout = new RelativeLayout(this.getContext());
		middleLayout.setId(UniqueViewIdGenerator.getId());
		
		todayCheckBox = new CheckBox(this.getContext());
		todayCheckBox.setId(UniqueViewIdGenerator.getId());
		
		todayCheckBox.setText(R.string.today);
		RelativeLayout.LayoutParams todayCheckBoxParam = new RelativeLayout.LayoutParams(
				-2, -2);
		

		todayCheckBoxParam.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		todayCheckBoxParam.addRule(RelativeLayout.BELOW, checkBox.getId());
		middleLayout.addView(todayCheckBox, todayCheckBoxParam);
		todayCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton compoundButton,
					boolean isChecked) {
				item.setToday(isChecked);
				updateDates();
			}
		});
		
		tomorrowCheckBox = new CheckBox(this.getContext());
		tomorrowCheckBox.setId(UniqueViewIdGenerator.getId());
		tomorrowCheckBox.setText(R.string.tomorrow);
		RelativeLayout.LayoutParams tommorowCheckBoxParam = new RelativeLayout.LayoutParams(
				-2, -2);
		tommorowCheckBoxParam.addRule(RelativeLayout.RIGHT_OF, todayCheckBox.getId());
		tommorowCheckBoxParam.addRule(RelativeLayout.BELOW, checkBox.getId());
		middleLayout.addView(tomorrowCheckBox, tommorowCheckBoxParam);
		tomorrowCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton compoundButton,
					boolean isChecked) {
				item.setTomorrow(isChecked);
				updateDates();
			}
		});
		
		weekCheckBox = new CheckBox(this.getContext());
		weekCheckBox.setId(UniqueViewIdGenerator.getId());
		
		weekCheckBox.setText(R.string.week);
		RelativeLayout.LayoutParams weekCheckBoxParam = new RelativeLayout.LayoutParams(
				-2, -2);

		weekCheckBoxParam.addRule(RelativeLayout.RIGHT_OF, tomorrowCheckBox.getId());
		weekCheckBoxParam.addRule(RelativeLayout.BELOW, checkBox.getId());
		middleLayout.addView(weekCheckBox, weekCheckBoxParam);
		weekCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton compoundButton,
					boolean isChecked) {
				item.setWeek(isChecked);
				// Checking week also sets today and tomorrow in item, but unchecking it leaves
				// them as they were; updateDates then ticks both boxes, and their listeners set
				// the same flags again.
				if (isChecked) {
					item.setToday(isChecked);
					item.setTomorrow(isChecked);
				} 
				updateDates();
			}
		});
		
		bottomLayout = new RelativeLayout(this.getContext());

		RelativeLayout.LayoutParams fromTextViewParam = new RelativeLayout.LayoutParams(
				-2, -2);
		fromTextViewParam.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		fromTextViewParam.addRule(RelativeLayout.CENTER_VERTICAL);
		fromTextView = new TextView(this.getContext());
		fromTextView.setId(UniqueViewIdGenerator.getId());
		fromTextView.setText(this.getContext()
				.getString(R.string.events_from) + " ");
		bottomLayout.addView(fromTextView, fromTextViewParam);
		RelativeLayout.LayoutParams startDatePickerParam = new RelativeLayout.LayoutParams(
				-2, -2);
		startDatePickerParam.addRule(RelativeLayout.CENTER_VERTICAL);
		startDatePickerParam.addRule(RelativeLayout.RIGHT_OF,
				fromTextView.getId());

		// Rejects a start later than the current end. For example, with to = 1000, picking 1500
		// only shows the range hint, while picking 800 clears the three shortcut flags and sets
		// from to 800.
		startDate = new DatePickerControl(new ActionSingle<Long>() {

			@Override
			public void doIt(Long time) {

				if (time > item.getTo()) {
					UiUtils.showHintMessage(DateSearchView.this.getContext(),
							new int[] { R.string.management_date_range });
				} else {
					item.setWeek(false);
					item.setTomorrow(false);
					item.setToday(false);
					item.setFrom(time);
					// Rebinding unchecks any shortcut box that was checked, which fires its
					// listener and runs updateDates again.
					setDateItem(item, checkable);
				}
			}
		}, true, false, false, this.getContext());

		startDate.setId(UniqueViewIdGenerator.getId());
		startDate.setPadding(0, 0, 5, 0);
		bottomLayout.addView(startDate, startDatePickerParam);

		RelativeLayout.LayoutParams toTextViewParam = new RelativeLayout.LayoutParams(
				-2, -2);
		toTextViewParam.addRule(RelativeLayout.CENTER_VERTICAL);
		toTextViewParam.addRule(RelativeLayout.RIGHT_OF, startDate.getId());
		toTextView = new TextView(this.getContext());
		toTextView.setId(UniqueViewIdGenerator.getId());
		toTextView.setText(this.getContext()
				.getString(R.string.events_to) + " ");
		toTextView.setPadding(10, 0, 0, 0);
		bottomLayout.addView(toTextView, toTextViewParam);
		RelativeLayout.LayoutParams endDatePickerParam = new RelativeLayout.LayoutParams(
				-2, -2);
		endDatePickerParam.addRule(RelativeLayout.RIGHT_OF, toTextView.getId());
		endDatePickerParam.addRule(RelativeLayout.CENTER_VERTICAL,
				startDate.getId());
		endDate = new DatePickerControl(new ActionSingle<Long>() {

			@Override
			public void doIt(Long time) {

				// Mirrors the start picker: an end earlier than from is rejected with the same
				// hint, and item is left unchanged.
				if (time < item.getFrom()) {
					UiUtils.showHintMessage(DateSearchView.this.getContext(),
							new int[] { R.string.management_date_range });
				} else {
					item.setWeek(false);
					item.setTomorrow(false);
					item.setToday(false);
					item.setTo(time);
					setDateItem(item, checkable);
				}
			}
		}, true, false, false, this.getContext());
		bottomLayout.addView(endDate, endDatePickerParam);

		// The rows stack top-left, middle below top, bottom below middle; the top and middle
		// layouts have ids because the BELOW rules refer to them, and nothing refers to the bottom
		// layout.
		RelativeLayout.LayoutParams topLayoutParam = new RelativeLayout.LayoutParams(
				-2, -2);
		topLayoutParam.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		topLayoutParam.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		addView(topLayout, topLayoutParam);
		
		RelativeLayout.LayoutParams middleLayoutParam = new RelativeLayout.LayoutParams(
				-2, -2);
		
		middleLayoutParam.addRule(RelativeLayout.BELOW,topLayout.getId());
		middleLayoutParam.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		addView(middleLayout, middleLayoutParam);
		
		RelativeLayout.LayoutParams bottomLayoutParam = new RelativeLayout.LayoutParams(
				-2, -2);
		bottomLayoutParam.addRule(RelativeLayout.BELOW,middleLayout.getId());
		bottomLayoutParam.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		addView(bottomLayout, bottomLayoutParam);
	}

	/**
	 * With ranking visible, INVISIBLE hides the rows of an unchecked item but keeps their space,
	 * while GONE removes them from layout. The icon shows in full colour when checked and as a
	 * monochrome copy otherwise.
	 */
	private void updateRankingImage() {
		if (isRankingVisible) {
			middleLayout.setVisibility(item.isChecked() ? VISIBLE : INVISIBLE);
			bottomLayout.setVisibility(!item.isChecked() ? INVISIBLE : VISIBLE);
		} else {
			middleLayout.setVisibility(GONE);
			bottomLayout.setVisibility(GONE);
		}

		if (item.isChecked()) {
			image.setImageDrawable(item.getDrawable(this.getContext()));
		} else {
			image.setImageDrawable(UiUtils.reduceToMonochrome(item
					.getDrawable(this.getContext())));
		}
	}
	
	/**
	 * While week is checked, today and tomorrow are forced on and disabled. The pickers are then
	 * given item's range, and item takes back what each picker reports from getFromTime, so it
	 * holds the picker's form of those times.
	 */
	private void updateDates(){
		todayCheckBox.setEnabled(!weekCheckBox.isChecked());
		tomorrowCheckBox.setEnabled(!weekCheckBox.isChecked());
		if(weekCheckBox.isChecked()){
			todayCheckBox.setChecked(true);
			tomorrowCheckBox.setChecked(true);
		}
		startDate.setTime(item.getFrom());
		endDate.setTime(item.getTo());
		item.setFrom(startDate.getFromTime());
		item.setTo(endDate.getFromTime());
	}

	/**
	 * A null item is ignored and the previous binding stays. item is stored before any setChecked
	 * call, because each call can fire a listener that reads it.
	 */
	public void setDateItem(DateCriteriaItem item, boolean checkable) {
		if (item != null) {
			this.item = item;
			this.checkable = checkable;
			checkBox.setChecked(item.isChecked());
			image.setImageDrawable(item.getDrawable(this.getContext()));
			textView.setText(item.getLabel());
			startDate.setTime(item.getFrom());
			endDate.setTime(item.getTo());

			// Replaces the icon set above with a monochrome one when the item is unchecked.
			updateRankingImage();
			// When not checkable, the enable box is GONE, so the icon and label start at the left
			// edge.
			checkBox.setVisibility(checkable ? VISIBLE : GONE);
			// Week is applied first: its listener may force today and tomorrow on in item, and the
			// next two lines then read those updated flags.
			weekCheckBox.setChecked(item.isWeek());
			tomorrowCheckBox.setChecked(item.isTomorrow());
			todayCheckBox.setChecked(item.isToday());
		}

	}
}
