/*
 * Shows a dialog with a file browser for picking a local package or map file and passes the chosen
 * file to the matching callback. The constructor stores the two callbacks and the icon mapping for
 * the two suffixes. init then builds the title bar, browser and dialog once, and show refreshes
 * the listing and displays it. Choosing a file always closes the dialog before any callback runs.
 */
package com.valralor.mobitrip.loading;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valralor.mobitrip.R;
import com.valralor.mobitrip.UniqueViewIdGenerator;
import com.valralor.mobitrip.loading.wrappers.InstallType;
import com.valralor.mobitrip.ui.AndroidFileBrowser;
import com.valralor.mobitrip.ui.controls.AdvancedImageButton;
import com.valralor.mobitrip.ui.controls.CustomtTitle;
import com.valralor.mobitrip.utils.Action;
import com.valralor.mobitrip.utils.ActionDouble;
import com.valralor.mobitrip.utils.ActionSingle;

import java.io.File;

public class LocalLoadingDialog {

	private CustomtTitle customtTitle;
	private AndroidFileBrowser fileBrowser;
	private Dialog dialog;
	private Context context;
	/**
	 * Suffix-to-icon entries handed to the browser: agz with the download icon and mgz with the
	 * map icon.
	 */
	private AndroidFileBrowser.ExtensionToIconMapping[] extensions;
	/**
	 * Receives a chosen file whose name ends in agz. It may be null, in which case picking such a
	 * file only closes the dialog.
	 */
	private ActionDouble<File, InstallType> packageLoadAction;
	/**
	 * Receives a chosen file whose name ends in mgz, with the same null handling.
	 */
	private ActionDouble<File, InstallType> mapLoadAction;

	/**
	 * Label under the title that shows the browser's current directory.
	 */
	private TextView path;

	public LocalLoadingDialog(int title, Context ctx,
			final ActionDouble<File, InstallType> action,
			final ActionDouble<File, InstallType> actoin2) {
		context = ctx;
		packageLoadAction = action;
		mapLoadAction = actoin2;

		extensions = new AndroidFileBrowser.ExtensionToIconMapping[2];
		extensions[0] = new AndroidFileBrowser.ExtensionToIconMapping("agz", ctx.getResources()
				.getDrawable(R.drawable.customdownload), 1);
		extensions[1] = new AndroidFileBrowser.ExtensionToIconMapping("mgz", ctx.getResources()
				.getDrawable(R.drawable.mapbutton), 2);
		init(title);
	}

	/**
	 * dialog is assigned only at the end of this method, so the cancel, file and key callbacks
	 * created here depend on running after init has returned.
	 */
	private void init(int title) {

		path = new TextView(context);
		AdvancedImageButton cancelButton = new AdvancedImageButton(
				R.drawable.newcancel, context);
		cancelButton.setOnClick(new Action() {
			@Override
			public void doIt() {
				dialog.dismiss();
			}
		});

		customtTitle = new CustomtTitle(context);
		customtTitle.setText(title);
		customtTitle.addToTitleLine(cancelButton);
		customtTitle.addToBelowLine(path);

		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setCustomTitle(customtTitle);

		RelativeLayout.LayoutParams paramsButton = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		paramsButton.addRule(RelativeLayout.CENTER_HORIZONTAL);
		paramsButton.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		fileBrowser = new AndroidFileBrowser(context, new ActionSingle<File>() {
			@Override
			public void doIt(File file) {
				dialog.dismiss();
				// The name suffix decides the callback, and both paths request
				// INSTALL_INTERACTIVE; a file matching neither suffix is ignored after the dialog
				// closes.
				if (file.getName().endsWith("agz")) {
					if (packageLoadAction != null) {
						packageLoadAction.doIt(file,
								InstallType.INSTALL_INTERACTIVE);
					}
				} else if (file.getName().endsWith("mgz")) {
					if (mapLoadAction != null) {
						mapLoadAction.doIt(file,
								InstallType.INSTALL_INTERACTIVE);
					}
				}
			}
		}, new ActionSingle<File>() {
			@Override
			public void doIt(File dir) {
				// This runs when the browser changes directory; a null directory leaves the label
				// as it was.
				if (dir != null) {
					path.setText(dir.getAbsolutePath());
				}
			}
		}, extensions);
		fileBrowser.setId(UniqueViewIdGenerator.getId());
		RelativeLayout.LayoutParams paramsFile = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.FILL_PARENT,
				RelativeLayout.LayoutParams.FILL_PARENT);

		RelativeLayout relativeLayout = new RelativeLayout(context);
		relativeLayout.addView(fileBrowser, paramsFile);

		builder.setView(relativeLayout);
		builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
				// Back moves up one folder and closes the dialog only at the root, where
				// getParentFile returns null. Acting on ACTION_UP alone keeps one press from
				// climbing twice.
				if (keyCode == KeyEvent.KEYCODE_BACK
						&& event.getAction() == KeyEvent.ACTION_UP) {
					File parent = fileBrowser.getCurrentDirectory()
							.getParentFile();
					if (parent != null) {
						fileBrowser.setDirLocation(parent);
					} else {
						// The listener's own dialog parameter hides the field, hence the qualified
						// reference.
						LocalLoadingDialog.this.dialog.dismiss();
					}
				}
				// Returning true consumes every key event, not just Back, so the dialog's default
				// Back handling never runs.
				return true;
			}
		});
		dialog = builder.create();
	}

	/**
	 * Refreshes the browser before every display, because the dialog and browser are built once
	 * and reused.
	 */
	public void show() {
		fileBrowser.refresh();
		dialog.show();
	}
}
