package com.valralor.mobitrip.loading;

import android.content.Context;
import android.util.Pair;

import com.valralor.mobitrip.R;
import com.valralor.mobitrip.loading.wrappers.DataPacketDefWrapper;
import com.valralor.mobitrip.loading.wrappers.FullDataRelation;
import com.valralor.mobitrip.ui.UIAction;
import com.valralor.mobitrip.ui.controls.CheckerListener;
import com.valralor.mobitrip.ui.controls.DownloadCheckerListView;

import java.util.ArrayList;
import java.util.List;

/**
 * Manager of data packets download action source
 */
public class DownloadPackageCheckerManager implements CheckerListener<UIAction> {
	/** List of available data pack items, only data packets*/
	private List<Pair<DataPacketDefWrapper,?>> packageList;
	/** Visual list of data packs*/
	private DownloadCheckerListView<?> conView;
	/** List of active packages*/
	private List<Pair<DataPacketDefWrapper,?>> activeList;
	/** Contexts*/
	private Context context;
	/**
	 * Application context constructor
	 * @param conView view
	 * @param packageList list of available packages
	 * @param context context
	 */
	public DownloadPackageCheckerManager(DownloadCheckerListView conView, List<Pair<DataPacketDefWrapper,?>> packageList, Context context) {
		this.conView=conView;
		this.packageList=packageList;
		// Stored through a raw cast so the wildcard-typed field can hold a concrete list; every
		// element added later comes from packageList.
		this.activeList=(List)new ArrayList<Pair<DataPacketDefWrapper,String>>();
		this.context=context;
	}
	/**
	 * (non-Javadoc)
	 * @see com.valralor.mobitrip.ui.controls.CheckerListener#onCheckChanged(java.lang.Object, int, boolean)
	 */
	public void onCheckChanged(UIAction source, int position, boolean isChecked) {
		// Rebuilt from scratch on every change, so getEnabledChecked() only reflects the last
		// recomputation.
		activeList.clear();
		if (isChecked) {
			// ensure lower version as not selectable
			for (int a = 0; a < conView.getIsCheckedCollection().size(); a++) {
				if (a != position) {
					// Packages that are LOWER or LOWER_OLDER than the newly checked one are forced
					// checked and locked, since the checked package already covers them.
					FullDataRelation rel = DataPacketDefWrapper.checkRelation(packageList.get(a).first, packageList.get(position).first);
					if (rel == FullDataRelation.LOWER || rel == FullDataRelation.LOWER_OLDER) {
						if (!conView.isCheck(a)) {
							conView.setCheck(a, true);
						}
						conView.setEnabled(a, false);
						conView.setOverrideDecription(a, context.getString(R.string.package_included));
					}
				}
				// Loading state is applied after the relation step so its text replaces the
				// included note for the same row.
				if (packageList.get(a).first.isLoading()) {
					conView.setOverrideDecription(a,
							context.getString(R.string.package_loading_in_progress) + "\n" + packageList.get(a).first.getPacketDescription());					
				}
				// Rows already loading or loaded stay disabled whatever the selection, so they
				// cannot be requested twice.
				if (packageList.get(a).first.isLoading() || packageList.get(a).first.isLoaded()) {
					conView.setEnabled(a, false);
				}
				 
					
			}
			
		} else {
			// ensure lower version as not selectable
			// loop. for any item selected ensure its lower versions, as unselectable
			for (int a = 0; a < conView.getIsCheckedCollection().size(); a++) {
				// On uncheck every row is reset first and then locked again only if some other
				// checked row still includes it.
				if (!packageList.get(a).first.isLoading()) {
					conView.setEnabled(a, true);
				}
				conView.setOverrideDecription(a, null);
				looop: for (int b = 0; b < conView.getIsCheckedCollection().size(); b++) {
					if (a == b) {
						continue looop;
					}
					// Only checked rows can lock another; the first match is enough, so the inner
					// loop stops there.
					if (conView.getIsCheckedCollection().get(b)) {
						FullDataRelation rel = DataPacketDefWrapper.checkRelation(packageList.get(a).first, packageList.get(b).first);
						if (rel == FullDataRelation.LOWER || rel == FullDataRelation.LOWER_OLDER) {
							conView.setEnabled(a, false);
							conView.setOverrideDecription(a, context.getString(R.string.package_included));
							break looop;
						}
					}
				}
				if (packageList.get(a).first.isLoading()) {
					conView.setOverrideDecription(a,
							context.getString(R.string.package_loading_in_progress) + "\n" + packageList.get(a).first.getPacketDescription());					
				}
				if (packageList.get(a).first.isLoading() || packageList.get(a).first.isLoaded()) {
					conView.setEnabled(a, false);
				}
				 
			}
			
		}
		// Disabled rows are left out even when checked, so packages covered by a higher one or
		// already loading are never requested separately.
		for (int k = 0; k < conView.getIsEnablededCollection().size(); k++) {
			if (conView.getIsEnablededCollection().get(k) && conView.getIsCheckedCollection().get(k)) {
				activeList.add(packageList.get(k));
			}
		}
		// Single refresh after all flags and descriptions are set.
		conView.notifyDataSetChanged();
		
	}
	/**
	 * Gets enabled and checked items
	 * @return list of enabled, checked items
	 */
	public List<Pair<DataPacketDefWrapper, ?>> getEnabledChecked() {
		// Returns the live list, which the next check change clears and refills.
		return activeList;
	}
}
