/*
 * Fetches resources over HTTP with Apache HttpClient for the loading code. It builds clients with
 * short or long timeouts, probes a remote size, saves a response to a file, reads a version
 * number, and downloads XML or JSON that it turns into objects. The read methods first buffer the
 * whole response body in memory, inflating it if asked. They then close the response and only
 * afterwards hand the bytes to XMLObjectReader or JsonObjectReader. A failed read retries by
 * calling itself with thisTry raised by one until thisTry reaches trys, and only a final socket
 * timeout can surface as an exception, gated by a no-exception flag.
 */
package com.valralor.mobitrip.loading;

import android.content.Context;

import com.valralor.mobitrip.MTLog;
import com.valralor.mobitrip.utils.AppUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

public class HttpHelper {

	/**
	 * Timeouts are in milliseconds: 180000 is three minutes for the long client and 15000 is
	 * fifteen seconds for the fast one.
	 */
	public static final int LONG_SOCKET_TIMEOUT = 180000;
	public static final int LONG_CONNECTION_TIMEOUT = 180000;
	public static final int FAST_SOCKET_TIMEOUT = 15000;
	public static final int FAST_CONNECTION_TIMEOUT = 15000;

	/**
	 * Outcome of getToFile: OK after the body is written, NOT_FOUND for a null url or an HTTP 404,
	 * and ERROR for any other status or failure.
	 */
	public static enum ResponseType {
		OK, NOT_FOUND, ERROR
	}

	/**
	 * Parameters for short requests: HTTP/1.1, SO_LINGER 0 so a close drops the socket at once,
	 * Nagle's algorithm off, and 15-second connect and read timeouts.
	 */
	public static HttpParams getHttpFastParams() {
		HttpParams httpParameters = new BasicHttpParams();
		httpParameters.setParameter(CoreProtocolPNames.PROTOCOL_VERSION,
				HttpVersion.HTTP_1_1);
		HttpConnectionParams.setLinger(httpParameters, 0);
		HttpConnectionParams.setTcpNoDelay(httpParameters, true);
		HttpConnectionParams
				.setConnectionTimeout(httpParameters, FAST_SOCKET_TIMEOUT);
		HttpConnectionParams.setSoTimeout(httpParameters,
				FAST_CONNECTION_TIMEOUT);
		return httpParameters;
	}

	/**
	 * Parameters for slow, large transfers: SO_LINGER -1 keeps the system's default linger
	 * behaviour, Nagle stays on, and connect and read each wait up to three minutes.
	 */
	public static HttpParams getHttpLongParams() {
		HttpParams httpParameters = new BasicHttpParams();
		HttpProtocolParams.setVersion(httpParameters, HttpVersion.HTTP_1_1);
		HttpConnectionParams.setLinger(httpParameters, -1);
		HttpConnectionParams.setTcpNoDelay(httpParameters, false);
		HttpConnectionParams.setConnectionTimeout(httpParameters,
				LONG_SOCKET_TIMEOUT);
		HttpConnectionParams.setSoTimeout(httpParameters,
				LONG_CONNECTION_TIMEOUT);
		return httpParameters;
	}

	/**
	 * Each call builds a new client with its own parameters; nothing is cached here.
	 */
	public static HttpClient getFastHttpClient() {
		return new DefaultHttpClient(getHttpFastParams());
	}

	public static HttpClient getLongHttpClient() {
		return new DefaultHttpClient(getHttpLongParams());
	}

	/**
	 * Issues a full GET, not a HEAD, and reads the entity's Content-Length. The result is -1 for a
	 * null url or any failure, and negative when the server sends no length.
	 */
	public static long getSize(HttpClient httpclient, String url) {
		long length = -1;
		if (url != null) {
			try {
				long start = System.currentTimeMillis();
				HttpGet httppost = new HttpGet(url);
				HttpResponse responce = httpclient.execute(httppost);
				length = responce.getEntity().getContentLength();
				// Consuming the entity releases the connection back to the client, so the same
				// client can run the next request.
				responce.getEntity().consumeContent();

				MTLog.p(AppUtils.getTag(HttpHelper.class),
						(System.currentTimeMillis() - start)
								+ " - Check remote file size at: " + url);
			} catch (Throwable t) {
				MTLog.e(AppUtils.getTag(HttpHelper.class),
						"writing to file failed", t);
				length = -1;
			}
		}
		return length;
	}

	/**
	 * A null URL maps to NOT_FOUND without any network call; otherwise the call goes through the
	 * URL's string form.
	 */
	public static ResponseType getToFile(HttpClient httpclient, URL url,
			File toFile) {
		if (url != null) {
			return getToFile(httpclient, url.toString(), toFile);
		}
		return ResponseType.NOT_FOUND;
	}

	/**
	 * Writes the response body to toFile only on HTTP 200. A 404 or any other status closes the
	 * response and returns before the file is opened.
	 */
	public static ResponseType getToFile(HttpClient httpclient, String url,
			File toFile) {
		FileOutputStream outputStream = null;
		if (url != null) {
			try {
				HttpGet httppost = new HttpGet(url);
				HttpResponse responce = httpclient.execute(httppost);
				if (responce.getStatusLine().getStatusCode() == HttpStatus.SC_NOT_FOUND) {
					AppUtils.closeHttpResponse(responce);
					return ResponseType.NOT_FOUND;
				}
				if (responce.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
					MTLog.e(AppUtils.getTag(HttpHelper.class),
							"Error during url download:"
									+ responce.getStatusLine().getStatusCode());
					AppUtils.closeHttpResponse(responce);
					return ResponseType.ERROR;
				}
				// With append set to false, opening truncates any earlier content, so a new
				// download replaces the file rather than extending it.
				outputStream = new FileOutputStream(toFile, false);
				responce.getEntity().writeTo(outputStream);
				outputStream.close();
			} catch (Throwable t) {
				MTLog.e(AppUtils.getTag(HttpHelper.class),
						"writing to file failed", t);
				return ResponseType.ERROR;
			} finally {
				// Covers the exception path, where the stream is still open when the write fails.
				AppUtils.closeStream(outputStream);
			}
			return ResponseType.OK;
		}
		return ResponseType.NOT_FOUND;
	}

	/**
	 * Plain-body variant that passes isZipped as false.
	 */
	public static <E> E readXMLFromUrl(Class<E> clazz, HttpClient httpClient,
			String url, int trys, int thisTry, boolean noException)
			throws Exception {
		return readXMLFromUrl(clazz, httpClient, url, trys, thisTry, false,
				noException);
	}

	/**
	 * Returns null for an empty stream, a null parse result, or a non-timeout failure once retries
	 * are used up. Example: trys 2 and thisTry 0 allow attempts with thisTry 0, 1 and 2, which is
	 * three downloads before giving up.
	 */
	public static <E> E readXMLFromUrl(Class<E> clazz, HttpClient httpClient,
			String url, int trys, int thisTry, boolean isZipped,
			boolean noException) throws ConnectTimeoutException,
			IllegalArgumentException {
		long start = System.currentTimeMillis();
		MTLog.d(AppUtils.getTag(HttpHelper.class),
				"start download url:" + url);

		// The throw happens before the try block, so a null url is never retried.
		if (url == null) {
			throw new IllegalArgumentException("url is empty");
		}
		InputStream is = null;
		long startMethod = System.currentTimeMillis();
		E object = null;
		try {
			MTLog.d("Url downlaod:", url);
			// Both helpers return a fully buffered stream and close the HTTP response before
			// returning, so parsing below holds no network connection open.
			if (isZipped) {
				is = getUnzippedBufferedInputStream(httpClient, url);
			} else {
				is = getBufferedInputStream(httpClient, url);
			}
			MTLog.p("Url downlaod time:",
					(System.currentTimeMillis() - startMethod) + " " + url);
			if (is == null) {
				MTLog.e(AppUtils.getTag(HttpHelper.class),
						"Input stream is empty");
				return null;
			}

			long deserializeStart = System.currentTimeMillis();
			object = XMLObjectReader.getObject(clazz, is);
			if (object == null) {
				MTLog.e(AppUtils.getTag(HttpHelper.class),
						"Incorrect xml format");
				return null;
			}
			MTLog.p("deserialization of download url",
					(System.currentTimeMillis() - deserializeStart) + " - " + url);
		} catch (Throwable t) {
			// Each retry is a nested call whose own finally closes its stream; this frame's stream
			// is closed when the recursion returns.
			if (trys > thisTry) {
				if (t instanceof SocketTimeoutException) {
					MTLog.e(AppUtils.getTag(HttpHelper.class), "Timeout after "
							+ (System.currentTimeMillis() - startMethod)
							+ "ms, during reading of " + url);
				}
				MTLog.e(AppUtils.getTag(HttpHelper.class),
						"I will try again, this is " + (thisTry + 1)
								+ " from " + (trys), t);
				return readXMLFromUrl(clazz, httpClient, url, trys,
						thisTry + 1, isZipped, noException);
			}
			MTLog.e(AppUtils.getTag(HttpHelper.class),
					"Object read failed after "
							+ (System.currentTimeMillis() - startMethod), t);
			// Only a timeout on the last attempt becomes a ConnectTimeoutException, and only when
			// noException is false; every other failure ends in null.
			if (t instanceof SocketTimeoutException && !noException) {
				throw new ConnectTimeoutException("Timeout after "
						+ (System.currentTimeMillis() - startMethod)
						+ "ms, during reading of " + url);
			}
			return null;
		} finally {
			AppUtils.closeStream(is);
		}
		return object;
	}

	/**
	 * Follows the same flow as readXMLFromUrl but parses with JsonObjectReader, which needs the
	 * Context for some types. A null url raises IllegalAccessException here instead.
	 */
	public static <E> E readJsonFromUrl(Class<E> clazz, HttpClient httpClient,
			String url, int trys, int thisTry, boolean isZipped,
			boolean noException, Context context) throws ConnectTimeoutException,
			IllegalAccessException {
		long start = System.currentTimeMillis();
		MTLog.d(AppUtils.getTag(HttpHelper.class),
				"start download url:" + url);

		if (url == null) {
			throw new IllegalAccessException("url is empty");
		}
		InputStream is = null;
		long startMethod = System.currentTimeMillis();
		E object = null;
		try {
			MTLog.d("Url downlaod:", url);
			if (isZipped) {
				is = getUnzippedBufferedInputStream(httpClient, url);
			} else {
				is = getBufferedInputStream(httpClient, url);
			}
			MTLog.p("Url downlaod time:",
					(System.currentTimeMillis() - startMethod) + " " + url);
			if (is == null) {
				MTLog.e(AppUtils.getTag(HttpHelper.class),
						"Input stream is empty");
				return null;
			}

			long deserializeStart = System.currentTimeMillis();
			object = JsonObjectReader.getObject(clazz, is, context);
			if (object == null) {
				MTLog.e(AppUtils.getTag(HttpHelper.class),
						"Incorrect xml format");
				return null;
			}
			MTLog.p("deserialization of download url",
					(System.currentTimeMillis() - deserializeStart) + " - " + url);
		} catch (Throwable t) {
			if (trys > thisTry) {
				if (t instanceof SocketTimeoutException) {
					MTLog.e(AppUtils.getTag(HttpHelper.class), "Timeout after "
							+ (System.currentTimeMillis() - startMethod)
							+ "ms, during reading of " + url);
				}
				MTLog.e(AppUtils.getTag(HttpHelper.class),
						"I will try again, this is " + (thisTry + 1)
								+ " from " + (trys), t);
				// The retry passes isZipped, noException and context unchanged, so every attempt
				// decodes the same way.
				return readJsonFromUrl(clazz, httpClient, url, trys,
						thisTry + 1, isZipped, noException, context);
			}
			MTLog.e(AppUtils.getTag(HttpHelper.class),
					"Object read failed after "
							+ (System.currentTimeMillis() - startMethod), t);
			if (t instanceof SocketTimeoutException && !noException) {
				throw new ConnectTimeoutException("Timeout after "
						+ (System.currentTimeMillis() - startMethod)
						+ "ms, during reading of " + url);
			}
			return null;
		} finally {
			AppUtils.closeStream(is);
		}
		return object;
	}

	/**
	 * Reads the whole body as text and parses it with Long.valueOf. The body must therefore hold
	 * only an optional sign and decimal digits; a trailing newline or spaces raise
	 * NumberFormatException, which is retried like any other failure.
	 */
	public static Long readDbVer(String url, HttpClient httpclient,
			int trys, int thisTry, boolean ne)
			throws Exception {
		ByteArrayOutputStream is = null;
		Long ver = null;
		MTLog.d(AppUtils.getTag(HttpHelper.class),
				"start download url:" + url);

		if (url == null) {
			throw new IllegalAccessException("url is empty");
		}
		try {
			is = getBufferedOutputStream(httpclient, url);
			// toString decodes the buffered bytes with the platform default charset.
			ver = Long.valueOf(is.toString());
			return ver;
		} catch (Throwable t) {
			if (trys > thisTry) {
				MTLog.e(AppUtils.getTag(HttpHelper.class),
						"I will try again, it is " + (thisTry + 1)
								+ " from " + (trys), t);
				return readDbVer(url, httpclient, trys,
						thisTry + 1, ne);
			}
			// After the last retry, only a SocketException or UnknownHostException is handled
			// here: it is logged, then thrown as ConnectTimeoutException unless ne is true. Any
			// other failure, such as a non-numeric body, falls through and returns the still-null
			// ver.
			if ((t instanceof SocketException)
					|| (t instanceof UnknownHostException)) {
				MTLog.e(AppUtils.getTag(HttpHelper.class),
						"Object read failed", t);
				if (!ne) {
					throw new ConnectTimeoutException();
				}
				return null;
			}
		} finally {
			if (is != null) {
				is.close();
			}
		}
		return ver;
	}

	/**
	 * Buffers the compressed body and inflates it with AppUtils.inflate into a String. It then
	 * re-encodes that String with the platform default charset into a fresh in-memory stream.
	 */
	private static ByteArrayInputStream getUnzippedBufferedInputStream(
			HttpClient httpclient, String url)
			throws ClientProtocolException, Exception {
		HttpResponse responce = null;
		try {
			HttpGet httpget = new HttpGet(url);
			responce = httpclient.execute(httpget);
			ByteArrayOutputStream outzipped = new ByteArrayOutputStream();
			responce.getEntity().writeTo(outzipped);
			String ret = AppUtils.inflate(outzipped.toByteArray());
			responce.getEntity().consumeContent();
			return new ByteArrayInputStream(ret.getBytes());
		} finally {
			// Runs on success and on failure alike, so the response is handed to closeHttpResponse
			// on every path.
			AppUtils.closeHttpResponse(responce);
		}
	}

	/**
	 * Copies the whole body into memory so the caller can read it after the response is closed in
	 * finally.
	 */
	private static ByteArrayInputStream getBufferedInputStream(
			HttpClient httpclient, String url)
			throws ClientProtocolException, IOException {
		HttpResponse responce = null;
		try {
			HttpGet httpget = new HttpGet(url);
			responce = httpclient.execute(httpget);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			responce.getEntity().writeTo(out);
			ByteArrayInputStream toRet = new ByteArrayInputStream(
					out.toByteArray());
			out.close();
			responce.getEntity().consumeContent();
			return toRet;
		} finally {
			AppUtils.closeHttpResponse(responce);
		}
	}

	/**
	 * Works like getBufferedInputStream but returns the raw buffer itself, which readDbVer turns
	 * into text.
	 */
	private static ByteArrayOutputStream getBufferedOutputStream(
			HttpClient httpclient, String url)
			throws ClientProtocolException, IOException {
		HttpResponse responce = null;
		try {
			HttpGet httpget = new HttpGet(url);
			responce = httpclient.execute(httpget);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			responce.getEntity().writeTo(out);
			responce.getEntity().consumeContent();
			return out;
		} finally {
			AppUtils.closeHttpResponse(responce);
		}
	}

}
