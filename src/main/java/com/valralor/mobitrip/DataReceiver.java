/*
 * Feeds map places from a PlaceDAO to a display callback through a producer–consumer queue.
 * requestPlaces starts the consumer thread if needed and asks the DAO for places in the given box,
 * and the DAO delivers them in batches through consumePlaces. Those batches are marked favorite or
 * not, then pushed into a bounded queue. A ConsumerThread drains the queue and hands unseen places
 * to the callback in chunks. Once the DAO has finished and the queue is empty, it adds special
 * points, updates the visible routes, runs a removal pass and signals loadingEnd. Volatile flags
 * shared by both threads track each request's progress.
 */
package com.valralor.mobitrip;

import com.bugsense.trace.BugSenseHandler;
import com.nutiteq.components.WgsBoundingBox;
import com.nutiteq.components.WgsPoint;
import com.valralor.mobitrip.maps.MapUtils;
import com.valralor.mobitrip.places.MTPlace;
import com.valralor.mobitrip.places.PlaceConsumer;
import com.valralor.mobitrip.places.PlaceDAO;
import com.valralor.mobitrip.preferences.MobiTripContext;
import com.valralor.mobitrip.preferences.PlacesPreferences;
import com.valralor.mobitrip.programs.ProgramModeType;
import com.valralor.mobitrip.programs.SimpleProgramMode;
import com.valralor.mobitrip.routes.MTRoute;
import com.valralor.mobitrip.routes.MTRouteManager;
import com.valralor.mobitrip.utils.AppUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class DataReceiver implements PlaceConsumer {
	private ConsumerThread consumer;
	/**
	 * Bounded to 170 places; consumePlaces waits when it is full, so the consumer thread's pace
	 * throttles the DAO's feed.
	 */
	private BlockingQueue<MTPlace> placesQueue;
	private PlaceDAO placeManager;
	private MTRouteManager mobiRouteManager;
	private MobiTripContext mobiTripContext;
	private DataReciverCallback dataReciverCallback;
	private PlacesPreferences placesPreferences;
	
	private SimpleProgramMode simpleProgramMode;
	private String consumerThreadName;
	private WgsPoint lastTopRight;
	private WgsPoint lastLeftBottom;
	
	/**
	 * A request sets daoFinishDataFeatche false, the last place of a batch (or an empty final
	 * batch) restores it from the DAO's finished argument, and dataProcessingDone turns true once
	 * the consumer has flushed everything; isWorking and the consumer's drained test read these
	 * flags.
	 */
	private volatile boolean daoFinishDataFeatche = true;
	private volatile boolean loadingDataProvidedFromDao = false;
	private volatile boolean dataProcessingDone = false;
	private volatile boolean dataReceiverActive = true;
	
	/**
	 * Set from refreshRoutes on each request; the consumer clears it after the drained pass has
	 * added special points and updated routes.
	 */
	private volatile boolean firstAfterRequestCall = false;
	
	/**
	 * Static, so every DataReceiver shares this flag; compareAndSet lets only one drained pass, in
	 * any receiver, run the removal check per set.
	 */
	private static volatile AtomicBoolean cleanUpRequired = new AtomicBoolean(false);
	
	private static final int STANDART_REQEST_ID = 1;
	private static final int FAVORITE_REQEST_ID = 2;
	
	public DataReceiver(SimpleProgramMode simpleProgramMode, DataReciverCallback dataReciverCallback, 
			PlaceDAO placeDAO, MTRouteManager mobiRouteManager, 
			MobiTripContext mobiTripContext, 
			PlacesPreferences placesPreferences ) {
		placesQueue = new ArrayBlockingQueue<MTPlace>(170);
		this.placeManager = placeDAO;
		this.mobiTripContext = mobiTripContext;
		this.placesPreferences = placesPreferences;
		
		this.mobiRouteManager = mobiRouteManager;
		
		this.dataReciverCallback = dataReciverCallback;
		this.simpleProgramMode = simpleProgramMode;
		consumerThreadName = "ConsumerThread:" + simpleProgramMode;
	}
	
	/**
	 * For example, right after requestPlaces daoFinishDataFeatche is false, so this returns true
	 * until a finished batch arrives and the consumer has drained the queue.
	 */
	public boolean isWorking() {
		return !daoFinishDataFeatche  || loadingDataProvidedFromDao || (!dataProcessingDone );
	}
	
	public SimpleProgramMode getSimpleProgramMode() {
		return simpleProgramMode;
	}

	public PlaceDAO getPlaceManager() {
		return placeManager;
	}

	public MTRouteManager getMobiRouteManager() {
		return mobiRouteManager;
	}
	
	public void requestPlaces(WgsPoint leftBottom, WgsPoint topRight, boolean refreshRoutes, 
			boolean zoomCriteria, boolean reloadCache ) {
		// Starting first means a consumer thread is already polling when the DAO begins calling
		// consumePlaces.
		if (!isStarted()) {
			start();
		}
		daoFinishDataFeatche = false;
		cleanUpRequired.set(true);

		this.lastTopRight = topRight;
		this.lastLeftBottom = leftBottom;
		firstAfterRequestCall = refreshRoutes;
		// MAP_AND_FAVORITE uses the favorite id, which consumePlaces turns into marking every
		// received place as favorite; all other modes use the standard id and clear the mark.
		if (simpleProgramMode.getPlaceModeId() != ProgramModeType.MAP_AND_FAVORITE.getId()) {
			placeManager.requestPlaces( STANDART_REQEST_ID, 
					leftBottom, 
					topRight, this, zoomCriteria, reloadCache, placesPreferences);
		} else {
			placeManager.requestPlaces( FAVORITE_REQEST_ID, 
					leftBottom, 
					topRight, this, zoomCriteria, reloadCache, placesPreferences);
		}
	}
	
	@Override
	public synchronized boolean consumePlaces(int reqestId, Collection<MTPlace> places,
			boolean finished) {
		// Batches that arrive after stop are ignored and reported as not consumed.
		if (isStarted()) {
			dataReceiverActive = true;
			if (places.size() > 0) {
				loadingDataProvidedFromDao = true;
				dataProcessingDone = false;
			} else if (places.size() == 0 && finished) {
				this.daoFinishDataFeatche = finished;
				loadingDataProvidedFromDao = false;
				dataProcessingDone = true;
				dataReciverCallback.loadingEnd(simpleProgramMode);
			}
			MTLog.d(AppUtils.getTag(DataReceiver.class), "number: " + places.size() + " ,fetch:" + finished);
			try {
				for(Iterator<MTPlace> iter = places.iterator(); iter.hasNext() && dataReceiverActive ;) {
					MTPlace place = iter.next();
					if (place != null) {
						if (reqestId == FAVORITE_REQEST_ID) {
							place.setFavorite(true);
						} else {
							place.setFavorite(false);
						}
						// The flags take the batch's finished value just before its last place is
						// offered.
						if (!iter.hasNext()) {
							this.daoFinishDataFeatche = finished;
							loadingDataProvidedFromDao = false;
						}
						// Waits up to 3000 ms for space; on timeout the batch's remaining places
						// are dropped, the error is reported, loading is ended and false is
						// returned.
						boolean result = placesQueue.offer(place, 3 * 1000, TimeUnit.MILLISECONDS);
						if (!result) {
							MTLog.e(AppUtils.getTag(PlaceDAO.class), "Queue is full and I can not insert more");
							BugSenseHandler.sendException(new MobiTripException("Queue is full and I can not insert more"));
							dataReciverCallback.loadingEnd(simpleProgramMode);
							return false;
						}
					}
				}
				return true;
			} catch (InterruptedException e) {
				MTLog.e(AppUtils.getTag(this), "Why it is interuptted?", e);
			}
		}
		// Reached when the receiver is not started or the wait for queue space was interrupted.
		return false;
	}
	
	@Override
	public int getPlacesPackageSize() {
		return 79;
	}
	
	/**
	 * start calls stop again itself, and the queue is cleared only after the new thread runs, so
	 * it may already have taken some queued places.
	 */
	public void reset() {
		stop();
		start();
		
		placesQueue.clear();
	}
	
	public void stop() {
		placeManager.stopLoading();
		// The interrupt wakes the consumer from its 200 ms poll so it sees the cleared flag
		// promptly; afterwards isStarted returns false.
		if (consumer != null && isStarted()) {
			consumer.consumerThreadShallWork = false;
			consumer.interrupt();
		}
	}
	
	public void stopAndCloseDb() {
		stop();
		if (mobiRouteManager != null) {
			mobiRouteManager.closeDb();
		}
		placeManager.closeDb();
	}
	
	/**
	 * A Thread cannot be restarted, so any previous consumer is told to stop and a fresh one is
	 * created.
	 */
	private void start() {
		stop();
		consumer = new ConsumerThread();
		consumer.start();
	}
	
	public boolean isStarted() {
		return (consumer != null && consumer.consumerThreadShallWork);
	}
	
	/**
	 * Syncs favorites, skips places the callback already stores, and hands the rest over in
	 * chunks. Once a request is fully drained, it runs the one-off route update and removal pass.
	 */
	private class ConsumerThread extends Thread {
		private volatile boolean consumerThreadShallWork = true;

		public ConsumerThread() {
			super(consumerThreadName);
		}
		
		@Override
		public void run() {
			Collection<MTPlace> toAdd = new ArrayList<MTPlace>();
			
			while (consumerThreadShallWork) {
				try {					
					// The 200 ms timeout lets the loop recheck its stop flag and the drained
					// condition even when nothing arrives.
					MTPlace place = placesQueue.poll(200, TimeUnit.MILLISECONDS);

					if (place != null) {
						if (place.isFavorite()) {
							dataReciverCallback.synchFavorite(place);
						}
						if (!dataReciverCallback.isPlaceAlreadyStored(place)) {
							toAdd.add(place);
						}
					} 
					
					// While the queue stays empty this branch runs after every poll timeout, so
					// loadingEnd is called repeatedly; special points, the route update and the
					// removal pass run once per request because their flags are reset.
					if (placesQueue.size() == 0 && daoFinishDataFeatche && !loadingDataProvidedFromDao) {
						if (firstAfterRequestCall) {
							for (MTPlace sp : dataReciverCallback.getNotAddedSpecialPoints()) {
								toAdd.add(sp);
							}
						}
						
						if (toAdd.size() > 0) {
							dataReciverCallback.addPlacesToDataDisplayManager(toAdd, true);
						}
						// Cleared before the removal pass, so returning from it early loses no
						// gathered places.
						toAdd.clear();
						
						dataProcessingDone = true;
						
						if (firstAfterRequestCall) {
							firstAfterRequestCall = false;
							updateRoutes(lastLeftBottom, lastTopRight);
						}
						
						long t1 = System.currentTimeMillis();
						Set<MTPlace> placesToRemove = new HashSet<MTPlace>();
						if (cleanUpRequired.compareAndSet(true, false)) {
							MTLog.d(AppUtils.getTag(this), "start clean up done");
							for (MTPlace checkplace : dataReciverCallback.getAllPlaces()) {
								if (consumerThreadShallWork) {
									if (dataReciverCallback.isPlaceToRemove(checkplace)) {
										placesToRemove.add(checkplace);
									}
								} else {
									return;
								}
							}
							MTLog.d(AppUtils.getTag(this), "clean up check in: " + (System.currentTimeMillis() - t1));
							if (placesToRemove.size() > 0) {
								dataReciverCallback.removePlacesFromDataDisplayManager(placesToRemove); 
								MTLog.d(AppUtils.getTag(this), "clean up done in: " + (System.currentTimeMillis() - t1));
							}
						} 
						// loading is finished regardless of results
						dataReciverCallback.loadingEnd(simpleProgramMode);
					} else if (toAdd.size() >= 80){
						// While the DAO is still feeding, places go out in chunks of 80 marked
						// unfinished; for example, 200 places give two chunks of 80, and the
						// drained branch flushes the last 40.
						dataReciverCallback.addPlacesToDataDisplayManager(toAdd, false);
						toAdd.clear();
					}
				} catch (InterruptedException e) {
				}
			}
			// Places gathered but not yet flushed when the thread stops are still handed over.
			if (toAdd.size() > 0) {
				dataReciverCallback.addPlacesToDataDisplayManager(toAdd, true);
			}
		}
		
		public void updateRoutes(WgsPoint leftBottom, WgsPoint topRight) {
			WgsBoundingBox visibleBox = new WgsBoundingBox(leftBottom, topRight);
			// Routes are swapped only in sightseeing mode above zoom 10; at zoom 10, for example,
			// the else branch removes every displayed route except the active one.
			if (mobiRouteManager != null && mobiTripContext.getActivePlaceMode().getProgramModeType() == ProgramModeType.SIGHTSEEING && mobiTripContext.getZoomValue() > 10) {
				if (!mobiRouteManager.isCacheLoaded()) {
					mobiRouteManager.loadAllDataFromDatabase();
				}
				List<MTRoute> routesFromCache = mobiRouteManager.getMobiRouteFromCache();				
				List<MTRoute> routesToAdd = new ArrayList<MTRoute>();
				List<MTRoute> routesToRemove = new ArrayList<MTRoute>();
				
				for (MTRoute route : dataReciverCallback.getAllRoutes()) {
					if (consumerThreadShallWork) {
						if (!MTRoute.isVisible(mobiTripContext.getZoomValue(), route, mobiTripContext) ||
								! MapUtils.isCommonPart(visibleBox, route.getBoundingBox())) {
							routesToRemove.add(route);
						}
					} else {
						return;
					}
					// Checked after each route so that a stop during a long list ends the update
					// without touching the display.
					if (!isStarted()) {
						return;
					}
				}

				for (MTRoute route : routesFromCache) {
					if (consumerThreadShallWork) {
						if (MTRoute.isVisible(mobiTripContext.getZoomValue(), route, mobiTripContext) && 
								MapUtils.isCommonPart(visibleBox, route.getBoundingBox()) && 
								!dataReciverCallback.getAllRoutes().contains(route)) {
							routesToAdd.add(route);
						}
					} else {
						return;
					}
					if (!isStarted()) {
						return;
					}
				}
				dataReciverCallback.addRoutesToDataDisplayManager(routesToAdd);
				dataReciverCallback.removeRoutesFromDataDisplayManager(routesToRemove);
			} else if (mobiRouteManager != null) {
				Collection<MTRoute> all = dataReciverCallback.getAllRoutes();
				if (mobiTripContext.getActiveRoute() != null) {
					all.remove(mobiTripContext.getActiveRoute());
				}
				dataReciverCallback.removeRoutesFromDataDisplayManager(all);
			}
			// In every mode the active route ends up displayed, even if it lies outside the box or
			// was removed just above.
			if (mobiTripContext.getActiveRoute() != null && !dataReciverCallback.getAllRoutes().contains(mobiTripContext.getActiveRoute())) {
				dataReciverCallback.addRoutesToDataDisplayManager(Arrays.asList(mobiTripContext.getActiveRoute()));
			}
		}
	}
}
