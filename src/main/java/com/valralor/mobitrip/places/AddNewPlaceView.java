/*
 * Builds the scrollable form for creating a user place: a label (required, up to 35 characters), a
 * read-only position, an optional description and two ranking items, all placed in one
 * RelativeLayout. The position can be filled in three ways: from the current GPS fix when the view
 * is built or the GPS button is pressed, from a map picker, or from a typed-coordinates dialog.
 * Each path stores the result in the shared position field and then calls updateLocationText,
 * which refreshes the field, its error icon and whether the add button is enabled. setParentDialog
 * must be called before the map or add buttons are used, because both hide, show or dismiss that
 * dialog. A valid form is handed to PlaceDistributor.addMyPlace.
 */
package com.valralor.mobitrip.places;

import android.app.Dialog;
import android.content.Context;
import android.location.Location;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.nutiteq.components.WgsPoint;
import com.valralor.mobitrip.DataDisplayManager;
import com.valralor.mobitrip.R;
import com.valralor.mobitrip.UniqueViewIdGenerator;
import com.valralor.mobitrip.filtering.RankingDetail;
import com.valralor.mobitrip.filtering.RankingMode;
import com.valralor.mobitrip.filtering.RankingType;
import com.valralor.mobitrip.filtering.SimpleRankingItem;
import com.valralor.mobitrip.location.LocationInputDialog;
import com.valralor.mobitrip.maps.MapUtils;
import com.valralor.mobitrip.preferences.MobiTripContext;
import com.valralor.mobitrip.ui.UiUtils;
import com.valralor.mobitrip.ui.controls.AdvancedImageButton;
import com.valralor.mobitrip.ui.controls.RankingLayout;
import com.valralor.mobitrip.utils.Action;
import com.valralor.mobitrip.utils.ActionDouble;
import com.valralor.mobitrip.utils.AppUtils;

public class AddNewPlaceView extends ScrollView {

	/**
	 * Upper bound for the description; the LengthFilter on descriptionEdit drops any characters
	 * past it, including pasted text.
	 */
	private static final int DESCRIPTION_MAX_LENGHT = 500;

	private static final int LABEL_MAX_LENGHT = 35;
	
	/**
	 * Supplies the current device location for the GPS path and the map centre for the map picker.
	 */
	private MobiTripContext mobiTripContex;

	private DataDisplayManager mapManager;
	
	private PlaceDistributor placeDistributor;

	private EditText labelEdit;

	private EditText locationEdit;

	private EditText descriptionEdit;

	private AdvancedImageButton addButton;

	/**
	 * The chosen place position. It stays null until some source provides one, and the add button
	 * is enabled only while it is non-null.
	 */
	private WgsPoint position;

	private AdvancedImageButton gpsButton;

	private AdvancedImageButton mapButton;

	/**
	 * The dialog hosting this view. It is set after construction through setParentDialog and is
	 * null until then.
	 */
	private Dialog dialog;

	private TextView description;

	private TextView label;

	private TextView location;

	private ImageView labelErrorView;

	private ImageView locationErrorView;

	/**
	 * Both ranking items start checked with their below-ranking at the maximum detail, and
	 * addPlace passes their rankings to the distributor.
	 */
	private SimpleRankingItem generalRankingItem;

	private SimpleRankingItem groupRankingItem;

	private RankingLayout generalRankingView;

	private RankingLayout groupRankingView;

	private AdvancedImageButton typingButton;

	private LocationInputDialog typingDialog;

	/**
	 * The typing dialog is created before init so the typing button's listener has a dialog to
	 * show. init ends by reading the GPS location, so the form may open with a position already
	 * filled in.
	 */
	public AddNewPlaceView(PlaceDistributor placeDistributor, DataDisplayManager mapManager, MobiTripContext mobiTripContex, final Context context) {
		super(context);
		
		this.mobiTripContex = mobiTripContex;
		this.mapManager = mapManager;
		this.placeDistributor = placeDistributor;
		generalRankingItem = new SimpleRankingItem(null, context.getString(R.string.place_ranking_set_group_message));
		generalRankingItem.setBelowRanking(RankingDetail.getMax());
		generalRankingItem.setChecked(true);
		groupRankingItem = new SimpleRankingItem(null, context.getString(R.string.place_ranking_set_type_message));
		groupRankingItem.setBelowRanking(RankingDetail.getMax());
		groupRankingItem.setChecked(true);
		
		// Runs when the typed-coordinates dialog confirms. The position changes only when both
		// latitude and longitude were entered; otherwise the previous position is kept.
		this.typingDialog = new LocationInputDialog(new Action() {

			@Override
			public void doIt() {
				if (typingDialog.getLat() != null && typingDialog.getLon() != null) {
					// WgsPoint takes longitude first, then latitude.
					position = new WgsPoint(typingDialog.getLon(), typingDialog.getLat());
					updateLocationText();
				}
			}
		}, context);

		init(context);
	}
	
	public void setParentDialog(Dialog dialog) {
		this.dialog = dialog;
	}
	
	/**
	 * Every child gets a unique id before layout, because the RelativeLayout rules below refer to
	 * siblings by id.
	 */
	private void init(final Context context) {
		RelativeLayout layout = new RelativeLayout(context);

		this.label = new TextView(context);
		this.label.setId(UniqueViewIdGenerator.getId());
		this.label.setText(R.string.place_label);
		this.label.setTextSize(20);

		this.labelEdit = new EditText(context);
		this.labelEdit.setId(UniqueViewIdGenerator.getId());
		this.labelEdit.setSingleLine();
		// Longer input is cut at 35 characters rather than rejected.
		labelEdit.setFilters(new InputFilter[] { new InputFilter.LengthFilter(LABEL_MAX_LENGHT) });
		this.labelEdit.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				updateLabelText();
			}
		});
		
		this.labelErrorView = new ImageView(context);
		this.labelErrorView.setImageResource(R.drawable.validationerror);
		this.labelErrorView.setId(UniqueViewIdGenerator.getId());
		// Starts invisible, but the updateLabelText call at the end of init immediately shows it
		// because the label begins empty.
		this.labelErrorView.setVisibility(INVISIBLE);
		
		this.location = new TextView(context);
		this.location.setId(UniqueViewIdGenerator.getId());
		this.location.setText(R.string.gps_position);
		this.location.setTextSize(20);

		this.locationEdit = new EditText(context);
		this.locationEdit.setId(UniqueViewIdGenerator.getId());
		// The position text is not editable by the user. It is written only by updateLocationText
		// from the position field.
		this.locationEdit.setEnabled(false);
		
		this.locationErrorView = new ImageView(context);
		this.locationErrorView.setImageResource(R.drawable.validationerror);
		this.locationErrorView.setId(UniqueViewIdGenerator.getId());
		this.locationErrorView.setVisibility(INVISIBLE);

		this.description = new TextView(context);
		this.description.setId(UniqueViewIdGenerator.getId());
		this.description.setText(R.string.place_description);
		this.description.setTextSize(20);
		
		this.descriptionEdit = new EditText(context);
		this.descriptionEdit.setId(UniqueViewIdGenerator.getId());
		descriptionEdit.setFilters(new InputFilter[] { new InputFilter.LengthFilter(DESCRIPTION_MAX_LENGHT) });

		this.addButton = new AdvancedImageButton(R.drawable.addplacebutton, context);
		this.addButton.setId(UniqueViewIdGenerator.getId());
		this.addButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				addPlace(context);
			}
		});
		
		final TextView addTextView = new TextView(context);
		addTextView.setText(R.string.add);
		
		this.gpsButton= new AdvancedImageButton(R.drawable.mapgps, context);
		this.gpsButton.setId(UniqueViewIdGenerator.getId());
		this.gpsButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onGpsUpdate();
			}
		});

		this.mapButton= new AdvancedImageButton(R.drawable.modemapscreen, context);
		this.mapButton.setId(UniqueViewIdGenerator.getId());
		this.mapButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				getPositionFromMap();
			}
		});

		this.typingButton = new AdvancedImageButton(R.drawable.mapsetup, context);
		this.typingButton.setId(UniqueViewIdGenerator.getId());
		this.typingButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Pre-fills the dialog with the current position, which may be null when no source
				// has set one yet.
				typingDialog.setLonLat(position);
				typingDialog.show();;
			}
		});
		
		generalRankingView = UiUtils.getRankingView(RankingMode.FAVORITE, RankingType.VALUE, true, context);
		generalRankingView.setRankingItem(generalRankingItem, false);
		generalRankingView.setId(UniqueViewIdGenerator.getId());

		groupRankingView = UiUtils.getRankingView(RankingMode.FAVORITE, RankingType.VALUE, true, context);
		groupRankingView.setRankingItem(groupRankingItem, false);
        groupRankingView.setId(UniqueViewIdGenerator.getId());
		
		RelativeLayout.LayoutParams layoutParams = null;
		
		// Error icons are pinned to the right edge and each edit field stretches up to the left of
		// its icon. The GPS, map and typing buttons sit in a row below the location field, and the
		// add button with its caption sits below the description.
		layoutParams = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		layout.addView(this.label, layoutParams);
		layoutParams = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);	
		layoutParams.addRule(RelativeLayout.BELOW, this.label.getId());
		layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		layoutParams.addRule(RelativeLayout.LEFT_OF, this.labelErrorView.getId());
		layout.addView(this.labelEdit, layoutParams);
		layoutParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		layoutParams.addRule(RelativeLayout.ALIGN_TOP, this.labelEdit.getId());
		layout.addView(this.labelErrorView, layoutParams);
		layoutParams = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);	
		layoutParams.addRule(RelativeLayout.BELOW, this.labelEdit.getId());
		layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		layout.addView(this.location, layoutParams);
		layoutParams = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);	
		layoutParams.addRule(RelativeLayout.BELOW, this.location.getId());
		layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		layoutParams.addRule(RelativeLayout.LEFT_OF, this.locationErrorView.getId());
		layout.addView(this.locationEdit, layoutParams);
		layoutParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		layoutParams.addRule(RelativeLayout.ALIGN_TOP, this.locationEdit.getId());
		layout.addView(this.locationErrorView, layoutParams);
		layoutParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);	
		layoutParams.addRule(RelativeLayout.BELOW, this.locationEdit.getId());
		layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		layout.addView(this.gpsButton, layoutParams);
		layoutParams = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);	
		layoutParams.addRule(RelativeLayout.BELOW, this.gpsButton.getId());
		layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		layout.addView(this.description, layoutParams);
		layoutParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);	
		layoutParams.addRule(RelativeLayout.RIGHT_OF, this.gpsButton.getId());
		layoutParams.addRule(RelativeLayout.ALIGN_BOTTOM, this.gpsButton.getId());
		layout.addView(this.mapButton, layoutParams);
		layoutParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);	
		layoutParams.addRule(RelativeLayout.RIGHT_OF, this.mapButton.getId());
		layoutParams.addRule(RelativeLayout.ALIGN_BOTTOM, this.mapButton.getId());
		layout.addView(this.typingButton, layoutParams);
		layoutParams = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);	
		layoutParams.addRule(RelativeLayout.BELOW, this.description.getId());
		layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		layout.addView(this.descriptionEdit, layoutParams);
		layoutParams = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);	
		layoutParams.addRule(RelativeLayout.BELOW, this.descriptionEdit.getId());
		layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		layoutParams = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);	
		layoutParams.addRule(RelativeLayout.BELOW, this.generalRankingView.getId());
		layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		layoutParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);	
		layoutParams.addRule(RelativeLayout.BELOW, this.descriptionEdit.getId());
		layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		layout.addView(this.addButton, layoutParams);
		layoutParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);	
		layoutParams.addRule(RelativeLayout.ALIGN_BOTTOM, this.addButton.getId());
		layoutParams.addRule(RelativeLayout.RIGHT_OF, this.addButton.getId());
		layout.addView(addTextView, layoutParams);
		
		// The ScrollView holds this single RelativeLayout, so the whole form scrolls as one unit.
		addView(layout);
		
		// Initial state: takes the position from the current fix if there is one, sets the enabled
		// state of the add and GPS buttons, and shows the label error icon because the label
		// starts empty.
		onGpsUpdate();
		updateLabelText();
	}

	/**
	 * Hides the host dialog while the map chooser is on screen. The callback shows it again in
	 * every case. A null point leaves the earlier position in place.
	 */
	private void getPositionFromMap() {
		dialog.hide();
		mapManager.showChooseMap(position, mobiTripContex.getMapCenter(), new ActionDouble<WgsPoint, WgsPoint>() {
			
			@Override
			public void doIt(WgsPoint wgsPoint, WgsPoint mapCenter) {
				dialog.show();
				if (wgsPoint != null) {
					position = wgsPoint;
					updateLocationText();
				}
			}
		});
	}

	/**
	 * Shows the error icon for an empty label and removes it (GONE) as soon as there is at least
	 * one character.
	 */
	private void updateLabelText() {
		if (labelEdit.getText().length() == 0) {
			labelErrorView.setVisibility(VISIBLE);
		} else {
			labelErrorView.setVisibility(GONE);
		}
	}
	
	/**
	 * Keeps three things consistent with position: the text field, the error icon and the add
	 * button. For example, a null position gives an empty field, a visible icon and a disabled add
	 * button.
	 */
	private void updateLocationText() {
		if (position != null) {
			locationEdit.setText(AppUtils.getGpsPosString(position));
			locationErrorView.setVisibility(GONE);
		} else {
			locationEdit.setText("");
			locationErrorView.setVisibility(VISIBLE);
		}
		
		addButton.setEnabled(position != null);
	}
	
	/**
	 * Overwrites position only when a location fix exists, so pressing GPS without a fix keeps
	 * whatever the map or typing path set earlier.
	 */
	private void onGpsUpdate() {
		Location location = this.mobiTripContex.getLocation();
		if (location != null) {
			position = MapUtils.locationToWgsPoint(location);
		}
		
		updateLocationText();
	    updateLocationSource();
	}
	
	private void updateLocationSource() {
		// The GPS button is enabled only while a location is currently available.
		this.gpsButton.setEnabled(this.mobiTripContex.getLocation() != null);
	}
	
	/**
	 * Validates again even though the add button is disabled without a position, because the label
	 * can still be empty. The description may be empty. The host dialog is dismissed before the
	 * place is handed to the distributor.
	 */
	private synchronized void addPlace(final Context context) {
		
		if (position == null || labelEdit.getText().length() <= 0) {
			UiUtils.showHintMessage(context, new int []{ R.string.place_add_new_lack_of_data });
		} else {
			dialog.dismiss();
			this.placeDistributor.addMyPlace(position, labelEdit.getText().toString(), descriptionEdit.getText().toString(), generalRankingItem.getRanking(), groupRankingItem.getRanking(), context);
		}
	}
}
