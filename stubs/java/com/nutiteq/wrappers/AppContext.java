/* Stand-in for the Nutiteq map library (not served by any registry): the Android context given to the map
 * component. */
package com.nutiteq.wrappers;

import android.content.Context;

public class AppContext {

	private final Context context;

	public AppContext(Context context) {
		this.context = context;
	}
}
