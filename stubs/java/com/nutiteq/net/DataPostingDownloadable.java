/* Stand-in for the Nutiteq map library (not served by any registry): a download that posts data to a URL. */
package com.nutiteq.net;

public interface DataPostingDownloadable {

	String getUrl();
}
