/*
 * Base for UIAction types without a right panel: none is created, updates are ignored, padding is
 * four zeros.
 */
package com.valralor.mobitrip.ui;

import android.view.View;

public abstract class UIActionNoRightPanel implements UIAction {
	@Override
	public View createRightPanel() {
		return null;
	}
	
	@Override
	public void updateRightPanel(View panel) {
	}
	
	@Override
	public int[] getPadding(){
		return new int[4];
	}
}
