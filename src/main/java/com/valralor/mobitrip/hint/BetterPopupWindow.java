package com.valralor.mobitrip.hint;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.PopupWindow;

/**
 * Wrapper over a PopupWindow that shows its content next to an anchor view, like a quick action.
 * The window closes on a touch outside it or on back; every way of closing goes through dismiss(),
 * so subclasses that override it can clean up.
 */
public class BetterPopupWindow {
	private final PopupWindow window;
	private View root;
	private Drawable background = null;
	private PopupWindow.OnDismissListener onDismissListener = null;
	/**
	 * Set while dismiss() closes the window, so the window's own dismiss callback does not call
	 * dismiss() again.
	 */
	private boolean dismissing = false;

	public BetterPopupWindow(Context context) {
		window = new PopupWindow(context);
		// Installed once; it serves every close of the window, whatever caused it.
		window.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				// The window closed itself (touch outside, back key): finish through dismiss().
				if (!dismissing) {
					dismiss();
				}
				// Runs once per close, both when dismiss() was called and when the window closed
				// itself.
				if (onDismissListener != null) {
					onDismissListener.onDismiss();
				}
			}
		});
	}

	/**
	 * Prepares the window before it is shown; subclasses' show methods call it before placing the
	 * window.
	 */
	protected void preShow() {
		// Checked first, so a missing view fails here with a clear message and not later in
		// root.measure.
		if (root == null) {
			throw new IllegalStateException("setContentView was not called with a view to display.");
		}
		// Without a background the window takes no outside touches or back key on older platforms,
		// so a transparent one is used when none was given.
		window.setBackgroundDrawable(background != null ? background : new ColorDrawable(Color.TRANSPARENT));
		window.setWidth(LayoutParams.WRAP_CONTENT);
		window.setHeight(LayoutParams.WRAP_CONTENT);
		window.setTouchable(true);
		// A focusable window receives the back key, which closes it.
		window.setFocusable(true);
		// A touch outside the window closes it.
		window.setOutsideTouchable(true);
	}

	public void setBackgroundDrawable(Drawable background) {
		this.background = background;
	}

	public void setContentView(View root) {
		this.root = root;
		window.setContentView(root);
	}

	public void setOnDismissListener(PopupWindow.OnDismissListener listener) {
		this.onDismissListener = listener;
	}

	public void setAnimationStyle(int animationStyle) {
		window.setAnimationStyle(animationStyle);
	}

	public void showAtLocation(View parent, int gravity, int x, int y) {
		window.showAtLocation(parent, gravity, x, y);
	}

	public void showLikeQuickAction(View anchor) {
		showLikeQuickAction(anchor, 0, 0);
	}

	/**
	 * Shows the window centred under the anchor, or above it when there is no room below, moved
	 * by xOffset and yOffset pixels and kept on screen.
	 */
	public void showLikeQuickAction(View anchor, int xOffset, int yOffset) {
		// Runs first so a missing content view fails before anything is measured.
		preShow();

		int[] location = new int[2];
		anchor.getLocationOnScreen(location);
		Rect anchorRect = new Rect(location[0], location[1], location[0] + anchor.getWidth(), location[1]
				+ anchor.getHeight());

		// UNSPECIFIED lets the content take its natural size, since the window has no size yet.
		root.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
				View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		int rootWidth = root.getMeasuredWidth();
		int rootHeight = root.getMeasuredHeight();

		View screen = anchor.getRootView();
		int screenWidth = screen.getWidth();
		int screenHeight = screen.getHeight();

		int x = anchorRect.centerX() - rootWidth / 2 + xOffset;
		int y = anchorRect.bottom + yOffset;
		// Flipped above the anchor only when the window would run past the bottom of the screen.
		if (y + rootHeight > screenHeight) {
			y = anchorRect.top - rootHeight + yOffset;
		}
		// When the content is wider than the screen, min gives a negative value and max moves it
		// back to 0, so the left edge stays visible.
		x = Math.max(0, Math.min(x, screenWidth - rootWidth));
		// If the window fits neither below nor above, this pins it to the top.
		y = Math.max(0, Math.min(y, screenHeight - rootHeight));

		// With NO_GRAVITY, x and y are taken from the top left of the screen.
		window.showAtLocation(anchor, Gravity.NO_GRAVITY, x, y);
	}

	/**
	 * Shows the window with its top left corner at x, y from the anchor's top left corner.
	 */
	public void showLikeQuickActionAtPos(View anchor, int x, int y) {
		preShow();

		int[] location = new int[2];
		anchor.getLocationOnScreen(location);
		// Unlike showLikeQuickAction, the position is not kept on screen.
		window.showAtLocation(anchor, Gravity.NO_GRAVITY, location[0] + x, location[1] + y);
	}

	public void dismiss() {
		// Set before window.dismiss() because the window's dismiss callback runs during that call.
		dismissing = true;
		try {
			window.dismiss();
		} finally {
			// Reset in finally, so an exception cannot leave the flag set and keep later
			// self-closes from reaching dismiss().
			dismissing = false;
		}
	}
}
