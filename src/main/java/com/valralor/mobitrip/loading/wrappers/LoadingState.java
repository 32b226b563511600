/*
 * Declaration order fixes ordinal() and compareTo: UNLOADED 0, LOADING 1, LOADED 2.
 */
package com.valralor.mobitrip.loading.wrappers;

public enum LoadingState {
	UNLOADED, LOADING, LOADED;
}
