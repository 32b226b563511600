/*
 * Fetches the diff packet list for installed data packets in the local language as an AsyncTask
 * and caches it in the shared ServerDataStorage. With no packets in the database, it caches an
 * empty list under the base upgrade URL and returns. Otherwise it builds a URL from the matching
 * packets and the app version and returns a fresh cached entry if there is one. If not, it
 * downloads the JSON and checks each entry, storing the list with the current time or with 0. All
 * of this runs while holding the MainLoader.class lock, and the finish callback gets the result on
 * the UI thread through onPostExecute or onCancelled.
 */
package com.valralor.mobitrip.loading.urlmanager;

import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.PowerManager;

import com.valralor.mobitrip.MTLog;
import com.valralor.mobitrip.MobiTripActivity;
import com.valralor.mobitrip.R;
import com.valralor.mobitrip.commons.packet.DataPacketDef;
import com.valralor.mobitrip.commons.packet.DiffPacketDef;
import com.valralor.mobitrip.commons.packet.DiffPacketList;
import com.valralor.mobitrip.commons.packet.PacketDef;
import com.valralor.mobitrip.loading.HttpHelper;
import com.valralor.mobitrip.loading.ServerDataStorage;
import com.valralor.mobitrip.preferences.MobiTripContext;
import com.valralor.mobitrip.programs.ProgramModesManager;
import com.valralor.mobitrip.ui.CustomeProgressDialog;
import com.valralor.mobitrip.utils.ActionSingle;
import com.valralor.mobitrip.utils.AppUtils;
import com.valralor.mobitrip.utils.Either;
import com.valralor.mobitrip.utils.Language;

import java.net.ConnectException;
import java.util.ArrayList;
import java.util.Set;

import org.apache.http.client.HttpClient;

public class DeltaListLoader extends AsyncTask<String, Integer, Either<ServerDataStorage, Throwable>>{
	
	private HttpClient httpClient = null;
	private CustomeProgressDialog progressDialog;	
	private ActionSingle<Either<ServerDataStorage, Throwable>> onFinishAction;
	private Context context;
	private MobiTripContext mobiTripContext;
	private UrlHelper urlContainer;

	public DeltaListLoader(UrlHelper urlContainer, ActionSingle<Either<ServerDataStorage, Throwable>> onFinishAction, 
			boolean showProgressDialog, MobiTripContext mobiTripContext, Context context){
		this.onFinishAction = onFinishAction;
		this.context = context;
		this.mobiTripContext = mobiTripContext;
		this.urlContainer = urlContainer;
		if(showProgressDialog)
			runProgressDialog();
	}

	private void runProgressDialog(){
		progressDialog = new CustomeProgressDialog(android.R.drawable.ic_dialog_info, context);
		progressDialog.setTitle(R.string.communication_with_server);
		progressDialog.setStyle(2);
		progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			
			@Override
			public void onCancel(DialogInterface dialog) {
				progressDialog.dismiss();
				DeltaListLoader.this.cancel();
			}
		});
		progressDialog.show();
	}
	
	public void cancel(){
		// Clearing the callback before cancelling means onCancelled and onPostExecute both skip
		// it, so a cancel made through this method reports nothing to the caller.
		onFinishAction = null;
		cancel(true);
		if(httpClient != null)
			httpClient.getConnectionManager().shutdown();
	}
	
	@Override
	protected Either<ServerDataStorage, Throwable> doInBackground(String... params) {
		Thread currentThread = Thread.currentThread();
		currentThread.setName(getClass().getSimpleName());
		boolean writeCache = false;
		boolean allFine = true;
		Either<ServerDataStorage, Throwable> ret = new Either<ServerDataStorage, Throwable>();
		final PowerManager.WakeLock wakeLock = AppUtils.getAppLoc(context);
		try {		
			wakeLock.acquire();
			synchronized (MainLoader.class) {
				MTLog.d(AppUtils.getTag(this), "check data version");
				final ServerDataStorage dataStorage = mobiTripContext.getServerDataStorage();
				this.httpClient = HttpHelper.getFastHttpClient();
			
				ProgramModesManager pmm = ProgramModesManager.getProgramModesManager(mobiTripContext, context);
				Set<DataPacketDef> packets = pmm.readPacketDefsFromDatabase();
				// The empty case sets writeCache while allFine stays true, so finally sets
				// readyToWrite to true.
				if(packets.size() == 0) {
					dataStorage.clear(ServerDataStorage.Type.DIFF_PACKETS);
					dataStorage.addToCache(urlContainer.getUpgradeUrlJsonMain(), new DiffPacketList(new ArrayList<DiffPacketDef>()), System.currentTimeMillis());
					ret.setLeft(dataStorage);			
					writeCache = true;
					return ret;
				}
				StringBuilder sb = new StringBuilder();
				for(PacketDef packet : packets){
					// Only packets whose language id matches the local one, ignoring case, join
					// the list. For example, matching packets A and B give the segment A,B and the
					// URL base/A,B?appver= followed by the current version.
					if(packet.getLngId().equalsIgnoreCase(Language.getLocalLanguage().getStringId())){
						if(sb.length() != 0){
							sb.append(",");
						}
						sb.append(packet.toString());							
					}
				}
				String postfix = "/" + sb.toString() + "?appver=" + MobiTripActivity.getCurrentVersion();					
				String url = urlContainer.getUpgradeUrlJsonMain() + postfix;
				
				MTLog.d(getClass().getName(), "download begining");
				MTLog.d(getClass().getName(), "download url:" + sb.toString());
				
				MTLog.d(AppUtils.getTag(this), "check cache");
				// Both checks must pass; a cached entry that is no longer fresh is downloaded
				// again.
				if(dataStorage.isCached(ServerDataStorage.Type.DIFF_PACKETS, url) && dataStorage.isCacheFresh(ServerDataStorage.Type.DIFF_PACKETS, url)){
					ret.setLeft(dataStorage);
					return ret;
				}
				DiffPacketList diffPackets = HttpHelper.readJsonFromUrl(DiffPacketList.class, httpClient, url, 2, 0, true, false, context);
				if(diffPackets == null){
					ret.setRight(new ConnectException("Packet list empty"));
					return ret;
				}
				if(progressDialog != null)
					progressDialog.setMax(diffPackets.getPktListSize());
				for(DiffPacketDef packet : diffPackets.getDiffDataPackets()){
					// Returning null skips caching. In finally, readyToWrite is then set false
					// only if a bad entry was already seen, and left alone otherwise.
					if(isCancelled())
						return null;
					// A null entry or a non-positive size marks the whole list as not fine. The
					// loop still continues, so the progress bar advances once per entry.
					if(packet == null || packet.getPacketFileSize() <= 0)
						allFine = false;
					if(progressDialog != null)
						progressDialog.incrementProgressBy(1);
				}	
				if(allFine) {
					mobiTripContext.getServerDataStorage().addToCache(url, diffPackets, System.currentTimeMillis());
					writeCache = true;
				} else {
					// The list is still stored, but with timestamp 0 instead of now, and
					// writeCache false keeps readyToWrite from being set true.
					mobiTripContext.getServerDataStorage().addToCache(url, diffPackets, 0L);
					writeCache = false;
				}
				mobiTripContext.fireAction(MobiTripContext.CACHE_DIFF_LOADED);
				ret.setLeft(mobiTripContext.getServerDataStorage());
			}
		} catch (Exception e) {
			MTLog.e(AppUtils.getTag(this), "Packets download failed", e);
			ret.setRight(e);
		} finally {
			wakeLock.release();
			// readyToWrite becomes true after a fully valid list is cached or in the empty case,
			// and false after any bad entry. It is left unchanged on a fresh cache hit, on a
			// failed read or on an exception before caching.
			if(allFine && writeCache)
				mobiTripContext.getServerDataStorage().setReadyToWrite(true);
			else if(!allFine)
				mobiTripContext.getServerDataStorage().setReadyToWrite(false);
			if(httpClient != null)
				httpClient.getConnectionManager().shutdown();
		}
		return ret;
	}	
	
	@Override
	protected void onPostExecute(Either<ServerDataStorage, Throwable> ret){
		if(onFinishAction != null)
			onFinishAction.doIt(ret);
		if(progressDialog != null)
			progressDialog.dismiss();
	}
	
	@Override
	protected void onCancelled(){
		if(onFinishAction != null) {
			Either<ServerDataStorage, Throwable> ret = new Either<ServerDataStorage, Throwable>();
			// This reaches the caller as a Right holding IllegalStateException. That happens only
			// when the task was cancelled without going through the no-argument cancel, which
			// clears the callback.
			ret.setRight(new IllegalStateException("Task canceled"));
			onFinishAction.doIt(ret);
		}
		if(progressDialog != null)
			progressDialog.dismiss();
	}
}
