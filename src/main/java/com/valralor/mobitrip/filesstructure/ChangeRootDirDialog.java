/*
 * Builds the dialog that moves the app's data directory from DirUtils.APPLICATION_DIR to a
 * destination the user picks, and a hint that suggests such a move from time to time. Two routes
 * set the shared field `to`: the DirChooserDialog callback and the SD card list callback. Each
 * route rejects a destination equal to `from` and then redraws the location text. The move button
 * confirms the choice and then passes `from` and `to` to DirCopyDialog. checkAndShowSDCardDataMove
 * keeps a next-display time in shared preferences, and its question dialog either pushes that time
 * back or turns the hint off.
 */
package com.valralor.mobitrip.filesstructure;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valralor.mobitrip.R;
import com.valralor.mobitrip.UniqueViewIdGenerator;
import com.valralor.mobitrip.preferences.MobiTripContext;
import com.valralor.mobitrip.programs.MapType;
import com.valralor.mobitrip.programs.Program;
import com.valralor.mobitrip.programs.ProgramModesManager;
import com.valralor.mobitrip.ui.UiUtils;
import com.valralor.mobitrip.ui.controls.CustomtTitle;
import com.valralor.mobitrip.utils.Action;
import com.valralor.mobitrip.utils.ActionSingle;
import com.valralor.mobitrip.utils.AppUtils;
import com.valralor.mobitrip.utils.DirUtils;

import java.io.File;
import java.util.List;

public class ChangeRootDirDialog {

	/**
	 * Source directory, set from DirUtils.APPLICATION_DIR in the constructor; it stays null when
	 * that is null, and moveFiles then only shows the choose-directory hint.
	 */
	private File from;
	/**
	 * Destination chosen by the user; null until one is picked or after a pick is rejected for
	 * matching `from`.
	 */
	private File to;
	private TextView locationTextView;
	private Dialog dialog;
	private Context context;
	private MobiTripContext mobiTripContext;
	private DirChooserDialog chooserDialog;
	/**
	 * Created on first need by checkAndShowSDCardDataMove and kept, so a call made while it is
	 * showing returns early.
	 */
	private Dialog questionDialog;

	public ChangeRootDirDialog(MobiTripContext mobiTripContext, Context context) {
		this.context = context;
		this.mobiTripContext = mobiTripContext;
		// init() runs before `from` is assigned; that order works because `from` is only read
		// inside click callbacks that fire after construction.
		init();
		String srcDir = DirUtils.APPLICATION_DIR;
		if (srcDir != null) {
			from = new File(srcDir);
		}
	}

	/**
	 * The hint passes only through these gates, in order: no question already showing, the stored
	 * time has been reached, at least two cards found, the data directory lies on the default
	 * card, and at least one program has a map type other than NONE.
	 */
	public void checkAndShowSDCardDataMove(ProgramModesManager programModesManager, final Context context) {
		if (questionDialog != null && questionDialog.isShowing()) {
			return;
		}
		long nextDisplayTime;
		nextDisplayTime = mobiTripContext.getSharedPreferences().getLong("KEY_SHOW_DATA_MOVE_HINT", -1L);
		// The default -1 means no value has been stored, so it always counts as due;
		// Long.MAX_VALUE is never reached, which turns the hint off for good.
		boolean inPast = nextDisplayTime <= System.currentTimeMillis();
		if (!inPast) {
			return;
		}
		List<SDCardStructure> cardList = SDCardFinder.getPathDesNew();
		if (cardList.size() < 2) {
			return;
		}
		final SDCardStructure currentCard = SDCardFinder.getDefaultCardStructure(cardList);
		if (!(currentCard != null && DirUtils.APPLICATION_DIR.startsWith(currentCard.getPath()))) {
			// Data that is not on the default card turns the hint off permanently rather than
			// postponing it.
			mobiTripContext.getSharedPreferences().edit().putLong("KEY_SHOW_DATA_MOVE_HINT", Long.MAX_VALUE)
					.commit();
			return;
		}
		// After the current card is removed, the list holds only the alternatives that are
		// compared below.
		cardList.remove(currentCard);
		int mapCounter = 0;
		// Counting stops once it passes one, because the only later test is whether the count is
		// zero.
		for (Program program : programModesManager.getAllProgramsFromCache()) {
			if (program.getMapType() != MapType.NONE) {
				mapCounter++;
			}
			if (mapCounter > 1) {
				break;
			}
		}
		if (mapCounter == 0) {
			return;
		}
		boolean shouldShow = false;
		// Example: 2 GB free of 10 GB gives a ratio of 0.2, which is below 0.25, so the hint
		// shows. With 5 GB free (0.5), it shows only if some other card has more than 5 GB free.
		long freeSizeOnDef = currentCard.getFreeSize();
		// Suggest a move when the current card is almost full or another card has more free space
		if ((double) freeSizeOnDef / currentCard.getTotalSize() < 0.25) {
			shouldShow = true;
		} else {
			for (SDCardStructure card : cardList) {
				if (card.getFreeSize() > freeSizeOnDef) {
					shouldShow = true;
					break;
				}
			}
		}
		if (shouldShow) {
			// 86400000 ms is one day; 7 * 86400000 = 604,800,000, which still fits in int before
			// it is added to the long time.
			final long dispalyWeekLater = System.currentTimeMillis() + 7 * 86400000;

			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			CustomtTitle customTitle = new CustomtTitle(context);
			customTitle.setImageResource(R.drawable.movedata);
			customTitle.setText(R.string.hint_data_move_title);
			builder.setCustomTitle(customTitle);
			builder.setMessage(R.string.hint_data_move_description);
			// "Yes" opens the move dialog and postpones the next hint by a week. "No" stores
			// Long.MAX_VALUE so the hint never returns. "Postpone" stores the same week-later time
			// as "Yes" without opening anything.
			builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					ChangeRootDirDialog.this.show();
					dialog.dismiss();
					mobiTripContext.getSharedPreferences().edit().putLong("KEY_SHOW_DATA_MOVE_HINT", dispalyWeekLater).commit();
				}
			});

			builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.dismiss();
					mobiTripContext.getSharedPreferences().edit().putLong("KEY_SHOW_DATA_MOVE_HINT", Long.MAX_VALUE).commit();
				}
			});

			builder.setNeutralButton(R.string.postpone, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.dismiss();
					mobiTripContext.getSharedPreferences().edit().putLong("KEY_SHOW_DATA_MOVE_HINT", dispalyWeekLater).commit();
				}
			});

			questionDialog = builder.create();
		}
		if (questionDialog != null) {
			questionDialog.show();
		}
	}

	/**
	 * Creates the directory chooser and builds the layout: a copy note, the location text, and a
	 * choose-card button and a move button placed side by side beneath the text.
	 */
	private void init() {
		chooserDialog = new DirChooserDialog(new ActionSingle<File>() {

			@Override
			public void doIt(File t) {
				to = t;
				chooserDialog.dismiss();
				// A pick whose absolute path equals the current directory is refused and `to` is
				// reset to null, so moveFiles will ask for a directory again.
				if (to != null && to.getAbsolutePath().equals(from.getAbsolutePath())) {
					UiUtils.showHintMessage(context, R.string.data_location_move_same_catalog_error);
					to = null;
				}
				refreshLocationText();
			}
		}, context);
		LinearLayout ll = new LinearLayout(context);
		ll.setOrientation(LinearLayout.VERTICAL);

		TextView copyNote = UiUtils.getBaseTextView(false, context);
		copyNote.setText(R.string.data_location_move_copy_note_notification);
		copyNote.setTextSize(15);
		copyNote.setPadding(4, 2, 4, 8);
		ll.addView(copyNote);
		// On KitKat and above the copy note is hidden.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			copyNote.setVisibility(View.GONE);
		}

		RelativeLayout relativeLayout = new RelativeLayout(context);
		RelativeLayout.LayoutParams layoutRule = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		layoutRule.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		locationTextView = UiUtils.getBaseTextView(false, context);
		locationTextView.setTextSize(15);
		locationTextView.setId(UniqueViewIdGenerator.getId());
		locationTextView.setPadding(4, 4, 4, 4);
		relativeLayout.addView(locationTextView, layoutRule);

		View chooseSDCard = UiUtils.getRightSmallActionLayout(R.drawable.sdcard, R.string.data_location_move_choose_sd_dir,
				new Action() {

					@Override
					public void doIt() {
						final SdCardListDialog sdCardsDialog = new SdCardListDialog(chooserDialog, context);
						sdCardsDialog.show(SDCardFinder.getPathDesNew(), new ActionSingle<String>() {

							@Override
							public void doIt(String t) {
								if (t != null) {
									// The destination is the card path with APPLICATION_ROOT and
									// APPLICATION_NAMESPACE appended, e.g. card "/mnt/x" gives
									// "/mnt/x/<root>/<namespace>".
									to = new File(t + "/" + DirUtils.APPLICATION_ROOT + "/" + DirUtils.APPLICATION_NAMESPACE);
									if (to != null && to.getAbsolutePath().equals(from.getAbsolutePath())) {
										UiUtils.showHintMessage(context, R.string.data_location_move_same_catalog_error);
										to = null;
									}
									refreshLocationText();
								}
							}
						}, false, Build.VERSION.SDK_INT< Build.VERSION_CODES.KITKAT);
					}
				}, true, false, false, context);
		layoutRule = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		layoutRule.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		// The id given to locationTextView above lets both buttons be positioned BELOW it.
		layoutRule.addRule(RelativeLayout.BELOW, locationTextView.getId());
		relativeLayout.addView(chooseSDCard, layoutRule);

		View moveData = UiUtils.getLeftSmallActionLayout(context.getResources().getDrawable(R.drawable.startmovedata),
				context.getString(R.string.data_location_move_move), new Action() {

					@Override
					public void doIt() {
						moveFiles();
					}
				}, true, false, false, context);
		moveData.setPadding(4, 4, 4, 4);
		layoutRule = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		layoutRule.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		layoutRule.addRule(RelativeLayout.BELOW, locationTextView.getId());
		relativeLayout.addView(moveData, layoutRule);

		ll.addView(relativeLayout);

		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(R.string.data_location_move_title);
		builder.setIcon(R.drawable.movedata);
		builder.setView(ll);
		dialog = builder.create();

		refreshLocationText();
	}

	public void show() {
		dialog.show();
	}

	/**
	 * Both ends must be set. The confirmation message is formatted with the destination path, and
	 * only on confirm are the app directory prepared and the copy started.
	 */
	private void moveFiles() {
		if (to != null && from != null) {
			UiUtils.showDecisionDialog(new Action() {

				@Override
				public void doIt() {
					AppUtils.makeAppDirForAboveKitKat(context);
					DirCopyDialog locationCopyDir = new DirCopyDialog(from, to, mobiTripContext, context);
					locationCopyDir.startCopy();
				}
			}, null, null, context.getResources().getDrawable(R.drawable.startmovedata), context.getString(R.string.data_location_move_destination_to_location_confirm), context, new String[] { to.getAbsolutePath() });

		} else {
			UiUtils.showHintMessage(context, R.string.data_location_move_choose_dir);
		}
	}

	/**
	 * The current location always comes from DirUtils.APPLICATION_DIR, not from `from`. Each
	 * location is labelled as main or additional card, and an unknown placeholder stands in when
	 * `to` is null.
	 */
	private void refreshLocationText() {
		StringBuilder sb = new StringBuilder();
		sb.append(
				context.getString(R.string.data_location_move_current_location) + " - " + (SDCardFinder.isOnMainSDCard(new File(DirUtils.APPLICATION_DIR)) ? context.getString(R.string.data_location_main_sd_dir) : context.getString(R.string.data_location_additional_sd_dir)))
				.append("\n").append(DirUtils.APPLICATION_DIR);
		sb.append("\n\n");

		if (to == null) {
			sb.append(context.getString(R.string.data_location_move_destination_location)).append("\n")
					.append(context.getString(R.string.data_location_move_destination_location_unknow)).append("\n");
		} else {
			sb.append(context.getString(R.string.data_location_move_destination_location)).append("\n")
					.append(SDCardFinder.isOnMainSDCard(to) ? context.getString(R.string.data_location_main_sd_dir) : context.getString(R.string.data_location_additional_sd_dir)).append("\n")
					.append(to.getAbsolutePath()).append("\n");
		}
		locationTextView.setText(sb.toString());
	}
}
