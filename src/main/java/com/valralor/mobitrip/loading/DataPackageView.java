/*
 * A plain View subclass offering only the context constructor.
 */
package com.valralor.mobitrip.loading;

import android.content.Context;
import android.view.View;

public class DataPackageView extends View {

	public DataPackageView(Context context) {
		super(context);
	}
}
