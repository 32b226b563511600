/*
 * Shows a route's waypoints in a dialog list. The constructor stores the row callbacks, creates
 * the adapter and builds the dialog, which holds a title bar with a close button above a ListView.
 * update must run before rows appear: it copies and sorts the waypoints, sets a singular or plural
 * title and the route icon, and refreshes the adapter. show freezes mobiTripContext temporarily.
 * Both the dismiss listener and the cancel listener release that freeze, and a cancel also runs
 * the stored back action.
 */
package com.valralor.mobitrip.routes;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.valralor.mobitrip.R;
import com.valralor.mobitrip.images.IconsManager;
import com.valralor.mobitrip.preferences.MobiTripContext;
import com.valralor.mobitrip.ui.UiUtils;
import com.valralor.mobitrip.ui.controls.AdvancedImageButton;
import com.valralor.mobitrip.ui.controls.CustomtTitle;
import com.valralor.mobitrip.utils.Action;
import com.valralor.mobitrip.utils.ActionDouble;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MTWayPointsDialog {
	private Context context;
	private Dialog dialog;
	private CustomtTitle customtTitle;
	private BaseAdapter adapter;
	private List<MTRouteWayPoint> wayPoints;
	private AdvancedImageButton closeButton;
	private MTRoute mobiRoute;

	private Action backAction;

	private MobiTripContext mobiTripContext;
	private ActionDouble<MTRoute, MTRouteWayPoint> centerAction;
	private ActionDouble<MTRoute, MTRouteWayPoint> trackTo;
	private ActionDouble<MTRoute, MTRouteWayPoint> showWayPointPointsList;

	public MTWayPointsDialog(ActionDouble<MTRoute, MTRouteWayPoint> centerAction,
			ActionDouble<MTRoute, MTRouteWayPoint> trackTo,
			ActionDouble<MTRoute, MTRouteWayPoint> showWayPointPointsList,
			MobiTripContext mobiTripContext, Context context) {
		this.mobiTripContext = mobiTripContext;
		this.context = context;
		// The adapter must exist before init, because getLayout binds it to the ListView.
		adapter = new WayPointsAdapter();
		this.centerAction = centerAction;
		this.trackTo = trackTo;
		this.showWayPointPointsList = showWayPointPointsList;
		init();
	}

	private View getLayout() {
		ListView view = new ListView(context);
		view.setBackgroundColor(UiUtils.getDeafultBackgroundColor(context));
		view.setCacheColorHint(UiUtils.getDeafultBackgroundColor(context));
		view.setAdapter(adapter);
		return view;
	}

	public void update(final MTRoute mobiRoute) {
		update(mobiRoute, mobiRoute.getActiveMobiRouteWayPoints());
	}

	public MTRoute getMobiRoute() {
		return mobiRoute;
	}

	public List<MTRouteWayPoint> getWayPoints() {
		return wayPoints;
	}

	public void update(final MTRoute mobiRoute,
			final List<MTRouteWayPoint> wayPoints) {
		this.mobiRoute = mobiRoute;
		// A null or empty list falls back to the route's active waypoints. Either way the
		// waypoints are copied, so the sort below never reorders the caller's list.
		if (wayPoints != null && wayPoints.size() > 0) {
			this.wayPoints = new ArrayList<MTRouteWayPoint>(wayPoints);
		} else {
			this.wayPoints = new ArrayList<MTRouteWayPoint>(mobiRoute.getActiveMobiRouteWayPoints());
		}
		Collections.sort(this.wayPoints, new MTRouteWayPoint.MTRouteWayPointComparator());
		// The plural title is used only for two or more waypoints; zero or one gets the singular
		// form.
		if (this.wayPoints.size() > 1) {
			customtTitle.setText(context.getText(R.string.points_on_the_route));
		} else {
			customtTitle.setText(context.getText(R.string.point_on_the_route));
		}
		customtTitle.setImageDrawable(IconsManager.getInstance(context).getRouteMainDrawable(mobiRoute));
		adapter.notifyDataSetChanged();
	}

	private void init() {
		closeButton = new AdvancedImageButton(new Action() {
			@Override
			public void doIt() {
				dismiss();
			}
		}, context.getResources().getDrawable(R.drawable.newcancel), context);
		closeButton.setHint(R.string.close);

		customtTitle = new CustomtTitle(context);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		customtTitle.addToTitleLine(closeButton, params);
		LinearLayout mainLayout = new LinearLayout(context);
		mainLayout.setOrientation(LinearLayout.VERTICAL);
		mainLayout.setBackgroundColor(UiUtils.getDeafultBackgroundColor(context));
		mainLayout.addView(customtTitle);
		mainLayout.addView(getLayout());
		dialog = new Dialog(context, R.style.NoTitleDialogDark);
		dialog.setContentView(mainLayout);
		// The cancel path, for example the back key, releases the freeze and then runs backAction.
		// Android also calls the dismiss listener after a cancel.
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface paramDialogInterface) {
				mobiTripContext.cancelFreezeTemporary();
				if (backAction != null) {
					backAction.doIt();
				}
			}
		});
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface paramDialogInterface) {
				mobiTripContext.cancelFreezeTemporary();
			}
		});
	}

	public void show() {
		mobiTripContext.freezeTemporary();
		dialog.show();
	}

	public void show(Action backAction) {
		// The back action stays stored, so a later show() without an argument still runs it on
		// cancel.
		this.backAction = backAction;
		show();
	}

	public void dismiss() {
		dialog.dismiss();
	}

	private class WayPointsAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			// This stays 0 until the first update sets mobiRoute, which keeps the null waypoint
			// list from being read.
			return mobiRoute == null ? 0 : wayPoints.size();
		}

		@Override
		public Object getItem(int position) {
			return wayPoints.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final MTRouteWayPoint wp = wayPoints.get(position);
			MTWayPointView view = null;
			// A recycled MTWayPointView is refilled through update. Otherwise a new row is created
			// with the dark background and the dialog's three callbacks.
			if (convertView != null && convertView instanceof MTWayPointView) {
				view = (MTWayPointView) convertView;
				view.update(mobiRoute, wp, context);
			} else {
				view = new MTWayPointView(mobiRoute, wp, centerAction, trackTo, showWayPointPointsList, false, context);
			}
			return view;
		}
	}
}
