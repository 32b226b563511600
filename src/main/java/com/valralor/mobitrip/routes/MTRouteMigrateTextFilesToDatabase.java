/*
 * Moves route and way point texts from a per-mode folder of text files into the database through
 * MTRouteManager. moveFilesToDatabase reads every matching file into two maps, one keyed by route
 * id and one by a (route id, point id) pair, then writes both and deletes the folder only when
 * both writes report SUCCESS. isAnythingToMove only checks that the folder still exists, so it
 * keeps returning true after any failed move.
 */
package com.valralor.mobitrip.routes;

import android.content.Context;
import android.util.Pair;

import com.valralor.mobitrip.preferences.MobiTripContext;
import com.valralor.mobitrip.programs.ProgramModesManager;
import com.valralor.mobitrip.programs.SimpleProgramMode;
import com.valralor.mobitrip.utils.AppUtils;
import com.valralor.mobitrip.utils.DirUtils;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/***
 * Transfer text files from filesystem to android database 
 *
 */
public class MTRouteMigrateTextFilesToDatabase {
	

	/***
	 * Folder containg route and way point texts 
	 */
	private File dir;

	private SimpleProgramMode simpleProgramMode;
	
	private Context context;
	
	private MobiTripContext mobiTripContext;
	
	

	public MTRouteMigrateTextFilesToDatabase(SimpleProgramMode simpleProgramMode,MobiTripContext mobiTripContext,Context context){
		// The folder path is resolved once here from the program mode, so every later call works
		// on the same folder.
		this.dir = new File(AppUtils.getProgramPath(DirUtils.APPLICATION_TXT_DIR_ROUTE, simpleProgramMode));
		this.simpleProgramMode = simpleProgramMode;
		this.context = context;
		this.mobiTripContext = mobiTripContext;
	}
	
	
	public boolean isAnythingToMove(){
		return this.dir.exists();
	}

	

	public void moveFilesToDatabase(){
		
		//route id with text description
		Map<Integer,String> routesText = new HashMap<Integer,String>();

		//route id, point id with text description
		Map<Pair<Integer,Integer>,String> wayPointsText = new HashMap<Pair<Integer,Integer>,String>();

		// list() returns null when the folder is missing or is not a directory; then nothing is
		// read, written or deleted.
		if (dir == null || dir.list() == null){
			return;
		}	
		for (String fileName: dir.list()){
			// The route id is the number extracted from the file name; files with no number, or
			// whose text is null or empty, are skipped. A second file with the same id replaces
			// the earlier text in the map.
			if (fileName.endsWith("tgzr")){
				Integer id = AppUtils.extractNumber(fileName);
				if (id != null){
					String text = AppUtils.getTextFromFile(new File(dir,fileName));
					if (text != null && text.length() >0){
						routesText.put(id, text);
					}
				}
			}else if (fileName.endsWith("tgzw")){
				// Unlike route files, the pair is extracted from the folder name joined to the
				// file name, not from the file name alone.
				Pair<Integer,Integer> wayPointId = AppUtils.extractPairedNumber(dir.getName()+"/"+fileName);
				if (wayPointId != null){
					String wpText = AppUtils.getTextFromFile(new File(dir,fileName));
					if (wpText != null && wpText.length() > 0){
						wayPointsText.put(wayPointId, wpText);
					}
				}
			}
		}
		MTRouteManager mobiRouteManager = MTRouteManager.getAndOpen(simpleProgramMode,mobiTripContext,context); 		
		// The && short-circuits, so way point texts are written only after route texts succeed,
		// and the folder is removed only when both succeed; on any failure the files stay in
		// place.
		if (mobiRouteManager.addOrUpdateRoutesText(routesText) == ProgramModesManager.SQLCommandResult.SUCCESS
				&& mobiRouteManager.addOrUpdateWaypointText(wayPointsText) == ProgramModesManager.SQLCommandResult.SUCCESS){
			AppUtils.removeDirectory(dir, true);
		}

	}
}
