package com.valralor.mobitrip.utils;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;

/**
 * {@link Action} which have {@link #drawable} which can have three states
 */
public abstract class ActionDrawable extends Action {

	/**
	 * {@link Drawable} to display
	 */
	private Drawable drawable;

	/**
	 * Resource id of hint
	 */
	private Integer hintId;

	/**
	 * Resource id of title
	 */
	private Integer titleId;

	/**
	 * Instance of {@link ActionDrawable}
	 * 
	 * @param drawable
	 *            resource to display
	 */
	public ActionDrawable(Drawable drawable) {
		this.drawable = drawable;
	}

	/**
	 * Instance of {@link ActionDrawable}
	 * 
	 * @param normal
	 *            resource default state
	 * @param pressed
	 *            resource pressed state, can be null
	 * @param disabled
	 *            resource disabled state, can be null
	 */
	public ActionDrawable(Drawable normal, Drawable pressed, Drawable disabled) {
		// StateListDrawable uses the first state that matches, so the order pressed, disabled,
		// then the empty default must stay; the empty set matches anything and would hide every
		// state after it.
		StateListDrawable d = new StateListDrawable();
		// pressed icon
		int[] states = { android.R.attr.state_pressed };
		d.addState(states, pressed);
		// disabled icon
		states = new int[] { -android.R.attr.state_enabled };
		d.addState(states, disabled);
		// normal icon
		states = new int[] {};
		// Added last as the fallback for every state not matched above.
		d.addState(states, normal);
		this.drawable = d;
	}

	/**
	 * Instance of {@link ActionDrawable}
	 * 
	 * @param drawable
	 *            resource to display
	 * @param titleId
	 *            title resource id
	 */
	public ActionDrawable(Drawable drawable, Integer titleId) {
		// Delegates with a null hint id; only the three-argument constructor sets the hint and
		// title ids, the others leave them null.
		this(drawable, titleId, null);
	}

	/**
	 * Instance of {@link ActionDrawable}
	 * 
	 * @param drawable
	 *            resource to display
	 * @param titleId
	 *            title resource id
	 * @param hintId
	 *            hint resource id
	 */
	public ActionDrawable(Drawable drawable, Integer titleId, Integer hintId) {
		// Title and hint ids stay boxed Integers so null can mean no title or no hint.
		this.drawable = drawable;
		this.hintId = hintId;
		this.titleId = titleId;
	}

	/**
	 * Instance of {@link ActionDrawable}
	 */
	public ActionDrawable() {
		super();
	}

	/**
	 * Getter for {@link #drawable}
	 * 
	 * @return resource
	 */
	public Drawable getDrawable() {
		return drawable;
	}

	/**
	 * Setter for {@link #drawable}
	 * 
	 * @param drawable
	 *            resource
	 */
	public void setDrawable(Drawable drawable) {
		this.drawable = drawable;
	}

	/**
	 * Getter for {@link #hintId}
	 * 
	 * @return resource id
	 */
	public Integer getHintId() {
		return hintId;
	}

	/**
	 * Getter for {@link #titleId}
	 * 
	 * @return resource id
	 */
	public Integer getTitleId() {
		return titleId;
	}

}
