/*
 * Builds a popup card for one program, showing its scaled icon, title and description, two rows of
 * small status icons, and a download row. The constructor stores the program, download dialog and
 * context, then builds the fixed layout in init. update must be called afterwards: it fills the
 * icon rows, shows either the download button or the ready mark with matching text, and wires the
 * button to open the download dialog and close the popup.
 */
package com.valralor.mobitrip.loading;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.Pair;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valralor.mobitrip.R;
import com.valralor.mobitrip.UniqueViewIdGenerator;
import com.valralor.mobitrip.hint.BetterPopupWindow;
import com.valralor.mobitrip.loading.dialogs.DataDownloadDialog;
import com.valralor.mobitrip.loading.wrappers.DataPacketDefWrapper;
import com.valralor.mobitrip.loading.wrappers.MapDefWrapper;
import com.valralor.mobitrip.programs.Program;
import com.valralor.mobitrip.programs.ProgramWrapper;
import com.valralor.mobitrip.ui.UiUtils;
import com.valralor.mobitrip.ui.controls.AdvancedImageButton;
import com.valralor.mobitrip.utils.Action;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MainProgramInfo extends BetterPopupWindow {
	private LinearLayout imagesLayoutTop, imagesLayoutBottom, downloadLayout;
	private TextView downloadTextView;
	private ImageView allReadyImageView;
	private AdvancedImageButton executePackets;
	private Context context;
	private Program program;
	private DataDownloadDialog downloadDialog;

	/**
	 * The fields are assigned before init runs because init reads context and program to build the
	 * views.
	 */
	public MainProgramInfo(Program program, DataDownloadDialog downloadDialog, Context context) {
		super(context);
		this.context = context;
		this.program = program;
		this.downloadDialog = downloadDialog;

		init();
	}

	/**
	 * May be called repeatedly: the icon rows are emptied and rebuilt each time, and the click
	 * action is replaced with one bound to the newest allMap.
	 */
	public void update(final Map<Integer, List<Pair<DataPacketDefWrapper, MapDefWrapper>>> allMap,
			Map<Integer, List<Pair<DataPacketDefWrapper, MapDefWrapper>>> missingMap, boolean anyMapToLoad) {
		// A null missingMap is treated as empty, so only anyMapToLoad can then make a download
		// needed.
		if (missingMap == null) {
			missingMap = new HashMap<Integer, List<Pair<DataPacketDefWrapper, MapDefWrapper>>>();
		}
		// A download counts as needed when any entry is missing or a map still has to be loaded;
		// otherwise only the confirm image and the all-loaded text are shown.
		boolean downloadNeeded = true;
		if (missingMap.size() > 0 || anyMapToLoad) {

			downloadNeeded = true;
		} else {
			downloadNeeded = false;
		}

		executePackets.setVisibility(downloadNeeded ? View.VISIBLE : View.GONE);
		allReadyImageView.setVisibility(!downloadNeeded ? View.VISIBLE : View.GONE);
		downloadTextView.setText(downloadNeeded ? R.string.place_package_download_missing : R.string.package_all_loaded);

		imagesLayoutTop.removeAllViews();
		imagesLayoutBottom.removeAllViews();

		ImageView iv;

		// The icon list reflects the missing entries, not allMap.
		List<Drawable> list = ProgramWrapper.getSmallIcons(program, missingMap, anyMapToLoad,
				true, context);

		// first half of the icons goes to the top row, the rest to the bottom row
		for (int i = 0; i < list.size() / 2; i++) {
			iv = new ImageView(context);
			iv.setImageDrawable(list.get(i));
			iv.setPadding(1, 1, 1, 1);
			imagesLayoutTop.addView(iv);
		}

		// With 5 icons, 5 / 2 = 2, so indices 0 and 1 go on top and 2, 3 and 4 below; a single
		// icon lands only in the bottom row.
		for (int i = list.size() / 2; i < list.size(); i++) {
			iv = new ImageView(context);
			iv.setPadding(1, 1, 1, 1);
			iv.setImageDrawable(list.get(i));
			imagesLayoutBottom.addView(iv);
		}

		executePackets.setOnClick(new Action() {

			@Override
			public void doIt() {
				// The button offers every packet in allMap, not just the missing ones; with a null
				// allMap a click does nothing and the popup stays open.
				if (allMap != null) {
					downloadDialog.showProgramLevel(program.getId(), allMap, program.getDrawable(), program.getTitle(),
							program.getDescription());
					dismiss();
				}

			}
		});
	}

	private void init() {
		LinearLayout mainLayout = new LinearLayout(context);
		mainLayout.setPadding(10, 0, 10, 0);
		mainLayout.setOrientation(LinearLayout.VERTICAL);
		mainLayout.setGravity(Gravity.CENTER_HORIZONTAL);

		ImageView imageView = new ImageView(context);
		// The header icon is scaled to 72 pixels high on extra-large screens and 48 otherwise.
		imageView.setImageDrawable(UiUtils.getScaleDrawableByHeight(program.getDrawable(), UiUtils.isXLarge() ? 72 : 48));
		imageView.setPadding(0, 0, 6, 0);

		TextView title = new TextView(context);
		title.setId(UniqueViewIdGenerator.getId());
		title.setTextColor(context.getResources().getColor(android.R.color.primary_text_light));
		title.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
		title.setText(program.getTitle());

		LinearLayout titlelayout = new LinearLayout(context);
		titlelayout.setOrientation(LinearLayout.HORIZONTAL);
		titlelayout.addView(imageView);
		titlelayout.addView(title);

		mainLayout.addView(titlelayout);

		TextView des = new TextView(context);
		des.setId(UniqueViewIdGenerator.getId());
		des.setTextColor(context.getResources().getColor(android.R.color.primary_text_light));
		if (program.getDescription() != null) {
			des.setText(program.getDescription());
		}
		mainLayout.addView(des);

		imagesLayoutTop = new LinearLayout(context);
		imagesLayoutTop.setPadding(4, 10, 4, 2);
		imagesLayoutBottom = new LinearLayout(context);
		imagesLayoutBottom.setPadding(4, 0, 4, 4);

		downloadLayout = new LinearLayout(context);
		downloadLayout.setPadding(4, 10, 4, 4);
		downloadLayout.setGravity(Gravity.CENTER_VERTICAL);

		executePackets = new AdvancedImageButton(R.drawable.downloadbig, context, true);

		allReadyImageView = new ImageView(context);
		allReadyImageView.setPadding(4, 0, 4, 0);
		allReadyImageView.setImageResource(R.drawable.confirm);

		downloadTextView = new TextView(context);
		downloadTextView.setTextColor(context.getResources().getColor(android.R.color.primary_text_light));
		// Placeholder text until update picks the real message.
		downloadTextView.setText(context.getString(R.string.place_package_download_missing));

		downloadLayout.addView(allReadyImageView);
		downloadLayout.addView(executePackets);
		downloadLayout.addView(downloadTextView);

		mainLayout.addView(imagesLayoutTop);
		mainLayout.addView(imagesLayoutBottom);
		mainLayout.addView(downloadLayout);

		mainLayout.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.balloon_center));

		setContentView(mainLayout);
	}
}
