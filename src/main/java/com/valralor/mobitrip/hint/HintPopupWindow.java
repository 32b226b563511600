package com.valralor.mobitrip.hint;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.valralor.mobitrip.R;
import com.valralor.mobitrip.UniqueViewIdGenerator;
import com.valralor.mobitrip.preferences.MobiTripContext;
import com.valralor.mobitrip.ui.UiUtils;
import com.valralor.mobitrip.utils.Action;
import com.valralor.mobitrip.utils.AppUtils;

/**
 * Balloon-shaped hint popup with an icon and title row, a scrolling snippet with an optional
 * picture, and, when requested, a config button and a "don't show more" button.
 */
public class HintPopupWindow extends BetterPopupWindow {

    /**
     * Different kinds of balloon.
     * 
     */
    public enum HintBalloonType {
        /**
         * Centered balloon, tip of balloon points up.
         */
        CENTER_UP(R.drawable.balloon_center_up),
        /**
         * Balloon at the left, tip of balloon points up.
         */
        LEFT_UP(R.drawable.balloon_left_up),
        /**
         * Balloon at the right, tip of balloon points up.
         */
        RIGHT_UP(R.drawable.balloon_right_up),
        /**
         * Centered balloon at the bottom, tip of balloon points down.
         */
        DOWN(R.drawable.balloon_center_down),
        /**
         * Balloon at the lower left, tip of balloon points down.
         */
        LEFT_DOWN(R.drawable.balloon_left_down),
        /**
         * Balloon at the lower right, tip of balloon points down.
         */
        RIGHT_DOWN(R.drawable.balloon_right_down),
        /**
         * Frame balloon, shown centered.
         */
        CENTER(R.drawable.balloon_center),
        /**
         * Balloon shown at the top.
         */
        MAIN_TOP(R.drawable.balloon_center_up);

        private int drawableId;

        private HintBalloonType(int drawableId) {
            this.drawableId = drawableId;
        }

        /**
         * Resource id of balloon's background.
         */
        public int getDrawableId() {
            return drawableId;
        }
    }

    private Long showTime = null;
    private LinearLayout mainLayout;
    private LinearLayout layout;
    private boolean noMore = false;
    private ImageView imageView;
    private ImageView pictureView;
    private Button noMoreCheckBox;
    private TextView title;
    private TextView snippet;
    private ImageButton configButton;

    private MobiTripContext mobiTripContext;

    public HintPopupWindow(Context context) {
        // Plain popup: centered frame balloon, no bottom buttons and no MobiTripContext, so the
        // config button can never open its dialog.
        this(HintBalloonType.CENTER, false, null, context);
        setPadding(10, 10, 10, 10);
    }
    
    public HintPopupWindow(HintBalloonType type, MobiTripContext mobiTripContext, Context context) {
        this(type, true, mobiTripContext, context);
    }

    /**
     * 
     * @param type
     *            type of balloon cloud.
     * @param showNoMoreCheckBox
     *            if true button "don't show more hints" is displayed.
     */
    public HintPopupWindow(final HintBalloonType type, boolean showNoMoreCheckBox, final MobiTripContext mobiTripContext, final Context context) {
        // The super call must come first, and mainLayout must exist before any setPadding call,
        // since setPadding writes straight to mainLayout.
        super(context);
        this.mobiTripContext = mobiTripContext;

        mainLayout = new LinearLayout(context);
        mainLayout.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        layout = new LinearLayout(context);
        // The background is cleared before the balloon resource is set, so no default background
        // remains behind the balloon shape.
        layout.setBackgroundDrawable(null);
        layout.setBackgroundResource(type.getDrawableId());
        layout.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        layout.setOrientation(LinearLayout.VERTICAL);

        imageView = new ImageView(context);
        imageView.setImageResource(R.drawable.mobikhint);
        imageView.setPadding(0, 0, 6, 0);

        title = new TextView(context);
        title.setId(UniqueViewIdGenerator.getId());
        title.setTextColor(context.getResources().getColor(android.R.color.primary_text_light));
        title.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));

        snippet = new TextView(context);
        snippet.setId(UniqueViewIdGenerator.getId());
        snippet.setPadding(4, 0, 4, 4);
        snippet.setTextColor(context.getResources().getColor(android.R.color.primary_text_light));

        pictureView = new ImageView(context);
        pictureView.setPadding(2, 4, 2, 2);

        noMoreCheckBox = new Button(context);
        noMoreCheckBox.setText(context.getText(R.string.hint_show_no_more) + "  ");
        noMoreCheckBox.setTextColor(context.getResources().getColor(android.R.color.primary_text_light));
        noMoreCheckBox.setId(UniqueViewIdGenerator.getId());
        Drawable drawable = context.getResources().getDrawable(R.drawable.hincancel);
        // Compound drawables take no size from the drawable itself; without explicit bounds the
        // icon would not be drawn, so it is fixed at 16x16.
        drawable.setBounds(new Rect(0, 0, 16, 16));
        noMoreCheckBox.setCompoundDrawables(drawable, null, null, null);
        // Negative vertical padding pulls the text toward the button edges so the button stays low
        // inside the balloon.
        noMoreCheckBox.setPadding(8, -2, 2, -2);
        noMoreCheckBox.setBackgroundDrawable(null);
        noMoreCheckBox.setBackgroundResource(R.drawable.hint_center);
        
        noMoreCheckBox.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag is set before dismiss() so dismiss handling that calls
                // isNoMoreChecked() already sees true.
                noMore = true;
                dismiss();
            }
        });
        
        configButton = new ImageButton(context);
        configButton.setId(UniqueViewIdGenerator.getId());
        configButton.setBackgroundDrawable(null);
        configButton.setBackgroundResource(R.drawable.hint_center);
        configButton.setImageResource(R.drawable.hintmode);
        configButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only popups built with a MobiTripContext can change the hint mode; otherwise a
                // click does nothing.
                if (mobiTripContext != null) {
                    UiUtils.showEnumDialog(2, new Action() {
                        @Override
                        public void doIt() {
                            // After the dialog's action runs, the popup closes unless hints are
                            // still set to SHOW, because the user has just switched hints off.
                            if (mobiTripContext.getHintTypes() != HintTypes.SHOW) {
                                dismiss();
                            }
                        }
                    }, mobiTripContext, context.getString(R.string.program_switch_configuration_description), context);
                }
            }
        });

        // Create layouts
        LinearLayout titlelayout = new LinearLayout(context);
        titlelayout.setGravity(Gravity.CENTER_VERTICAL);
        titlelayout.setOrientation(LinearLayout.HORIZONTAL);
        titlelayout.addView(imageView);
        titlelayout.addView(title);
        layout.addView(titlelayout);

        LinearLayout textLayout = new LinearLayout(context);
        textLayout.setOrientation(LinearLayout.VERTICAL);
        textLayout.addView(snippet);
        textLayout.addView(pictureView);

        // The scroll view holds only the snippet and picture, so long text scrolls while the title
        // row and buttons stay fixed.
        ScrollView scrollView = new ScrollView(context);
        scrollView.addView(textLayout);
        layout.addView(scrollView);

        RelativeLayout subLayout = new RelativeLayout(context);
        // The bottom row is always added, even when empty, so the balloon layout looks the same
        // whether or not the buttons exist.
        if (showNoMoreCheckBox) {
            RelativeLayout.LayoutParams configParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            configParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            subLayout.addView(configButton, configParams);
            
            RelativeLayout.LayoutParams noMoreParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            noMoreParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            subLayout.addView(noMoreCheckBox, noMoreParams);
        }
        layout.addView(subLayout);

        // Add layout to the base group
        mainLayout.addView(layout);

        // setContentView runs last, once the whole view tree is built.
        setContentView(mainLayout);
    }

    /**
     * 
     * @param showTime
     *            time, when shown.
     */
    public void setShowTime(Long showTime) {
        this.showTime = showTime;
    }

    /**
     * 
     * @return - time, when shown.
     */
    public Long getShowTime() {
        return showTime;
    }

    public void setPadding(int left, int top, int right, int bottom) {
        mainLayout.setPadding(left, top, right, bottom);
    }

    /**
     * QuickAction like showing of balloon.
     * 
     * @param anchor
     *            view to place the balloon correctly.
     * @param hintBalloonType
     *            defines the position and shape of balloon by pre-defined styles.
     */
    public void showLikeQuickAction(View anchor, HintBalloonType hintBalloonType) {
        // preShow() runs before any positioning so it works on a fully configured popup.
        preShow();

        // These pixel margins keep the balloon tip clear of the anchor: 10 vertically, 5
        // horizontally.
        int yPadding = 10;
        int xPadding = 5;
        setAnimationStyle(R.style.Animations_GrowFromBottom);

        int[] location = new int[2];
        int[] rootViewLocation = new int[2];
        anchor.getLocationOnScreen(location);
        anchor.getRootView().getLocationOnScreen(rootViewLocation);

        // Offsets are worked out relative to the root view, not the screen, so status bars and
        // window decor do not shift the popup. For example, with the anchor at screen y 200, the
        // root at y 50 and anchor height 40, the y offset is 200-50+20+10 = 180.
        if (hintBalloonType == HintBalloonType.RIGHT_UP) {
            // The right padding of half the anchor width moves the tip left to about the anchor's
            // horizontal centre. The y offset uses the anchor's height.
            setPadding(0, 0, anchor.getWidth() / 2, 0);
            showAtLocation(anchor, Gravity.RIGHT | Gravity.TOP, 0, location[1] - rootViewLocation[1] + anchor.getHeight() / 2 + yPadding);
        } else if (hintBalloonType == HintBalloonType.LEFT_UP) {
            setPadding(xPadding, 0, 0, 0);
            showAtLocation(anchor, Gravity.LEFT | Gravity.TOP, location[0] - rootViewLocation[0] + anchor.getWidth() / 2, location[1] - rootViewLocation[1] + anchor.getHeight() / 2 + yPadding);
        } else if (hintBalloonType == HintBalloonType.CENTER) {
            setPadding(xPadding, yPadding, xPadding, yPadding);
            showAtLocation(anchor, Gravity.CENTER, 0, 0);
        } else if (hintBalloonType == HintBalloonType.CENTER_UP) {
            setPadding(xPadding, yPadding, xPadding, yPadding);
            showAtLocation(anchor, Gravity.CENTER_HORIZONTAL | Gravity.TOP, 0, location[1] - rootViewLocation[1] + anchor.getHeight() / 2 + yPadding);
        } else if (hintBalloonType == HintBalloonType.LEFT_DOWN) {
            setPadding(xPadding, yPadding, xPadding, yPadding);
            // With BOTTOM or RIGHT gravity, offsets are measured inward from those edges, so half
            // the anchor size moves the balloon away from the corner.
            showAtLocation(anchor, Gravity.BOTTOM | Gravity.LEFT, anchor.getWidth() / 2, anchor.getHeight() / 2);
        } else if (hintBalloonType == HintBalloonType.RIGHT_DOWN) {
            setPadding(xPadding, yPadding, xPadding, yPadding);
            showAtLocation(anchor, Gravity.BOTTOM | Gravity.RIGHT, anchor.getWidth() / 2, anchor.getHeight() / 2);
        } else if (hintBalloonType == HintBalloonType.MAIN_TOP) {
            setPadding(xPadding, 0, xPadding, 0);
            // Negative y offset: the anchor's height plus its screen y. An anchor 60 px tall at
            // screen y 100 gives -160.
            showAtLocation(anchor, Gravity.TOP, 0, -1 * anchor.getHeight() - location[1]);
        } else if (hintBalloonType == HintBalloonType.DOWN) {
            setPadding(xPadding, 0, xPadding, 0);
            // Any type without a branch here, such as a null type, leaves the popup hidden.
            showAtLocation(anchor, Gravity.BOTTOM, 0, 0);
        }
    }

    /**
     * Updates content of the balloon.
     * 
     * @param title
     * @param snippet
     * @param fullLink
     *            if true, UiUtils.setFullLink is applied to the snippet.
     */
    public void update(String title, String snippet, boolean fullLink) {
        update(null, title, snippet, null, fullLink);
    }

    /**
     * Updates content of the balloon.
     * 
     * @param icon
     * @param title
     * @param snippet
     * @param fullLink
     *            if true, UiUtils.setFullLink is applied to the snippet.
     */
    public void update(Drawable icon, String title, String snippet, Drawable picture, boolean fullLink) {
        // A null argument hides its view (GONE) instead of leaving the old text, so one popup can
        // be reused for hints that lack a title or snippet.
        if (title != null) {
            this.title.setVisibility(View.VISIBLE);
            this.title.setText(title);
        } else {
            this.title.setVisibility(View.GONE);
        }

        if (snippet != null) {
            this.snippet.setVisibility(View.VISIBLE);
            // breakStringOnBackslashN runs before setFullLink, so links are applied to the final
            // text that is shown.
            this.snippet.setText(AppUtils.breakStringOnBackslashN(snippet));
            if (fullLink) {
                UiUtils.setFullLink(this.snippet);
            }
        } else {
            this.snippet.setVisibility(View.GONE);
        }

        // The icon and picture are always replaced; passing null removes the previous image and
        // collapses the view.
        imageView.setImageDrawable(icon);
        imageView.setVisibility(icon == null? View.GONE: View.VISIBLE);
        pictureView.setImageDrawable(picture);
        pictureView.setVisibility(picture == null? View.GONE: View.VISIBLE);
    }

    /**
     * Updates content of the balloon.
     * 
     * @param titleId
     * @param snippetId
     * @param fullLink
     *            if true, UiUtils.setFullLink is applied to the snippet.
     */
    public void update(Integer titleId, Integer snippetId, boolean fullLink, Context context) {
        // A null icon id means the header icon is hidden.
        update(null, titleId, snippetId, fullLink, context);
    }

    /**
     * Updates content of the balloon.
     * 
     * @param iconId
     *            icon's resource id.
     * @param titleId
     * @param snippetId
     * @param fullLink
     *            if true, UiUtils.setFullLink is applied to the snippet.
     */
    public void update(Integer iconId, Integer titleId, Integer snippetId, boolean fullLink, Context context) {
        String titleText = null;
        String snippetText = null;
        Drawable icon = null;
        // Each null resource id stays null so the drawable overload hides the matching view. These
        // overloads never set a picture.
        if (titleId != null) {
            titleText = context.getString(titleId);
        }
        if (snippetId != null) {
            snippetText = context.getString(snippetId);
        }
        if (iconId != null) {
            icon = context.getResources().getDrawable(iconId);
        }
        update(icon, titleText, snippetText, null, fullLink);
    }

    /**
     * Only affects the "don't show more" button; the config button keeps its visibility.
     */
    public void setButtonVisible(boolean visible) {
        noMoreCheckBox.setVisibility(visible? View.VISIBLE: View.GONE);
    }

    /**
     * 
     * @return true, if "don't show more hint"-button was checked.
     */
    public boolean isNoMoreChecked() {
        return noMore;
    }

}
