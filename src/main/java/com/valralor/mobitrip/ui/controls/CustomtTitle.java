/*
 * Title bar widget that inflates a fixed layout into itself and exposes its icon and title text,
 * an optional description, and three containers that callers can fill: a row beside the title, a
 * space to the right of the description, and a vertical area below everything. The description
 * text and its container start hidden and appear only when content is supplied. A light-background
 * variant switches both texts to dark and the background to white.
 */
package com.valralor.mobitrip.ui.controls;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valralor.mobitrip.R;
import com.valralor.mobitrip.UniqueViewIdGenerator;

public class CustomtTitle extends RelativeLayout {

    private ImageView imageView;
    private TextView textView;
    private LinearLayout mainLayout;
    private LinearLayout containerLayout;
    private LinearLayout descriptionRightContainer;
    private TextView description;
    private LinearLayout belowContainer;

    /**
     * The default form keeps the colors of the inflated layout.
     */
    public CustomtTitle(Context context) {
        this(false, context);
    }

    public CustomtTitle(boolean lightBackground, Context context) {
        super(context);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflating with this view as root attaches the layout's children directly to this
        // RelativeLayout, and the lookups below find them through the returned view.
        View inerView = inflater.inflate(R.layout.customtitle,this);
        imageView = (ImageView)inerView.findViewById(R.id.icon);
        textView = (TextView)inerView.findViewById(R.id.alertTitle);

        mainLayout = (LinearLayout)inerView.findViewById(R.id.mainLayout);
        containerLayout = (LinearLayout)inerView.findViewById(R.id.title_right_container);
        descriptionRightContainer = (LinearLayout)inerView.findViewById(R.id.description_right_container);
        descriptionRightContainer.setVisibility(GONE);
        description = (TextView)inerView.findViewById(R.id.description);        
        description.setVisibility(GONE);
        // Created in code and appended to the end of mainLayout, so views given to addToBelowLine
        // stack vertically under the inflated content.
        belowContainer = new LinearLayout(context);
        belowContainer.setOrientation(LinearLayout.VERTICAL);
        mainLayout.addView(belowContainer);
        
        setId(UniqueViewIdGenerator.getId());
        // Only the light variant changes colors; otherwise the inflated layout's colors remain.
        if (lightBackground) {
            textView.setTextColor(context.getResources().getColor(android.R.color.primary_text_light_nodisable));
            description.setTextColor(context.getResources().getColor(android.R.color.primary_text_light_nodisable));
            setBackgroundColor(Color.WHITE);
        }
    }
    
    public ImageView getImageView() {
        return imageView;
    }
    
    public TextView getTextView() {
        return textView;
    }
    
    public void addToTitleLine(View view) {
        containerLayout.addView(view);
    }
    
    public void addToTitleLine(View view, RelativeLayout.LayoutParams params) {
        containerLayout.addView(view, params);
    }
    
    /**
     * Empties the three containers but keeps the icon, the title and the description text. It also
     * leaves the description container visible if it was shown.
     */
    public void clearAllContainers() {
        belowContainer.removeAllViews();
        containerLayout.removeAllViews();
        descriptionRightContainer.removeAllViews();
    
    }
    
    public void addToBelowLine(View view) {
        belowContainer.addView(view);
    }

    /**
     * Each non-null call appends another view instead of replacing the previous one.
     */
    public void addToDescriptionContainer(View view) {
        // A null view hides the container and is not added.
        descriptionRightContainer.setVisibility(view != null ? VISIBLE : GONE);
        if (view != null) {
            descriptionRightContainer.addView(view);
        }
    }
    /**
     * A non-null text shows the description and null hides it.
     */
    public final void setDescription(CharSequence text) {
        description.setVisibility(text != null ? VISIBLE : GONE);
        description.setText(text);
    }

    /**
     * Takes the size in the unit that TextView.setTextSize(float) uses, scaled pixels.
     */
    public void setDescriptionSize(float size) {
        description.setTextSize(size);
    }
    
    public final void setText(CharSequence text) {
        textView.setText(text);
    }

    public final void setText(int resid) {
        textView.setText(resid);
    }
    
    public void setImageResource(int resId) {
        imageView.setImageResource(resId);
    }
    
    public void setImageDrawable(Drawable drawable) {
        imageView.setImageDrawable(drawable);
    }
}
