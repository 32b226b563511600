/*
 * Lets the user uninstall map tiles per program. show reads a cached MapsStructure if one is
 * available. Otherwise it collects the offline stored-map files and the online cache tiles, and an
 * AsyncTask resolves each tile's x, y and zoom, matches its bounding box against program polygons
 * and writes the result to the cache file. The analysis end action fills MapUninstallListView,
 * whose callbacks confirm and then remove either one program's exclusive files or all maps.
 * progressDialog is shared by show, the task's progress updates and the end action, which
 * dismisses it.
 */
package com.valralor.mobitrip.maps;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import com.nutiteq.components.WgsBoundingBox;
import com.valralor.mobitrip.MTLog;
import com.valralor.mobitrip.MobiTripActivity;
import com.valralor.mobitrip.R;
import com.valralor.mobitrip.preferences.MobiTripContext;
import com.valralor.mobitrip.programs.Program;
import com.valralor.mobitrip.programs.ProgramModesManager;
import com.valralor.mobitrip.programs.ProgramType;
import com.valralor.mobitrip.ui.UiUtils;
import com.valralor.mobitrip.utils.Action;
import com.valralor.mobitrip.utils.ActionSingle;
import com.valralor.mobitrip.utils.AppUtils;
import com.valralor.mobitrip.utils.DirUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class MapUninstallDialog {

	private Context context;
	private MapUninstallListView mapsListView;
	private Dialog dialog;
	private ProgramModesManager programModesManager;
	private MobiTripContext mobiTripContext;
	

	/**
	 * Passed to the removal calls; it clears the server data cache and fires
	 * INSTALL_PROCESS_FINISHED.
	 */
	private Action postRemoveAction = new Action() {

		@Override
		public void doIt() {
			mobiTripContext.getServerDataStorage().clearCache();
			mobiTripContext.fireAction(MobiTripContext.INSTALL_PROCESS_FINISHED);
			
		}

	};

	
	/**
	 * Selects how a tile file name is parsed and which tiles-per-file and tile-size constants give
	 * its bounding box.
	 */
	private enum MapType{
		ONLINE,
		OFFLINE
	}

	private ProgressDialog progressDialog;
	
	public MapUninstallDialog(MobiTripContext mobiTripContext, Context context) {
		this.context = context;
		this.mobiTripContext = mobiTripContext;
		mapsListView = new MapUninstallListView(context);
		programModesManager = ProgramModesManager.getProgramModesManager(mobiTripContext, context);
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		
		builder.setTitle(R.string.data_map_uninstall_title);
		builder.setView(mapsListView);

		dialog = builder.create();
	}

	public void show() {
		
		//init progress dialog task
		progressDialog = getProgressDialog();
		// If the cache file exists and parses to a non-null structure, the scan is skipped and the
		// end action is posted through MobiTripActivity's property handler. Otherwise both folders
		// are scanned and handed to the file-checking task.
		UiUtils.showWaitingDialogTask(new Action() {
			@Override
			public void doIt() {
				File cache = new File(DirUtils.MAPS_ASSIGEMENT_CACHE_FILE);
				if (cache.exists()){
					final MapsStructure retMap = MapsStructure.createFromFromFile(cache.getAbsolutePath(), 
							programModesManager);
					if (retMap != null){
						MobiTripActivity.getPropertyHandler().post(new Runnable(){

							@Override
							public void run() {
								getAnalysisEndAction().doIt(retMap);
								
							}});
						return;
					}
				}
				
				Set<File> offLineFiles = loadOffLineFileMap(new File(DirUtils.APPLICATION_STORED_MAP_LOCATIONS));
				Set<File> onLineFiles = loadOnLineFileMap(new File(DirUtils.CACHE_PATH));
				// The task reads params[0] as offline files and params[1] as online files, so this
				// argument order matters.
				AsyncTask<Set<File>, Integer, MapsStructure> task = getFileCheckingTaks(progressDialog,
						getAnalysisEndAction());
				//execute verification start
				task.execute(offLineFiles, onLineFiles);
			}
		}, context);
	}

	private ProgressDialog getProgressDialog() {
		ProgressDialog progressDialog = new ProgressDialog(context);
		// A determinate horizontal bar whose progress and max are set by the task's updates; it
		// cannot be cancelled.
		progressDialog.setIndeterminate(false);
		progressDialog.setCancelable(false);
		progressDialog.setMessage(context.getString(R.string.data_move_analyze));
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		return progressDialog;

	}
	
	private Set<File> loadOffLineFileMap(File dir){
		Set<File> ret = new HashSet<File>();
		return loadOffLineFileMap(dir, null, ret);
		
	}

	/**
	 * Walks dir recursively. A folder whose name parses to a zoom, such as region_12, sets the
	 * zoom for everything below it, and nested folders without one inherit it. Files are collected
	 * only once a zoom is known, so loose files above any zoom folder are skipped.
	 */
	private Set<File> loadOffLineFileMap(File dir, Integer zoom, Set<File> fileSet) {
		if (!dir.isDirectory()){
			return fileSet; // a missing folder holds no map files
		}
		for (File file: dir.listFiles()){
			if (file.isDirectory()){
				Integer recZoom = resolveOfflineZoom(file);
				if (recZoom == null){
					recZoom = zoom;
				}
				loadOffLineFileMap(file, recZoom, fileSet);
				
			}else{
				if (zoom != null){
					fileSet.add(file);
				}
			}
		}
		return fileSet;
	}
	
	private Set<File> loadOnLineFileMap(File dir){
		Set<File> ret = new HashSet<File>();
		return loadOnLineFileMap(dir, null, ret);
		
	}
	/**
	 * Same walk for the tile cache, with the zoom taken from resolveOnlineZoom. For example,
	 * http…/14/8800/5370_a is collected, because folder 8800 resolves upward to zoom 14.
	 */
	private Set<File> loadOnLineFileMap(File dir, Integer zoom, Set<File> fileSet) {
		if (!dir.isDirectory()){
			return fileSet; // a missing cache folder holds no cached tiles
		}
		for (File file: dir.listFiles()){
			if (file.isDirectory()){
				Integer recZoom = resolveOnlineZoom(file);
				if (recZoom == null){
					recZoom = zoom;
				}
				loadOnLineFileMap(file, recZoom, fileSet);
				
			}else{
				if (zoom != null){
					fileSet.add(file);
				}
			}
		}
		return fileSet;
	}

	/**
	 * Climbs the parent folders until it reaches one directly below a folder whose name starts
	 * with http, then parses that folder's name as the zoom. It yields null at APPLICATION_DIR or
	 * when the name is not a number.
	 */
	private static Integer resolveOnlineZoom(File file) {
		Integer zoom = null;
		if (! file.getAbsolutePath().equals(DirUtils.APPLICATION_DIR)){
			if (file.getParentFile().getName().startsWith("http")){
				// directory directly below the map source directory is the zoom level
				try{
					zoom = Integer.valueOf(file.getName());
				}catch (NumberFormatException e) {
				}
				
			}else{
				zoom = resolveOnlineZoom(file.getParentFile());
			}
		}
		return zoom;
	}
	
	/**
	 * Parses the text after the last underscore as the zoom, e.g. region_12 gives 12; a
	 * non-numeric suffix leaves null.
	 */
	private static Integer resolveOfflineZoom(File file) {
		Integer zoom = null;
		String fileName  = file.getName();
		int posOfUnderscore = 	fileName.lastIndexOf("_");
		if (posOfUnderscore >= 0 ||
				posOfUnderscore >= (fileName.length() - 2)){
			String zoomString = fileName.substring(
					posOfUnderscore + 1, 
					fileName .length());
			if (zoomString != null){
				try{
					zoom = Integer.valueOf(zoomString);
				}catch (NumberFormatException e) {
				}
			}
		}
		return zoom;
	}
	
	/**
	 * Returns {x, y, zoom} or null. Offline names are <x>_<y>.<ext> with the zoom from the parent
	 * folder, e.g. 3_5.map in region_12 gives {3,5,12}. Online tiles take x from the parent
	 * folder, y from the name before the last underscore and the zoom from the grandparent, e.g.
	 * 14/8800/5370_a gives {8800,5370,14}. If the offline parent has no numeric zoom, unboxing
	 * throws, and the catch logs it and returns null.
	 */
	private int[] resolveFileDetails(File file, MapType mapType){
		int[] details;
		try {
			if (mapType == MapType.OFFLINE){
				String fileName  = file.getName();
				int dotIndex = fileName.lastIndexOf(".");
				if (dotIndex == -1){
					details = null;
				}else{
					fileName = fileName.subSequence(0, dotIndex).toString();
				
					if (fileName == null){
						details = null;
					}else{
						String[] subValues = fileName.split("_");
						if (subValues.length != 2){
							details = null;
						}else{
							try{
								int titleX = Integer.valueOf(subValues[0]);
								int titleY = Integer.valueOf(subValues[1]);
								int zoomLevel = resolveOfflineZoom(file.getParentFile());
								details = new int[3];
								details[0] = titleX;
								details[1] = titleY;
								details[2] = zoomLevel;
							}catch (NumberFormatException e) {
								details = null;
							}
							
						}
					}
					
				}
			}else if (mapType == MapType.ONLINE){
				String fileName  = file.getName();
				int underIndex = fileName.lastIndexOf("_");
				if (underIndex == -1){
					details = null;
				}else{
					String ys = fileName.subSequence(0, underIndex ).toString();
					String xs = file.getParentFile().getName();
					String zs = file.getParentFile().getParentFile().getName();
					try{
						int intx =  Integer.valueOf(xs);
						int inty =  Integer.valueOf(ys);
						int intz =  Integer.valueOf(zs);
						details = new int[3];
						details[0] = intx;
						details[1] = inty;
						details[2] = intz;
					}catch (NumberFormatException e) {
						details = null;
					}
				}
				
			}else{
				details = null;
			}
		} catch (Throwable e) {
			MTLog.e(AppUtils.getTag(this),
					new StringBuilder("error during file parsing:").
					append(file).
					append(" with type ").
					append(mapType).toString());
			details = null;
			
		}
		return details;
	}
	
	/**
	 * Computes the file's WGS bounding box from the offline or online tiles-per-file and tile-size
	 * constants. It returns each program whose location polygon isInBox for that box, skipping
	 * programs without location details or a polygon.
	 */
	private static List<Program> getTitleAssigements(File file, List<Program> allPrograms, int titleX, int titleY, 
			int zoomLevel, MapType mapType){
		List<Program> ret = new ArrayList<Program>();
		WgsBoundingBox box = null;
		if (mapType == MapType.OFFLINE){
			box = MapUtils.getWgsOffLineBoundingBoxFromTiles(titleX, titleY, zoomLevel, MapProvider.STORED_MAPS_TILES_PER_FILE, MapProvider.STORED_MAPS_TILES_SIZE);
		}else if (mapType == MapType.ONLINE){
			box = MapUtils.getWgsOffLineBoundingBoxFromTiles(titleX, titleY, zoomLevel, MapProvider.ONLINE_MAPS_TILES_PER_FILE, MapProvider.ONLINE_MAPS_TILES_SIZE);
		}
		if (box != null){
			for (Program program: allPrograms){
				if (program.getLocationDetails() != null && program.getLocationDetails().getPolygon() != null
						&& program.getLocationDetails().getPolygon().isInBox(box)){
					ret.add(program);
				}
				
			}
		}
		return ret;
	}
	
	/**
	 * For each parsable file with zoom above 8, this collects the non-SPECIAL programs covering it
	 * and falls back to the common program when there are none. It records the file under each of
	 * those programs, and addFile also receives the full toCheck list. Progress advances only for
	 * files that pass the zoom test, so step can end below max.
	 */
	private void makeAnalysis(Set<File> files, MapsStructure returnMapsStructure, Action incrementstepAction, MapType mapType){
		
		for(File file: files){
			List<Program> toCheck = new ArrayList<Program>();
			int[] fileDetails = resolveFileDetails(file, mapType); 
			if ( fileDetails == null || fileDetails.length < 3){
				continue;
			}
			int zoom = fileDetails[2];
			//only files above zoom level 8 are assigned to programs
			if (zoom > 8){
				for (Program program: getTitleAssigements(file,
						getAllPrograms(), fileDetails[0], fileDetails[1], zoom, mapType)){
					if (program.getProgramType() != ProgramType.SPECIAL){
						toCheck.add(program);
					}
				}
				if (toCheck.size() == 0){
					toCheck.add(Program.getCommonProgram(mobiTripContext, context));
				}
				for(Program program: toCheck){
					
					// One assignment per program, created on first use and reused for later files.
					MapsToProgramAssigement mapAssigementStructure = returnMapsStructure.getMapsToProgramAssigement(program);
					if (mapAssigementStructure == null){
						mapAssigementStructure = new MapsToProgramAssigement(
								program);
						returnMapsStructure.addProgramMapping(mapAssigementStructure);
					}
					mapAssigementStructure.addFile(file, zoom, toCheck );
				}
				incrementstepAction.doIt();
				returnMapsStructure.addFile(file);
			}
		}
		
	}
	
	/**
	 * Builds the callback that fills the list when the analysis ends. A per-program entry asks for
	 * confirmation, showing the size of the exclusive files, then removes those files. The
	 * remove-all entry asks and then removes every map. Both pass postRemoveAction and close the
	 * dialog. The progress dialog is dismissed before the list dialog is shown.
	 */
	ActionSingle<MapsStructure> getAnalysisEndAction(){
		return new ActionSingle<MapsStructure>() {
			@Override
			public void doIt (MapsStructure ret){
				mapsListView.updateList(ret,
						new ActionSingle<MapsToProgramAssigement>() {
							@Override
							public void doIt(
									final MapsToProgramAssigement structure) {
								UiUtils.showDecisionDialog(new Action() {
									@Override
									public void doIt() {
										programModesManager
												.removeProgramMapFiles(
														structure.getProgram(),
														structure.getExclusiveFiles(),
														postRemoveAction, true,
														context);
										dialog.dismiss();
									}
								}, null, structure.getProgram()
										.getDrawable(), context
										.getString(R.string.data_map_uninstall_title),
										context,
										new String[] {
										new StringBuilder(
												context.getString(R.string.data_map_uninstall_confirm))
												.append("\n")
												.append(structure
														.getProgram()
														.getTitle())
												.append(": ")
												.append(
														AppUtils.getSizeStringFromBytes(structure
																.getExclusiveFilesSize()))
												.toString() });

							}
						}, new Action() {
							@Override
							public void doIt() {
								UiUtils.showDecisionDialog(
										new Action() {
											@Override
											public void doIt() {
												programModesManager
												.removeAllMaps(
														postRemoveAction, context);
												dialog.dismiss();
											}
										}, null,R.string.map_remove_all_title, context, R.string.map_remove_all_question );
							}
						});
				progressDialog.dismiss();
				dialog.show();
			}
		};
	}

	List<Program> getAllPrograms(){
		return programModesManager.getAllProgramsFromCache();
	}
	

	/**
	 * The progress dialog is first shown on the first progress update. max is the total size of
	 * both sets, and each counted file publishes {++step, max}. Online files are analysed before
	 * offline ones, and the finished structure is written to the cache file that show reads next
	 * time.
	 */
	AsyncTask<Set<File>, Integer, MapsStructure> getFileCheckingTaks(final ProgressDialog progressDialog, 
			final ActionSingle<MapsStructure> postAction){
		return new AsyncTask<Set<File>, Integer, MapsStructure>() {

			private int max;
			private int step;
			
			@Override
			protected void onProgressUpdate(Integer... values) {
				
				if (progressDialog != null){
					progressDialog.show();
					progressDialog.setProgress(values[0]);
					progressDialog.setMax(values[1]);
				}
			}

			@Override
			protected MapsStructure doInBackground(Set<File>... params) {
				max = 0;
				for (Set<File> set: params){
					max += set.size();
				}
				MapsStructure retMap = new	MapsStructure();
				makeAnalysis(params[1], retMap, new Action() {
					@Override
					public void doIt() {
						Integer[] integers  = {++step, max};
						publishProgress(integers);
					}
				}, MapType.ONLINE);
				
				makeAnalysis(params[0], retMap, new Action() {
					@Override
					public void doIt() {
						Integer[] integers  = {++step, max};
						publishProgress(integers);
					}
				}, MapType.OFFLINE);
				AppUtils.writeToFileCacheParcel(DirUtils.MAPS_ASSIGEMENT_CACHE_FILE, retMap);
				return retMap;
			}

			@Override
			protected void onPostExecute(MapsStructure result) {
				if (postAction != null){
					postAction.doIt(result);
				}
				    
			}
		};
	}

}
