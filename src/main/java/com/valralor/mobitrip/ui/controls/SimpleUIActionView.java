/*
 * Holds fixed values for an action entry without a right panel. The constructor stores the main
 * icon, small icons, title, status description and action, and each getter returns its value
 * exactly as stored.
 */
package com.valralor.mobitrip.ui.controls;

import android.graphics.drawable.Drawable;

import com.valralor.mobitrip.ui.UIActionNoRightPanel;
import com.valralor.mobitrip.utils.Action;

import java.util.List;

public class SimpleUIActionView extends UIActionNoRightPanel {

	private Drawable mainIcon;
	private List<Drawable> smallIcons;
	private String title;
	private String description;
	private Action action;

	public SimpleUIActionView(Drawable mainIcon, List<Drawable> smallIcons, String title, String description, Action action) {
		super();
		this.mainIcon = mainIcon;
		this.smallIcons = smallIcons;
		this.title = title;
		this.description = description;
		this.action = action;
	}

	@Override
	public Drawable getMainIcon() {
		return mainIcon;
	}

	@Override
	public List<Drawable> getSmallIcons() {
		return smallIcons;
	}

	@Override
	public String getTitle() {
		return title;
	}

	@Override
	public String getStatusDescription() {
		return description;
	}

	@Override
	public Action getAction() {
		return action;
	}

	/**
	 * The action is the only value that can change after construction; getAction returns whichever
	 * one was set last.
	 */
	public void setAction(Action action) {
		this.action = action;
	}
}
