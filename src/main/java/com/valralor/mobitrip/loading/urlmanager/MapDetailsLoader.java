/*
 * Fetches one map list on a background thread while holding a wake lock, with an optional spinner
 * dialog whose cancel cancels the task. A null download becomes a ConnectException and any
 * exception is caught, so doInBackground always returns an Either. cancel() drops the callback
 * before cancelling, so a load stopped that way reports nothing.
 */
package com.valralor.mobitrip.loading.urlmanager;

import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.PowerManager;

import com.valralor.mobitrip.MTLog;
import com.valralor.mobitrip.R;
import com.valralor.mobitrip.commons.map.MapList;
import com.valralor.mobitrip.loading.HttpHelper;
import com.valralor.mobitrip.ui.CustomeProgressDialog;
import com.valralor.mobitrip.utils.ActionSingle;
import com.valralor.mobitrip.utils.AppUtils;
import com.valralor.mobitrip.utils.Either;

import java.net.ConnectException;

import org.apache.http.client.HttpClient;

/**
 * Downloads the details of the maps named in the url. The callback always gets an Either: the map
 * list on the left, or the failure on the right.
 */
public class MapDetailsLoader extends AsyncTask<String, Integer, Either<MapList, Throwable>> {

	/**
	 * Set in doInBackground and shut down both there and by cancel(), so a blocked download can be
	 * stopped from the UI.
	 */
	private HttpClient httpClient = null;
	private CustomeProgressDialog progressDialog;
	private ActionSingle<Either<MapList, Throwable>> onFinishAction;
	private Context context;
	private String url;

	public MapDetailsLoader(String url, boolean showProgressDialog,
			ActionSingle<Either<MapList, Throwable>> onFinishAction, Context context) {
		this.url = url;
		this.onFinishAction = onFinishAction;
		this.context = context;
		if(showProgressDialog)
			runProgressDialog();
	}

	private void runProgressDialog(){
		progressDialog = new CustomeProgressDialog(android.R.drawable.ic_dialog_info, context);
		progressDialog.setTitle(R.string.communication_with_server);
		progressDialog.setStyle(CustomeProgressDialog.SPINNER);
		progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				progressDialog.dismiss();
				MapDetailsLoader.this.cancel();
			}
		});
		progressDialog.show();
	}

	public void cancel(){
		// Cleared before cancel(true) so that onCancelled finds no callback.
		onFinishAction = null;
		cancel(true);
		if(httpClient != null)
			httpClient.getConnectionManager().shutdown();
	}

	@Override
	protected Either<MapList, Throwable> doInBackground(String... params) {
		Thread.currentThread().setName(getClass().getSimpleName());
		Either<MapList, Throwable> ret = new Either<MapList, Throwable>();
		final PowerManager.WakeLock wakeLock = AppUtils.getAppLoc(context);
		try {
			wakeLock.acquire();
			this.httpClient = HttpHelper.getFastHttpClient();
			MTLog.d(AppUtils.getTag(this), "download url:" + url);
			MapList mapList = HttpHelper.readJsonFromUrl(MapList.class, httpClient, url, 2, 0, true, false, context);
			// A null result counts as a connection failure rather than an empty list.
			if(mapList == null)
				ret.setRight(new ConnectException("Map list empty"));
			else
				ret.setLeft(mapList);
		} catch (Exception e) {
			MTLog.e(AppUtils.getTag(this), "Map details download failed", e);
			ret.setRight(e);
		} finally {
			// Released and shut down on every path, failures included.
			wakeLock.release();
			if(httpClient != null)
				httpClient.getConnectionManager().shutdown();
		}
		return ret;
	}

	@Override
	protected void onPostExecute(Either<MapList, Throwable> ret){
		if(onFinishAction != null)
			onFinishAction.doIt(ret);
		// The callback runs before the dialog is dismissed.
		if(progressDialog != null)
			progressDialog.dismiss();
	}

	@Override
	protected void onCancelled(){
		// Only reached when cancelled without cancel(); the callback then gets an
		// IllegalStateException on the right.
		if(onFinishAction != null) {
			Either<MapList, Throwable> ret = new Either<MapList, Throwable>();
			ret.setRight(new IllegalStateException("Task canceled"));
			onFinishAction.doIt(ret);
		}
		if(progressDialog != null)
			progressDialog.dismiss();
	}
}
