/*
 * Moves the app's data directory from one folder to another while a dialog shows progress.
 * startCopy runs the MoveLocationFile task in the background. The task checks free space, copies
 * the tree recursively and stores the new path in the default shared preferences. It then deletes
 * the source on success, or the partly written destination on failure. Progress values are posted
 * back to the UI thread to drive the bar and text, and the cancel button sets a volatile flag that
 * the copy loop polls. On success the task asks the app to restart; on failure it shows an error
 * and closes the dialog.
 */
package com.valralor.mobitrip.filesstructure;

import android.app.Dialog;
import android.content.Context;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Pair;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.valralor.mobitrip.MTLog;
import com.valralor.mobitrip.R;
import com.valralor.mobitrip.preferences.MobiTripContext;
import com.valralor.mobitrip.ui.UiUtils;
import com.valralor.mobitrip.utils.Action;
import com.valralor.mobitrip.utils.AppUtils;

import java.io.File;

public class DirCopyDialog extends Dialog {

	/**
	 * The failure codes are all negative so that copyFile's success value of 1 and the copy >= 0
	 * checks keep them apart; onPostExecute maps each code to a message.
	 */
	private static final int ERROR_CODE_NO_ENOUGH_SPACE = -4;
	private static final int ERROR_CODE_STOPPED = -3;
	private Context context;
	private View cancelButton;
	private static final int ERROR_CODE_CANNOT_COPY_FILE = -2;
	private static final int ERROR_CODE_CANNOT_CREATE_DIR = -1;

	/**
	 * Written by the cancel action on the UI thread and read by the copy loop on the worker
	 * thread, which is why it is volatile.
	 */
	private volatile boolean stop = false;

	private File from;
	private File to;
	private ProgressBar progressBar;
	private TextView progressDescription;
	private TextView notification;
	private MobiTripContext mobiTripContext;

	public DirCopyDialog(final File from, final File to, final MobiTripContext mobiTripContext, Context context) {
		super(context);
		this.context = context;
		this.from = from;
		this.to = to;
		this.mobiTripContext = mobiTripContext;
		init();
	}

	/**
	 * Builds the layout in code: a horizontal bar that stays indeterminate until an update arrives
	 * with a positive total, a status line, a notice and a cancel action. requestWindowFeature has
	 * to run before setContentView.
	 */
	private void init() {
		requestWindowFeature(Window.FEATURE_LEFT_ICON);
		setTitle(R.string.data_location_move_in_progress);

		LinearLayout ll = new LinearLayout(context);
		ll.setOrientation(1);

		progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
		progressBar.setPadding(8, 4, 4, 8);
		progressBar.setIndeterminate(true);
		progressBar.setKeepScreenOn(true);
		ll.addView(progressBar, UiUtils.getParams(LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));

		progressDescription = UiUtils.getBaseTextView(false, context);
		progressDescription.setPadding(8, 4, 4, 8);
		progressDescription.setText(R.string.data_location_move_analysis);
		ll.addView(progressDescription);

		notification = UiUtils.getBaseTextView(false, context);
		notification.setPadding(8, 4, 4, 8);
		notification.setText(R.string.data_location_move_copy_close_notification);
		ll.addView(notification);

		cancelButton = UiUtils.getLeftSmallActionLayout(context.getResources().getDrawable(R.drawable.newcancel),
				context.getString(R.string.data_location_move_cancel), new Action() {

					@Override
					public void doIt() {
						// Only requests a stop. copyFile sees it before its next entry, and the
						// destination cleanup still runs afterwards.
						stop = true;
					}
				}, true, false, false, context);
		cancelButton.setPadding(4, 4, 4, 4);
		ll.addView(cancelButton, UiUtils.getParams(LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));

		setContentView(ll);

		setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, R.drawable.movedata);
	}

	/**
	 * The task is started before show(), so the worker may already be running when the dialog
	 * appears; its updates are delivered on the UI thread to the views built in init.
	 */
	public void startCopy() {
		final MoveLocationFile move = new MoveLocationFile();
		move.execute();
		show();
	}

	/**
	 * The result is 1 on success or one of the negative error codes. Progress is published as
	 * (done, total, phase).
	 */
	private class MoveLocationFile extends AsyncTask<Void, Integer, Integer> {

		private static final int IN_PROGRESS = 1;
		private static final int CLEAN_UP_SUCCESS = 2;
		private static final int CLEAN_UP_ERROR = 3;
		/**
		 * all is the entry count from AppUtils and serves as the bar maximum. progress counts the
		 * directories and files handled so far and is reset to 0 before cleanup.
		 */
		private int all = 0;
		private boolean enoughSpace = true;
		private int progress = 0;

		@Override
		protected Integer doInBackground(Void... params) {
			final Pair<Long, Integer> sizeAndNumberOfEntries = AppUtils.getSizeAndNumberOfDirectoryStructure(from);

			// A free-space reading of -1 is taken as unknown, and the copy goes ahead. Otherwise
			// the source size must be strictly below the free bytes: 500 free and 500 needed
			// returns ERROR_CODE_NO_ENOUGH_SPACE before anything is created.
			long freeSpace = AppUtils.getAvailableFreeBytes(to.getAbsolutePath());
			if (freeSpace == -1) {
				enoughSpace = true;
				// default value
			} else {
				enoughSpace = freeSpace > sizeAndNumberOfEntries.first;
			}
			if (!enoughSpace) {
				return ERROR_CODE_NO_ENOUGH_SPACE;
			} else {
				AppUtils.makeAppDirForAboveKitKat(context);
				all = sizeAndNumberOfEntries.second;
				publishProgress(progress, all, IN_PROGRESS);
				final int copy = copyFile(from, to);
				if (copy >= 0) {
					// retry storing the new location until it reads back, -1 marks success
					int check = 0;
					while (check < 5 && check != -1) {
						PreferenceManager.getDefaultSharedPreferences(context).edit()
								.putString("APPLICATION_DIR_PROPERTY_NAME", to.getAbsolutePath()).commit();
						if (PreferenceManager.getDefaultSharedPreferences(context)
								.getString("APPLICATION_DIR_PROPERTY_NAME", "")
								.equals(to.getAbsolutePath())) {
							check = -1;
						} else {
							check++;
							try {
								Thread.sleep(10);
							} catch (InterruptedException e) {
								// ignore
							}
						}
					}
				}
				progress = 0;
				// Success deletes the source tree under the source-clear label. Any failure,
				// including a user stop, deletes what was copied to the destination under the
				// destination-clear label. The boolean from delte is not used.
				delte(copy >= 0 ? from : to, copy >= 0 ? CLEAN_UP_SUCCESS : CLEAN_UP_ERROR);
				return copy;
			}
		}

		/**
		 * Deletes a directory tree depth first. Returns true if the path does not exist, and false
		 * for null, for a plain file, or at the first entry that cannot be removed, leaving the
		 * rest in place. Each entry is first renamed to its path plus the current milliseconds,
		 * and the renamed path is then deleted. One progress step is published per child entry.
		 */
		private boolean delte(File file, int status) {

			if (file == null) {
				return false;
			}
			if (!file.exists()) {
				return true;
			}

			if (file.isDirectory()) {
				String[] children = file.list();
				if (children != null)
					for (int i = 0; i < children.length; i++) {
						File f = new File(file, children[i]);
						if (f.isDirectory()) {
							boolean delete = delte(f, status);
							if (!delete) {
								return false;
							}
						} else {
							final File delFile = new File(f.getAbsolutePath() + System.currentTimeMillis());
							f.renameTo(delFile);
							if (!delFile.delete()) {
								return false;
							}
						}
						publishProgress(++progress, all, status);
					}
				final File delDir = new File(file.getAbsolutePath() + System.currentTimeMillis());
				file.renameTo(delDir);
				return delDir.delete();
			} else {
				return false;
			}

		}

		/**
		 * Copies recursively. A directory is created if absent, falling back to AppUtils.myMkDirs
		 * when mkdirs fails, and counts as one step; its children are then copied in list order.
		 * The first negative code ends the whole walk. Each file copy counts one step and is
		 * followed by a 25 ms pause. Returns 1 once everything under from is copied.
		 */
		private int copyFile(File from, File to) {
			if (from.isDirectory()) {
				if (!to.exists()) {
					if (!to.mkdirs()) {
						try {
							AppUtils.myMkDirs(to);
						} catch (Exception e) {
							MTLog.e(AppUtils.getTag(this), "Cannot create dir:" + to, e);
							return ERROR_CODE_CANNOT_CREATE_DIR;
						}
					}
				}
				publishProgress(++progress, all, IN_PROGRESS);
			}
			if (from.isDirectory()) {
				String[] list = from.list();
				// list() returns null when the directory cannot be read, which fails the copy.
				if (list == null) {
					return ERROR_CODE_CANNOT_COPY_FILE;
				}
				// The stop flag is checked only between entries, so a file already being copied
				// finishes first.
				for (String fileName : list) {
					if (DirCopyDialog.this.stop) {
						return ERROR_CODE_STOPPED;
					}
					int result = copyFile(new File(from, fileName), new File(to, fileName));
					if (result < 0) {
						return result;
					}
				}
			} else {
				if (AppUtils.copy(from, to)) {
					try {
						Thread.sleep(25);
					} catch (InterruptedException e) {
						// ignore
					}
				} else {
					return ERROR_CODE_CANNOT_COPY_FILE;
				}
				publishProgress(++progress, all, IN_PROGRESS);
			}
			return 1;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			// A total of 0 or less switches back to the indeterminate bar and the analysis text.
			// For example, values (3, 10, IN_PROGRESS) set max 10 and progress 3, and the text
			// becomes 3/10 followed by AppUtils.getProgressString(3, 10).
			if (values.length >= 2) {
				if (values[1] > 0) {
					progressBar.setIndeterminate(false);
					progressBar.setMax(values[1]);
					progressBar.setProgress(values[0]);
				} else {
					progressBar.setIndeterminate(true);
					progressDescription.setText(R.string.data_location_move_analysis);
				}
			}

			if (values.length == 3) {
				if (values[2] == IN_PROGRESS) {
					progressDescription.setText(values[0] + "/" + values[1] + "   "
							+ AppUtils.getProgressString(values[0], values[1]));
				} else if (values[2] == CLEAN_UP_ERROR) {
					progressDescription.setText(context.getString(R.string.data_location_move_clear_destination) + " "
							+ AppUtils.getProgressString(values[0], values[1]));
				} else if (values[2] == CLEAN_UP_SUCCESS) {
					progressDescription.setText(context.getString(R.string.data_location_move_clear_source) + " "
							+ AppUtils.getProgressString(values[0], values[1]));
				}
			}
		}

		@Override
		protected void onPostExecute(Integer result) {
			// The cancel action is disabled once the task ends, since the stop flag is no longer
			// read.
			cancelButton.setEnabled(false);
			if (result < 0) {
				// self closing dialog
				switch (result) {
				case ERROR_CODE_CANNOT_COPY_FILE:
					// error
					UiUtils.showErrorMessage(R.string.data_location_move_copy_error, context);
					break;
				case ERROR_CODE_CANNOT_CREATE_DIR:
					// error
					UiUtils.showErrorMessage(R.string.data_location_move_dir_create_error, context);
					break;
				case ERROR_CODE_NO_ENOUGH_SPACE:
					// error
					UiUtils.showErrorMessage(R.string.data_location_move_dir_no_space_error, context);
					break;
				case ERROR_CODE_STOPPED:
					// do nothing
					break;
				default:
					// error
					UiUtils.showErrorMessage(R.string.data_location_move_error, context);
					break;
				}
				DirCopyDialog.this.dismiss();
			} else {
				// Sets the data-move hint key to Long.MAX_VALUE, then waits 1.5 s before
				// requesting the restart. onPostExecute runs on the UI thread, so the dialog stays
				// on screen unchanged during that wait.
				try {
					mobiTripContext.getSharedPreferences()
					.edit()
					.putLong("KEY_SHOW_DATA_MOVE_HINT", Long.MAX_VALUE)
					.commit();
					Thread.sleep(1500);
				} catch (InterruptedException e) {
					MTLog.e(AppUtils.getTag(this), "Sleep broken", e);
				}
				mobiTripContext.fireAction(MobiTripContext.REQUEST_APP_RESTART);
			}

		}
	}

}
