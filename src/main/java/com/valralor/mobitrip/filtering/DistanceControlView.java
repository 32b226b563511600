/*
 * A vertical panel that edits the distance filter held in PlacesPreferences. It holds a title
 * label, a slider for the radius, and radio buttons that pick the centre: GPS position, map centre
 * or a requested address. A button next to the radios runs findLocationAction. Slider and radio
 * changes write into placesPreferences and then call updateUI, which rebuilds the label and
 * re-checks the radio that matches the stored centre type. A stored distance of -1 means no limit.
 */
package com.valralor.mobitrip.filtering;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.valralor.mobitrip.R;
import com.valralor.mobitrip.UniqueViewIdGenerator;
import com.valralor.mobitrip.preferences.CentnerType;
import com.valralor.mobitrip.preferences.MobiTripContext;
import com.valralor.mobitrip.preferences.PlacesPreferences;
import com.valralor.mobitrip.ui.UiUtils;
import com.valralor.mobitrip.ui.metamodel.DiscrectSliderTransformator;
import com.valralor.mobitrip.utils.Action;
import com.valralor.mobitrip.utils.ActionDrawable;
import com.valralor.mobitrip.utils.ActionSingle;
import com.valralor.mobitrip.utils.AppUtils;

public class DistanceControlView extends LinearLayout {

    private TextView topLable = null;

    private SeekBar distance = null;

    private RadioButton mapCenter = null;

    private RadioButton reqestedCenter = null;

    private RadioButton gpsCenter = null;

    private RadioGroup radioGroup = null;

    private PlacesPreferences placesPreferences = null;

    private MobiTripContext mobiTripContext = null;

    private View locationButton = null;

    private ActionDrawable findLocationAction = null;
   
    /**
     * Maps slider positions to and from the discrete values in PlacesPreferences.DISTANCE_VALUES,
     * in both directions.
     */
    private DiscrectSliderTransformator<Integer> sliderTransformator = null;

    public DistanceControlView(MobiTripContext mobiTripContext, PlacesPreferences placesPreferences,
            ActionDrawable findLocationAction, Context c) {
        super(c);
        this.placesPreferences = placesPreferences;
        this.mobiTripContext = mobiTripContext;
        this.findLocationAction = findLocationAction;
        // Created before init() because init() builds the seek bar from it.
        this.sliderTransformator = new DiscrectSliderTransformator<Integer>(PlacesPreferences.DISTANCE_VALUES);
        init();
    }

    private void init() {
        this.setOrientation(LinearLayout.VERTICAL);
        topLable = UiUtils.getBaseTextView(false, getContext());
        topLable.setText(R.string.place_mode_common_distance_filter_title);
        topLable.setPadding(10, 0, 0, 0);
        radioGroup = new RadioGroup(getContext());
        radioGroup.setOrientation(LinearLayout.VERTICAL);
        gpsCenter = new RadioButton(getContext());
        // Needs a unique id because the listener and radioGroup.check identify buttons only by id.
        gpsCenter.setId(UniqueViewIdGenerator.getId());
        gpsCenter.setText(R.string.distance_filter_from_gps_title);
        gpsCenter.setTextSize(UiUtils.FontSize.SMALL.getSize(getContext()));
        radioGroup.addView(gpsCenter);
        mapCenter = new RadioButton(getContext());
        mapCenter.setText(R.string.distance_filter_from_map_center_title);
        mapCenter.setTextSize(UiUtils.FontSize.SMALL.getSize(getContext()));
        mapCenter.setId(UniqueViewIdGenerator.getId());
        radioGroup.addView(mapCenter);
        radioGroup.setId(UniqueViewIdGenerator.getId());
        // Reads reqestedCenter and distance when a tap happens; both are assigned later in init(),
        // before update() first checks a button. updateUI's own radioGroup.check calls can also
        // reach this listener.
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (checkedId == mapCenter.getId()) {
                    placesPreferences.setDistanceCetnerType(CentnerType.MAP);
                } else if (checkedId == gpsCenter.getId()) {
                    // GPS is accepted only when a location is known. Otherwise the user sees a
                    // hint, the type falls back to MAP, and the map button is checked to match.
                    if (mobiTripContext.getLocationInWgs() != null) {
                        placesPreferences.setDistanceCetnerType(CentnerType.GPS);
                    } else {
                        UiUtils.showHintMessage(getContext(), new int[] { R.string.no_gps_location });
                        placesPreferences.setDistanceCetnerType(CentnerType.MAP);
                        radioGroup.check(mapCenter.getId());
                    }
                } else if (checkedId == reqestedCenter.getId()) {
                    placesPreferences.setDistanceCetnerType(CentnerType.REQUESTED_ADDRESS);
                    // Choosing a requested address with none stored starts the location search
                    // immediately.
                    if (placesPreferences.getDistanceAddressCenter() == null) {
                        findLocationAction.doIt();
                    }
                }
                // -1 means no distance limit; picking a center switches to a default distance
                if (placesPreferences.getInDistance() == -1) {
                    // For example, with a stored value of -1, picking any centre sets 20000, and
                    // the slider moves to the position the transformator gives for 20000.
                    placesPreferences.setInDistance(20000);
                    distance.setProgress(sliderTransformator.toSliderTransformator(placesPreferences.getInDistance()));
                }
                updateUI();
            }
        });
        reqestedCenter = new RadioButton(getContext());
        reqestedCenter.setText(R.string.distance_filter_form_location_title);
        reqestedCenter.setTextSize(UiUtils.FontSize.SMALL.getSize(getContext()));
        reqestedCenter.setId(UniqueViewIdGenerator.getId());
        radioGroup.addView(reqestedCenter);
        // Always shown, so the user can replace an address already stored, not only set one when
        // there is none.
        locationButton = UiUtils.getRightSmallActionLayout(
                getContext().getResources().getDrawable(R.drawable.locationsearchfilter),
                getContext().getString(R.string.distance_filter_change_location_broken), new Action() {
                    @Override
                    public void doIt() {
                        findLocationAction.doIt();

                    }
                }, true, false, false, getContext());
        // The slider passes the transformed value; null is stored as -1, meaning no limit.
        distance = UiUtils.getSeekBar(getContext(), sliderTransformator, new ActionSingle<Integer>() {
            @Override
            public void doIt(Integer val) {
                placesPreferences.setInDistance(val != null ? val : -1);
                updateUI();
            }
        });
        distance.setId(UniqueViewIdGenerator.getId());
        distance.setPadding(12, 0, 20, 0);
        addView(topLable);
        addView(distance);
        // Bottom row: the radio group is on the left and the location button is pinned bottom
        // right.
        RelativeLayout belowLayout = new RelativeLayout(getContext());
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        belowLayout.addView(locationButton, params);
        params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        belowLayout.addView(radioGroup, params);
        addView(belowLayout);
        // Runs once every child view exists, because update() touches the slider, the label and
        // the radio group.
        update(placesPreferences);
    }

    /**
     * Replaces the preferences reference, so later slider and radio writes go to the new object,
     * and then resyncs the slider and the label.
     */
    public void update(PlacesPreferences placesPreferences) {
        this.placesPreferences = placesPreferences;
        distance.setProgress(sliderTransformator.toSliderTransformator(placesPreferences.getInDistance()));
        updateUI();
    }

    /**
     * For example, with a set distance and a GPS centre, the label reads the title, then the
     * distance string, then the GPS title. REQUESTED_ADDRESS with no stored address falls through
     * to the map-centre text.
     */
    private void updateUI() {
        if (placesPreferences.getInDistance() != -1) {
            StringBuilder builder = new StringBuilder();
            builder.append(getContext().getString(R.string.place_mode_common_distance_filter_title) + " ");
            builder.append(AppUtils.getDistanceString(placesPreferences.getInDistance()) + " ");
            if (placesPreferences.getDistanceCetnerType() == CentnerType.GPS) {
                builder.append(getContext().getString(R.string.distance_filter_from_gps_title));
            } else if (placesPreferences.getDistanceCetnerType() == CentnerType.REQUESTED_ADDRESS
                    && placesPreferences.getDistanceAddressCenter() != null) {
                builder.append(getContext().getString(R.string.from) + " '");
                builder.append(placesPreferences.getDistanceAddressCenter().getStoredValue() + "'");
            } else {
                builder.append(getContext().getString(R.string.distance_filter_from_map_center_title));
            }
            topLable.setText(builder.toString());
        } else {
            topLable.setText(getContext().getString(R.string.place_mode_common_distance_filter_title) + " "
                    + getContext().getString(R.string.distance_filter_any_title));
        }
        // Radios are synced only when a limit is set; with -1, whatever button was checked stays
        // checked.
        if (placesPreferences.getInDistance() != -1) {
            if (placesPreferences.getDistanceCetnerType() == CentnerType.GPS) {
                radioGroup.check(gpsCenter.getId());
            } else if (placesPreferences.getDistanceCetnerType() == CentnerType.REQUESTED_ADDRESS) {
                radioGroup.check(reqestedCenter.getId());
            } else {
                radioGroup.check(mapCenter.getId());
            }
        }
    }
}
