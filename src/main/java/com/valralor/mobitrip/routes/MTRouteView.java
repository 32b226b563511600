/*
 * Shows one route as a list element: a top row with icon, bold title and a replaceable right
 * panel, the description below, and a bottom row with a "continue" button and the route's tags.
 * init builds the views once in the constructor; update fills them from a route and stores two
 * callbacks. A click on the whole view runs action, the button runs activateAction, and the button
 * is hidden when activateAction is null, so the same view can be reused for different routes.
 */
package com.valralor.mobitrip.routes;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valralor.mobitrip.R;
import com.valralor.mobitrip.UniqueViewIdGenerator;
import com.valralor.mobitrip.images.IconsManager;
import com.valralor.mobitrip.tags.InformationTag;
import com.valralor.mobitrip.tags.TagLayout;
import com.valralor.mobitrip.ui.UiUtils;
import com.valralor.mobitrip.ui.controls.AdvancedImageButton;
import com.valralor.mobitrip.utils.Action;

import java.util.List;

/***
 * Simple element to view route
 * 
 *
 */
public class MTRouteView extends LinearLayout {

	private TextView title;
	private TextView description;


	/**
	 * Both actions are null until update sets them; clicks while null do nothing.
	 */
	private Action action;
	private Action activateAction;

	private ImageView imageView;

	/**
	 * Third child of the top row, after icon and title; its content is set only through
	 * insertIntoRightPanel.
	 */
	private ViewGroup rightConteiner;

	private View buttonView;

	private TagLayout tagLayout;

	private Context context;


	public MTRouteView(Context context){
		super(context);
		this.context = context;
		init();
	}




	private void init(){
		LinearLayout topLayout = new LinearLayout(context);
		this.imageView = new ImageView(this.context);		
		this.imageView.setPadding(4, 4, 8, 4);	
		this.title = UiUtils.getBaseTextView(false,context);
		this.title.setTextSize(15);
		this.title.setTypeface(Typeface.DEFAULT_BOLD);
		topLayout.addView(this.imageView);
		topLayout.addView(this.title);
		this.rightConteiner = new LinearLayout(context);
		topLayout.addView(this.rightConteiner);

		this.description = UiUtils.getBaseTextView(false,context);
		this.description.setTextSize(12);
		this.description.setPadding(8, 2, 0, 0);		

		LinearLayout bottomLayout = new LinearLayout(context);
		bottomLayout.setGravity(Gravity.RIGHT);
		this.tagLayout = new TagLayout(context);
		// Kept in a field so update can show or hide the whole button row, text included.
		this.buttonView = getButtonView();
		bottomLayout.addView(this.buttonView);
		bottomLayout.addView(this.tagLayout);

		this.setOrientation(VERTICAL);
		this.addView(topLayout);
		this.addView(this.description);		
		this.addView(bottomLayout);
		// The listener reads the action field at click time, so a later update changes the
		// behavior without registering a new listener.
		this.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				if (action != null){
					action.doIt();
				}			
			}

		});

	}

	private View getButtonView(){
		AdvancedImageButton button = new AdvancedImageButton(context.getResources().getDrawable(R.drawable.routetrack),context,true);	
		button.setOnClick(new Action(){

			@Override
			public void doIt() {
				if (activateAction != null){
					activateAction.doIt();
				}	
			}

		});
		TextView textView = new TextView(context);
		textView.setPadding(0, 0, 4, 0);
		// The default size is read before setTextAppearance and then reapplied in pixels, so the
		// dialog-title appearance changes the style but not the text size.
		float textSize = textView.getTextSize();
		textView.setEllipsize(TextUtils.TruncateAt.END);
		textView.setTextAppearance(context, android.R.style.TextAppearance_DialogWindowTitle);
		textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
		textView.setText(context.getString(R.string.routes_continue));
		textView.setGravity(Gravity.RIGHT);
		
		LinearLayout rightButtonLayout = new LinearLayout(context);
		// The row gets a unique id from the generator rather than a fixed one, so several route
		// views can exist together.
		rightButtonLayout.setId(UniqueViewIdGenerator.getId());
		rightButtonLayout.addView(textView);
		rightButtonLayout.addView(button);
		
		return rightButtonLayout;
	}




	/***
	 * Inserts control into right panel
	 * @param controlToInsert
	 */
	public void insertIntoRightPanel(View controlToInsert){
		// rightConteiner is created in init(), so its content is replaced here.
		rightConteiner.removeAllViews();
		rightConteiner.addView(controlToInsert);
	}
	

	public void update(
			MTRoute route, 
			Action action, Action activateAction){
		
		// A null route leaves the displayed data and the previous actions unchanged.
		if (route==null){
			return;
		}
		this.action = action;
		this.activateAction = activateAction;
		
		
		this.buttonView.setVisibility((activateAction != null)?VISIBLE:GONE);
		this.title.setText(route.getTitle());

		
		
		this.description.setText(route.getCharacteristics(this.context));
		
		IconsManager imgManager = IconsManager.getInstance(this.context);		
		this.imageView.setImageDrawable(imgManager.getRouteMainDrawable(route)); 
		// Cleared first so repeated updates of a reused view do not add tags on top of the
		// previous route's.
		this.tagLayout.clear();
		
		List<InformationTag> tags = InformationTag.getOnListTags(route.getTagsId());
		IconsManager iconsManager = IconsManager.getInstance(context);
		
		// Each tag gets its list position, 0, 1, 2 and so on in the order getOnListTags returns
		// them.
		int pos = 0;
		for(InformationTag iTag:tags){
			this.tagLayout.addTag(
					iconsManager.getTagDrawable(iTag.getId()),
					iconsManager.getTagDetailsDrawable(iTag.getId()),
					iTag,pos++);
		}
		
	}


}
