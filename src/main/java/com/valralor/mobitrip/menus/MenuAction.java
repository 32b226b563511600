/*
 * Common state for menu groups and items: icon, title and optional description resource ids, the
 * opened views on which the entry may appear, and a hide flag. It also holds the View built for
 * the entry, which the menu wrapper stores here so it can update that view later.
 */
package com.valralor.mobitrip.menus;

import android.view.View;

import com.valralor.mobitrip.MobiTripActivity.OpenedView;

import java.util.Arrays;
import java.util.List;

public abstract class MenuAction {

	private int iconResId;
	private int titleResId;
	private Integer descriptionResId;
	private List<OpenedView> activeViews;
	private boolean hide;
	private View assigendView;
	
	public MenuAction(int iconResId, int titleResId, Integer descriptionResId,OpenedView... activeViews) {
		super();
		this.iconResId = iconResId;
		this.titleResId = titleResId;
		this.descriptionResId = descriptionResId;
		// Called with no varargs, the array is empty rather than null, so the list is empty and
		// the entry is active on no view. Only an explicit null leaves the list null, which means
		// active on every view. Arrays.asList wraps the given array as a fixed-size list.
		if(activeViews != null) {
			this.activeViews = Arrays.asList(activeViews);
		}
	}
	
	public void setHide(boolean hide) {
		this.hide = hide;
	}
	
	public boolean isHide() {
		return hide;
	}

	public int getIconResId() {
		return iconResId;
	}
	
	public int getTitleResId() {
		return titleResId;
	}

	public Integer getDescriptionResId() {
		return descriptionResId;
	}
	
	public void setDescriptionResId(Integer descriptionResId) {
		this.descriptionResId = descriptionResId;
	}
	
	public void setTitleResId(int titleResId) {
		this.titleResId = titleResId;
	}
	
	/**
	 * A hidden entry is inactive on every view, whatever its view list holds.
	 */
	public boolean isActiveOn(OpenedView openedView) {
		return !hide && (activeViews == null || activeViews.contains(openedView));
	}
	
	public void setAssigendView(View assigendView) {
		this.assigendView = assigendView;
	}
	
	public View getAssigendView() {
		return assigendView;
	}

	public void setIconResId(int iconResId) {
		this.iconResId = iconResId;
	}
}
