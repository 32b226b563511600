/*
 * Downloads one packet file over FTP on its own thread, resuming into a temporary file and
 * reporting progress through DownloadNotificationManager. run takes a wake lock and waits for one
 * of three shared download slots. It then loops: it waits while the network is down or Wi-Fi has
 * been lost, connects and logs in with the user info from the FTP URL, and retrieves from the
 * current temporary file length. A checker thread updates the notification every second and drops
 * a stalled connection so the loop reconnects. The outcome is stored as a (packet, error) pair and
 * passed to the finish callback, and breakLoading stops the work from another thread.
 */
package com.valralor.mobitrip.loading.loaders;

import android.content.Context;
import android.os.PowerManager;
import android.util.Pair;

import com.valralor.mobitrip.DownloadNotificationManager;
import com.valralor.mobitrip.MTLog;
import com.valralor.mobitrip.commons.packet.IPacketDef;
import com.valralor.mobitrip.network.NetStatus;
import com.valralor.mobitrip.utils.ActionSingle;
import com.valralor.mobitrip.utils.AppUtils;
import com.valralor.mobitrip.utils.DirUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.concurrent.Semaphore;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPReply;
import org.apache.http.client.HttpClient;

public class FtpLoader extends Thread {

	private static final int MAX_PARALLEL_DOWNLOADS = 3;
	/**
	 * Static and fair, so every FtpLoader and subclass shares three permits and waiting downloads
	 * get them in arrival order; any further download blocks in run until one finishes.
	 */
	private static Semaphore semaphore = new Semaphore(MAX_PARALLEL_DOWNLOADS,
			true);
	/**
	 * Three minutes in milliseconds (180000): how long retries may go on without the temporary
	 * file growing before the download is given up.
	 */
	private static final int CONNECTION_NO_DOWNLOAD_TIME_BEFORE_CANCEL = 3 * 60 * 1000;
	private static final int CONNECTION_RETRY = 2000;
	private static final int CONNECTION_SHORT_TIMEOUT = 2000;

	private NetStatus netStatus;
	private ActionSingle<Pair<? extends IPacketDef, Throwable>> onFinishAction;

	private IPacketDef packetDef;
	private volatile Pair<IPacketDef, Throwable> result;
	private DownloadNotificationManager.FinishType[] types;

	private String fileName;
	private File outputFile;
	private FileOutputStream fileOutputStream;
	private long size;
	/**
	 * Keeps the checker thread looping; cleared when the main loop ends.
	 */
	private volatile boolean check;
	private NetStatus.ConnectionType connectionType;
	private Integer notificationId;
	private Context context;
	private DownloadNotificationManager notificationManager;
	private HttpClient httpclient = null;
	private volatile FTPClient ftpClient = null;
	/**
	 * Set while the loop is waiting or reconnecting, so the checker shows a reconnect or Wi-Fi
	 * waiting status and does not count that time as a stall.
	 */
	private volatile boolean ftpConnecting = false;
	private volatile boolean waitingForWifi = false;
	private volatile boolean working = false;
	private static final int CONNECTION_TIMEOUT = 5000;

	public FtpLoader(int id, IPacketDef packetDef,
			ActionSingle<Pair<? extends IPacketDef, Throwable>> onFinishAction,
			DownloadNotificationManager notificationManager,
			DownloadNotificationManager.FinishType[] finishType, Context context) {
		super();
		setName(getClass().getSimpleName() + " - " + packetDef.getUrl());
		this.context = context;
		this.notificationId = id;
		netStatus = new NetStatus(context);
		this.notificationManager = notificationManager;
		this.onFinishAction = onFinishAction;
		this.packetDef = packetDef;
		// The connection type at construction is the reference: a download started on Wi-Fi waits
		// for Wi-Fi again instead of continuing on another network.
		this.connectionType = netStatus.getConnectionType();
		this.types = finishType;
		this.fileName = DirUtils.APPLICATION_DOWNLOAD_DIR + "/"
				+ packetDef.getFileName();
		this.size = packetDef.getFileSize();

		File ddir = new File(DirUtils.APPLICATION_DOWNLOAD_DIR);
		if (!ddir.exists()) {
			ddir.mkdirs();
		}
	}

	@Override
	public void run() {
		working = true;
		if (notificationManager != null) {
			notificationManager
					.sendUrlDownloadNotification();
		}

		// Data goes to fileName + "_tmp" and is renamed to fileName + "_ready" only after a
		// completed transfer, so a partial file never carries the ready name.
		outputFile = new File(fileName + "_tmp");
		InputStream inputStream = null;
		boolean stream = false;
		PowerManager.WakeLock wl = AppUtils.getAppLoc(context);
		long start = 0;
		Thread checker = null;
		// only a permit actually taken may be given back
		boolean acquired = false;
		try {
			wl.acquire();
			if (notificationManager != null) {
				notificationManager.updateNotification(fileName, 0, size,
						DownloadNotificationManager.DownloadStatus.DOWNLOADING);
			}
			// The wake lock and the downloading notification are taken before blocking here, so a
			// queued download already shows as in progress.
			semaphore.acquire();
			acquired = true;

			start = System.currentTimeMillis();
			MTLog.d(getClass().getName(), "download begining");
			MTLog.d(getClass().getName(), "download url:" + packetDef.getUrl());
			check = true;
			final File file = new File(fileName + "_tmp");
			// Start checking thread
			checker = new Thread("Checker:" + fileName) {
				@Override
				public void run() {
					try {
						long prevSize = 0, csize = 0;
						int nochange = 0;
						while (check && working) {
							csize = file.length();
							if (ftpConnecting) {
								if (waitingForWifi) {
									notificationManager
											.updateNotification(
													fileName,
													csize,
													size,
													DownloadNotificationManager.DownloadStatus.WIFI_WAITING);
								} else {
									notificationManager
											.updateNotification(
													fileName,
													csize,
													size,
													DownloadNotificationManager.DownloadStatus.RECONNECT);
								}
							} else {
								// With one-second sleeps, nine checks in a row at the same file
								// length (about nine seconds with no new bytes) trigger closeAll,
								// ending the blocked transfer so the main loop's retry path
								// reconnects.
								if (prevSize == csize) {
									nochange++;
									if (nochange > 8) {
										MTLog.e(
												AppUtils.getTag(this),
												"Download is stocked, drop connection for:"
														+ packetDef
																.getFileName()
														+ " " + csize + "/"
														+ packetDef.getFileSize());
										closeAll();
										nochange = 0;
									}
								} else {
									nochange = 0;
								}
								prevSize = csize;
								notificationManager
										.updateNotification(
												fileName,
												csize,
												size,
												DownloadNotificationManager.DownloadStatus.DOWNLOADING);
							}
							sleep(1000);
						}
					} catch (InterruptedException e) {
						MTLog.d(AppUtils.getTag(this), "interuppted");
					}
				}
			};
			// The checker only starts when there is a notification manager, which is why its
			// updateNotification calls need no null check.
			if (notificationManager != null) {
				checker.start();
			}
			long lastDownloadTimestamp = System.currentTimeMillis();
			long lastSize = 0;
			URL url = new URL(packetDef.getFtpUrl());
			ftpClient = new FTPClient();
			boolean canceled = false;
			boolean end = false;
			while (!canceled && !end && working) {

				// Both waiting branches skip the progress check below, so time spent waiting for
				// the network never counts toward the three-minute cancel limit.
				if (connectionType != netStatus.getConnectionType()
						&& connectionType == NetStatus.ConnectionType.WIFI) {
					// we are waiting for wifi
					ftpConnecting = true;
					waitingForWifi = true;
					Thread.sleep(CONNECTION_SHORT_TIMEOUT);
					continue;

				} else if (netStatus.getConnectionType() == NetStatus.ConnectionType.DISCONNECT) {
					ftpConnecting = true;
					waitingForWifi = false;
					Thread.sleep(CONNECTION_SHORT_TIMEOUT);
					continue;
				} else {
					waitingForWifi = false;
				}
				try {
					// Opened in append mode and paired with setRestartOffset: if 40000 of 100000
					// bytes are already on disk, the server is asked to start at byte 40000 and
					// the new bytes are appended.
					fileOutputStream = new FileOutputStream(outputFile, true);

					// The URL's user info is expected as user:password, and the two halves become
					// the login name and password.
					String[] username = url.getUserInfo().split(":");
					ftpClient.setConnectTimeout(CONNECTION_TIMEOUT);
					ftpClient.connect(url.getHost());
					ftpClient.login(username[0], username[1]);
					ftpClient.setFileType(FTP.BINARY_FILE_TYPE);
					ftpClient.enterLocalPassiveMode();
					ftpClient.setRestartOffset(outputFile.length());
					ftpClient.setDataTimeout(CONNECTION_TIMEOUT);
					ftpConnecting = false;
					// A temporary file already at the declared size counts as finished without a
					// transfer.
					if (file.length() != packetDef.getFileSize()) {
						end = ftpClient.retrieveFile(url.getPath(),
								fileOutputStream);
					} else {
						end = true;
					}
				} catch (Throwable e) {
					MTLog.e(AppUtils.getTag(this), "Download problem", e);
				} finally {
					if (fileOutputStream != null) {
						try {
							fileOutputStream.close();
						} catch (IOException e) {
							MTLog.e(AppUtils.getTag(this), "close stream failed", e);
						}
					}
				}
				// Any growth since the previous attempt resets the three-minute timer. Otherwise
				// the loop retries until the last growth is more than 180000 ms old, then cancels.
				// Every retry first waits CONNECTION_RETRY (2 s).
				if (!end && working) {
					if (outputFile.length() > lastSize) {
						lastSize = outputFile.length();
						lastDownloadTimestamp = System.currentTimeMillis();
					} else if(waitingForWifi || ((System.currentTimeMillis() - lastDownloadTimestamp) <= CONNECTION_NO_DOWNLOAD_TIME_BEFORE_CANCEL)){
						// this will be continue as long as wifi will be available
					} else {
						canceled = true;
					}
					ftpConnecting = true;
					Thread.sleep(CONNECTION_RETRY);
					MTLog.e(AppUtils.getTag(this), "Try to reconnect for file:" + packetDef.getFileName());
				}
			}
			check = false;
			// A cancelled download keeps its temporary file and reports failure through types[2];
			// the finally block still runs and delivers the result.
			if (canceled) {
				result = new Pair<IPacketDef, Throwable>(packetDef,
						new IllegalArgumentException(
								"FTP connection not avaliable"));
				if (notificationManager != null) {
					notificationManager.finishNotification(fileName,
							types[2], size);
				}
				return;
			}
			// Success needs both a completed retrieve and a non-empty file; index 1 of the finish
			// types is the success type and index 2 the failure type.
			if (outputFile.length() > 0 && end) {
				outputFile.renameTo(new File(fileName + "_ready"));
				check = false;

				MTLog.d(AppUtils.getTag(this), "download ready in"
						+ (((System.currentTimeMillis() - start) / 1000) + " sec"));
				result = new Pair<IPacketDef, Throwable>(packetDef, null);
				if (notificationManager != null) {
					notificationManager.finishNotification(fileName,
							types[1], size);
				}
			} else {
				result = new Pair<IPacketDef, Throwable>(packetDef,
						new IllegalArgumentException("File is empty"));
				if (notificationManager != null) {
					notificationManager.finishNotification(fileName,
							types[2], size);
				}
			}
		} catch (Throwable e) {
			// An unexpected error discards the partial file, so no resume data is kept.
			if (outputFile != null) {
				outputFile.delete();
			}
			MTLog.e(AppUtils.getTag(this), "File loading failed", e);
			result = new Pair<IPacketDef, Throwable>(packetDef, e);
			if (notificationManager != null) {
				notificationManager.finishNotification(fileName,
						types[2], size);
			}
		} finally {
			wl.release();
			if (checker != null) {
				checker.interrupt();
			}
			check = false;
			working = false;
			if (acquired) {
				semaphore.release();
			}
			try {
				closeAll();
			} catch (Throwable e) {
				MTLog.e(AppUtils.getTag(this), "close all failed", e);
			}

			if (stream) {
				try {
					inputStream.close();
				} catch (Throwable e) {
					MTLog.e(AppUtils.getTag(this), "close of url input stream failed", e);
				}
			}
			// The callback is skipped when breakLoading has cleared it, so a cancelled download
			// reports nothing to its caller.
			if (result != null && onFinishAction != null) {
				onFinishAction.doIt(result);
			}
		}
	}

	public boolean isWorking() {
		return working;
	}

	/**
	 * The FTP logout and disconnect run on a new thread, while the stream close runs on the
	 * calling thread because run() is invoked directly.
	 */
	private void closeAll() {
		if (httpclient != null) {
			httpclient.getConnectionManager().shutdown();
		}
		if (ftpClient != null) {
			new Thread() {
				public void run() {
					try {
						ftpClient.logout();
						ftpClient.disconnect();
					} catch (Throwable e) {
						MTLog.e(AppUtils.getTag(this), "close ftp client failed", e);
					}
				}
			}.start();
		}
		if (fileOutputStream != null) {
			new Thread() {
				public void run() {

					try {
						fileOutputStream.close();
					} catch (IOException e) {
						MTLog.e(AppUtils.getTag(this), "close stream failed", e);
					}
				}
			}.run();
		}
	}

	/**
	 * Marks the loader as stopped and shows the cancelled type (types[3]). It then closes
	 * connections, interrupts this thread to wake any sleep or semaphore wait, and deletes the
	 * temporary file.
	 */
	public void breakLoading() {
		if (notificationManager != null) {
			notificationManager.finishNotification(fileName,
					types[3], size);
		}
		this.onFinishAction = null;

		this.working = false;
		closeAll();
		interrupt();
		if (outputFile != null) {
			outputFile.delete();
		}

	}

	public int getNotificationId() {
		return notificationId;
	}

	/**
	 * Opens a separate client with the two-second connect timeout, logs in, and returns true only
	 * when the last reply code is a positive completion (2xx). Any exception returns false, and
	 * the client is disconnected either way.
	 */
	public static boolean checkFtpAvaliability(URL ftpUrl) {
		FTPClient ftpClient = new FTPClient();
		try {
			String[] username = ftpUrl.getUserInfo().split(":");
			ftpClient.setConnectTimeout(CONNECTION_SHORT_TIMEOUT);
			ftpClient.connect(ftpUrl.getHost());
			ftpClient.login(username[0], username[1]);
			int reply = ftpClient.getReplyCode();
			return FTPReply.isPositiveCompletion(reply);
		} catch (Throwable e) {
			MTLog.e(AppUtils.getTag(FtpLoader.class), "FTP connection check falied");
			return false;
		} finally {
			try {
				ftpClient.disconnect();
			} catch (IOException e) {
			}
		}
	}
}
