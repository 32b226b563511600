/*
 * Header row with an icon on the left, a button on the right and text between them, laid out with
 * RelativeLayout rules. init builds and places the three views once. update then sets the icon,
 * the text and both click actions, and it can be called again to refresh them.
 */
package com.valralor.mobitrip.tags;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valralor.mobitrip.R;
import com.valralor.mobitrip.ui.UiUtils;
import com.valralor.mobitrip.ui.controls.AdvancedImageButton;
import com.valralor.mobitrip.utils.Action;

public class TagView extends RelativeLayout {

  private ImageView imageView;

  private TextView textView;

  private AdvancedImageButton button;

  public TagView(boolean lightBackground, Context context) {
    super(context);
    init(lightBackground);
  }

  private void init(boolean lightBackground) {
    setLayoutParams(UiUtils.getParams(LayoutParams.WRAP_CONTENT, LayoutParams.FILL_PARENT));
    imageView = new ImageView(getContext());
    // Ids 1, 2 and 3 exist so that the text's RIGHT_OF and LEFT_OF rules can refer to the icon and
    // the button.
    imageView.setId(1);
    imageView.setPadding(2, 2, 2, 0);
    textView = new TextView(getContext());
    textView.setId(2);
    textView.setPadding(2, 2, 2, 0);
    // On a light background the text takes the platform's light-theme primary text color;
    // otherwise the TextView default is kept.
    if (lightBackground) {
      textView.setTextColor(getContext().getResources().getColor(
          android.R.color.primary_text_light_nodisable));
    }
    // The button carries hint title and hint text string resources along with its icon.
    button = new AdvancedImageButton(R.string.hint_places_list_title,
        R.string.hint_places_list, getContext());
    button.setImageResource(R.drawable.searchpointslist);
    button.setId(3);

    RelativeLayout.LayoutParams imParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
        LayoutParams.WRAP_CONTENT);
    imParams.addRule(ALIGN_PARENT_LEFT);
    addView(imageView, imParams);

    RelativeLayout.LayoutParams buttonParams = new RelativeLayout.LayoutParams(
        LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    buttonParams.addRule(ALIGN_PARENT_RIGHT);
    buttonParams.addRule(CENTER_VERTICAL);
    addView(button, buttonParams);

    
    RelativeLayout.LayoutParams textParams = new RelativeLayout.LayoutParams(
        LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    textParams.addRule(RelativeLayout.RIGHT_OF, imageView.getId());
    textParams.addRule(RelativeLayout.LEFT_OF, button.getId());
    addView(textView, textParams);

  }

  public void update(Drawable image, String tags, final Action imageAction,
      final Action buttonAction) {
    imageView.setImageDrawable(image);
    // A null imageAction still installs a listener, so taps on the icon are consumed but do
    // nothing.
    imageView.setOnClickListener(new OnClickListener() {

      @Override
      public void onClick(View v) {
        if (imageAction != null) {
          imageAction.doIt();
        }
      }
    });

    textView.setText(tags);
    button.setOnClick(buttonAction);
  }

}
