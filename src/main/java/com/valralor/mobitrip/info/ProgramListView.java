/*
 * Lists programs as rows, each with the program's map icon, its title, a mode label and the action
 * to run, with one-pixel separators before, between and after the rows.
 */
package com.valralor.mobitrip.info;

import android.content.Context;
import android.util.Pair;
import android.widget.LinearLayout;

import com.valralor.mobitrip.R;
import com.valralor.mobitrip.programs.Program;
import com.valralor.mobitrip.programs.ProgramType;
import com.valralor.mobitrip.ui.UiUtils;
import com.valralor.mobitrip.utils.Action;

import java.util.Collection;

public class ProgramListView extends LinearLayout {

	private boolean lightBackground;

	public ProgramListView(boolean lightBackground, Context context) {
		super(context);
		setOrientation(VERTICAL);
		this.lightBackground = lightBackground;
		setBackgroundColor(UiUtils.getDeafultBackgroundColor(context));
	}

	/**
	 * Rebuilds the list from scratch on each call. A null or empty collection leaves it empty.
	 * Pairs missing the program or the action are skipped. MAP programs get the map-only label and
	 * all others the activate label. For example, two complete pairs give five children:
	 * separator, row, separator, row, separator.
	 */
	public void update(Collection<Pair<Program, Action>> programPairs) {
		removeAllViews();
		if (programPairs != null && programPairs.size() > 0) {
			addView(UiUtils.getSeparator(getContext()), UiUtils.getParams(LinearLayout.LayoutParams.MATCH_PARENT, 1));
			for (Pair<Program, Action> programPair : programPairs) {
				if (programPairs != null && programPair.first != null && programPair.second != null) {
					ProgramType programType = programPair.first.getProgramType();
					String s = programType == ProgramType.MAP ? getContext().getString(R.string.place_mode_map_only) : getContext().getString(
							R.string.place_mode_activate);
					addView(UiUtils.getConfigurationActionView(programPair.first.getMapDrawable(), programPair.first.getTitle(), s, programPair.second,
							lightBackground, getContext()));
					addView(UiUtils.getSeparator(getContext()), UiUtils.getParams(LinearLayout.LayoutParams.MATCH_PARENT, 1));
				}
			}
		}
	}
}
