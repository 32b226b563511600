/* Stand-in for the Nutiteq map library (not served by any registry): a tile cache. The stand-in fetches no tiles,
 * so its caches hold nothing. */
package com.nutiteq.cache;

public interface Cache {
}
