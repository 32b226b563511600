/*
 * Installs a zipped offline map package. doIt renames the file with a "_loading" suffix and opens
 * it as a zip. It then checks that the zip has entries plus OpenStreetMap/cache.conf and
 * map_details.pdi, and parses the map definition. In interactive mode a dialog compares the
 * package version with the installed map and asks before going on; other install types start at
 * once. startAddition registers a ProgressStructure with the install progress dialog and launches
 * MapInstallTask, which waits on the shared lock, extracts the entries into the stored-map
 * directory and registers the map with ProgramModesManager. On completion the task reports the
 * result, renames, deletes or offers to delete the package, and asks the communicator for loading
 * status.
 */
package com.valralor.mobitrip.instaling;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;

import com.valralor.mobitrip.MTLog;
import com.valralor.mobitrip.R;
import com.valralor.mobitrip.commons.map.MapDef;
import com.valralor.mobitrip.commons.map.MapLocationDef;
import com.valralor.mobitrip.loading.DownloadedServiceCommunicator;
import com.valralor.mobitrip.loading.ProgressStructure;
import com.valralor.mobitrip.loading.XMLObjectReader;
import com.valralor.mobitrip.loading.wrappers.InstallType;
import com.valralor.mobitrip.loading.wrappers.MapDefWrapper;
import com.valralor.mobitrip.maps.MapsStructure;
import com.valralor.mobitrip.preferences.MobiTripContext;
import com.valralor.mobitrip.programs.Program;
import com.valralor.mobitrip.programs.ProgramModeType;
import com.valralor.mobitrip.programs.ProgramModesManager;
import com.valralor.mobitrip.programs.ProgramType;
import com.valralor.mobitrip.ui.UiUtils;
import com.valralor.mobitrip.utils.Action;
import com.valralor.mobitrip.utils.ActionDouble;
import com.valralor.mobitrip.utils.AppUtils;
import com.valralor.mobitrip.utils.DirUtils;
import com.valralor.mobitrip.utils.Language;
import com.valralor.mobitrip.utils.VersionComparator;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Implements InstallLockInterface to reach the shared static lock that MapInstallTask takes.
 */
public class InstallMapAction extends ActionDouble<File, InstallType> implements InstallLockInterface {

	/**
	 * Set through setCommunicator; onPostExecute calls it on every completion, so it must be set
	 * before an install finishes.
	 */
	private DownloadedServiceCommunicator communicator;

	private Context context;

	private MobiTripContext mobiTripContext;

	private InstallProgressDialog installProgressDialog;

	public InstallMapAction(InstallProgressDialog installProgressDialog, MobiTripContext mobiTripContext, Context context) {
		this.context = context;
		this.mobiTripContext = mobiTripContext;
		this.installProgressDialog = installProgressDialog;
	}

	public void setCommunicator(DownloadedServiceCommunicator communicator) {
		this.communicator = communicator;
	}

	@Override
	public synchronized void doIt(File sourceFile, final InstallType installType) {
		Thread.currentThread().setName(sourceFile.getName() + " - MapInstallAction");
		try {
			// The "_loading" suffix marks the package as in progress; every later step works on
			// this renamed file, and cleanLefts strips the suffix again when postponing.
			File loadingFile = new File(sourceFile.getParent(), sourceFile.getName() + "_loading");
			sourceFile.renameTo(loadingFile);
			final ZipFile zipFile = new ZipFile(loadingFile, ZipFile.OPEN_READ);

			final MapInputStructure structure = veryification(zipFile);
			// All three conditions must hold: a non-empty archive, the tile cache config entry and
			// the map details entry; otherwise the package is rejected in the else branch.
			if (structure.getFilesCount() != 0 && structure.isDataFile() && structure.isDetailFile()) {
				ZipEntry mapDefEntry = zipFile.getEntry("map_details.pdi");
				if (mapDefEntry == null) {
					UiUtils.showErrorMessage(R.string.mi_wrong_places_file_format, context);
					File remove = new File(zipFile.getName());
					// Non-interactive installs delete a rejected package silently; interactive
					// ones let the user decide.
					if (installType != InstallType.INSTALL_INTERACTIVE) {
						remove.delete();
					} else {
						UiUtils.showFileRemoveDialog(remove, "_loading", context);
					}
				} else {
					MapDef mpd = XMLObjectReader.getObject(MapDef.class, zipFile.getInputStream(mapDefEntry));
					// A null result means the details XML could not be read as a MapDef.
					if (mpd == null) {
						UiUtils.showErrorMessage(R.string.mi_wrong_places_file_format, context);
					} else {
						Drawable icon = null;
						ZipEntry iconEntry = null;
						// Icon lookup order: first the entry named by the definition inside the
						// zip, then an image file from Program.getImageFile for the place and
						// language, then the built-in map drawable.
						if (mpd.getIconFileName() != null) {
							iconEntry = zipFile.getEntry(mpd.getIconFileName());
						}
						if (iconEntry != null) {
							icon = Drawable.createFromStream(zipFile.getInputStream(iconEntry), mpd.getIconFileName());
						} else {
							icon = Drawable.createFromPath(Program.getImageFile(mpd.getPlaceId(), Language.getByStringId(mpd.getLngId()).getId(), mpd.getIconFileName()).getPath());
						}
						// A found icon is merged with the small map-mode badge; the fallback
						// drawable is used as is.
						if (icon == null) {
							icon = context.getResources().getDrawable(R.drawable.map);
						} else {
							icon = UiUtils.mergeTransitionDrawables(icon, context.getResources().getDrawable(R.drawable.modemapsmall));
						}

						final MapDefWrapper wrapper = new MapDefWrapper(mpd, icon, context);
						ProgramModesManager manager = ProgramModesManager.getProgramModesManager(mobiTripContext, context);
						if (installType == InstallType.INSTALL_INTERACTIVE) {
							AlertDialog.Builder builder = new AlertDialog.Builder(context);
							builder.setTitle(R.string.place_package_loading);
							// SAME and OLDER get a warning icon and a re-add or downgrade message;
							// any other state is treated as a new or newer map.
							VersionComparator.VersionCompareState compareState = manager.compareWithLocalMapVersion(mpd);
							if (compareState == VersionComparator.VersionCompareState.SAME) {
								builder.setMessage(R.string.map_readd_question);
								builder.setIcon(android.R.drawable.ic_dialog_alert);
							} else if (compareState == VersionComparator.VersionCompareState.OLDER) {
								builder.setMessage(R.string.map_lower_version);
								builder.setIcon(android.R.drawable.ic_dialog_alert);
							} else {
								builder.setMessage(R.string.map_add_question);
							}
							String description = mpd.getDescription() + "\n" + context.getString(R.string.version) + ": " + mpd.getVersion();
							// Passed empty, so the dialog view shows no configuration actions.
							ArrayList actionList = new ArrayList();

							builder.setView(UiUtils.getConfigurationActionView(icon, actionList, mpd.getMapName(), description, null, context));
							// Declining keeps the renamed package and asks the user whether to
							// remove it.
							builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									UiUtils.showFileRemoveDialog(new File(zipFile.getName()), "_loading", context);
								}
							});
							builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialogInterface, int which) {
									// Only the positive answer continues to startAddition, which
									// hands the work to the background task.
									dialogInterface.dismiss();
									startAddition(zipFile, wrapper, structure.getFilesCount(), installType);
								}
							});
							builder.show();
						} else {
							startAddition(zipFile, wrapper, structure.getFilesCount(), installType);
						}
					}
				}
			} else {
				MTLog.e(AppUtils.getTag(this), "Wrong file exception -  lack of one of the structure:" + structure.toString());
				UiUtils.showErrorMessage(R.string.mi_wrong_places_file_format, context);
				File remove = new File(zipFile.getName());
				if (installType != InstallType.INSTALL_INTERACTIVE) {
					remove.delete();
				} else {
					UiUtils.showFileRemoveDialog(remove, "_loading", context);
				}
			}
		} catch (Exception e) {
			// Any exception while opening or reading the package ends here; only non-interactive
			// installs delete sourceFile.
			MTLog.e(AppUtils.getTag(this), "Unexpected error", e);
			UiUtils.showErrorMessage(R.string.mi_error_during_place_processing, context);
			if (installType != InstallType.INSTALL_INTERACTIVE) {
				sourceFile.delete();
			}

		}
	}

	/**
	 * Compares canonical paths, so ".." segments and symbolic links are resolved before the prefix
	 * test. The trailing separator stops a sibling such as /maps2 from matching the base /maps.
	 * Example: with base /data/maps, the entry "../x" resolves to /data/x and fails the check.
	 */
	private static boolean isInsideDir(File baseDir, File target) throws IOException {
		String basePath = baseDir.getCanonicalPath();
		String targetPath = target.getCanonicalPath();
		String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
		return targetPath.startsWith(prefix);
	}

	/**
	 * Records the entry count and whether the two required entries exist; parsing is left to doIt.
	 */
	private MapInputStructure veryification(ZipFile zipFile) {
		MapInputStructure result = new MapInputStructure();
		result.setFilesCount(zipFile.size());
		result.setDataFile(zipFile.getEntry("OpenStreetMap/cache.conf") != null);
		result.setDetailFile(zipFile.getEntry("map_details.pdi") != null);
		return result;
	}

	private void startAddition(final ZipFile zipFile, final MapDefWrapper mapDefWrapper, int filesCount, InstallType installType) {
		// Offline tile packages get the OFF_LINE_MAP mode and a generic maps description; any
		// other program type gets MAP_AND_FAVORITE and the map's own name.
		ProgressStructure structure = new ProgressStructure(mapDefWrapper.getMapDef(), ProgramType.getProgramType(mapDefWrapper.getMapDef().getFilters()) == ProgramType.OFFLINE_MAP_TILES ? ProgramModeType.OFF_LINE_MAP.getId()
				: ProgramModeType.MAP_AND_FAVORITE.getId(), mapDefWrapper.getOrginalIcon(),
				ProgramType.getProgramType(mapDefWrapper.getMapDef().getFilters()) == ProgramType.OFFLINE_MAP_TILES ? context.getString(R.string.place_mode_maps_description) : mapDefWrapper.getMapDef().getMapName(),
				context);
		// Interactive installs keep the package so the user can decide about it; all other types
		// delete it afterwards unless the install was postponed.
		final MapInstallTask loading = new MapInstallTask(zipFile, mapDefWrapper, structure, installType != InstallType.INSTALL_INTERACTIVE, context);
		structure.setStatus(ProgressStructure.StructureStatus.WAITING_TO_INSTALL);
		// One progress step per zip entry, directories included, which matches the increment in
		// the extraction loop.
		structure.setMaxProgress(zipFile.size());
		// Postponing stops the task and marks the package to be renamed with "_postponed";
		// cancelling stops it and leaves cleanup to the usual delete or dialog path.
		structure.setPostpondAction(new Action() {
			public void doIt() {
				loading.breakLoading(true);
			}
		});
		structure.setCancelAction(new Action() {
			public void doIt() {
				loading.breakLoading(false);
			}
		});
		// The structure is added to the dialog before the task starts publishing updates for it.
		installProgressDialog.add(structure, installType);
		loading.execute();
	}

	/**
	 * Runs one package install in the background; the Boolean result is true on success, false on
	 * an error and null when stopped by postpone or cancel.
	 */
	private class MapInstallTask extends AsyncTask<Void, ProgressStructure, Boolean> {

		private Context context;
		private ProgressStructure progressStructure;
		private ZipFile inputPackage;
		private final MapDefWrapper mapDef;
		/**
		 * Volatile because breakLoading is called from the UI while the extraction loop polls the
		 * flag on the worker thread.
		 */
		private volatile boolean stopped = false;
		private boolean moveToLoading;
		/**
		 * True for non-interactive installs, which delete the package after any finish that was
		 * not postponed.
		 */
		private boolean removeInputPackage;

		public MapInstallTask(ZipFile inputPackage, MapDefWrapper mapDef, ProgressStructure progressStructure, boolean forceDelete, Context context) {
			this.context = context;
			this.progressStructure = progressStructure;
			this.inputPackage = inputPackage;
			this.mapDef = mapDef;
			this.removeInputPackage = forceDelete;
		}

		/**
		 * moveToLoading is written before the volatile stopped flag, so the worker sees it once it
		 * sees stopped. A stop takes effect only between entries, not in the middle of one
		 * extraction.
		 */
		public void breakLoading(boolean moveToLoading) {
			this.moveToLoading = moveToLoading;
			this.stopped = true;
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			progressStructure.setText(context.getString(R.string.place_package_in_queue));
			progressStructure.setStatus(ProgressStructure.StructureStatus.WAITING_TO_INSTALL);
			publishProgress(progressStructure);
			try {
				// Waits for the lock shared through InstallLockInterface, so only one package
				// extracts and registers at a time; until it gets the lock the item shows as
				// queued.
				lock.lockInterruptibly();
				progressStructure.setText(context.getString(R.string.place_package_file_analyze));
				progressStructure.setProgress(0L);
				publishProgress(progressStructure);
				File cacheDir = new File(DirUtils.APPLICATION_STORED_MAP_LOCATIONS);
				if (!cacheDir.exists()) {
					cacheDir.mkdirs();
				}
				MapsStructure.removeCacheFile();
				progressStructure.setText(context.getString(R.string.place_package_loading));
				progressStructure.setProgress(0L);
				publishProgress(progressStructure);
				Enumeration<? extends ZipEntry> entries = inputPackage.entries();
				// The stopped flag is checked before each entry; the loop otherwise ends when the
				// entries run out.
				while (entries.hasMoreElements() && !stopped) {
					ZipEntry ze = entries.nextElement();
					if (!ze.isDirectory()) {
						// Each entry name is joined under the map directory and checked, so names
						// that resolve outside the directory are logged and skipped instead of
						// written.
						File target = new File(DirUtils.APPLICATION_STORED_MAP_LOCATIONS + "/" + ze.getName());
						if (isInsideDir(cacheDir, target)) {
							AppUtils.extractTo(inputPackage, ze, target);
						} else {
							MTLog.e(AppUtils.getTag(this), "Skipping entry outside map directory: " + ze.getName());
						}
					}
					// Progress counts every entry, including directories and skipped ones, so it
					// reaches maxProgress after a full pass.
					progressStructure.setProgress(progressStructure.getProgress() + 1L);
					publishProgress(progressStructure);
				}

				if (!stopped) {
					progressStructure.setText(context.getString(R.string.map_loading_finish));
					publishProgress(progressStructure);
					ProgramModesManager manager = ProgramModesManager.getProgramModesManager(mobiTripContext, context);
					// Removing before adding turns a reinstall of the same map into a replacement.
					manager.removeMap(this.mapDef.getMapDef());
					manager.addMap(this.mapDef.getMapDef());
					// Location definitions are optional; each one present is added or updated.
					if (mapDef.getMapDef().getMapLocationDef() != null) {
						for (MapLocationDef def : mapDef.getMapDef().getMapLocationDef()) {
							manager.addOrUpdateLocationDefinition(def);
						}
					}
					progressStructure.setText(context.getString(R.string.map_package_report));
					publishProgress(progressStructure);
				}
				// A stop that arrives after the loop also yields null, so onPostExecute skips the
				// result report.
				if (stopped) {
					return null;
				}
				return true;
			} catch (InterruptedException e) {
				MTLog.e(AppUtils.getTag(this), "Error durnig installing", e);
				return false;
			} catch (Exception e) {
				MTLog.e(AppUtils.getTag(this), "Error durnig installing", e);
				return false;
			} finally {
				// Runs on every exit path: it releases the lock and deletes the copy of
				// map_details.pdi that extraction wrote into the map directory.
				lock.unlock();
				File detailsFile = new File(DirUtils.APPLICATION_STORED_MAP_LOCATIONS, "map_details.pdi");
				detailsFile.delete();
			}
		}

		@Override
		protected void onPostExecute(Boolean addResult) {
			// A null result (stopped) skips both the success handling and the error message, but
			// the package is still cleaned up below.
			if (addResult != null) {
				if (addResult) {
					// On success the server data cache is cleared and listeners get
					// NEW_MAP_INSTALLED before the install is reported to statistics.
					mobiTripContext.getServerDataStorage().clearCache();
					mobiTripContext.fireAction(MobiTripContext.NEW_MAP_INSTALLED);
					mobiTripContext.getStatisticsHelper().reportMapInstall(mapDef.getMapDef().getPlaceId());
					progressStructure.setText(context.getString(R.string.map_loading_finished));
				} else {
					UiUtils.showErrorMessage(R.string.mi_error_during_place_processing, context);
					progressStructure.setText(context.getString(R.string.mi_error_during_place_processing));
				}
				if (installProgressDialog != null) {
					installProgressDialog.updateProgress(progressStructure, ProgressStructure.StructureStatus.FINISHED);
				}
			}
			// inputPackage.getName() is the "_loading" path opened in doIt.
			File finisedFile = new File(inputPackage.getName());
			cleanLefts(finisedFile);
			communicator.requestLoadingStatus();
		}

		private void cleanLefts(File finisedFile) {
			if (moveToLoading) {
				// Example: "/x/map.zip_ready_loading" loses "_loading" to give "/x/map.zip_ready".
				// That ends with "_ready", so it is cut to "/x/map.zip", and the rename target
				// becomes "/x/map.zip_postponed".
				String newName = finisedFile.getAbsolutePath().substring(0, finisedFile.getAbsolutePath().lastIndexOf("_loading"));
				if (newName.endsWith("_ready")) {
					newName = finisedFile.getAbsolutePath().substring(0, finisedFile.getAbsolutePath().lastIndexOf("_ready"));
				}
				newName = newName + "_postponed";
				finisedFile.renameTo(new File(newName));
			} else if (removeInputPackage) {
				finisedFile.delete();
			} else {
				UiUtils.showFileRemoveDialog(finisedFile, "_loading", context);
			}
		}

		@Override
		protected void onProgressUpdate(ProgressStructure... values) {
			// Only the first value is used, and each update marks the item as INSTALLING.
			if (values.length > 0 && installProgressDialog != null) {
				installProgressDialog.updateProgress(values[0], ProgressStructure.StructureStatus.INSTALLING);
			}
		}

	};
}
