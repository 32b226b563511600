/*
 * An Android bound service that takes download requests as Messenger messages from a client and
 * runs one FTP loader per URL. Map, package and advert loaders are kept in separate URL-keyed
 * maps. Each loader's completion callback removes its own entry and reports success or error to
 * the registered reply messenger. Status snapshots of the running map and package loaders are
 * batched and sent after a short delay. A client must send MSG_REGISTER first, because every start
 * method does nothing while no reply messenger is known.
 */
package com.valralor.mobitrip.loading;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Pair;

import com.valralor.mobitrip.CustomErrorHandler;
import com.valralor.mobitrip.DownloadNotificationManager;
import com.valralor.mobitrip.MTLog;
import com.valralor.mobitrip.MobiTripActivity;
import com.valralor.mobitrip.commons.packet.IPacketDef;
import com.valralor.mobitrip.loading.loaders.FtpLoader;
import com.valralor.mobitrip.loading.loaders.MapFtpLoader;
import com.valralor.mobitrip.loading.loaders.PackageFtpLoader;
import com.valralor.mobitrip.loading.wrappers.DataPacketDefWrapper;
import com.valralor.mobitrip.loading.wrappers.MapDefWrapper;
import com.valralor.mobitrip.loading.wrappers.SimpleDataRelation;
import com.valralor.mobitrip.utils.ActionSingle;
import com.valralor.mobitrip.utils.AppUtils;
import com.valralor.mobitrip.utils.DirUtils;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class BackgroundService extends Service {
	
	/**
	 * Interval constants in milliseconds, as their trailing comments state.
	 */
	public static final int FIRST_UPGRADE_CHECK = 10000; //10 sec
	public static final int NEXT_UPGRADE_FAILED_CHECK = 60000; //1 min
	public static final int NEXT_UPGRADE_SUCESS_CHECK = 1000*60*30; //30 min
	public static final int READY_INSTALL_CHECK = 5000; //5 sec

	/**
	 * Message codes used as Message.what, shared with the client; MSG_LOADING_STATUS carries a
	 * LoadinStatusStructure in obj.
	 */
	static final int MSG_REQUEST_LOADING_STATUS= 43;
	static final int MSG_LOADING_STATUS= 44;

	
    static final int MSG_REGISTER = 0;
    static final int MSG_DOWNLOAD_PACKAGE = 1;
    static final int MSG_DOWNLOAD_PACKAGE_ERROR = -1;
    static final int MSG_DOWNLOAD_PACKAGE_SUCCESS = 2;
    static final int MSG_DOWNLOAD_UPGRADE_PACKAGE = 50;
    static final int MSG_DOWNLOAD_UPGRADE_PACKAGE_SUCCESS = 3;
    
    static final int MSG_DOWNLOAD_ADVERT = 4;
    
    static final int MSG_UPGRADE_SIZE_TO_BIG = 55;
    
    
    static final int MSG_DOWNLOAD_MAP = 11;
    static final int MSG_DOWNLOAD_MAP_ERROR = -11;
    static final int MSG_DOWNLOAD_MAP_SUCCESS = 12;
    
    static final int MSG_DOWNLOAD_ANY_CANCEL = 33;
    
    static final int MSG_STOP_SERVICE = -99;
    
    public static final String DOWNLOAD_SERVICE_CANCEL_OPERATION ="DOWNLOAD_SERVICE_CANCED_OPERATION"; 
    
    private DownloadNotificationManager notificationManager;
    
    /**
     * Reply target taken from the MSG_REGISTER message; all outgoing messages are sent here.
     */
    private Messenger messenger = null;
    
    /**
     * True while a status send is already scheduled, so further requests can be merged into it.
     */
    private boolean statusSendingTriggerd = false;
    
    /**
     * Created with no arguments, so it posts to the looper of the thread that constructs the
     * service.
     */
    private Handler propertyHandler = new Handler();
    
    private Messenger getMessenger(){
    	return messenger;
    }
    
    /**
     * Merges bursts of status requests: the first call schedules one send 1500 ms later, and calls
     * made before it runs are dropped. For example, three completions within one second yield a
     * single status message.
     */
    private synchronized void sentLoadingStatus(){
    	if(!statusSendingTriggerd){
    		statusSendingTriggerd = true;
    		propertyHandler.postDelayed( new Runnable(){
     			public void run() {
     				executeSentLoadingStatus();
     			}}
     		, 1500 //1,5 sec
     		);
    	}
    }
    
    /**
     * Serializable payload for MSG_LOADING_STATUS; its fields are package-private and filled
     * directly by the service.
     */
    public static class LoadinStatusStructure implements Serializable {
 
		private static final long serialVersionUID = 1L;
		
		List<MapDefWrapper> maps;
    	List<DataPacketDefWrapper> packets;
    }
    
    private synchronized void executeSentLoadingStatus(){
    	// Cleared before the snapshot is built, so a request arriving after this point schedules a
    	// fresh send.
    	statusSendingTriggerd = false;
    	if(getMessenger()!=null){
    		try {
				List<DataPacketDefWrapper> retP = new ArrayList<DataPacketDefWrapper>();
				// Only loaders still in the maps appear, because completion callbacks remove their
				// entries; advert loaders are never included.
				for(PackageFtpLoader loader : urlPackageLoaders.values()){
    				DataPacketDefWrapper wrapper = loader.getDataPacketDefWrapper();
    				retP.add(wrapper);
    			}
				List<MapDefWrapper> retM = new ArrayList<MapDefWrapper>();
				for(MapFtpLoader loader : urlMapLoaders.values()){
    				MapDefWrapper wrapper = loader.getMapDefWrapper();
    				retM.add(wrapper);
    			}
				
				LoadinStatusStructure lss = new LoadinStatusStructure();
				lss.maps=retM;
				lss.packets=retP;
				
				getMessenger().send(Message.obtain(null, MSG_LOADING_STATUS, 0,0,lss));
				 
			} catch (RemoteException e) {
				MTLog.e(AppUtils.getTag(this), "Remote communication failed", e);
			}
    	}
    }
    
    
    /**
     * Keyed by URL. ConcurrentHashMap iterators tolerate entries being removed during a loop,
     * which happens when the supersede loops below call the cancel methods.
     */
    private Map<String, PackageFtpLoader> urlPackageLoaders = new ConcurrentHashMap<String, PackageFtpLoader>();
    private Map<String, MapFtpLoader> urlMapLoaders = new ConcurrentHashMap<String, MapFtpLoader>();
    private Map<String, PackageFtpLoader> urlAdvertLoaders = new ConcurrentHashMap<String, PackageFtpLoader>();

    /**
     * A request for a URL whose loader is still working is ignored with no reply. Otherwise, each
     * running map that the new map ranks HIGHER against is cancelled before the new loader starts.
     */
    private synchronized void startDownload( final int messageId, final MapDefWrapper mapDefWrapper){
    	if(getMessenger()!=null){
    		
    		
    		final MapFtpLoader urlMapLoader = urlMapLoaders.get(mapDefWrapper.getMapDef().getMapUrl());
    		if (urlMapLoader==null || !urlMapLoader.isWorking()){
    			
				//cancel running downloads that the new map supersedes
				for(MapFtpLoader loader : urlMapLoaders.values()){
					final MapDefWrapper wr = loader.getMapDefWrapper();
					if(MapDefWrapper.checkSimpleRelation(mapDefWrapper,wr)==SimpleDataRelation.HIGHER ){
						cancelMapDownload(wr.getMapDef().getMapUrl());
					}
				}
    			
    			
    			// The callback first removes its URL entry, so later requests for that URL start
    			// fresh and status no longer lists it. It then replies with messageId in arg1 and
    			// the wrapper in obj; any failure while replying is logged rather than thrown back
    			// into the loader.
    			final MapFtpLoader urlMapLoader1 = new MapFtpLoader(messageId, mapDefWrapper, new ActionSingle<Pair<? extends IPacketDef, Throwable>>(){
	    					@Override
	    					public void doIt(Pair<? extends IPacketDef, Throwable> result){
	    						try {
	    							urlMapLoaders.remove(mapDefWrapper.getMapDef().getMapUrl());
	    							if(result.second==null){
	    								getMessenger().send(Message.obtain(null, MSG_DOWNLOAD_MAP_SUCCESS, messageId,0,mapDefWrapper));
									}else{
										MTLog.e(AppUtils.getTag(BackgroundService.this), "Download of "+mapDefWrapper.getMapDef().getMapUrl()+" failed", result.second);
										getMessenger().send(Message.obtain(null, MSG_DOWNLOAD_MAP_ERROR, messageId,0,mapDefWrapper));
									}
	    							sentLoadingStatus(); 
								} catch (Throwable e) {
									MTLog.e(AppUtils.getTag(BackgroundService.this), "Communication failed", e);
								}
	    					}
    					},notificationManager,this );
    			// Registered before start, so a loader that finishes at once still finds its entry
    			// to remove, rather than leaving a stale one behind.
    			this.urlMapLoaders.put(mapDefWrapper.getMapDef().getMapUrl(), urlMapLoader1);
	    		urlMapLoader1.start();
	    		sentLoadingStatus(); 
    		}
    	}
    }
    
    /**
     * Same flow as the map variant, keyed by packet URL. When silent is set, the loader receives
     * null instead of the notification manager.
     */
    private synchronized void startDownload( final int messageId, final DataPacketDefWrapper dataPacketDefWrapper, boolean silent){
    	if(getMessenger()!=null){
    		
    		
	    	final PackageFtpLoader urlPackageLoader = urlPackageLoaders.get(dataPacketDefWrapper.getDataPacketDef().getPacketUrl());
	    	final DownloadNotificationManager localNotificationManager = silent? null : notificationManager;
	    	if (urlPackageLoader==null || !urlPackageLoader.isWorking()){
	    		
				//cancel running downloads that the new package supersedes
				for(PackageFtpLoader loader : urlPackageLoaders.values()){
					final DataPacketDefWrapper wr = loader.getDataPacketDefWrapper();
					if(DataPacketDefWrapper.checkSimpleRelation(dataPacketDefWrapper,wr)==SimpleDataRelation.HIGHER ){
						cancelPackageDownload(wr.getDataPacketDef().getPacketUrl());
					}
				}
	    		
	    		
	    		final PackageFtpLoader urlPackageLoader1 = new PackageFtpLoader( messageId,dataPacketDefWrapper, 
	    					new ActionSingle<Pair<? extends IPacketDef, Throwable>>(){
	
	    					@Override
	    					public void doIt(Pair<? extends IPacketDef, Throwable> result) {
	    						try {
	    							urlPackageLoaders.remove(dataPacketDefWrapper.getDataPacketDef().getPacketUrl());
		    						if(result.second==null){
		    							getMessenger().send(Message.obtain(null, MSG_DOWNLOAD_PACKAGE_SUCCESS, messageId,0,dataPacketDefWrapper));
		    						}else{
		    							MTLog.e(AppUtils.getTag(BackgroundService.this), "Download of "+dataPacketDefWrapper.getDataPacketDef().getPacketUrl()+" failed", result.second);
		    							getMessenger().send(Message.obtain(null, MSG_DOWNLOAD_PACKAGE_ERROR, messageId,0,dataPacketDefWrapper));
		    						}
		    						sentLoadingStatus(); 
								} catch (Throwable e) {
									MTLog.e(AppUtils.getTag(BackgroundService.this), "Communication failed", e);
								}
	    					}
	    				},localNotificationManager,this );
	    		this.urlPackageLoaders.put(dataPacketDefWrapper.getDataPacketDef().getPacketUrl(), urlPackageLoader1);
	    		urlPackageLoader1.start();
	    		sentLoadingStatus();
	    	}
    	}
    }
    
    
    /**
     * Unlike packages, adverts skip the supersede check, pass -1 as the message id and no
     * notification manager, and send no status update on start. Replies reuse the package success
     * and error codes with arg1 set to -1.
     */
    private synchronized void startAdvertDownload( final DataPacketDefWrapper dataPacketDefWrapper){
    	if(getMessenger()!=null){
    		final PackageFtpLoader urlPackageLoader = urlAdvertLoaders.get(dataPacketDefWrapper.getDataPacketDef().getUrl());
    		if (urlPackageLoader==null || !urlPackageLoader.isWorking()){
    			final PackageFtpLoader urlPackageLoader1 = new PackageFtpLoader( -1,dataPacketDefWrapper, 
    					new ActionSingle<Pair<? extends IPacketDef, Throwable>>(){

    					@Override
    					public void doIt(Pair<? extends IPacketDef, Throwable> result) {
    						try {
	    						urlAdvertLoaders.remove(dataPacketDefWrapper.getDataPacketDef().getPacketUrl());
	    						if(result.second==null){
	    							getMessenger().send(Message.obtain(null, MSG_DOWNLOAD_PACKAGE_SUCCESS, -1,0,dataPacketDefWrapper));
	    						}else{
	    							MTLog.e(AppUtils.getTag(BackgroundService.this), "Download of "+dataPacketDefWrapper.getDataPacketDef().getPacketUrl()+" failed", result.second);
	    							getMessenger().send(Message.obtain(null, MSG_DOWNLOAD_PACKAGE_ERROR, -1,0,dataPacketDefWrapper));
	    						}
	    						sentLoadingStatus();
							} catch (Throwable e) {
								MTLog.e(AppUtils.getTag(BackgroundService.this), "Communication failed", e);
							}
    					}
    				},null, this );
    				this.urlAdvertLoaders.put(dataPacketDefWrapper.getDataPacketDef().getPacketUrl(), urlPackageLoader1);
    				urlPackageLoader1.start();
    		}
    	}
    }
    
    
    
	@Override
	public void onCreate() {
		// Initialises DirUtils before anything else in the service runs; tmpFileCleanUp later
		// reads DirUtils.APPLICATION_DOWNLOAD_DIR.
		DirUtils.init(getApplicationContext()); 
		MTLog.d(AppUtils.getTag(this), "Service started");
		CustomErrorHandler.init(this);
		CustomErrorHandler.setBackgroundServiceHandler(this);
		// The only assignment of notificationManager; stop() closes it.
		notificationManager = new DownloadNotificationManager(MobiTripActivity.class, this);
	}
	
	/**
	 * Tries package loaders first, then map loaders, and stops at the first match. A URL that
	 * matches neither is ignored, and advert loaders are never cancelled here.
	 */
	private synchronized void cancelRequest(String url){
		FtpLoader urlLoader = cancelPackageDownload(url);
		if(urlLoader != null) {return;}
		urlLoader = cancelMapDownload(url);
		if(urlLoader != null) {return;}
		//no active download seems to be processed complate cancel request
	}
	
	private synchronized PackageFtpLoader cancelPackageDownload(String url){
		// Removing before breaking means the loader's own callback finds nothing to remove, and
		// status no longer lists it. Returns null when no loader is registered for the URL.
		PackageFtpLoader loaderEntity = urlPackageLoaders.remove(url);
		if(loaderEntity != null){
			loaderEntity.breakLoading();
		}
		return loaderEntity;
	}
	
	
	private synchronized MapFtpLoader cancelMapDownload(String url){
		MapFtpLoader loaderEntity = urlMapLoaders.remove(url);
		if(loaderEntity != null){
			loaderEntity.breakLoading();
		}
		return loaderEntity;
	}
	
 	@Override
	public void onDestroy() {
		//clean up not completed downloads
		tmpFileCleanUp();
		stop();
	}
	
 	
 	/**
 	 * Deletes only partial downloads, identified by suffix: "a_tmp" and "a_loading" are deleted,
 	 * while "a.tmp" is kept.
 	 */
 	private void tmpFileCleanUp(){
 		File downloadDir = new File(DirUtils.APPLICATION_DOWNLOAD_DIR);
 		if(downloadDir.exists()){
 			String[] files = downloadDir.list();
 			for(String fileName : files){
 				if(fileName.endsWith("_tmp") || fileName.endsWith("_loading")){
 					File file = new File(DirUtils.APPLICATION_DOWNLOAD_DIR, fileName);
 					file.delete();
 				}
 			}
 		}
 	}
 	
	/**
	 * Breaks and forgets every package and map loader, then closes the notification manager;
	 * advert loaders are left running. It runs from MSG_STOP_SERVICE, from a fatal Throwable in
	 * the handler, and again from onDestroy after stopSelf.
	 */
	public void stop(){
		MTLog.d(AppUtils.getTag(this), "Service stopped");
		for(PackageFtpLoader loader : urlPackageLoaders.values()){
			loader.breakLoading();
		}
		urlPackageLoaders.clear();
		for(MapFtpLoader loader : urlMapLoaders.values()){
			loader.breakLoading();
		}
		urlMapLoaders.clear();
		notificationManager.close();
	}
    
    /**
     * Target we publish for clients to send 
     */
    final Messenger mMessenger = new Messenger(new IncomingHandler());

    /**
     * Every bind returns the same binder, so all clients feed the one IncomingHandler.
     */
    @Override
    public IBinder onBind(Intent intent) {
    	
        return mMessenger.getBinder();
    }

    /**
     * Handler of incoming messages from clients.
     */
    class IncomingHandler extends Handler {
        /**
         * Dispatches on msg.what; arg1 carries the client's message id, which is echoed back in
         * replies.
         */
        @Override
        public void handleMessage(Message msg) {
        	try {
        		MTLog.d(AppUtils.getTag(BackgroundService.this), msg.toString());
	            switch (msg.what) {
	            case MSG_REGISTER:
	                // Replaces any earlier reply target, so only the most recent registrant
	                // receives replies.
	                messenger = msg.replyTo;
	                break;
	            case MSG_REQUEST_LOADING_STATUS:
					sentLoadingStatus();
					break; 
	            case MSG_DOWNLOAD_MAP: 
					if (msg.obj instanceof MapDefWrapper){
						MapDefWrapper defWrapper = (MapDefWrapper) msg.obj;
						startDownload(msg.arg1, defWrapper);
					} else {
						MTLog.e(AppUtils.getTag(BackgroundService.this), "Incorrect object:"+msg.obj);
					}
					// Status is scheduled even when obj has the wrong type.
					sentLoadingStatus();
					break; 
	            case MSG_DOWNLOAD_UPGRADE_PACKAGE:
	            case MSG_DOWNLOAD_PACKAGE:
					if (msg.obj instanceof DataPacketDefWrapper){
						DataPacketDefWrapper defWrapper = (DataPacketDefWrapper) msg.obj;
						
						// Upgrade requests share the package path but download without
						// notifications.
						boolean silent = MSG_DOWNLOAD_UPGRADE_PACKAGE==msg.what;
						startDownload(msg.arg1, defWrapper, silent);
					} else {
						MTLog.e(AppUtils.getTag(BackgroundService.this), "Incorrect object:"+msg.obj);
					}
					sentLoadingStatus();
					break; 
				case MSG_DOWNLOAD_ADVERT:
					if (msg.obj instanceof DataPacketDefWrapper){
						DataPacketDefWrapper defWrapper = (DataPacketDefWrapper) msg.obj;
						startAdvertDownload(defWrapper);
					} else {
						MTLog.e(AppUtils.getTag(BackgroundService.this), "Incorrect object:"+msg.obj);
					}
					break;
	            case MSG_DOWNLOAD_ANY_CANCEL:
	            	if (msg.obj instanceof String){
	            		String url = (String) msg.obj;
						cancelRequest(url);
						sentLoadingStatus(); 
						// Breaks here only for a String URL; otherwise the error is logged and the
						// break below is reached.
						break; //pass here only when obj is correct 
					} else {
						MTLog.e(AppUtils.getTag(BackgroundService.this), "Incorrect object:"+msg.obj);
					}
					break; 
	            case MSG_STOP_SERVICE:
	            	stop();
					// stopSelf leads to onDestroy, which deletes temporary files and calls stop
					// again.
					stopSelf(); 
					break;
	            default:
	                super.handleMessage(msg);
	            }
        	}catch (Exception t){
        		MTLog.e(AppUtils.getTag(this), "Error during event processing", t);
			}catch (Throwable t){
        		MTLog.e(AppUtils.getTag(this), "Error during event processing", t);
        		stop();
			}
        }
    }

}
