/*
 * Builds a data-management dialog once, in the constructor: a scrolling column of rows for
 * checking upgrades, loading from local storage, moving the data directory, removing data and, for
 * older data files, opening data optimisation. getMainLoadingView assigns netUpdatesCheck while
 * building, and show() re-reads connectivity on each call to enable or disable that row. Most rows
 * call safeDismiss before opening their follow-up dialog; the move-data row leaves the main dialog
 * open beneath the root-directory dialog.
 */
package com.valralor.mobitrip.loading.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.valralor.mobitrip.R;
import com.valralor.mobitrip.filesstructure.ChangeRootDirDialog;
import com.valralor.mobitrip.instaling.InstallMapAction;
import com.valralor.mobitrip.instaling.InstallPackageAction;
import com.valralor.mobitrip.loading.LocalLoadingDialog;
import com.valralor.mobitrip.loading.urlmanager.LoaderManager;
import com.valralor.mobitrip.network.NetStatusChecker;
import com.valralor.mobitrip.preferences.MobiTripContext;
import com.valralor.mobitrip.ui.UiUtils;
import com.valralor.mobitrip.utils.Action;
import com.valralor.mobitrip.utils.AppUtils;
import com.valralor.mobitrip.utils.DirUtils;

import java.io.File;

public class DataManagementDialog {

	private NetStatusChecker checker;
	private Context context;
	/**
	 * Created in the constructor, so show() can always display it.
	 */
	private Dialog mainDialog;
	private Dialog packageDialog;
	private Dialog mapDialog;
	private LocalLoadingDialog localLoadingDialog;
	private ChangeRootDirDialog fileLocationChangeDialog;
	private UpgradeManagerDialog upgradeDialog;
	private View netUpdatesCheck;
	private MobiTripContext mobiTripContext;
	private UninstallDialog uninstallDialog;
	
	public DataManagementDialog(
			LoaderManager loadingManager,
			NetStatusChecker checker,
			UpgradeManagerDialog upgradeDialog,
			ChangeRootDirDialog changeRootDirDialog,
			InstallPackageAction packageInstallAction,
			InstallMapAction mapInstallAction,
			MobiTripContext mobiTripContext,
			Context context) {
		this.checker = checker;
		this.context = context;
		this.upgradeDialog = upgradeDialog;
		this.mobiTripContext = mobiTripContext;
		localLoadingDialog = new LocalLoadingDialog(
				R.string.place_choose_places_package,
				context,
				packageInstallAction,
				mapInstallAction);
		fileLocationChangeDialog = changeRootDirDialog;
		
		uninstallDialog = new UninstallDialog(loadingManager,mobiTripContext,context);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(R.string.data_managament);
		// Building the view here assigns netUpdatesCheck, which show() relies on.
		builder.setView(getMainLoadingView(context));
		mainDialog = builder.create();
	}
	
	
	public void show(){
		mainDialog.show();
		// Connectivity may have changed since construction, so the upgrade row's enabled state is
		// refreshed on every show.
		netUpdatesCheck.setEnabled(checker.isConnected());
	}
	
	
	/**
	 * Asks for confirmation, then deletes the application directory on a background thread while a
	 * progress dialog is shown.
	 */
	private Action cleanUpAction = new Action() {
		
		@Override
		public void doIt() {
			UiUtils.showDecisionDialog(new Action() {
				
				@Override
				public void doIt() {
					final ProgressDialog dialog = UiUtils.getProgressDialog(
							context, 
							R.string.sd_card_cleaning);
					dialog.show();
					
					// The deletion runs off the UI thread, and the progress dialog is passed to
					// removeDirectory.
					Thread del = new Thread(){
						public void run() {
							AppUtils.removeDirectory(
									new File(DirUtils.APPLICATION_DIR),
									true, 
									false,
									dialog);
							dialog.dismiss();
						};
					};
					
					del.start();
					
				}
			}, null,R.string.sd_card_clean_title,
					context, R.string.sd_card_clean_question);
		}
	};

	private ViewGroup getMainLoadingView(Context context) {
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);

		netUpdatesCheck = UiUtils.getConfigurationActionView(
				R.drawable.packupgradewifi, 
				R.string.all_upgrade_check,
				R.string.load_modes_net_desription,
				new Action() {
					
					@Override
					public void doIt() {
						safeDismiss();
						upgradeDialog.checkAndShowUpgrade();
					}
				} , context);
		
		// Starting state; show() updates it again.
		netUpdatesCheck.setEnabled(checker.isConnected());
		
		layout.addView(netUpdatesCheck);

		View sdView = UiUtils.getConfigurationActionView(R.drawable.downloadpacksd,
				R.string.load_from_sd_title, new Action() {
					
					@Override
					public void doIt() {
						safeDismiss();
						localLoadingDialog.show();
					}
				}, context);
		layout.addView(sdView);

		// No safeDismiss here, unlike the other rows.
		View moveData = UiUtils.getConfigurationActionView(
				R.drawable.movedata,
				R.string.data_location_move_title,
				 new Action(){
					@Override
					public void doIt() {
						fileLocationChangeDialog.show();
					}
				 }, context);
		
		layout.addView(moveData);
		
		View unistallData = UiUtils.getConfigurationActionView(
				R.drawable.delres, 
				R.string.data_removal,
				new Action() {
					@Override
					public void doIt() {
						safeDismiss();
						uninstallDialog.show();
					}
				}, context);
		
		layout.addView(unistallData);
		
		// The optimisation row appears only when either old-file check in AppUtils is true.
		if (AppUtils.isVeryOldFile() || AppUtils.isOldFile()){
			View dataOptymalization = UiUtils.getConfigurationActionView(
					R.drawable.conf, 
					R.string.data_move_title,
					new Action() {
						@Override
						public void doIt() {
							safeDismiss();
							mobiTripContext.fireAction(MobiTripContext.OPEN_DATA_OPTYMALIZATION);
						}
					}, context);
			
			layout.addView(dataOptymalization);
		}
		
		// The clean-up row is built only below KitKat and only when the application directory
		// differs from the default.
		if (
				Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT &&
				!DirUtils.APPLICATION_DIR.equals(DirUtils.APPLICATION_DEFAULT_DIR)
				){
			UiUtils.getConfigurationActionView(
					R.drawable.cleansd,
					R.string.sd_card_clean_title,
					R.string.sd_card_clean_description,
					cleanUpAction, 
					context);
		}
		
		// Wrapped in a ScrollView so the rows can scroll when they exceed the dialog's height.
		ScrollView scrollView = new ScrollView(context);
		scrollView.addView(layout);
		return scrollView;
	}
	
	/**
	 * Dismisses each held dialog that is not null.
	 */
	private void safeDismiss(){
		if (mainDialog!=null){
			mainDialog.dismiss();
		}
		
		if (packageDialog != null){
			packageDialog.dismiss();
		}
		
		if (mapDialog != null){
			mapDialog.dismiss();
		}
	}
	
	
}
