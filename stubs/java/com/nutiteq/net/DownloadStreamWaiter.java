/* Stand-in for the Nutiteq map library (not served by any registry): receives an opened download stream or an
 * error. */
package com.nutiteq.net;

import java.io.InputStream;

public interface DownloadStreamWaiter {

	void streamOpened(InputStream stream);

	void error(int code, String message);
}
