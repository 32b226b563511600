/*
 * Renders one route waypoint as a list row, using the icon, title, description, right panel and
 * tap action of UIActionView. The constructor stores three callbacks and then calls update, which
 * the list adapter also calls when it recycles a row. The title falls back to the waypoint
 * characteristic when the waypoint has no title. getLocationString builds the description. The
 * right panel holds navigate and preview buttons, and a tap on the row opens related points only
 * when the waypoint has any.
 */
package com.valralor.mobitrip.routes;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.valralor.mobitrip.R;
import com.valralor.mobitrip.images.IconsManager;
import com.valralor.mobitrip.images.ImageType;
import com.valralor.mobitrip.ui.UiUtils;
import com.valralor.mobitrip.ui.controls.AdvancedImageButton;
import com.valralor.mobitrip.ui.controls.UIActionView;
import com.valralor.mobitrip.utils.Action;
import com.valralor.mobitrip.utils.ActionDouble;
import com.valralor.mobitrip.utils.AppUtils;

public class MTWayPointView extends UIActionView {
	private ActionDouble<MTRoute, MTRouteWayPoint> showOnMapAction;
	private ActionDouble<MTRoute, MTRouteWayPoint> trackTo;
	private ActionDouble<MTRoute, MTRouteWayPoint> showRelatedPoints;

	public MTWayPointView(MTRoute mobiRoute, MTRouteWayPoint mobiRouteWayPoint,
			ActionDouble<MTRoute, MTRouteWayPoint> showOnMapAction,
			ActionDouble<MTRoute, MTRouteWayPoint> trackTo,
			ActionDouble<MTRoute, MTRouteWayPoint> showRelatedPoints,
			boolean lightBacground, Context context) {
		// The base view is built empty, and update fills it in. The callback fields must be
		// assigned before that call, because getRightView reads them.
		super(null, null, null, null, null, lightBacground, null, null, context);
		this.showOnMapAction = showOnMapAction;
		this.showRelatedPoints = showRelatedPoints;
		this.trackTo = trackTo;
		update(mobiRoute, mobiRouteWayPoint, context);
	}

	public void update(final MTRoute mobiRoute, final MTRouteWayPoint mobiRouteWayPoint, Context context) {
		// With a null route or waypoint nothing changes, so a recycled row keeps its previous
		// content.
		if (mobiRoute != null && mobiRouteWayPoint != null) {
			Drawable drawable = UiUtils.putTextOnDrawables(
					new BitmapDrawable(IconsManager.getInstance(context)
							.getRouteMapIcon(mobiRoute, ImageType.NORMAL).getBitmap()),
					mobiRouteWayPoint.getWayPointOrderInActive());
			setIcon(drawable);
			StringBuilder sb = new StringBuilder();
			// A null or empty title falls back to the waypoint's characteristic text.
			if (mobiRouteWayPoint.getTitle() != null && mobiRouteWayPoint.getTitle().length() > 0) {
				sb.append(mobiRouteWayPoint.getTitle());
			} else {
				sb.append(mobiRouteWayPoint.getWayPointCharacteristic(context));
			}
			setTitle(sb.toString());
			setDesc(getLocationString(mobiRouteWayPoint));
			insertIntoRightPanel(getRightView(mobiRoute, mobiRouteWayPoint, context));
			// A tap action is set only when the point list is non-empty. Otherwise it is set to
			// null, which also clears any action left by a recycled row.
			if (mobiRouteWayPoint.getPointList().size() > 0) {
				setAction(new Action() {
					@Override
					public void doIt() {
						if (showRelatedPoints != null) {
							showRelatedPoints.doIt(mobiRoute, mobiRouteWayPoint);
						}
					}
				});
			} else {
				setAction(null);
			}
		}
	}

	private View getRightView(final MTRoute mobiRoute, final MTRouteWayPoint wayPoint, Context context) {
		LinearLayout layout = null;
		// Both buttons are added whenever either callback exists; each one checks its own callback
		// at tap time, so a button without one does nothing. With neither callback, null is
		// returned.
		if (trackTo != null || showOnMapAction != null) {
			layout = new LinearLayout(context);
			layout.setLayoutParams(UiUtils.getParams(
					ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT));
			layout.setPadding(0, 2, 0, 0);

			AdvancedImageButton buttonTracTo = new AdvancedImageButton(
					R.drawable.azimuthb, context);
			buttonTracTo.setHint(R.string.help_way_point_navigatew_description);
			buttonTracTo.setTitleId(R.string.help_way_point_navigate_title);
			AdvancedImageButton buttonCenter = new AdvancedImageButton(
					R.drawable.centerg, context);
			buttonCenter.setHint(R.string.help_way_point_preview_description);
			buttonCenter.setTitleId(R.string.help_way_point_preview_title);

			layout.addView(buttonTracTo);
			layout.addView(buttonCenter);

			buttonTracTo.setOnClick(new Action() {
				@Override
				public void doIt() {
					if (trackTo != null) {
						trackTo.doIt(mobiRoute, wayPoint);
					}
				}
			});
			buttonCenter.setOnClick(new Action() {
				@Override
				public void doIt() {
					if (showOnMapAction != null) {
						showOnMapAction.doIt(mobiRoute, wayPoint);
					}
				}
			});
		}
		return layout;
	}

	/**
	 * The description is the altitude label and value. The first waypoint overall then gets " - "
	 * and the route-begin text. Any other waypoint gets the distance on route when it is known,
	 * truncated by intValue, so 1234.7 becomes 1234.
	 */
	public String getLocationString(MTRouteWayPoint mobiRouteWayPoint) {
		StringBuilder sb = new StringBuilder();
		sb.append(getContext().getString(R.string.gps_altitiude)).append(": ")
				.append(AppUtils.getAltitudeString(Double.valueOf(mobiRouteWayPoint.getHeight())));
		if (mobiRouteWayPoint.getWayPointOrderInAll() == 1) {
			sb.append(" - " + getContext().getString(R.string.routes_direction_begin));
		} else if (mobiRouteWayPoint.getDistanceOnRoute() != null) {
			sb.append(", " + getContext().getString(R.string.gps_distance_on_route)
					+ ": " + AppUtils.getDistanceString(mobiRouteWayPoint.getDistanceOnRoute().intValue()));
		}
		return sb.toString();
	}
}
