/*
 * Downloads a map over FTP by handing the wrapped map definition and map-specific notification
 * types to FtpLoader, and keeps the wrapper so the loader can hand it back to callers.
 */
package com.valralor.mobitrip.loading.loaders;

import android.content.Context;
import android.util.Pair;

import com.valralor.mobitrip.DownloadNotificationManager;
import com.valralor.mobitrip.commons.packet.IPacketDef;
import com.valralor.mobitrip.loading.wrappers.MapDefWrapper;
import com.valralor.mobitrip.utils.ActionSingle;

public class MapFtpLoader extends FtpLoader {
	
	private MapDefWrapper mapDefWrapper;

	public MapFtpLoader(int id, MapDefWrapper mapDefWrapper,
			ActionSingle<Pair<? extends IPacketDef, Throwable>> onFinishAction,
			DownloadNotificationManager notificationManager, Context context) {
		// Order matters: FtpLoader reads index 1 on success, 2 on failure and 3 on cancellation.
		super(id, mapDefWrapper.getMapDef(), onFinishAction, notificationManager,
				new DownloadNotificationManager.FinishType[] {
						DownloadNotificationManager.FinishType.MAP_DOWNLOAD,
						DownloadNotificationManager.FinishType.MAP_SUCCESS,
						DownloadNotificationManager.FinishType.MAP_FAILED,
						DownloadNotificationManager.FinishType.MAP_CANCELED }, context);
		this.mapDefWrapper = mapDefWrapper;
	}

	public MapDefWrapper getMapDefWrapper() {
		return mapDefWrapper;
	}	
}
