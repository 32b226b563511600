package com.valralor.mobitrip.hint;

import android.content.Context;

import com.valralor.mobitrip.R;
import com.valralor.mobitrip.ui.metamodel.ConfigurableEnum;

/**
 * User-selectable hint mode shown in the enum configuration dialog. Anything other than SHOW
 * closes an open hint popup.
 */
public enum HintTypes implements ConfigurableEnum {
    /**
     * Shows hints, if needed.
     */
    SHOW(R.string.hint_switchon),
    /**
     * Shows no hints, till next login.
     */
    NOT_NOW(R.string.hint_session_switchoff),
    /**
     * Shows no hints at all.
     */
    NOT_AT_ALL(R.string.hint_switchoff);
    
    private int titleId;
    
    private HintTypes(int titleId) {
        this.titleId = titleId;
    }
    
    @Override
    public String getTitle(Context context){
        return context.getString(titleId);
    }

    @Override
    public ConfigurableEnum[] getEnumObjects() {
        // Every constant is offered in the dialog in declaration order.
        return values();
    }
}
