/*
 * Shows one place as a list row: its icon, with a star overlay for favourites that are not the
 * user's own place, a bold label, a children button and a center button on the top row, then a
 * read-only event date and the distance from the current location, then a strip of tags. The
 * constructor builds and lays out the child views once and then calls setMyPlace. setMyPlace can
 * be called again to rebind the same row to another place and route. updateLocation refreshes only
 * the distance text from the shared MobiTripContext, and setState changes the background and
 * enabled look.
 */
package com.valralor.mobitrip.info;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valralor.mobitrip.R;
import com.valralor.mobitrip.UniqueViewIdGenerator;
import com.valralor.mobitrip.images.IconsManager;
import com.valralor.mobitrip.images.ImageType;
import com.valralor.mobitrip.location.LocationStatus;
import com.valralor.mobitrip.maps.MapUtils;
import com.valralor.mobitrip.places.MTEvent;
import com.valralor.mobitrip.places.MTPlace;
import com.valralor.mobitrip.preferences.MobiTripContext;
import com.valralor.mobitrip.programs.ProgramModesManager;
import com.valralor.mobitrip.routes.MTRoute;
import com.valralor.mobitrip.routes.MTRouteTag;
import com.valralor.mobitrip.routes.MTRouteWayPoint;
import com.valralor.mobitrip.tags.InformationTag;
import com.valralor.mobitrip.tags.TagLayout;
import com.valralor.mobitrip.ui.UiUtils;
import com.valralor.mobitrip.ui.controls.AdvancedImageButton;
import com.valralor.mobitrip.ui.controls.DatePickerControl;
import com.valralor.mobitrip.utils.ActionDouble;
import com.valralor.mobitrip.utils.ActionSingle;
import com.valralor.mobitrip.utils.AppUtils;

public class PlaceView extends LinearLayout {

	enum PlaceViewState {
		HIGHLIGHT, NONE, DEACTIVE
	}

	/**
	 * Static, so they are loaded once from the first constructing context's resources and then
	 * shared by every row.
	 */
	private static Drawable routeDrawable;
	private static Drawable star;
	private TextView textView;
	private ImageView imageView;
	private MTPlace place;
	private TagLayout tagLayout;
	private AdvancedImageButton centerButton;
	private TextView distance;
	private MobiTripContext mobiTripContext;
	private DatePickerControl date;
	private RelativeLayout belowLayout;
	private AdvancedImageButton childButton;
	private ActionSingle<MTPlace> childrenFromListAction;
	private MTRoute route;

	/**
	 * Any of the three callbacks may be null, and a click on their button then does nothing. route
	 * may be null for a place shown outside a route.
	 */
	public PlaceView(MTPlace place, final ActionDouble<MTPlace, View> infoAction, final ActionDouble<MTPlace, MTRoute> centerAction,
			ActionSingle<MTPlace> childrenFromListAction, MobiTripContext mobiTripContext, MTRoute route, boolean lighBackgroun, Context context) {
		super(context);
		if (routeDrawable == null) {
			routeDrawable = context.getResources().getDrawable(R.drawable.pinpoint);
		}
		if (star == null) {
			star = context.getResources().getDrawable(R.drawable.favm);
		}
		this.mobiTripContext = mobiTripContext;
		this.childrenFromListAction = childrenFromListAction;
		this.place = place;
		this.imageView = new ImageView(context);
		// Ids are needed so the RelativeLayout rules below (RIGHT_OF, LEFT_OF) can refer to these
		// views.
		imageView.setId(UniqueViewIdGenerator.getId());
		imageView.setPadding(2, 0, 2, 2);
		this.textView = UiUtils.getBaseTextView(false, context);
		textView.setTypeface(Typeface.DEFAULT_BOLD);
		this.centerButton = new AdvancedImageButton(R.string.help_place_center_point_title, R.string.help_place_center_point, context);
		centerButton.setId(UniqueViewIdGenerator.getId());
		centerButton.setImageResource(R.drawable.centerg);
		centerButton.setFocusable(false);
		centerButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (centerAction != null) {
					// Reads the fields at click time, so after setMyPlace rebinds the row the
					// callback gets the current place and route, not the ones passed to the
					// constructor.
					centerAction.doIt(PlaceView.this.place, PlaceView.this.route);
				}
			}
		});
		this.childButton = new AdvancedImageButton(R.string.help_place_children_title, R.string.help_place_children, context);
		childButton.setId(UniqueViewIdGenerator.getId());
		childButton.setImageResource(R.drawable.navigationdown);
		childButton.setFocusable(false);
		childButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (childrenFromListAction != null) {
					childrenFromListAction.doIt(PlaceView.this.place);
				}
			}
		});
		distance = UiUtils.getBaseTextView(false, context);
		distance.setId(UniqueViewIdGenerator.getId());
		distance.setPadding(4, 0, 6, 0);
		if(lighBackgroun){
			// On a light background the distance uses the platform's dark primary text colour so
			// it stays readable.
			distance.setTextColor(context.getResources().getColor(android.R.color.primary_text_light_nodisable));
		}
		// The date control is display only: it is neither editable nor enabled, and it is filled
		// by setMyPlace for events.
		date = new DatePickerControl(null, false, false, lighBackgroun, getContext());
		date.setEditable(false);
		date.setEnabled(false);
		date.setId(UniqueViewIdGenerator.getId());
		date.setPadding(0, 0, 4, 0);

		tagLayout = new TagLayout(getContext());

		setOrientation(LinearLayout.VERTICAL);

		// The top row pins the icon to the left and the center button to the right, with the
		// children button just left of it. The label is constrained between the icon and the
		// children button so that long text cannot run under the buttons.
		RelativeLayout topLayout = new RelativeLayout(getContext());
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		lp.addRule(RelativeLayout.CENTER_VERTICAL);
		topLayout.addView(imageView, lp);

		RelativeLayout.LayoutParams lp2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		lp2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		lp2.addRule(RelativeLayout.CENTER_VERTICAL);
		RelativeLayout.LayoutParams centerLayout = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

		centerLayout.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		centerLayout.addRule(RelativeLayout.CENTER_VERTICAL);
		topLayout.addView(centerButton, centerLayout);
		RelativeLayout.LayoutParams childLp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		childLp.addRule(RelativeLayout.LEFT_OF, centerButton.getId());
		childLp.addRule(RelativeLayout.CENTER_VERTICAL);
		topLayout.addView(childButton, childLp);

		RelativeLayout.LayoutParams lp3 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		lp3.addRule(RelativeLayout.RIGHT_OF, imageView.getId());
		lp3.addRule(RelativeLayout.LEFT_OF, childButton.getId());
		lp3.addRule(RelativeLayout.CENTER_VERTICAL);
		topLayout.addView(textView, lp3);

		// The second row holds the date, aligned with the label's left edge, and the distance
		// pinned to the right.
		belowLayout = new RelativeLayout(getContext());
		belowLayout.setFocusable(false);
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		layoutParams.addRule(RelativeLayout.ALIGN_LEFT, textView.getId());
		belowLayout.addView(date, layoutParams);

		RelativeLayout.LayoutParams distanceLp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

		distanceLp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		belowLayout.addView(distance, distanceLp);

		// Adding the rows to this vertical LinearLayout in this order stacks the top row, then the
		// date and distance row, then the tags.
		addView(topLayout);
		addView(belowLayout);

		addView(tagLayout);

		// Fills every child view. Without this call a new row would stay blank.
		setMyPlace(place, route);
	}

	/**
	 * Rebinds the row. place must not be null because it is dereferenced at once. All content from
	 * the previous binding is replaced, including the tags, the date visibility and the distance.
	 */
	public void setMyPlace(MTPlace place, MTRoute route) {
		this.place = place;
		this.route = route;
		final IconsManager iconsManager = IconsManager.getInstance(getContext());
		Drawable drawable = iconsManager.getPlaceMainDrawable(this.place);
		if (this.place.isFavorite() && !place.isMyplace()) {
			drawable = UiUtils.mergeTransitionDrawables(drawable, star);
		}
		imageView.setImageDrawable(drawable);
		textView.setText(place.getLabel());
		// INVISIBLE rather than GONE keeps the button's space, so the label's right edge does not
		// move between parent and non-parent places.
		childButton.setVisibility(place.isParent() && childrenFromListAction != null ? View.VISIBLE : View.INVISIBLE);

		// Removes the tags of the previous binding before the new ones are added.
		tagLayout.clear();

		// pos is both the insertion index for the next tag and the count that decides whether the
		// strip is shown. With a route, slot 0 is kept for the waypoint tag even when the place is
		// not on the route. So with a route and two listable tags, the tags go to indices 1 and 2
		// and pos ends at 3.
		int pos = 0;
		if (route != null) {
			final MTRouteWayPoint wpid = this.route.getWayPointId(place.getId());
			if (wpid != null) {
				// The route's normal map icon is copied into a new drawable with the waypoint's
				// order number drawn on it. The same drawable serves as both the small and the
				// detail image.
				BitmapDrawable oringinalDrawable = new BitmapDrawable(iconsManager.getRouteMapIcon(route, ImageType.NORMAL).getBitmap());
				Drawable dr = UiUtils.putTextOnDrawables(oringinalDrawable, wpid.getWayPointOrderInActive());
				tagLayout.addTag(dr, dr, new MTRouteTag(this.route, wpid, getContext()), pos);
			}
			pos++;
		}
		for (Integer tagId : place.getTagsId()) {
			final InformationTag tag = ProgramModesManager.getTag(tagId);
			// Tag ids unknown to ProgramModesManager, or not flagged to show on lists, are skipped
			// and do not advance pos.
			if (tag != null && tag.isShowOnList()) {
				tagLayout.addTag(iconsManager.getTagDrawable(tagId), iconsManager.getTagDetailsDrawable(tagId), tag, pos++);
			}
		}

		if (place instanceof MTEvent) {
			final MTEvent event = (MTEvent) place;
			// Only events show a date, set from their start and end times. For other places the
			// date view is GONE, so its row space is freed.
			date.setTime(event.getStartTime(), event.getEndTime());
			date.setVisibility(View.VISIBLE);
			tagLayout.setVisibility(pos > 0 ? View.VISIBLE : View.GONE);
		} else {
			date.setVisibility(View.GONE);
		}
		// Hides the strip when nothing was counted, so a place without tags or a route takes no
		// extra height.
		tagLayout.setVisibility(pos > 0 ? View.VISIBLE : View.GONE);
		updateLocation();
	}

	/**
	 * Clears and hides the distance when the place, the current location or the place's location
	 * is null, or when the location status is NO_SERVICE. Otherwise it shows the formatted
	 * distance from the current position to the place. INVISIBLE keeps the second row's height the
	 * same either way.
	 */
	public void updateLocation() {
		if (this.place != null && mobiTripContext.getLocation() != null && (this.place.getWgsLocation() != null)) {
			if(mobiTripContext.getLocationStatus() == LocationStatus.NO_SERVICE) {
				distance.setText("");
				distance.setVisibility(View.INVISIBLE);
			} else {
				distance.setText(AppUtils.getDistanceString(MapUtils.getDisntace(mobiTripContext.getLocationInWgs(),
						this.place.getWgsLocation())));
				distance.setVisibility(View.VISIBLE);
			}
		} else {
			distance.setText("");
			distance.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Resets the background first so that each state starts from none. HIGHLIGHT uses a
	 * translucent grey with alpha 100 of 255. NONE and DEACTIVE use the platform list selector.
	 * DEACTIVE also disables the children button and the label and dims the icon to alpha 100. The
	 * center button stays enabled in every state.
	 */
	public void setState(PlaceViewState state) {
		this.setBackgroundDrawable(null);
		switch (state) {
		case HIGHLIGHT:
			setBackgroundColor(Color.argb(100, 136, 136, 136));
			childButton.setEnabled(true);
			textView.setEnabled(true);
			imageView.setAlpha(255);
			break;
		case NONE:
			setBackgroundResource(android.R.drawable.list_selector_background);
			childButton.setEnabled(true);
			textView.setEnabled(true);
			imageView.setAlpha(255);
			break;
		case DEACTIVE:
			setBackgroundResource(android.R.drawable.list_selector_background);
			childButton.setEnabled(false);
			textView.setEnabled(false);
			imageView.setAlpha(100);
			break;
		}
	}

}
