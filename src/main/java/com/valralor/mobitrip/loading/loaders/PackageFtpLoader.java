/*
 * Downloads a data package over FTP by passing the wrapped packet definition and package-specific
 * notification types to FtpLoader; the wrapper is kept and returned by getDataPacketDefWrapper.
 */
package com.valralor.mobitrip.loading.loaders;

import android.content.Context;
import android.util.Pair;

import com.valralor.mobitrip.DownloadNotificationManager;
import com.valralor.mobitrip.commons.packet.IPacketDef;
import com.valralor.mobitrip.loading.wrappers.DataPacketDefWrapper;
import com.valralor.mobitrip.utils.ActionSingle;

public class PackageFtpLoader extends FtpLoader {
	
	private DataPacketDefWrapper dataPacketDefWrapper;

	public PackageFtpLoader(Integer notificationId, DataPacketDefWrapper dataPacketDefWrapper,
			ActionSingle<Pair<? extends IPacketDef, Throwable>> onFinishAction,
			DownloadNotificationManager notificationManager, Context context) {
		// The superclass takes the notification id as an int, so the Integer is unboxed here and
		// must not be null. The array order must match FtpLoader's use: index 1 success, 2
		// failure, 3 cancellation.
		super(notificationId, dataPacketDefWrapper.getDataPacketDef(), onFinishAction,
				notificationManager,			
				new DownloadNotificationManager.FinishType[] {
					DownloadNotificationManager.FinishType.PACKAGE_DOWNLOAD,
					DownloadNotificationManager.FinishType.PACKAGE_SUCCESS,
					DownloadNotificationManager.FinishType.PACKAGE_FAILED,
					DownloadNotificationManager.FinishType.PACKAGE_CANCELED }, context);
		this.dataPacketDefWrapper = dataPacketDefWrapper;
	}

	public DataPacketDefWrapper getDataPacketDefWrapper() {
		return dataPacketDefWrapper;
	}
}
