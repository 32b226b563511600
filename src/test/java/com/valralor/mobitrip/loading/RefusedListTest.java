/*
 * Checks that a packet list the parser refuses is neither shown nor kept. A stub DataServer serves
 * the packages on spare ports, and a front HTTP server on port 80 relays each request to it. While
 * refuse[0] is true, the front server inflates each packet-list response, inserts a string entry
 * before its last ']' and encodes it again. The first list request must end in the failure message
 * without Old Town. After the flag is cleared, a fresh request shows Old Town, so the refused list
 * was not kept in place of a new one.
 */
package com.valralor.mobitrip.loading;

import static com.valralor.mobitrip.MobiTripHost.idleUntil;
import static com.valralor.mobitrip.loading.DataJobs.dialogTexts;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;
import com.valralor.mobitrip.MobiTripActivity;
import com.valralor.mobitrip.MobiTripHost;
import com.valralor.mobitrip.R;
import com.valralor.mobitrip.commons.zip.ZipDeflater;
import com.valralor.mobitrip.preferences.MobiTripContext;
import com.valralor.mobitrip.stubs.DataServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URL;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RefusedListTest {

	@Test
	public void aPacketListWithAnEntryTheParserRefusesIsNotShownNorKept() throws Exception {
		MobiTripHost.portsFree();
		// the server replacement on spare ports; on port 80 its lists pass through, the packet list with
		// one more entry that is no packet
		DataServer lists = new DataServer();
		lists.start(new File(System.getProperty("basedir", "."), "stubs/data/packages"), 18080, 18021);
		// A one-element array lets the handler lambda read a flag the test changes later, since
		// lambdas capture only effectively final locals.
		final boolean[] refuse = { true };
		HttpServer front = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		front.createContext("/", exchange -> {
			try {
				InputStream in = new URL("http://127.0.0.1:18080" + exchange.getRequestURI()).openStream();
				byte[] body = in.readAllBytes();
				in.close();
				if (refuse[0] && exchange.getRequestURI().getPath().startsWith("/packets/list/")) {
					String json = ZipDeflater.inflate(body);
					// For example, a body ending [{...}]} becomes [{...}, "refused"]}, a packet
					// list with one entry that is a bare string.
					int end = json.lastIndexOf(']'); // the end of "dataPacketDefs", written last
					json = json.substring(0, end) + ", \"refused\"" + json.substring(end);
					ByteArrayOutputStream out = new ByteArrayOutputStream();
					ZipDeflater.encode(out, json);
					body = out.toByteArray();
				}
				// The length is taken from the possibly rewritten body, so the declared length
				// matches what is written.
				exchange.sendResponseHeaders(200, body.length);
				exchange.getResponseBody().write(body);
			} catch (Exception e) {
				// Any failure while relaying becomes a 500 with no body; -1 tells HttpServer that
				// no response body follows.
				exchange.sendResponseHeaders(500, -1);
			}
			// The exchange is closed after either branch, ending the response.
			exchange.close();
		});
		front.start();
		try {
			DataJobs.network(true);
			MobiTripActivity activity = MobiTripHost.start();
			MobiTripContext context = DataJobs.context(activity);
			final String failed = activity.getString(R.string.data_download_failed_timeout);
			DataJobs.dismissDialogs();
			context.fireAction(MobiTripContext.SHOW_DOWNLOAD_DIALOG);
			assertTrue(idleUntil(() -> dialogTexts().contains(failed), 120000));
			assertFalse(dialogTexts().contains("Old Town"));

			// Later list requests from the front server pass through unchanged.
			refuse[0] = false;
			DataJobs.dismissDialogs();
			context.fireAction(MobiTripContext.SHOW_DOWNLOAD_DIALOG);
			assertTrue(idleUntil(() -> dialogTexts().contains("Old Town"), 120000));
		} finally {
			// Both servers are stopped even when an assertion fails, so their ports are released.
			front.stop(0);
			lists.stop();
		}
	}
}
