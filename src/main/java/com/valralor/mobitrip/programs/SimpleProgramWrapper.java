/*
 * Adapts a Program into a list action that has no right panel. The adapter takes the title and
 * main icon from the program, builds the small icons through ProgramWrapper, and returns the
 * action given at construction.
 */
package com.valralor.mobitrip.programs;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.valralor.mobitrip.ui.UIActionNoRightPanel;
import com.valralor.mobitrip.utils.Action;

import java.util.HashMap;
import java.util.List;

public class SimpleProgramWrapper extends UIActionNoRightPanel {

	private Program program;
	private Action action;
	private Context context;
	
	public SimpleProgramWrapper(Program program, 
			Action action, Context context) {
		super();
		this.program = program;
		this.action = action;
		this.context = context;
	}

	@Override
	public Drawable getMainIcon() {
		return program.getDrawable();
	}

	@Override
	public List<Drawable> getSmallIcons() {
		// A new empty map is passed on every call, so nothing is shared between calls.
		return ProgramWrapper.getSmallIcons(program, new HashMap<>(), false, false, context);
	}

	@Override
	public String getTitle() {
		return program.getTitle();
	}

	@Override
	public String getStatusDescription() {
		// No status line is shown for this entry.
		return null;
	}

	@Override
	public Action getAction() {
		return action;
	}

}
