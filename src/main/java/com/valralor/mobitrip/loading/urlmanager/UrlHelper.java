package com.valralor.mobitrip.loading.urlmanager;

import com.valralor.mobitrip.utils.Language;

/**
 * Addresses of the lists one data server answers. The packet list and map links URLs also serve
 * as the keys their lists are cached under in ServerDataStorage; both follow the local language.
 */
public class UrlHelper {

	/**
	 * The only instance; the constructor is private.
	 */
	public static final UrlHelper MAIN_URL_CONTAINER = new UrlHelper("http://mobitrip.example");

	private String serverUrl;

	private UrlHelper(String serverUrl) {
		this.serverUrl = serverUrl;
	}

	public String getPacketsKey() {
		// The language is read on every call, so after a language change the lists are looked up
		// and cached under a different key.
		return serverUrl + "/packets/list/" + Language.getLocalLanguage().getStringId();
	}

	public String getMapsKey() {
		return serverUrl + "/maps/links/" + Language.getLocalLanguage().getStringId();
	}

	/**
	 * The installed packets and the app version are appended by the caller, e.g.
	 * ".../packets/upgrade/paris,en,1,1.0.0,rome,en,2,1.1.0?appver=2.3.0".
	 */
	public String getUpgradeUrlJsonMain() {
		return serverUrl + "/packets/upgrade";
	}
}
