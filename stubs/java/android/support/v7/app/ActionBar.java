/*
 * Stand-in for AppCompat's android.support.v7.app.ActionBar (AppCompat is not on Maven Central):
 * passes each call on to the platform android.app.ActionBar.
 */
package android.support.v7.app;

import android.graphics.drawable.Drawable;
import android.view.View;

public class ActionBar {
	private final android.app.ActionBar actionBar;

	ActionBar(android.app.ActionBar actionBar) {
		this.actionBar = actionBar;
	}

	public void setBackgroundDrawable(Drawable drawable) {
		actionBar.setBackgroundDrawable(drawable);
	}

	public void setDisplayHomeAsUpEnabled(boolean showHomeAsUp) {
		actionBar.setDisplayHomeAsUpEnabled(showHomeAsUp);
	}

	public void setDisplayShowCustomEnabled(boolean showCustom) {
		actionBar.setDisplayShowCustomEnabled(showCustom);
	}

	public void setDisplayShowTitleEnabled(boolean showTitle) {
		actionBar.setDisplayShowTitleEnabled(showTitle);
	}

	public void setLogo(int resId) {
		actionBar.setLogo(resId);
	}

	public void setCustomView(View view, LayoutParams layoutParams) {
		// Works only because these params extend the platform ones; AppCompat's extend
		// ViewGroup.MarginLayoutParams.
		actionBar.setCustomView(view, layoutParams);
	}

	public void hide() {
		actionBar.hide();
	}

	public void show() {
		actionBar.show();
	}

	/**
	 * Layout parameters of the custom view; they are the platform action bar's own.
	 */
	public static class LayoutParams extends android.app.ActionBar.LayoutParams {

		public LayoutParams(int width, int height) {
			super(width, height);
		}
	}
}
