/*
 * Shows a what's-new dialog listing the release notes that are newer than a given version code.
 * getChanges turns that version into a list of string-resource pairs: a pair with a null second is
 * a release header, and a full pair is a titled change. show turns each pair into a bold title and
 * a plain description inside a scrolling layout. It skips the dialog when nothing would appear.
 * Entries come out newest release first, because the checks run from the highest threshold down.
 */
package com.valralor.mobitrip.supportdialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.util.Pair;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.valralor.mobitrip.MTLog;
import com.valralor.mobitrip.R;
import com.valralor.mobitrip.utils.AppUtils;

import java.util.ArrayList;
import java.util.List;

public class HistoryDialog {

	/**
	 * Used for the package lookup, for resources and for building views, so it must stay valid
	 * while show runs.
	 */
	private Context context;

	public HistoryDialog(Context context) {
		this.context = context;
	}

	/**
	 * lastVersion is the last version code the user saw. For example, with lastVersion 159 and an
	 * installed 159, getChanges returns nothing and no dialog appears.
	 */
	public void show(int lastVersion) {
		List<Pair<Integer, Integer>> changesList = getChanges(lastVersion);
		if (changesList.size() == 0) {
			return;
		}
		LinearLayout linearLayout = new LinearLayout(context);
		linearLayout.setOrientation(LinearLayout.VERTICAL);
		for (Pair<Integer, Integer> titleDes : changesList) {
			TextView title = new TextView(context);
			title.setTypeface(Typeface.DEFAULT_BOLD);
			// The Integer unboxes to an int, so the resource-id overload of setText is used; a
			// null id leaves the view empty.
			if (titleDes.first != null) {
				title.setText(titleDes.first);
			}
			TextView des = new TextView(context);
			if (titleDes.second != null) {
				des.setText(titleDes.second);
			}
			// A title followed by a description gets no bottom padding, so the description sits
			// directly under it. A lone title, such as a release header, gets 4 px at the bottom
			// to separate it from the next entry.
			if (title.getText().length() > 0) {
				if (des.getText().length() > 0) {
					title.setPadding(4, 0, 4, 0);
				} else {
					title.setPadding(4, 0, 4, 4);
				}
				linearLayout.addView(title);
			}
			if (des.getText().length() > 0) {
				des.setPadding(4, 0, 4, 4);
				linearLayout.addView(des);
			}
		}
		// Covers the case where every referenced string resolves to empty text, so no empty dialog
		// is shown.
		if (linearLayout.getChildCount() == 0) {
			return;
		}

		ScrollView scroll = new ScrollView(context);
		scroll.addView(linearLayout);

		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(R.string.what_is_new_title);
		builder.setIcon(R.drawable.historyofchanges);
		builder.setView(scroll);
		// Nothing is kept in a field, so each call builds and shows a fresh dialog.
		builder.show();
	}

	/**
	 * Builds the list from independent checks on lastVersion. The bug-fix entries depend on the
	 * installed version, and the per-release blocks depend only on lastVersion.
	 */
	private List<Pair<Integer, Integer>> getChanges(int lastVersion) {
		List<Pair<Integer, Integer>> ret = new ArrayList<Pair<Integer, Integer>>();
		try {
			PackageInfo pInfo = context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0);
			int currentVersionCode = pInfo.versionCode;
			// strip the OS-variant prefix so plain version numbers can be compared
			if (currentVersionCode > AppUtils.UPTODATE_OS__VERSION_CODE_PREFIX) {
				currentVersionCode -= AppUtils.UPTODATE_OS__VERSION_CODE_PREFIX;
			} else if (currentVersionCode > AppUtils.LEGACY_OS_VERSION_CODE_PREFIX) {
				currentVersionCode -= AppUtils.LEGACY_OS_VERSION_CODE_PREFIX;
			}
			// lastVersion is stripped the same way as the installed code so the two compare on the
			// same base. Because of else-if, at most one prefix is subtracted, and the up-to-date
			// prefix is tested first; for example, the up-to-date prefix plus 158 becomes 158.
			if (lastVersion > AppUtils.UPTODATE_OS__VERSION_CODE_PREFIX) {
				lastVersion -= AppUtils.UPTODATE_OS__VERSION_CODE_PREFIX;
			} else if (lastVersion > AppUtils.LEGACY_OS_VERSION_CODE_PREFIX) {
				lastVersion -= AppUtils.LEGACY_OS_VERSION_CODE_PREFIX;
			}
			// Bug-fix entries are added only when the installed version is newer than the last
			// seen and above 159. For example, installed 160 and last 159 gives a header plus one
			// change, and no older blocks, since 159 is not below 159.
			if (lastVersion < currentVersionCode) {
				if (currentVersionCode > 159) {
					ret.add(new Pair<Integer, Integer>(
							R.string.changes_bug_fix_version, null));
					ret.add(new Pair<Integer, Integer>(
							R.string.changes_bug_fix_title,
							R.string.changes_bug_fix_des));
				}
			}
		} catch (PackageManager.NameNotFoundException e) {
			MTLog.e(AppUtils.getTag(this), "Cannot check app version");
		}
		// The blocks are separate ifs, not else-if, so a low lastVersion collects every later
		// release. For example, 150 adds the 159, 158, 157, 155, 152 and 151 blocks but not 150.
		// Each block begins with a header pair whose second is null.
		if (lastVersion < 159) {
			ret.add(new Pair<Integer, Integer>(R.string.changes_159_ver, null));
			ret.add(new Pair<Integer, Integer>(R.string.changes_159_1_title,
					R.string.changes_159_1_des));
			ret.add(new Pair<Integer, Integer>(R.string.changes_159_2_title,
					R.string.changes_159_2_des));
			ret.add(new Pair<Integer, Integer>(R.string.changes_159_3_title,
					R.string.changes_159_3_des));
			ret.add(new Pair<Integer, Integer>(R.string.changes_159_4_title,
					R.string.changes_159_4_des));
		}
		if (lastVersion < 158) {
			ret.add(new Pair<Integer, Integer>(R.string.changes_158_ver, null));
			ret.add(new Pair<Integer, Integer>(R.string.changes_158_1_title,
					R.string.changes_158_1_des));
			ret.add(new Pair<Integer, Integer>(R.string.changes_158_2_title,
					R.string.changes_158_2_des));
		}
		if (lastVersion < 157) {
			ret.add(new Pair<Integer, Integer>(R.string.changes_157_ver, null));
			ret.add(new Pair<Integer, Integer>(R.string.changes_157_1_title,
					R.string.changes_157_1_des));
			ret.add(new Pair<Integer, Integer>(R.string.changes_157_2_title,
					R.string.changes_157_2_des));
			ret.add(new Pair<Integer, Integer>(R.string.changes_157_3_title,
					R.string.changes_157_3_des));
		}
		if (lastVersion < 155) {
			ret.add(new Pair<Integer, Integer>(R.string.changes_155_ver, null));
			ret.add(new Pair<Integer, Integer>(R.string.changes_155_1_title,
					R.string.changes_155_1_des));
			ret.add(new Pair<Integer, Integer>(R.string.changes_155_2_title,
					R.string.changes_155_2_des));
			ret.add(new Pair<Integer, Integer>(R.string.changes_155_3_title,
					R.string.changes_155_3_des));
		}
		if (lastVersion < 152) {
			ret.add(new Pair<Integer, Integer>(R.string.changes_152_ver, null));
			ret.add(new Pair<Integer, Integer>(R.string.changes_152_1_title,
					R.string.changes_152_1_des));
			ret.add(new Pair<Integer, Integer>(R.string.changes_152_2_title,
					R.string.changes_152_2_des));
			ret.add(new Pair<Integer, Integer>(R.string.changes_152_3_title,
					R.string.changes_152_3_des));
		}
		if (lastVersion < 151) {
			ret.add(new Pair<Integer, Integer>(R.string.changes_151_ver, null));
			ret.add(new Pair<Integer, Integer>(R.string.changes_151_1_title,
					R.string.changes_151_1_des));
			ret.add(new Pair<Integer, Integer>(R.string.changes_151_2_title,
					R.string.changes_151_2_des));
		}
		if (lastVersion < 150) {
			ret.add(new Pair<Integer, Integer>(R.string.changes_150_ver, null));
			ret.add(new Pair<Integer, Integer>(R.string.changes_150_1_title,
					R.string.changes_150_1_des));
		}
		if (lastVersion < 149) {
			ret.add(new Pair<Integer, Integer>(R.string.changes_149_ver, null));
			ret.add(new Pair<Integer, Integer>(R.string.changes_149_1_title,
					R.string.changes_149_1_des));
			ret.add(new Pair<Integer, Integer>(R.string.changes_149_2_title,
					R.string.changes_149_2_des));
			ret.add(new Pair<Integer, Integer>(R.string.changes_149_3_title,
					R.string.changes_149_3_des));
			ret.add(new Pair<Integer, Integer>(R.string.changes_149_4_title,
					R.string.changes_149_4_des));
			ret.add(new Pair<Integer, Integer>(R.string.changes_149_5_title,
					R.string.changes_149_5_des));
			ret.add(new Pair<Integer, Integer>(R.string.changes_149_6_title,
					R.string.changes_149_6_des));
		}
		if (lastVersion < 146) {
			ret.add(new Pair<Integer, Integer>(R.string.changes_146_ver, null));
			ret.add(new Pair<Integer, Integer>(R.string.changes_146_1_title,
					R.string.changes_146_1_des));
		}
		if (lastVersion < 144) {
			ret.add(new Pair<Integer, Integer>(R.string.changes_144_ver, null));
			ret.add(new Pair<Integer, Integer>(R.string.changes_144_1_title,
					R.string.changes_144_1_des));
			ret.add(new Pair<Integer, Integer>(R.string.changes_144_2_title,
					R.string.changes_144_2_des));
			ret.add(new Pair<Integer, Integer>(R.string.changes_144_3_title,
					R.string.changes_144_3_des));
			ret.add(new Pair<Integer, Integer>(R.string.changes_144_4_title,
					R.string.changes_144_4_des));
		}
		if (lastVersion < 143) {
			ret.add(new Pair<Integer, Integer>(R.string.changes_143_ver, null));
			ret.add(new Pair<Integer, Integer>(R.string.changes_143_1_title,
					R.string.changes_143_1_des));
		}
		if (lastVersion < 142) {
			ret.add(new Pair<Integer, Integer>(R.string.changes_142_ver, null));
			ret.add(new Pair<Integer, Integer>(R.string.changes_142_1_title,
					R.string.changes_142_1_des));
		}
		if (lastVersion < 141) {
			ret.add(new Pair<Integer, Integer>(R.string.changes_141_ver, null));
			ret.add(new Pair<Integer, Integer>(R.string.changes_141_1_title,
					R.string.changes_141_1_des));
			ret.add(new Pair<Integer, Integer>(R.string.changes_141_2_title,
					R.string.changes_141_2_des));
		}
		if (lastVersion < 140) {
			ret.add(new Pair<Integer, Integer>(R.string.changes_140_ver, null));
			ret.add(new Pair<Integer, Integer>(R.string.changes_140_1_title,
					R.string.changes_140_1_des));
			ret.add(new Pair<Integer, Integer>(R.string.changes_140_2_title,
					R.string.changes_140_2_des));
		}
		if (lastVersion < 139) {
			ret.add(new Pair<Integer, Integer>(R.string.changes_139_ver, null));
			ret.add(new Pair<Integer, Integer>(R.string.changes_139_1_title,
					R.string.changes_139_1_des));
		}
		if (lastVersion < 138) {
			ret.add(new Pair<Integer, Integer>(R.string.changes_138_ver, null));
			ret.add(new Pair<Integer, Integer>(R.string.changes_138_1_title,
					R.string.changes_138_1_des));
		}
		if (lastVersion < 137) {
			ret.add(new Pair<Integer, Integer>(R.string.changes_137_ver, null));
			ret.add(new Pair<Integer, Integer>(R.string.changes_137_1_title,
					R.string.changes_137_1_des));
		}
		if (lastVersion < 136) {
			ret.add(new Pair<Integer, Integer>(R.string.changes_136_ver, null));
			ret.add(new Pair<Integer, Integer>(R.string.changes_136_1_title,
					R.string.changes_136_1_des));
			ret.add(new Pair<Integer, Integer>(R.string.changes_136_2_title,
					R.string.changes_136_2_des));
			ret.add(new Pair<Integer, Integer>(R.string.changes_136_3_title,
					R.string.changes_136_3_des));
			ret.add(new Pair<Integer, Integer>(R.string.changes_136_4_title,
					R.string.changes_136_4_des));
		}
		// The list may be empty, for example when lastVersion is at or above every threshold and
		// the bug-fix condition fails; show checks for this.
		return ret;

	}
}
