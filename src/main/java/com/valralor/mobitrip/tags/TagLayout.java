/*
 * Horizontal strip of clickable tag icons. addTag puts a drawable into an ImageView and binds a
 * click action to it, and addImage either reuses the ImageView at an existing index or appends a
 * new one. New images go into the last inner row. When a fixed display width is given, a new row
 * starts once the image count is a multiple of the row size. The images and layouts lists are only
 * ever appended to, and clear only blanks drawables and listeners, so existing indexes stay
 * reusable.
 */
package com.valralor.mobitrip.tags;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.valralor.mobitrip.ui.UiUtils;
import com.valralor.mobitrip.utils.ActionSingle;

import java.util.ArrayList;
import java.util.List;

public class TagLayout extends LinearLayout {

  private static final int ICON_BORDER_WIDTH = 400;
  private static final int LONG_LIST = 6;
  private static final int SHORT_LSIT = 4;
  
  private int dispalyWidht;
  private List<ImageView> images = new ArrayList<ImageView>();
  

  public TagLayout(int dispalyWidht, Context context) {
    super(context);
    this.dispalyWidht = dispalyWidht;
    setOrientation(HORIZONTAL);
    creatLayout();
  }

  public TagLayout(Context context) {
    // FILL_PARENT as the width turns off row splitting, so every image goes into the single first
    // row.
    this(LinearLayout.LayoutParams.FILL_PARENT, context);
  }

  /** This list is filled with all layouts containing list of images */
  private List<LinearLayout> layouts = new ArrayList<LinearLayout>();

  private void creatLayout() {
    LinearLayout layout = new LinearLayout(getContext());
    layout.setLayoutParams(UiUtils.getParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
    if (dispalyWidht != LinearLayout.LayoutParams.FILL_PARENT) {
      layout.setGravity(Gravity.CENTER_HORIZONTAL);
    }
    layouts.add(layout);
    addView(layout);
  }

  private ViewGroup getLayout() {
    if (dispalyWidht != LinearLayout.LayoutParams.FILL_PARENT) { // tag layout
      // Row size is 4 when the width is below 400 and 6 otherwise. For example, with width 300 and
      // 4 images already added, the fifth image gets a new row.
      int lsize = dispalyWidht < ICON_BORDER_WIDTH ? SHORT_LSIT : LONG_LIST;
      if (images.size() % lsize == 0 && images.size() > 0) {
        creatLayout();
      }
    }
    return layouts.get(layouts.size()-1);
  }

  /**
   * 
   * @return index of the tag image in list of images. Return -1 if tag can't be added
   *         to list (tag not valid).
   */
  public int addTag(Drawable dr, Drawable armedDrawable, final InformationTag tag, int index) {
    return addTag(dr, armedDrawable, tag, index, new TagAction(tag, armedDrawable, getContext()));
  }

  public int addTag(Drawable dr, Drawable armedDrawable, final InformationTag tag, int index, final ActionSingle<View> action) {
    if (dr == null || tag == null) {
      return -1;
    }
    index = addImage(dr, index);
    ImageView view = images.get(index);
    view.setOnClickListener(new OnClickListener() {
      
      @Override
      public void onClick(View view) {
        if (action != null) {
          action.doIt(view);
        }
      }
    });
    return index;
  }

    
  public int addImage(Drawable dr, int index) {
    if (dr == null ) {
      return -1;
    }
    ImageView view; 
    // Any index beyond the last image appends a new view, and the returned index is its actual
    // position, which may differ from the one requested.
    if (index > images.size()-1) {
      view = new ImageView(getContext());
      view.setPadding(4, 4, 4, 4);
      getLayout().addView(view);
      images.add(view);
      index = images.size()-1;
    } else {
      view = images.get(index);
    }
    view.setImageDrawable(dr);
    return index;
  }
  
  public void clear() {
    for (ImageView view : images) {
      view.setImageDrawable(null);
      view.setOnClickListener(null);
    }
  }

}
