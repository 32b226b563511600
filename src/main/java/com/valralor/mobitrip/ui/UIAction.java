/*
 * Contract for a UI action entry: the action to run, title, icons, status text, a right panel
 * created once then updated, and padding.
 */
package com.valralor.mobitrip.ui;

import android.graphics.drawable.Drawable;
import android.view.View;

import com.valralor.mobitrip.utils.Action;

import java.util.List;

public interface UIAction {
	public Action getAction();
	
	public String getTitle();
	public Drawable getMainIcon();
	
	public List<Drawable> getSmallIcons();
	public String getStatusDescription();
	
	public View createRightPanel();
	public void updateRightPanel(View panel);
	
	public int[] getPadding();
}
