/*
 * Downloads one diff packet over HTTP on its own thread. The body is written to a temporary file
 * under the application download directory and renamed to a ready file on HTTP 200. The outcome is
 * wrapped in an Either: the wrapper on the left for success, or a Throwable on the right for
 * another status or any exception. The finally block hands that Either to the finish callback. A
 * wake lock is held for the whole download, and packetFile builds both file names and rejects any
 * name that resolves outside the download directory.
 */
package com.valralor.mobitrip.loading.loaders;

import android.content.Context;
import android.os.PowerManager;

import com.valralor.mobitrip.MTLog;
import com.valralor.mobitrip.loading.HttpHelper;
import com.valralor.mobitrip.loading.wrappers.DiffPacketDefWrapper;
import com.valralor.mobitrip.utils.ActionSingle;
import com.valralor.mobitrip.utils.AppUtils;
import com.valralor.mobitrip.utils.DirUtils;
import com.valralor.mobitrip.utils.Either;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;

public class PackageUpgradeFtpLoader extends Thread {
	
	private volatile Either<DiffPacketDefWrapper, Throwable> result;
	private volatile boolean working = false;
	
	private ActionSingle<Either<DiffPacketDefWrapper, Throwable>> onFinishAction;
	
	private Context context;
	private DiffPacketDefWrapper diffPacketDefWrapper;
	
	public PackageUpgradeFtpLoader(DiffPacketDefWrapper diffPacketDefWrapper, ActionSingle<Either<DiffPacketDefWrapper, Throwable>> onFinishAction, Context context) {
		this.context = context;
		this.onFinishAction = onFinishAction;
		this.diffPacketDefWrapper = diffPacketDefWrapper;
		setName(getClass().getSimpleName() + diffPacketDefWrapper.getDiffPacketDef().toString());
		final File ddir = new File(DirUtils.APPLICATION_DOWNLOAD_DIR);
		AppUtils.myMkDirsSilet(ddir);
	}
	
	@Override
	public void run() {
		working = true;
		final Either<DiffPacketDefWrapper, Throwable> either =  new Either<DiffPacketDefWrapper, Throwable>();
		InputStream inputStream = null;
		FileOutputStream out = null;

		PowerManager.WakeLock wakeLock = AppUtils.getAppLoc(context);
		// Acquired outside the try, so the release in finally only ever follows a successful
		// acquire.
		wakeLock.acquire();
		
		HttpClient httpclient = null;
		HttpResponse response = null;
		try {
			long startTime = System.currentTimeMillis();
			MTLog.d(AppUtils.getTag(this), "download begining");
			MTLog.d(AppUtils.getTag(this), "download url:" + diffPacketDefWrapper.getDiffPacketDef().getPacketUrl());
			// Both paths are resolved first, so an invalid packet file name throws before any
			// request and comes back as a Right result.
			File file = packetFile("_tmp");
			File readyFile = packetFile("_ready");
			out = new FileOutputStream(file);
			HttpGet get = new HttpGet(diffPacketDefWrapper.getDiffPacketDef().getPacketUrl());
			httpclient = HttpHelper.getLongHttpClient();
			response = httpclient.execute(get);
			if(response.getStatusLine().getStatusCode() == HttpStatus.SC_OK){			
				HttpEntity entity = response.getEntity();
				entity.writeTo(out);
				// The rename happens only after the whole body is written, so a file under the
				// _ready name never holds a partial download.
				file.renameTo(readyFile);
				MTLog.d(AppUtils.getTag(this), "download ready in" + (System.currentTimeMillis() - startTime)/1000 + " sec");
				either.setLeft(diffPacketDefWrapper);
			} else {
				either.setRight(new IllegalArgumentException("Error " + response.getStatusLine().getStatusCode() + "during http processing"));
			}
			result = either;
		} catch (Throwable e) {
			MTLog.e(AppUtils.getTag(this), "File loading failed", e);
			either.setRight(e);
			result = either;
		} finally {
			if(response != null){
				try {
					// Consuming the rest of the entity frees the connection before the connection
					// manager is shut down.
					response.getEntity().consumeContent();
				} catch (IOException e) {
					MTLog.e(AppUtils.getTag(this), "close of url input stream failed");
				}				
			}
			if(httpclient != null)
				httpclient.getConnectionManager().shutdown();
			wakeLock.release();
			AppUtils.closeStream(inputStream);
			if(out != null){
				try {
					out.close();
				} catch (IOException e) {
					MTLog.e(AppUtils.getTag(this), "close of file output stream failed");
				}
			}
			
			// The callback runs on this worker thread, after every resource above has been
			// released.
			if(result != null && onFinishAction != null){
				onFinishAction.doIt(result);
			}
		}
	}
	
	public boolean isWorking() {
		return working;
	}
	
	public void breakLoading(){
		working = false;
		interrupt();		
		try {
			File file = packetFile("_tmp");
			file.delete();
		} catch (IOException e) {
			MTLog.e(AppUtils.getTag(this), "Packet file resolving failed", e);
		}
	}

	/**
	 * Canonical paths catch names with .. parts: with base /d, a name of ../x gives /x_tmp, which
	 * lacks the /d/ prefix, so it throws.
	 */
	private File packetFile(String suffix) throws IOException {
		String basePath = new File(DirUtils.APPLICATION_DOWNLOAD_DIR + "/").getCanonicalPath();
		File file = new File(DirUtils.APPLICATION_DOWNLOAD_DIR + "/" + diffPacketDefWrapper.getDiffPacketDef().getPacketFileName() + suffix);
		// Adding the separator keeps a sibling such as /d2 from passing as inside /d.
		String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
		if (!file.getCanonicalPath().startsWith(prefix))
			throw new IOException("Invalid packet file name");
		return file;
	}

	public DiffPacketDefWrapper getDiffPacketDefWrapper() {
		return diffPacketDefWrapper;
	}
}
