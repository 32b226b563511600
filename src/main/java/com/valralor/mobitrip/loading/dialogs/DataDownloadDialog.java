/*
 * Builds a chain of Android dialogs that list downloadable data packets and maps, grouped per
 * program and per mode, and starts their downloads. show() asks the LoaderManager for the
 * available packages, and OnDataListDownloadFinish passes the result to processPackageList. That
 * method drops SPECIAL programs, fills organizedMap (program id, then mode id, then packet/map
 * pairs) and opens the main list. A row opens ShowProgramLevel, which leads to ShowTypeLevel for
 * one mode's packets or ShowMapLevel for maps; their buttons go through ExecutePackageLoad or
 * ExecuteMapLoad and then postDownloadStartAction. The opened levels are kept in fields so
 * fullRefrsh can redraw them on loading-status or install-finished events while the main dialog is
 * open.
 */
package com.valralor.mobitrip.loading.dialogs;

import static com.valralor.mobitrip.hint.HintManager.showHint;
import static com.valralor.mobitrip.ui.UiUtils.getConfigurationActionView;
import static com.valralor.mobitrip.ui.UiUtils.getParams;
import static com.valralor.mobitrip.ui.UiUtils.getSeparator;
import static com.valralor.mobitrip.ui.UiUtils.mergeTransitionDrawables;
import static com.valralor.mobitrip.ui.UiUtils.showDecisionDialog;
import static com.valralor.mobitrip.ui.UiUtils.showInfoMessage;
import static com.valralor.mobitrip.utils.AppUtils.getTag;

import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valralor.mobitrip.DataDisplayManager;
import com.valralor.mobitrip.MTLog;
import com.valralor.mobitrip.MobiTripActivity;
import com.valralor.mobitrip.R;
import com.valralor.mobitrip.UniqueViewIdGenerator;
import com.valralor.mobitrip.commons.map.MapDef;
import com.valralor.mobitrip.commons.map.MapLink;
import com.valralor.mobitrip.commons.map.MapList;
import com.valralor.mobitrip.hint.HintManager;
import com.valralor.mobitrip.hint.HintPopupWindow.HintBalloonType;
import com.valralor.mobitrip.loading.DownloadMapCheckerManager;
import com.valralor.mobitrip.loading.DownloadPackageCheckerManager;
import com.valralor.mobitrip.loading.MainProgramInfo;
import com.valralor.mobitrip.loading.ServerDataStorage;
import com.valralor.mobitrip.loading.urlmanager.LoaderManager;
import com.valralor.mobitrip.loading.wrappers.DataPacketDefWrapper;
import com.valralor.mobitrip.loading.wrappers.LoadingState;
import com.valralor.mobitrip.loading.wrappers.MapDefWrapper;
import com.valralor.mobitrip.network.NetStatusChecker;
import com.valralor.mobitrip.preferences.ActionListener;
import com.valralor.mobitrip.preferences.ConfigurationListener;
import com.valralor.mobitrip.preferences.MobiTripContext;
import com.valralor.mobitrip.programs.MapType;
import com.valralor.mobitrip.programs.Program;
import com.valralor.mobitrip.programs.ProgramLocationDetails;
import com.valralor.mobitrip.programs.ProgramModeType;
import com.valralor.mobitrip.programs.ProgramModeType.PlaceModeComparator;
import com.valralor.mobitrip.programs.ProgramModeType.PlaceModeIdComparator;
import com.valralor.mobitrip.programs.ProgramModesManager;
import com.valralor.mobitrip.programs.ProgramType;
import com.valralor.mobitrip.programs.ProgramWrapper;
import com.valralor.mobitrip.ui.UIAction;
import com.valralor.mobitrip.ui.UiUtils;
import com.valralor.mobitrip.ui.controls.AdvancedImageButton;
import com.valralor.mobitrip.ui.controls.CustomtTitle;
import com.valralor.mobitrip.ui.controls.DoubleActionView;
import com.valralor.mobitrip.ui.controls.DownloadCheckerListView;
import com.valralor.mobitrip.ui.controls.SimpleUIActionView;
import com.valralor.mobitrip.ui.controls.UIActionListView;
import com.valralor.mobitrip.ui.controls.UIActionView;
import com.valralor.mobitrip.utils.Action;
import com.valralor.mobitrip.utils.ActionDouble;
import com.valralor.mobitrip.utils.ActionSingle;
import com.valralor.mobitrip.utils.AppUtils;
import com.valralor.mobitrip.utils.DirUtils;
import com.valralor.mobitrip.utils.Either;
import com.valralor.mobitrip.utils.Language;
import com.valralor.mobitrip.utils.VersionComparator.VersionCompareState;

import java.io.File;
import java.net.ConnectException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.http.conn.ConnectTimeoutException;

/**
 * As a ConfigurationListener and ActionListener the instance reacts to loading-status properties
 * and install-finished actions, but only while the opened flag is true.
 */
public class DataDownloadDialog implements ConfigurationListener, ActionListener{
	
	/**
	 * Folds two flags, "some item not loaded" and "some item loading", into one value. The mapping
	 * in the two state methods is: both set gives ALL_LOADED_OR_LOADING, neither gives ALL_LOADED,
	 * only not-loaded gives SOME_TO_LOAD, and only loading gives SOME_LOADING.
	 */
	public enum SynchronizationState{
		ALL_LOADED,
		ALL_LOADED_OR_LOADING,
		SOME_LOADING,
		SOME_TO_LOAD
	}

	/**
	 * True for the list that show() fetches from the server and false for lists passed in
	 * directly. It decides whether processPackageList updates the server storage's notified state,
	 * and which small-icon variant getMainActionWrappers builds.
	 */
	private boolean                fullList         = true;

    /**
     * Optional view placed first in the strip under the main dialog's title. show() clears it, and
     * the other show overloads set it from their argument.
     */
    private View                   leftView;
	/**
	 * Shared by every level: the synchronization-state methods read it, processPackageList
	 * replaces it, and showProgramLevel/showTypeLevel cut it down to one program. Keys are program
	 * ids, then mode ids; values are the packet/map pairs of that mode.
	 */
	private Map<String, Map<Integer, List<Pair<DataPacketDefWrapper, MapDefWrapper>>>> organizedMap;
	private String                 title;
	/**
	 * Main list view. It is null until processPackageList creates it, and refresh skips the list
	 * update while it is null.
	 */
	private UIActionListView       conView;
	/**
	 * Main dialog, created in processPackageList. dismiss() and ShowOnMap call it without a null
	 * check, so they must only run after a dialog has been built.
	 */
	private Dialog                 mainDialog;
	private boolean                showOnMapButton  = true;
	/**
	 * Run by the main dialog's dismiss listener. The listener reads this field when the dialog is
	 * dismissed, so the value set by the latest show call is the one that runs.
	 */
	private Action                 onCloseAction;
	/**
	 * Latest opened levels, set at the start of each level's doIt and refreshed by fullRefrsh.
	 * This field holds a ShowTypeLevel and openedTypeLevel holds a ShowProgramLevel. Nothing in
	 * this class sets them back to null.
	 */
	private ShowTypeLevel          openedPackgeLevel;
	private ShowProgramLevel       openedTypeLevel;
	private ShowMapLevel           openedMapLevel;
	private DataDisplayManager     dataDisplayManager;
	/**
	 * Callback handed to checkAvaliablePackageAndMap. It receives either the server data storage
	 * or the failure.
	 */
	private OnDataListDownloadFinish downloadFinish;
	/**
	 * Static and shared by all instances. It sorts the mode ids of a program in
	 * getTypeActionWrappers.
	 */
	private static PlaceModeIdComparator idComparator = new PlaceModeIdComparator();
	/**
	 * The one secondary dialog being tracked, either a program-level dialog or the offline-map
	 * dialog. Each of them dismisses the previous one before it takes this field, so only the
	 * newest is tracked.
	 */
	private Dialog                 currentProgramDownloadDialog;
	private MobiTripContext mobiTripContext;
	private Context context;
	private NetStatusChecker netStatusChecker;
	private ProgramModesManager programModesManager;
	private LoaderManager loadingManager;
	/**
	 * Set true just before the main dialog is shown and false in its dismiss listener. The
	 * listener callbacks refresh only while it is true. Being volatile makes the write visible to
	 * any thread that delivers those callbacks.
	 */
	private volatile boolean opened = false;

	/**
	 * Runs when the user taps locations while map download mode is active.
	 */
	private ActionSingle<List<ProgramLocationDetails>> onMapClieck = new ActionSingle<List<ProgramLocationDetails>>(){

        // Each clicked location is reduced to its main program id without duplicates. For example,
        // three locations whose main ids are A, A and B give [A, B], so the multi-program branch
        // runs. One id opens a new dialog at program level, several open a new flat list without
        // the map button, and an empty click list opens nothing.
        @Override
        public void doIt(List<ProgramLocationDetails> clickedList) {
            // Reads the organized packets from server storage rather than from this instance's
            // organizedMap, because the result goes to a separate new dialog.
            Map<String, Map<Integer, List<Pair<DataPacketDefWrapper, MapDefWrapper>>>>  organized = mobiTripContext.getServerDataStorage().getOrganizedDataPacekts(mobiTripContext,context);
            List<String> programIds = new ArrayList<String>();
            for(ProgramLocationDetails locationDetails: clickedList){
                String id = ProgramModesManager.getMainProgramId(locationDetails.getProgramId());
                if(!programIds.contains(id)){
                    programIds.add(id);
                }
            }
            // A new DataDownloadDialog is built for each tap. It shares this instance's managers
            // and display manager but has its own organizedMap and dialogs.
            DataDownloadDialog supportedDataDownloadDialog = new DataDownloadDialog(loadingManager, netStatusChecker, mobiTripContext,context);
            supportedDataDownloadDialog.setDataDisplayManager(dataDisplayManager);
            if(programIds.size() == 1){
                String programId = ProgramModesManager.getMainProgramId(programIds.get(0));
                Map<Integer, List<Pair<DataPacketDefWrapper, MapDefWrapper>>> subMap = organized.get(programId);
                DataPacketDefWrapper example = DataPacketDefWrapper.getExamplePacketDef(subMap);
                Drawable icon;
                // When anything in the program is still to load, the unchanged main icon is used;
                // otherwise the packet's regular main icon is used.
                if(DataPacketDefWrapper.isAnyToLoad(subMap)){
                    icon = example.getUnchangedMainIcon();
                }else{
                    icon = example.getMainIcon();
                }
                supportedDataDownloadDialog.showProgramLevel(programId, subMap, icon, example.getTitle(), example.getPacketDescription());
            }else if(programIds.size() > 1){
                List<Pair<DataPacketDefWrapper, MapDefWrapper>> inputList = new ArrayList<Pair<DataPacketDefWrapper, MapDefWrapper>>();
                for(String id:programIds){
                    Map<Integer, List<Pair<DataPacketDefWrapper, MapDefWrapper>>>map = organized.get(id);
                    if(map != null){
                        for(List<Pair<DataPacketDefWrapper, MapDefWrapper>>list:map.values()){
                            inputList.addAll(list);
                        }
                    }
                }
                supportedDataDownloadDialog.show(inputList, false);
                return;
            }
        }
	};
    
    /**
     * Pushed on the action stack by ShowOnMap. When it runs, it shows the hidden main dialog again
     * and then runs postDownloadStartAction, which leaves download mode and switches to the main
     * screen.
     */
    private Action endMapDownloadMode = new Action(){

		@Override
		public void doIt() {
			mainDialog.show();
			postDownloadStartAction.doIt();
			
		}
    };
    
    private Comparator<Pair<String, UIAction>> resultComparator = new Comparator<Pair<String, UIAction>>() {

		@Override
		public int compare(Pair<String, UIAction> left, Pair<String, UIAction> right) {
			return left.first.compareTo(right.first);
		}
	};

	/**
	 * Runs after every queued package or map download. It clears the action stack, turns off map
	 * download mode and fires SWITCH_TO_MAIN. dataDisplayManager must already be set, because it
	 * is used without a null check.
	 */
	private Action postDownloadStartAction = new Action() {
		@Override
		public void doIt() {
			mobiTripContext.clearActionStack();
			dataDisplayManager.deactivateDownloadMode();
			mobiTripContext.fireAction(MobiTripContext.SWITCH_TO_MAIN);
		}
	};
	
	



    /**
     * Opens no UI. organizedMap starts empty, and the program modes manager comes from the shared
     * getter, so nothing can be shown before show() or one of the show*Level methods is called.
     */
    public DataDownloadDialog(LoaderManager loadingManager, NetStatusChecker netStatusChecker, MobiTripContext mobiTripContext,Context context){
    	currentProgramDownloadDialog = null;
    	this.loadingManager = loadingManager;
    	this.netStatusChecker = netStatusChecker;
    	this.mobiTripContext = mobiTripContext;
    	this.context = context;
    	organizedMap = new HashMap<String, Map<Integer,List<Pair<DataPacketDefWrapper,MapDefWrapper>>>>();
    	programModesManager = ProgramModesManager.getProgramModesManager(mobiTripContext, context);
    	downloadFinish = new OnDataListDownloadFinish();
    }

    /**
     * Must be called before refresh or any download starts, because refresh and
     * postDownloadStartAction use this manager without a null check.
     */
    public void setDataDisplayManager(DataDisplayManager dataDisplayManager){
        this.dataDisplayManager = dataDisplayManager;
    }
    
    /**
     * Synchronized, so status updates and list rebuilds from different callers do not interleave.
     * First the loading status inside the wrappers of organizedMap is updated in place, then the
     * main rows are rebuilt from them.
     */
    public synchronized void refresh(){
    	if(conView != null && organizedMap != null){
        	DataPacketDefWrapper.updateLoadingStatus(organizedMap, programModesManager,mobiTripContext);
        	conView.updateCollection(getMainActionWrappers(organizedMap,programModesManager,fullList,context));
        	conView.notifyDataSetInvalidated();
    	}
    	// While map download mode is active, it is activated again with freshly read storage data
    	// so the map reflects the new loading states. SPECIAL programs are dropped first, as on
    	// the list side.
    	if(dataDisplayManager.isActivatedDownloadMode()){
    		Map<String, Map<Integer, List<Pair<DataPacketDefWrapper, MapDefWrapper>>>>  organized = mobiTripContext.getServerDataStorage().getOrganizedDataPacekts(mobiTripContext,context);
    		dataDisplayManager.activateDownloadMode(ProgramModesManager.getInstallProgramWithLocationDetails(DataPacketDefWrapper.removeByFilter(organized, ProgramType.SPECIAL)), onMapClieck);
    	}
    }
	
	/**
	 * Entry point for the full server list. If the main dialog is already showing, it is just
	 * shown again and no new request is made. Otherwise the title and left view are reset and the
	 * asynchronous check is started. The dialog itself is built later, when downloadFinish
	 * receives the result.
	 */
	public void show(){
		fullList = true;
		if(mainDialog != null && mainDialog.isShowing()){
			mainDialog.show();
			return;
		}
		title = context.getString(R.string.package_download_title);
		loadingManager.getLoadingStatus();
		leftView             = null;
		loadingManager.checkAvaliablePackageAndMap(true, true, downloadFinish);
	}
	
	/**
	 * Requires a dialog built by processPackageList; before that mainDialog is null.
	 */
	public void dismiss(){
	    mainDialog.dismiss();
	}
	
	/**
	 * Shows a given list with the default title, no left view, no close action and fullList false.
	 */
	public void show(List<Pair<DataPacketDefWrapper, MapDefWrapper>> inputList, boolean showMapButton){
	    show(inputList,null,showMapButton,null,false,null);
	}
	
	public void show(List<Pair<DataPacketDefWrapper, MapDefWrapper>> inputList, String title, boolean showMapButton, View leftView, Action onCloseAction){
	    show(inputList,title,showMapButton,leftView,false,onCloseAction);
	}
	
	/**
	 * A null title falls back to package_download_title. The fields are set before
	 * processPackageList, which reads fullList, showOnMapButton and leftView while it builds the
	 * dialog.
	 */
	private void show(List<Pair<DataPacketDefWrapper, MapDefWrapper>> inputList, String title, boolean showMapButton, View leftView, boolean fullList, Action onCloseAction){
		this.title = (title == null)?context.getString(R.string.package_download_title):title;
		this.fullList     = fullList;
	    showOnMapButton   = showMapButton;
	    this.onCloseAction = onCloseAction;
	    this.leftView      = leftView;
	    processPackageList(inputList);
	    
	}
	
    /**
     * Builds and shows the main dialog from a list of packet/map pairs. An empty list shows an
     * info message and no dialog.
     */
    private void processPackageList(List<Pair<DataPacketDefWrapper, MapDefWrapper>>inputList){
        try{
            // size() is called on the list directly, so a null list goes to the catch block below.
            if(inputList.size() == 0){
                showInfoMessage(R.string.communication_with_server, R.string.url_package_loading_empty, context);
            }else{
                // Only the full server list touches the notification state. If the last notified
                // list was empty, the current list is marked as notified and the storage is
                // allowed to write.
                if(fullList){
                    if(mobiTripContext.getServerDataStorage().isLastNotifiedListEmpty()){
                        mobiTripContext.getServerDataStorage().markCurrentDataPacketListAsNotified();
                        mobiTripContext.getServerDataStorage().setReadyToWrite(true);
                    }
                }
                // removeByFilter may return null. In that case organizedMap stays empty, because
                // of the clear below, and the dialog opens with no rows.
                List<Pair<DataPacketDefWrapper, MapDefWrapper>> resultList =DataPacketDefWrapper.removeByFilter(inputList, ProgramType.SPECIAL);
                // organizedMap is replaced by a new object on the success path, so this clear
                // matters when the filtered list is null. It also empties the map object that
                // showProgramLevel or showTypeLevel may still share.
                organizedMap.clear();
                if(resultList != null){
                	organizedMap = DataPacketDefWrapper.organizeDataPackets(resultList, programModesManager,mobiTripContext);
                }
                // A fresh list view is created before refresh so that refresh fills it. Any
                // earlier conView is dropped along with its dialog.
                conView = new UIActionListView(context);
                refresh();
                AlertDialog.Builder         builder    = new AlertDialog.Builder(context);
                CustomtTitle                customTitle = new CustomtTitle(context);
                LinearLayout bottomLine = new LinearLayout(context);
                // The strip under the title holds the optional left view, then the find-on-map
                // action. Padding is added only when at least one of them is present, so an empty
                // strip takes no extra height.
                if(leftView != null){
                    bottomLine.addView(leftView);
                }
                if(showOnMapButton){
                    View view = UiUtils.getRightSmallActionLayout(context.getResources().getDrawable(R.drawable.findonmap), context.getString(R.string.package_download_find_on_map), new ShowOnMap(), true, context);
                    bottomLine.addView(view);
                }
                if(bottomLine.getChildCount() > 0){
                    bottomLine.setPadding(0, 10, 0, 10);
                }
                customTitle.addToBelowLine(bottomLine);
                customTitle.setText(title);
                builder.setCustomTitle(customTitle);
                builder.setView(conView);
                mainDialog = builder.create();
                // The listener clears opened, which stops listener-driven refreshes, and then runs
                // whatever onCloseAction holds at dismiss time.
                mainDialog.setOnDismissListener(new DialogInterface.OnDismissListener(){

                    @Override
                    public void onDismiss(DialogInterface dialog) {
                    	opened = false;
                        if(onCloseAction != null){
                            onCloseAction.doIt();
                        }
                        
                    }});
                // opened is set before show() so that loading events arriving while the dialog
                // appears already trigger refreshes.
                opened = true;
                mainDialog.show();
            }
        }catch(Exception e){
        	MTLog.e(getTag(this), "Unexpected error",e);
        	UiUtils.showErrorMessage(R.string.data_download_failed, context);
        	File del = new File(DirUtils.SERVER_CACHE_FILE);
        	del.delete();
        }
    }
	
	 /**
	  * Builds one row per program key whose mode lists hold at least one pair. Rows come out in
	  * the iteration order of organizedMap's key set. Each row opens ShowProgramLevel and may
	  * carry a DetailsButton as its right panel.
	  */
	 private List<UIAction> getMainActionWrappers(Map<String, Map<Integer,List<Pair<DataPacketDefWrapper,MapDefWrapper>>>> organizedMap,ProgramModesManager programModesManager,boolean fullList,Context context){
	        List<Pair<String,UIAction>> list = new ArrayList<Pair<String,UIAction>>();
	        List<ProgramModeType>   types;
	        Map<Integer, List<Pair<DataPacketDefWrapper, MapDefWrapper>>> map;
	        Drawable mainIcon;
	        Drawable icon;
	        String title;
	        String prograDes;
	        List<Drawable> smallIcons;
	        int number;
	        SimpleUIActionView scaw;
	        List<Pair<DataPacketDefWrapper, MapDefWrapper>> packagesList;
	        Set<Integer> ids;
	        String description;
	        // Per-program accumulators are reset on every pass so that values from the previous
	        // program do not leak into this row.
	        for(String placeId:organizedMap.keySet()){
	            smallIcons  = new ArrayList<Drawable>();
	            mainIcon    = null;
	            title       = null;
	            prograDes   = null;
	            number      = 0;
	            map         = organizedMap.get(placeId);
	            types       = new ArrayList<ProgramModeType>();

	            // Mode ids become ProgramModeType values and are sorted with PlaceModeComparator.
	            // This order decides which mode supplies the row's icon and title.
	            for(int modeId : map.keySet()){
	                types.add(ProgramModeType.getPlaceModeType(modeId));
	            }
	            Collections.sort(types,new PlaceModeComparator());
	            ids = new HashSet<Integer>();
	            for(ProgramModeType type : types){
	                packagesList  = map.get(type.getId());
	                if(packagesList != null){
	                    if(packagesList.size() > 0){
	                        ids.add(type.getId());
	                        // The first non-empty mode in sorted order supplies the main icon (the
	                        // unchanged one) and the title. Later modes do not override them.
	                        if(mainIcon == null){
	                            mainIcon = packagesList.get(0).first.getUnchangedMainIcon();
	                        }
	                        if(title == null){
	                            title = packagesList.get(0).first.getTitle();
	                        }
	                    }
	                    // number counts pairs across all modes. For example, modes with 2 and 0
	                    // pairs give 2 and the row is built; a program whose lists are all empty
	                    // gives 0 and is skipped.
	                    number += packagesList.size();
	                    // The description comes from the first pair of a mode list whose first
	                    // packet has the SIGHTSEEING type. A later match in the sorted order
	                    // overwrites an earlier one.
	                    if(packagesList.size() > 0 && packagesList.get(0).first.getDataPacketDef().getPacketType() == 
	                            ProgramModeType.SIGHTSEEING.getId()){
	                            prograDes = packagesList.get(0).first.getDataPacketDef().getDescription();
	                        
	                    }
	                }
	            }
	            if(number > 0){
	                icon        = mainIcon;
	                description = context.getString(R.string.package_avaliable_subjects);
	                // A cached Program in the local language is used when it exists. Otherwise a
	                // Program is built from the row's title, description and icon, with zero for
	                // both numeric fields and MapType.NONE.
	                Program tmpProgram = programModesManager.getProgramFromCache(placeId, Language.getLocalLanguage().getId());
	                Program program = null;
	                if(tmpProgram == null){
	                    program        = new Program(placeId, Language.getLocalLanguage().getId(),title,prograDes, 0l, 0l, MapType.NONE, mainIcon);
	                }else{
	                    program = tmpProgram;
	                }
	                // For a passed-in list the small icons come from the mode ids and whether a
	                // map is missing. For the full list they come from the program, its missing
	                // packages and its missing maps.
	                if(!fullList){
	                    boolean missingMap = MapDefWrapper.isMissingMap(map);
	                    smallIcons.addAll(ProgramWrapper.getSmallIcons(ids, new ArrayList(), !missingMap, missingMap?MapType.FULL:MapType.NONE, !missingMap, fullList, context));
	                }else{
	                    smallIcons.addAll(ProgramWrapper.getSmallIcons(program, DataPacketDefWrapper.getMissingPackage(map), MapDefWrapper.isMissingMap(map),true, context));
	                }
	                // Uses the whole-program state, in which both packets and maps count.
	                // ALL_LOADED adds the downloaded overlay and all-loaded text.
	                // ALL_LOADED_OR_LOADING sets the loading text and falls through to
	                // SOME_LOADING, so both get the download3 overlay. SOME_TO_LOAD keeps the
	                // plain icon and the available-subjects text. The description goes to
	                // ShowProgramLevel, not to this row.
	                switch (getPackageSynchronizationState(placeId,null)) {
	                case ALL_LOADED:
	                    icon        = mergeTransitionDrawables(mainIcon,context.getResources().getDrawable(R.drawable.downloaded)); 
	                    description = context.getString(R.string.package_all_loaded)+"\n";
	                    break;
	                case ALL_LOADED_OR_LOADING:
	                    description = context.getString(R.string.package_loading_in_progress)+"\n";
	                case SOME_LOADING:
	                    // Both drawables are cast to BitmapDrawable, so mainIcon must be a bitmap
	                    // drawable here or the cast throws.
	                    icon = mergeTransitionDrawables ((BitmapDrawable)mainIcon, (BitmapDrawable)context.getResources().getDrawable(R.drawable.download3)); 
	                    break;
	                case SOME_TO_LOAD:
	                    break;
	                default:
	                    break;
	                }
	                final Program program1 = program;
	                final Map<Integer, List<Pair<DataPacketDefWrapper, MapDefWrapper>>> map1 = map;
	                // The details button appears only when a non-empty sightseeing description was
	                // found; otherwise an empty ImageView fills the right panel.
	                final boolean showRightPanel = program != null && prograDes != null && prograDes.length() > 0;
	                scaw = new SimpleUIActionView(icon, smallIcons, title,null, new ShowProgramLevel(placeId,map,mainIcon,title,prograDes,description)){
	                	
	                	@Override
	                	public View createRightPanel() {
	                		return showRightPanel?new DetailsButton(program1, map1, DataPacketDefWrapper.getMissingPackage(map1), MapDefWrapper.isMissingMap(map1), context):new ImageView(context) ;
	                	}
	                	
	                	// A reused DetailsButton gets new program info computed from map1 at
	                	// update time, so its missing-package and missing-map data follow the
	                	// current loading state.
	                	@Override
	                	public void updateRightPanel(View view) {
	                		if(showRightPanel && view instanceof DetailsButton){
	                			DetailsButton b = (DetailsButton)view;
	                			b.updateDetailsButton(program1, map1, DataPacketDefWrapper.getMissingPackage(map1), MapDefWrapper.isMissingMap(map1));
	                		}
	                	}
	                };
	                // Each row is paired with its title, but only the row part is copied into the
	                // returned list.
	                list.add(new Pair<String, UIAction>(title,scaw));
	            }
	        }
	        List<UIAction> ret =  new ArrayList<UIAction>();
	        for(Pair<String, UIAction> p: list){
	        	ret.add(p.second);
	        }
	        
	        return ret;
	    }
	            	  
	    /**
	     * Builds the rows of the program-level list: one per non-empty mode, sorted by
	     * idComparator, and then one maps row that covers every mode. The plain icon, without a
	     * status overlay, goes to ShowTypeLevel so that its own refresh can add an overlay later.
	     */
	    private List<UIAction> getTypeActionWrappers(String placeId,Map<Integer, List<Pair<DataPacketDefWrapper, MapDefWrapper>>> organizedMap,Drawable mainIcon,String title, String description,Context context){
	        List<MapDefWrapper> allMaps = new ArrayList<MapDefWrapper>();
	        List<UIAction> list = new ArrayList<UIAction>();
	        Drawable icon;
	        String des;
	        String typeTitle;
	        Drawable tmpIcon;
	        List<Pair<DataPacketDefWrapper, MapDefWrapper>> packagesList;
	        List<Integer>ids = new ArrayList<Integer>(organizedMap.keySet());
	        Collections.sort(ids,idComparator);
	        List<MapDefWrapper> uniqueMaps;
	        for( Integer placeModeTypeId : ids){
	            packagesList = organizedMap.get(placeModeTypeId);
	            // Maps are gathered from every mode, including empty ones, before duplicates are
	            // removed further down.
	            allMaps.addAll(MapDefWrapper.getMaps(packagesList));
	            if(packagesList.size() > 0 ){
	                long packageMaxSize = -1l;
	                long mapMaxSize     = -1l;
	                for(Pair<DataPacketDefWrapper, MapDefWrapper> pair : packagesList){
	                    if(pair.first.getLoadingState() == LoadingState.UNLOADED && pair.first.getDataPacketDef().getPacketFileSize() > packageMaxSize){
	                        packageMaxSize = pair.first.getDataPacketDef().getPacketFileSize();
	                    }
	                    if(pair.second.getLoadingState() == LoadingState.UNLOADED && pair.second.getMapDef().getMapFileSize() > mapMaxSize){
	                        mapMaxSize = pair.second.getMapDef().getMapFileSize();
	                    }
	                }
	                // The default text is the package count; for example, three pairs give
	                // package_number_of followed by " 3".
	                des         = context.getString(R.string.package_number_of)+" "+packagesList.size();
	                // The mode image is merged onto the program icon. tmpIcon adds the status
	                // overlay on top, while icon stays without one for the level it opens.
	                icon        = mergeTransitionDrawables(mainIcon,ProgramModeType.getPlaceModeType(placeModeTypeId.intValue()).getNormalImage(context));
	                typeTitle   = ProgramModeType.getPlaceModeType(placeModeTypeId).getTitle(context);
	                tmpIcon     = icon;
	                // Passing the mode id limits the state to this mode's packets; maps are
	                // ignored. ALL_LOADED replaces the count text, and both loading states put the
	                // loading text before it.
	                switch (getPackageSynchronizationState(placeId,placeModeTypeId)) {
	                case ALL_LOADED:
	                    tmpIcon = mergeTransitionDrawables(tmpIcon,context.getResources().getDrawable(R.drawable.downloaded));
	                    des = context.getString(R.string.package_all_loaded);
	                    break;
	                case ALL_LOADED_OR_LOADING:
	                case SOME_LOADING:
	                    des = context.getString(R.string.package_loading_in_progress)+"\n"+ des;
	                    tmpIcon = mergeTransitionDrawables(tmpIcon,context.getResources().getDrawable(R.drawable.download3));
	                    break;
	                case SOME_TO_LOAD:
	                    break;
	                default:
	                    break;
	                }
	                list.add(new SimpleUIActionView(tmpIcon, null, typeTitle,des, new ShowTypeLevel(placeId,placeModeTypeId, packagesList, icon, title)));
	            }
	        }
	        // The maps row counts distinct maps across all modes, and its state comes from the
	        // maps of every pair of this program in organizedMap.
	        uniqueMaps = MapDefWrapper.getUniqueMaps(allMaps);
	        icon        = mergeTransitionDrawables(mainIcon,ProgramModeType.MAP_AND_FAVORITE.getNormalImage(context));
	        tmpIcon     = icon;
	        typeTitle   = ProgramModeType.MAP_AND_FAVORITE.getTitle(context);
	        des         = context.getString(R.string.maps_number_of)+" "+uniqueMaps.size();
	        switch (getMapSynchronizationState(placeId)) {
	        case ALL_LOADED:
	            tmpIcon = mergeTransitionDrawables(tmpIcon,context.getResources().getDrawable(R.drawable.downloaded));
	            des = context.getString(R.string.package_all_loaded);
	            break;
	        case ALL_LOADED_OR_LOADING:
	        case SOME_LOADING:
	            des = context.getString(R.string.package_loading_in_progress)+"\n"+ des;
	            tmpIcon = mergeTransitionDrawables(tmpIcon,context.getResources().getDrawable(R.drawable.download3));
	            break;
	        case SOME_TO_LOAD:
	            break;
	        default:
	            break;
	        }
	        // A null action means nothing extra runs after map downloads started from this row.
	        list.add(new SimpleUIActionView(tmpIcon, null, typeTitle,des, new ShowMapLevel(placeId,uniqueMaps, icon, title,null)));
	        return list;
	    }
	    
	    /**
	     * Returns rows and a parallel list of enabled flags, one entry per pair in input order, so
	     * index i of each list matches pair i for the checker list. Loaded and loading pairs are
	     * disabled, and unloaded pairs are enabled and can be checked.
	     */
	    private Pair<List<UIAction>,List<Boolean>> getTypeActionWrappersAndEnabledList(String placeId,int  typeId , List<Pair<DataPacketDefWrapper, MapDefWrapper>> organizedList, DownloadCheckerListView conView, Context context){
	        List<UIAction> list = new ArrayList<UIAction>();
	        List<Boolean>  enabled = new ArrayList<Boolean>();
	        String des;
	        int fullPackages = 0;
	        int lightPackages = 0;
	        Drawable mainIcon;
	        // Packets are split into light ones, whose place id ends with LIGHT_POSTFIX, and full
	        // ones.
	        for(Pair<DataPacketDefWrapper, MapDefWrapper> pair : organizedList){
	            if(pair.first.getDataPacketDef().getPlaceId().endsWith(DataPacketDefWrapper.LIGHT_POSTFIX)){
	                lightPackages ++;
	            }else{
	                fullPackages ++;
	            }
	        }
	        Pair<DataPacketDefWrapper, MapDefWrapper> pair;
	        for(int i=0;i<organizedList.size();i++){
	            pair     = organizedList.get(i);
	            mainIcon = ProgramModeType.getPlaceModeType(pair.first.getDataPacketDef().getPacketType()).getSmallIcon(context);
	            des = "";
	            // The overlay and the leading text follow the packet's own loading state, and the
	            // map of the pair is not considered.
	            switch(pair.first.getLoadingState()){
	                case LOADED:
	                	mainIcon =  mergeTransitionDrawables(mainIcon,context.getResources().getDrawable(R.drawable.downloaded));
	                    des = context.getString(R.string.package_already_downloaded)+"\n"+pair.first.getStatusDescription();
	                    enabled.add(false);
	                    break;
	                case LOADING:
	                	mainIcon =  mergeTransitionDrawables(mainIcon,context.getResources().getDrawable(R.drawable.download3));
	                    des = context.getString(R.string.package_loading_in_progress)+"\n"+pair.first.getStatusDescription();
	                    enabled.add(false);
	                    break;
	                case UNLOADED:
	                    des = pair.first.getStatusDescription();
	                    enabled.add(true);
	                    break;
	            }
	            // The packet description is added only when two or more packets share a kind. For
	            // example, one full and one light packet give no extra text, while two full
	            // packets get it on every row.
	            if(fullPackages > 1 || lightPackages > 1){
	                des +="\n"+pair.first.getPacketDescription();
	            }
	            // Rows have no title and no action; the user chooses by checking rows, and the
	            // checker manager reads the choice.
	            list.add(new SimpleUIActionView(mainIcon, null, null,des, null));
	        }
	        return new Pair<List<UIAction>, List<Boolean>>(list, enabled);
	    }
	    
	    /**
	     * Same structure as the packet variant, but for maps: the MAP_AND_FAVORITE small icon, the
	     * map's own loading state and its short description.
	     */
	    private Pair<List<UIAction>,List<Boolean>> getMapActionWrappersAndEnabledList(List<MapDefWrapper> organizedList, DownloadCheckerListView conView, Context context){
	        List<UIAction> list = new ArrayList<UIAction>();
	        List<Boolean>  enabled = new ArrayList<Boolean>();
	        String des;
	        int fullPackages = 0;
	        int lightPackages = 0;
	        Drawable mainIcon;
	        for(MapDefWrapper mapDefWrapper : organizedList){
	            if(mapDefWrapper.getMapDef().getPlaceId().endsWith(DataPacketDefWrapper.LIGHT_POSTFIX)){
	                lightPackages ++;
	            }else{
	                fullPackages ++;
	            }
	        }
	        MapDefWrapper mapDefWrapper;
	        for(int i=0;i<organizedList.size();i++){
	            mapDefWrapper     = organizedList.get(i);
	            mainIcon = ProgramModeType.MAP_AND_FAVORITE.getSmallIcon(context);
	            des = "";
	            switch(mapDefWrapper.getLoadingState()){
	                case LOADED:
	                	mainIcon =  mergeTransitionDrawables(mainIcon,context.getResources().getDrawable(R.drawable.downloaded));
	                    des = context.getString(R.string.package_already_downloaded)+"\n"+mapDefWrapper.getStatusDescription();
	                    enabled.add(false);
	                    break;
	                case LOADING:
	                	mainIcon =  mergeTransitionDrawables(mainIcon,context.getResources().getDrawable(R.drawable.download3));
	                    des = context.getString(R.string.package_loading_in_progress)+"\n"+mapDefWrapper.getStatusDescription();
	                    enabled.add(false);
	                    break;
	                case UNLOADED:
	                    des = mapDefWrapper.getStatusDescription();
	                    enabled.add(true);
	                    break;
	            }
	            if(fullPackages > 1 || lightPackages > 1){
	                des +="\n"+mapDefWrapper.getShortDescription();
	            }
	            list.add(new SimpleUIActionView(mainIcon, null, null,des, null));
	        }
	        return new Pair<List<UIAction>, List<Boolean>>(list, enabled);
	    }
	    
	   
	    /**
	     * Does nothing while a map download is in progress. Otherwise it requests details for the
	     * given links. On success it keeps the maps whose version comparison with the flat local
	     * map is NONE or NEWER and opens the offline-map dialog. On failure it logs and shows a
	     * timeout message for ConnectTimeoutException, or a generic failure message otherwise.
	     */
	    public synchronized void showMapLoading(final List<MapLink> mapsLinksToLoad){
	        if(!loadingManager.isMapDownloadInProgress()){
	        	loadingManager.getMapDetails(mapsLinksToLoad,true, new ActionDouble<MapList, Throwable>(){
                    @Override
                    public void doIt(MapList mapList, Throwable th) {
                        if(th == null){
                            List<MapDefWrapper> toLoad = new ArrayList<MapDefWrapper>();
                            for(MapDef mapDef:mapList.getMaps()){
                            	VersionCompareState versionCompareState = ProgramModesManager.getProgramModesManager(mobiTripContext, context).compareWithFlatLocalMapVersion(mapDef);
                            	if(versionCompareState == VersionCompareState.NONE || versionCompareState == VersionCompareState.NEWER){
                            		toLoad.add(new MapDefWrapper(mapDef,context));
                            	}
                            }
                            showMapLoadingDialog(toLoad);
                        }else{
                        	MTLog.e(getTag(this), "Map details download failed",th);
                        	if(th instanceof ConnectTimeoutException){
                        		UiUtils.showErrorMessage(R.string.data_download_failed_timeout, context);
                        	}else{
                        		UiUtils.showErrorMessage(R.string.data_download_failed, context);
                        	}
                        }
                        
                    }
                });
	        }
	    }
	    
	    /**
	     * A null or empty list opens nothing. The button label holds the total of getMapFileSize
	     * over all maps; for example, maps of 3 MB and 5 MB give the size string for 8 MB.
	     */
	    private void showMapLoadingDialog(final List<MapDefWrapper> mapsToLoad){
	        if(mapsToLoad == null || mapsToLoad.size() == 0){
	            return;
	        }
	        long size = 0l;
	        LinearLayout linearLayout = new LinearLayout(context);
	        linearLayout.setOrientation(LinearLayout.VERTICAL);
	        for(MapDefWrapper mapDefWrapper:mapsToLoad){
	            size += mapDefWrapper.getMapDef().getMapFileSize();
	        }
	        final SimpleUIActionView downadload = new SimpleUIActionView(context.getResources().getDrawable(R.drawable.downloadall), null, context.getString(R.string.download)+" - "+AppUtils.getSizeStringFromBytes(size), null, null);
	        downadload.setAction(new Action() {
                @Override
                public void doIt() {
                	// By the time the button can be pressed, currentProgramDownloadDialog has been
                	// set to this dialog, so pressing it closes this dialog before the maps are
                	// handed to the loader.
                	currentProgramDownloadDialog.dismiss();
                    loadingManager.downloadMap(mapsToLoad);                     
                }});
	        View view = getConfigurationActionView(downadload, context);
            linearLayout.addView(view);
            CustomtTitle title = new CustomtTitle(context);
            title.setImageDrawable(context.getResources().getDrawable(R.drawable.map));
            title.setText(context.getString(R.string.map_offline_title));
	        Builder builder = new Builder(context);
	        builder.setCustomTitle(title);
	        builder.setView(linearLayout);
	        // Any earlier secondary dialog is closed first, so only one is open and tracked.
	        if(currentProgramDownloadDialog != null){
	        	currentProgramDownloadDialog.dismiss();
	        }
	        currentProgramDownloadDialog = builder.show();
	    }
	    
	    /**
	     * Public entry that skips the main list. organizedMap is reduced to this one program so
	     * the state queries and the program level read only its data. The status description
	     * starts empty.
	     */
	    public void showProgramLevel(String placeId, Map<Integer, List<Pair<DataPacketDefWrapper, MapDefWrapper>>> map, Drawable icon, String title, String description){
	    	organizedMap.clear();
			organizedMap.put(placeId, map);
	    	ShowProgramLevel showProgramLevel = new ShowProgramLevel(placeId, map, icon, title, description,"");
	    	showProgramLevel.doIt();
	    }
	    
	    /**
	     * Like showProgramLevel, but one level deeper: organizedMap holds only this program and
	     * mode. The MAP_AND_FAVORITE id opens the map level over the maps of the pairs (getMaps,
	     * not the unique list); any other id opens the packet level.
	     */
	    public void showTypeLevel(String placeId, int placeType, List<Pair<DataPacketDefWrapper, MapDefWrapper>> packageList, Drawable icon, String title){
	    	organizedMap.clear();
			Map<Integer, List<Pair<DataPacketDefWrapper, MapDefWrapper>>> typMap = new HashMap<Integer, List<Pair<DataPacketDefWrapper,MapDefWrapper>>>();
			typMap.put(placeType, packageList);
			organizedMap.put(placeId, typMap);
	    	if(placeType != ProgramModeType.MAP_AND_FAVORITE.getId()){
		    	ShowTypeLevel showTypeLevel = new ShowTypeLevel(placeId, placeType, packageList, icon, title);
		    	showTypeLevel.doIt();
	    	}else{
	    		ShowMapLevel showMapLevel = new ShowMapLevel(placeId, MapDefWrapper.getMaps(packageList), icon, title,null);
	    		showMapLevel.doIt();
	    	}
	    }
	    
	    /**
	     * Total of getFileSize over the list. It is the amount passed to the network check before
	     * map downloads.
	     */
	    private long getMapSize(List<MapDefWrapper> list){
	    	long size = 0;
	    	for(MapDefWrapper map:list){
	    		size += map.getMapDef().getFileSize();
	    	}
	    	return size;
	    }
	    
	    /**
	     * Sums packet sizes and, when withMap is set, adds a pair's map size only if the local map
	     * compares as neither SAME nor OLDER. For example, packets of 10 and 20 bytes with withMap
	     * false give 30. Both callers in this class pass false.
	     */
	    private long getPairSize(List<Pair<DataPacketDefWrapper, MapDefWrapper>> list, boolean withMap){
            long size = 0;
            VersionCompareState cs;
            for(Pair<DataPacketDefWrapper, MapDefWrapper> pair:list){
                size += pair.first.getDataPacketDef().getPacketFileSize();
                if(withMap){
                    cs = programModesManager.compareWithLocalMapVersion(pair.second.getMapDef());
                    if(cs != VersionCompareState.SAME && cs != VersionCompareState.OLDER){
                        size += pair.second.getMapDef().getMapFileSize();
                    }
                }
            }
            return size;
        }
	    
	    /**
	     * Starts one package download, with its paired map offered as an extra. doIt compares the
	     * packet with the local version: SAME asks whether to download again, OLDER warns about a
	     * lower version, and any other state goes straight to sendToLoad. Answering yes in the
	     * question dialog dismisses it and continues with sendToLoad.
	     */
	    private class ExecutePackageLoad extends Action{
	        
	        private DataPacketDefWrapper packetDefWrapper;
	        private MapDefWrapper        mapDefWrapper;
	        public ExecutePackageLoad(DataPacketDefWrapper dataPacketDef, MapDefWrapper mapDefWrapper){
	            this.packetDefWrapper = dataPacketDef;
	            this.mapDefWrapper    = mapDefWrapper;
	        }

	        @Override
	        public void doIt() {
	            Builder     builder    = new Builder(context);
	            builder.setTitle(R.string.place_package_loading);
	            final VersionCompareState compareState = programModesManager.compareWithLocalPackageVersion(packetDefWrapper.getDataPacketDef());
	            if(compareState == VersionCompareState.SAME){
	            	builder.setMessage(R.string.package_redownload_question);
	    	        builder.setIcon(android.R.drawable.ic_dialog_alert);
	            }else if(compareState == VersionCompareState.OLDER){
	            	builder.setMessage(R.string.package_lower_version);
	    	        builder.setIcon(android.R.drawable.ic_dialog_alert);
	            }else{
	            	sendToLoad();
	        		return;
	            }
	            View view = getConfigurationActionView(packetDefWrapper, null, context);
	            builder.setView(view);
	            builder.setNegativeButton(R.string.no, null);
	            builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						sendToLoad();
					}
				});
	            builder.show();
	        }
	        
	        /**
	         * If the local map is neither SAME nor OLDER, a decision dialog offers to install the
	         * map. Accepting runs a network check for the map size, then starts the map download
	         * and the package load. Declining loads only the package. In every branch the package
	         * load follows.
	         */
	        private void sendToLoad() {
	        	final VersionCompareState cs = programModesManager.compareWithLocalMapVersion(mapDefWrapper.getMapDef());
	            if(cs != VersionCompareState.SAME && cs != VersionCompareState.OLDER){
	                final View view = new UIActionView(mapDefWrapper.getMainIcon(), mapDefWrapper.getSmallIcons(), mapDefWrapper.getTitle()+"\n"+AppUtils.getSizeStringFromBytes(mapDefWrapper.getMapDef().getMapFileSize()), context.getString(R.string.version)+": "+mapDefWrapper.getMapDef().getVersion(), mapDefWrapper.getAction(), false, null, context);
	                showDecisionDialog(new Action(){

	                    @Override
	                    public void doIt() {
	                                netStatusChecker.canBeDownloaded(mapDefWrapper.getMapDef().getMapFileSize(), new Action(){

	                                    @Override
	                                    public void doIt() {
	                                        loadingManager.getMap(mapDefWrapper);
	                                        loadAction(packetDefWrapper);                                                        
	                                    }}, null,context);
	                    }}, new Action() {
	                        @Override
	                        public void doIt() {
	                            loadAction(packetDefWrapper);
	                        }
	                    }, R.drawable.downloadnetmap, R.string.map_install, view, context);
	                // The map-install hint is posted on the property handler 100 ms later and is
	                // anchored on the decision dialog's view.
	                MobiTripActivity.getPropertyHandler().postDelayed( new Runnable(){

	                    @Override
	                    public void run() {
	                            showHint(view,HintManager.SHOW_MAP_INSTALL_HINT,HintBalloonType.CENTER_UP,true, context);
	                        
	                    }}, 100); 
	            }else{
	                loadAction(packetDefWrapper);
	            }
			
		}

		/**
		 * The parameter hides the field of the same name; callers pass that field. If the download
		 * hint should be shown, the package download starts from the hint's action; otherwise it
		 * starts at once. postDownloadStartAction runs right away in both cases and does not wait
		 * for the hint.
		 */
		private void loadAction(DataPacketDefWrapper packetDefWrapper){
	            if(HintManager.isToDisplay(HintManager.SHOW_DOWNLOAD_HINT)){
	                HintManager.showHint(MobiTripActivity.getActivity().getHintViewAnchor(), HintManager.SHOW_DOWNLOAD_HINT, HintBalloonType.MAIN_TOP, new Action(){
	                    @Override
	                    public void doIt() {
	                        loadingManager.getPackage(packetDefWrapper);
	                    }}, context);
	            }else{
	                loadingManager.getPackage(packetDefWrapper);
	            }
	            postDownloadStartAction.doIt();
	        }
	    }
	    
	    /**
	     * Same version gate as ExecutePackageLoad, for one map. The view built first is used both
	     * as the question dialog's body and as the anchor of the install hint.
	     */
	    private class ExecuteMapLoad extends Action{
	        
	        private MapDefWrapper mapDefWrapper;
	        public ExecuteMapLoad(MapDefWrapper mapDefWrapper){
	            this.mapDefWrapper = mapDefWrapper;
	        }

	        @Override
	        public void doIt() {
	            Builder     builder    = new Builder(context);
	            builder.setTitle(R.string.place_package_loading);
	            final View view = new UIActionView(mapDefWrapper.getMainIcon(), mapDefWrapper.getSmallIcons(), mapDefWrapper.getTitle()+"\n"+AppUtils.getSizeStringFromBytes(mapDefWrapper.getMapDef().getMapFileSize()), context.getString(R.string.version)+": "+mapDefWrapper.getMapDef().getVersion(), mapDefWrapper.getAction(), false, null, context);
	            final VersionCompareState compareState = programModesManager.compareWithLocalMapVersion(mapDefWrapper.getMapDef());
	            if(compareState == VersionCompareState.SAME){
	            	builder.setMessage(R.string.package_redownload_question);
	    	        builder.setIcon(android.R.drawable.ic_dialog_alert);
	            }else if(compareState == VersionCompareState.OLDER){
	            	builder.setMessage(R.string.package_lower_version);
	    	        builder.setIcon(android.R.drawable.ic_dialog_alert);
	            }else{
	            	sendToLoad(view);
	            	return;
	            }
	            builder.setView(view);
	            builder.setNegativeButton(R.string.no, null);
	            builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialogInterface, int which) {
						dialogInterface.dismiss();
						sendToLoad(view);
					}
				});
	            builder.show();
	        }

			/**
			 * Starts the map download, posts the install hint on the view 100 ms later, and then
			 * leaves download mode through postDownloadStartAction.
			 */
			private void sendToLoad(final View view) {
				loadingManager.getMap(mapDefWrapper);
				MobiTripActivity.getPropertyHandler().postDelayed( new Runnable(){

				    @Override
				    public void run() {
				        showHint(view,HintManager.SHOW_MAP_INSTALL_HINT,HintBalloonType.CENTER_UP,true, context);
				    }}, 100);

				postDownloadStartAction.doIt();
				
			}
	    }

	    /**
	     * Info button on a program row. It holds a MainProgramInfo built from the program and its
	     * full, missing-package and missing-map data, and a click shows that info as a quick
	     * action anchored on the button.
	     */
	    private class DetailsButton extends AdvancedImageButton{
	    	
	    	private MainProgramInfo programInfo;
			
			public DetailsButton(Program program, Map<Integer, List<Pair<DataPacketDefWrapper, MapDefWrapper>>> allMap, Map<Integer, List<Pair<DataPacketDefWrapper, MapDefWrapper>>> missingMap, boolean anyMapToLoad, Context context) {
				super(context.getResources().getDrawable(R.drawable.info), context, true);
				programInfo = new MainProgramInfo(program,DataDownloadDialog.this, context);
				programInfo.update(allMap, missingMap, anyMapToLoad);
				setOnClick(new Action() {
					
					@Override
					public void doIt() {
							if(programInfo != null){
								programInfo.showLikeQuickAction(DetailsButton.this);
							}
						
					}
				});
			}
			
			/**
			 * Replaces the info object, so the next click shows data built from the arguments
			 * given here.
			 */
			public void updateDetailsButton(Program program, Map<Integer, List<Pair<DataPacketDefWrapper, MapDefWrapper>>> allMap, Map<Integer, List<Pair<DataPacketDefWrapper, MapDefWrapper>>> missingMap, boolean anyMapToLoad){
				programInfo = new MainProgramInfo(program,DataDownloadDialog.this, context);
				programInfo.update(allMap, missingMap, anyMapToLoad);
			}
			
	    }
	    
	    /**
	     * Dialog for the packets of one mode of one program, with check boxes, download-all and
	     * download-checked buttons. conView and dialog are created in doIt, so refresh does
	     * nothing before doIt has run.
	     */
	    private class ShowTypeLevel extends Action{

	        private DownloadCheckerListView    conView;
	        private Drawable                   icon;
	        private List<Pair<DataPacketDefWrapper, MapDefWrapper>>       packageList;
	        private AlertDialog                dialog;
	        private int                        placeType;
	        private String                     title;
	        private String                     placeId;
	        
	        public ShowTypeLevel(String placeId,int placeType, List<Pair<DataPacketDefWrapper, MapDefWrapper>> packageList, Drawable icon, String title){
	            this.packageList   = packageList;
	            this.icon          = icon;
	            this.placeType     = placeType;
	            this.placeId       = placeId;
	            this.title         = title;
	        }
	        
	        /**
	         * Rebuilds the rows and enabled flags from packageList and sets the overlay on the
	         * dialog icon from this mode's packet state. It calls dialog.setIcon, so the dialog
	         * must exist whenever conView does.
	         */
	        public void refresh(){
	            if(conView != null){
	                Pair<List<UIAction>,List<Boolean>> ret = getTypeActionWrappersAndEnabledList(placeId, placeType, packageList, conView, context);
	                conView.updateCollection(ret.first,ret.second);
	                Drawable tmpIcon = icon;
	                switch (getPackageSynchronizationState(placeId,placeType)) {
	                case ALL_LOADED:
	                    tmpIcon = mergeTransitionDrawables(tmpIcon,context.getResources().getDrawable(R.drawable.downloaded));
	                    break;
	                case ALL_LOADED_OR_LOADING:
        	        case SOME_LOADING:
        	            tmpIcon = mergeTransitionDrawables(tmpIcon,context.getResources().getDrawable(R.drawable.download3));
        	            break;
        	        default:
        	            break;
	                }
	                conView.notifyDataSetInvalidated();
	                dialog.setIcon(tmpIcon);
	            }
	        }

            @Override
            public void doIt() {
                
            	// Registers itself first so that fullRefrsh reaches this level from now on.
            	openedPackgeLevel = this;
                conView = new DownloadCheckerListView<DataPacketDefWrapper>(context);
                final SimpleUIActionView downloadAll  = new SimpleUIActionView(context.getResources().getDrawable(R.drawable.downloadall),   null, null, context.getString(R.string.package_download_all), null);
                final SimpleUIActionView downloadSelected = new SimpleUIActionView(context.getResources().getDrawable(R.drawable.downloadchecked),   null, null, context.getString(R.string.package_download), null);
                // packageList.get(0) needs a non-empty list. getTypeActionWrappers only creates
                // levels for non-empty modes, but the public showTypeLevel does not check.
                DataPacketDefWrapper wrapper = packageList.get(0).first;
                // The single-download button shows the file size of the first packet, which is the
                // only packet when this button is used.
                final SimpleUIActionView downloadWhenIsOne = new SimpleUIActionView(context.getResources().getDrawable(R.drawable.downloadall),   null, context.getString(R.string.download)+" - "+AppUtils.getSizeStringFromBytes(wrapper.getDataPacketDef().getFileSize()), null, null);
                List<Pair<DataPacketDefWrapper, ?>> list = new ArrayList<Pair<DataPacketDefWrapper, ?>>();
                list.addAll(packageList);
                final DownloadPackageCheckerManager checkerManager = new DownloadPackageCheckerManager(conView, list,context);
                final Action downloadAllAction = new Action() {
                    @Override
                    public void doIt() {
                        // Picks the pairs still to load; if there are none, nothing happens. The
                        // network check covers packet sizes only (withMap false). Each pair then
                        // goes through ExecutePackageLoad in list order, and the dialog closes
                        // after all of them have been dispatched.
                        final List<Pair<DataPacketDefWrapper, MapDefWrapper>> list = DataPacketDefWrapper.getPackgesMapPairToLoad(packageList,null);
                        if(list.size() != 0){
                            netStatusChecker.canBeDownloaded(getPairSize(list, false), new Action(){

                                @Override
                                public void doIt() {
                                    for(Pair<DataPacketDefWrapper, MapDefWrapper> pair :list){
                                        Action action = new ExecutePackageLoad(pair.first, pair.second);
                                        action.doIt();
                                    }
                                    dialog.dismiss();}}, null,context);
                        }
                    }
                };
                final Action downloadSelectedAction = new Action() {
                    @Override
                    public void doIt() {
                        // The checker manager was built from packageList, so each checked entry is
                        // one of its packet/map pairs, and the cast back restores that type. An
                        // empty selection shows a hint instead of downloading.
                        final List<Pair<DataPacketDefWrapper, ?>> enabledList = checkerManager.getEnabledChecked();
                        if(enabledList.size() != 0){
                            final List<Pair<DataPacketDefWrapper, MapDefWrapper>> list = new ArrayList<Pair<DataPacketDefWrapper, MapDefWrapper>>();
                            for(Pair<DataPacketDefWrapper, ?> pair:enabledList){
                                list.add((Pair<DataPacketDefWrapper, MapDefWrapper>)pair);
                            }
                            netStatusChecker.canBeDownloaded(getPairSize(list,false), new Action(){
                                @Override
                                public void doIt() {
                                    for(Pair<DataPacketDefWrapper, MapDefWrapper> pair :list){
                                        Action action = new ExecutePackageLoad(pair.first, pair.second);
                                        action.doIt();
                                    }
                                    dialog.dismiss();}}, null,context);
                        }else{
                        	 UiUtils.showHint(mobiTripContext, context, R.string.package_no_selected_packages);
                        }
                    }
                };
                downloadAll.setAction(downloadAllAction);
                downloadWhenIsOne.setAction(downloadAllAction);
                downloadSelected.setAction(downloadSelectedAction);
                conView.setOnCheckerListener(checkerManager);
                CustomtTitle customTitle = new CustomtTitle(context);
                customTitle.setText(title+"\n"+ProgramModeType.getPlaceModeType(placeType).getTitle(context));
                TextView textView = new TextView(context);
                textView.setPadding(10, 0, 0, 0);
                textView.setText(ProgramModeType.getPlaceModeType(placeType).getDescription(context));
                customTitle.setImageDrawable(icon);
                customTitle.addToBelowLine(textView);
                Builder         builder    = new Builder(context);
                builder.setCustomTitle(customTitle);
                LinearLayout linearLayout = new LinearLayout(context);
                linearLayout.setOrientation(LinearLayout.VERTICAL);
                // With more than one packet the dialog shows the two-button bar and the checkable
                // list between separators. With exactly one packet it shows only the single
                // download button with the size, and the list is not added, although refresh still
                // fills it.
                if(packageList.size() > 1){
                    linearLayout.addView(new DoubleActionView(downloadAll,downloadSelected, context));
                    final View view = getSeparator(context);
                    linearLayout.addView(view, getParams(LayoutParams.MATCH_PARENT, 1));
                    linearLayout.addView(conView);
                    linearLayout.addView(getSeparator(context), getParams(LayoutParams.MATCH_PARENT, 1));
                }else{
                    linearLayout.addView(UiUtils.getConfigurationActionView(downloadWhenIsOne, context));
                }
                builder.setView(linearLayout);
                dialog = builder.create();
                // Called after create() because refresh sets the icon on the dialog.
                refresh();
                dialog.show();
            }
	    }

	    /**
	     * Program-level dialog with two views: a fast-download layout, shown first, and a hidden
	     * custom list of mode rows and the maps row. Two links in the title strip swap between
	     * them.
	     */
	    private class ShowProgramLevel extends Action{

	        private Map<Integer, List<Pair<DataPacketDefWrapper, MapDefWrapper>>> map;
	        private String placeId;
	        private String statusDescription;
	        private Drawable programIcon;
	        private String title;
	        private UIActionListView    conView;
	        private View             showAdvanced;
	        private View             showFast;
	        private String mainDescription;
	        
	        public ShowProgramLevel(String placeId, Map<Integer, List<Pair<DataPacketDefWrapper, MapDefWrapper>>> map, Drawable icon, String title, String mainDescription, String statusDescription){
	            this.map               = map;
	            this.placeId           = placeId;
	            this.statusDescription = statusDescription;
	            this.mainDescription   = mainDescription;
	            this.programIcon       = icon;
	            this.title             = title;
	        }
	        
	        /**
	         * Has no null check, so it relies on doIt having created conView. fullRefrsh reaches
	         * it only through openedTypeLevel, which doIt sets just before creating the view.
	         */
	        public void refresh(){
	        	List<UIAction> list = getTypeActionWrappers(placeId, map, programIcon, title, statusDescription, context);
	            conView.updateCollection(list);
	            conView.notifyDataSetInvalidated();
	            
	        }

			@Override
			public void doIt() {
				openedTypeLevel = this;
				 conView = new UIActionListView(context);
				 // The custom list starts hidden because the fast layout is the default view.
				 conView.setVisibility(View.GONE);
				 final DataDownloadProgramLevelDialog downloadAllAction = new DataDownloadProgramLevelDialog(loadingManager,netStatusChecker,mobiTripContext,context);
				 // The fast layout's map step is a ShowMapLevel over the program's unique maps.
				 // Its after-download action closes both the tracked secondary dialog and the main
				 // dialog.
				 final View fastDownload = downloadAllAction.getFastDownloadLayout(map, new ShowMapLevel(placeId,MapDefWrapper.getUniqueMaps(map), ProgramModeType.MAP_AND_FAVORITE.getMainIcon(context), ProgramModeType.MAP_AND_FAVORITE.getTitle(context), new Action(){
                
                    @Override
                    public void doIt() {
                        if(currentProgramDownloadDialog != null){
                            currentProgramDownloadDialog.dismiss();
                        }
                        if(mainDialog != null){
                            mainDialog.dismiss();
                        }
                    }}), context);
				 // "Fast" hides the list and itself and shows the "custom" link and the fast
				 // layout. It starts hidden because the fast layout is already visible.
				 showFast = UiUtils.getRightSmallActionLayout(R.drawable.fastdownload, R.string.package_download_fast, new Action(){

					@Override
					public void doIt() {
						 conView.setVisibility(View.GONE);
						 showFast.setVisibility(View.GONE);
						 showAdvanced.setVisibility(View.VISIBLE);
						 fastDownload.setVisibility(View.VISIBLE);
						
					}}, true, context);
				 showFast.setVisibility(View.GONE);
				 // "Custom" does the reverse: it shows the list and the "fast" link and hides
				 // itself and the fast layout.
				 showAdvanced = UiUtils.getRightSmallActionLayout(R.drawable.customdownload, R.string.package_download_custom_slider, new Action(){

						@Override
						public void doIt() {
							 conView.setVisibility(View.VISIBLE);
							 showFast.setVisibility(View.VISIBLE);
							 showAdvanced.setVisibility(View.GONE);
							 fastDownload.setVisibility(View.GONE);
							
						}}, true, context);
				 refresh();
				CustomtTitle customTitle = new CustomtTitle(context);
				customTitle.setImageDrawable(programIcon);
				customTitle.setText(title);
				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				RelativeLayout belowLayout = new RelativeLayout(context);
				belowLayout.setLayoutParams(getParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
				RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				params2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
				// Both links use the same right-aligned parameters, and only one is visible at a
				// time, so they take the same place.
				belowLayout.addView(showAdvanced, params2);
				belowLayout.addView(showFast, params2);
				customTitle.addToBelowLine(belowLayout);
				 AlertDialog.Builder  builder = new AlertDialog.Builder(context);
			        builder.setCustomTitle(customTitle);
			        LinearLayout linearLayout = new LinearLayout(context);
			        linearLayout.setId(UniqueViewIdGenerator.getId());
			        linearLayout.setOrientation(LinearLayout.VERTICAL);
	                linearLayout.addView(fastDownload);
	                linearLayout.addView(conView);
	                builder.setView(linearLayout);
	                // Closes the previous secondary dialog before this one takes its place.
	                if(currentProgramDownloadDialog != null){
	                    currentProgramDownloadDialog.dismiss();
	                }
	                currentProgramDownloadDialog = builder.show();
	                // Runs after show() because it needs the dialog that was just created,
	                // together with the main dialog, so that both can be handled after a fast
	                // download.
	                downloadAllAction.setPostDownload( postDownloadStartAction, currentProgramDownloadDialog, mainDialog);
				
			}
	    }
	    
	    /**
	     * Map dialog, built like ShowTypeLevel but over MapDefWrapper items. The optional action
	     * runs after a batch of map downloads has been dispatched.
	     */
	    private class ShowMapLevel extends Action{

            private DownloadCheckerListView    conView;
            private Drawable                   icon;
            private List<MapDefWrapper>        mapList;
            private AlertDialog                dialog;
            private String                     placeId;
            private String                     title;
            private Action                     action;

            public ShowMapLevel(String placeId, List<MapDefWrapper> mapList, Drawable icon, String title,Action actionOnDownload){
                this.mapList   = mapList;
                this.icon          = icon;
                this.placeId       = placeId;
                this.title         = title;
                this.action        = actionOnDownload;
            }
            
            /**
             * The rows come from mapList, but the icon state comes from
             * getMapSynchronizationState, which reads the maps of this program in organizedMap,
             * not mapList.
             */
            public void refresh(){
                if(conView != null){
                    Pair<List<UIAction>,List<Boolean>> ret = getMapActionWrappersAndEnabledList(mapList,conView,context);
                    conView.updateCollection(ret.first,ret.second);
                    Drawable tmpIcon = icon;
                    switch (getMapSynchronizationState(placeId)) {
                    case ALL_LOADED:
                        tmpIcon = mergeTransitionDrawables(tmpIcon,context.getResources().getDrawable(R.drawable.downloaded));
                        break;
                    case ALL_LOADED_OR_LOADING:
                    case SOME_LOADING:
                        tmpIcon = mergeTransitionDrawables(tmpIcon,context.getResources().getDrawable(R.drawable.download3));
                        break;
                    case SOME_TO_LOAD:
                        break;
                    default:
                        break;
                    }
                    conView.notifyDataSetInvalidated();
                    dialog.setIcon(tmpIcon);
                }
            }

            @Override
            public void doIt() {
                // An empty list opens nothing. The return comes before openedMapLevel and conView
                // are set, so a later refresh does not reach this level.
                if(mapList.size() == 0){
                    return;
                }
                openedMapLevel = this;
                conView = new DownloadCheckerListView<MapDefWrapper>(context);
                final SimpleUIActionView downloadAll  = new SimpleUIActionView(context.getResources().getDrawable(R.drawable.downloadall),   null, null, context.getString(R.string.package_download_all), null);
                final SimpleUIActionView downloadSelected = new SimpleUIActionView(context.getResources().getDrawable(R.drawable.downloadchecked),   null, null, context.getString(R.string.package_download), null);
                final SimpleUIActionView downloadWhenIsOne;
                // mapList is known to be non-empty here, so its first map supplies the size on the
                // single-download button.
                MapDefWrapper wrapper = mapList.get(0);
                downloadWhenIsOne = new SimpleUIActionView(context.getResources().getDrawable(R.drawable.downloadall),   null, context.getString(R.string.download)+" - "+AppUtils.getSizeStringFromBytes(wrapper.getMapDef().getFileSize()), null, null);
                final DownloadMapCheckerManager checkerManager = new DownloadMapCheckerManager(conView, mapList,context);
                final Action downloadAllAction = new Action() {
                    @Override
                    public void doIt() {
                        // Only maps still to load are taken; if there are none, nothing happens.
                        // After the network check on their total getMapSize, each map goes through
                        // ExecuteMapLoad, then the dialog closes and the extra action runs.
                        final List<MapDefWrapper> list = MapDefWrapper.getMapsToLoad(mapList,null);
                        if(list.size() != 0){
                            netStatusChecker.canBeDownloaded(getMapSize(list), new Action(){

                                @Override
                                public void doIt() {
                                    for(MapDefWrapper mapDefWrapper :list){
                                        Action action = new ExecuteMapLoad(mapDefWrapper);
                                        action.doIt();
                                    }
                                    dialog.dismiss();
                                    if(ShowMapLevel.this.action != null){
                                        ShowMapLevel.this.action.doIt();
                                    }
                                }}, null,context);
                        }
                    }
                };
                final Action downloadSelectedAction = new Action() {
                    @Override
                    public void doIt() {
                        // Uses the enabled checked maps; an empty selection shows a hint, as on
                        // the packet level.
                        final List<MapDefWrapper> enabledList = checkerManager.getEnabledChecked();
                        if(enabledList.size() != 0){
                            netStatusChecker.canBeDownloaded(getMapSize(enabledList), new Action(){
                                @Override
                                public void doIt() {
                                    for(MapDefWrapper mapDefWrapper :enabledList){
                                        Action action = new ExecuteMapLoad(mapDefWrapper);
                                        action.doIt();
                                    }
                                    dialog.dismiss();
                                    if(ShowMapLevel.this.action != null){
                                        ShowMapLevel.this.action.doIt();
                                    }
                                }}, null,context);
                        }else{
                        	 UiUtils.showHint(mobiTripContext, context, R.string.package_no_selected_packages);
                        }
                    }
                };
                downloadAll.setAction(downloadAllAction);
                downloadWhenIsOne.setAction(downloadAllAction);
                downloadSelected.setAction(downloadSelectedAction);
                conView.setOnCheckerListener(checkerManager);
                CustomtTitle customTitle = new CustomtTitle(context);
                // The title shows the MAP_AND_FAVORITE description, not the title field passed in.
                customTitle.setText(ProgramModeType.MAP_AND_FAVORITE.getDescription(context));
                customTitle.setImageDrawable(icon);
                Builder         builder    = new Builder(context);
                builder.setCustomTitle(customTitle);
                LinearLayout linearLayout = new LinearLayout(context);
                linearLayout.setOrientation(LinearLayout.VERTICAL);
                // Several maps get the two-button bar and the checkable list; a single map gets
                // only the single download button.
                if(mapList.size() > 1){
                    linearLayout.addView(new DoubleActionView(downloadAll,downloadSelected, context));
                    final View view = getSeparator(context);
                    linearLayout.addView(view, getParams(LayoutParams.MATCH_PARENT, 1));
                    linearLayout.addView(conView);
                    linearLayout.addView(getSeparator(context), getParams(LayoutParams.MATCH_PARENT, 1));
                }else{
                    linearLayout.addView(UiUtils.getConfigurationActionView(downloadWhenIsOne, context));
                }
                builder.setView(linearLayout);
                dialog = builder.create();
                refresh();
                dialog.show();
            }
        }
	    
	    /**
	     * Receives the asynchronous package check started by show(). A null result is ignored. A
	     * Right value is an error: a connect timeout or connection failure shows the timeout
	     * message, anything else the generic one, and the error is logged. A Left value is the
	     * storage, whose formatted list goes to processPackageList with fullList still true from
	     * show().
	     */
	    private class OnDataListDownloadFinish extends ActionSingle<Either<ServerDataStorage, Throwable>>{
	        public OnDataListDownloadFinish(){}

            @Override
            public void doIt(Either<ServerDataStorage, Throwable> result) {
                
                if(result != null){
                    if(result.isRight()){
                        if(result.getRight() instanceof ConnectTimeoutException || result.getRight() instanceof ConnectException){
                            UiUtils.showErrorMessage(R.string.data_download_failed_timeout, context);
                        }else{
                            UiUtils.showErrorMessage(R.string.data_download_failed, context);
                        }
                        MTLog.e(getTag(this), "Data download failed", result.getRight());
                    }else{
						List<Pair<DataPacketDefWrapper, MapDefWrapper>> inputList = result.getLeft().getFormattedPacketList(context);
						processPackageList(inputList);
                    }
                }    
            }
	    }
	    
	    /**
	     * Switches to picking programs on the map. This happens only when a display manager is
	     * set; the installable programs of organizedMap, without SPECIAL ones, are shown with
	     * onMapClieck as the tap handler.
	     */
	    private class ShowOnMap extends Action{

            @Override
            public void doIt() {
                if(dataDisplayManager != null){
                    dataDisplayManager.activateDownloadMode(ProgramModesManager.getInstallProgramWithLocationDetails(DataPacketDefWrapper.removeByFilter(organizedMap, ProgramType.SPECIAL)), onMapClieck);
                    // endMapDownloadMode is pushed so that leaving the map shows the main dialog
                    // again. hide() keeps the dialog and does not run its dismiss listener, so
                    // opened stays true.
                    mobiTripContext.putOnActionStackOnStack(endMapDownloadMode);
                    mainDialog.hide();
                }
            }
	    }
	    
	    /**
	     * Only the LOADING_STATUS property triggers a refresh, and only while the main dialog is
	     * open.
	     */
	    @Override
        public void onPropertyUpdate(int property) {
	    	if(opened && programModesManager!=null && MobiTripContext.LOADING_STATUS.equals(property)){
	    		fullRefrsh();
	    	}
	    	
        }

		/**
		 * A finished install triggers the same full refresh, under the same opened condition.
		 */
		@Override
		public void onActionExecution(int actionId, Object... parameters) {
			if(opened && programModesManager != null && MobiTripContext.INSTALL_PROCESS_FINISHED.intValue() ==  actionId){
				fullRefrsh();
			}
		}
		
		/**
		 * The main list is refreshed first, because it updates the loading status in organizedMap
		 * that the remembered levels then read. Then the packet, program and map levels that have
		 * been opened are refreshed.
		 */
		private void fullRefrsh(){
			refresh();
	    	if(openedPackgeLevel != null){
	    		openedPackgeLevel.refresh();
	    	}
	    	if(openedTypeLevel != null){
	    		openedTypeLevel.refresh();
	    	}
	    	if(openedMapLevel != null){
	    		openedMapLevel.refresh();
	    	}
		}

		/**
		 * With a mode id, only the packets of that mode count. With null, every pair of the
		 * program counts, and either the packet or the map can set a flag. A program or mode
		 * missing from organizedMap leaves both flags false and gives ALL_LOADED. For example,
		 * pairs where one packet is loaded and another is not loaded but loading set both flags,
		 * which gives ALL_LOADED_OR_LOADING.
		 */
		private SynchronizationState getPackageSynchronizationState(String placeId,Integer type){
	    	boolean unloaded = false;
	    	boolean loading  = false;
	    	Map<Integer, List<Pair<DataPacketDefWrapper, MapDefWrapper>>> map = organizedMap.get(placeId);
	    	if(map != null){
	    		if(type != null){
	    			 List<Pair<DataPacketDefWrapper, MapDefWrapper>> list = map.get(type);
	    			 if(list != null){
    		    		for(Pair<DataPacketDefWrapper, MapDefWrapper> pair:list ){
    		    			if(!pair.first.isLoaded()){
    		    				unloaded = true;
    		    			}
    		    			if(pair.first.isLoading()){
    		    				loading = true;
    		    			}
    		    		}
	    			 }
	    		} else {
	    			for(List<Pair<DataPacketDefWrapper, MapDefWrapper>>list : map.values()){
	    				if(list != null){
	    					for(Pair<DataPacketDefWrapper, MapDefWrapper> pair:list ){
	    						if(!pair.first.isLoaded() || !pair.second.isLoaded()){
	    							unloaded = true;
	    						}
	    						if(pair.first.isLoading() || pair.second.isLoading()){
	    							loading = true;
	    						}
	    					}
	    				}
	    			}
	    		}
	    	}
	    	return unloaded && loading?SynchronizationState.ALL_LOADED_OR_LOADING:        // something is loading, something is unloaded.
	    		(!unloaded && !loading?SynchronizationState.ALL_LOADED:                      // nothing to load.        
	    			(unloaded && !loading?SynchronizationState.SOME_TO_LOAD:                 // nothing is loading, something to load.
	    			SynchronizationState.SOME_LOADING));                                     // something is loading.
	    }
	    
	    /**
	     * Same flag rule as the packet state, but only maps count, over every mode of the program.
	     * A map shared by several pairs is checked once per pair, which does not change the flags.
	     */
	    private SynchronizationState getMapSynchronizationState(String placeId){
	    	boolean unloaded = false;
	    	boolean loading  = false;
	    	Map<Integer, List<Pair<DataPacketDefWrapper, MapDefWrapper>>> map = organizedMap.get(placeId);
	    	if(map != null){
				for(List<Pair<DataPacketDefWrapper, MapDefWrapper>>list : map.values()){
					if(list != null){
						for(Pair<DataPacketDefWrapper, MapDefWrapper> pair:list ){							
							if(!pair.second.isLoaded()){
								unloaded = true;
							}
							if(pair.second.isLoading()){
								loading = true;
							}
						}
					}
				}
	    	}
	    	return unloaded && loading?SynchronizationState.ALL_LOADED_OR_LOADING:        // something is loading, something is unloaded.
		    		(!unloaded && !loading?SynchronizationState.ALL_LOADED:                      // nothing to load.        
		    			(unloaded && !loading?SynchronizationState.SOME_TO_LOAD:                 // nothing is loading, something to load.
		    			SynchronizationState.SOME_LOADING));                                     // something is loading.
	    	
	    }



}
