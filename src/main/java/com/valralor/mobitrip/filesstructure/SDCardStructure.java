/*
 * Holds one storage location with the free and total bytes given at construction. It is marked
 * default when its path contains the primary external storage directory. getLabel and
 * getSizeString turn it into display text, and two instances are equal when their paths are equal.
 */
package com.valralor.mobitrip.filesstructure;

import android.content.Context;
import android.os.Environment;

import com.valralor.mobitrip.R;
import com.valralor.mobitrip.utils.AppUtils;

public class SDCardStructure {
	private String path;
	private long freeSize;
	private long totalSize;
	private boolean isDefault;

	public SDCardStructure(final String path, final long freeSize, final long totalSize) {
		this.path = path;
		this.freeSize = freeSize;
		this.totalSize = totalSize;
		// This is a substring test, so any path containing the primary directory's path also
		// counts as default.
		isDefault = path.contains(Environment.getExternalStorageDirectory().getAbsolutePath());
	}

	public String getPath() {
		return path;
	}

	public long getFreeSize() {
		return freeSize;
	}

	public long getTotalSize() {
		return totalSize;
	}

	public boolean isDefault() {
		return isDefault;
	}

	public String getLabel(final Context context) {
		return isDefault ? context.getString(R.string.data_location_main_sd_dir) : context
				.getString(R.string.data_location_additional_sd_dir);
	}

	public String getSizeString(final Context context) {
		String sizesub = "";
		// The stored sizes only decide whether any text is shown; the printed figures are read
		// again from the path, so they can differ from the getters.
		if (!(totalSize == -1 || freeSize == -1)) {
			sizesub = context.getString(R.string.size) + ": " + AppUtils.getSizeStringFromBytes(AppUtils.getSizeBytes(path));
			sizesub = sizesub + " " + context.getString(R.string.free) + ": " + AppUtils.getSizeStringFromBytes(AppUtils.getAvailableFreeBytes(path));
		}
		return sizesub;
	}

	@Override
	public boolean equals(final Object o) {
		if (o instanceof SDCardStructure) {
			final SDCardStructure in = (SDCardStructure) o;
			return in.getPath().equals(getPath());
		}
		return false;
	}

	/**
	 * Equal paths have equal lengths, so this agrees with equals; distinct paths of the same
	 * length share a hash.
	 */
	@Override
	public int hashCode() {
		return path.length();
	}
}
