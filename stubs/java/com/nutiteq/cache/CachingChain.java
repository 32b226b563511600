/* Stand-in for the Nutiteq map library (not served by any registry): caches asked in turn; it holds nothing, as
 * the stand-in fetches no tiles. */
package com.nutiteq.cache;

public class CachingChain implements Cache {

	public CachingChain(Cache[] caches) {
	}
}
