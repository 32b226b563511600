package com.valralor.mobitrip.ui;

import android.content.Context;
import android.util.Log;
import android.widget.ViewFlipper;

/**
 * ViewFlipper that survives being detached from the window on platform versions where
 * ViewFlipper.onDetachedFromWindow throws IllegalArgumentException because its receiver is no
 * longer registered.
 */
public class FixedViewFlipper extends ViewFlipper {

	public FixedViewFlipper(Context context) {
		super(context);
	}

	@Override
	protected void onDetachedFromWindow() {
		try {
			// Some platform versions throw here when the receiver was never registered.
			super.onDetachedFromWindow();
		} catch (IllegalArgumentException e) {
			Log.w("FixedViewFlipper", "Receiver was not registered, flipping stopped", e);
			// The super call did not finish, so flipping is stopped here so it does not go on
			// while detached.
			stopFlipping();
		}
	}
}
