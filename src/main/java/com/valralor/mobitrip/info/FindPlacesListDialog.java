/*
 * Searchable place picker dialog. It has a title row with a close button, a filter field, a text
 * view and an alphabetically sorted MapElementListView. updatePlacesListDialog must run first: it
 * stores the collection and flags that textUpdated filters on every edit, pushing the matching set
 * to the list and its count to the title. show freezes the MobiTripContext temporarily, and the
 * dismiss and cancel listeners undo that freeze; cancel also runs the stored back action.
 */
package com.valralor.mobitrip.info;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Location;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valralor.mobitrip.MTLog;
import com.valralor.mobitrip.R;
import com.valralor.mobitrip.location.LocationStatus;
import com.valralor.mobitrip.places.MTPlace;
import com.valralor.mobitrip.places.comparators.AlphabeticComparator;
import com.valralor.mobitrip.preferences.MobiTripContext;
import com.valralor.mobitrip.programs.ProgramMode;
import com.valralor.mobitrip.routes.MTRoute;
import com.valralor.mobitrip.ui.UiUtils;
import com.valralor.mobitrip.ui.controls.AdvancedImageButton;
import com.valralor.mobitrip.ui.controls.CustomtTitle;
import com.valralor.mobitrip.utils.Action;
import com.valralor.mobitrip.utils.ActionDouble;
import com.valralor.mobitrip.utils.ActionSingle;
import com.valralor.mobitrip.utils.AppUtils;

import java.util.Collection;
import java.util.Set;
import java.util.TreeSet;

public class FindPlacesListDialog {

	private EditText editText;
	private LinearLayout mainLayout;
	private TextView textView;
	private Dialog dialog;
	/**
	 * Item taps are routed to placeAction via an adapter; info and center actions are passed
	 * through unchanged.
	 */
	final private MapElementListView placeListView;
	private Action backAction;
	private Context context;
	private AdvancedImageButton closeButton;

	/**
	 * Null until updatePlacesListDialog, and textUpdated iterates it, so text edits before that
	 * call would fail.
	 */
	private Collection<MTPlace> places;

	private boolean showGps;

	private boolean isHistory;

	private MobiTripContext mobiTripContex;

	private CustomtTitle customtTitle;

	public FindPlacesListDialog(final ActionSingle<MTPlace> placeAction,
			final ActionDouble<MTPlace, MTRoute> centerAction,
			final ActionDouble<MTPlace, View> infoAction,
			MobiTripContext mobiTripContex, Context context) {
		this.context = context;
		this.mobiTripContex = mobiTripContex;
		// The list reports a place with a route, but the picker only forwards the place.
		placeListView = new MapElementListView(new ActionDouble<MTPlace, MTRoute>() {
			@Override
			public void doIt(MTPlace place, MTRoute actionRoute) {
				placeAction.doIt(place);
			}
		}, infoAction, centerAction, null, mobiTripContex, context);

		placeListView.setSortType(MapElementListView.SortType.ALPHABETIC);
		editText = new EditText(context);
		editText.setLines(1);
		editText.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				textUpdated();
			}
		});
		closeButton = new AdvancedImageButton(context);
		closeButton.setImageResource(R.drawable.newcancel);
		closeButton.setTitleId(R.string.close);
		closeButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dismiss();
			}
		});

		
		customtTitle = new CustomtTitle(false, context);
		customtTitle.setImageResource(R.drawable.search);
		customtTitle.setText(R.string.find_point);
		customtTitle.addToTitleLine(closeButton);
	
		textView = new TextView(context);

		mainLayout = new LinearLayout(context);
		mainLayout
				.setBackgroundColor(UiUtils.getDeafultBackgroundColor(context));
		mainLayout.setOrientation(LinearLayout.VERTICAL);
		mainLayout.addView(customtTitle);
		mainLayout.addView(editText);
		mainLayout.addView(textView);
		mainLayout.addView(placeListView);

		dialog = new Dialog(context, R.style.NoTitleDialogDark);
		dialog.setContentView(mainLayout);
		// Cancel (e.g. back key) unfreezes and then runs backAction if one is set; a plain dismiss
		// only unfreezes.
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				FindPlacesListDialog.this.mobiTripContex.cancelFreezeTemporary();
				if (backAction != null) {
					backAction.doIt();
				}
			}
		});

		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {
				FindPlacesListDialog.this.mobiTripContex.cancelFreezeTemporary();
			}
		});

	}

	public void updateGpsLocation(Location location,
			LocationStatus locationStatus) {
		placeListView.updateGpsLocation(location, locationStatus);
	}

	public LinearLayout getMainLayout() {
		return mainLayout;
	}

	/**
	 * Filtering compares the normalized, lowercased input with each normalized, lowercased label
	 * as a substring, e.g. "par" keeps "Park". The TreeSet orders by AlphabeticComparator and
	 * merges places that it ranks equal.
	 */
	private void textUpdated() {
		Set<MTPlace> llst = new TreeSet<MTPlace>(new AlphabeticComparator(false));
		final String filter = AppUtils.normalize(editText.getText().toString().toLowerCase());
		// Length is taken from the raw text, so whitespace alone still filters rather than showing
		// everything.
		if (editText.getText().length() > 0) {
			for (final MTPlace place : places) {
				String label = AppUtils.normalize(place.getLabel()).toLowerCase();
				if (label.contains(filter)) {
					llst.add(place);
				}
			}
		} else {
			MTLog.d(AppUtils.getTag(this), "No characters list size:" + places.size());
			llst.addAll(places);
			MTLog.d(AppUtils.getTag(this), "No characters set size:" + llst.size());
		}
		placeListView.updatePlacesListDialog(llst, showGps, isHistory);
		updateNumber(llst.size());
	}

	public void setSelected(MTPlace place, MapElementListView.PlaceState placeState) {
		placeListView.setItemState(place, placeState);

	}

	public void clearSelected() {
		placeListView.clearStates();
	}

	/**
	 * Title description reads as the localized label, a colon and the count, e.g. "...: 12".
	 */
	private void updateNumber(int size) {
		String title = context.getString(R.string.find_dialog_number_text);
		customtTitle.setDescription(title+": "+size);
	}

	/**
	 * Title icon is the active program mode's drawable, scaled to height 48. The full set is shown
	 * first, then textUpdated reapplies any text already in the filter field to the new
	 * collection.
	 */
	public void updatePlacesListDialog(final Collection<MTPlace> places,
			final Action backAction, boolean showGps, boolean isHistory) {
		this.places = places;
		this.backAction = backAction;
		this.showGps = showGps;
		this.isHistory = isHistory;

		ProgramMode programMode = mobiTripContex.getActivePlaceMode();
		customtTitle.setImageDrawable(UiUtils.getScaleDrawableByHeight(
				programMode.getProgramDrawable(), 48));
		customtTitle.setText(programMode.getProgramTitle());
		
		closeButton.setEnabled(true);

		Set<MTPlace> llst = new TreeSet<MTPlace>(new AlphabeticComparator(false));
		MTLog.d(AppUtils.getTag(this), "Updated list size:" + places.size());
		llst.addAll(places);
		MTLog.d(AppUtils.getTag(this), "Updated set size:" + llst.size());

		placeListView.updatePlacesListDialog(llst, showGps, isHistory);
		textUpdated();
	}

	/**
	 * Returns what the list view holds, which may be the filtered subset rather than the stored
	 * collection.
	 */
	public Collection<MTPlace> getPlaces() {
		return placeListView.getPlaces();
	}

	public void dismiss() {
		dialog.dismiss();
	}

	/**
	 * Freeze happens before the dialog appears, and every close path releases it through the
	 * listeners.
	 */
	public void show() {
		this.mobiTripContex.freezeTemporary();
		dialog.show();

	}

	public boolean isShowing() {
		return dialog.isShowing();
	}

}
