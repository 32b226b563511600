/*
 * Lists the three ways program switching can be handled (automatic, ask, ignore), each holding a
 * string resource id that getTitle resolves through the given Context.
 */
package com.valralor.mobitrip.preferences;

import android.content.Context;

import com.valralor.mobitrip.R;
import com.valralor.mobitrip.ui.metamodel.ConfigurableEnum;

public enum ProgramSwitchMode implements ConfigurableEnum{
	AUTO(R.string.program_auto_switch_auto),
	ASK(R.string.program_auto_switch_question),
	IGNORE(R.string.program_auto_switch_non);
	
	private int titleId;
	
	private ProgramSwitchMode(int titleId) {
		this.titleId = titleId;
	}
	
	@Override
	public String getTitle(Context context) {
		return context.getString(titleId);
	}

	@Override
	public ConfigurableEnum[] getEnumObjects() {
		// Builds a fresh array in declaration order on every call, so any constant returns the
		// same three choices.
		return new ConfigurableEnum[]{AUTO, ASK, IGNORE};
	}
}
