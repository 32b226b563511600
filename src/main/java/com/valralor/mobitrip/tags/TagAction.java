/*
 * Click action that shows an info hint for a tag through HintManager, using the tag's id, title,
 * description and picture plus the drawable and context given at construction.
 */
package com.valralor.mobitrip.tags;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.valralor.mobitrip.hint.HintManager;
import com.valralor.mobitrip.utils.ActionSingle;

public class TagAction extends ActionSingle<View> {
  
  private InformationTag tag;
  private Drawable drawable;
  private Context context;
  
  public TagAction (InformationTag tag, Drawable drawable, Context context) {
    this.tag = tag;
    this.drawable = drawable;
    this.context = context;
  }

  @Override
  public void doIt(View view) {
    // A null tag makes the click do nothing.
    if (tag != null) {
      HintManager.dispayInfoHint(tag.getId(), view, drawable, tag.getTitle(), tag.getDescription(), tag.getPicture(), true, context);
    }
  }
  
}
