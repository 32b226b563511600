/* Stand-in for the Nutiteq map library (not served by any registry): a file tile cache in a folder; it holds
 * nothing, as the stand-in fetches no tiles. */
package com.nutiteq.cache;

import android.content.Context;

import java.io.File;

public class AndroidFileSystemCache implements Cache {

	public AndroidFileSystemCache(Context context, String name, File dir, int size) {
	}
}
