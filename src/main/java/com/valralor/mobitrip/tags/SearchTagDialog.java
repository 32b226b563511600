/*
 * Shows a scrollable checklist of tags in a dialog, with a restore-default control and an apply
 * control on a bar above the list. update builds one CheckBoxRow per supplied tag and ticks those
 * whose ids are among the PlacesPreferences mandatory tags. It also binds both controls to that
 * same preferences object and tag list. Applying rewrites the mandatory tags from the ticked rows,
 * runs the caller's action and closes the dialog, while restoring clears the mandatory tags at
 * once and rebuilds the rows. init only lays out the bar and an empty list; the rows and the
 * control actions come from update, so update has to run before show.
 */
package com.valralor.mobitrip.tags;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.Pair;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.valralor.mobitrip.R;
import com.valralor.mobitrip.UniqueViewIdGenerator;
import com.valralor.mobitrip.preferences.PlacesPreferences;
import com.valralor.mobitrip.ui.UiUtils;
import com.valralor.mobitrip.ui.controls.AdvancedImageButton;
import com.valralor.mobitrip.utils.Action;
import com.valralor.mobitrip.utils.ActionSingle;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class SearchTagDialog extends Dialog{

	private AdvancedImageButton restoreDefault;
	private AdvancedImageButton apply;
	private RelativeLayout controlLayout;
	private LinearLayout content;
	/**
	 * Holds the rows of the current list; it is cleared together with the views on every update
	 * and is used only to read back which ids are ticked.
	 */
	private Set<CheckBoxRow> boxs = new HashSet<CheckBoxRow>();
	
	public SearchTagDialog(Context context) {
		super(context);
		init();
	}

	private void init (){
		// requestWindowFeature has to come before setContentView, which is why it is the first
		// call; the icon drawable itself is set at the end of init.
		requestWindowFeature(Window.FEATURE_LEFT_ICON);
		setTitle(R.string.help_extra_filter_title);
		
		
		controlLayout= new RelativeLayout(getContext());
		restoreDefault = new AdvancedImageButton(getContext());
		restoreDefault.setImageResource(R.drawable.refreshdef);
		restoreDefault.setTitleId(R.string.hint_restore_default_title);
		restoreDefault.setHint(R.string.hint_restore_default);
		

		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		controlLayout.addView(restoreDefault, params);
		
		TextView defaultTextView = UiUtils.getBaseTextView(false, getContext());
		defaultTextView.setText(R.string.restore_default);
		
		RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		// Places the label to the right of the restore button.
		params1.addRule(RelativeLayout.RIGHT_OF, restoreDefault.getId());
		controlLayout.addView(defaultTextView, params1);
		
		apply = new AdvancedImageButton(getContext());
		apply.setImageResource(R.drawable.extralistapply);
		apply.setTitleId(R.string.keep_filter_title);
		apply.setHint(R.string.keep_filter);
		
		TextView applyTextView = UiUtils.getBaseTextView(false, getContext());
		applyTextView.setText(R.string.advance_filter_apply);
		applyTextView.setGravity(Gravity.RIGHT);
		
		RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		// The apply label sits to the left of the apply button, which params3 pins to the right
		// edge.
		params2.addRule(RelativeLayout.LEFT_OF, apply.getId());
		controlLayout.addView(applyTextView, params2);
		
		RelativeLayout.LayoutParams params3 = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		params3.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		controlLayout.addView(apply, params3);
		
		
		
		content = new LinearLayout(getContext());
		content.setOrientation(LinearLayout.VERTICAL);
		
		LinearLayout main = new LinearLayout(getContext());
		main.setOrientation(LinearLayout.VERTICAL);
		ScrollView scrollView = new ScrollView(getContext());
		// Only the tag list scrolls; the control bar stays fixed above it.
		scrollView.addView(content); 
		
		main.addView(controlLayout);
		main.addView(scrollView);

		setContentView(main);
		
		setFeatureDrawable(Window.FEATURE_LEFT_ICON, getContext().getResources().getDrawable(R.drawable.extralist));
	}
	
	/**
	 * Represents one tag line: a checkbox, a picture and a title. Tapping the picture or the title
	 * runs a TagAction for the tag; only the checkbox changes the selection.
	 */
	static class CheckBoxRow extends RelativeLayout{
		
		private CheckBox checkBox;
		
		public CheckBoxRow(Drawable image, Drawable dImage, final InformationTag fullPlaceTag, PlacesPreferences placesPreferences, Context context) {
			super(context);
			
			checkBox = new CheckBox(context);
			// The initial tick reflects the saved mandatory tags, not whatever was ticked the last
			// time the dialog was open.
			checkBox.setChecked(placesPreferences.getMandatoryTags().contains(fullPlaceTag.getId()));
			
			checkBox.setId(UniqueViewIdGenerator.getId());
			// Both click listeners share this one action, so the picture and the title behave the
			// same.
			final ActionSingle<View> action = new TagAction(fullPlaceTag, dImage, context);

			ImageView imageView = new ImageView(context);
			imageView.setImageDrawable(image);
			imageView.setId(UniqueViewIdGenerator.getId());
			imageView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					action.doIt(v);
				}
			});

			TextView textView = UiUtils.getBaseTextView(false, getContext());
			textView.setText(fullPlaceTag.getTitle());
			textView.setId(UniqueViewIdGenerator.getId());
			textView.setPadding(8, 0, 0, 0);
			textView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					action.doIt(v);
				}
			});
			
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			params.addRule(RelativeLayout.CENTER_VERTICAL);
	        addView(checkBox, params);		
	        
			RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			params1.addRule(RelativeLayout.RIGHT_OF, checkBox.getId());
			params1.addRule(RelativeLayout.CENTER_VERTICAL);
	        addView(imageView, params1);
	        
			RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			params2.addRule(RelativeLayout.RIGHT_OF, imageView.getId());
			params2.addRule(RelativeLayout.CENTER_VERTICAL);
	        addView(textView, params2);
		}
		
		public boolean isChecked() {
			return checkBox.isChecked();
		}
	}
	
	/**
	 * Clears the mandatory tags first and then adds the ticked ids, so an unticked row removes its
	 * id. Each row's view tag holds the tag id set in update, which is why the Integer cast holds.
	 * The order in which rows are visited is not specified.
	 */
	private void applyFilter(PlacesPreferences placesPreferences){
		placesPreferences.getMandatoryTags().clear();
		for(CheckBoxRow row : boxs)
			if(row.isChecked())
				placesPreferences.getMandatoryTags().add((Integer)row.getTag());
	}
	
	public void update(final List<Pair<InformationTag, Pair<Drawable, Drawable>>> tags, final PlacesPreferences placesPreferences, final Action applyAction){
		// Clearing both the views and the row set keeps them in step; without boxs.clear, rows
		// from an earlier list would still feed into applyFilter.
		content.removeAllViews();
		boxs.clear();
		
		for(Pair<InformationTag, Pair<Drawable, Drawable>> tag : tags){
			CheckBoxRow row = new CheckBoxRow(tag.second.first, tag.second.second,tag.first, placesPreferences, getContext());
			// applyFilter reads this view tag back to know which id a ticked row stands for.
			row.setTag(tag.first.getId());
			content.addView(row);
			boxs.add(row);
		}
		
		// The listeners are rebound on every update so they act on the latest list and
		// preferences.
		restoreDefault.setOnClick(new Action() {
			
			@Override
			public void doIt() {
				// Clears the saved mandatory tags immediately, without waiting for apply. It then
				// calls update with the same arguments, which recreates every row unticked. The
				// caller's apply action is not run here.
				placesPreferences.getMandatoryTags().clear();
				update(tags, placesPreferences, applyAction);
			}
		});
		
		apply.setOnClick(new Action() {
			
			@Override
			public void doIt() {
				 // The preferences must be rewritten before applyAction runs, because the action
				 // passed in by SearchTagLayout redraws from the mandatory tags.
				 applyFilter(placesPreferences);
				 applyAction.doIt();
				 dismiss();
			}
		});
	}
}
