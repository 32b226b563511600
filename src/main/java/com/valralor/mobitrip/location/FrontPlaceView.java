/*
 * Shows one selected map item (a place, a route or a route way point) as a dark translucent bar,
 * with its icon on the left, one or two lines of text in the middle and a mode indicator on the
 * right. Callers choose the item through setPoint, setRoute or setRouteWayPoint, and every path
 * ends in the Drawable-based setPoint. That method stores the return action and mode, rebuilds the
 * popup opened by tapping the bar, and decides whether the right side is a clickable return button
 * or a plain mode icon. updateAudioPlay later swaps that indicator to the audio image and back.
 */
package com.valralor.mobitrip.location;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nutiteq.components.WgsPoint;
import com.valralor.mobitrip.R;
import com.valralor.mobitrip.UniqueViewIdGenerator;
import com.valralor.mobitrip.images.IconsManager;
import com.valralor.mobitrip.images.ImageType;
import com.valralor.mobitrip.info.AudioSourceProvider;
import com.valralor.mobitrip.places.MTPlace;
import com.valralor.mobitrip.preferences.MobiTripContext;
import com.valralor.mobitrip.routes.MTRoute;
import com.valralor.mobitrip.routes.MTRouteTag;
import com.valralor.mobitrip.routes.MTRouteWayPoint;
import com.valralor.mobitrip.ui.UiUtils;
import com.valralor.mobitrip.ui.controls.AdvancedImageButton;
import com.valralor.mobitrip.ui.panels.PopupPanel;
import com.valralor.mobitrip.utils.Action;
import com.valralor.mobitrip.utils.ActionDrawable;
import com.valralor.mobitrip.utils.Objects;

public class FrontPlaceView extends RelativeLayout  {

	/**
	 * Each mode carries the drawable resource used as its indicator; ROUTE and WAY_POINT share the
	 * same image.
	 */
	public enum FrontMode {
		ZOOM(R.drawable.mark), AZIMUTH(R.drawable.pinpoint), AUDIO(R.drawable.audio), ROUTE(R.drawable.moderoute), WAY_POINT(
				R.drawable.moderoute);

		private Integer buttonImageId = null;

		private FrontMode(Integer buttonImageId) {
			this.buttonImageId = buttonImageId;
		}

		public Integer getButtonImageId() {
			return buttonImageId;
		}
	}

	private MobiTripContext mobiTripContext;

	private MTPlace fullPlace;

	/**
	 * Position of the shown item, taken from the place or way point; updateRouteWayPoint sets it
	 * to null when given no way point.
	 */
	private WgsPoint locationPoint;
	private ImageView imagePoint;
	
	/**
	 * imageModeButton and imageMode occupy the same right-hand spot, and setPoint keeps exactly
	 * one of them visible.
	 */
	private AdvancedImageButton imageModeButton;
	private ImageView imageMode;
	private TextView textView;
	private TextView secoundTextView;
	private MTRoute route;

	private PopupPanel popupPanel;
	private Action cancelAction;
	private FrontMode frontMode;

	/**
	 * Kept only for callers through its setter and getter; it stays -1 until one is set.
	 */
	private int stackIdToRemove = -1;
	/**
	 * Return action from the last setPoint call; updateAudioPlay uses its drawable to put the
	 * button image back once the shown item no longer matches the playing source.
	 */
	private ActionDrawable returnActionDrawable;

	public FrontPlaceView(MobiTripContext mobiTripContext, Context context) {
		super(context);
		setBackgroundResource(android.R.drawable.screen_background_dark_transparent);
		this.mobiTripContext = mobiTripContext;

		popupPanel = new PopupPanel(context);
		imagePoint = new ImageView(context);
		imageModeButton = new AdvancedImageButton(context);

		imagePoint = new ImageView(context);

		imageMode = new ImageView(context);
		imageMode.setPadding(0, 0, 5, 0);

		textView = new TextView(context);
		textView.setId(UniqueViewIdGenerator.getId());
		textView.setTextColor(getContext().getResources().getColor(android.R.color.primary_text_dark));

		secoundTextView = new TextView(context);
		// Stays hidden until setSecoundTextView receives non-empty text.
		secoundTextView.setVisibility(View.GONE);
		secoundTextView.setTextColor(getContext().getResources().getColor(android.R.color.primary_text_dark));

		LayoutParams layoutParamsTextImage = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		layoutParamsTextImage.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		layoutParamsTextImage.addRule(RelativeLayout.CENTER_VERTICAL);

		// The ids must be assigned before the rules further down, because RIGHT_OF and LEFT_OF
		// find the icon and the button by id.
		imagePoint.setId(UniqueViewIdGenerator.getId());
		imagePoint.setPadding(4, 0, 4, 0);
		addView(imagePoint, layoutParamsTextImage);

		RelativeLayout.LayoutParams layoutParamsImageModeButton = new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		layoutParamsImageModeButton.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		layoutParamsImageModeButton.addRule(RelativeLayout.CENTER_VERTICAL);
		imageModeButton.setId(UniqueViewIdGenerator.getId());
		addView(imageModeButton, layoutParamsImageModeButton);
		// imageMode reuses the button's layout params, so both views are right-aligned, vertically
		// centred and overlap.
		addView(imageMode, layoutParamsImageModeButton);

		LinearLayout linearLayout = new LinearLayout(context);
		linearLayout.setGravity(Gravity.CENTER_HORIZONTAL);
		linearLayout.setOrientation(1);// vertical
		linearLayout.addView(textView);
		linearLayout.addView(secoundTextView);

		RelativeLayout.LayoutParams lp2 = new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		lp2.addRule(ALIGN_PARENT_TOP);
		lp2.addRule(CENTER_VERTICAL);
		// The text column fills the space between the left icon and the right button.
		lp2.addRule(RelativeLayout.RIGHT_OF, imagePoint.getId());
		lp2.addRule(RelativeLayout.LEFT_OF, imageModeButton.getId());

		addView(linearLayout, lp2);
	}

	public void updateAudioPlay(AudioSourceProvider place) {
		// The audio image is shown only when the playing source equals the shown place or the
		// route field; a null source always takes the restore branch.
		if (place != null && (Objects.eq(fullPlace, place) || Objects.eq(route, place))) {
			imageMode.setImageResource(FrontMode.AUDIO.getButtonImageId());
			imageModeButton.setImageResource(FrontMode.AUDIO.getButtonImageId());
		
		} else {
			// Restoring needs both the return action and the mode from the last setPoint; before
			// any setPoint call, or with a null return action, the indicator is left unchanged.
			if(returnActionDrawable!=null){
				if(frontMode!=null){
					imageMode.setImageResource(getFrontMode().getButtonImageId());											
					
					imageModeButton.setImageDrawable(returnActionDrawable.getDrawable());
				}
			}
		}
	}

	public Action getCancelAction() {
		return cancelAction;
	}

	public FrontMode getFrontMode() {
		return frontMode;
	}

	public MTPlace getFullPlace() {
		return fullPlace;
	}

	public WgsPoint getLocationPoint() {
		return locationPoint;
	}

	public void setRouteWayPoint(final ActionDrawable returnAction, final ActionDrawable cancelAction, MTRoute route,
			MTRouteWayPoint routeWayPoint, ActionDrawable... actions) {
		locationPoint = routeWayPoint.getPosition();

		MTRouteTag mobiRouteTag = new MTRouteTag(route, routeWayPoint, getContext());
		// The route's normal map icon gets the way point's order among active points drawn on it,
		// and the text is the tag title and description on two lines; fullPlace keeps its previous
		// value.
		setPoint(returnAction, cancelAction, UiUtils.putTextOnDrawables(new BitmapDrawable(
				IconsManager.getInstance(getContext()).getRouteMapIcon(route, ImageType.NORMAL).getBitmap()), 
						routeWayPoint.getWayPointOrderInActive()),
				new StringBuilder().append(mobiRouteTag.getTitle()).append("\n").append(mobiRouteTag
						.getDescription()).toString()
				, FrontMode.WAY_POINT, actions);
	}

	public void setRoute(final ActionDrawable returnAction, final ActionDrawable cancelAction, MTRoute route,
		MTRouteWayPoint mobiRouteWayPoint,	 ActionDrawable... actions) {
		setPoint(returnAction, cancelAction, IconsManager.getInstance(getContext()).getRouteMainDrawable(route),
				route.getTitle(), FrontMode.ROUTE, actions);		
		// This must run after setPoint, because it replaces the plain title that setPoint wrote
		// with the title plus way point details.
		updateRouteWayPoint(route,  mobiRouteWayPoint);
	}

	public void updateRouteWayPoint(MTRoute route, MTRouteWayPoint mobiRouteWayPoint) {
		// A null route clears the text only, and the icon, locationPoint and actions stay as they
		// were.
		if(route==null){
			textView.setText("");
		}else{
			locationPoint = mobiRouteWayPoint!=null?mobiRouteWayPoint.getPosition():null;
			StringBuilder sb = new StringBuilder();
			sb.append(new StringBuilder().append(route.getTitle()).append("\n").toString());
			if(mobiRouteWayPoint != null) {
				// For example, an active way point with order 3 and title "Bridge" gives the route
				// title, a newline, then the active-point string, " 3 - Bridge"; inactive points
				// use their order among all points.
				if (mobiRouteWayPoint.isActiveWayPoint()) {
					sb.append(new StringBuilder().append(getContext().getString(R.string.routes_waypoint_next_point_active)).append(" ")
							.append(mobiRouteWayPoint.getWayPointOrderInActive()).toString());
				} else {
					sb.append(new StringBuilder().append(getContext().getString(R.string.routes_waypoint_next_point_inactive)).append(" ")
							.append(mobiRouteWayPoint.getWayPointOrderInAll()).toString());
					
				}
			}		
			
			if(mobiRouteWayPoint != null && (mobiRouteWayPoint.getTitle()!=null && mobiRouteWayPoint.getTitle().length()>0)){
				sb.append(" - "+mobiRouteWayPoint.getTitle());
			}
			textView.setText(sb.toString());
		}		
	}

	public void setPoint(final ActionDrawable returnAction, final ActionDrawable cancelAction, MTPlace place,
			FrontMode frontMode, ActionDrawable... actions) {
		this.fullPlace = place;
		// The place must be non-null because its location and label are read directly.
		locationPoint = place.getWgsLocation();
		setPoint(returnAction, cancelAction,
				IconsManager.getInstance(getContext()).getPlaceMainDrawable(place), place.getLabel(), frontMode, actions);
	}

	public void setStackIdToRemove(int stackIdToRemove) {
		this.stackIdToRemove = stackIdToRemove;
	}

	public int getStackIdToRemove() {
		return stackIdToRemove;
	}

	public void setPoint(final ActionDrawable returnAction, final ActionDrawable cancelAction, Drawable image,
			String string, final FrontMode frontMode, ActionDrawable... actions) {
		this.returnActionDrawable = returnAction;
		this.frontMode = frontMode;
		
		if (image != null) {
			imagePoint.setImageDrawable(image);
		} else {
			imagePoint.setImageDrawable((Drawable) null);
		}
		if (string != null) {
			textView.setText(string);
		} else {
			textView.setText((CharSequence) null);
		}
		
		popupPanel.clearPanel();
		// With no extra actions the varargs array is empty, not null, so the bar still becomes
		// clickable and the popup holds only the cancel action. Only an explicit null removes the
		// click listener.
		if (actions != null) {
			for (ActionDrawable action : actions) {
				popupPanel.addAction(action);
			}
			if (cancelAction != null) {
				popupPanel.addAction(cancelAction);
			}
			setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					popupPanel.show(v, 50);
				}
			});
		} else {
			setOnClickListener(null);
		}
		// The listener is replaced on every call so that it fires this call's returnAction.
		this.imageModeButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(returnAction!=null){
					returnAction.doIt();
				}
			}
		});
		// Without a return action the plain mode image is used, so frontMode must be non-null
		// here.
		if(returnAction==null){ 
			imageMode.setImageResource(frontMode.getButtonImageId());
			imageModeButton.setVisibility(View.GONE);
			imageMode.setVisibility(View.VISIBLE);
		}else{			
			imageModeButton.setVisibility(View.VISIBLE);
			imageModeButton.setImageDrawable(returnAction.getDrawable());
			imageMode.setVisibility(View.GONE);
		}
		
		// The button is also disabled, so it takes no clicks even when no return action exists.
		imageModeButton.setEnabled(returnAction!=null);
		
		// The cancel action is stored for getCancelAction even when the popup was not built
		// because actions was null.
		this.cancelAction = cancelAction;
	}

	public void setSecoundTextView(String secoundText) {
		// Non-empty text shows the view. Null text hides it, and an empty string hides it unless
		// it is already gone. For example, "" while visible ends up GONE, and new non-empty text
		// while visible changes nothing but the text.
		if (secoundText != null && secoundText.length() > 0 && secoundTextView.getVisibility() != VISIBLE) {
			secoundTextView.setVisibility(VISIBLE);
		} else {
			if (secoundText == null || (secoundText.length() == 0 && secoundTextView.getVisibility() != GONE)) {
				secoundTextView.setVisibility(GONE);
			}
		}
		secoundTextView.setText(secoundText);
	}

}
