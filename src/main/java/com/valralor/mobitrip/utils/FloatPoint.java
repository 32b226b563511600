package com.valralor.mobitrip.utils;

/**
 * Screen point with float coordinates; the fields are read and written directly.
 */
public class FloatPoint {
	/**
	 * Public and mutable: every holder of a shared instance sees a change.
	 */
	public float x;
	public float y;

	public FloatPoint(float x, float y) {
		this.x = x;
		this.y = y;
	}
}
