/*
 * Implements the map library's stream opener so that each request is fetched over HTTP only while
 * the opener is marked online; otherwise the waiter gets error code 2 at once. A request takes a
 * lock, starts a worker thread that downloads the whole response body into memory and passes it to
 * the waiter as a ByteArrayInputStream, then joins that thread, so callers block and requests run
 * one at a time. Errors reach the waiter as code 1 for I/O and other failures and code 3 for
 * security failures. breakDownload can abort the running request from another thread, and an
 * optional listener is told when network activity starts and ends.
 */
package com.valralor.mobitrip.maps;

import com.nutiteq.net.DataPostingDownloadable;
import com.nutiteq.net.DownloadStreamOpener;
import com.nutiteq.net.DownloadStreamWaiter;
import com.nutiteq.utils.IOUtils;
import com.valralor.mobitrip.MTLog;
import com.valralor.mobitrip.loading.HttpHelper;
import com.valralor.mobitrip.utils.AppUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ClientConnectionManager;

/**
 * MobiTrip extension for map expoloring. Supports actual off-line mode.
 */
public class MyDownloadStreamOpener implements DownloadStreamOpener {
    /**
     * default timeout 5 seconds
     */
    public static final int DEFAULT_TIMEOUT = 5000;
    private static final int MAX_FOLLOWED_REDIRECTS = 3;

    /** Name of the redirect header field in a HTTP response. */
    private static final String HTTP_REDIRECT_LOCATION_HEADER = "Location";

    /**
     * Appended unchanged to every requested URL; it is empty for the constructors that take no
     * suffix.
     */
    private final String urlExtension;
    private final long timeout;
    /**
     * Starts false, so every request fails with error 2 until setOnLineMap(true) is called; it is
     * volatile so a change made on another thread is seen by the next request.
     */
    private volatile boolean isOnLine = false;
    /**
     * Held for the whole request, worker included, so only one download runs at a time.
     */
    private Lock lock = new ReentrantLock();
    /**
     * Kept as a field so breakDownload can reach the buffer of the download in progress.
     */
    private ByteArrayOutputStream out;
    private ByteArrayInputStream in;
    private boolean stopped = false;
    /**
     * Lets breakDownload interrupt the worker; it is cleared when the worker ends.
     */
    private Thread currentThread;
    private HttpClient httpClient;
    private ClientConnectionManager clientConnectionManager;// maybe null
    private MobiTripDownloadListener downloadListener;

    /**
     * Creates downloader
     * 
     * @param urlExtension
     *            suffix appended to each requested url
     * @param timeout
     *            in milliseconds
     */
    public MyDownloadStreamOpener(String urlExtension, long timeout) {
        this.httpClient = HttpHelper.getFastHttpClient();
        this.urlExtension = urlExtension;
        this.timeout = timeout;
        // Kept so breakDownload can close the client's pooled connections; it may be null.
        this.clientConnectionManager = this.httpClient.getConnectionManager();
    }

    /**
     * Creates downloader with default timeout
     * 
     * @param urlExtension
     *            suffix appended to each requested url
     */
    public MyDownloadStreamOpener(String urlExtension) {
        this(urlExtension, DEFAULT_TIMEOUT);
    }

    /**
     * Creates downloader without specific options.
     */
    public MyDownloadStreamOpener() {
        this("", DEFAULT_TIMEOUT);
    }

    /**
     * Creates downloader with specific time out
     */
    public MyDownloadStreamOpener(long timeout) {
        this("", timeout);
    }

    @Override
    public void openInputStream(DownloadStreamWaiter waiter, String baseUrl) {
        // Plain URL requests start with zero redirects and no posting object.
        openInputStream(waiter, baseUrl, 0, null);
    }

    @Override
    public void openInputStream(DownloadStreamWaiter waiter, DataPostingDownloadable dataPostingDownloadable) {
        // Only the URL of the posting object is used for the GET below.
        openInputStream(waiter, dataPostingDownloadable.getUrl(), 0, dataPostingDownloadable);
    }

    private void openInputStream(final DownloadStreamWaiter waiter, final String baseUrl, final int redirectionCount,
            final DataPostingDownloadable dataPostingDownloadable) {
        // Offline mode answers at once with error code 2, with no network access and without
        // taking the lock.
        if (!isOnLine) {
            waiter.error(2, "");
            return;
        }
        try {
            // If the thread is interrupted while waiting for another download, the request is
            // dropped after logging and the waiter gets no callback.
            lock.lockInterruptibly();
        } catch (InterruptedException e) {
            MTLog.e(AppUtils.getTag(this), "Downloader other: " + e.getMessage());
            return;
        }
        try {
            // Reset for each new request so that an earlier breakDownload does not fail this one.
            stopped = false;
            currentThread = new Thread() {
                @Override
                public void run() {
                    try {
                        HttpResponse httpResponse = null;
                        boolean redirect = false;
                        String newUrl = null;
                        try {

                            // The listener is told loading has started before any network call,
                            // and the finally block below always tells it loading has ended.
                            if (downloadListener != null) {
                                downloadListener.setNetworkLoading(true);
                            }

                            long start = System.currentTimeMillis();
                            String fullUrl = baseUrl + urlExtension;
                            MTLog.d(AppUtils.getTag(this), "Downloading " + fullUrl);
                            HttpGet httpget = new HttpGet(fullUrl);

                            httpResponse = httpClient.execute(httpget);
                            int statusCode = httpResponse.getStatusLine().getStatusCode();
                            // Statuses of 400 and above become an IOException, so the waiter sees
                            // error code 1 with the status in the message.
                            if (statusCode >= 400) {
                                throw new IOException("HTTP status " + statusCode);
                            }
                            MTLog.d(AppUtils.getTag(this), "Connection opened in " + (System.currentTimeMillis() - start));
                            out = new ByteArrayOutputStream();
                            start = System.currentTimeMillis();
                            // The full body is buffered before the waiter is called, so the waiter
                            // reads from memory, not from the connection.
                            httpResponse.getEntity().writeTo(out);
                            in = new ByteArrayInputStream(out.toByteArray());
                            MTLog.d(AppUtils.getTag(this), "Response read in " + (System.currentTimeMillis() - start));
                            waiter.streamOpened(in);
                        } catch (IOException e) {
                            MTLog.e(AppUtils.getTag(this), "Downloader: " + e.getMessage());
                            waiter.error(1, e.getMessage());
                        } catch (SecurityException e) {
                            MTLog.e(AppUtils.getTag(this), "Downloader security: " + e.getMessage());
                            waiter.error(3, e.getMessage());
                        } catch (Exception e) {
                            MTLog.e(AppUtils.getTag(this), "Downloader other: " + e.getMessage());
                            waiter.error(1, e.getMessage());
                        } finally {
                            // The response and buffers are released even when the request or the
                            // waiter fails.
                            AppUtils.closeHttpResponse(httpResponse);
                            IOUtils.closeStream(in);
                            IOUtils.closeStream(out);
                            if (downloadListener != null) {
                                downloadListener.setNetworkLoading(false);
                            }
                        }

                        // After breakDownload, the waiter gets this extra error in addition to any
                        // callback it already received above.
                        if (stopped) {
                            waiter.error(1, "Download broken");
                        } else if (redirect) {
                            openInputStream(waiter, newUrl, redirectionCount + 1, dataPostingDownloadable);
                        }
                    } finally {
                        // Cleared even if the waiter throws, so breakDownload does not interrupt a
                        // finished thread.
                        currentThread = null;
                    }
                }
            };
            currentThread.start();
            // Joining makes the caller wait for the worker, so the lock is held until the download
            // ends.
            currentThread.join();
        } catch (InterruptedException e) {
            // If the caller is interrupted while waiting, the worker keeps running; the lock is
            // still released below.
            MTLog.e(AppUtils.getTag(this), "Downloader other: " + e.getMessage());
        } finally {
            lock.unlock();
        }
    }

    @Override
    public long getTimeout() {
        return timeout;
    }

    /**
     * Specifies if map is onLine of offline
     */
    public void setOnLineMap(boolean mode) {
        // true allows network requests; false makes each new request fail with error code 2.
        this.isOnLine = mode;
    }

    /**
     * Specifies map listener
     */
    public void setDownloadListener(MobiTripDownloadListener downloadListener) {
        this.downloadListener = downloadListener;
    }

    /**
     * Stops current download
     */
    public void breakDownload() {
        // Set first so that the worker reports the download as broken once it finishes.
        stopped = true;
        try {
            if (clientConnectionManager != null) {
                clientConnectionManager.closeExpiredConnections();
                // With a one-microsecond limit, this closes practically every idle pooled
                // connection.
                clientConnectionManager.closeIdleConnections(1, TimeUnit.MICROSECONDS);
            }
            if (out != null) {
                out.close();
            }
            if (currentThread != null) {
                // Even after being interrupted, the worker still runs its cleanup and the stopped
                // check.
                currentThread.interrupt();
            }
        } catch (Exception e) {
            MTLog.e(AppUtils.getTag(this), "Unexpected error" + e.getMessage());
        }

    }

}
