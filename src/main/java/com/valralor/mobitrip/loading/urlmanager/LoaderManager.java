/*
 * Coordinates packet and map downloads and server update checks. Single-item requests go straight
 * to the DownloadedServiceCommunicator. List requests first sum the file sizes and pass them to
 * NetStatusChecker.canBeDownloaded, and queue every item only from its approve action.
 * checkAllUpdatesAndNotify chains two steps: checkAvaliablePackageAndMap returns the cached packet
 * storage when it is fresh and otherwise runs a MainLoader. A Left result then starts a
 * DeltaListLoader for the diff list, while a Right or null ends the chain. getMapDetails builds
 * one request for several map places and keeps that task so isMapDownloadInProgress can report on
 * it.
 */
package com.valralor.mobitrip.loading.urlmanager;

import android.content.Context;
import android.os.AsyncTask;

import com.valralor.mobitrip.commons.map.MapLink;
import com.valralor.mobitrip.commons.map.MapList;
import com.valralor.mobitrip.loading.DownloadedServiceCommunicator;
import com.valralor.mobitrip.loading.ServerDataStorage;
import com.valralor.mobitrip.loading.wrappers.DataPacketDefWrapper;
import com.valralor.mobitrip.loading.wrappers.MapDefWrapper;
import com.valralor.mobitrip.network.NetStatusChecker;
import com.valralor.mobitrip.preferences.MobiTripContext;
import com.valralor.mobitrip.programs.ProgramModeType;
import com.valralor.mobitrip.utils.Action;
import com.valralor.mobitrip.utils.ActionDouble;
import com.valralor.mobitrip.utils.ActionSingle;
import com.valralor.mobitrip.utils.DirUtils;
import com.valralor.mobitrip.utils.Either;

import java.io.File;
import java.util.List;

public class LoaderManager {
	
	public static interface PacketListLoader {
		public void execute();
		public void cancel();
	}
	
	/**
	 * Volatile because isMapDownloadInProgress reads it without the manager's lock, while it is
	 * assigned inside a canBeDownloaded callback.
	 */
	private volatile MapDetailsLoader mapDetailsLoader;
	private DownloadedServiceCommunicator communicator;
	private NetStatusChecker netStatusChecker;
	private MobiTripContext mobiTripContext;
	private Context context;
	
	public LoaderManager(MobiTripContext mobiTripContext, DownloadedServiceCommunicator communicator, NetStatusChecker netStatusChecker, Context context){
		MapDefWrapper.init(context);
		DataPacketDefWrapper.init(context);
		this.netStatusChecker = netStatusChecker;
		this.mobiTripContext = mobiTripContext;
		this.context = context;
		// Removes servercache from the database mode directory on every construction; File.delete
		// just returns false if the file is not there.
		cleanLegacyFile();
		this.communicator = communicator;
	}
	
	public synchronized void getLoadingStatus(){
		communicator.requestLoadingStatus();
	}
	
 	public synchronized void getPackage(DataPacketDefWrapper dataPacketDef){
		communicator.sendToDownload(dataPacketDef);
	}
	
	public synchronized void getPackage(final List<DataPacketDefWrapper> dataPacketDefList){
		// The total goes into a long, so one approval covers the whole list. For example, packets
		// of 300 MB and 2 GB are checked as a single 2.3 GB figure.
		long size = 0;
		for(DataPacketDefWrapper dataPacketDef : dataPacketDefList)
			size += dataPacketDef.getDataPacketDef().getPacketFileSize();
		// Nothing is queued unless the checker runs the approve action, and the null second action
		// means declining does nothing here.
		netStatusChecker.canBeDownloaded(size, new Action() {		
			@Override
			public void doIt() {
				for(DataPacketDefWrapper dataPacketDef : dataPacketDefList)
					communicator.sendToDownload(dataPacketDef);
			}
		}, null, getContext());
	}
	
	public synchronized void downloadMap(final List<MapDefWrapper> mapDefWrapperList){
		long size = 0;
		for(MapDefWrapper mapDefWrapper : mapDefWrapperList)
			size += mapDefWrapper.getMapDef().getMapFileSize();
		netStatusChecker.canBeDownloaded(size, new Action() {		
			@Override
			public void doIt() {
				for(MapDefWrapper mapDefWrapper : mapDefWrapperList)
					communicator.sendToDownload(mapDefWrapper);
			}
		}, null, getContext());
	}	
	
	public synchronized void getMap(final MapDefWrapper mapDefWrapper){
		communicator.sendToDownload(mapDefWrapper);
	}
	
	Context getContext(){
		return context;
	}
	
	public synchronized void checkAllUpdatesAndNotify(final boolean showLoadingDialog, boolean showDecisionDialog, final ActionSingle<Either<ServerDataStorage, Throwable>> onFinish){
		checkAvaliablePackageAndMap(showLoadingDialog, showDecisionDialog, new ActionSingle<Either<ServerDataStorage,Throwable>>() {		
			@Override
			public void doIt(Either<ServerDataStorage, Throwable> ret) {
				// A null result comes from the decline action in checkAvaliablePackageAndMap; both
				// it and a Right skip the delta step.
				if(ret == null || ret.isRight()){
					if(onFinish != null)
						onFinish.doIt(ret);
				} else {	
						UrlHelper urlContainer = UrlHelper.MAIN_URL_CONTAINER;
						// The delta loader's result, not the first step's, is what reaches
						// onFinish on this path.
						DeltaListLoader deltaListLoader = new DeltaListLoader(urlContainer, new ActionSingle<Either<ServerDataStorage,Throwable>>() {
							
							@Override
							public void doIt(Either<ServerDataStorage, Throwable> ret) {
								if(onFinish != null)
									onFinish.doIt(ret);						
							}
						}, showLoadingDialog, mobiTripContext, context);
						deltaListLoader.execute();
				}				
			}
		});		
	}
	
	public void clearCache(){
		mobiTripContext.getServerDataStorage().clear();
	}
	
	public synchronized void checkAvaliablePackageAndMap(final boolean showProgress, boolean showDecision, final ActionSingle<Either<ServerDataStorage, Throwable>> onFinish){
		final UrlHelper mainUrlContainer = UrlHelper.MAIN_URL_CONTAINER;
		
		// A fresh PACKETS entry answers at once, on the calling thread, with no network check.
		if(mobiTripContext.getServerDataStorage().isCacheFresh(ServerDataStorage.Type.PACKETS, mainUrlContainer.getPacketsKey())){
			onFinish.doIt(Either.getEither(ServerDataStorage.class, Throwable.class).setOnLeft(mobiTripContext.getServerDataStorage()));
		} else {
			// No size is passed here, unlike the list downloads. The decline action reports null
			// to onFinish.
			netStatusChecker.canBeDownloaded(null, new Action() {			
				@Override
				public void doIt() {
					PacketListLoader packetListLoader = new MainLoader(mainUrlContainer, showProgress, new ActionSingle<Either<ServerDataStorage, Throwable>>() {
						
						@Override
						public void doIt(Either<ServerDataStorage, Throwable> ret) {
							if(onFinish != null)
								onFinish.doIt(ret);
						}
					}, true, mobiTripContext, context, ProgramModeType.UNKNOWN);
					packetListLoader.execute();
				}
			}, new Action() {			
				@Override
				public void doIt() {
					if(onFinish != null)
						onFinish.doIt(null);
				}
			}, showDecision, context);
		}
	}	
	
	public synchronized void getMapDetails(final List<MapLink> mapLinks, final boolean showProgress, final ActionDouble<MapList, Throwable> onFinish){
		// A null or empty list returns without ever calling onFinish.
		if(mapLinks == null || mapLinks.size() == 0)
			return;
		netStatusChecker.canBeDownloaded(null, new Action() {		
			@Override
			public void doIt() {
				final StringBuilder builder = new StringBuilder();
				builder.append("http://mobitrip.example/maps/expanded/");
				
				for (int i = 0; i < mapLinks.size(); i++){
					final MapLink mapLink = mapLinks.get(i);
					builder.append(mapLink.getPlaceId());
					if(i < (mapLinks.size() - 1))
						builder.append(",");
				}			
				builder.append("/*");
				mapDetailsLoader = new MapDetailsLoader(builder.toString(), showProgress, new ActionSingle<Either<MapList, Throwable>>() {
					
					@Override
					public void doIt(Either<MapList, Throwable> ret) {
						onFinish.doIt(ret.getLeft(), ret.getRight());
					}
				}, context);
				mapDetailsLoader.execute();
			}
		}, null, showProgress, context);
	}
	
	public boolean isMapDownloadInProgress(){
		// True only for a task that exists, was not cancelled and is in RUNNING state; a pending
		// or finished task reads false.
		if(mapDetailsLoader == null || mapDetailsLoader.isCancelled() || mapDetailsLoader.getStatus() != AsyncTask.Status.RUNNING)
			return false;
		else
			return true;
	}
	
	private void cleanLegacyFile(){
		File file = new File(DirUtils.APPLICATION_DATABASE_MODE_DIR + "/servercache");
		file.delete();
	}
}
