/*
 * Shows a horizontal row of action buttons in a PopupWindow next to an anchor view. addAction adds
 * a button per action: a tap runs the action and closes the popup, and a long press closes it and
 * shows help if the action has a title. show calls prepare, which dismisses and reconfigures the
 * window, then displays it as a drop-down, lifted when the anchor is near the bottom of the
 * screen. The window's content is this panel unless another view is passed to the constructor.
 */
package com.valralor.mobitrip.ui.panels;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.valralor.mobitrip.ui.UiUtils;
import com.valralor.mobitrip.ui.controls.AdvancedImageButton;
import com.valralor.mobitrip.utils.ActionDrawable;

public class PopupPanel extends LinearLayout {

    private PopupWindow popupWindow;
    /**
     * Display height, read once in the constructor and used to keep the popup on screen.
     */
    private int height;
    private int width;

    public PopupPanel(Context context) {
        this(null, context);
    }

    public PopupPanel(View includeContentView, Context context) {

        super(context);
        // When includeContentView is null, the window shows this panel itself; otherwise it shows
        // the given view, and buttons added here are not part of it.
        popupWindow = getPopupWindow(includeContentView, context);
        setOrientation(LinearLayout.HORIZONTAL);

        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        height = display.getHeight();
        width = display.getWidth();


    }

    /**
     * Adds a button whose image comes from action.getDrawable at the time it is added. A tap runs
     * the action and then dismisses the popup.
     */
    public void addAction(final ActionDrawable action) {
        AdvancedImageButton aib = new AdvancedImageButton(getContext());
        aib.setImageDrawable(action.getDrawable());
        aib.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                action.doIt();
                popupWindow.dismiss();
            }
        });

        aib.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // When the action has no title, the handler returns false and leaves the long
                // press unconsumed.
                boolean process = true;
                // Both ids show help with a title and hint text, a title alone shows help with
                // just the title, and in both cases the popup is dismissed first.
                if (action.getTitleId() != null && action.getHintId() != null)
                    {

                    dismiss();
                    UiUtils.showHelpMessage(PopupPanel.this, getContext(), action.getDrawable(),
                            action.getTitleId(), action.getHintId());
                } else if (action.getTitleId() != null) {
                    dismiss();
                    UiUtils.showHelpMessage(PopupPanel.this, getContext(), action.getDrawable(),
                            action.getTitleId());
                } else {
                    process = false;
                }
                return process;
            }
        });
        addView(aib);
    }

    public void clearPanel() {
        removeAllViews();
    }

    /**
     * Assigns the popupWindow field itself as well as returning it. The default background's alpha
     * is set to 0 so only the content is visible.
     */
    private PopupWindow getPopupWindow(View includeContentView, Context context) {
        popupWindow = new PopupWindow(context);
        Drawable drawable = popupWindow.getBackground();
        drawable.setAlpha(0);
        if (includeContentView == null) {
            popupWindow.setContentView(this);

        } else {
            popupWindow.setContentView(includeContentView);
        }
        return popupWindow;


    }

    public void prepare() {
        // Dismissing first closes any popup already showing before the settings are reapplied.
        // Focusable plus outside-touchable lets a tap outside close it.
        popupWindow.dismiss();
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setWindowLayoutMode(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.update();
    }


    public void dismiss() {
        popupWindow.dismiss();
    }

    public synchronized void show(View anchor) {
        show(anchor, 0);

    }

    /**
     * Each call runs prepare and then positions the popup, so showing it again while it is open
     * closes it and reopens it at the new anchor.
     */
    public synchronized void show(View anchor, int xOffset) {

        prepare();
        defaultDisplay(anchor, xOffset);

    }

    public void setOnDismissListener(PopupWindow.OnDismissListener onDismissListener) {
        popupWindow.setOnDismissListener(onDismissListener);
    }

    // Shifts the popup upwards when fewer than 250 px remain below the anchor.
    private void defaultDisplay(View anchor, int xOffset) {
        // cor[1] is the anchor's top in window coordinates. With height 1280 and cor[1] 1100, only
        // 180 px remain, so yoff = 1100 + 250 - 1280 = 70. The drop-down is then shown 70 px
        // higher than usual.
        int cor[] = new int[2];
        anchor.getLocationInWindow(cor);
        int yoff = 0;
        if (height - cor[1] < 250) {
            yoff = cor[1] + 250 - height;
        }
        popupWindow.showAsDropDown(anchor, xOffset, -yoff);
    }


}
