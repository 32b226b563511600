package com.valralor.mobitrip.filesstructure;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.text.TextUtils;
import android.util.Pair;

import com.valralor.mobitrip.R;
import com.valralor.mobitrip.utils.AppUtils;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Scanner;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * SDCardFinder this class find the mounted points on isp (on sd card also )
 */
public class SDCardFinder {

	/**
	 * Number of usable entries shared by labels and paths, kept equal to the shorter of the two.
	 */
	public static int count = 0;
	private static Context sContext;

	/**
	 * Working list filled and emptied by determineStorageOptions; it stays empty between calls.
	 */
	private static ArrayList<String> sVold = new ArrayList<String>();

	public static List<Pair<Integer, Integer>> freeTotal;

	/** This list is raw mount path */
	public static List<String> paths;

	/** Human readable labels for the mount paths, with size and free space */
	public static List<String> labels;
	// Primary mount point
	public static final String MAIN_SD_CARD_PATH = System.getenv("EXTERNAL_STORAGE"); //$NON-NLS-1$

	private static final Pattern DIR_SEPORATOR = Pattern.compile("/"); //$NON-NLS-1$

	/**
	 * Before any usage be sure to invoke this method
	 *
	 * @param context
	 */
	public static void determineStorageOptions(final Context context) {
		// Order matters: paths are read, then filtered, then labelled from index 0 on.
		sContext = context.getApplicationContext();
		readVoldFile();
		testAndCleanList();
		setProperties();
	}

	/**
	 * This function read the file "/system/etc/vold.fstab" to determine the
	 * system mount points.
	 */
	private static void readVoldFile() {
		/*
		 * Scan the /system/etc/vold.fstab file and look for lines like this: dev_mount
		 * sdcard /mnt/sdcard 1 /devices/platform/s3c-sdhci.0/mmc_host/mmc0
		 * When one is found, split it into its elements and then pull out the path to the that
		 * mount point and add it to the arraylist some devices are missing the vold file entirely so
		 * we add a path here to make sure the list always includes the path to the first sdcard,
		 * whether real or emulated.
		 */

		sVold.add("/mnt/sdcard"); //$NON-NLS-1$

		try {
			// Only lines starting with "dev_mount" are read; the third space-separated field is
			// the mount path, cut at ':' and skipped if it contains "usb" or is already listed. A
			// line with fewer than three fields throws and ends the whole scan.
			final Scanner scanner = new Scanner(new File("/system/etc/vold.fstab")); //$NON-NLS-1$
			while (scanner.hasNext()) {
				final String line = scanner.nextLine();
				if (line.startsWith("dev_mount")) { //$NON-NLS-1$
					String element = line.split(" ")[2]; //$NON-NLS-1$

					if (element.contains(":")) //$NON-NLS-1$
						element = element.substring(0, element.indexOf(":")); //$NON-NLS-1$

					if (!element.contains("usb") && !sVold.contains(element)) //$NON-NLS-1$
						sVold.add(element);
				}
			}
		} catch (final Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Check that the path in the object list exists and is writable. If the list item fails either of these
	 * requirements then it is removed. After additions modifications, etc to the voldFiles list, we must call
	 * this method so that the list is "cleansed" for bad path entries.
	 */
	private static void testAndCleanList() {
		// Test all the paths to see if they are legit, remove from list if not
		int i = 0;
		// After a removal the index is stepped back so the next entry, shifted into slot i, is
		// tested.
		while (i < sVold.size()) {
			try {
				final String voldPath = sVold.get(i);
				final File path = new File(voldPath);
				// StatFs is built before the existence test, so a missing path throws; the catch
				// then drops just that entry.
				final StatFs statFs = new StatFs(voldPath);
				if (!path.exists() || !path.isDirectory() || !path.canWrite() || statFs.getBlockCount() == 0) {
					sVold.remove(i--);
				}
				i++;
			} catch (final IllegalArgumentException e) {
				// unreadable mount point, drop only this entry
				sVold.remove(i);
			}
		}

	}

	private static void setProperties() {
		// set properties
		final ArrayList<String> labellist = new ArrayList<String>();

		final Boolean isExRemovable = isExternalStorageRemovable();
		final Boolean isExEmulated = isExternalStorageEmulated();
		// becomes 1 when the first mount point is labelled as external card 1
		int indexOffset = 0;

		// Entry 0 is the primary storage and is labelled internal, external 1 or "Auto" depending
		// on what the Environment reports.
		if (sVold.size() > 0) {
			final long sizeT = AppUtils.getSizeBytes(sVold.get(0));
			final long free = AppUtils.getAvailableFreeBytes(sVold.get(0));
			String size = ""; //$NON-NLS-1$
			if (!(sizeT == -1 || free == -1)) {
				size = sContext.getString(R.string.size) + ": " + AppUtils.getSizeStringFromBytes(AppUtils.getSizeBytes(sVold.get(0))); //$NON-NLS-1$ //$NON-NLS-2$
				size = size + " " + sContext.getString(R.string.free) + ": " + AppUtils.getSizeStringFromBytes(AppUtils.getAvailableFreeBytes(sVold.get(0))); //$NON-NLS-1$ //$NON-NLS-2$
			}

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD && (isExRemovable != null || isExEmulated != null)) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && isExEmulated != null) {
					// Unboxing isExRemovable throws if it is null while isExEmulated is not.
					if (isExRemovable && !isExEmulated) {
						labellist.add(sContext.getString(R.string.data_location_move_sd_card_external) + " 1" + "\n" + size); //$NON-NLS-1$
						indexOffset = 1;
					} else {
						labellist.add(sContext.getString(R.string.data_location_move_sd_card_internal) + "\n" + size); //$NON-NLS-1$
					}
				} else {
					// Reached when isExRemovable is null on Gingerbread, which would throw on
					// unboxing.
					if (isExRemovable) {
						labellist.add(sContext.getString(R.string.data_location_move_sd_card_external) + " 1" + "\n" + size); //$NON-NLS-1$
						indexOffset = 1;
					} else {
						labellist.add(sContext.getString(R.string.data_location_move_sd_card_internal) + "\n" + size); //$NON-NLS-1$ //$NON-NLS-2$
					}
				}

			} else {
				// storage state unknown (below sdk 9)
				labellist.add("Auto, " + size); //$NON-NLS-1$
			}
			if (sVold.size() > 1) {
				// add external locations
				for (int i = 1; i < sVold.size(); i++) {
					final long sizeSub = AppUtils.getSizeBytes(sVold.get(i));
					final long freeSub = AppUtils.getAvailableFreeBytes(sVold.get(i));
					String sizesub = ""; //$NON-NLS-1$

					if (!(sizeSub == -1 || freeSub == -1)) {
						sizesub = sContext.getString(R.string.size) + ": " + AppUtils.getSizeStringFromBytes(AppUtils.getSizeBytes(sVold.get(i))); //$NON-NLS-1$ //$NON-NLS-2$
						sizesub = sizesub + " " + sContext.getString(R.string.free) + ": " //$NON-NLS-1$ //$NON-NLS-2$
								+ AppUtils.getSizeStringFromBytes(AppUtils.getAvailableFreeBytes(sVold.get(i)));
					}
					// When entry 0 was labelled external 1, later cards are numbered from 2: with
					// offset 1, i = 1 gives "external 2".
					labellist.add(sContext.getString(R.string.data_location_move_sd_card_external) + " " + (i + indexOffset) + "\n"
							+ sizesub);
				}
			}
		}
		labels = new ArrayList<String>(labellist);
		paths = new ArrayList<String>(sVold);
		count = Math.min(labels.size(), paths.size());
		// Clearing lets a later call of determineStorageOptions start again from the single
		// default path.
		sVold.clear();
	}

	/**
	 * Pairs path with label by index and stops at the shorter list; paths and labels must be set
	 * by determineStorageOptions first.
	 */
	public static List<Pair<String, String>> getPathDes() {
		final List<Pair<String, String>> ret = new ArrayList<Pair<String, String>>();
		for (int i = 0; i < paths.size(); i++) {
			if (i < labels.size()) {
				ret.add(new Pair<String, String>(paths.get(i), labels.get(i)));
			} else {
				break;
			}
		}
		return ret;
	}

	public static List<SDCardStructure> getPathDesNew() {
		final String[] sdPaths = getStorageDirectories();

		final List<SDCardStructure> ret = new ArrayList<SDCardStructure>();
		for (final String sdString : sdPaths) {
			long sizesub = -1;
			// Only paths reporting a positive size are kept.
			if ((sizesub = AppUtils.getSizeBytes(sdString)) > 0) {
				long freeSub = AppUtils.getAvailableFreeBytes(sdString);
				ret.add(new SDCardStructure(sdString, freeSub, sizesub));
			}
		}

		return ret;
	}

	public static List<String> getPaths() {
		return paths;
	}

	private static Boolean isExternalStorageRemovable() {
		Boolean result = null;
		try {
			final Class<Environment> enClass = Environment.class;
			final Method m = enClass.getMethod("isExternalStorageRemovable");
			result = (Boolean) m.invoke(null);
		} catch (final Throwable t) {
			// Environment.isExternalStorageRemovable(), doesn't exist.
		}
		return result;
	}

	private static Boolean isExternalStorageEmulated() {
		Boolean result = null;
		try {
			final Class<Environment> enClass = Environment.class;
			final Method m = enClass.getMethod("isExternalStorageEmulated");
			result = (Boolean) m.invoke(null);
		} catch (final Throwable t) {
			// Environment.isExternalStorageEmulated(), doesn't exist.
		}
		return result;
	}

	public static String[] getStorageDirectories() {

		// A set, so the same path from several variables appears once; order of the returned array
		// is not fixed.
		final Set<String> rv = new HashSet<String>();
		// A variety of ways (in order)
		// 1. @Deprecated EXTERNAL_STORAGE
		// 2. EXTERNAL_STORAGE + EMULATED_STORAGE_TARGET

		final String rawEmulatedStorageTarget = System.getenv("EMULATED_STORAGE_TARGET");
		if (TextUtils.isEmpty(rawEmulatedStorageTarget)) {
			// Device has physical external storage; use plain paths.
			if (TextUtils.isEmpty(MAIN_SD_CARD_PATH)) {
				// EXTERNAL_STORAGE undefined; falling back to default.
				rv.add("/storage/sdcard0");
			} else {
				rv.add(MAIN_SD_CARD_PATH);
			}
		} else {
			// Device has emulated storage; external storage paths should have
			// user ID in them.
			String rawUserId = "";
			// Below Jelly Bean MR1 no user id is added and the emulated target is used as is.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
			} else {
				final String path = Environment.getExternalStorageDirectory().getAbsolutePath();
				final String[] folders = DIR_SEPORATOR.split(path);
				// The last path segment is taken as the user id only if it parses as an integer,
				// e.g. "/storage/emulated/0" gives "0".
				final String lastFolder = folders[folders.length - 1];
				boolean isDigit = false;
				try {
					Integer.valueOf(lastFolder);
					isDigit = true;
				} catch(final NumberFormatException ignore) {
				}
				rawUserId = isDigit ? lastFolder : "";
			}
			// /storage/emulated/0[1,2,...]
			if (TextUtils.isEmpty(rawUserId)) {
				rv.add(rawEmulatedStorageTarget);
			} else {
				rv.add(rawEmulatedStorageTarget + File.separator + rawUserId);
			}
		}
		// Add all secondary storages
		final String rawSecondaryStoragesStr = System.getenv("SECONDARY_STORAGE");
		if (!TextUtils.isEmpty(rawSecondaryStoragesStr)) {
			// All Secondary SD-CARDs split into array
			final String[] rawSecondaryStorages = rawSecondaryStoragesStr.split(File.pathSeparator);
			Collections.addAll(rv, rawSecondaryStorages);
		}
		return rv.toArray(new String[rv.size()]);
	}

	public static boolean isOnMainSDCard(final File file) {
		// Plain prefix test, so a sibling such as "/sdcard0" also matches a main directory
		// "/sdcard".
		return file.getAbsolutePath().startsWith(Environment.getExternalStorageDirectory().getAbsolutePath());

	}

	/**
	 * Returns null when no entry is the default.
	 */
	public static SDCardStructure getDefaultCardStructure(final List<SDCardStructure> list) {
		for (final SDCardStructure sdCardStructure : list) {
			if(sdCardStructure.isDefault()){
				return sdCardStructure;
			}
		}
		return null;
	}
}// SDCardFinder
