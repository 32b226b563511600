/*
 * Shows a dialog that cannot be cancelled and asks whether to move stored place files out of flat
 * shared folders into per-mode and per-program folders. If the user agrees, it runs the move on an
 * AsyncTask. The yes button starts the task once, setButton swaps the choice buttons for a
 * postpone button, and postpone sets the shared volatile stop flag that every loop in the task
 * checks. The task maps each mode to its place ids, copies each numbered file into every mode that
 * owns its id, deletes the source only when every copy succeeded, and reports progress back to the
 * dialog. Finishing the task requests an app restart, and any dismissal stores the notification
 * time in preferences.
 */
package com.valralor.mobitrip.supportdialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.valralor.mobitrip.R;
import com.valralor.mobitrip.commons.packet.DataPacketDef;
import com.valralor.mobitrip.images.ImageType;
import com.valralor.mobitrip.places.PlaceDAO;
import com.valralor.mobitrip.preferences.MobiTripContext;
import com.valralor.mobitrip.programs.Program;
import com.valralor.mobitrip.programs.ProgramModesManager;
import com.valralor.mobitrip.programs.SimpleProgramMode;
import com.valralor.mobitrip.utils.AppUtils;
import com.valralor.mobitrip.utils.DirUtils;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MigrateToNewFilesStrucutreDialog {
	/**
	 * Character budget for one batch of text files held in memory: 256*1024 is 262144 characters.
	 * It is checked before the next file is read, so a batch can end somewhat above it.
	 */
	private static final int MAX_STORE_TEXT = 256*1024;
	
	private LinearLayout mainLayout;
	private Context context;
	private MobiTripContext mobiTripContext;
	private ProgressBar progressBar;
	private TextView description;
	private TextView progressteTextView;
	/**
	 * Set by the postpone button and read on the background thread, hence volatile. Once it is
	 * true, loops break and sources are no longer deleted.
	 */
	private volatile boolean stop = false;
	/**
	 * Makes the yes button start the task at most once; an AsyncTask instance cannot be executed a
	 * second time.
	 */
	private volatile boolean started = false;
	private Button postpondButton = null;
	private Button yesButton = null;
	private Button noButton = null;
	private AlertDialog dialog;
	
	public MigrateToNewFilesStrucutreDialog(MobiTripContext mobiTripContext, Context context){
		this.context = context;
		this.mobiTripContext = mobiTripContext;
		init();
	}
	
	/**
	 * Builds the whole view in code: description text, a progress bar hidden until the task
	 * reports, a progress label, and a row of three buttons with equal weight.
	 */
	private void init(){
		mainLayout = new LinearLayout(context);
		mainLayout.setGravity(Gravity.CENTER);
		mainLayout.setOrientation(LinearLayout.VERTICAL);
		
		description = new TextView(context);
		description.setPadding(8, 4, 4, 8);
		description.setText("");
		mainLayout.addView(description);
		
		// Starts invisible and indeterminate; the first ANALYZE update from the task makes it
		// visible.
		progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
		progressBar.setPadding(8, 8, 8, 8);
		progressBar.setIndeterminate(true);
		progressBar.setVisibility(View.INVISIBLE);
		mainLayout.addView(progressBar);
		
		progressteTextView = new TextView(context);
		progressteTextView.setPadding(8, 4, 4, 8);
		
		mainLayout.addView(progressteTextView);
		
		LinearLayout buttonLayout = new LinearLayout(context);
		buttonLayout.setOrientation(LinearLayout.HORIZONTAL);
		buttonLayout.setGravity(Gravity.CENTER);
		buttonLayout.setWeightSum(3);
		mainLayout.addView(buttonLayout);
		
		yesButton = new Button(context);
		yesButton.setText(R.string.yes);
		yesButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			synchronized public void onClick(View v) {
				// Checked while holding the listener's lock, so a double tap cannot start the task
				// twice.
				if(started == false){
					Thread thread = new Thread(){

						@Override
						public void run() {
							mover.execute(new Void[0]);
						};
					};
					
					// The flag and the button swap are set before the thread starts, so the
					// postpone button appears at once.
					started = true;
					setButton(true);
					
					thread.start();
				}
			}		
		});
		
		noButton = new Button(context);
		noButton.setText(R.string.no);
		noButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			synchronized public void onClick(View v) {
				dialog.dismiss();
			}
		});
		
		postpondButton = new Button(context);
		postpondButton.setText(R.string.postpone);
		postpondButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			synchronized public void onClick(View v) {
				// Raising stop lets the running task leave its loops at the next check; files
				// already copied stay, and their sources are kept.
				stop = true;
				dialog.dismiss();
			}
		});
		
		LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		param.weight=1;
		buttonLayout.addView(postpondButton, param);
		buttonLayout.addView(yesButton, param);
		buttonLayout.addView(noButton, param);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setIcon(R.drawable.conf);
		builder.setTitle(R.string.data_move_title);
		// Not cancelable, so the back key does not close it; only the buttons or the finished task
		// dismiss it.
		builder.setCancelable(false);
		
		
		mainLayout.setKeepScreenOn(true);
		builder.setView(mainLayout);
		
		dialog = builder.create();
		// Runs on every dismissal (no, postpone or task completion) and stores the current time
		// under a fixed key for whoever decides when to ask again.
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			
			@Override
			public void onDismiss(DialogInterface dialog) {
				mobiTripContext.getSharedPreferences()
						.edit()
						.putLong("KEY_LAST_DATA_MOVE_NOTIFICATION", System.currentTimeMillis())
						.commit();
			}
		});
	}
	
	/**
	 * true means the move is running: yes and no hide and only postpone remains. false restores
	 * yes and no and hides postpone.
	 */
	private void setButton(boolean inProgress){
		progressBar.setIndeterminate(!inProgress);
		noButton.setVisibility((inProgress)?
				View.GONE :View.VISIBLE);
		yesButton.setVisibility((inProgress)?
				View.GONE : View.VISIBLE);
		postpondButton.setVisibility((!inProgress)?
				View.GONE :View.VISIBLE);
	}
	
	
	/**
	 * veryOld only chooses the description text. Calling again while the dialog is shown refreshes
	 * the text without touching the buttons.
	 */
	synchronized public void show(boolean veryOld){
		StringBuilder builder = new StringBuilder();
		if(veryOld)
			builder.append(context.getString(R.string.data_move_description_very_old));
		else
			builder.append(context.getString(R.string.data_move_description_old));
		
		builder.append("\n\n");
		builder.append(context.getString(R.string.data_location_move_copy_close_notification));
		description.setText(builder.toString());
		
		// The buttons are reset only when the dialog is actually being opened, so a running move
		// keeps its postpone button.
		if(dialog.isShowing() == false){
			setButton(false);
			dialog.show();
		}
	}
	
	AsyncTask<Void, Integer, Void> mover = new AsyncTask<Void, Integer, Void>() {
		// Codes sent as the first progress value to choose the kind of update; the values after
		// them are max and current count.
		final int ANALYZE = -3;
		final int SUB_ANALYZE = -4;
		final int PROGRESS = -5;
		
		@Override
		protected Void doInBackground(Void... params) {
			publishProgress(ANALYZE);
			
			int progress = 0;
			
			// Only modes with at least one place are stored, so files are copied only into modes
			// that list their id.
			Map<SimpleProgramMode, List<Integer>> idsToProgramModeMap = new HashMap<SimpleProgramMode, List<Integer>>();
			ProgramModesManager programModesManager = ProgramModesManager.getProgramModesManager(mobiTripContext, context);
			Set<DataPacketDef> packets = programModesManager.readPacketDefsFromDatabase();
			for(DataPacketDef def : packets){
				if(stop)
					break;
				
				SimpleProgramMode simpleProgramMode = SimpleProgramMode.getSimpleProgramMode(def);
				List<Integer> list = PlaceDAO.getAndOpen(mobiTripContext, simpleProgramMode, context).getAllPlacesId();
				if(list.size() > 0)
					idsToProgramModeMap.put(simpleProgramMode, list);
			}
			
			//Przetwarzaj obiekty zgodnie z ich kategorią
			File tgzDir = new  File(DirUtils.APPLICATION_POINTS_TXT_DIR );
			// Each list() may return null when a folder is missing or unreadable; every later loop
			// checks for that.
			String[] tgzFilesList = tgzDir.list();
			
			File dgzDir = new  File(DirUtils.APPLICATION_POINTS_AUDIO_DIR);
			String[] dgzFilesList = dgzDir.list();
			
			File privateIconsDir = new File(DirUtils.APPLICATIONS_PRIVATE_ICONS_DIR);
			String[] privateIconsList = privateIconsDir.list();
			
			File imagesDir = new File(DirUtils.APPLICATION_POINTS_IMAGES_DIR);
			String[] imagesList = imagesDir.list();
			
			File iconsDir = new File(DirUtils.APPLICATION_ICONS_DIR);
			String[] iconList = iconsDir.list();
			
			//Pliki multimedialne nie będą kopiowane - ponieważ nie wiadomo, w którym trybie się znajdują :(
			
			File modesDir = new File(DirUtils.APPLICATION_DATABASE_MODE_DIR);
			String[] modeList = modesDir.list();
			
			//oceń ilość operacji z plikami
			int max = (tgzFilesList!=null ? tgzFilesList.length *2:0) //zakładamy, że dla każdego pliku getTextFromFile i close będzie wykonywany
					+ (iconList!=null ? iconList.length:0)
					+ (dgzFilesList!=null ? dgzFilesList.length:0)
					+ (privateIconsList!=null ? privateIconsList.length:0)
					+ (imagesList!=null ? imagesList.length:0)
					+ (modeList!=null ? modeList.length:0); 
			
			publishProgress(PROGRESS, max, progress);
			
			
			//Prywatne ikony - małe i średnie nie są przenoszone
			if(privateIconsList != null)
				for(String fileName : privateIconsList){
					if(stop)
						break;
					
					File srcfile = new File(privateIconsDir, fileName);
					
					// Subdirectories inside the flat folder are removed rather than migrated, but
					// they do not advance progress.
					if(srcfile.isDirectory()){
						//wywal populy
						AppUtils.removeDirectory(srcfile, true);
					}else{
						// Files whose name holds no number are left in place but still advance
						// progress.
						Integer id = AppUtils.extractNumber(fileName);
						
						if(id != null){
							boolean keepFile = false;
							ImageType imageType;
							imageType = ImageType.getImageType(fileName);
							
							// Small and medium private icons get no copy and, with keepFile still
							// false, are deleted.
							if(imageType != ImageType.SMALL && imageType != ImageType.MEDIUM)
								for(SimpleProgramMode mode : idsToProgramModeMap.keySet()){
									if(stop)
										break;
									
									List<Integer> ids = idsToProgramModeMap.get(mode);
									
									if(ids.contains(id)){										
										File dir = new File(AppUtils.getProgramModePath(DirUtils.APPLICATIONS_PRIVATE_ICONS_DIR_LOCALED, mode));
										if(dir.exists() == false)
											dir.mkdirs();
										
										File target = new File(dir, fileName);
										// A failed copy into any single mode keeps the source. A
										// file whose id appears in two modes is copied into both.
										if(!AppUtils.copy(srcfile, target))
											keepFile = true;
									}
								}
							
							// Skipping the delete after stop keeps the source, because the mode
							// loop may have been cut short.
							if(!keepFile && !stop)
								srcfile.delete();
						}
						publishProgress(PROGRESS, max, ++progress);
					}
				}
			
			//Opcjonalnie można wyczyścić główny folder
			if(privateIconsDir != null){
				// Removes the old folder only once it is empty or can no longer be listed.
				if(privateIconsDir.list() == null || privateIconsDir.list().length == 0)
					AppUtils.removeDirectory(privateIconsDir, true);
			}
			
			
	//            "MODE/ID_N/PNG/*.igz" files
			if(imagesList != null)
				for(String fileName : imagesList){
					if(stop)
						break;
					
					File srcfile = new File(imagesDir, fileName);
					if(srcfile.isDirectory()){
						//wywal populy
						AppUtils.removeDirectory(srcfile, true);
					}else{
						Integer id = AppUtils.extractNumber(fileName);
						
						if(id != null){
							boolean keepFile = false;
							// Same copy-then-delete rule as for private icons, but every image
							// type is migrated.
							for(SimpleProgramMode mode : idsToProgramModeMap.keySet()){
								if(stop)
									break;
								
								List<Integer> ids = idsToProgramModeMap.get(mode);
								
								if(ids.contains(id)){
									File dir = new File(AppUtils.getProgramModePath(DirUtils.APPLICATION_POINTS_IMAGES_DIR_LOCALED, mode));
									if(dir.exists() == false)
										dir.mkdirs();
									
									File target = new File(dir, fileName);
									if(!AppUtils.copy(srcfile, target))
										keepFile = true;
								}
							}
							if(!keepFile && !stop)
								srcfile.delete();
						}
						
						publishProgress(PROGRESS, max, ++progress);
					}
				}
			
			//Opcjonalnie można wyczyścić główny folder
			if(imagesDir != null){
				if(imagesDir.list() == null || imagesDir.list().length == 0)
					AppUtils.removeDirectory(imagesDir, true);
			}
			
	//            "MODE/ID_N/AUDIO/*.dgz" files 
			if(dgzFilesList != null)
				for(String fileName : dgzFilesList){
					if(stop)
						break;
					
					File srcfile = new File(dgzDir, fileName);
					if(srcfile.isDirectory()){
						//wywal populy
						AppUtils.removeDirectory(srcfile, true);
					}else{
						Integer id = AppUtils.extractNumber(fileName);
						
						if(id != null){
							boolean keepFile = false;
							// Audio files follow the same rule, going into each owning mode's
							// audio folder.
							for(SimpleProgramMode mode : idsToProgramModeMap.keySet()){
								if(stop)
									break;
								
								List<Integer> ids = idsToProgramModeMap.get(mode);
								
								if(ids.contains(id)){
									File dir = new File(AppUtils.getProgramModePath(DirUtils.APPLICATION_POINTS_AUDIO_DIR_LOCALED, mode));
									if(dir.exists() == false)
										dir.mkdirs();
									
									File target = new File(dir, fileName);
									if(!AppUtils.copy(srcfile, target))
										keepFile = true;
								}
							}
							
							if(!keepFile && !stop)
								srcfile.delete();
						}
						publishProgress(PROGRESS, max, ++progress);
					}
				}
			
			//Opcjonalnie można wyczyścić główny folder
			if(imagesDir != null){
				if(dgzDir.list() == null || dgzDir.list().length == 0)
					AppUtils.removeDirectory(dgzDir, true);
			}
			
			//MODE/ID_N/TEXT/*.tgz
			//Pliki tekstowe są usuwane po przeniesieniu, więc aby nie niszczyć pamięci wykonaj je w kolejnych porcjach
			int maxsize = MAX_STORE_TEXT;
			boolean all = false;
			// Each pass re-lists the directory, reads text until the budget is passed, saves it
			// per mode and deletes what it queued, so later passes see fewer files. A break caused
			// by stop leaves all true and ends the loop.
			while(tgzFilesList != null && all == false){
				int size = 0;
				all = true;
				Map<SimpleProgramMode, Map<Integer, String>> inputMapOfMap = new HashMap<SimpleProgramMode, Map<Integer,String>>();
				Set<File> toRemove = new HashSet<File>();
				for(String fileName : tgzDir.list()){
					if(stop)
						break;
					
					// Example: once the files read so far total 262150 characters, the next name
					// triggers a break and another pass starts.
					if(size > maxsize){
						all = false; //Zostały pliki do sprawdzenia, jeśli teraz się zakończy to kolejny obrót je podczyta
						break;
					}
					
					File file = new File(tgzDir, fileName);
					if(file.isDirectory()){
						//wywal populy
						AppUtils.removeDirectory(file, true);
						publishProgress(PROGRESS, max, ++progress);
					}else{
						Integer id = AppUtils.extractNumber(fileName);
						if(id != null){
							for(SimpleProgramMode mode : idsToProgramModeMap.keySet()){
								if(stop)
									break;

								// A map is created for every mode checked, even when it ends up
								// empty; empty maps are skipped in the write step.
								Map<Integer, String> map = inputMapOfMap.get(mode);
								if(map == null){
									map = new HashMap<Integer, String>();
									inputMapOfMap.put(mode, map);
								}
								
								List<Integer> ids = idsToProgramModeMap.get(mode);
								// The file is queued for deletion once any mode is checked,
								// whether or not that mode owns the id. Its text is kept only for
								// modes that own it.
								if(ids.contains(id)){
									//Zapamiętaj i zapisz, gdy się zkarmi PlaceDAO
									String st = AppUtils.getTextFromFile(file);
									if(st != null){
										size += st.length();
										map.put(id, st);
									}
									toRemove.add(file);
								}else{
									toRemove.add(file);
								}
							}
						}
						
						publishProgress(PROGRESS, max, ++progress);
					}
				}
				
				int subprogress =0;
				final int submax = inputMapOfMap.keySet().size();
				for(SimpleProgramMode mode : inputMapOfMap.keySet()){
					// Sub-progress counts modes written in this pass, not files.
					publishProgress(SUB_ANALYZE, submax, ++subprogress);
					if(stop)
						break;
					
					Map<Integer, String> inputMap = inputMapOfMap.get(mode);
					if(inputMap != null && inputMap.size() > 0){
						PlaceDAO dao = null;
						// The DAO is closed even if writing the texts throws.
						try{
							dao = PlaceDAO.getAndOpen(mobiTripContext, mode, context);
							dao.addOrUpdatePlaceText(inputMap);
						}finally{
							if(dao != null)
								dao.closeDb();
						}
					}
				}
				
				// Deleting happens only after the database writes, so an exception while writing
				// ends the task before these files are removed.
				for(File f : toRemove){
					if(stop)
						break;
					
					f.delete();
					publishProgress(PROGRESS, max, ++progress);
				}
			}
			
			//Opcjonalnie można wyczyścić główny folder
			if(tgzDir != null){
				if(tgzDir.list() == null || tgzDir.list().length == 0)
					AppUtils.removeDirectory(tgzDir, true);
			}
			
			//MODE/ID_N/MODE graphic
			if(modeList != null)
				for(String fileName : modeList){
					if(stop)
						break;
					
					boolean moved = false;
					
					File srcfile = new File(modesDir, fileName);
					
					// Only file names that decode to a mode are copied, and the source is deleted
					// only after a successful copy.
					SimpleProgramMode simpleProgramMode = SimpleProgramMode.decodeFromFileName(fileName);
					if(simpleProgramMode != null){
						File dir = new File(AppUtils.getProgramModePath(DirUtils.APPLICATION_POINTS_MODE_DIR_LOCATED, simpleProgramMode));
						if(dir.exists() == false)
							dir.mkdirs();
						
						File target = new File(dir, fileName);
						if(AppUtils.copy(srcfile, target))
							moved = true;
						
						if(moved)
							srcfile.delete();
					}
					
					publishProgress(PROGRESS, max, ++progress);
				}
			
			
			
			ProgramModesManager modesManager = ProgramModesManager.getProgramModesManager(mobiTripContext, context);
			
			//Ikony niektórych wycieczek mogą być trzymane w trybie
			//            "MODE/ID_N/*files*"
			if(modeList != null)
				for(String fileName : modeList){
					if(stop)
						break;
					
					boolean keepFile = false;
					File srcfile = new File(modesDir, fileName);
					
					//Jak moge skopiować plik do wycieczki bez wycieczki? - czytam progamy
					for(Program program : modesManager.getAllProgramsFromCache()){
						if(program.getImageSource().equals(fileName)){
							File dir = new File(AppUtils.getProgramPath(DirUtils.APPLICATION_POINTS_DIR_LOCATED, program.getId(), program.getLanguageId()));
							if(dir.exists() == false)
								dir.mkdirs();
							
							File target = new File(dir, fileName);
							if(!AppUtils.copy(srcfile, target))
								keepFile = true;
						}
					}

					if(!keepFile)
						srcfile.delete();
					
					publishProgress(PROGRESS, max, ++progress);
				}
			
			//Opcjonalnie można wyczyścić główny folder
			if(modesDir != null){
				if(modesDir.list() == null || modesDir.list().length == 0)
					AppUtils.removeDirectory(modesDir, true);
			}
			
			if(iconList != null){
				// The suffix to match is the image type postfix plus ".igz". Only small and medium
				// icons are deleted; every other icon stays, yet each one advances progress.
				String smalPostFix = ImageType.SMALL.getPostFix()+"."+"igz";
				String mediumPostFix = ImageType.MEDIUM.getPostFix()+"."+"igz";
				
				for(String iconName : iconList){
					if(iconName.endsWith(smalPostFix) ||
							iconName.endsWith(mediumPostFix))
							new File(iconsDir, iconName).delete();
					publishProgress(PROGRESS, max, ++progress);
				}
				
			}
			
			//WYWAL KATALOG MOVIES - bo nie wiadomo, czy pliki w nim trzymane nie należą do różnych trybów
			AppUtils.removeDirectory(new File(DirUtils.APPLICATION_POINTS_MOVIE_DIR), true);
			
			return null;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			// ANALYZE needs no further values and switches the bar to indeterminate. The other two
			// kinds are ignored unless max and current are both present.
			if(values.length >=1)
				if(values[0] == ANALYZE){
					progressBar.setVisibility(View.VISIBLE);
					progressBar.setIndeterminate(true);
					progressteTextView.setText(R.string.data_move_analyze);
				}else if(values[0] == SUB_ANALYZE && values.length > 2){
					progressBar.setVisibility(View.VISIBLE);
					progressBar.setMax(values[1]);
					progressBar.setProgress(values[2]);
					progressteTextView.setText(context.getString(R.string.data_move_analyze) +" "+
							AppUtils.getProgressString(values[2], values[1]));
				}else if(values[0] == PROGRESS && values.length > 2){
					progressBar.setIndeterminate(false);
					progressBar.setMax(values[1]);
					progressBar.setProgress(values[2]);
					progressteTextView.setText(AppUtils.getProgressString(values[2], values[1]));
				}
		}

		@Override
		protected void onPostExecute(Void result) {
			// The restart is requested before dismissing, and the dismiss listener still records
			// the time.
			mobiTripContext.fireAction(MobiTripContext.REQUEST_APP_RESTART);
			dialog.dismiss();
		}
		
		
	};

}
