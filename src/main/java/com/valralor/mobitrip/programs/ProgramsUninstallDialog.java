/*
 * Builds the dialogs used to uninstall programs or single place modes of a program. show() calls
 * load(), which creates a list dialog with one row per program read from the modes manager,
 * followed by a remove-all row. Picking a program runs OpenProgramDeleteDialog, which opens a
 * second dialog for removing the whole program or one of its modes. Each removal asks for a yes/no
 * confirmation. If the affected program or mode is the active one, it requests an active place
 * mode update, then calls the modes manager. The finish callbacks dismiss the program dialog,
 * refill the shared list through refresh() and run the caller's onFinish.
 */
package com.valralor.mobitrip.programs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valralor.mobitrip.R;
import com.valralor.mobitrip.loading.urlmanager.LoaderManager;
import com.valralor.mobitrip.preferences.MobiTripContext;
import com.valralor.mobitrip.ui.UIAction;
import com.valralor.mobitrip.ui.UIActionNoRightPanel;
import com.valralor.mobitrip.ui.UiUtils;
import com.valralor.mobitrip.ui.controls.SimpleUIActionView;
import com.valralor.mobitrip.ui.controls.UIActionListView;
import com.valralor.mobitrip.ui.controls.UIActionView;
import com.valralor.mobitrip.utils.Action;

import java.util.ArrayList;
import java.util.List;

public class ProgramsUninstallDialog {

	private Context context;
	private ProgramModesManager modesManager;
	/**
	 * List dialog created by load(). It stays null until show() or load() runs, which is why
	 * dismiss() checks it.
	 */
	private Dialog dialog;
	/**
	 * Caller's callback, run after each single-mode or whole-program removal finishes.
	 */
	private Action mainOnFinish;
	/**
	 * Replaced by every load() and refilled by refresh(), so refresh() can only run after load()
	 * has created it.
	 */
	private UIActionListView listView;
	private MobiTripContext mobiTripContext;
	private LoaderManager urlLoadingManager;

	public ProgramsUninstallDialog(LoaderManager urlLoadingManager, Action onFinish, MobiTripContext mobiTripContex, Context context) {
		this.context = context;
		this.mainOnFinish = onFinish;
		this.modesManager = ProgramModesManager.getProgramModesManager(mobiTripContex, context);
		this.mobiTripContext = mobiTripContex;
		this.urlLoadingManager = urlLoadingManager;
	}

	/**
	 * Confirms and removes one place mode of a program. The onFinish callback is handed to the
	 * modes manager rather than run here.
	 */
	private class ProgramModeDeleteAction extends Action {

		private Program program;
		private ProgramModeType placeModeType;
		private Action onFinish;
		/**
		 * Last confirmation dialog this action opened. It is dismissed on the next run so the new
		 * one replaces it.
		 */
		private Dialog dialog;

		public ProgramModeDeleteAction(Program program, ProgramModeType placeModeType, Action onFinish) {
			this.program = program;
			this.placeModeType = placeModeType;
			this.onFinish = onFinish;
		}

		@Override
		public void doIt() {
			if (dialog != null) {
				dialog.dismiss();
			}

			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setTitle(R.string.package_delete_title);
			builder.setIcon(program.getDrawable());
			builder.setMessage(R.string.package_delete_configramtion_text);
			// The confirmation body shows the mode type's icon, title and description, not the
			// program's.
			builder.setView(UiUtils.getConfigurationActionView(placeModeType.getMainIcon(context), placeModeType.getTitle(context), placeModeType
					.getDescription(context), null, context));

			builder.setNegativeButton(R.string.no, null);
			builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					// The removed mode counts as active only when the program id matches ignoring
					// case and the place mode id equals this mode type's id. The update request is
					// fired before removal starts.
					if (mobiTripContext.getActivePlaceMode() != null
							&& mobiTripContext.getActivePlaceMode().getProgramId().equalsIgnoreCase(program.getId())
							&& mobiTripContext.getActivePlaceMode().getPlaceModeId() == placeModeType.getId()) {
						mobiTripContext.fireAction(MobiTripContext.REQUEST_ACTIVE_PLACE_MODE_UPDATE);
					}
					modesManager.removeProgramMode(program, placeModeType.getId(), onFinish, context);
				}
			});
			dialog = builder.create();
			dialog.show();
		}
	}

	/**
	 * Confirms and removes a whole program. The program is wrapped so its icon, small icons, title
	 * and status description can fill the confirmation row.
	 */
	private class ProgramDeleteAction extends Action {

		private ProgramWrapper program;
		private Action onFinish;

		public ProgramDeleteAction(Program program, Action onFinish) {
			this.program = new ProgramWrapper(program, null, context);
			this.onFinish = onFinish;
		}

		@Override
		public void doIt() {
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setTitle(R.string.package_delete_title);

			LinearLayout layout = new LinearLayout(context);
			layout.setLayoutParams(UiUtils.getParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			layout.setOrientation(LinearLayout.VERTICAL);
			// setPadding takes raw pixels, so this spacing does not scale with screen density.
			layout.setPadding(8, 4, 8, 4);

			TextView message = new TextView(context);
			message.setText(R.string.package_delete_configramtion_text);
			message.setTextAppearance(context, android.R.style.TextAppearance_Medium);

			layout.addView(message);

			ImageView view = new ImageView(context);

			layout.addView(UiUtils.getConfigurationActionView(program.getMainIcon(), program.getSmallIcons(), program.getTitle(), program
					.getStatusDescription(), null, false, null, view, context));

			builder.setView(layout);
			builder.setNegativeButton(R.string.no, null);
			builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Only the program id is compared here, because every mode of the program is
					// being removed.
					if (mobiTripContext.getActivePlaceMode() != null
							&& mobiTripContext.getActivePlaceMode().getProgramId().equalsIgnoreCase(program.getProgram().getId())) {
						mobiTripContext.fireAction(MobiTripContext.REQUEST_ACTIVE_PLACE_MODE_UPDATE);
					}
					modesManager.removeProgram(program.getProgram(), onFinish, context);
				}
			});
			// builder.show() creates and shows the dialog in one step, and no reference to it is
			// kept.
			builder.show();
		}
	}

	/**
	 * Opens the per-program dialog: one row removes everything, and one row per mode removes that
	 * mode.
	 */
	private class OpenProgramDeleteDialog extends Action {

		private Program program;
		private Dialog dialog;

		public OpenProgramDeleteDialog(Program program) {
			this.program = program;
		}

		@Override
		public void doIt() {
			if (dialog != null) {
				dialog.dismiss();
			}

			// Re-reads the program by id and language so the mode rows reflect earlier removals.
			// Because the field is overwritten, each later rerun of doIt() also starts from fresh
			// data.
			program = modesManager.readProgramFromDatabase(program.getId(), program.getLanguageId());

			if (program != null) {

				// After a whole-program removal: close this dialog, refill the main list, then
				// notify the caller.
				ProgramDeleteAction delteAllAction = new ProgramDeleteAction(program, new Action() {

					@Override
					public void doIt() {
						dialog.dismiss();
						refresh();
						mainOnFinish.doIt();
					}
				});

				UIActionView allAction = UiUtils.getConfigurationActionView(new SimpleUIActionView(context.getResources().getDrawable(
						R.drawable.delressmall), null, context.getString(R.string.package_remove_all), null, delteAllAction), context);

				// Counts every mode id, including ROUTE ids that get no row below.
				int size = program.getModeTypeIds().size();

				UIActionListView modesActionListView = new UIActionListView(context);

				for (int modeId : program.getModeTypeIds()) {

					if (modeId == ProgramModeType.ROUTE.getId()) {
						continue;
					}

					ProgramModeDeleteAction deleteModeAction = new ProgramModeDeleteAction(program, ProgramModeType.getPlaceModeType(modeId),
							new Action() {

								@Override
								public void doIt() {
									// After one mode is removed, the dialog closes, the main list
									// refills and doIt() reopens this dialog from re-read data
									// before the caller is notified.
									dialog.dismiss();
									refresh();
									OpenProgramDeleteDialog.this.doIt();
									mainOnFinish.doIt();
								}
							});

					ProgramModeType modeType = ProgramModeType.getPlaceModeType(modeId);

					// When the program lists more than one mode id, a row removes only its mode.
					// When it lists exactly one, the row runs the whole-program removal, so
					// removing its last mode removes the program.
					UIAction modeAction = new SimpleUIActionView(modeType.getSmallIcon(context), null, modeType.getTitle(context), null,
							size > 1 ? deleteModeAction : delteAllAction);

					modesActionListView.add(modeAction);
				}

				LinearLayout linearLayout = new LinearLayout(context);
				linearLayout.setOrientation(LinearLayout.VERTICAL);
				linearLayout.addView(allAction);
				linearLayout.addView(UiUtils.getTextSlider(R.string.package_remove_selected_slider, context));
				linearLayout.addView(modesActionListView);

				BitmapDrawable bd = (BitmapDrawable) program.getDrawable();

				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setTitle(program.getTitle() + " - " + context.getString(R.string.package_delete_title));

				// The icon is set only when a bitmap exists, scaled to half its width; for
				// example, 64 pixels becomes 32.
				if (bd != null && bd.getBitmap() != null) {
					builder.setIcon(UiUtils.getScaleDrawableByWidth(bd, bd.getBitmap().getWidth() / 2));
				}
				builder.setView(linearLayout);

				dialog = builder.create();
				dialog.show();
			} else {
				// The program is no longer in the database, so the main list dialog is rebuilt.
				// load() creates it but does not show it.
				load();
			}
		}
	}

	public void show() {
		// load() must run first because it creates the dialog that is shown next.
		load();
		dialog.show();
	}

	public void dismiss() {
		if (dialog != null) {
			dialog.dismiss();
		}
	}

	/**
	 * Last row of the main list. Its action removes every program after a decision dialog and
	 * fires INSTALL_PROCESS_FINISHED when the manager finishes.
	 */
	private UIAction removeAll = new UIActionNoRightPanel() {

		@Override
		public String getTitle() {
			return context.getString(R.string.package_remove_all);
		}

		@Override
		public List<Drawable> getSmallIcons() {
			return new ArrayList<Drawable>();
		}

		@Override
		public Drawable getMainIcon() {
			return context.getResources().getDrawable(R.drawable.delres);
		}

		@Override
		public String getStatusDescription() {
			return null;
		}

		@Override
		public Action getAction() {
			return new Action() {

				@Override
				public void doIt() {
					// The removal runs only as the decision dialog's action.
					UiUtils.showDecisionDialog(new Action() {

						@Override
						public void doIt() {
							ProgramModesManager.getProgramModesManager(mobiTripContext, context).removeAllPrograms(new Action() {

								@Override
								public void doIt() {
									mobiTripContext.fireAction(MobiTripContext.INSTALL_PROCESS_FINISHED);
								}
							}, context);
						}
					}, null, R.string.package_remove_all, context, R.string.package_remove_all_confirmation);
				}
			};
		}
	};

	private void load() {
		// Any earlier list dialog is closed before a new list and dialog replace it.
		if (dialog != null) {
			dialog.dismiss();
		}

		listView = new UIActionListView(context);

		refresh();

		// Added after refresh(), because refresh() clears the list; this keeps the row below the
		// program rows.
		listView.add(removeAll);

		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(R.string.package_detete_dialog_title);
		builder.setView(listView);
		dialog = builder.create();
	}

	/**
	 * Clears the list and adds one row per stored program, each opening that program's delete
	 * dialog.
	 */
	private void refresh() {
		listView.clear();

		for (Program p : modesManager.getProgramFromDatabase()) {
			listView.add(new SimpleProgramWrapper(p, new OpenProgramDeleteDialog(p), context));
		}
	}
}
