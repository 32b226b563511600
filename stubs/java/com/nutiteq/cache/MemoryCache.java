/* Stand-in for the Nutiteq map library (not served by any registry): an in-memory tile cache of the given size in
 * bytes; it holds nothing, as the stand-in fetches no tiles. */
package com.nutiteq.cache;

public class MemoryCache implements Cache {

	public MemoryCache(int size) {
	}
}
