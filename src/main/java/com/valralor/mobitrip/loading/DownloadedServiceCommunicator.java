package com.valralor.mobitrip.loading;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Pair;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valralor.mobitrip.CustomErrorHandler;
import com.valralor.mobitrip.MTLog;
import com.valralor.mobitrip.MobiTripActivity;
import com.valralor.mobitrip.R;
import com.valralor.mobitrip.loading.wrappers.DataPacketDefWrapper;
import com.valralor.mobitrip.loading.wrappers.MapDefWrapper;
import com.valralor.mobitrip.network.NetStatusChecker;
import com.valralor.mobitrip.preferences.MobiTripContext;
import com.valralor.mobitrip.ui.UiUtils;
import com.valralor.mobitrip.utils.Action;
import com.valralor.mobitrip.utils.ActionSingle;
import com.valralor.mobitrip.utils.AppUtils;

/**
 * Specific activity service, to communicate with download service.
 */
public class DownloadedServiceCommunicator extends Binder {
	/** Service message id*/
	private static volatile int mgsId = 0;
	/** Messenger of the bound download service*/
	private Messenger mService = null;
	/** Listener, processing map definition and its exception*/
	private ActionSingle<Pair<MapDefWrapper,Throwable>> mapAction = new ActionSingle<Pair<MapDefWrapper,Throwable>>() {

		@Override
		public void doIt(final Pair<MapDefWrapper, Throwable> data) {
			// A null Throwable means success; packages are then checked again. Otherwise the user
			// is offered a retry of the same map.
			if (data.second == null) {
				mobiTripContex.fireAction(MobiTripContext.CHECK_DOWNLOAD_PACKAGES);
			} else {
				MTLog.e(AppUtils.getTag(this),"error during data download", data.second);
				final LinearLayout layout = new LinearLayout(activity);
				layout.setOrientation(LinearLayout.VERTICAL);
				layout.addView(UiUtils.getConfigurationActionView(data.first.getUnchangedMainIcon(),
						data.first.getTitle(),
						data.first.getShortDescription(),null, activity));
				final TextView tw = new TextView(activity);
				tw.setText(R.string.data_download_again_question);
				layout.addView(tw);
				UiUtils.showDecisionDialog(new Action() {
					
					public void doIt() {
						// Retry goes through the network check with the map file size before
						// sending the download again.
						netStatusChecker.canBeDownloaded(data.first.getMapDef().getMapFileSize(), new Action() {
							
							public void doIt() {
								sendToDownload(data.first);
							}
						}, null, activity);
					}
				}, null, R.drawable.mapfailure, R.string.data_download_failed, layout, activity);
			}
		}
	};
	/** Listener, processing package definition and its exception*/
	private ActionSingle<Pair<DataPacketDefWrapper,Throwable>> packageAction = new ActionSingle<Pair<DataPacketDefWrapper,Throwable>>() {

		@Override
		public void doIt(final Pair<DataPacketDefWrapper, Throwable> data) {
			// Same flow as for maps but for data packets; this canBeDownloaded call passes an
			// extra true argument.
			if (data.second == null) {
				mobiTripContex.fireAction(MobiTripContext.CHECK_DOWNLOAD_PACKAGES);
			} else {
				MTLog.e(AppUtils.getTag(this),"error during data download", data.second);
				final LinearLayout layout = new LinearLayout(activity);
				layout.setOrientation(LinearLayout.VERTICAL);
				layout.addView(UiUtils.getConfigurationActionView(data.first.getUnchangedMainIcon(),
						data.first.getTitle(),
						data.first.getPacketDescription(),null, activity));
				final TextView tw = new TextView(activity);
				tw.setText(R.string.data_download_again_question);
				layout.addView(tw);
				UiUtils.showDecisionDialog(new Action() {
					
					public void doIt() {
						netStatusChecker.canBeDownloaded(data.first.getDataPacketDef().getPacketFileSize(), new Action() {
							
							public void doIt() {
								sendToDownload(data.first);
							}
						}, null,true, activity);
					}
				}, null, R.drawable.packfailure, R.string.data_download_failed, layout, activity);
			}
		}
	};
	/** check internet status*/
	private NetStatusChecker netStatusChecker;
	/** is service Bound ?*/
	private boolean mIsBound;
	/** activity, where binder is located*/
	private MobiTripActivity activity;
	/** application context*/
	private MobiTripContext mobiTripContex;
	/**
	 * Define and initiate all structures, connections
	 * @param netStatusChecker
	 * @param mobiTripContex
	 * @param activity
	 */
	public DownloadedServiceCommunicator(NetStatusChecker netStatusChecker, MobiTripContext mobiTripContex,
			MobiTripActivity activity) {
		super();
		this.netStatusChecker=netStatusChecker;
		this.activity=activity;
		this.mobiTripContex=mobiTripContex;
		// Registered with the error handler before binding, so it is reachable as soon as the
		// object exists.
		CustomErrorHandler.setDownloadServiceHandler(this);
		doBindService();
	}

	/**
	 * Message handler
	 */
	class IncomingHandler extends Handler {
		@Override
		public void handleMessage(final Message msg) {
			try {
				// Replies that arrive after close() are dropped, since they may refer to a
				// finished activity.
				if (!mIsBound) {
					return;
				}
				MTLog.d(AppUtils.getTag(this),msg.toString());
				// Success, error and status codes from BackgroundService; a too big upgrade is ignored.
				switch (msg.what) {
				case BackgroundService.MSG_DOWNLOAD_PACKAGE_SUCCESS:
					handleSuccessPackageDownload(msg);
					break;
				case BackgroundService.MSG_DOWNLOAD_UPGRADE_PACKAGE_SUCCESS:
					handleSuccessUpgradePackageDownload(msg);
					break;
				case BackgroundService.MSG_DOWNLOAD_MAP_SUCCESS:
					handleSuccessMapDownload(msg);
					break;
				case BackgroundService.MSG_DOWNLOAD_PACKAGE_ERROR:
					handleErrorPackageDownload(msg);
					break;
				case BackgroundService.MSG_DOWNLOAD_MAP_ERROR:
					handleErrorMapDownload(msg);
					break;
				case BackgroundService.MSG_LOADING_STATUS:
					handleLodaingStatusUpdate(msg);
					break;
				case BackgroundService.MSG_UPGRADE_SIZE_TO_BIG:
					break;
				default:
					super.handleMessage(msg);
				}
			} catch (Throwable e) {
				MTLog.e(AppUtils.getTag(this),"Error during event processing", e);
			}
		}
	}
	/**
	 * Map installation error handler
	 * @param msg message, generated by service
	 */
	private void handleErrorMapDownload(final Message msg) {
		if (msg.obj instanceof MapDefWrapper) {
			// retry with map
			final MapDefWrapper data = (MapDefWrapper) msg.obj;
			// The service reports failure only by code, so a synthetic exception is attached to
			// route the data into the retry dialog.
			final Pair<MapDefWrapper, Throwable> def = new Pair<MapDefWrapper, Throwable>(data, new IllegalArgumentException("Download service reture error message") );
			this.mapAction.doIt(def);
			
		}else {
			MTLog.e(AppUtils.getTag(this),"I do not know that message id??");
		}
	}
	/**
	 * Package installation error handling
	 * @param msg
	 */
	private void handleErrorPackageDownload(final Message msg) {
		if (msg.obj instanceof DataPacketDefWrapper) {
			// retry with data packet
			final DataPacketDefWrapper data = (DataPacketDefWrapper) msg.obj;
			final Pair<DataPacketDefWrapper, Throwable> def = new Pair<DataPacketDefWrapper, Throwable>(data, new IllegalArgumentException("Download service reture error message") );
			this.packageAction.doIt(def);
		}else {
			MTLog.e(AppUtils.getTag(this),"I do not know that message id??");
		}
	}
	/**
	 * Map success download
	 * @param msg
	 */
	private void handleSuccessMapDownload(final Message msg) {
		if (msg.obj instanceof MapDefWrapper) {
			final MapDefWrapper data = (MapDefWrapper) msg.obj;
			final Pair<MapDefWrapper, Throwable> def = new Pair<MapDefWrapper, Throwable>(data, null);
			this.mapAction.doIt(def);
			
		}else {
			MTLog.e(AppUtils.getTag(this),"I do not know that message id??");
		}
	}
	/**
	 * Handle success upgrade of data package
	 * @param msg
	 */
	private void handleSuccessUpgradePackageDownload(final Message msg) {
		// set data packages to upgrade ready
		mobiTripContex.fireAction(MobiTripContext.CHECK_UPGRADED_PACKAGES);
	}
	/**
	 * Handle success of data packet download
	 * @param msg
	 */
	private void handleSuccessPackageDownload(final Message msg) {
		if (msg.obj instanceof DataPacketDefWrapper) {
			final DataPacketDefWrapper data = (DataPacketDefWrapper) msg.obj;
			final Pair<DataPacketDefWrapper, Throwable> def = new Pair<DataPacketDefWrapper, Throwable>(data, null);
			this.packageAction.doIt(def);
		}else {
			MTLog.e(AppUtils.getTag(this),"I do not know that message id??");
		}
	}
	/**
	 * Ensures the service is bound
	 */
	public void open() {
		doBindService();
	}
	/**
	 * Unbind service on activity close
	 */
	public void close() {
		doUnbindService();
	}
	/** Messenger receiving replies from the download service*/
	final Messenger mMessenger = new Messenger(new IncomingHandler());
	/**
	 * Asks the service to cancel the download of the given source
	 */
	public void cancelRequest(String source) {
		try {
			// Nothing is sent until onServiceConnected has set mService; calls made before that
			// are silently dropped.
			if (mService != null) {
				if (!mIsBound) {
					doBindService();
				}
				// Code 33 carries the source string to cancel as the message object.
				final Message msg = Message.obtain(null, BackgroundService.MSG_DOWNLOAD_ANY_CANCEL, source);
				msg.replyTo = mMessenger;
				mService.send(msg);
			}
		} catch (final RemoteException e) {
			MTLog.e(AppUtils.getTag(this),"Cancel request failed", e);
		}
	}
	/**
	 * Requests for loading status, in order to update loading status to split different download actions
	 */
	public synchronized void requestLoadingStatus() {
		try {
			if (mService != null) {
				if (!mIsBound) {
					doBindService();
				}
				final Message msg = Message.obtain(null, BackgroundService.MSG_REQUEST_LOADING_STATUS);
				msg.replyTo = mMessenger;
				mService.send(msg);
			}
		} catch (final RemoteException e) {
			MTLog.e(AppUtils.getTag(this),"Download request failed", e);
		}
	}
	/**
	 * Register to accept service messages
	 */
	public synchronized void register() {
		try {
			if (mService != null) {
				if (!mIsBound) {
					doBindService();
				}
				// Code 0 registers this messenger with the service.
				final Message msg = Message.obtain(null, BackgroundService.MSG_REGISTER);
				msg.replyTo = mMessenger;
				mService.send(msg);
			}
		} catch (final RemoteException e) {
			MTLog.e(AppUtils.getTag(this),"Download request failed", e);
		}
	}
	/**
	 * Asks the background service to stop
	 * @return true if the message was sent
	 */
	public synchronized boolean stopService(){
		try {
			if (mService != null) {
				final Message msg = Message.obtain(null, BackgroundService.MSG_STOP_SERVICE);
				msg.replyTo = mMessenger;
				// mgsId is volatile but ++ is not atomic; the methods here are synchronized on
				// this instance only, so separate instances can still race on it.
				msg.arg1=mgsId++;
				mService.send(msg);
				return true;
			}
		} catch (final RemoteException e) {
			MTLog.e(AppUtils.getTag(this),"Download request failed", e);
		}
		return false;
	}
	
	/**
	 * Process data package download
	 * @param dataPacketDefWrapper
	 * @return true if the message was sent
	 */
	public synchronized boolean sendToDownload(final DataPacketDefWrapper dataPacketDefWrapper){
		try {
			if (mService != null) {
				// Sending a download clears the postponed-install flag before the message goes
				// out.
				mobiTripContex.setInstallingPostponed(false);
				if (!mIsBound) {
					doBindService();
				}
				// Code 1 is a package download, code 11 below a map download; the wrapper travels
				// as the message object.
				final Message msg = Message.obtain(null, BackgroundService.MSG_DOWNLOAD_PACKAGE, dataPacketDefWrapper);
				msg.replyTo = mMessenger;
				msg.arg1=mgsId++;
				mService.send(msg);
				return true;
			}
		} catch (final RemoteException e) {
			MTLog.e(AppUtils.getTag(this),"Download request failed", e);
		}
		return false;
	}
	/**
	 * Process map download
	 * @param mapDefWrapper
	 * @return true if the message was sent
	 */
	public synchronized boolean sendToDownload(final MapDefWrapper mapDefWrapper){
		try {
			if (mService != null) {
				mobiTripContex.setInstallingPostponed(false);
				if (!mIsBound) {
					doBindService();
				}
				final Message msg = Message.obtain(null, BackgroundService.MSG_DOWNLOAD_MAP, mapDefWrapper);
				msg.replyTo = mMessenger;
				msg.arg1=mgsId++;
				mService.send(msg);
				return true;
			}
		} catch (final RemoteException e) {
			MTLog.e(AppUtils.getTag(this),"Download request failed", e);
		}
		return false;
	}
	/**
	 * Bind download service to activity
	 */
	void doBindService() {
		if (!mIsBound) {
			// mIsBound holds the result of bindService, so a failed bind leaves it false and a
			// later call tries again.
			mIsBound=activity.bindService(new Intent(activity, BackgroundService.class), mConnection, Context.BIND_AUTO_CREATE);
			MTLog.d(AppUtils.getTag(this),"Binded:"+mIsBound);
		}
	}
	/**
	 * Unbind service from activity
	 */
	void doUnbindService() {
		try {
			// Unbinding when not bound throws IllegalArgumentException, which is ignored so
			// close() can be called repeatedly.
			activity.unbindService(mConnection);
		}catch(IllegalArgumentException iae) {
			// just unbinded
		}
		mIsBound = false;
	}
	/**
	 * Service connection; on connect registers and requests the loading status
	 */
	private ServiceConnection mConnection = new ServiceConnection() {
		public void onServiceConnected(final ComponentName className, final IBinder service) {
			// Register must run before the status request so the service knows where to send the
			// status reply.
			mService = new Messenger(service);
			register();
			requestLoadingStatus();
		}

		public void onServiceDisconnected(final ComponentName className) {
			// Clearing mService makes all send methods return without sending until the service
			// reconnects.
			mService = null;
		}
	};
	/**
	 * Handle loading status update
	 * @param msg
	 */
	@SuppressWarnings("unchecked")
	private void handleLodaingStatusUpdate(final Message msg) {
		// get packets
		final Object obj=msg.obj;
		// Anything other than the status structure is ignored.
		if (obj instanceof BackgroundService.LoadinStatusStructure) {
			final BackgroundService.LoadinStatusStructure data=(BackgroundService.LoadinStatusStructure) obj;
			mobiTripContex.updateLoadingStatus(data.packets,data.maps);
		}
	}

}
