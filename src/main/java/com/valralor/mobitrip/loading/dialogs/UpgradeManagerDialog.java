/*
 * Checks the server for new data packets, upgraded packets and upgraded maps, publishes what it
 * finds to the shared MobiTripContext, and offers dialogs to download them. checkAndShowUpgrade
 * shows a progress dialog and asks LoaderManager for updates. On success it refreshes the upgrade
 * status twice through updateUpgradeStatusAndExecute and then calls showUpgrade; the task from
 * getUpgradeCheckerTask runs the same check silently and only refreshes the status. showUpgrade
 * opens either a chooser, when more than one category has entries, or the one matching list
 * dialog, and the isChecking flag keeps it from running again while a check or dialog build is in
 * progress. Install-finished and loading-status events clear the storage cache and recompute the
 * status.
 */
package com.valralor.mobitrip.loading.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.graphics.drawable.Drawable;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.LinearLayout;

import com.bugsense.trace.BugSenseHandler;
import com.valralor.mobitrip.MTLog;
import com.valralor.mobitrip.MobiTripActivity;
import com.valralor.mobitrip.R;
import com.valralor.mobitrip.commons.map.MapDef;
import com.valralor.mobitrip.commons.packet.DataPacketDef;
import com.valralor.mobitrip.hint.HintManager;
import com.valralor.mobitrip.hint.HintPopupWindow.HintBalloonType;
import com.valralor.mobitrip.loading.DownloadMapCheckerManager;
import com.valralor.mobitrip.loading.ServerDataStorage;
import com.valralor.mobitrip.loading.UpgradeProgramCheckerManager;
import com.valralor.mobitrip.loading.urlmanager.LoaderManager;
import com.valralor.mobitrip.loading.wrappers.DataPacketDefWrapper;
import com.valralor.mobitrip.loading.wrappers.MapDefWrapper;
import com.valralor.mobitrip.loading.wrappers.SimpleDataRelation;
import com.valralor.mobitrip.network.NetStatusChecker;
import com.valralor.mobitrip.places.comparators.DataPacekDefComparator;
import com.valralor.mobitrip.preferences.ActionListener;
import com.valralor.mobitrip.preferences.ConfigurationListener;
import com.valralor.mobitrip.preferences.MobiTripContext;
import com.valralor.mobitrip.programs.ProgramModeType;
import com.valralor.mobitrip.programs.ProgramModesManager;
import com.valralor.mobitrip.ui.CustomeProgressDialog;
import com.valralor.mobitrip.ui.UIAction;
import com.valralor.mobitrip.ui.UiUtils;
import com.valralor.mobitrip.ui.controls.CustomtTitle;
import com.valralor.mobitrip.ui.controls.DoubleActionView;
import com.valralor.mobitrip.ui.controls.DownloadCheckerListView;
import com.valralor.mobitrip.ui.controls.SimpleUIActionView;
import com.valralor.mobitrip.ui.controls.UIActionView;
import com.valralor.mobitrip.utils.Action;
import com.valralor.mobitrip.utils.ActionSingle;
import com.valralor.mobitrip.utils.AppUtils;
import com.valralor.mobitrip.utils.Either;
import com.valralor.mobitrip.utils.VersionComparator.VersionCompareState;

import java.net.ConnectException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.conn.ConnectTimeoutException;

/**
 * Implements both listener interfaces so that install-finished and loading-status notifications
 * trigger a status refresh.
 */
public class UpgradeManagerDialog implements ActionListener, ConfigurationListener{
	
	public static final int FIRST_UPGRADE_CHECK = 100;
	/**
	 * Retry delay handed to postDelayed for the silent checker task, 30000 ms or 30 seconds, used
	 * when upgrades are not allowed or the check throws.
	 */
	public static final int NEXT_UPGRADE_FAILED_CHECK = 30000;
	/**
	 * 1000*3600 is 3,600,000, which is one hour when read in milliseconds like the retry delay
	 * above.
	 */
	public static final int NEXT_UPGRADE_SUCESS_CHECK = 1000*3600;
	public static final int READY_UPGRADE_CHECK = 5000;
	
	private DataDownloadDialog dataDownloadDialog;
	private LoaderManager loadingManager;
	private UpgradeProgramCheckerManager programCheckerManager;
	private NetStatusChecker netStatusChecker;
	private Context context;
	
	/**
	 * True while a server check runs or a dialog is being built; showUpgrade returns at once while
	 * it is set, so every path that opens a dialog must clear it.
	 */
	private boolean  isChecking = false;
	private DownloadCheckerListView<UIAction> mapListView;
	private DownloadCheckerListView<LineWrapper> mainListView;
	private MobiTripContext mobiTripContext;
	/**
	 * Deduplicated packet pairs for the packet upgrade dialog, rebuilt on each call; the
	 * upgrade-all button keeps its own copy taken when the dialog is built.
	 */
	private List<Pair<DataPacketDefWrapper, ?>> dataList; 
	
	/**
	 * Last map or packet list dialog shown; showUpgrade opens nothing while it is visible, and the
	 * download actions dismiss it.
	 */
	private Dialog upgradeDialog;
	
	/**
	 * Republishes the upgrade state with the new-packages list set to null, keeping upgraded
	 * packets and maps. The detected flag stays true only if one of those two lists still has
	 * entries. It does nothing when the new list is already empty.
	 */
	private Action clearNewListAction = new Action() {
		
		@Override
		public void doIt() {
			if(mobiTripContext.getNewDataPacketDefWrappers().size()>0)
				mobiTripContext.setUpgradeDetected(mobiTripContext.getUpgradedPacketDefWrappers().size()>0 || mobiTripContext.getUpgradedMapDefWrappers().size()>0, 
						mobiTripContext.getUpgradedPacketDefWrappers(), null, mobiTripContext.getUpgradedMapDefWrappers());
		}
	};
	
	
	public UpgradeManagerDialog(LoaderManager loadingManager, DataDownloadDialog dataDownloadDialog, NetStatusChecker netStatusChecker, 
			MobiTripContext mobiTripContext,  Context context) {
		this.loadingManager = loadingManager;
		this.context = context;
		this.mobiTripContext = mobiTripContext;
		this.netStatusChecker = netStatusChecker;
		this.dataDownloadDialog = dataDownloadDialog;
	}
	public void checkAndShowUpgrade() {
		isChecking = true;
		final CustomeProgressDialog loadingProgressDialog = new CustomeProgressDialog(android.R.drawable.ic_dialog_info, context);
		loadingProgressDialog.setTitle(R.string.communication_with_server);
		loadingProgressDialog.setStyle(2);
		// Cancelling only dismisses the progress dialog; the server check is not stopped and its
		// callback still runs.
		loadingProgressDialog.setOnCancelListener(new OnCancelListener() {
        	@Override
			public void onCancel(DialogInterface dialog) {
				dialog.dismiss();
			}
		});
		loadingProgressDialog.show();
		
		loadingManager.checkAllUpdatesAndNotify(false, true, new ActionSingle<Either<ServerDataStorage, Throwable>>(){

			@Override
			public void doIt(Either<ServerDataStorage, Throwable> ret) {
				// Must be cleared before showUpgrade is reached, or showUpgrade would return early
				// and show nothing.
				isChecking =false;
				// A null result shows no message and no dialog; the progress dialog is still
				// dismissed below.
				if (ret != null) {
					if (ret.isRight()) {
						// Timeouts and refused connections get their own message; any other
						// failure gets the generic one. Both are logged.
						if (ret.getRight() instanceof ConnectTimeoutException || ret.getRight() instanceof ConnectException)
							UiUtils.showErrorMessage(R.string.data_download_failed_timeout, context);
						else
							UiUtils.showErrorMessage(R.string.data_download_failed, context);
						MTLog.e(AppUtils.getTag(this), "Data download failed", ret.getRight());
					}
					else {
						// The refresh runs twice in sequence: the inner call starts only after the
						// first has posted its result, and showUpgrade runs only after the second
						// has published, so it reads the latest lists.
						UpgradeManagerDialog.this.updateUpgradeStatusAndExecute(new Action() {
							public void doIt() {
								UpgradeManagerDialog.this.updateUpgradeStatusAndExecute(new Action() {
									public void doIt() {
										UpgradeManagerDialog.this.showUpgrade();
									}
								});
							}
						});
					}
				}
				// Reached on every outcome, including a null result and a failure.
				loadingProgressDialog.dismiss();
			}
		});
	}
	
	/**
	 * Builds three lists from the server storage: packet upgrades not yet notified plus new
	 * events, new packets paired with their maps, and map upgrades not yet notified. It then posts
	 * them to the property handler. The detected flag is true if any list has entries. For
	 * example, 0 packet upgrades, 2 new packets and 0 maps give true.
	 */
	public void updateUpgradeStatusAndExecute(final Action singleAction) {
		final ProgramModesManager programModesManager = ProgramModesManager.getProgramModesManager(mobiTripContext, context);
		final List<Pair<DataPacketDefWrapper, MapDefWrapper>> newPackagesList = new ArrayList<Pair<DataPacketDefWrapper,MapDefWrapper>>();
		final List<MapDefWrapper> upgradedMapsList = new ArrayList<MapDefWrapper>();
		// Copied into a new ArrayList so that appending new events further down does not touch the
		// list returned by the storage.
		final List<DataPacketDefWrapper> upgradedPacketList = new ArrayList<DataPacketDefWrapper>(
				mobiTripContext.getServerDataStorage().getNotNotifiedUpgradePackages(mobiTripContext, context));
		
		for(Pair<DataPacketDef, MapDef> p : mobiTripContext.getServerDataStorage().getNotNotifiedNewPackages(programModesManager, mobiTripContext))
			newPackagesList.add(new Pair<DataPacketDefWrapper, MapDefWrapper>(new DataPacketDefWrapper(p.first, context), new MapDefWrapper(p.second, context)));
		for(MapDef m : mobiTripContext.getServerDataStorage().getNotNotifiedMapUpgrades(programModesManager, mobiTripContext)) 
			upgradedMapsList.add(new MapDefWrapper(m, context));
		upgradedPacketList.addAll(DataPacketDefWrapper.getNewEvents(programModesManager, mobiTripContext.getServerDataStorage().getFormattedPacketList(context), context));
		
		// Publishing and the follow-up action run on the property handler's thread, in posting
		// order, after the lists are complete.
		MobiTripActivity.getPropertyHandler().post(new Runnable() {
			
			@Override
			public void run() {
				mobiTripContext.setUpgradeDetected(upgradedPacketList.size()>0 || newPackagesList.size()>0 || upgradedMapsList.size()>0, 
						upgradedPacketList, newPackagesList, upgradedMapsList);
			
				// A null action only publishes the state; the silent checker and the listener
				// callbacks pass null.
				if (singleAction != null)
					singleAction.doIt();
			}
		});

	}
	
	//silent upgrade
	public Runnable getUpgradeCheckerTask() {
		// The task posts itself again only when upgrades are not allowed or something throws;
		// after a check that completes, this code does not reschedule it.
		return new Runnable() { 
			@Override
			public void run() {
				try {
					// Calling the getter forces the storage to load; anything it throws is caught
					// below and leads to a retry.
					if (!mobiTripContext.isServerDataStorageLoaded())
						mobiTripContext.getServerDataStorage();
					
					if (mobiTripContext.isAllowUpgrade()) {
						loadingManager.checkAllUpdatesAndNotify(false, false, new ActionSingle<Either<ServerDataStorage, Throwable>>(){
	
							@Override
							public void doIt(Either<ServerDataStorage, Throwable> ret) {
								// On success the status is refreshed with no follow-up action, so
								// no dialog opens; a null or failed result is only logged.
								if (ret != null && ret.isLeft()) 
									updateUpgradeStatusAndExecute(null);
								else 
									MTLog.e(AppUtils.getTag(this), "Upgrade check failed");
											
							}
						});
					}
					else
						MobiTripActivity.getPropertyHandler().postDelayed(this, NEXT_UPGRADE_FAILED_CHECK);
				}
				catch(Throwable t) {
					// Any throwable, including one from loading the storage, retries after 30
					// seconds.
					MobiTripActivity.getPropertyHandler().postDelayed(this, NEXT_UPGRADE_FAILED_CHECK);
				}
			}
		};
	};
	
	/**
	 * Counts how many of the three categories have entries. For example, 3 new packets, 0 packet
	 * upgrades and 2 map upgrades give a count of 2, so the chooser opens. A count of 1 opens that
	 * category's dialog directly. A count of 0 shows an up-to-date message.
	 */
	public synchronized void showUpgrade() {
		if (upgradeDialog != null && upgradeDialog.isShowing())
			return;
		if (isChecking)
			return;
		// Set here and cleared by whichever dialog method runs next, or by the up-to-date branch.
		isChecking = true;
		int notNullCount = 0;
		notNullCount += mobiTripContext.getUpgradedPacketDefWrappers().size() >0 ? 1 : 0; 
		notNullCount += mobiTripContext.getUpgradedMapDefWrappers().size() >0 ? 1 : 0; 
		notNullCount += mobiTripContext.getNewDataPacketDefWrappers().size() >0 ? 1 : 0; 
		
		if ( notNullCount > 1) {
			updateListOfUpdates( mobiTripContext.getNewDataPacketDefWrappers(), 
								 mobiTripContext.getUpgradedPacketDefWrappers(), 
								 mobiTripContext.getUpgradedMapDefWrappers());
		}
		else {
			if (mobiTripContext.getNewDataPacketDefWrappers().size()>0)
				updateNewDialogAndShow(mobiTripContext.getNewDataPacketDefWrappers(), null);
			else if (mobiTripContext.getUpgradedPacketDefWrappers().size()>0)
				updatePackageUpgradeDialogAndShow(mobiTripContext.getUpgradedPacketDefWrappers(), null);
			else if (mobiTripContext.getUpgradedMapDefWrappers().size()>0)
				updateUpgradeMapDialogAndShow(mobiTripContext.getUpgradedMapDefWrappers(), null);
			else {
				UiUtils.showInfoMessage(R.string.what_is_new_title, R.string.package_all_data_up_to_date, context);
				isChecking = false;
			}
				
		}
	}

	/**
	 * Builds a title-less dialog with a title row and one row per category, each labelled with its
	 * entry count. Clicking a row opens that category's dialog with an onClose that calls
	 * showUpgrade, then dismisses the chooser. Cancelling the detail dialog therefore returns to a
	 * fresh chooser.
	 */
	private void updateListOfUpdates( final List<Pair<DataPacketDefWrapper, MapDefWrapper>> newPackageList, 
									  final List<DataPacketDefWrapper> upgradePackageList,
									  final List<MapDefWrapper> upgradeMapList) {
		final Dialog optionDialog = new Dialog(context);
		optionDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);		
		
		CustomtTitle customtTitle = new CustomtTitle(context);
		customtTitle.setImageResource(R.drawable.packupgradewifi);
		customtTitle.setText(R.string.upgrade_dialog_title);  
		
		LinearLayout linearLayout = new LinearLayout(context);
		linearLayout.setOrientation(LinearLayout.VERTICAL);
		
		UIActionView upgradePackageView = new UIActionView(context.getResources().getDrawable(R.drawable.downloadchecked)
				, null, context.getString(R.string.upgrade_dialog_upgrade_data) + " ("+upgradePackageList.size()+")", null, 
				new Action() {
			
			@Override
			public void doIt() {
				updatePackageUpgradeDialogAndShow(upgradePackageList, new Action() {
					@Override public void doIt() {showUpgrade();}
				});
				optionDialog.dismiss();
			}
		}, false, null, context);

		UIActionView newPackageView = new UIActionView(context.getResources().getDrawable(R.drawable.downloadlight)
				, null, context.getString(R.string.upgrade_dialog_new_data) + " ("+newPackageList.size()+")", null, 
				new Action() {
			
			@Override
			public void doIt() {
				updateNewDialogAndShow(newPackageList, new Action() {
					public void doIt() {
						showUpgrade();
					}
				});
				optionDialog.dismiss();
			}
		}, false, null, context);
		
		UIActionView upgradeMapView = new UIActionView(context.getResources().getDrawable(R.drawable.downloadnetmap)
				, null, context.getString(R.string.upgrade_dialog_upgrade_map)+ " ("+upgradeMapList.size()+")", null, 
				new Action() {
			
			@Override
			public void doIt() {
				updateUpgradeMapDialogAndShow(upgradeMapList, new Action() {
					public void doIt() {
						showUpgrade();
					}
				});
				optionDialog.dismiss();
			}
		}, false, null, context);

		// Rows for empty categories are hidden, so a chooser shown with two non-empty categories
		// lists just those two.
		upgradePackageView.setVisibility(upgradePackageList.size()>0 ? View.VISIBLE : View.GONE);
		upgradeMapView.setVisibility(upgradeMapList.size()>0 ? View.VISIBLE : View.GONE);
		newPackageView.setVisibility(newPackageList.size()>0 ? View.VISIBLE : View.GONE);
		
		linearLayout.addView(customtTitle);
		linearLayout.addView(upgradePackageView);
		linearLayout.addView(upgradeMapView);
		linearLayout.addView(newPackageView);
		optionDialog.addContentView(linearLayout, UiUtils.getParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		optionDialog.show();
		
		// Cleared once the chooser is shown so that the showUpgrade called from a row's onClose is
		// not blocked.
		isChecking = false;
	}
	/**
	 * Shows map upgrades in a checker list. Null or empty input shows nothing and only clears
	 * isChecking.
	 */
	private void updateUpgradeMapDialogAndShow( List<MapDefWrapper> upgradeMapList, final Action onClose) {
		if (upgradeMapList != null && upgradeMapList.size()>0) {
			mapListView =  new DownloadCheckerListView<UIAction>(context);
			// The map checker manager gets both the list view and the maps, so it can track which
			// rows are checked.
			mapListView.setOnCheckerListener((new DownloadMapCheckerManager(mapListView, upgradeMapList, context)));		
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setTitle(R.string.upgrade_dialog_upgrade_map);
			builder.setOnCancelListener(new OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					if (onClose != null)
						onClose.doIt();
				}
			});
			LinearLayout linearLayout = new LinearLayout(context);
			linearLayout.setOrientation(LinearLayout.VERTICAL);
			// Download all passes a null view, and download checked passes the list view;
			// MapDefWrapper.getMapsToLoad receives that view to pick the maps.
			linearLayout.addView(new DoubleActionView(
					new SimpleUIActionView(context.getResources().getDrawable(R.drawable.downloadnetmap), 
							null, null, context.getString(R.string.package_download_all), new MapDownloadAction(null, upgradeMapList)), 
					new SimpleUIActionView(context.getResources().getDrawable(R.drawable.downloadnetmapchecked), 
							null, null, context.getString(R.string.package_download), new MapDownloadAction(mapListView, upgradeMapList)), context));
			linearLayout.addView(UiUtils.getSeparator(context), UiUtils.getParams(LayoutParams.FILL_PARENT, 1));
			linearLayout.addView(mapListView);
			linearLayout.addView(UiUtils.getSeparator(context), UiUtils.getParams(LayoutParams.FILL_PARENT, 1));
			List<UIAction> mapList = new ArrayList<UIAction>();
			List<Boolean> enableList = new ArrayList<Boolean>();
			ProgramModesManager manager = ProgramModesManager.getProgramModesManager(mobiTripContext, context); 
			for(MapDefWrapper upgradeMapDef : upgradeMapList){
				VersionCompareState state =	manager.compareWithLocalMapVersion(upgradeMapDef.getMapDef());
				// A map counts as not loaded when the server version is NEWER than the local one
				// or there is no local one (NONE); any other state counts as loaded.
				if (state == VersionCompareState.NEWER || state == VersionCompareState.NONE)
					upgradeMapDef.setLoaded(false);
				else 
					upgradeMapDef.setLoaded(true);
			}
			for(MapDefWrapper upgradeMapDef : upgradeMapList){
				upgradeMapDef.setLoading(false);
				for (MapDefWrapper loadingMapDef : mobiTripContext.getLoadingMaps()) {
					SimpleDataRelation rel = MapDefWrapper.checkSimpleRelation(loadingMapDef, upgradeMapDef);
					// A map already being downloaded in the same or a higher version is marked as
					// loading, and the inner loop stops at the first such match.
					if (rel == SimpleDataRelation.HIGHER || rel == SimpleDataRelation.SAME) {
						upgradeMapDef.setLoading(true);
						break;
					}
				}
				mapList.add(upgradeMapDef);
			}
			// enableList lines up index by index with mapList; a row is enabled only if it is
			// neither loading nor loaded. For example, loading=false and loaded=true give a
			// disabled row.
			for(MapDefWrapper upgradeMapDef : upgradeMapList)
				enableList.add(!upgradeMapDef.isLoading() && !upgradeMapDef.isLoaded());
					
			mapListView.updateCollection(mapList, enableList);
			builder.setView(linearLayout);
			// Kept so that the download actions can dismiss it and showUpgrade can see that it is
			// open.
			upgradeDialog = builder.show();
		}
		isChecking = false;
	}
	
	/**
	 * Sorts the given list in place and hands it to the shared data download dialog with a clear
	 * action. Clearing dismisses both dialogs, marks the current packet list as notified, sets the
	 * storage ready to write and republishes the state without new packages. Null or empty input
	 * only clears isChecking.
	 */
	private void updateNewDialogAndShow(List<Pair<DataPacketDefWrapper, MapDefWrapper>> newList, final Action onClose) {
			if (newList != null && newList.size()>0) {
				Collections.sort(newList, new DataPacekDefComparator()); 
				View clearListOfNewView = UiUtils.getLeftSmallActionLayout(R.drawable.cancelg, R.string.package_download_clear, new Action() {
					@Override
					public void doIt() {
						if (upgradeDialog != null)
							upgradeDialog.dismiss();
						if (dataDownloadDialog != null)
							dataDownloadDialog.dismiss();
						
						mobiTripContext.getServerDataStorage().markCurrentDataPacketListAsNotified();
						mobiTripContext.getServerDataStorage().setReadyToWrite(true);
						clearNewListAction.doIt();
					}
				}, true, context);
				dataDownloadDialog.show(newList, context.getString(R.string.upgrade_dialog_new_data), true, clearListOfNewView, onClose);
			}
		isChecking = false;
		}
	
	/**
	 * Packets are paired with themselves, deduplicated, and packets not NEWER than the local
	 * version are dropped. The rest are sorted and grouped into one row per place. The dialog
	 * opens only if at least one row remains; a null list shows nothing.
	 */
	private void updatePackageUpgradeDialogAndShow( final List<DataPacketDefWrapper> deltaList, final Action onClose) {
		if (deltaList != null) {
			isChecking = false;
			mainListView =  new DownloadCheckerListView<LineWrapper>(context);
			final List<LineWrapper> list = new ArrayList<LineWrapper>();
			dataList = new ArrayList<Pair<DataPacketDefWrapper,?>>();
			ProgramModesManager manager = ProgramModesManager.getProgramModesManager(mobiTripContext, context); 
			
			DataPacketDefWrapper.updatePacketLoadingStatus(deltaList, manager, mobiTripContext);
			
			for(DataPacketDefWrapper diffPacketDef : deltaList)
				dataList.add(new Pair<DataPacketDefWrapper, DataPacketDefWrapper>(diffPacketDef, diffPacketDef));
			
			dataList = DataPacketDefWrapper.getUniqueDeltaToLoad(dataList);
			//remove packages that are not newer than the local version
			for (int i = dataList.size()-1; i>=0; i--) {
				Pair<DataPacketDefWrapper, ?> p = dataList.get(i);	
				VersionCompareState pv = manager.compareWithLocalPackageVersion(p.first.getDataPacketDef());
				if (pv != VersionCompareState.NEWER) {
					dataList.remove(i);
				}
			}
			
			// A sorting failure is logged and reported, and the unsorted list is used.
			try{	 
				 Collections.sort(dataList, new DataPacekDefComparator());
			}
			catch (Throwable t) {
				MTLog.e(AppUtils.getTag(DataPacketDefWrapper.class), "Sorting error");
				BugSenseHandler.sendExceptionMessage("Notification", "Problem with sorting", new Exception(t));
			}
			// Groups packets by place id. For example, two packets with the same place id become
			// one row with two small icons, one per packet type.
			Map<String, LineWrapper> packets = new HashMap<String,LineWrapper>();
			for (Pair<DataPacketDefWrapper, ?> p : dataList) {
				LineWrapper lineWrapper = packets.get(p.first.getDataPacketDef().getPlaceId());
				if (lineWrapper == null)
					lineWrapper = new LineWrapper(p.first.getMainIcon(), p.first.getTitle(), context);
				
				lineWrapper.add(p.first);
				packets.put(p.first.getDataPacketDef().getPlaceId(), lineWrapper);
			}

			list.addAll(packets.values());
			// Rows come from a HashMap with no set order, so they are sorted by title to give a
			// stable order.
			Collections.sort(list, new Comparator<UIAction>() {
				@Override
				public int compare(UIAction paramT1, UIAction paramT2) {
					return paramT1.getTitle().compareTo(paramT2.getTitle());
				}
			});

			programCheckerManager = new UpgradeProgramCheckerManager(mainListView);
			mainListView.setOnCheckerListener(programCheckerManager);		
			if (list.size() > 0) {
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setTitle(R.string.upgrade_dialog_upgrade_data);

				LinearLayout linearLayout = new LinearLayout(context);
				linearLayout.setOrientation(LinearLayout.VERTICAL);
				// Upgrade all uses a copy of dataList taken now; upgrade selected reads the
				// checked and enabled packets from the checker manager when clicked.
				linearLayout.addView(new DoubleActionView(
						new SimpleUIActionView(context.getResources().getDrawable(R.drawable.downloadall), 
								null, null, context.getString(R.string.package_upgrade_all), new PackageDownloadAction(dataList)), 
						new SimpleUIActionView(context.getResources().getDrawable(R.drawable.downloadchecked), 
								null, null, context.getString(R.string.package_upgrade_selected), new PackageDownloadAction(programCheckerManager)), context));
				linearLayout.addView(mainListView);
				mainListView.updateCollection(list);
				builder.setView(linearLayout);
				builder.setOnCancelListener(new OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (onClose != null)
							onClose.doIt();
					}
				});
				upgradeDialog = builder.show();
			}
			isChecking = false;
		}
	}

	/**
	 * Starts a packet download either for a fixed list or for whatever is checked in the checker
	 * manager at click time. The packets are deduplicated and their file sizes summed for the
	 * network check. For example, 2,000,000 and 500,000 bytes give 2,500,000.
	 */
	private class PackageDownloadAction extends Action {
		private List<Pair<DataPacketDefWrapper, ?>> packageList = new ArrayList<Pair<DataPacketDefWrapper, ?>>();
		private UpgradeProgramCheckerManager programCheckerManager;
		
		public PackageDownloadAction( UpgradeProgramCheckerManager programCheckerManager) {
			this.programCheckerManager = programCheckerManager;
		}
		public PackageDownloadAction(List<Pair<DataPacketDefWrapper, ?>> packageList) {
			this.packageList.addAll(packageList);
		}

		@Override
		public void doIt() {
			if (programCheckerManager != null) {
				// In checker mode the list is rebuilt on every click with a null second element,
				// so earlier clicks leave nothing behind.
				packageList.clear();
				for(DataPacketDefWrapper p : programCheckerManager.getEnabledChecked())
					packageList.add(new Pair<DataPacketDefWrapper, Object>(p, null));
				
			}
			if (packageList != null && packageList.size() >0) {
				final List<Pair<DataPacketDefWrapper, ?>> list = DataPacketDefWrapper.getUniqueDeltaToLoad(packageList);
				if (list.size() > 0) {
					long size =0;
					for(Pair<DataPacketDefWrapper, ?> wrapper : list)
						size += wrapper.first.getDataPacketDef().getPacketFileSize();
					netStatusChecker.canBeDownloaded(size, new Action() {
						@Override
						public void doIt() {
							// This local list shadows the field and holds only the deduplicated
							// packets to request.
							final List<DataPacketDefWrapper> packageList =  new ArrayList<DataPacketDefWrapper>();
							for(Pair<DataPacketDefWrapper, ?> p : list)
								packageList.add(p.first);
							loadingManager.getPackage(packageList);
							// Recomputes the status after the request so the upgrade lists are
							// refreshed right away.
							updateUpgradeStatusAndExecute(null);
							HintManager.showHint(MobiTripActivity.getActivity().getHintViewAnchor(), 
									HintManager.SHOW_DOWNLOAD_HINT, HintBalloonType.MAIN_TOP, context);
						}
					}, null, true, context);
					// Dismissed right after the network check is requested, whatever the user
					// later confirms.
					if (upgradeDialog != null)
						upgradeDialog.dismiss();
				}
				else {
					UiUtils.showHint(mobiTripContext, context, R.string.package_no_selected_packages);
				}
			}
			else {
				UiUtils.showHint(mobiTripContext, context, R.string.package_no_selected_packages);
			}
		}
	}
	
	/**
	 * Starts downloading upgraded maps; the view decides whether only checked maps are taken, and
	 * file sizes are summed for the network check.
	 */
	private class MapDownloadAction extends Action{
		private List<MapDefWrapper> mapList;
		private DownloadCheckerListView<UIAction> conView;
		
		public MapDownloadAction(DownloadCheckerListView<UIAction> conView, List<MapDefWrapper> mapList) {
			this.mapList = mapList;
			this.conView = conView;
		}

		@Override
		public void doIt() {
			if (mapList != null && mapList.size()>0) {
				final List<MapDefWrapper> mapListToLoad = MapDefWrapper.getMapsToLoad(mapList, conView);
				if (mapListToLoad.size()>0) {
					long size = 0;
					for ( MapDefWrapper mapDef : mapListToLoad)
						size += mapDef.getMapDef().getMapFileSize();
					netStatusChecker.canBeDownloaded(size, new Action() {
						@Override
						public void doIt() {
							// Dismissed again inside the confirmation; this relies on
							// upgradeDialog being set, which the map dialog ensures before this
							// action can run.
							upgradeDialog.dismiss();
							loadingManager.downloadMap(mapListToLoad);
							HintManager.showHint(MobiTripActivity.getActivity().getHintViewAnchor(), 
									HintManager.SHOW_DOWNLOAD_HINT, HintBalloonType.MAIN_TOP, context);
						}
					}, null, true, context);
					if (upgradeDialog != null)
						upgradeDialog.dismiss();
					return;
				}
				// Reached only when no map remains to load; a null or empty map list shows no hint
				// at all.
				UiUtils.showHint(mobiTripContext, context, R.string.package_no_selected_maps);
			}
		}
	}
	
	@Override
	public void onActionExecution( int actionId, Object... parameters) {
		// After an install finishes, the cache is cleared so the status is recomputed from fresh
		// storage data.
		if(MobiTripContext.INSTALL_PROCESS_FINISHED == actionId) {
			mobiTripContext.getServerDataStorage().clearCache();
			updateUpgradeStatusAndExecute(null);
		}
	}
	
	@Override
	public void onPropertyUpdate(int property) {
		// The loading status property triggers the same cache clear and refresh as a finished
		// install.
		if(MobiTripContext.LOADING_STATUS == property) {
			mobiTripContext.getServerDataStorage().clearCache();
			updateUpgradeStatusAndExecute(null);
		}
	}
	
	/**
	 * One row of the packet upgrade list: all packets of one place, using the icon and title of
	 * the first packet added, with one small icon per packet.
	 */
	public class LineWrapper extends SimpleUIActionView {
		private List<DataPacketDefWrapper> defs = new ArrayList<DataPacketDefWrapper>();
		private Context context;
		
		public LineWrapper(Drawable mainIcon, String title, Context context ) {
			// Starts with an empty mutable icon list so that add can append the type icons.
			super(mainIcon, new ArrayList<Drawable>(), title, null, null);
			this.context = context;
		}
		public void add(DataPacketDefWrapper d) {
			// The small icon comes from the mode type matched to the packet's type, so packets of
			// different types show different icons in the same row.
			this.getSmallIcons().add(ProgramModeType.getPlaceModeType(d.getDataPacketDef().getPacketType()).getSmallIcon(context));
			defs.add(d);
		}
		
		public List<DataPacketDefWrapper> getDataPacketDefWrapper() {
			return defs;
		}
	}
}
