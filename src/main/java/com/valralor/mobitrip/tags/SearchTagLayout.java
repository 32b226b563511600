/*
 * Shows, in one bar, the tags a user has made mandatory for a place search, plus a button that
 * opens a SearchTagDialog to change them. update(Collection) turns assigned tag ids into
 * searchable tags, sorts them and passes them to update(List). update(List) draws only the tags
 * whose ids are among the PlacesPreferences mandatory tags and binds the button to openDialog. The
 * bar and the dialog share the same PlacesPreferences object. When the dialog is applied, it
 * rewrites the mandatory tags and calls update(tags), so the bar redraws from the new selection.
 */
package com.valralor.mobitrip.tags;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.Pair;
import android.view.Gravity;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valralor.mobitrip.R;
import com.valralor.mobitrip.UniqueViewIdGenerator;
import com.valralor.mobitrip.images.IconsManager;
import com.valralor.mobitrip.preferences.PlacesPreferences;
import com.valralor.mobitrip.programs.ProgramModesManager;
import com.valralor.mobitrip.ui.UiUtils;
import com.valralor.mobitrip.ui.controls.AdvancedImageButton;
import com.valralor.mobitrip.utils.Action;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class SearchTagLayout extends RelativeLayout{

	private IconsManager placeTypesManager;
	private TagLayout tagLayout;
	private AdvancedImageButton button;
	private SearchTagDialog tagDialog;
	private PlacesPreferences placesPreferences;
	private TextView noCriterias;
	
	public SearchTagLayout(IconsManager placeTypesManager, PlacesPreferences placesPreferences, int displayWidth, Context context) {
		super(context);
		setPadding(8, 2, 0, 0);
		
		// A single dialog instance, created here and refilled each time it is opened.
		tagDialog = new SearchTagDialog(context);
		this.placesPreferences = placesPreferences;
		this.placeTypesManager = placeTypesManager;
		tagLayout = new TagLayout(displayWidth, getContext());
		
		tagLayout.setId(UniqueViewIdGenerator.getId());
		
		button = new AdvancedImageButton(R.drawable.extralist, context);
		button.setHint(R.string.help_extra_filter);
		button.setTitleId(R.string.help_extra_filter_title);
		
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		addView(tagLayout, params);
		
		RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		params1.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		params1.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		addView(button, params1);
		
		
		TextView title = UiUtils.getBaseTextView(false, context);
		title.setText(R.string.help_extra_filter_title);
		RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		params2.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		params2.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		addView(title, params2);
		
		RelativeLayout.LayoutParams params3 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		params3.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		params3.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		noCriterias = UiUtils.getBaseTextView(false, context);
		noCriterias.setText(R.string.advance_filter_empty);
		// Stays hidden until update finds no mandatory tags.
		noCriterias.setVisibility(GONE);
		// Placed at the same bottom-left spot as tagLayout, so the message appears where the tag
		// icons would otherwise be.
		addView(noCriterias, params3);
		
		TextView buttonText = UiUtils.getBaseTextView(false, context);
		buttonText.setText(R.string.advance_filter);
		buttonText.setGravity(Gravity.RIGHT);
		RelativeLayout.LayoutParams params4 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		params4.addRule(RelativeLayout.LEFT_OF, button.getId());
		params4.addRule(RelativeLayout.CENTER_VERTICAL, button.getId());
		addView(buttonText, params4);
		
		
		
		 
		 // Draws a one-pixel line across the top of the bar; params6 places a second line at the
		 // bottom.
		 RelativeLayout.LayoutParams params5 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, 1);
		 params5.addRule(RelativeLayout.ALIGN_PARENT_TOP);
	     View separator = UiUtils.getSeparator(context);
	     separator.setPadding(0,0,0,0);
	     addView(separator, params5);
	     
	     RelativeLayout.LayoutParams params6 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, 1);
		 params6.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
	     View separator1 = UiUtils.getSeparator(context);
	     separator1.setPadding(0,8,0,0);
	     addView(separator1, params6);
	     
	}
	
	public void update(final List<InformationTag> tags){
		tagLayout.clear();
		int pos=0;
		// This check uses the size of the whole mandatory set, not the number of given tags that
		// match it.
		noCriterias.setVisibility(placesPreferences.getMandatoryTags().size()>0?GONE:VISIBLE);
		// pos counts only the tags that are added, so positions run 0, 1, 2 over the shown tags.
		// For example, with tags A, B and C where only A and C are mandatory, A gets position 0
		// and C gets position 1.
		for(InformationTag tag : tags){
			if(placesPreferences.getMandatoryTags().contains(tag.getId()))
				tagLayout.addTag(placeTypesManager.getTagDrawable(tag.getId()),placeTypesManager.getTagDetailsDrawable(tag.getId()), tag, pos++);
		}
		// Rebinding on every update makes the button open the dialog with the latest list.
		button.setOnClick(new Action() {
			
			@Override
			public void doIt() {
				openDialog(tags);
			}
		});
		
	}
	
	private static TagComparator comparator = new TagComparator();
	/**
	 * Keeps only tags with search access, in comparator order; ids repeated in assignedTags appear
	 * more than once.
	 */
	public void update(Collection<Integer> assignedTags){
		List<InformationTag> tags = new ArrayList<InformationTag>();
		for(int tagId : assignedTags){
			InformationTag tag = ProgramModesManager.getTag(tagId);
				// Like InformationTag's list helpers, an id that getTag does not resolve is
				// skipped.
				if(tag != null && tag.isSearchAccess())
					tags.add(tag);
		}
		Collections.sort(tags, comparator);
		
		update(tags);
	}
	
	/**
	 * Pairs each tag with its list icon and its details icon, the two drawables that CheckBoxRow
	 * takes.
	 */
	private void openDialog(final List<InformationTag> tags){
		List<Pair<InformationTag, Pair<Drawable, Drawable>>> list = new ArrayList<Pair<InformationTag,Pair<Drawable,Drawable>>>();
		
		for(InformationTag tag : tags)
			list.add(new Pair<InformationTag,Pair<Drawable,Drawable>>(tag, new Pair<Drawable, Drawable>(placeTypesManager.getTagDrawable(tag.getId()),placeTypesManager.getTagDetailsDrawable(tag.getId()))));
		
		tagDialog.update(list, placesPreferences, new Action() {
			
			@Override
			public void doIt() {
				// Redraws with the same tag list, while the selection itself is read again from
				// placesPreferences.
				update(tags);
			}
		});
		// The dialog is shown after update so that its rows and control actions are already in
		// place.
		tagDialog.show();
	}
}
