/*
 * Runs on a background thread under a wake lock and a lock shared by all instances. It returns the
 * stored data at once when the cached packet list is fresh; otherwise it downloads the lists,
 * caches them and fires CACHE_MAIN_LOADED. The optional progress dialog counts the packets
 * checked, and cancelling it calls cancel(), which drops the callback and closes the HTTP
 * connections. The outcome reaches onFinishAction on the UI thread. The finally block sets the
 * storage's ready-to-write flag from whether every packet had a positive size.
 */
package com.valralor.mobitrip.loading.urlmanager;

import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.PowerManager;

import com.valralor.mobitrip.MTLog;
import com.valralor.mobitrip.R;
import com.valralor.mobitrip.commons.map.MapDef;
import com.valralor.mobitrip.commons.map.MapLinksList;
import com.valralor.mobitrip.commons.packet.DataPacketDef;
import com.valralor.mobitrip.commons.packet.DataPacketList;
import com.valralor.mobitrip.loading.HttpHelper;
import com.valralor.mobitrip.loading.ServerDataStorage;
import com.valralor.mobitrip.preferences.MobiTripContext;
import com.valralor.mobitrip.programs.ProgramModeType;
import com.valralor.mobitrip.ui.CustomeProgressDialog;
import com.valralor.mobitrip.utils.ActionSingle;
import com.valralor.mobitrip.utils.AppUtils;
import com.valralor.mobitrip.utils.Either;

import java.net.ConnectException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.client.HttpClient;

/**
 * Loads the packet list, and with loadMaps the map links too, into the ServerDataStorage under
 * the url container's keys. A programModeType other than UNKNOWN keeps only packets of that type.
 */
public class MainLoader extends AsyncTask<String, Integer, Either<ServerDataStorage, Throwable>> implements LoaderManager.PacketListLoader {

	/**
	 * Created only when the cache is stale. It is shut down both by cancel() and by the finally
	 * block, so a download blocked on it can be stopped from the UI.
	 */
	private HttpClient httpClient = null;
	/**
	 * Null unless showProgressDialog was true; every use checks for that.
	 */
	private CustomeProgressDialog progressDialog;
	/**
	 * Cleared by cancel(), so after that neither onPostExecute nor onCancelled calls it.
	 */
	private ActionSingle<Either<ServerDataStorage, Throwable>> onFinishAction;
	private Context context;
	private MobiTripContext mobiTripContext;
	private UrlHelper urlContainer;
	private boolean loadMaps;
	private ProgramModeType programModeType;

	public MainLoader(UrlHelper urlContainer, boolean showProgressDialog, ActionSingle<Either<ServerDataStorage, Throwable>> onFinishAction,
			boolean loadMaps, MobiTripContext mobiTripContext, Context context, ProgramModeType programModeType){
		this.urlContainer = urlContainer;
		this.onFinishAction = onFinishAction;
		this.loadMaps = loadMaps;
		this.mobiTripContext = mobiTripContext;
		this.context = context;
		this.programModeType = programModeType;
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
				// Cancelling the dialog cancels the whole load, which also drops the callback.
				progressDialog.dismiss();
				MainLoader.this.cancel();
			}
		});
		progressDialog.show();
	}

	@Override
	public void execute(){
		execute(new String[0]);
	}

	@Override
	public void cancel(){
		// Cleared first so a load cancelled this way delivers nothing. cancel(true) interrupts the
		// worker, and the shutdown closes the connections it may be waiting on.
		onFinishAction = null;
		cancel(true);
		if(httpClient != null)
			httpClient.getConnectionManager().shutdown();
	}

	@Override
	protected Either<ServerDataStorage, Throwable> doInBackground(String... params) {
		Thread currentThread = Thread.currentThread();
		currentThread.setName(getClass().getSimpleName());
		// The finally block sets ready-to-write true when both flags end true and false when
		// allFine is false. Otherwise it leaves the flag as it was, as on a fresh cache hit
		// (allFine true, writeCache false).
		boolean writeCache = false;
		boolean allFine = true;
		Either<ServerDataStorage, Throwable> ret = new Either<ServerDataStorage, Throwable>();
		final PowerManager.WakeLock wakeLock = AppUtils.getAppLoc(context);
		try {
			wakeLock.acquire();
			// Instances run this block one at a time.
			synchronized (MainLoader.class) {
				final ServerDataStorage dataStorage = mobiTripContext.getServerDataStorage();
				String packetsUrl = urlContainer.getPacketsKey();
				MTLog.d(AppUtils.getTag(this), "check cache");
				// A fresh cache is returned without any request; httpClient stays null, so the
				// finally block has nothing to shut down.
				if(dataStorage.isCacheFresh(ServerDataStorage.Type.PACKETS, packetsUrl)){
					ret.setLeft(dataStorage);
					return ret;
				}
				this.httpClient = HttpHelper.getFastHttpClient();

				MTLog.d(getClass().getName(), "download url:" + packetsUrl);
				DataPacketList packets = HttpHelper.readJsonFromUrl(DataPacketList.class, httpClient, packetsUrl, 2, 0, true, false, context);
				if(packets == null){
					ret.setRight(new ConnectException("Packet list empty"));
					return ret;
				}
				// Null or UNKNOWN keeps every packet.
				if(programModeType != null && !programModeType.equals(ProgramModeType.UNKNOWN))
					packets = onlyOfType(packets);

				MapLinksList mapLinks = null;
				String mapsUrl = urlContainer.getMapsKey();
				if(loadMaps){
					MTLog.d(getClass().getName(), "download url:" + mapsUrl);
					mapLinks = HttpHelper.readJsonFromUrl(MapLinksList.class, httpClient, mapsUrl, 2, 0, true, false, context);
					if(mapLinks == null){
						ret.setRight(new ConnectException("Map links list empty"));
						return ret;
					}
				}

				if(progressDialog != null)
					progressDialog.setMax(packets.getPktListSize());
				for(DataPacketDef packet : packets.getDataPackets()){
					// Returning null here is harmless: a cancelled AsyncTask calls onCancelled
					// instead of onPostExecute.
					if(isCancelled())
						return null;
					// One null packet, or one with size 0 or less, clears allFine for the whole
					// list.
					if(packet == null || packet.getPacketFileSize() <= 0)
						allFine = false;
					if(progressDialog != null)
						progressDialog.incrementProgressBy(1);
				}

				// The server's last update time is the list version; a list without it gets 0.
				long now = System.currentTimeMillis();
				// The packet list gets the current time only when every packet passed the check
				// above, else 0; the map links always get now.
				dataStorage.addToCache(packetsUrl, packets, packets.isLastUpdatedSet() ? packets.getLastUpdated() : 0L, allFine ? now : 0L);
				if(mapLinks != null)
					dataStorage.addToCache(mapsUrl, mapLinks, mapLinks.isLastUpdatedSet() ? mapLinks.getLastUpdated() : 0L, now);
				writeCache = allFine;
				mobiTripContext.fireAction(MobiTripContext.CACHE_MAIN_LOADED);
				ret.setLeft(dataStorage);
			}
		} catch (Exception e) {
			MTLog.e(AppUtils.getTag(this), "Packets download failed", e);
			// Any failure becomes the right side. allFine keeps its value, so the finally block
			// still clears ready-to-write after a bad packet.
			ret.setRight(e);
		} finally {
			wakeLock.release();
			if(allFine && writeCache)
				mobiTripContext.getServerDataStorage().setReadyToWrite(true);
			else if(!allFine)
				mobiTripContext.getServerDataStorage().setReadyToWrite(false);
			if(httpClient != null)
				httpClient.getConnectionManager().shutdown();
		}
		return ret;
	}

	/**
	 * Keeps packets whose type equals the mode's id, with the map definitions they refer to, keyed
	 * by map id, so packets sharing a map give one entry. The list's last update time is carried
	 * over.
	 */
	private DataPacketList onlyOfType(DataPacketList packets){
		List<DataPacketDef> kept = new ArrayList<DataPacketDef>();
		Map<Integer, MapDef> maps = new HashMap<Integer, MapDef>();
		for(DataPacketDef packet : packets.getDataPackets()){
			if(packet.getPacketType() != programModeType.getId())
				continue;
			kept.add(packet);
			MapDef mapDef = packets.getMapDef(packet);
			if(mapDef != null)
				maps.put(packet.getMapId(), mapDef);
		}
		return new DataPacketList(kept, maps, packets.getLastUpdated());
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
		// Reached when the task is cancelled through cancel(boolean) directly; the callback then
		// gets an IllegalStateException on the right.
		if(onFinishAction != null) {
			Either<ServerDataStorage, Throwable> ret = new Either<ServerDataStorage, Throwable>();
			ret.setRight(new IllegalStateException("Task canceled"));
			onFinishAction.doIt(ret);
		}
		if(progressDialog != null)
			progressDialog.dismiss();
	}
}
