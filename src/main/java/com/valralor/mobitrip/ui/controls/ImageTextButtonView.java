/*
 * Lays out an icon at the left with a line of text to its right, centred vertically, inside
 * five-pixel padding. It only builds the two views; callers fill in the image and text through the
 * getters.
 */
package com.valralor.mobitrip.ui.controls;

import android.content.Context;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valralor.mobitrip.UniqueViewIdGenerator;

public class ImageTextButtonView extends RelativeLayout {

	private ImageView imageView;
	private TextView textView;

	public ImageTextButtonView(Context context){
		super(context);
		this.setPadding(5, 5, 5, 5);
		init(context);
	}

	private void init(Context context){
		RelativeLayout.LayoutParams imageViewParam = new RelativeLayout.LayoutParams(
				-2, -2);
		imageViewParam.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		imageView = new ImageView(context);
		// The id is needed so that the text view's RIGHT_OF rule can refer to the image.
		imageView.setId(UniqueViewIdGenerator.getId());
		// The extra right padding spaces the text away from the icon.
		imageView.setPadding(5, 5, 15, 5);
		this.addView(imageView, imageViewParam);

		RelativeLayout.LayoutParams textViewParam = new RelativeLayout.LayoutParams(
				-2, -2);
		textViewParam.addRule(RelativeLayout.RIGHT_OF, imageView.getId());
		textViewParam.addRule(RelativeLayout.CENTER_VERTICAL);
		textView = new TextView(context);
		this.addView( 
				textView, textViewParam);
	}

	public ImageView getImageView(){
		return imageView;
	}

	public TextView getTextView(){
		return textView;
	}
}
