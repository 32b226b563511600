/*
 * Tracks which data packet wrappers are selected in an upgrade list by reacting to check changes
 * reported by the list view.
 */
package com.valralor.mobitrip.loading;

import com.valralor.mobitrip.loading.dialogs.UpgradeManagerDialog;
import com.valralor.mobitrip.loading.wrappers.DataPacketDefWrapper;
import com.valralor.mobitrip.ui.controls.CheckerListener;
import com.valralor.mobitrip.ui.controls.DownloadCheckerListView;

import java.util.HashSet;
import java.util.Set;

public class UpgradeProgramCheckerManager implements CheckerListener<UpgradeManagerDialog.LineWrapper>{
	private DownloadCheckerListView conView;
	private Set<DataPacketDefWrapper> activeList;
	public UpgradeProgramCheckerManager(DownloadCheckerListView conView) {
		this.conView = conView;
		activeList = new HashSet<DataPacketDefWrapper>();
	}
	/**
	 * Mirrors the check into the view, adds or removes all of that line's wrappers, then refreshes
	 * the list. A wrapper shared by two lines is removed when either line is unchecked.
	 */
	@Override
	public void onCheckChanged(UpgradeManagerDialog.LineWrapper view, int position, boolean check) {
		conView.setCheck(position, check);
		if(check){
			activeList.addAll(view.getDataPacketDefWrapper());
		} else {
			activeList.removeAll(view.getDataPacketDefWrapper());
		}
		conView.notifyDataSetChanged();
	}
	
	/**
	 * Returns the live set, so later check changes show through it.
	 */
	public Set<DataPacketDefWrapper> getEnabledChecked() {
		return activeList;
	}
}
