/*
 * Builds a vertical panel of download choices for program data packets grouped by an integer key,
 * and starts the chosen download. getFastDownloadLayout keeps only the groups that still have
 * unloaded packet/map pairs. From them it derives a full list and a light list with at most one
 * pair per group, sums their packet sizes and wraps each list in a DownloadAction. When run, a
 * DownloadAction collects the unloaded maps its pairs need and either asks the user about
 * installing them or goes straight to the network check. setPostDownload supplies the dialogs to
 * dismiss and the action to run afterwards, both handled by closeAllDialogs.
 */
package com.valralor.mobitrip.loading.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.valralor.mobitrip.MobiTripActivity;
import com.valralor.mobitrip.R;
import com.valralor.mobitrip.hint.HintManager;
import com.valralor.mobitrip.hint.HintPopupWindow;
import com.valralor.mobitrip.loading.urlmanager.LoaderManager;
import com.valralor.mobitrip.loading.wrappers.DataPacketDefWrapper;
import com.valralor.mobitrip.loading.wrappers.MapDefWrapper;
import com.valralor.mobitrip.network.NetStatusChecker;
import com.valralor.mobitrip.preferences.MobiTripContext;
import com.valralor.mobitrip.programs.ProgramModeType;
import com.valralor.mobitrip.ui.UiUtils;
import com.valralor.mobitrip.ui.controls.SimpleUIActionView;
import com.valralor.mobitrip.ui.controls.UIActionView;
import com.valralor.mobitrip.utils.Action;
import com.valralor.mobitrip.utils.AppUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DataDownloadProgramLevelDialog {

	/**
	 * Runs after the dialogs in dialogsToClose are dismissed; when null, nothing extra happens.
	 */
	private Action postDownloadStartAction;
	private NetStatusChecker netStatusChecker;
	private Context context;
	private MobiTripContext mobiTripContex;
	/**
	 * Dismissed by closeAllDialogs; a null array or null entries are skipped.
	 */
	private Dialog [] dialogsToClose;
	private LoaderManager loadingManager;
	
	public DataDownloadProgramLevelDialog(
			LoaderManager loadingManager,
			NetStatusChecker netStatusChecker,
			MobiTripContext mobiTripContex,
			Context context){
		this.context = context;
		this.mobiTripContex = mobiTripContex;
		this.loadingManager = loadingManager;
		this.netStatusChecker = netStatusChecker;
	}
	
	/**
	 * Varargs, so a call with no dialogs stores an empty array and only the action runs on close.
	 */
	public void setPostDownload(Action postDownloadStartAction,Dialog ... dialogsToClose){
		this.dialogsToClose = dialogsToClose;
		this.postDownloadStartAction = postDownloadStartAction;
	}
	
	/**
	 * Always adds the full-download row; adds the light row only when the two sizes differ, and
	 * the map-level row only when showMap holds.
	 */
	public View getFastDownloadLayout(Map<Integer,List<Pair<DataPacketDefWrapper,MapDefWrapper>>> map,
			final Action showMapLevel,Context context){
		
		final List<Pair<DataPacketDefWrapper,MapDefWrapper>> fullListToLoad = new ArrayList<Pair<DataPacketDefWrapper,MapDefWrapper>>();
		final List<Pair<DataPacketDefWrapper,MapDefWrapper>> lightListToLoad = new ArrayList<Pair<DataPacketDefWrapper,MapDefWrapper>>();
		long fullSize = 0;
		long lightSize = 0;
		boolean anyMapToLoad = false;
		Map<Integer,List<Pair<DataPacketDefWrapper,MapDefWrapper>>> unloaded = new HashMap<Integer, List<Pair<DataPacketDefWrapper,MapDefWrapper>>>(); 
		List<Pair<DataPacketDefWrapper,MapDefWrapper>> maps = new ArrayList<Pair<DataPacketDefWrapper,MapDefWrapper>>();
		
		// Groups whose unloaded result is null or empty are left out of unloaded, so the later
		// passes never see them.
		for (int i : map.keySet()){
			maps.addAll(map.get(i));
			List<Pair<DataPacketDefWrapper,MapDefWrapper>> ret = DataPacketDefWrapper.getUnloadedPackges(map.get(i));
			if (ret!=null && ret.size()>0){
				unloaded.put(i,ret);
			}
		}
		
		// The full list is the union of every group's pairs to load.
		for (int i : unloaded.keySet()){
			List<Pair<DataPacketDefWrapper,MapDefWrapper>> ret = DataPacketDefWrapper.getUnloadedMapPackgesPairToLoad(unloaded.get(i));
			if (ret!=null && ret.size()>0){
				fullListToLoad.addAll(ret);
			}
		}
		
		for (Pair<DataPacketDefWrapper,MapDefWrapper> p : fullListToLoad){
			fullSize += p.first.getDataPacketDef().getPacketFileSize();
		}
		
		// The light list takes at most one pair per group, since
		// getLightUnloadedMapPackgesPairToLoad returns a single pair or null.
		for (int i : unloaded.keySet()){
			Pair<DataPacketDefWrapper,MapDefWrapper> ret = DataPacketDefWrapper.getLightUnloadedMapPackgesPairToLoad(unloaded.get(i));
			if (ret!=null){
				lightListToLoad.add(ret);
			}
		}
		
		for (Pair<DataPacketDefWrapper,MapDefWrapper> p : lightListToLoad){
			lightSize += p.first.getDataPacketDef().getPacketFileSize();
		}
		
		List<MapDefWrapper> mapTestList = MapDefWrapper.getUniqueMaps(map);
		
		// Stops at the first unique map that is neither loaded nor loading.
		for (MapDefWrapper mdw : mapTestList){
			if (!mdw.isLoaded() && !mdw.isLoading()){
				anyMapToLoad = true;
				break;
			}
		}
		final Action fullDownload = new DownloadAction(fullListToLoad, false);
		final Action lightDownload = new DownloadAction(lightListToLoad, true);
		// Equal sizes mean one button is enough: full 30 MB and light 30 MB give a single row,
		// while full 50 MB and light 10 MB give two rows.
		final boolean differentOptions = fullSize != lightSize;
		// The map-level row appears only when one of the lists is empty, a callback was given and
		// at least one map still needs loading.
		final boolean showMap = (fullListToLoad.size()==0 || lightListToLoad.size()==0) && showMapLevel!=null && anyMapToLoad;
		
		LinearLayout layout = new LinearLayout(context);
		layout.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT
				));
		
		layout.setOrientation(LinearLayout.VERTICAL);
		
		Drawable fullDrawable = context.getResources().getDrawable(R.drawable.downloadfull);
		String fullTitle = context.getString(differentOptions?R.string.package_download_all_full:R.string.package_fast_download);
		// A zero size means nothing is left to fetch, so no size is shown and the icon is merged
		// with the downloaded icon.
		if (fullSize>0){
			fullTitle+=("\n"+AppUtils.getSizeStringFromBytes(fullSize));
		} else {
			
			fullDrawable = UiUtils.mergeTransitionDrawables(fullDrawable,
					context.getResources().getDrawable(R.drawable.downloaded));
		}
		
		String des = "";
		
		if (differentOptions){
			if (fullSize>0){
				des =context.getString(R.string.package_download_all_full_des);
			} else {
				des = context.getString(R.string.package_all_loaded);
			}
		} else {
			// With a single option and nothing to fetch, the title says whether the map-level row
			// offers more.
			if (fullSize==0 && showMap){
				fullTitle = context.getString(R.string.package_all_loaded);
				des = "";
			} else if (fullSize==0 && !showMap) {
				fullTitle = context.getString(R.string.package_map_all_loaded);
				des = "";
			}
		} 
		
		layout.addView(
				UiUtils.getConfigurationActionView(
						fullDrawable,
						fullTitle,
						des,
						new Action() {
							
							@Override
							public void doIt() {
								// DownloadAction's executed flag ignores repeated taps while a
								// download is being set up.
								fullDownload.doIt();
								
							}
						}, context));
		
		if (differentOptions){
			String lightTitle = context.getString(R.string.package_download_all_light); 
			Drawable lightDrawable = context.getResources().getDrawable(R.drawable.downloadlight);
			// Same pattern as the full row: show the size, or mark the icon as downloaded when
			// nothing is left.
			if (lightSize>0){
				lightTitle+=("\n"+AppUtils.getSizeStringFromBytes(lightSize));
			} else {
				lightDrawable = UiUtils.mergeTransitionDrawables(lightDrawable,
						context.getResources().getDrawable(R.drawable.downloaded));
			}
			layout.addView(
					UiUtils.getConfigurationActionView(
							lightDrawable,
							lightTitle,
							lightSize>0?
							context.getString(R.string.package_download_all_light_des):
								context.getString(R.string.package_all_loaded),
							new Action() {
							
								@Override
								public void doIt() {
									lightDownload.doIt();
								
							}
						}, context));
		}
		
		

		// This row calls showMapLevel directly instead of a DownloadAction.
		if (showMap){
			Drawable tmpIcon = ProgramModeType.MAP_AND_FAVORITE.getMainIcon(context);
			
			String typeTitle = ProgramModeType.MAP_AND_FAVORITE.getTitle(context);
			
			layout.addView(
					UiUtils.getConfigurationActionView(
							new SimpleUIActionView(
									tmpIcon, 
									null,
									typeTitle,
									context.getString(R.string.map_package_download_missing), showMapLevel),
									context));
		}
		
		return layout;
	}
	
	/**
	 * Hands HintManager an action that requests each pair's data packet from loadingManager; maps
	 * are requested by the callers.
	 */
	private void loadAction(final List<Pair<DataPacketDefWrapper,MapDefWrapper>> listToLoad){
		
		HintManager.showHint(
		MobiTripActivity.getActivity().getHintViewAnchor(),
		HintManager.SHOW_DOWNLOAD_HINT, 
		HintPopupWindow.HintBalloonType.MAIN_TOP, new Action() {
			
			@Override
			public void doIt() {
				for (Pair<DataPacketDefWrapper,MapDefWrapper> p:listToLoad){
					loadingManager.getPackage(p.first);
				}
			}
		},this.context);
	}
	
	/**
	 * Dismisses first, then runs the post-download action.
	 */
	private void closeAllDialogs(){
		if (dialogsToClose!=null){
			for (Dialog ds : dialogsToClose){
				if (ds!=null)
					ds.dismiss();
			}
		}
		
		if (postDownloadStartAction!=null) postDownloadStartAction.doIt();
	}
	
	/**
	 * Runs one download choice; light selects which unloaded maps are gathered for its pairs.
	 */
	private class DownloadAction extends Action {
		
		private List<Pair<DataPacketDefWrapper,MapDefWrapper>> listToLoad;
		private boolean light;
		private boolean executed = false;
		
		public DownloadAction(
				List<Pair<DataPacketDefWrapper,MapDefWrapper>> listToLoad,
				boolean light) {
			super();
			this.listToLoad = listToLoad;
			this.light = light;
		}



		@Override
		public synchronized void doIt() {
			// guards against starting the same download twice
			if (!executed){
				executed = true;
			} else {
				return;
			}
			
			// With nothing to load, it shows the all-loaded hint and returns without any network
			// check.
			if (listToLoad.size()==0){
				UiUtils.showHint(mobiTripContex, context, R.string.package_all_loaded);
				return;
			}
			
			// Total packet bytes, added later to the map bytes for the network check.
			long packetSize = 0;
			for (Pair<DataPacketDefWrapper,MapDefWrapper> s : listToLoad){
				packetSize+=s.first.getDataPacketDef().getPacketFileSize();
			}
			final long fpacketSize = packetSize;
			
			long mapSize = 0;
			
			final List<MapDefWrapper> mapToLoad = new ArrayList<MapDefWrapper>();
			
			// The light flag is passed to getUnloadedMapsToLoad, and getUniqueMaps drops maps
			// shared by several pairs.
			if (this.light){
				mapToLoad.addAll(
						MapDefWrapper.getUniqueMaps(
								MapDefWrapper.getUnloadedMapsToLoad(
										MapDefWrapper.getMaps(listToLoad),
										true)));
			} else {
				mapToLoad.addAll(
						MapDefWrapper.getUniqueMaps(MapDefWrapper.getUnloadedMapsToLoad(
								MapDefWrapper.getMaps(listToLoad),false)));
			}
			
			// Each map gets a row with its size and version, and mapSize adds up their file sizes.
			if (mapToLoad.size()>0){
				
				final LinearLayout layout = new LinearLayout(context);
				layout.setOrientation(LinearLayout.VERTICAL);
				for (MapDefWrapper m:mapToLoad){
					mapSize += m.getMapDef().getMapFileSize();
					UIActionView actionView = new UIActionView(
							m.getMainIcon(),
							m.getSmallIcons(),
							m.getTitle()+"\n"+AppUtils.getSizeStringFromBytes(m.getMapDef().getMapFileSize()),
							context.getString(R.string.version)+": "+m.getMapDef().getVersion(),
							m.getAction(),
							false,
							null,
							context
								);
						layout.addView(actionView);
					}
					// Both buttons check maps plus packets: 120 MB of maps and 30 MB of packets
					// give a 150 MB check, even when only packets will be fetched.
					final long fmapSize = mapSize;
					
					// The first action downloads maps then packets; the second downloads packets
					// only.
					UiUtils.showDecisionDialog(
							new Action() {
								@Override
								public void doIt() {
									netStatusChecker.canBeDownloaded(fmapSize+fpacketSize, new Action() {
										
										@Override
										public void doIt() {
											for (MapDefWrapper m:mapToLoad){
												loadingManager.getMap(m);
											}
											loadAction(listToLoad);
										}
									}, null, context);
									// Runs right after canBeDownloaded is called, not inside its
									// callback, so the dialogs close whatever that check decides.
									closeAllDialogs();
									executed = false;
								}
							}, 
							new Action() {
								@Override
								public void doIt() {
									netStatusChecker.canBeDownloaded(fmapSize+fpacketSize, new Action() {
										
										@Override
										public void doIt() {
											loadAction(listToLoad);
										}
									}, null, context);
									closeAllDialogs();
									executed = false;
								}
							},
							R.drawable.downloadnetmap,
							context.getString(R.string.map_install),
							layout,
							context);
					
					// Posted 100 ms after the decision dialog is requested, and anchored on the
					// map list layout shown inside it.
					MobiTripActivity.getPropertyHandler().postDelayed(new Runnable() {
						
						@Override
						public void run() {
							 HintManager.showHint(
										layout, 
										HintManager.SHOW_MAP_INSTALL_HINT, 
										HintPopupWindow.HintBalloonType.CENTER_UP, 
										true, 
										context);
						}
					}, 100);
					
			} else {
				// mapToLoad is empty here, so the loop requests no maps and only packetSize is
				// checked; closing and resetting happen only when the check calls back.
				final List<MapDefWrapper> ffinalList = mapToLoad;
				netStatusChecker.canBeDownloaded(packetSize, new Action() {
					@Override
					public void doIt() {
						for (MapDefWrapper m:ffinalList){
							loadingManager.getMap(m);
						}
						loadAction(listToLoad);
						closeAllDialogs();
						executed = false;
					}
				}, null, context);
			}
			
		}
	}

}
