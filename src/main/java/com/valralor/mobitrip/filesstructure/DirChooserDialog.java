/*
 * Lets the user pick a directory through AndroidFileBrowser inside a dialog and passes the result
 * to onFileChooseAction. The title area shows the path being browsed and holds a cancel button, a
 * jump-to-SD-card list and a create-folder action. The bottom panel offers the default location or
 * applying the browsed directory. A pick does not close the dialog itself, so the callback must
 * call dismiss(). The inner NewDirDialog creates a subfolder in the browsed directory and moves
 * the browser into it, and Back walks up toward the root.
 */
package com.valralor.mobitrip.filesstructure;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valralor.mobitrip.R;
import com.valralor.mobitrip.UniqueViewIdGenerator;
import com.valralor.mobitrip.ui.AndroidFileBrowser;
import com.valralor.mobitrip.ui.UiUtils;
import com.valralor.mobitrip.ui.controls.AdvancedImageButton;
import com.valralor.mobitrip.ui.controls.CustomtTitle;
import com.valralor.mobitrip.utils.Action;
import com.valralor.mobitrip.utils.ActionSingle;
import com.valralor.mobitrip.utils.DirUtils;

import java.io.File;

public class DirChooserDialog {
	/**
	 * Shows the absolute path that the browser reports through its second callback whenever the
	 * directory changes.
	 */
	private TextView path;

	private Context context;
	// Dialog
	private Dialog dialog;
	private NewDirDialog newDirDialog;
	private AndroidFileBrowser androidFileBrowser;

	public DirChooserDialog(final ActionSingle<File> onFileChooseAction, Context context) {
		this.context = context;
		init(onFileChooseAction);
	}

	private void init(final ActionSingle<File> onFileChooseAction) {
		// This callback reads androidFileBrowser, which is created further down; that works
		// because it only runs after a folder is created, by which point init has finished.
		newDirDialog = new NewDirDialog(new ActionSingle<File>() {

			@Override
			public void doIt(File dir) {
				if (dir != null) {
					androidFileBrowser.setDirLocation(dir);
				}

			}
		}, context);
		path = new TextView(context);

		AdvancedImageButton cancelButton = new AdvancedImageButton(R.drawable.newcancel, context);
		cancelButton.setOnClick(new Action() {

			@Override
			public void doIt() {
				dialog.dismiss();
			}
		});

		View createDir = UiUtils.getRightSmallActionLayout(R.drawable.createfolder, R.string.data_location_move_create_dir, new Action() {

			@Override
			public void doIt() {
				newDirDialog.show(androidFileBrowser.getCurrentDirectory());
			}
		}, true, false, UiUtils.isXLarge(), context);
		View chooseSdCard = UiUtils.getLeftSmallActionLayout(R.drawable.sdcard, R.string.data_location_move_create_sd_cards, new Action() {

			@Override
			public void doIt() {
				SdCardListDialog sdCardsDialog = new SdCardListDialog(context);
				sdCardsDialog.show(SDCardFinder.getPathDesNew(), new ActionSingle<String>() {

					@Override
					public void doIt(String t) {
						if (t != null) {
							File file = new File(t);
							if (file.exists()) {
								// The browser only jumps to card paths that exist.
								androidFileBrowser.setDirLocation(new File(t));
							}
						}
					}

				}, true, false);
			}
		}, true, false, UiUtils.isXLarge(), context);
		// The card button is hidden when SDCardFinder.getPaths() returns no paths.
		chooseSdCard.setVisibility(SDCardFinder.getPaths().size() > 0 ? View.VISIBLE : View.GONE);

		final CustomtTitle customtTitle = new CustomtTitle(context);
		customtTitle.setText(R.string.data_location_move_choose_dir);
		customtTitle.addToTitleLine(cancelButton);
		customtTitle.addToBelowLine(path);
		LinearLayout layout = new LinearLayout(context);
		layout.addView(chooseSdCard);
		layout.addView(createDir);

		customtTitle.addToBelowLine(layout);
		RelativeLayout relativeLayout = new RelativeLayout(context);

		androidFileBrowser = new AndroidFileBrowser(context, onFileChooseAction, new ActionSingle<File>() {

			@Override
			public void doIt(File t) {
				if (t != null) {
					path.setText(t.getAbsolutePath());
				}
			}
		});

		androidFileBrowser.setId(UniqueViewIdGenerator.getId());
		RelativeLayout.LayoutParams layoutRule;
		View setDefualt = UiUtils.getLeftSmallActionLayout(R.drawable.setdefaultlocation, R.string.data_location_move_create_dir_default, new Action() {

			@Override
			public void doIt() {
				// The default location bypasses the browser and the namespace check below, and is
				// passed as is.
				onFileChooseAction.doIt(new File(DirUtils.APPLICATION_DEFAULT_DIR));

			}
		}, true, false, UiUtils.isXLarge(), context);

		View apply = UiUtils.getRightSmallActionLayout(R.drawable.applylocation, R.string.data_location_move_apply, new Action() {

			@Override
			public void doIt() {
				File file = androidFileBrowser.getCurrentDirectory();
				// The result always ends in APPLICATION_NAMESPACE. Browsing "/a/b" yields
				// "/a/b/<namespace>", which need not exist yet, while a directory already named
				// that way is passed unchanged.
				if (file.getName().equals(DirUtils.APPLICATION_NAMESPACE)) {
					onFileChooseAction.doIt(file);
				} else {

					onFileChooseAction.doIt(new File(androidFileBrowser.getCurrentDirectory(), DirUtils.APPLICATION_NAMESPACE));
				}
			}
		}, true, false, UiUtils.isXLarge(), context);

		LinearLayout buttomPannel = new LinearLayout(context);
		buttomPannel.setPadding(4, 4, 4, 4);
		buttomPannel.setGravity(Gravity.CENTER);
		buttomPannel.setId(UniqueViewIdGenerator.getId());
		buttomPannel.addView(setDefualt);
		buttomPannel.addView(apply);

		// The bottom panel is added first, with the id set above, so the browser can be laid out
		// ABOVE it and fill the remaining height.
		layoutRule = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		layoutRule.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		relativeLayout.addView(buttomPannel, layoutRule);

		layoutRule = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		layoutRule.addRule(RelativeLayout.ABOVE, buttomPannel.getId());
		relativeLayout.addView(androidFileBrowser, layoutRule);

		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setCustomTitle(customtTitle);
		builder.setView(relativeLayout);
		builder.setOnKeyListener(new DialogInterface.OnKeyListener() {

			@Override
			public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent paramKeyEvent) {
				// Back goes up one directory; at the top level it closes the dialog
				if ((keyCode == KeyEvent.KEYCODE_BACK) && (paramKeyEvent.getAction() == KeyEvent.ACTION_UP)) {
					// getParentFile() is null only at the filesystem root, which is where Back
					// closes the dialog instead.
					File currentFile = androidFileBrowser.getCurrentDirectory().getParentFile();
					if (currentFile != null) {
						androidFileBrowser.setDirLocation(currentFile);
					} else {
						dialog.dismiss();
					}
				}
				// Returning true for every key marks all key events as handled, so Back acts only
				// through the branch above.
				return true;
			}
		});

		dialog = builder.create();

	}

	public void show() {
		dialog.show();
	}

	public void dismiss() {
		dialog.dismiss();
	}

	/**
	 * Uses the outer class's context field; its constructor's context argument is ignored.
	 */
	private class NewDirDialog {

		private Dialog dialog;
		private File currentDir;
		private EditText dirName;
		private ActionSingle<File> onCreateAction;

		public NewDirDialog(ActionSingle<File> onCreateAction, Context context) {
			this.onCreateAction = onCreateAction;
			init();
		}

		private void init() {
			LinearLayout layout = new LinearLayout(context);
			layout.setPadding(6, 6, 6, 6);
			layout.setOrientation(LinearLayout.VERTICAL);
			dirName = new EditText(context);
			dirName.setHint(R.string.data_location_move_create_dir_hint);
			View createDirAction = UiUtils.getLeftSmallActionLayout(R.drawable.applylocation, R.string.data_location_move_create_dir_action, new Action() {

				@Override
				public void doIt() {
					// An empty name or a missing directory skips creation, but the dialog still
					// closes.
					if (currentDir != null && dirName.length() > 0) {

						File newDir = new File(currentDir.getAbsolutePath(), dirName.getText().toString());

						// mkdir() returns false when the folder already exists or cannot be made,
						// and in that case the browser is not moved.
						if (!newDir.mkdir()) {
							UiUtils.showErrorMessage(R.string.data_location_move_create_dir_failed, context);
						} else if (onCreateAction != null) {
							onCreateAction.doIt(newDir);
						}
					}
					dialog.dismiss();

				}
			}, true, false, false, context);

			layout.setOrientation(LinearLayout.VERTICAL);
			layout.addView(dirName);
			layout.addView(createDirAction);
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setTitle(R.string.data_location_move_create_dir);
			builder.setIcon(R.drawable.createfolder);
			builder.setView(layout);
			dialog = builder.create();
		}

		public void show(File currentDir) {
			if (currentDir != null) {
				// Clears the previous name each time the dialog opens; a null directory means the
				// dialog is not shown at all.
				dirName.setText("");
				this.currentDir = currentDir;
				dialog.show();
			}
		}
	}
}
