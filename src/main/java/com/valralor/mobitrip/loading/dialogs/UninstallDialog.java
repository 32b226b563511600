/*
 * Builds a data-removal menu dialog with three entries: removing programs, removing maps and
 * removing everything. The constructor creates the menu from getMainLayout and then the two
 * sub-dialogs. The first two entries dismiss the menu and show one of those sub-dialogs. The third
 * asks for confirmation before removing all program modes through ProgramModesManager. The
 * sub-dialog fields are only read when an entry is clicked, so they are assigned by then even
 * though the layout is built first.
 */
package com.valralor.mobitrip.loading.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

import com.valralor.mobitrip.R;
import com.valralor.mobitrip.loading.urlmanager.LoaderManager;
import com.valralor.mobitrip.maps.MapUninstallDialog;
import com.valralor.mobitrip.preferences.MobiTripContext;
import com.valralor.mobitrip.programs.ProgramModesManager;
import com.valralor.mobitrip.programs.ProgramsUninstallDialog;
import com.valralor.mobitrip.ui.UiUtils;
import com.valralor.mobitrip.utils.Action;

public class UninstallDialog {

	private MobiTripContext mobiTripContext;
	private Context context;
	private ProgramsUninstallDialog resourceDeleteDialog;
	private LoaderManager loadingManager;
	private MapUninstallDialog resolveMapAssigement;
	private Dialog mainDialog;

	public UninstallDialog(LoaderManager loadingManager,
			final MobiTripContext mobiTripContext, Context _context) {
		super();
		this.mobiTripContext = mobiTripContext;
		this.context = _context;
		this.loadingManager = loadingManager;
		final AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(R.string.data_removal);
		builder.setView(getMainLayout(context));
		mainDialog = builder.create();
		// Once programs are removed, the server data cache is cleared and INSTALL_PROCESS_FINISHED
		// is fired before this sub-dialog closes itself.
		resourceDeleteDialog = new ProgramsUninstallDialog(loadingManager,
				new Action() {

					@Override
					public void doIt() {
						mobiTripContext.getServerDataStorage().clearCache();
						mobiTripContext
								.fireAction(MobiTripContext.INSTALL_PROCESS_FINISHED);
						resourceDeleteDialog.dismiss();
					}
				}, mobiTripContext, context);
		resolveMapAssigement = new MapUninstallDialog(mobiTripContext, context);
	}

	public void show() {
		mainDialog.show();
	}

	/**
	 * Each entry is built by UiUtils.getConfigurationActionView with the same icon, and the
	 * entries appear top to bottom in the order they are added.
	 */
	public View getMainLayout(final Context _context) {
		final LinearLayout layout = new LinearLayout(_context);
		layout.setOrientation(LinearLayout.VERTICAL);

		// Remove programs
		final View uninstallPrograms = UiUtils.getConfigurationActionView(
				R.drawable.delres, R.string.package_removal, new Action() {

					@Override
					public void doIt() {
						mainDialog.dismiss();
						resourceDeleteDialog.show();
					}
				}, _context);
		layout.addView(uninstallPrograms);

		// Remove maps
		final View uninstallMaps = UiUtils.getConfigurationActionView(
				R.drawable.delres, R.string.data_map_uninstall_title,
				new Action() {

					@Override
					public void doIt() {
						mainDialog.dismiss();
						resolveMapAssigement.show();
					}
				}, _context);
		layout.addView(uninstallMaps);
		//Remove all
		final View uninstallAll = UiUtils.getConfigurationActionView(
				R.drawable.delres, R.string.package_remove_all, R.string.package_remove_all_description,removeAllPackages, _context);
		layout.addView(uninstallAll);

		return layout;
	}

	/**
	 * Field initializers run after super() and before the constructor body, so this action is
	 * already set when the constructor calls getMainLayout and hands it to the third entry.
	 */
	private Action removeAllPackages = new Action() {

		@Override
		public void doIt() {
			UiUtils.showDecisionDialog(new Action() {
				
				@Override
				public void doIt() {
					ProgramModesManager.getProgramModesManager(mobiTripContext, context).removeAll(loadingManager, null, context);
				}
			}, null, R.string.package_remove_all, context, R.string.package_remove_all_confirmation);
		}
	};

}
