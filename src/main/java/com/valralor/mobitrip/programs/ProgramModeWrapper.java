/*
 * Adapts one ProgramModeType to the UIActionNoRightPanel item contract. It answers icon, title and
 * description through the mode's Context-taking getters, using the stored Context, and returns the
 * stored Action unchanged.
 */
package com.valralor.mobitrip.programs;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.valralor.mobitrip.ui.UIActionNoRightPanel;
import com.valralor.mobitrip.utils.Action;

import java.util.List;

public class ProgramModeWrapper extends UIActionNoRightPanel{

	private Action action;
	private Context context;
	private ProgramModeType placeModeType;

	public ProgramModeWrapper(ProgramModeType placeModeType, Action action, Context context) {
		this.action = action;
		this.context = context;
		this.placeModeType = placeModeType;
	}

	@Override
	public Drawable getMainIcon() {
		return placeModeType.getMainIcon(context);
	}

	/**
	 * Returns null, so this item supplies no small icons.
	 */
	@Override
	public List<Drawable> getSmallIcons() {
		return null;
	}

	@Override
	public String getTitle() {
		return placeModeType.getTitle(context);
	}

	@Override
	public String getStatusDescription() {
		return placeModeType.getDescription(context);
	}

	@Override
	public Action getAction() {
		return action;
	}	
}
