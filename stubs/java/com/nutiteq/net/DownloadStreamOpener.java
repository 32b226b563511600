/* Stand-in for the Nutiteq map library (not served by any registry): opens download streams for the library. */
package com.nutiteq.net;

public interface DownloadStreamOpener {

	void openInputStream(DownloadStreamWaiter waiter, String url);

	void openInputStream(DownloadStreamWaiter waiter, DataPostingDownloadable downloadable);

	/** Timeout in milliseconds. */
	long getTimeout();
}
