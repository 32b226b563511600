/*
 * Builds a clickable row with a main icon on the left, a text column of title, description and a
 * wrapping grid of small icons, and an optional right-hand panel. A touch highlights the row and
 * its text, restores them when the touch ends, and runs the Action only on release. The
 * constructor needs a fixed order: the right panel is created first, init then builds every child
 * view, and only after that do the setters fill them. insertIntoRightPanel sets maxIcons, which
 * setSmallIcons reads when it places new icons. orginalTextColor is shared between the color
 * setters and the touch listener, which restores it.
 */
package com.valralor.mobitrip.ui.controls;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valralor.mobitrip.UniqueViewIdGenerator;
import com.valralor.mobitrip.ui.UiUtils;
import com.valralor.mobitrip.utils.Action;

import java.util.ArrayList;
import java.util.List;

public class UIActionView extends RelativeLayout {
	/**
	 * Icons per row for setSmallIcons; insertIntoRightPanel copies one of these three values into
	 * maxIcons, depending on screen size and whether the right panel holds a view.
	 */
	public static final int MAX_ICONS_LONG = 8;
	public static final int MAX_ICONS_SHORT = 6;
	public static final int NO_LIMITS = 80;
	private boolean lightBackground;
	/**
	 * Color given back to both title and description when a touch ends; setTextColor and both
	 * text-appearance setters replace it, so the last of those calls wins.
	 */
	private int orginalTextColor;
	private Drawable background;
	
	private TextView name;
	private TextView description;
	private ImageView imageView;
	private Action action;
	
	private RelativeLayout rightPanel;
	/**
	 * Small-icon views in creation order; setSmallIcons reuses them and only appends, so index i-1
	 * is always the left neighbour a new icon is placed against.
	 */
	private List<ImageView> imagesList;
	private RelativeLayout smallImages;
	/**
	 * Read only when new icon views are created, so a later change to the right panel doesn't move
	 * icons already placed.
	 */
	private int maxIcons = MAX_ICONS_LONG;
	
	public UIActionView(Drawable mainIcon, List<Drawable> smallIcons,
			String title, String desc, Action action, final boolean lightBackground,Drawable background, View rightPanel, Context context) {
		super(context);
		this.background = background;
		this.lightBackground = lightBackground;
		this.action = action;
		// Created before init, because init adds it to the layout and anchors the text column
		// LEFT_OF its id.
		this.rightPanel = new  RelativeLayout(context);
		this.rightPanel.setId(UniqueViewIdGenerator.getId());
		List<Drawable> smallIcons1 ;
		// Copied so later changes to the caller's list don't reach this view; a null list becomes
		// an empty one.
		if(smallIcons != null){
			smallIcons1 = new ArrayList<Drawable>(smallIcons);
		}else{
			smallIcons1 = new ArrayList<Drawable>();			
		}
		// init must run before the setters below, which use the views and lists it creates;
		// insertIntoRightPanel also has to set maxIcons before setSmallIcons reads it.
		init(context);		
		insertIntoRightPanel(rightPanel);		
		setIcon(mainIcon);
		setTitle(title);
		setDesc(desc);
		setSmallIcons(smallIcons1);
		
		// Without an action the row isn't clickable, and the touch listener also declines every
		// event.
		if(action == null){
			setClickable(false);
		}
		invalidate();
		
		
		// Runs after init, so white also becomes orginalTextColor, the color a touch release
		// restores.
		if(!lightBackground){
			setTextColor(Color.WHITE);
		}
		
	}
	
	public UIActionView(Drawable mainIcon, List<Drawable> smallIcons,
			String title, String desc, Action action, final boolean lightBackground, Drawable background, Context context) {
		this(mainIcon, smallIcons, title, desc, action, lightBackground, background, null, context);
	}
	
	/**
	 * Also records the appearance's default color as the one restored after a touch.
	 */
	public void setTitleTextAppearance(int resid){
		name.setTextAppearance(getContext(),resid);
		this.orginalTextColor = name.getTextColors().getDefaultColor();
	}
	
	public void setDescTextAppearance(int resid){
		description.setTextAppearance(getContext(),resid);
		this.orginalTextColor = description.getTextColors().getDefaultColor();
	}
		
		
	public void setTextColor(int color){
		name.setTextColor(color);
		description.setTextColor(color);	
		orginalTextColor = color;
	}


	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		// Skips the icon while it doesn't exist yet; a disabled row shows it at alpha 100 out of
		// 255.
		if (imageView!=null) {
			imageView.setEnabled(enabled);
			imageView.setAlpha((enabled?255:100));
		}
	}

	public void setIcon(Drawable icon){
		imageView.setImageDrawable(icon);
		// INVISIBLE keeps the icon's space so the text column stays put, unlike GONE used for the
		// texts.
		imageView.setVisibility((icon == null)?INVISIBLE:VISIBLE);
	}
	
	public void setTitle(String title){	
		name.setText(title);
		name.setVisibility((title == null)?GONE:VISIBLE);
	}
	
	/**
	 * Only the title is resized; the description keeps its size.
	 */
	public void setTextSize(int size){
		name.setTextSize(size);
	}
	
	public void setTextSize(int unit, float size){
		name.setTextSize(unit, size);
	}
	
	public void setDesc(String desc){
		description.setText(desc);
		description.setVisibility((desc == null)?GONE:VISIBLE);
		
	}
	
	public void setAction(Action action){
		this.action = action;
	}
		
	public Action getAction(){
		return this.action;
	}
	
	/**
	 * Runs the same action as a touch release, without the highlight.
	 */
	public void executeAction(){
		if(action!=null)
			action.doIt();
	}
	
	public void insertIntoRightPanel(View view){
		// Clearing first keeps at most one child, which getRightPanel returns as child 0, or null
		// when the panel is empty.
		rightPanel.removeAllViews();
		if(view != null){
			// Fewer icons fit per row beside a panel: 8 on extra-large screens and 6 otherwise,
			// against 80 and 8 when there is no panel.
			maxIcons  = UiUtils.isXLarge()?MAX_ICONS_LONG:MAX_ICONS_SHORT;
			rightPanel.setVisibility(VISIBLE);
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
			rightPanel.addView(view,params);
		}else{
			maxIcons  = UiUtils.isXLarge()?NO_LIMITS:MAX_ICONS_LONG;
			rightPanel.setVisibility(GONE);
		}
		
		requestLayout();
	}
	
	public View getRightPanel(){
		return rightPanel.getChildAt(0);
	}
	
	public void setSmallIcons(List<Drawable> smallIcons){
		// Null or empty input blanks every existing icon view but leaves it in the layout.
		if(smallIcons == null || smallIcons.size() == 0){
			for( ImageView view: imagesList){
				view.setImageDrawable(null);
			}
		}else{
			// The first pass reuses existing views and blanks those past the new list's end; the
			// second pass continues from the same i and creates views only for icons beyond the
			// existing count.
			int i = 0;
			for( i = 0; i < imagesList.size(); i++){
				if(smallIcons.size() > i){
					imagesList.get(i).setImageDrawable(smallIcons.get(i));
				}else{
					imagesList.get(i).setImageDrawable(null);
				}			
			}
			for( ; i < smallIcons.size(); i++){
				ImageView image = new ImageView(getContext());
				image.setId(UniqueViewIdGenerator.getId());
				image.setImageDrawable(smallIcons.get(i));
				image.setPadding(1, 1, 1, 1);
				RelativeLayout.LayoutParams paramsImageView = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
				paramsImageView.addRule(RelativeLayout.BELOW, description.getId());
				// Placement by index: 0 starts at the left, 1 to maxIcons-1 follow to the right,
				// maxIcons starts a second row under icon 0, and every later icon continues that
				// row. With maxIcons 6 and 8 icons, 0 to 5 form row one and 6 and 7 form row two.
				if(i==0)
					paramsImageView.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
				else if(i < maxIcons)
					paramsImageView.addRule(RelativeLayout.RIGHT_OF, imagesList.get(i-1).getId());
				else if (i == maxIcons){
					paramsImageView.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
					paramsImageView.addRule(RelativeLayout.BELOW, imagesList.get(0).getId());
				}else{
					paramsImageView.addRule(RelativeLayout.BELOW, imagesList.get(0).getId());
					paramsImageView.addRule(RelativeLayout.RIGHT_OF, imagesList.get(i-1).getId());
				}			
				smallImages.addView(image, paramsImageView);
				imagesList.add(image);			
			}
		}
	}
	
	public void init(final Context context){
		// The caller's background is applied here and put back by the touch listener after each
		// touch.
		if(background != null)
			setBackgroundDrawable(background);
		imagesList = new ArrayList<ImageView>();
		smallImages = new RelativeLayout(context);
		
		description = new TextView(context);
		description.setId(UniqueViewIdGenerator.getId());
		description.setClickable(false);
		description.setPadding(0,0,2,0);
		

		name = new TextView(context);
		name.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
		name.setId(UniqueViewIdGenerator.getId());
	
		// Light backgrounds use the platform's primary text color for light themes; dark ones get
		// white later, from the constructor.
		if(lightBackground){
			description.setTextColor(getContext().getResources().getColor(android.R.color.primary_text_light_nodisable));
			name.setTextColor(getContext().getResources().getColor(android.R.color.primary_text_light_nodisable));
		}
				
		imageView = new ImageView(context);
		imageView.setId(UniqueViewIdGenerator.getId());
		description.setClickable(false);

		// Captured after the light-background color is set, so a touch release restores that
		// color.
		orginalTextColor = description.getTextColors().getDefaultColor();
		setClickable(true);
		imageView.setPadding(5,5,5,5);
		setId(UniqueViewIdGenerator.getId());
		RelativeLayout.LayoutParams paramsImageView = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
		paramsImageView.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		paramsImageView.addRule(RelativeLayout.CENTER_VERTICAL);
		addView(imageView, paramsImageView);
	
		RelativeLayout layout = new RelativeLayout(context);
		
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		params.addRule(RelativeLayout.CENTER_VERTICAL,imageView.getId());
		// Hidden until insertIntoRightPanel gives it a view.
		rightPanel.setVisibility(GONE);
		layout.addView(rightPanel,params);
		
		LinearLayout textLayout = new LinearLayout(context);
		textLayout.setOrientation(LinearLayout.VERTICAL);
		textLayout.setGravity(Gravity.LEFT);
		textLayout.addView(name);
		textLayout.addView(description);
		textLayout.addView(smallImages);	
		RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(android.widget.RelativeLayout.LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		// Keeps the text column from running under the right panel.
		params1.addRule(RelativeLayout.LEFT_OF, rightPanel.getId());
		params1.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		params1.addRule(RelativeLayout.CENTER_VERTICAL);
		layout.addView(textLayout,params1);	
		
		RelativeLayout.LayoutParams paramsName = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
		paramsName.addRule(RelativeLayout.RIGHT_OF, imageView.getId());
		paramsName.addRule(RelativeLayout.CENTER_VERTICAL);
		addView(layout,paramsName);	
		// Returning false when the row is disabled or has no action leaves the event unhandled by
		// this listener.
		setOnTouchListener(new OnTouchListener(){
			@Override
			public boolean onTouch(View v, MotionEvent event){
				if(!isEnabled() || action == null){
					return false;
				}
				// Consuming ACTION_DOWN is what lets this listener receive the later UP or CANCEL.
				if(event.getAction() == MotionEvent.ACTION_DOWN){					
					v.setBackgroundDrawable(getContext().getResources().getDrawable(android.R.drawable.list_selector_background));
					description.setTextColor(getContext().getResources().getColor(android.R.color.primary_text_light_nodisable));
					name.setTextColor(getContext().getResources().getColor(android.R.color.primary_text_light_nodisable));	
					return true;
				}else if(event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL || event.getAction() == MotionEvent.ACTION_OUTSIDE){
					//reverse colors
					if(background == null){
						// Restores the constructor's background, or transparent when none was
						// given.
						v.setBackgroundColor(Color.TRANSPARENT);
					}else{
						v.setBackgroundDrawable(background);
					}
					description.setTextColor(ColorStateList.valueOf(orginalTextColor));
					name.setTextColor(ColorStateList.valueOf(orginalTextColor));
					// Only a real release runs the action; CANCEL and OUTSIDE just restore the
					// look.
					if(event.getAction() == MotionEvent.ACTION_UP){
						action.doIt();
					}
					return true;
				}				
				return false;
			}
		});			
	}
	
	
}
