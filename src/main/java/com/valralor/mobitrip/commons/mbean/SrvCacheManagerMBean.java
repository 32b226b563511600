/*
 * Management interface that reads the size of a cache picked by name and cleans it.
 */
package com.valralor.mobitrip.commons.mbean;

public interface SrvCacheManagerMBean {

	public int getCacheSize(String mapName);

	public void cleanCache(String mapName);
}
