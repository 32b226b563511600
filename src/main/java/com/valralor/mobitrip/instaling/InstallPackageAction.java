/*
 * Installs or upgrades zipped content packages into the app's directories and databases. Both
 * paths rename the file with a "_loading" suffix, open it as a zip, cache which known entries it
 * holds, read details.pdi, and start a PackageInstallTask tied to a ProgressStructure shown in the
 * install dialog. The task waits for the shared lock, unpacks entries, then runs a fixed chain of
 * import steps. Each step is skipped once stopped is set or errorCode is nonzero, and removal
 * lists run last. onPostExecute reports the outcome, clears staged files, and handles the input
 * file according to the install type.
 */
package com.valralor.mobitrip.instaling;

import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.PowerManager.WakeLock;
import android.util.Pair;

import com.nutiteq.components.WgsPoint;
import com.valralor.mobitrip.MTLog;
import com.valralor.mobitrip.MobiTripActivity;
import com.valralor.mobitrip.R;
import com.valralor.mobitrip.commons.packet.DataPacketDef;
import com.valralor.mobitrip.commons.packet.DiffPacketDef;
import com.valralor.mobitrip.images.PictureDetail;
import com.valralor.mobitrip.loading.DownloadedServiceCommunicator;
import com.valralor.mobitrip.loading.JsonObjectReader;
import com.valralor.mobitrip.loading.ProgressStructure;
import com.valralor.mobitrip.loading.ProgressStructure.StructureStatus;
import com.valralor.mobitrip.loading.XMLObjectReader;
import com.valralor.mobitrip.loading.wrappers.DataPacketDefWrapper;
import com.valralor.mobitrip.loading.wrappers.InstallType;
import com.valralor.mobitrip.maps.MapUtils;
import com.valralor.mobitrip.maps.MapsStructure;
import com.valralor.mobitrip.places.GroupType;
import com.valralor.mobitrip.places.GroupTypeManager;
import com.valralor.mobitrip.places.MTPlace;
import com.valralor.mobitrip.places.PlaceDAO;
import com.valralor.mobitrip.places.PlaceType;
import com.valralor.mobitrip.preferences.MobiTripContext;
import com.valralor.mobitrip.programs.MapType;
import com.valralor.mobitrip.programs.Program;
import com.valralor.mobitrip.programs.ProgramMode;
import com.valralor.mobitrip.programs.ProgramModeType;
import com.valralor.mobitrip.programs.ProgramModeType.IconSize;
import com.valralor.mobitrip.programs.ProgramModesManager;
import com.valralor.mobitrip.programs.ProgramModesManager.SQLCommandResult;
import com.valralor.mobitrip.programs.ProgramType;
import com.valralor.mobitrip.programs.SimpleProgramMode;
import com.valralor.mobitrip.routes.MTRoute;
import com.valralor.mobitrip.routes.MTRouteManager;
import com.valralor.mobitrip.routes.MTRouteType;
import com.valralor.mobitrip.routes.MTRouteWayPoint;
import com.valralor.mobitrip.tags.InformationTag;
import com.valralor.mobitrip.ui.UiUtils;
import com.valralor.mobitrip.utils.Action;
import com.valralor.mobitrip.utils.ActionDouble;
import com.valralor.mobitrip.utils.AppUtils;
import com.valralor.mobitrip.utils.DirUtils;
import com.valralor.mobitrip.utils.Language;
import com.valralor.mobitrip.utils.VersionComparator.VersionCompareState;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Scanner;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Entry point called through ActionDouble.doIt with the package file and how to install it. The
 * UI-facing preparation happens in the calling thread, while the heavy work runs in the
 * PackageInstallTask inner class, which shares this instance's context, dialog and communicator.
 */
public class InstallPackageAction extends ActionDouble<File, InstallType> implements InstallLockInterface {

	/**
	 * Must be set through setCommunicator before any task finishes, because onPostExecute calls
	 * requestLoadingStatus on it without a null check.
	 */
	private DownloadedServiceCommunicator communicator;

	/**
	 * Text maps in unzipContent are flushed when their size exceeds this value, so each database
	 * write carries 41 entries, and the remainder is written after the loop.
	 */
	private static int TEXT_INSERT_BULK_LOAD_SIZE = 40;
	/**
	 * Places are flushed when the batch reaches this size (>=), so each write carries exactly 40
	 * places except the final remainder.
	 */
	private static int PLACE_INSERT_BULK_LOAD_SIZE = 40;
	/**
	 * Routes are flushed once the map holds more than this many, so each mid-file write carries 11
	 * routes.
	 */
	private static int ROUDE_INSERT_BULK_LOAD_SIZE = 10;
	private InstallProgressDialog installProgressDialog;
	private Context context;
	private MobiTripContext mobiTripContext;
	/**
	 * Staging directory for control files pulled out of a package. Each staged name is the entry
	 * name plus the package's combined id, so packages unpacked side by side do not collide, and
	 * removeTemporaryFiles can find them by that suffix.
	 */
	private static File MAIN_UNPACKAGE_DIR = new File(DirUtils.APPLICATION_POINTS_DIR);
	/**
	 * Static cache of verification results shared by every instance, keyed by getFileKey. Entries
	 * are dropped in removeTemporaryFiles on the delete and ask-to-delete paths, but are kept when
	 * the package is postponed.
	 */
	private static Map<String, PackageInputStructure> veryficationResults = new HashMap<String, PackageInputStructure>();

	public InstallPackageAction(InstallProgressDialog installProgressDialog, MobiTripContext mobiTripContex, Context context) {
		this.context = context;
		this.mobiTripContext = mobiTripContex;
		this.installProgressDialog = installProgressDialog;
	}

	/**
	 * Synchronized, so two calls on one instance cannot interleave the rename, verify and dialog
	 * setup. The real installation runs later on the AsyncTask, after this lock is released.
	 * Install types outside the three listed cases fall through the switch and do nothing.
	 */
	@Override
	public synchronized void doIt(File file, InstallType installType) {
		switch (installType) {
		case INSTALL_INTERACTIVE:
		case INTALL_SILENT:
			install(file, installType);
			break;
		case UPGRADE_SILENT:
			upgrade(file, installType);
			break;
		}
	}

	public void setCommunicator(DownloadedServiceCommunicator communicator) {
		this.communicator = communicator;
	}

	/**
	 * Validates the package and either asks the user to confirm (interactive) or starts the task
	 * straight away (silent). A bad structure or an unreadable details.pdi shows a format error.
	 * It then deletes the file when silent, or offers to remove it when interactive. Any
	 * exception, including one from opening the zip, shows the generic processing error. In that
	 * case the file keeps its "_loading" name. The zip is handed open to the task, which reads it
	 * later.
	 */
	private void install(File file, InstallType installType) {
		try {
			boolean silent = (installType == InstallType.INTALL_SILENT);
			MTLog.d(AppUtils.getTag(this), "file to load  " + file.getAbsolutePath());
			// The "_loading" suffix marks the file as in progress, and later code depends on it.
			// removeTemporaryFiles strips it to build the "_postponed" name, and
			// showFileRemoveDialog is given it. If the rename fails, newFile does not exist and
			// the ZipFile constructor throws into the generic error handler.
			File newFile = new File(file.getParent(), file.getName() + "_loading");
			file.renameTo(newFile);
			ZipFile zipFile = new ZipFile(newFile, ZipFile.OPEN_READ);
			// The key is taken from the renamed file, so it matches the key removeTemporaryFiles
			// computes from the zip's name.
			PackageInputStructure packageInputStructure = verifyInputFile(getFileKey(newFile), zipFile);
			if (!packageInputStructure.isCorrect()) {
				String errorMessage = "Wrong file exception -  lack of one of the structure:"
						+ packageInputStructure.toString();
				MTLog.e(AppUtils.getTag(this), errorMessage);
				UiUtils.showErrorMessage(R.string.mi_wrong_places_file_format, context);
				File del = new File(zipFile.getName());
				if (silent) {
					del.delete();
				} else {
					UiUtils.showFileRemoveDialog(del, "_loading", context);
				}
			} else {
				// A custom icon is looked up only for the interactive dialog. It comes from the
				// icon named inside the optional type.pmdt JSON, and it replaces the wrapper's
				// small icons in the confirmation view.
				Drawable specialIcon = null;
				if (!silent) {
					ZipEntry typeEntry = zipFile.getEntry("type.pmdt");
					if (typeEntry != null) {
						ProgramModeType programModeType = JsonObjectReader.getObject(ProgramModeType.class,
								zipFile.getInputStream(typeEntry), context);
						if (programModeType.getIconFileSource() != null) {
							ZipEntry iconEntry = zipFile.getEntry(programModeType.getIconFileSource());
							if (iconEntry != null) {
								specialIcon = Drawable.createFromStream(zipFile.getInputStream(iconEntry),
										programModeType.getIconFileSource());
								if (specialIcon != null) {
									// Scaled to the small icon height, picking the big-screen size
									// when UiUtils reports an extra-large display.
									specialIcon = UiUtils.getScaleDrawableByHeight(specialIcon,
											UiUtils.isXLarge() ? IconSize.SMALL_BIG_SCREEN.getSize() : IconSize.SMALL_SMALL_SCREEN
													.getSize());
								}
							}
						}
					}
				}

				ZipEntry detailEntry = zipFile.getEntry("details.pdi");
				// A null result is treated the same as a failed structure check: error message,
				// then delete or offer removal depending on silent.
				DataPacketDef dataPacketDefcpy = XMLObjectReader.getObject(DataPacketDef.class,
						zipFile.getInputStream(detailEntry));
				if (dataPacketDefcpy == null) {
					MTLog.e(AppUtils.getTag(this), "Wrong file exception -  lack of one of the structure:"
							+ packageInputStructure.toString());
					UiUtils.showErrorMessage(R.string.mi_wrong_places_file_format, context);
					File del = new File(zipFile.getName());
					if (silent) {
						del.delete();
					} else {
						UiUtils.showFileRemoveDialog(del, "_loading", context);
					}
				} else {
					if (!silent) {

						// The wrapper is built here only to supply the dialog's icons and title.
						// The yes button passes this same wrapper to the task.
						DataPacketDefWrapper wr = toDataPacketDefWrapper(dataPacketDefcpy, zipFile);
						ProgramModesManager manager = ProgramModesManager.getProgramModesManager(mobiTripContext, context);
						Builder builder = new AlertDialog.Builder(context);
						builder.setTitle(R.string.place_package_loading);
						// SAME asks about reinstalling and OLDER warns about a lower version, both
						// with an alert icon. Any other state gets the plain add question.
						VersionCompareState comparison = manager.compareWithLocalPackageVersion(dataPacketDefcpy);
						if (comparison == VersionCompareState.SAME) {
							builder.setMessage(R.string.package_readd_question);
							builder.setIcon(android.R.drawable.ic_dialog_alert);
						} else if (comparison == VersionCompareState.OLDER) {
							builder.setMessage(R.string.package_lower_version);
							builder.setIcon(android.R.drawable.ic_dialog_alert);
						} else {
							builder.setMessage(R.string.package_add_question);
						}
						String des = dataPacketDefcpy.getDescription() + "\n" + context.getString(R.string.version) + ": "
								+ dataPacketDefcpy.getVersion();
						// Not cancelable, so the dialog ends only through yes (install) or no
						// (offer to remove the "_loading" file). Back or an outside tap cannot
						// leave it undecided.
						builder.setCancelable(false);
						builder.setView(UiUtils.getConfigurationActionView(wr.getUnchangedMainIcon(),
								(specialIcon == null) ? wr.getSmallIcons() : Arrays.asList(specialIcon), dataPacketDefcpy
										.getPacketName(), des, null, context));
						// Captured by the anonymous button listeners below.
						final ZipFile zipFile1 = zipFile;
						final PackageInputStructure packageInputStructure1 = packageInputStructure;
						final DataPacketDefWrapper wr1 = wr;
						builder.setNegativeButton(R.string.no, new OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {

								// Declining does not install. The renamed file is offered for
								// deletion and is otherwise left under its "_loading" name.
								UiUtils.showFileRemoveDialog(new File(zipFile1.getName()), "_loading", context);
							}

						});
						builder.setPositiveButton(R.string.yes, new OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface, int arg1) {
								dialogInterface.dismiss();
								// The place and route database flags come from the earlier entry
								// check. They decide whether the task swaps in prebuilt databases
								// instead of importing line files.
								startInstallTask(zipFile1, wr1, installType, packageInputStructure1.isPlaceDatabase(),
										packageInputStructure1.isRouteDatabase());

							}
						});
						builder.show();

					} else {
						// Silent installs skip every dialog and build the wrapper directly from
						// the parsed details.
						startInstallTask(zipFile, toDataPacketDefWrapper(dataPacketDefcpy, zipFile), installType,
								packageInputStructure.isPlaceDatabase(), packageInputStructure.isRouteDatabase());
					}
				}
			}
		} catch (Exception e) {
			MTLog.e(AppUtils.getTag(this), "Unexpected error, file:" + file.getName(), e);
			UiUtils.showErrorMessage(R.string.mi_error_during_place_processing, context);
		}
	}

	/**
	 * Resolves the package icon in a fixed order. First the icon already installed for this place
	 * and language, then the entry of that name inside the zip, then a path load of the installed
	 * file, and finally the built-in downloadbig drawable. The returned wrapper therefore never
	 * carries a null icon.
	 */
	private DataPacketDefWrapper toDataPacketDefWrapper(DataPacketDef dataPacketDefcpy, ZipFile zipFile) throws IOException {
		Drawable icon = null;
		File iconFilePath = Program.getImageFile(dataPacketDefcpy.getPlaceId(), Language.getByStringId(
				dataPacketDefcpy.getLngId()).getId(), dataPacketDefcpy.getIconFileName());
		icon = UiUtils.getDrawableFromFile(iconFilePath, true);
		if (icon == null) {
			ZipEntry log = zipFile.getEntry(dataPacketDefcpy.getIconFileName());
			if (log != null) {
				icon = Drawable.createFromStream(zipFile.getInputStream(log), dataPacketDefcpy.getIconFileName());
			} else {
				icon = Drawable.createFromPath(iconFilePath.getPath());
			}
			if (icon == null) {
				icon = context.getResources().getDrawable(R.drawable.downloadbig);
			}
		}
		DataPacketDefWrapper wr = new DataPacketDefWrapper(dataPacketDefcpy, icon, null, context);
		return wr;
	}

	/**
	 * Counts the steps, builds the ProgressStructure with a 64-pixel icon, and wires postpone and
	 * cancel to the task. It then starts the task and registers it with the dialog. The max
	 * progress is set before execute, so doInBackground can see a negative count and mark the
	 * install as failed.
	 */
	private void startInstallTask(ZipFile zipFile1, DataPacketDefWrapper dataPacketDefWrapper1, InstallType installType1,
			boolean placeDatabaseInFile, boolean routeDatabaseInFile) {
		// Returns -1 when counting fails. doInBackground turns a negative max into errorCode -1,
		// which skips every import step.
		final int max = getNumberOfSteps(zipFile1, dataPacketDefWrapper1);
		Drawable icon = UiUtils.getScaleDrawableByHeight(dataPacketDefWrapper1.getUnchangedMainIcon(), 64);
		ProgressStructure progressStructure = new ProgressStructure(dataPacketDefWrapper1.getDataPacketDef(),
				dataPacketDefWrapper1.getDataPacketDef().getPacketType(), icon, dataPacketDefWrapper1.getTitle(), context);

		
		final PackageInstallTask loading = new PackageInstallTask(zipFile1, dataPacketDefWrapper1, installType1,
				installProgressDialog, progressStructure, placeDatabaseInFile,routeDatabaseInFile, context);
		
		progressStructure.setMaxProgress(max);
		progressStructure.setStatus(ProgressStructure.StructureStatus.WAITING_TO_INSTALL);
		// Postpone passes true, so removeTemporaryFiles renames the package to "_postponed" for a
		// later retry. Cancel passes false, so the package is deleted or offered for removal.
		progressStructure.setPostpondAction(new Action() {
			
			@Override
			public void doIt() {
				loading.breakLoading(true);
			}
		});
		progressStructure.setCancelAction(new Action() {
			
			@Override
			public void doIt() {
				loading.breakLoading(false);
			}
		});
		loading.execute();
		installProgressDialog.add(progressStructure, installType1);
	}

	/**
	 * Uses the packet's elementsCount when it is set and not -1. Otherwise it pre-extracts the
	 * three required line files and the optional polygons file into the staging directory, then
	 * sums four things: the zip's entry count, the count field in each header, and the polygon
	 * line count. Example: 120 entries, headers "1;500", "1;8" and "1;30", and a 200-line polygons
	 * file give 120+500+8+30+200 = 858. Any exception yields -1.
	 */
	private int getNumberOfSteps(ZipFile zipFile, DataPacketDefWrapper dataPacketDefWrapper1) {
		int count = -1;
		if (dataPacketDefWrapper1.getDataPacketDef().getElementsCount() != null
				&& dataPacketDefWrapper1.getDataPacketDef().getElementsCount() != -1) {
			count = dataPacketDefWrapper1.getDataPacketDef().getElementsCount();
		} else {
			Scanner scanner = null;
			LineNumberReader lnr = null;
			try {
				File placesDetailsFile = new File(MAIN_UNPACKAGE_DIR, "data.pdi" + dataPacketDefWrapper1.getCombinedId());
				File groupDetailsFile = new File(MAIN_UNPACKAGE_DIR, "groups.pdi" + dataPacketDefWrapper1.getCombinedId());
				File iconDetailsFile = new File(MAIN_UNPACKAGE_DIR, "places.pdi" + dataPacketDefWrapper1.getCombinedId());
				File polygonsDetailsFile = new File(MAIN_UNPACKAGE_DIR, "polygons.pdi" + dataPacketDefWrapper1.getCombinedId());

				ZipEntry placesDetailsEntry = zipFile.getEntry("data.pdi");
				ZipEntry groupDetailsEntry = zipFile.getEntry("groups.pdi");
				ZipEntry iconDetailsEntry = zipFile.getEntry("places.pdi");
				ZipEntry polygonsDetailsEntry = zipFile.getEntry("polygons.pdi");
				// A failed extraction is only logged. The Scanner below then fails to open the
				// missing file, and the catch returns -1.
				if (!AppUtils.extractTo(zipFile, placesDetailsEntry, placesDetailsFile)) {
					MTLog.e(AppUtils.getTag(this), "File unzipp failed");
				}
				if (!AppUtils.extractTo(zipFile, groupDetailsEntry, groupDetailsFile)) {
					MTLog.e(AppUtils.getTag(this), "File unzipp failed");
				}
				if (!AppUtils.extractTo(zipFile, iconDetailsEntry, iconDetailsFile)) {
					MTLog.e(AppUtils.getTag(this), "File unzipp failed");
				}
				if (polygonsDetailsEntry != null) {
					if (!AppUtils.extractTo(zipFile, polygonsDetailsEntry, polygonsDetailsFile)) {
						MTLog.e(AppUtils.getTag(this), "File unzipp failed");
					}
				}
				// One step per zip entry, matching unzipContent, which advances progress once for
				// every entry, including directories and unmapped ones.
				count = zipFile.size();

				scanner = new Scanner(new FileInputStream(placesDetailsFile));
				String firstLine = scanner.nextLine();
				// The header must look like "x;count". A header without ';' throws
				// ArrayIndexOutOfBounds, and a non-numeric count throws NumberFormatException;
				// both land in the catch and give -1.
				count += Integer.valueOf(firstLine.split(";")[1]);
				scanner.close();

				scanner = new Scanner(new FileInputStream(groupDetailsFile));
				firstLine = scanner.nextLine();
				count += Integer.valueOf(firstLine.split(";")[1]);
				scanner.close();

				scanner = new Scanner(new FileInputStream(iconDetailsFile));
				firstLine = scanner.nextLine();
				count += Integer.valueOf(firstLine.split(";")[1]);
				scanner.close();

				// The file exists only if polygons.pdi was in the zip and extracted above.
				if (polygonsDetailsFile.exists()) {
					lnr = new LineNumberReader(new FileReader(polygonsDetailsFile));
					// read through the file so the line number holds the line count
					lnr.skip(Long.MAX_VALUE);
					// After the skip, the line number equals the number of line terminators read.
					// So "a\nb\n" counts 2, while "a\nb" without a final newline counts 1.
					count += lnr.getLineNumber();

					lnr.close();
				}

			} catch (Exception e) {
				MTLog.e(AppUtils.getTag(this), "Pre unzip failed");
				count = -1;
			} finally {
				// Both resources are closed again here because an exception may leave one open.
				// Closing an already closed Scanner or reader is harmless.
				if (scanner != null) {
					scanner.close();
				}
				if (lnr != null) {
					try {
						lnr.close();
					} catch (IOException e) {
						MTLog.e(AppUtils.getTag(this), "File close failed", e);
					}
				}
			}
		}
		return count;
	}

	/**
	 * Silent upgrade from a delta package. After the same rename and structure check, it reads
	 * delta.pdi and compares its target version with the installed package for that place,
	 * language and type. It continues only on NEWER, and then reads details.pdi. Every failure
	 * before the task starts is logged and deletes the renamed file, without showing any UI.
	 */
	private void upgrade(File file, InstallType installType) {
		File newFile = new File(file.getParent(), file.getName() + "_loading");
		file.renameTo(newFile);
		ZipFile zipFile = null;
		DataPacketDef dataPacketDef;
		PackageInputStructure packageInputStructure;
		try {
			zipFile = new ZipFile(newFile, ZipFile.OPEN_READ);
			packageInputStructure = verifyInputFile(getFileKey(newFile), zipFile);
			if (!packageInputStructure.isCorrect()) {
				MTLog.e(AppUtils.getTag(this), "Wrong file exception -  lack of one of the structure:"
						+ packageInputStructure.toString());
				newFile.delete();
				return;
			} else {
				DiffPacketDef diffPacketDef = null;
				ZipEntry diffEntry = zipFile.getEntry("delta.pdi");
				diffPacketDef = XMLObjectReader
						.getObject(DiffPacketDef.class, zipFile.getInputStream(diffEntry));
				ProgramModesManager manager = ProgramModesManager.getProgramModesManager(mobiTripContext, context);
				// The place id is lowercased for this lookup, and the language string is mapped to
				// its numeric id.
				VersionCompareState versionState = manager.compareWithLocalPackageVersion(diffPacketDef.getPlaceId().toLowerCase(),
						Language.getByStringId(diffPacketDef.getLngId()).getId(), diffPacketDef.getPacketType(),
						diffPacketDef.getToVersion());
				// Only NEWER proceeds. Any other comparison result means there is nothing to
				// upgrade, so the file is dropped.
				if (versionState == VersionCompareState.NEWER) {

					ZipEntry detailEntry = zipFile.getEntry("details.pdi");
					dataPacketDef = XMLObjectReader.getObject(DataPacketDef.class, zipFile.getInputStream(detailEntry));
				} else {

					MTLog.e(AppUtils.getTag(this), "I do not have such package to upgrade: " + diffPacketDef);
					newFile.delete();
					return;
				}
			}
		} catch (Exception e) {
			MTLog.e(AppUtils.getTag(this), "DataPacketDef reading failed", e);
			newFile.delete();
			return;
		}

		// dataPacketDef is definitely assigned here, because every other path through the try
		// returned.
		String iconString = dataPacketDef.getIconFileName();
		Drawable icon = null;
		ZipEntry iconEntry = zipFile.getEntry(iconString);
		// A stream error is only logged. The icon stays null and falls back to downloadbig below.
		if (iconEntry != null) {
			try {
				icon = Drawable.createFromStream(zipFile.getInputStream(iconEntry), dataPacketDef.getIconFileName());
			} catch (IOException e) {
				MTLog.e(AppUtils.getTag(this), "Icon file not found");
			}
		} else {
			icon = Drawable.createFromPath(Program.getImageFile(dataPacketDef.getPlaceId(),
					Language.getByStringId(dataPacketDef.getLngId()).getId(), dataPacketDef.getIconFileName()).getPath());
		}
		if (icon == null) {
			icon = context.getResources().getDrawable(R.drawable.downloadbig);
		}

		// The wrapper keeps the unscaled icon. Only the progress row gets the 64-pixel copy.
		DataPacketDefWrapper dataPacketDefWrapper = new DataPacketDefWrapper(dataPacketDef, icon, null, context);
		icon = UiUtils.getScaleDrawableByHeight(icon, 64);
		final ProgressStructure progressStructure = new ProgressStructure(dataPacketDefWrapper.getDataPacketDef(),
				dataPacketDefWrapper.getDataPacketDef().getPacketType(), icon, dataPacketDefWrapper.getTitle(), context);
		final PackageInstallTask loading = new PackageInstallTask(zipFile, dataPacketDefWrapper, installType,
				installProgressDialog, progressStructure, packageInputStructure.isPlaceDatabase(), packageInputStructure.isRouteDatabase(), context);
		// The max progress is set after the task is built but before execute, so the worker sees
		// it. Unlike startInstallTask, the row is added to the dialog before the task starts.
		progressStructure.setMaxProgress(getNumberOfSteps(zipFile, dataPacketDefWrapper));
		progressStructure.setStatus(ProgressStructure.StructureStatus.WAITING_TO_INSTALL);
		progressStructure.setPostpondAction(new Action() {
			
			@Override
			public void doIt() {
				loading.breakLoading(true);
			}
		});
		progressStructure.setCancelAction(new Action() {
			
			@Override
			public void doIt() {
				loading.breakLoading(false);
			}
		});
		installProgressDialog.add(progressStructure, installType);
		loading.execute();
	}

	/**
	 * Key is the name up to its last dot plus the modification time. For example,
	 * "trip.zip_loading" with lastModified 12345 gives "trip12345". A name with no dot makes
	 * lastIndexOf return -1, and substring throws.
	 */
	private String getFileKey(File file) {
		return file.getName().substring(0, file.getName().lastIndexOf(".")) + file.lastModified();
	}

	/**
	 * Returns the cached result for the key when there is one. Otherwise it records which
	 * well-known entries the zip contains and caches that. data.mgd and routes.mgd mark prebuilt
	 * databases that replace the local ones instead of being imported line by line.
	 */
	private PackageInputStructure verifyInputFile(String fileKey, ZipFile zipFile) {

		PackageInputStructure structure = veryficationResults.get(fileKey);
		if (structure == null) {
			structure = new PackageInputStructure();
			structure.setDetailFile(zipFile.getEntry("details.pdi") != null);
			structure.setDataFile(zipFile.getEntry("data.pdi") != null);
			structure.setPlacesFile(zipFile.getEntry("places.pdi") != null);
			structure.setGroupFile(zipFile.getEntry("groups.pdi") != null);
			structure.setDeltaFile(zipFile.getEntry("delta.pdi") != null);
			structure.setPlaceDatabase(zipFile.getEntry("data.mgd") != null);
			structure.setRouteDatabase(zipFile.getEntry("routes.mgd") != null);

			veryficationResults.put(fileKey, structure);
		}
		return structure;
	}

	/**
	 * Runs one package installation off the UI thread. A null result means the task failed or was
	 * stopped, and a ReportStructure carries the counters and errorCode. Progress is pushed
	 * through publishProgress, or through the activity handler in
	 * incrementInstallProgressAndNotify.
	 */
	private class PackageInstallTask extends AsyncTask<Void, ProgressStructure, ReportStructure> {

		/**
		 * Kept open for unzipContent. Its path is also what removeTemporaryFiles renames or
		 * deletes.
		 */
		private final ZipFile inputPackage;
		private final DataPacketDefWrapper dataPacketDefWrapper;
		private ProgressStructure progressStructure;
		private InstallType installType;
		/**
		 * True for silent install and silent upgrade, where the input is deleted after finishing.
		 * Interactive installs ask the user instead.
		 */
		private boolean removeInputPackage;
		private Context context;
		/**
		 * Written by breakLoading. When true, removeTemporaryFiles renames the package to
		 * "_postponed" rather than deleting it.
		 */
		private boolean moveToLoading = false;
		private boolean isPlaceDatabaseInInputPackage;
		private boolean isRouteDatabaseInInputPackage;
		/**
		 * Volatile because it is set on the cancel thread and polled by the worker between steps
		 * and inside every read loop.
		 */
		private volatile boolean stopped = false;

		public PackageInstallTask(ZipFile inputPackage, DataPacketDefWrapper dataPacketDefWrapper,
				InstallType installType, InstallProgressDialog installProgressDialog,
				ProgressStructure progressStructure, boolean placeDatabaseInFile, boolean routeDatabaseInFile, Context context) {
			this.context = context;
			this.inputPackage = inputPackage;
			isPlaceDatabaseInInputPackage = placeDatabaseInFile;
			isRouteDatabaseInInputPackage = routeDatabaseInFile;
			this.installType = installType;
			this.dataPacketDefWrapper = dataPacketDefWrapper;
			this.removeInputPackage = (installType == InstallType.INTALL_SILENT || installType == InstallType.UPGRADE_SILENT);
			this.progressStructure = progressStructure;

		}

		/**
		 * Runs on its own thread so the UI caller does not block on file work. cancel(true)
		 * interrupts the worker, which ends a wait in lockInterruptibly. Once cancelled, AsyncTask
		 * skips onPostExecute, so the staged files and the input are cleaned up here instead.
		 */
		public void breakLoading(final boolean moveToLoading) {
			Thread th = new Thread("Cancel action") {
				public void run() {
					MTLog.d(AppUtils.getTag(this), "Break executed:" + inputPackage.getName());
					PackageInstallTask.this.moveToLoading = moveToLoading;
					stopped = true;
					PackageInstallTask.this.cancel(true);
					removeTemporaryFiles(new File(inputPackage.getName()), dataPacketDefWrapper);
				}
			};
			th.start();
		};

		@Override
		protected ReportStructure doInBackground(Void... params) {
			// Names the worker thread after the package, which makes log lines and thread dumps
			// identifiable.
			Thread.currentThread().setName(getClass().getSimpleName() + " - " + inputPackage.getName());
			ReportStructure reportStructure = null;
			progressStructure.setText(context.getString(R.string.place_package_in_queue));
			progressStructure.setStatus(ProgressStructure.StructureStatus.INSTALLING);
			publishProgress(progressStructure);
			MapsStructure.removeCacheFile();
			// If the package being installed is the active place mode, the app is first switched
			// silently to the map-and-favourites mode.
			if ((mobiTripContext.getActivePlaceMode() != null)
					&& dataPacketDefWrapper.getSimpleProgramMode().equals(mobiTripContext.getActivePlaceMode())) {
				mobiTripContext.fireAction(MobiTripContext.REQUEST_ACTIVE_PLACE_MODE_UPDATE_SILENTLY,
						ProgramMode.getMapAndFaviroteProgramMode(mobiTripContext, context));
			}
			int ret;

			PlaceDAO placeManager = null;
			MTRouteManager routeManager = null;
			// The wake lock keeps the device running through a long install. It is acquired inside
			// the try, and the finally block always releases it.
			WakeLock wl = AppUtils.getAppLoc(context);
			reportStructure = new ReportStructure(inputPackage.getName());
			boolean locked = false;
			try {
				wl.acquire();

				// all installations wait for the same shared lock
				MTLog.d(AppUtils.getTag(this), "Try lock:" + inputPackage.getName());
				// Waiting interruptibly lets a queued task be cancelled. The resulting
				// InterruptedException reaches the Throwable catch and returns null. locked
				// records whether the lock was actually taken, so the finally block unlocks only
				// then.
				lock.lockInterruptibly();
				locked = true;
				MTLog.d(AppUtils.getTag(this), "Lock taken:" + inputPackage.getName());
				progressStructure.setText(context.getString(R.string.place_package_file_analyze));
				publishProgress(progressStructure);
				if (!stopped) {
					progressStructure.setProgress(0);
					// A negative max means step counting failed. errorCode -1 skips every guarded
					// step and shows the generic error.
					if (progressStructure.getMaxProgress() < 0) {
						reportStructure.errorCode = -1;
					}
				}
				progressStructure.setText(context.getString(R.string.place_package_loading));
				publishProgress(progressStructure);
				ProgramModesManager programModesManager = ProgramModesManager.getProgramModesManager(mobiTripContext,
						context);
				// The route manager is opened unconditionally because unzipContent writes route
				// and waypoint texts through it.
				routeManager = MTRouteManager.getAndOpen(dataPacketDefWrapper.getSimpleProgramMode(),
						mobiTripContext, context);
				File directory = new File(AppUtils.getProgramPath(DirUtils.APPLICATION_POINTS_DIR_LOCATED,
						dataPacketDefWrapper.getDataPacketDef().getPlaceId(), Language.getByStringId(
								dataPacketDefWrapper.getDataPacketDef().getLngId()).getId()));
				// The program directory must exist before unzipping, since the package icon is
				// extracted into it.
				AppUtils.myMkDirs(directory);
				if ((!stopped) && (reportStructure.errorCode == 0)) {
					placeManager = PlaceDAO.getAndOpen(mobiTripContext,
							Program.getSimpleProgramMode(dataPacketDefWrapper.getDataPacketDef()), context);
					// A place DAO that cannot be opened is treated like a stop. All later steps
					// are skipped and the method returns null, which shows the generic error.
					if( placeManager == null) {
						stopped = true;
					}
				}
				if ((!stopped) && (reportStructure.errorCode == 0)) {
					// Unzipping must come first, because every later step reads the staged files
					// or database copies it writes.
					ret = unzipContent(inputPackage, reportStructure, placeManager, routeManager);
					if (ret < 0) {
						MTLog.e(AppUtils.getTag(this), "Error during installation: unzip");
						reportStructure.errorCode = ret;
					}
				}
				// With a prebuilt place database, place and group types come inside that database,
				// so the list imports are skipped.
				if (!isPlaceDatabaseInInputPackage) {
					if ((!stopped) && (reportStructure.errorCode == 0)) {
						ret = processPlacesIcon(placeManager, reportStructure, dataPacketDefWrapper);
						if (ret < 0) {
							MTLog.e(AppUtils.getTag(this), "Error during installation: icons");
							reportStructure.errorCode = ret;
						}
					}
					if ((!stopped) && (reportStructure.errorCode == 0)) {
						ret = processGroupsIcon(placeManager, reportStructure, dataPacketDefWrapper);
						if (ret < 0) {
							MTLog.e(AppUtils.getTag(this), "Error during installation: group icons");
							reportStructure.errorCode = ret;
						}
					}
				}
				if ((!stopped) && (reportStructure.errorCode == 0)) {
					ret = processProgramTypeDefinition(programModesManager, dataPacketDefWrapper);
					if (ret < 0) {
						MTLog.e(AppUtils.getTag(this), "Error during installation: program types");
						reportStructure.errorCode = ret;
					}
				}
				// The package's modes are added before its program is registered, so a main panel
				// reloaded meanwhile never lists the program without them.
				if ((!stopped) && (reportStructure.errorCode == 0)) {
					VersionCompareState state = programModesManager
							.compareWithLocalPackageVersion(dataPacketDefWrapper.getDataPacketDef());
					// A reinstall of the same version skips addPackage, so the package is not
					// registered a second time.
					if (state != VersionCompareState.SAME) {
						programModesManager.addPackage(dataPacketDefWrapper.getDataPacketDef());
					}
				}
				if ((!stopped) && (reportStructure.errorCode == 0)) {
					// Either swaps in the prebuilt place database or imports data.pdi. It also
					// saves the program record and its polygons.
					ret = processPlacesAndPolygons(programModesManager, placeManager, reportStructure,
							dataPacketDefWrapper, isPlaceDatabaseInInputPackage);
					if (ret < 0) {
						MTLog.e(AppUtils.getTag(this), "Error during installation: places and polygons");
						reportStructure.errorCode = ret;
					}
				}
				if ((!stopped) && (reportStructure.errorCode == 0)) {
					// Fails with -1 when the list cannot be read or the database write fails, and
					// that stops the remaining steps.
					ret = processPictureDescription(placeManager);
					if (ret < 0) {
						MTLog.e(AppUtils.getTag(this), "Error during installation: pictures");
						reportStructure.errorCode = ret;
					}
				}
				if ((!stopped) && (reportStructure.errorCode == 0)) {
					ret = processTags(programModesManager, dataPacketDefWrapper);
					if (ret < 0) {
						MTLog.e(AppUtils.getTag(this), "Error during installation: tags");
						reportStructure.errorCode = ret;
					}
				}

				if ((!stopped) && (reportStructure.errorCode == 0)) {
					// Route types are loaded before routes because processRouteBasedOnDataFiles
					// decodes route lines against the route type cache that this step reloads.
					ret = processRouteTypes(routeManager, dataPacketDefWrapper);
					if (ret < 0) {
						MTLog.e(AppUtils.getTag(this), "Error during installation: routes types");
						reportStructure.errorCode = ret;
					}
				}

				if ((!stopped) && (reportStructure.errorCode == 0)) {
					ret = processRoutes(routeManager, programModesManager, dataPacketDefWrapper,
							isRouteDatabaseInInputPackage);
					if (ret < 0) {
						MTLog.e(AppUtils.getTag(this), "Error during installation: routes");
						reportStructure.errorCode = ret;
					}
				}

				if ((!stopped) && (reportStructure.errorCode == 0)) {
					// Removals run after all additions. Their return values are ignored, so a
					// failed removal never sets errorCode.
					removePlaces(placeManager,dataPacketDefWrapper); 
				}
				if ((!stopped) && (reportStructure.errorCode == 0)) {
					removeGroups(placeManager,dataPacketDefWrapper); 
				}
				if ((!stopped) && (reportStructure.errorCode == 0)) {
					removePlaceTypes(placeManager,dataPacketDefWrapper); 
				}
				if ((!stopped) && (reportStructure.errorCode == 0)) {
					removeRoutes(routeManager,dataPacketDefWrapper); 
				}
				if ((!stopped) && (reportStructure.errorCode == 0)) {
					removeRouteTypes(routeManager,dataPacketDefWrapper); 
				}
			
				if ((!stopped) && (reportStructure.errorCode == 0)) {
					removeFiles(dataPacketDefWrapper); 
				}
				// Optimizing runs even after an error or a stop, as long as the manager was
				// opened.
				if (placeManager != null) {
					placeManager.optimizeDatabase();
				}
				if (routeManager != null) {
					routeManager.optimizeDatabase();
				}
				// The report text only goes to the log.
				MTLog.i(AppUtils.getTag(this), getInstalationStatusText(reportStructure, context));

			} catch (Throwable e) {
				MTLog.e(AppUtils.getTag(this), "Error durnig installing", e);
				return null;
			} finally {
				// Release order is wake lock, then the shared lock, then the database handles.
				wl.release();
				if (locked) {
					lock.unlock();
				}
				MTLog.d(AppUtils.getTag(this), "finish:" + inputPackage.getName());
				if (placeManager != null) {
					placeManager.closeDb();
				}
				if (routeManager != null) {
					routeManager.closeDb();
				}
			}
			
			// A stop wins over a filled report. The null result then shows the generic error if
			// onPostExecute runs at all.
			if( stopped) {
				return null;
			}
			return reportStructure;
		}

		
		/**
		 * Runs on the UI thread and forwards only the first published structure to the dialog.
		 */
		@Override
		protected void onProgressUpdate(ProgressStructure... values) {
			if (values.length > 0 && installProgressDialog != null) {
				installProgressDialog.updateProgress(values[0], StructureStatus.INSTALLING);
			}
		};

		/**
		 * errorCode can only be 0, -1 or -2 here. A null result or -1 shows the generic error, and
		 * -2 shows the format error. Success clears the server cache, announces new data, and
		 * records the install in statistics. The row text then shows the version for upgrades, or
		 * the processed place count for installs. That count stays -1 when places came as a
		 * prebuilt database.
		 */
		@Override
		protected void onPostExecute(ReportStructure result) {
			if ((result == null) || (result.errorCode == -1)) {
				UiUtils.showErrorMessage(R.string.mi_error_during_place_processing, context);
				progressStructure.setText(context.getString(R.string.mi_error_during_place_processing));
			} else if (result.errorCode == -2) {
				UiUtils.showErrorMessage(R.string.mi_wrong_places_file_format, context);
				progressStructure.setText(context.getString(R.string.mi_wrong_places_file_format));
			} else {
				mobiTripContext.getServerDataStorage().clearCache();
				mobiTripContext.fireAction(MobiTripContext.NEW_PACKED_DATA_LOADED);
				mobiTripContext.getStatisticsHelper().reportProgramInstall(
						SimpleProgramMode.getSimpleProgramMode(dataPacketDefWrapper.getDataPacketDef()));
				String title = null;
				if (installType == InstallType.UPGRADE_SILENT) {
					title = context.getString(R.string.place_package_upgrade_finished);
				} else {
					title = context.getString(R.string.place_package_loding_finished);
				}
				String message = null;
				if (installType == InstallType.UPGRADE_SILENT) {
					message = context.getString(R.string.place_package_upgrade_version) + " "
							+ dataPacketDefWrapper.getDataPacketDef().getVersion();
				} else {
					message = context.getString(R.string.place_package_number_report) + " " + result.processedPlaceNumber;
				}
				progressStructure.setText(title + "\n" + message);
			}

			if (installProgressDialog != null) {
				installProgressDialog.updateProgress(progressStructure, StructureStatus.FINISHED);
			}
			// Cleanup runs after the dialog update, whatever the outcome. The communicator is then
			// asked to refresh the loading status.
			removeTemporaryFiles(new File(inputPackage.getName()), dataPacketDefWrapper);
			communicator.requestLoadingStatus();
		}

		/**
		 * Reads the staged picturedescription.pdi into a list and stores it. The result is the
		 * list size on success, and -1 for a null list or a failed write.
		 */
		private int processPictureDescription(PlaceDAO placeDAO) {
			List<PictureDetail> list = InstallUtils.getPictureDetails(new File(MAIN_UNPACKAGE_DIR,
					"picturedescription.pdi" + dataPacketDefWrapper.getCombinedId()), 2);
			if (list != null) {
				if (placeDAO.addOrUpdatePictureDescriptions(list)) {
					return list.size();
				}
			}
			return -1;
		}

		/**
		 * Applies each *_remove.pdi list to its media directories. Names are deleted only inside
		 * the target directory. Passes with increment true advance progress once per name, so a
		 * name removed from both a global and a localized directory counts once.
		 */
		private void removeFiles(DataPacketDefWrapper dataPacketDefWrapper) {
			File audioDir = new File(DirUtils.APPLICATION_POINTS_AUDIO_DIR);
			File audioDirL = new File(AppUtils.getProgramModePath(DirUtils.APPLICATION_POINTS_AUDIO_DIR_LOCALED,
					dataPacketDefWrapper.getSimpleProgramMode()));
			File dgz_removeFile = new File(MAIN_UNPACKAGE_DIR,	"dgz_remove.pdi" + dataPacketDefWrapper.getCombinedId());
			// dgz names are removed from both the shared and the localized audio directory. Only
			// the localized pass counts progress.
			removeFileFromListInDir(dgz_removeFile, audioDir, false);
			removeFileFromListInDir(dgz_removeFile, audioDirL, true);
			
			File mvDirL = new File(DirUtils.APPLICATION_POINTS_MOVIE_DIR);
			File fgz_removeFile = new File(MAIN_UNPACKAGE_DIR, "fgz_remove.pdi" + dataPacketDefWrapper.getCombinedId());
			removeFileFromListInDir(fgz_removeFile, mvDirL, true);
			
			File imageDir = new File(DirUtils.APPLICATION_POINTS_IMAGES_DIR);
			File imageDirL = new File(AppUtils.getProgramModePath(DirUtils.APPLICATION_POINTS_IMAGES_DIR_LOCALED,
					dataPacketDefWrapper.getSimpleProgramMode()));
			File ogz_removeFile = new File(MAIN_UNPACKAGE_DIR,	"ogz_remove.pdi" + dataPacketDefWrapper.getCombinedId());
			removeFileFromListInDir(ogz_removeFile, imageDir, false);
			removeFileFromListInDir(ogz_removeFile, imageDirL, true);
			
			File txtDir = new File(DirUtils.APPLICATION_POINTS_TXT_DIR);
			File tgz_removeFile = new File(MAIN_UNPACKAGE_DIR,	"tgz_remove.pdi" + dataPacketDefWrapper.getCombinedId());
			removeFileFromListInDir(tgz_removeFile, txtDir, false);
			removeFileFromListInDir(tgz_removeFile, imageDirL, true);
			
			// dgzw names are resolved against the program-mode route audio path, and dgzr names
			// against the program route audio path below.
			audioDirL = new File(AppUtils.getProgramModePath(DirUtils.APPLICATION_AUDIO_DIR_ROUTE,
					dataPacketDefWrapper.getSimpleProgramMode()));
			dgz_removeFile = new File(MAIN_UNPACKAGE_DIR, "dgzw_remove.pdi" + dataPacketDefWrapper.getCombinedId());
			removeFileFromListInDir(dgz_removeFile, audioDirL, true);
			
			audioDirL = new File(AppUtils.getProgramPath(DirUtils.APPLICATION_AUDIO_DIR_ROUTE,
					dataPacketDefWrapper.getSimpleProgramMode()));
			dgz_removeFile = new File(MAIN_UNPACKAGE_DIR, "dgzr_remove.pdi" + dataPacketDefWrapper.getCombinedId());
			removeFileFromListInDir(dgz_removeFile, audioDirL, true);
			
			txtDir = new File(AppUtils.getProgramPath(DirUtils.APPLICATION_TXT_DIR_ROUTE,
					dataPacketDefWrapper.getSimpleProgramMode()));
			tgz_removeFile = new File(MAIN_UNPACKAGE_DIR, "tgzr_remove.pdi" + dataPacketDefWrapper.getCombinedId());
			removeFileFromListInDir(tgz_removeFile, txtDir, true);
			
			txtDir = new File(AppUtils.getProgramPath(DirUtils.APPLICATION_TXT_DIR_ROUTE,
					dataPacketDefWrapper.getSimpleProgramMode()));
			tgz_removeFile = new File(MAIN_UNPACKAGE_DIR, "tgzw_remove.pdi" + dataPacketDefWrapper.getCombinedId());
			removeFileFromListInDir(tgz_removeFile, txtDir, true);
			
			imageDirL = new File(AppUtils.getProgramPath(DirUtils.APPLICATION_IMAGES_DIR_ROUTE,
					dataPacketDefWrapper.getSimpleProgramMode()));
			ogz_removeFile = new File(MAIN_UNPACKAGE_DIR,"igzr_remove.pdi" + dataPacketDefWrapper.getCombinedId());
			removeFileFromListInDir(ogz_removeFile, imageDirL, true);
			imageDirL = new File(AppUtils.getProgramPath(DirUtils.APPLICATION_IMAGES_DIR_ROUTE,
					dataPacketDefWrapper.getSimpleProgramMode()));
			ogz_removeFile = new File(MAIN_UNPACKAGE_DIR,	"ogzr_remove.pdi" + dataPacketDefWrapper.getCombinedId());
			removeFileFromListInDir(ogz_removeFile, imageDirL, true);

			File iconDir = new File(DirUtils.APPLICATION_ICONS_DIR);
			File iconDir1 = new File(DirUtils.APPLICATIONS_PRIVATE_ICONS_DIR);
			File iconDirL = new File(AppUtils.getProgramPath(DirUtils.APPLICATIONS_PRIVATE_ICONS_DIR_LOCALED,
					dataPacketDefWrapper.getSimpleProgramMode()));
			File igz_removeFile = new File(MAIN_UNPACKAGE_DIR,	"igz_remove.pdi" + dataPacketDefWrapper.getCombinedId());
			// Icon names starting with "p" are private icons, removed from the shared private
			// directory and the localized one. Every other icon name is removed from the shared
			// icons directory. Each name advances progress once.
			for (String fn : InstallUtils.getFilesList(igz_removeFile, 0)) {
				if (fn.startsWith("p")) {
					File fd = new File(iconDir1, fn);
					if (isInsideDir(iconDir1, fd)) {
						fd.delete();
					}
					fd = new File(iconDirL, fn);
					if (isInsideDir(iconDirL, fd)) {
						fd.delete();
					}
				} else {
					File fd = new File(iconDir, fn);
					if (isInsideDir(iconDir, fd)) {
						fd.delete();
					}
				}
				incrementInstallProgressAndNotify();
			}
			
			File dbDirL = new File(DirUtils.APPLICATION_DATABASE_MODE_DIR);
			File png_removeFile = new File(MAIN_UNPACKAGE_DIR, "png_remove.pdi" + dataPacketDefWrapper.getCombinedId());
			removeFileFromListInDir(png_removeFile, dbDirL, true);
		}

		/**
		 * Deletes each listed name from dir. A name whose canonical path leaves dir, such as
		 * "../x", is logged and skipped. With increment set, progress advances for every name,
		 * whether it was deleted or skipped.
		 */
		private void removeFileFromListInDir(File listFile, File dir, boolean increment) {
			for (String fn : InstallUtils.getFilesList(listFile, 0)) {
				File fd = new File(dir, fn);
				if (isInsideDir(dir, fd)) {
					fd.delete();
				} else {
					MTLog.e(AppUtils.getTag(this), "File outside of directory skipped: " + fn);
				}
				if(increment) {
					incrementInstallProgressAndNotify();
				}
			}			
		}

		/**
		 * Compares canonical paths against the directory path with a trailing separator. So
		 * "/a/icons2/x" does not match base "/a/icons/", and "/a/icons/../x.png" resolves to
		 * "/a/x.png" and is rejected. The directory itself is not counted as inside it. An
		 * IOException returns false, so nothing is written or deleted.
		 */
		private boolean isInsideDir(File dir, File file) {
			try {
				String base = dir.getCanonicalPath();
				if (!base.endsWith(File.separator)) {
					base += File.separator;
				}
				return file.getCanonicalPath().startsWith(base);
			} catch (IOException e) {
				return false;
			}
		}

		/**
		 * Used by steps that do not call publishProgress themselves. The counter is bumped on the
		 * worker thread, and the dialog update is posted to the activity's handler.
		 */
		private void incrementInstallProgressAndNotify() {
			if (progressStructure != null) {
				progressStructure.setProgress(progressStructure.getProgress() + 1);
				if (installProgressDialog != null) {
					MobiTripActivity.getPropertyHandler().post(new Runnable() {

						@Override
						public void run() {
							installProgressDialog.updateProgress(progressStructure, StructureStatus.INSTALLING);
						}
					});
				}
			}

		}

		/**
		 * Removes the route ids listed in rdi_remove.pdi. It returns the list, or null when no
		 * list was read or the manager reports anything but SUCCESS.
		 */
		private List<Integer> removeRoutes(MTRouteManager routeManager, DataPacketDefWrapper dataPacketDefWrapper) {
			File file = new File(MAIN_UNPACKAGE_DIR, "rdi_remove.pdi" + dataPacketDefWrapper.getCombinedId());
			List<Integer> list = InstallUtils.getIds(file, 0);
			if (list != null) {
				if (routeManager.removeRouteById(list, progressStructure, installProgressDialog) != SQLCommandResult.SUCCESS){
					list = null;
				};
			}
			return list;
		}

		/**
		 * Same pattern for route type ids from routetypes_remove.pdi. A non-SUCCESS result turns
		 * the returned list into null.
		 */
		private List<Integer> removeRouteTypes(MTRouteManager routeManager, DataPacketDefWrapper dataPacketDefWrapper) {
			File file = new File(MAIN_UNPACKAGE_DIR, "routetypes_remove.pdi" + dataPacketDefWrapper.getCombinedId());
			List<Integer> list = InstallUtils.getIds(file, 0);
			if (list != null) {
				if (routeManager.removeRouteTypeId(list, progressStructure, installProgressDialog) != SQLCommandResult.SUCCESS){
					list = null;
				};
			}
			return list;
		}

		/**
		 * Removes the group ids from groups_remove.pdi. The returned list is null when none were
		 * read or the DAO reports failure.
		 */
		private List<Integer> removeGroups(PlaceDAO placeDAO, DataPacketDefWrapper dataPacketDefWrapper) {
			File file = new File(MAIN_UNPACKAGE_DIR, "groups_remove.pdi" + dataPacketDefWrapper.getCombinedId());
			List<Integer> list = InstallUtils.getIds(file, 0);
			if (list != null) {
				if (!placeDAO.removeGroupsById(list, progressStructure, installProgressDialog)){
					list = null;
				};
			}
			return list;
		}

		/**
		 * Removes the place type ids listed in places_remove.pdi. The returned list is null on DAO
		 * failure.
		 */
		private List<Integer> removePlaceTypes(PlaceDAO placeDAO,DataPacketDefWrapper dataPacketDefWrapper) {
			File file = new File(MAIN_UNPACKAGE_DIR, "places_remove.pdi" + dataPacketDefWrapper.getCombinedId());
			List<Integer> list = InstallUtils.getIds(file, 0);
			if (list != null) {
				if (!placeDAO.removePlacesTypeById(list, progressStructure, installProgressDialog)){
					list = null;
				};
			}
			return list;
		}

		/**
		 * Removes the place ids listed in data_remove.pdi. The false flag is passed through to the
		 * DAO unchanged.
		 */
		private List<Integer> removePlaces(PlaceDAO placeDAO, DataPacketDefWrapper dataPacketDefWrapper) {
			final File file = new File(MAIN_UNPACKAGE_DIR, "data_remove.pdi" + dataPacketDefWrapper.getCombinedId());
			List<Integer> list = InstallUtils.getIds(file, 0);
			if (list != null) {
				if (!placeDAO.removePlacesById(list, false, progressStructure, installProgressDialog)) {
					list = null;
				}
			}
			return list;
		}

		/**
		 * Synchronized on the task, so the cancel thread and the UI thread cannot clean up at the
		 * same time. The input is renamed for a later retry, deleted when silent, or offered to
		 * the user, and the cache entry is dropped in the last two cases. It then deletes every
		 * staged file ending with the combined id, the staged route types file, and leftover
		 * "_tmp" tag files.
		 */
		private synchronized void removeTemporaryFiles(final File file, DataPacketDefWrapper dataPacketDefWrapper) {
			if (moveToLoading) {
				// Strips "_loading" and, if present, "_ready" from the path. For example,
				// "/d/trip.zip_ready_loading" becomes "/d/trip.zip_ready", then "/d/trip.zip", and
				// finally "/d/trip.zip_postponed".
				String orgFile = file.getAbsolutePath().substring(0, file.getAbsolutePath().lastIndexOf("_loading"));
				if (orgFile.endsWith("_ready")) {
					orgFile = file.getAbsolutePath().substring(0, file.getAbsolutePath().lastIndexOf("_ready"));
				}
				orgFile += "_postponed";
				file.renameTo(new File(orgFile));
			} else if (removeInputPackage) {
				veryficationResults.remove(getFileKey(file));
				file.delete();
			} else {
				// The dialog is posted to the activity handler because this can run on the cancel
				// thread.
				MobiTripActivity.getPropertyHandler().post(new Runnable() {

					@Override
					public void run() {
						UiUtils.showFileRemoveDialog(file, "_loading", context);
					}
				});
				veryficationResults.remove(getFileKey(file));
			}

			File directory = MAIN_UNPACKAGE_DIR;
			if (directory.exists()) {
				for (String fn : directory.list()) {
					if (fn.endsWith(dataPacketDefWrapper.getCombinedId())) {
						File rf = new File(directory, fn);
						rf.delete();
					}
				}
				File rf = new File(AppUtils.getProgramPath(DirUtils.APPLICATION_ROUTE_DIR + "/" + "routetypes.pdi"
						+ dataPacketDefWrapper.getCombinedId(), dataPacketDefWrapper.getSimpleProgramMode()));
				rf.delete();
				// Every file ending in "_tmp" in the tags directory is removed, regardless of
				// which package staged it.
				directory = new File(DirUtils.FULL_TAGS_DIR);
				if (directory.exists() && directory.isDirectory()) {
					for (String fn : directory.list()) {
						if (fn.endsWith("_tmp")) {
							File rf1 = new File(directory, fn);
							rf1.delete();
						}
					}
				}
			}
			// Removes prebuilt database copies that were staged under the combined id but never
			// renamed into place.
			directory = new File(DirUtils.APPLICATION_DATABASE_MODE_DIR);
			if (directory.exists()) {
				for (String fn : directory.list()) {
					if (fn.endsWith(dataPacketDefWrapper.getCombinedId())) {
						File rf = new File(directory, fn);
						rf.delete();
					}
				}
			}

			directory = new File(AppUtils.getProgramPath(DirUtils.APPLICATION_ROUTE_DIR,
					dataPacketDefWrapper.getSimpleProgramMode()));
			if (directory.exists()) {
				for (String fn : directory.list()) {
					if (fn.endsWith(dataPacketDefWrapper.getCombinedId())) {
						File rf = new File(directory, fn);
						rf.delete();
					}
				}
			}

		}

		/**
		 * Reads the staged polygons file. The header is "color;version", and each later line is an
		 * integer plus two longs converted with MapUtils.getWgsPoint. Points are stored on the
		 * program, including a partial set when stopped. Example: header "255;3" sets color 255
		 * and version 3. A line with fewer than three fields, including a blank one, gives -1. A
		 * missing file returns 0 before any read. The caller ignores the return value.
		 */
		private int processPolygons(Program program, ReportStructure reportStructure,
				DataPacketDefWrapper dataPacketDefWrapper) {
			Scanner scanner = null;
			try {
				File file = new File(MAIN_UNPACKAGE_DIR, "polygons.pdi" + dataPacketDefWrapper.getCombinedId());
				if (!file.exists()) {
					return 0;
				}
				scanner = new Scanner(new FileInputStream(file));
				int number = 0;
				String firstLine = scanner.nextLine();
				String[] v = firstLine.split(";");
				if (v.length < 2) {
					throw new IllegalArgumentException("Incorrect line format:" + firstLine);
				}
				int color = Integer.valueOf(v[0]);
				int ver = Integer.valueOf(v[1]);
				List<Pair<Integer, WgsPoint>> polygons = new ArrayList<Pair<Integer, WgsPoint>>();
				while (scanner.hasNext()) {
					if (stopped) {
						break;
					}
					String line = scanner.nextLine();
					v = line.split(";");
					if (v.length < 3) {
						MTLog.e(AppUtils.getTag(this), "Wrong line format:" + line);
						throw new IllegalArgumentException("Incorrect line format:" + line);
					}
					polygons.add(new Pair<Integer, WgsPoint>(Integer.valueOf(v[0]), MapUtils.getWgsPoint(Long
							.valueOf(v[1]), Long.valueOf(v[2]))));
					number++;
					progressStructure.setProgress(progressStructure.getProgress()+1);
					publishProgress(progressStructure);
				}
				program.getLocationDetails().setPolygoneColor(color);
				program.getLocationDetails().setPolygonVer(ver);
				program.getLocationDetails().addPolygonPoints(polygons);
				return number;
			} catch (IllegalArgumentException e) {
				MTLog.e(AppUtils.getTag(this), "Polygons processing failed", e);
				return -1;
			} catch (NullPointerException e) {
				MTLog.e(AppUtils.getTag(this), "Polygons processing failed", e);
				return -1;
			} catch (NoSuchElementException e) {
				MTLog.e(AppUtils.getTag(this), "Polygons processing failed", e);
				return -1;
			} catch (FileNotFoundException e) {
				MTLog.e(AppUtils.getTag(this), "File not found", e);
				return -2;
			} finally {
				if (scanner != null) {
					scanner.close();
				}
			}
		}

		/**
		 * Reads the staged places.pdi. The first line "x;count" sets the expected number, the
		 * second line is skipped, and each later "id;name" line becomes a PlaceType. Malformed
		 * lines are logged and skipped but still advance progress. All types are saved in one
		 * call. A non-numeric value or a header without ';' is not caught here and ends the task
		 * through doInBackground's catch.
		 */
		private int processPlacesIcon(PlaceDAO placeManager, ReportStructure reportStructure,
				DataPacketDefWrapper dataPacketDefWrapper) {
			InputStream inputStream = null;
			try {
				File file = new File(MAIN_UNPACKAGE_DIR, "places.pdi" + dataPacketDefWrapper.getCombinedId());
				inputStream = new FileInputStream(file);
				BufferedReader in = new BufferedReader(new InputStreamReader(inputStream));
				String firstLine = in.readLine();
				int count = Integer.valueOf(firstLine.split(";")[1]);
				in.readLine();
				reportStructure.expectedPlaceIconNumber = count;

				int number = 0;
				List<PlaceType> types = new ArrayList<PlaceType>();
				String line = in.readLine();
				while (line != null) {
					if (stopped) {
						break;
					}
					String[] v = line.split(";");
					if (v.length != 2) {
						MTLog.e(AppUtils.getTag(this), "Wrong line format:" + line);
					} else {
						types.add(new PlaceType(Integer.valueOf(v[0]), v[1]));
						number++;
					}
					progressStructure.setProgress(progressStructure.getProgress()+1);
					publishProgress(progressStructure);
					line = in.readLine();
				}
				placeManager.addOrUpdatePlaceTypes(types);
				reportStructure.processedPlaceIconNumber = number;
				return number;
			} catch (NullPointerException e) {
				MTLog.e(AppUtils.getTag(this), "Icon processing failed", e);
				return -1;
			} catch (NoSuchElementException e) {
				MTLog.e(AppUtils.getTag(this), "Icon processing failed", e);
				return -1;
			} catch (IOException e) {
				MTLog.e(AppUtils.getTag(this), "File read failed", e);
				return -2;
			} finally {
				AppUtils.closeStream(inputStream);
			}
		}

		/**
		 * Same layout as the place icon list, read with a Scanner. Types are collected in a
		 * HashSet, so types equal under GroupType.equals are saved once. A blank line in the
		 * middle splits to a single field and is logged and skipped.
		 */
		private int processGroupsIcon(PlaceDAO placeManager, ReportStructure reportStructure,
				DataPacketDefWrapper dataPacketDefWrapper) {
			Scanner scanner = null;
			try {
				Set<GroupType> types = new HashSet<GroupType>();
				File file = new File(MAIN_UNPACKAGE_DIR, "groups.pdi" + dataPacketDefWrapper.getCombinedId());
				scanner = new Scanner(new FileInputStream(file));
				int count = Integer.valueOf(scanner.nextLine().split(";")[1]);
				scanner.nextLine();
				reportStructure.expectedGroupIconNumber = count;

				int number = 0;
				while (scanner.hasNext()) {
					if (stopped) {
						break;
					}
					String line = scanner.nextLine();
					String[] v = line.split(";");
					if (v.length != 2) {
						MTLog.e(AppUtils.getTag(this), "Wrong line format:" + line);
					} else {
						types.add(new GroupType(Integer.valueOf(v[0]), v[1]));
						number++;
					}
					progressStructure.setProgress(progressStructure.getProgress()+1);
					publishProgress(progressStructure);

				}
				placeManager.addOrUpdateGroupTypes(types);
				reportStructure.processedGroupIconNumber = number;
				return number;
			} catch (NullPointerException e) {
				MTLog.e(AppUtils.getTag(this), "Group addition failed", e);
				return -1;
			} catch (NoSuchElementException e) {
				MTLog.e(AppUtils.getTag(this), "Group addition failed", e);
				return -1;
			} catch (FileNotFoundException e) {
				MTLog.e(AppUtils.getTag(this), "File not found", e);
				return -2;
			} finally {
				if (scanner != null) {
					scanner.close();
				}
			}
		}

		/**
		 * Optional routetypes.pdi staged in the program's route directory. Two header lines are
		 * skipped, blank lines are ignored, and each "id;name" line is saved one at a time. The
		 * cache is then reloaded, which the route decoding relies on. Success always returns 1,
		 * and a missing file returns 0. A bad number is an IllegalArgumentException and gives -1.
		 */
		private int processRouteTypes(MTRouteManager mobiRouteManager, DataPacketDefWrapper dataPacketDefWrapper) {
			Scanner scanner = null;
			try {
				File file = new File(AppUtils.getProgramPath(
						DirUtils.APPLICATION_ROUTE_DIR + "/" + "routetypes.pdi" + dataPacketDefWrapper.getCombinedId(),
						dataPacketDefWrapper.getSimpleProgramMode()));
				if (!file.exists()) {
					return 0;
				}
				int number = 1;
				scanner = new Scanner(new FileInputStream(file));
				scanner.nextLine();
				scanner.nextLine();

				String line = null;
				while (scanner.hasNextLine()) {
					if (stopped) {
						break;
					}
					line = scanner.nextLine();
					if (line.length() == 0) {
						continue;
					}
					String[] v = line.split(";");
					if (v.length <= 1) {
						throw new IllegalArgumentException("Incorrect line format: " + line);
					} else {
						mobiRouteManager.addOrUpdateRouteTypeToDatabase(new MTRouteType(Integer.valueOf(v[0]), v[1]));

					}
					progressStructure.setProgress(progressStructure.getProgress()+1);
					publishProgress(progressStructure);
				}
				mobiRouteManager.loadRouteTypesFromDatabaseToCache();
				return number;
			} catch (NullPointerException e) {
				MTLog.e(AppUtils.getTag(this), "Routes processing failed", e);
				return -1;
			} catch (NoSuchElementException e) {
				MTLog.e(AppUtils.getTag(this), "Routes processing failed", e);
				return -1;
			} catch (IllegalArgumentException e) {
				MTLog.e(AppUtils.getTag(this), "Routes processing failed", e);
				return -1;
			} catch (FileNotFoundException e) {
				MTLog.e(AppUtils.getTag(this), "File not found", e);
				return -2;
			} finally {
				if (scanner != null) {
					scanner.close();
				}
			}
		}

		/**
		 * Without a prebuilt database, every staged file ending in "route.rdi" plus the combined
		 * id is imported. The first negative result is returned at once, and route texts are
		 * aligned afterwards. With a prebuilt database, the staged file replaces the live one.
		 */
		private int processRoutes(MTRouteManager mobiRouteManager, ProgramModesManager modesManager,
				DataPacketDefWrapper dataPacketDefWrapper, boolean databaseInFile) {
			int retVal = 0;
			if (!databaseInFile) {
				File directory = new File(AppUtils.getProgramPath(DirUtils.APPLICATION_ROUTE_DIR,
						dataPacketDefWrapper.getSimpleProgramMode()));

				if (directory.exists()) {
					for (String fn : directory.list()) {
						if (!stopped && fn.endsWith("route.rdi" + dataPacketDefWrapper.getCombinedId())) {

							retVal = processRouteBasedOnDataFiles(mobiRouteManager, modesManager, dataPacketDefWrapper,
									new File(directory, fn));
							if (retVal < 0) {
								return retVal;
							}
						}
					}
				}
				mobiRouteManager.alignRoutesTexts();

			} else {
				return processRouteBasedOnDatabase(mobiRouteManager, modesManager, dataPacketDefWrapper);
			}
			return retVal;
		}

		/**
		 * Takes the database lock, closes the handle, and deletes the journal and the old file. It
		 * then renames the staged copy (database file name plus combined id) into place and marks
		 * the program as having routes. It returns 1 on success, -1 when nothing was staged, and
		 * -2 when a delete or the rename fails.
		 */
		private int processRouteBasedOnDatabase(MTRouteManager mobiRouteManager, ProgramModesManager modesManager,
				DataPacketDefWrapper dataPacketDefWrapper) {
			int ret = -2;
			File tmpDbFile = new File(mobiRouteManager.getDatabaseDir(), mobiRouteManager.getDatabaseFile()
					+ dataPacketDefWrapper.getCombinedId());
			if (tmpDbFile.exists()) {
				mobiRouteManager.getDatabaseAndLock();
				mobiRouteManager.closeDb();

				File legacyDbFile = new File(mobiRouteManager.getDatabaseDir(), mobiRouteManager.getDatabaseFile());
				File legacyDbJournalFile = new File(mobiRouteManager.getDatabaseDir(), mobiRouteManager.getDatabaseFile()
						+ "-journal");
				if (legacyDbJournalFile.exists()) {
					if (!legacyDbJournalFile.delete()) {
						MTLog.e(AppUtils.getTag(this), "Legacy jurnal file delete failed"); 
						return ret; 
					}
				}
				if (!legacyDbFile.delete()) {
					MTLog.e(AppUtils.getTag(this), "Legacy db file delete failed");
				} else if (!tmpDbFile.renameTo(legacyDbFile)) {
					MTLog.e(AppUtils.getTag(this), "db file copy failed");
				} else {
					ret = 1;
					mobiRouteManager.releaseDatabaseLock();
					modesManager.updataProgramRoute(dataPacketDefWrapper.getDataPacketDef().getPlaceId(), dataPacketDefWrapper
							.getSimpleProgramMode().getLanguageId(), true);
					progressStructure.setProgress(progressStructure.getProgress()+1);
					publishProgress(progressStructure);
				}
			} else {
				ret = -1;
			}
			return ret;
		}

		/**
		 * Skips three header lines. Lines starting "R;" are routes with at least 11 fields,
		 * decoded against the cached route types. Lines starting "W;" are waypoints with at least
		 * 7 fields, grouped by route id. Other lines are ignored. Routes are written in batches,
		 * waypoints are attached after the loop to the routes still held, and the program's route
		 * flag is updated if anything was written. Returns 1, -2 for a missing file, and -1 for
		 * any other failure.
		 */
		private int processRouteBasedOnDataFiles(MTRouteManager mobiRouteManager, ProgramModesManager modesManager,
				DataPacketDefWrapper dataPacketDefWrapper, File file) {
			Scanner scanner = null;
			String line = null;
			try {
				if (!file.exists()) {
					return 0;
				}
				int number = 1;
				boolean routeChanges = false;
				scanner = new Scanner(new FileInputStream(file));
				Map<Integer, MTRoute> routes = new HashMap<Integer, MTRoute>();
				Map<Integer, List<MTRouteWayPoint>> wayPoints = new HashMap<Integer, List<MTRouteWayPoint>>();

				// The first three lines are headers. The two assignments to line keep the last
				// one, so a failure message shows where parsing stood.
				scanner.nextLine();
				line = scanner.nextLine();
				line = scanner.nextLine();

				while (scanner.hasNextLine()) {
					if (stopped) {
						break;
					}
					line = scanner.nextLine();

					if (line.length() == 0) {
						continue;
					}
					// A line like "Rx;..." passes this test but matches neither branch. It only
					// advances progress.
					if (line.startsWith("R") || line.startsWith("W")) {
						String[] v = line.split(";");
						if (v[0].equals("R")) {
							if (v.length < 11) {
								throw new IllegalArgumentException("Incorrect data format: " + line);
							}
							MTRoute route = MTRoute.decodeLine(line, mobiRouteManager.getMobiRouteTypesFromCache(), context);
							routes.put(route.getId(), route);
						} else if (v[0].equals("W")) {
							if (v.length < 7) {
								throw new IllegalArgumentException("Incorrect data format: " + line);
							}
							Pair<Integer, MTRouteWayPoint> routeIdWayPoint = MTRouteWayPoint.decodeLine(line,
									dataPacketDefWrapper);
							List<MTRouteWayPoint> wayPointsList = wayPoints.get(routeIdWayPoint.first);
							if (wayPointsList == null) {
								wayPointsList = new ArrayList<MTRouteWayPoint>();
								wayPoints.put(routeIdWayPoint.first, wayPointsList);
							}
							wayPointsList.add(routeIdWayPoint.second);
						}
						if (routes.size() > ROUDE_INSERT_BULK_LOAD_SIZE) {
							routeChanges = true;
							mobiRouteManager.addOrUpdateToDatabase(routes.values());
							routes.clear();
						}

						progressStructure.setProgress(progressStructure.getProgress()+1);
						publishProgress(progressStructure);
					}
				}
				for (Integer routeId : wayPoints.keySet()) {
					MTRoute route = routes.get(routeId);
					route.setWayPoints(wayPoints.get(routeId));
				}
				routeChanges = routeChanges || (routes.size() > 0);
				mobiRouteManager.addOrUpdateToDatabase(routes.values());
				if (routeChanges) {
					modesManager.updataProgramRoute(dataPacketDefWrapper.getDataPacketDef().getPlaceId(),
							dataPacketDefWrapper.getSimpleProgramMode().getLanguageId(), routeChanges);
				}
				return number;
			} catch (FileNotFoundException e) {
				MTLog.e(AppUtils.getTag(this), "File not found", e);
				return -2;
			} catch (Throwable e) {
				MTLog.e(AppUtils.getTag(this), "Routes processing failed:" + line, e);
				return -1;
			} finally {
				if (scanner != null) {
					scanner.close();
				}
			}
		}

		/**
		 * Optional type.pmdt, staged from the zip, holds a JSON ProgramModeType that is saved
		 * before the program mode types are reloaded. A missing file returns 0, and any exception
		 * returns -1. A null parse still counts one progress step and returns 1.
		 */
		private int processProgramTypeDefinition(ProgramModesManager programModesManager,
				DataPacketDefWrapper dataPacketDefWrapper) {
			InputStream inputStream = null;
			try {
				File file = new File(MAIN_UNPACKAGE_DIR, "type.pmdt" + dataPacketDefWrapper.getCombinedId());
				if (!file.exists()) {
					return 0;
				}
				inputStream = new FileInputStream(file);
				ProgramModeType programModeType = JsonObjectReader.getObject(ProgramModeType.class, inputStream, context);
				if (programModeType != null) {
					programModesManager.addOrUpdateProgramModeTypeDefinition(programModeType);
					programModesManager.reloadProgramModesTypeFromDatabase();
				}
				incrementInstallProgressAndNotify();
			} catch (Exception e) {
				MTLog.e(AppUtils.getTag(this), "Error during ProgramTypeDefinition processing", e);
				return -1;
			} finally {
				AppUtils.closeStream(inputStream);
			}
			return 1;
		}

		/**
		 * Optional tags.pdi. Each data line needs at least four fields (integer id, two strings,
		 * integer) followed by optional 0/1 flags. Every tag saved successfully has its staged
		 * "<id>.tag_tmp" and "<id>d.tag_tmp" files renamed into place. One bad line aborts the
		 * rest with -1, but tags already saved stay. A missing file returns 0.
		 */
		private int processTags(ProgramModesManager manager, DataPacketDefWrapper dataPacketDefWrapper) {
			Scanner scanner = null;
			try {
				File file = new File(MAIN_UNPACKAGE_DIR, "tags.pdi" + dataPacketDefWrapper.getCombinedId());
				if (!file.exists()) {
					return 0;
				}
				scanner = new Scanner(new FileInputStream(file));
				int number = 0;
				// skip the two header lines
				scanner.nextLine();
				scanner.nextLine();

				while (scanner.hasNextLine()) {
					if (stopped) {
						break;
					}
					String line = scanner.nextLine();
					if (line.length() == 0) {
						continue;
					}

					String[] v = line.split(";");
					if (v.length < 4) {
						MTLog.e(AppUtils.getTag(this), "Wrong line format:" + line);
						throw new IllegalArgumentException("Incorrect line format:" + line);
					}
					try {
						InformationTag tag = new InformationTag(Integer.valueOf(v[0]), String.valueOf(v[1]), String
								.valueOf(v[2]), Integer.valueOf(v[3]));
						// With 11 or more fields, fields 4 to 10 give the seven flags, where "1"
						// means true. With exactly 10 fields, the last flag is false. For example,
						// "7;a;b;2;1;0;1;1;0;0" gives true,false,true,true,false,false,false. Four
						// to nine fields use a fixed default state, and any extra fields are
						// ignored.
						if( v.length > 10) {
							tag.setState(Integer.valueOf(v[4])==1, Integer.valueOf(v[5])==1,Integer.valueOf(v[6])==1, Integer.valueOf(v[7])==1,Integer.valueOf(v[8])==1,Integer.valueOf(v[9])==1,Integer.valueOf(v[10])==1);
						} else if( v.length > 9) {
							tag.setState(Integer.valueOf(v[4])==1, Integer.valueOf(v[5])==1,Integer.valueOf(v[6])==1, Integer.valueOf(v[7])==1,Integer.valueOf(v[8])==1,Integer.valueOf(v[9])==1,false);
						} else {
							tag.setState(true,false,true, true,false,false,false);
						}
						SQLCommandResult res = manager.addOrUpdateTagDefinition(tag);
						number++;
						progressStructure.setProgress(progressStructure.getProgress()+1);
						publishProgress(progressStructure);
						// The temp files are renamed only after the definition is stored.
						// Otherwise the "_tmp" files stay, and removeTemporaryFiles deletes them.
						if (res == SQLCommandResult.SUCCESS) {
							File tagFile = new File(DirUtils.FULL_TAGS_DIR + "/" + tag.getId() + "." + "tag"
									+ "_tmp");
							if (tagFile.exists()) {
								File newTagFile = new File(DirUtils.FULL_TAGS_DIR + "/" + tag.getId() + "." + "tag");
								tagFile.renameTo(newTagFile);
							}
							tagFile = new File(DirUtils.FULL_TAGS_DIR + "/" + tag.getId() + "d." + "tag"
									+ "_tmp");
							if (tagFile.exists()) {
								File newTagFile = new File(DirUtils.FULL_TAGS_DIR + "/" + tag.getId() + "d." + "tag");
								tagFile.renameTo(newTagFile);
							}
						}
					} catch (Exception e) {
						// Any parse or state error on a single line is rewrapped, so it reaches
						// the IllegalArgumentException handler and returns -1.
						throw new IllegalArgumentException("Incorrect line format:" + line, e);
					}
				}
				manager.reloadTagsFromDatabase();
				return number;
			} catch (NullPointerException e) {
				MTLog.e(AppUtils.getTag(this), "Tags processing failed", e);
				return -1;
			} catch (NoSuchElementException e) {
				MTLog.e(AppUtils.getTag(this), "Tags processing failed", e);
				return -1;
			} catch (IllegalArgumentException e) {
				MTLog.e(AppUtils.getTag(this), "Tags processing failed", e);
				return -1;
			} catch (FileNotFoundException e) {
				MTLog.e(AppUtils.getTag(this), "File not found", e);
				return -2;
			} finally {
				if (scanner != null) {
					scanner.close();
				}
			}
		}

		/**
		 * Builds the Program record from the packet details, its polygons, its filters and the
		 * online-map hint, and saves it; a failed save returns -1. With a prebuilt database, it
		 * swaps the file and returns 1. Otherwise it imports data.pdi in batches. Error codes are
		 * reversed from the other steps here: a missing data.pdi gives -1, and any other Throwable
		 * gives -2.
		 */
		private int processPlacesAndPolygons(ProgramModesManager programModesManager, PlaceDAO placeManager,
				ReportStructure reportStructure, DataPacketDefWrapper dataPacketDefWrapper,
				boolean isPlaceDatabaseInInputPackage) {
			InputStream inputStream = null;
			try {
				Program program = new Program(dataPacketDefWrapper.getDataPacketDef().getPlaceId(), Language.getByStringId(
						dataPacketDefWrapper.getDataPacketDef().getLngId()).getId(), dataPacketDefWrapper
						.getDataPacketDef().getPacketName(), dataPacketDefWrapper.getDataPacketDef().getDescription(),
						dataPacketDefWrapper.getDataPacketDef().getCenterLat(), dataPacketDefWrapper.getDataPacketDef()
								.getCenterLon(), MapType.NONE, dataPacketDefWrapper.getDataPacketDef().getIconFileName());
				program.addMode(dataPacketDefWrapper.getDataPacketDef());
				// The polygons result is ignored, so malformed polygons never fail the install.
				processPolygons(program, reportStructure, dataPacketDefWrapper);

				program.setProgramType(ProgramType.getProgramType(dataPacketDefWrapper.getDataPacketDef().getFilters()));
				program.setOnLineMapRecommended(DataPacketDefWrapper.isOnlineRecommended(dataPacketDefWrapper));
				String des = null;
				// Only sightseeing packets store their description with the program; every other
				// type passes null.
				if (dataPacketDefWrapper.getDataPacketDef().getPacketType() == ProgramModeType.SIGHTSEEING.getId()) {
					des = dataPacketDefWrapper.getDataPacketDef().getDescription();
				}
				if (programModesManager.addOrUpdateToDatabase(program, dataPacketDefWrapper.getDataPacketDef()
						.getPlaceId(), des) != SQLCommandResult.SUCCESS) {
					return -1;
				}
				if (isPlaceDatabaseInInputPackage) {
					File tmpDbFile = new File(placeManager.getDatabaseDir(), placeManager.getDatabaseFile()
							+ dataPacketDefWrapper.getCombinedId());
					File legacyDbFile = new File(placeManager.getDatabaseDir(), placeManager.getDatabaseFile());
					File legacyDbJurnalFile = new File(placeManager.getDatabaseDir(), placeManager.getDatabaseFile()
							+ "-journal");
					// The DAO is closed before its files are replaced. It is reopened after the
					// rename so later steps see the new database.
					placeManager.closeDb();
					if (legacyDbJurnalFile.exists()) {
						if (!legacyDbJurnalFile.delete()) {
							MTLog.e(AppUtils.getTag(this), "Legacy jurnal file delete failed");
							return -2;
						}
					}
					if (legacyDbFile.exists()) {
						if (!legacyDbFile.delete()) {
							MTLog.e(AppUtils.getTag(this), "Legacy db file delete failed");
							return -2;
						}
					}
					if (!tmpDbFile.renameTo(legacyDbFile)) {
						MTLog.e(AppUtils.getTag(this), "Copy of db file failed");
						return -2;
					}
					PlaceDAO.getAndOpen(mobiTripContext, dataPacketDefWrapper.getSimpleProgramMode(),
							context);
					progressStructure.setProgress(progressStructure.getProgress()+1);
					publishProgress(progressStructure);
					return 1;
				}

				GroupTypeManager groupManager = new GroupTypeManager();
				File file = new File(MAIN_UNPACKAGE_DIR, "data.pdi" + dataPacketDefWrapper.getCombinedId());
				inputStream = new FileInputStream(file);
				BufferedReader in = new BufferedReader(new InputStreamReader(inputStream));
				String firstLine = in.readLine();
				String[] ver = firstLine.split(";");
				if (ver.length < 2) {
					MTLog.e(AppUtils.getTag(this), "Wrong file format");
					return -2;
				}
				// Count is the trimmed second field of the header. "1; 500" gives 500 expected
				// places. A header with one field returns -2.
				int count = Integer.valueOf(ver[1].trim());
				// Group types for this packet's place mode are reloaded before any line is
				// decoded.
				groupManager.reloadGroupsTypes(ProgramModeType.getPlaceModeType(dataPacketDefWrapper.getDataPacketDef()
						.getPacketType()), placeManager, mobiTripContext, context);
				reportStructure.expectedPlaceNumber = count;

				int number = 0;
				List<MTPlace> places = new ArrayList<MTPlace>();
				String line;
				// The second header line is skipped.
				in.readLine();
				line = in.readLine();
				while (line != null) {
					if (stopped) {
						break;
					}
					// Progress advances for every line, even one that fails to decode. A failing
					// line is logged and skipped without stopping the import.
					progressStructure.setProgress(progressStructure.getProgress()+1);
					publishProgress(progressStructure);
					try {
						MTPlace newMyPlace = PlaceDAO.decodeLine(line,
								SimpleProgramMode.getSimpleProgramMode(dataPacketDefWrapper.getDataPacketDef()),
								mobiTripContext, context);
						if (newMyPlace != null) {
							places.add(newMyPlace);
						}
						// 95 valid lines give two in-loop batches of 40 and a final write of 15. A
						// failed batch is logged, and its places are not added to the count.
						if (places.size() >= PLACE_INSERT_BULK_LOAD_SIZE) {
							if (!placeManager.addOrUpdatePlaces(places)) {
								MTLog.e(AppUtils.getTag(this), "Place addition failed");
							} else {
								number += places.size();
							}
							places.clear();
						}
					} catch (Exception es) {
						MTLog.e(AppUtils.getTag(this), "point creation failed:" + line, es);
					}
					line = in.readLine();
				}

				if (!placeManager.addOrUpdatePlaces(places)) {
					MTLog.e(AppUtils.getTag(this), "Place addition failed");
				} else {
					number += places.size();
				}
				placeManager.alignPlacesTexts();

				reportStructure.processedPlaceNumber = number;
				return number;
			} catch (FileNotFoundException e) {
				MTLog.e(AppUtils.getTag(this), "File not found", e);
				return -1;
			} catch (Throwable e) {
				MTLog.e(AppUtils.getTag(this), "Wrong file format", e);
				return -2;
			} finally {
				AppUtils.closeStream(inputStream);
			}
		}

		/**
		 * Walks every zip entry. Place, route and waypoint texts are not written to disk. Each is
		 * read into memory, keyed by the number (or number pair) taken from the file name, and
		 * written to the database in batches. Every other mapped entry is extracted to its
		 * destination. Each entry counts one step, even when unmapped. Failures are only logged,
		 * so the returned count is never negative.
		 */
		private int unzipContent(ZipFile inputZip, ReportStructure reportStructure, PlaceDAO placeDAO, MTRouteManager mobiRouteManager) {
			ZipEntry zipEntry;
			reportStructure.expectedFilesNumber = inputZip.size();
			Map<Integer, String> placesText = new HashMap<Integer, String>();
			Map<Integer, String> routesText = new HashMap<Integer, String>();
			Map<Pair<Integer, Integer>, String> waypointText = new HashMap<Pair<Integer, Integer>, String>();
			int number = 0;
			for (Enumeration<? extends ZipEntry> i = inputZip.entries(); i.hasMoreElements();) {
				if (stopped) {
					break;
				}
				zipEntry = i.nextElement();
				File destFile = getDestinationFile(zipEntry, dataPacketDefWrapper);
				if (destFile != null) {
					// For text entries, only the destination's file name matters. It yields the
					// id, and the contents go to the database.
					if (destFile.getName().endsWith("tgz")) {
						Integer id = AppUtils.extractNumber(destFile.getName());
						if (id == null) {
							MTLog.e(AppUtils.getTag(this), "Inncoret place text file name fromat:" + destFile.getName());
						} else {
							String text = AppUtils.extractToString(inputZip, zipEntry);
							if (text == null || text.length() <= 0) {
								MTLog.e(AppUtils.getTag(this), "Text file empty" + destFile.getName());
							} else {
								placesText.put(id, text);
							}
						}
					} else if (destFile.getName().endsWith("tgzr")) {
						Integer id = AppUtils.extractNumber(destFile.getName());
						if (id == null) {
							MTLog.e(AppUtils.getTag(this), "Inncoret place text file name fromat:" + destFile.getName());
						} else {
							String text = AppUtils.extractToString(inputZip, zipEntry);
							if (text == null || text.length() <= 0) {
								MTLog.e(AppUtils.getTag(this), "Text file empty" + destFile.getName());
							} else {
								routesText.put(id, text);
							}
						}
					} else if (destFile.getName().endsWith("tgzw")) {
						Pair<Integer, Integer> wayPointId = AppUtils.extractPairedNumber(destFile.getName());
						if (wayPointId == null) {
							MTLog.e(AppUtils.getTag(this), "Inncoret place text file name fromat:" + destFile.getName());
						} else {
							String text = AppUtils.extractToString(inputZip, zipEntry);
							if (text == null || text.length() <= 0) {
								MTLog.e(AppUtils.getTag(this), "Text file empty" + destFile.getName());
							} else {
								waypointText.put(wayPointId, text);
							}
						}
					} else {
						if (destFile != null) {
							File dir = new File(destFile.getParent());
							if (!dir.exists()) {
								dir.mkdirs();
							}
							if (!AppUtils.extractTo(inputZip, zipEntry, destFile)) {
								MTLog.e(AppUtils.getTag(this), "File " + destFile + " unzipp failed");
							}
						}
					}
				}
				number++;
				// Flushing is checked after every entry, and each map is cleared after its write
				// so memory stays bounded. What is left over is written after the loop.
				if (placesText.size() > TEXT_INSERT_BULK_LOAD_SIZE) {
					placeDAO.addOrUpdatePlaceText(placesText);
					placesText.clear();
				}
				if (routesText.size() > TEXT_INSERT_BULK_LOAD_SIZE) {
					mobiRouteManager.addOrUpdateRoutesText(routesText);
					routesText.clear();
				}
				if (waypointText.size() > TEXT_INSERT_BULK_LOAD_SIZE) {
					mobiRouteManager.addOrUpdateWaypointText(waypointText);	
					waypointText.clear();
				}
				progressStructure.setProgress(progressStructure.getProgress()+1);
				publishProgress(progressStructure);
			}
			if (placesText.size() > 0) {
				placeDAO.addOrUpdatePlaceText(placesText);
			}
			if (routesText.size() > 0) {
				mobiRouteManager.addOrUpdateRoutesText(routesText);
			}
			if (waypointText.size() > 0) {
				mobiRouteManager.addOrUpdateWaypointText(waypointText);
			}
			reportStructure.processedFilesNumber = number;
			return number;
		}

		/**
		 * Maps an entry to where it should be written, using exact names or suffixes, and the
		 * first matching branch wins. Directories and unknown entries such as details.pdi give
		 * null, which means skip. Media entries keep only the last path segment, so "media/12.ogz"
		 * lands in the localized images directory as "12.ogz". Control files and database copies
		 * get the combined id appended so the later steps and cleanup can find them.
		 */
		private File getDestinationFile(ZipEntry zipEntry, DataPacketDefWrapper dataPacketDef) {
			File retVal = null;
			if (zipEntry.isDirectory()) {
				return retVal;
			}
			String[] names = zipEntry.getName().split("/");
			if (zipEntry.getName().endsWith("dgz")) {
				retVal = new File(AppUtils.getProgramModePath(DirUtils.APPLICATION_POINTS_AUDIO_DIR_LOCALED,
						dataPacketDef.getSimpleProgramMode())
						+ "/" + names[names.length - 1]);
			} else if (zipEntry.getName().equals(dataPacketDef.getDataPacketDef().getIconFileName())) {
				retVal = new File(AppUtils.getProgramPath(DirUtils.APPLICATION_POINTS_DIR_LOCATED,
						dataPacketDef.getSimpleProgramMode().getProgramId(), dataPacketDef.getSimpleProgramMode()
								.getLanguageId())
						+ "/" + dataPacketDef.getDataPacketDef().getIconFileName());
				// The icon file name comes from the package details and is used as given. The
				// resulting path is checked to stay inside the program directory, and null is
				// returned if it does not.
				if (!isInsideDir(new File(AppUtils.getProgramPath(DirUtils.APPLICATION_POINTS_DIR_LOCATED,
						dataPacketDef.getSimpleProgramMode().getProgramId(), dataPacketDef.getSimpleProgramMode()
								.getLanguageId())), retVal)) {
					retVal = null;
				}
			} else if (zipEntry.getName().endsWith("tgz")) {
				// A bare relative name is enough here, because unzipContent never writes tgz
				// entries to disk.
				retVal = new File(names[names.length - 1]);
			} else if (zipEntry.getName().endsWith("igz")) {
				if (names[names.length - 1].startsWith("p"))
					retVal = new File(AppUtils.getProgramModePath(DirUtils.APPLICATIONS_PRIVATE_ICONS_DIR_LOCALED,
							dataPacketDef.getSimpleProgramMode()), names[names.length - 1]);
				else
					retVal = new File(AppUtils.getProgramModePath(DirUtils.APPLICATION_ICONS_DIR,
							dataPacketDef.getSimpleProgramMode()), names[names.length - 1]);
			} else if (zipEntry.getName().endsWith("tag")) {
				// Tags are staged with "_tmp" and become live only after processTags stores their
				// definition.
				retVal = new File(DirUtils.FULL_TAGS_DIR + "/" + names[names.length - 1]
						+ "_tmp");

			} else if (zipEntry.getName().endsWith("ogz")) {
				retVal = new File(AppUtils.getProgramModePath(DirUtils.APPLICATION_POINTS_IMAGES_DIR_LOCALED,
						dataPacketDef.getSimpleProgramMode()), names[names.length - 1]);
			} else if (zipEntry.getName().endsWith("phgz")) {
				retVal = new File(DirUtils.APPLICATION_ICONS_DIR, names[names.length - 1]);
			} else if (zipEntry.getName().endsWith("fgz")) {
				retVal = new File(DirUtils.APPLICATION_POINTS_MOVIE_DIR + "/" + names[names.length - 1]);
			} else if (zipEntry.getName().equals("data.pdi")) {
				retVal = new File(MAIN_UNPACKAGE_DIR, "data.pdi" + dataPacketDef.getCombinedId());
			} else if (zipEntry.getName().equals("picturedescription.pdi")) {
				retVal = new File(MAIN_UNPACKAGE_DIR, "picturedescription.pdi" + dataPacketDef.getCombinedId());
			} else if (zipEntry.getName().equals("places.pdi")) {
				retVal = new File(MAIN_UNPACKAGE_DIR, "places.pdi" + dataPacketDef.getCombinedId());
			} else if (zipEntry.getName().equals("groups.pdi")) {
				retVal = new File(MAIN_UNPACKAGE_DIR, "groups.pdi" + dataPacketDef.getCombinedId());
			} else if (zipEntry.getName().equals("data_remove.pdi")) {
				retVal = new File(MAIN_UNPACKAGE_DIR, "data_remove.pdi" + dataPacketDef.getCombinedId());
			} else if (zipEntry.getName().equals("groups_remove.pdi")) {
				retVal = new File(MAIN_UNPACKAGE_DIR, "groups_remove.pdi" + dataPacketDef.getCombinedId());
			} else if (zipEntry.getName().equals("places_remove.pdi")) {
				retVal = new File(MAIN_UNPACKAGE_DIR, "places_remove.pdi" + dataPacketDef.getCombinedId());
			} else if (zipEntry.getName().equals("dgz_remove.pdi")) {
				retVal = new File(MAIN_UNPACKAGE_DIR, "dgz_remove.pdi" + dataPacketDef.getCombinedId());
			} else if (zipEntry.getName().equals("fgz_remove.pdi")) {
				retVal = new File(MAIN_UNPACKAGE_DIR, "fgz_remove.pdi" + dataPacketDef.getCombinedId());
			} else if (zipEntry.getName().equals("igz_remove.pdi")) {
				retVal = new File(MAIN_UNPACKAGE_DIR, "igz_remove.pdi" + dataPacketDef.getCombinedId());
			} else if (zipEntry.getName().equals("ogz_remove.pdi")) {
				retVal = new File(MAIN_UNPACKAGE_DIR, "ogz_remove.pdi" + dataPacketDef.getCombinedId());
			} else if (zipEntry.getName().equals("png_remove.pdi")) {
				retVal = new File(MAIN_UNPACKAGE_DIR, "png_remove.pdi" + dataPacketDef.getCombinedId());
			} else if (zipEntry.getName().equals("tgz_remove.pdi")) {
				retVal = new File(MAIN_UNPACKAGE_DIR, "tgz_remove.pdi" + dataPacketDef.getCombinedId());
			} else if (zipEntry.getName().equals("polygons.pdi")) {
				retVal = new File(MAIN_UNPACKAGE_DIR, "polygons.pdi" + dataPacketDef.getCombinedId());
			} else if (zipEntry.getName().equals("tags.pdi")) {
				retVal = new File(MAIN_UNPACKAGE_DIR, "tags.pdi" + dataPacketDef.getCombinedId());
			} else if (zipEntry.getName().endsWith("tpg")) {
				retVal = new File(DirUtils.FULL_TAGS_DIR, names[names.length - 1]);
			} else if (zipEntry.getName().endsWith("route.rdi")) {
				retVal = new File(AppUtils.getProgramPath(
						DirUtils.APPLICATION_ROUTE_DIR + "/" + names[names.length - 1] + dataPacketDef.getCombinedId(),
						dataPacketDef.getSimpleProgramMode()));
			} else if (zipEntry.getName().endsWith("routetypes.pdi")) {
				retVal = new File(AppUtils.getProgramPath(
						DirUtils.APPLICATION_ROUTE_DIR + "/" + "routetypes.pdi" + dataPacketDef.getCombinedId(),
						dataPacketDef.getSimpleProgramMode()));
			} else if (zipEntry.getName().endsWith("tgzr")) {
				retVal = new File(AppUtils.getProgramPath(DirUtils.APPLICATION_TXT_DIR_ROUTE,
						dataPacketDef.getSimpleProgramMode())
						+ "/" + names[names.length - 1]);
			} else if (zipEntry.getName().endsWith("ogzr")) {
				retVal = new File(AppUtils.getProgramPath(DirUtils.APPLICATION_IMAGES_DIR_ROUTE,
						dataPacketDef.getSimpleProgramMode())
						+ "/" + names[names.length - 1]);
			} else if (zipEntry.getName().endsWith("dgzr")) {
				retVal = new File(AppUtils.getProgramPath(DirUtils.APPLICATION_AUDIO_DIR_ROUTE,
						dataPacketDef.getSimpleProgramMode())
						+ "/" + names[names.length - 1]);
			} else if (zipEntry.getName().endsWith("igzr")) {
				retVal = new File(AppUtils.getProgramPath(DirUtils.APPLICATION_ICONS_DIR_ROUTE,
						dataPacketDef.getSimpleProgramMode())
						+ "/" + names[names.length - 1]);
			} else if (zipEntry.getName().endsWith("igzrt")) {
				retVal = new File(DirUtils.APPLICATION_ICONS_DIR + "/" + names[names.length - 1]);
			} else if (zipEntry.getName().endsWith("dgzw")) {
				retVal = new File(AppUtils.getProgramPath(DirUtils.APPLICATION_AUDIO_DIR_ROUTE,
						dataPacketDef.getSimpleProgramMode())
						+ "/" + names[names.length - 1]);
			} else if (zipEntry.getName().endsWith("tgzw")) {
				retVal = new File(AppUtils.getProgramPath(DirUtils.APPLICATION_TXT_DIR_ROUTE,
						dataPacketDef.getSimpleProgramMode())
						+ "/" + names[names.length - 1]);
			} else if (zipEntry.getName().equalsIgnoreCase("data.mgd")) {// zamiana
				// The prebuilt place database is staged next to its final location as signature
				// plus ".mgd" plus the combined id. processPlacesAndPolygons then renames it into
				// place.
				retVal = new File(AppUtils.getProgramModePath(DirUtils.APPLICATION_POINTS_MODE_DIR_LOCATED,
						dataPacketDef.getSimpleProgramMode()), dataPacketDef.getSimpleProgramMode().getSignature()
						+ ".mgd" + dataPacketDef.getCombinedId());
			} else if (zipEntry.getName().equalsIgnoreCase("routes.mgd")) {// zamiana
				// The prebuilt route database is staged as the mode's route database path plus the
				// combined id, which is the name processRouteBasedOnDatabase looks for.
				retVal = new File(MTRouteManager.getDatabaseFile(dataPacketDef.getSimpleProgramMode())
						+ dataPacketDef.getCombinedId());
			} else if (zipEntry.getName().equals("rdi_remove.pdi")) {
				retVal = new File(MAIN_UNPACKAGE_DIR, "rdi_remove.pdi" + dataPacketDef.getCombinedId());
			}else if (zipEntry.getName().equals("tgzr_remove.pdi")) {
				retVal = new File(MAIN_UNPACKAGE_DIR, "tgzr_remove.pdi" + dataPacketDef.getCombinedId());
			}else if (zipEntry.getName().equals("tgzw_remove.pdi")) {
				retVal = new File(MAIN_UNPACKAGE_DIR, "tgzw_remove.pdi" + dataPacketDef.getCombinedId());
			}else if (zipEntry.getName().equals("dgzr_remove.pdi")) {
				retVal = new File(MAIN_UNPACKAGE_DIR, "dgzr_remove.pdi" + dataPacketDef.getCombinedId());
			}else if (zipEntry.getName().equals("dgzw_remove.pdi")) {
				retVal = new File(MAIN_UNPACKAGE_DIR, "dgzw_remove.pdi" + dataPacketDef.getCombinedId());
			}else if (zipEntry.getName().equals("igzr_remove.pdi")) {
				retVal = new File(MAIN_UNPACKAGE_DIR, "igzr_remove.pdi" + dataPacketDef.getCombinedId());
			} else if (zipEntry.getName().equals("ogzr_remove.pdi")) {
				retVal = new File(MAIN_UNPACKAGE_DIR, "ogzr_remove.pdi" + dataPacketDef.getCombinedId());
			} else if (zipEntry.getName().equals("type.pmdt")) {
				retVal = new File(MAIN_UNPACKAGE_DIR, "type.pmdt" + dataPacketDef.getCombinedId());
			} else if (zipEntry.getName().equals("routetypes_remove.pdi")) {
				retVal = new File(MAIN_UNPACKAGE_DIR, "routetypes_remove.pdi" + dataPacketDef.getCombinedId());
			}else if (zipEntry.getName().endsWith("mgzr")) {
				retVal = new File(DirUtils.APPLICATION_STORED_MAP_LOCATIONS,names[names.length - 1]);
			} 
			return retVal;
		}

		/**
		 * Builds the log report as lines of "processed on expected" for files, place icons, group
		 * icons and places. For example, 95 of 100 places reads "95 <on> 100". Counters for steps
		 * that never ran show -1.
		 */
		private String getInstalationStatusText(ReportStructure reportStructure, Context context) {

			Builder builder = new AlertDialog.Builder(context);
			builder.setTitle(R.string.place_package_number_report);

			String s = "\n\n" + context.getString(R.string.place_package_source) + " " + reportStructure.sourceFileName;
			String s1 = "\n" + context.getString(R.string.place_package_number_files) + " "
					+ reportStructure.processedFilesNumber + " " + context.getString(R.string.on) + " "
					+ reportStructure.expectedFilesNumber;
			String s2 = "\n" + context.getString(R.string.place_package_number_icons_types) + " "
					+ reportStructure.processedPlaceIconNumber + " " + context.getString(R.string.on) + " "
					+ reportStructure.expectedPlaceIconNumber;
			String s3 = "\n" + context.getString(R.string.place_package_number_icons_groups) + " "
					+ reportStructure.processedGroupIconNumber + " " + context.getString(R.string.on) + " "
					+ reportStructure.expectedGroupIconNumber;
			String s4 = "\n" + context.getString(R.string.place_package_number_places) + " "
					+ reportStructure.processedPlaceNumber + " " + context.getString(R.string.on) + " "
					+ reportStructure.expectedPlaceNumber;

			return s + s1 + s2 + s3 + s4;
		}
	}

	/**
	 * Collects the task's counters. -1 means a step did not reach the point of setting the value.
	 */
	private class ReportStructure {

		int expectedFilesNumber = -1;
		int expectedPlaceIconNumber = -1;
		int expectedGroupIconNumber = -1;
		int expectedPlaceNumber = -1;
		int processedFilesNumber = -1;
		int processedPlaceIconNumber = -1;
		int processedGroupIconNumber = -1;
		int processedPlaceNumber = -1;
		int databaseSwap = 0;
		int processedPolygonsNumber = -1;
		/**
		 * 0 while the install is healthy, and set to a step's negative result otherwise. Any
		 * nonzero value skips the remaining guarded steps. onPostExecute maps -1 to the generic
		 * error and -2 to the format error.
		 */
		int errorCode = 0;
		String sourceFileName;

		public ReportStructure(String fileName) {
			this.sourceFileName = fileName;
		}
	}
}
