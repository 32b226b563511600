package com.valralor.mobitrip.utils;

import android.graphics.drawable.Drawable;

/**
 * {@link ActionSingle} which have {@link #drawable}
 */
public abstract class ActionSingleDrawable<E> extends ActionSingle<E> {

	/**
	 * {@link Drawable} to display
	 */
	private Drawable drawable;

	/**
	 * Create new instance of {@link ActionSingleDrawable}
	 * 
	 * @param icon
	 *            resource to display
	 */
	public ActionSingleDrawable(Drawable icon) {
		// Drawable may be left null by the no-argument constructor; set it later with setDrawable
		// before display.
		this.drawable = icon;
	}

	/**
	 * Create new instance of {@link ActionSingleDrawable}
	 */
	public ActionSingleDrawable() {
		super();
	}

	/**
	 * Getter for {@link #drawable}
	 * 
	 * @return instance of {@link Drawable}
	 */
	public Drawable getDrawable() {
		return drawable;
	}

	/**
	 * Setter for {@link #drawable}
	 * 
	 * @param icon
	 *            resource to display
	 */
	public void setDrawable(Drawable icon) {
		this.drawable = icon;
	}

}
