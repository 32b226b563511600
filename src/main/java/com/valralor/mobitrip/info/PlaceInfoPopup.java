/*
 * Builds a vertical, scrollable menu of icon buttons that act on one place shown in a popup
 * window, each button with its title text beside it. The constructor takes one callback per
 * button, and a null callback hides that button's row, so callers choose the menu's contents by
 * which callbacks they pass. showInWindowCenter stores the place, wraps this view in a new popup
 * window and anchors it to a view. Each button click dismisses that window and hands the stored
 * place to its callback. setButtonState can then enable or disable buttons and switch the favorite
 * and event rows on or off for the current place, and dismissing any popup created here calls the
 * close callback.
 */
package com.valralor.mobitrip.info;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.valralor.mobitrip.R;
import com.valralor.mobitrip.UniqueViewIdGenerator;
import com.valralor.mobitrip.hint.BetterPopupWindow;
import com.valralor.mobitrip.images.IconsManager;
import com.valralor.mobitrip.places.MTEvent;
import com.valralor.mobitrip.places.MTPlace;
import com.valralor.mobitrip.routes.MTRoute;
import com.valralor.mobitrip.ui.controls.AdvancedImageButton;
import com.valralor.mobitrip.utils.Action;
import com.valralor.mobitrip.utils.ActionDouble;
import com.valralor.mobitrip.utils.ActionSingle;

/**
 * The view itself is the popup's content: a light background holding one scroll view. It is reused
 * across shows, because showInWindowCenter sets it as the content of each new window.
 */
public class PlaceInfoPopup extends LinearLayout {


	/**
	 * Each button is built once in init and lives inside its matching Line row below; the row, not
	 * the button, is what gets hidden.
	 */
	private AdvancedImageButton parentButton;
	private AdvancedImageButton childrenButton;
	private AdvancedImageButton pictureButton;
	private AdvancedImageButton audioPlayButton;
	private AdvancedImageButton showOnMapButton;
	private AdvancedImageButton azimuthButton;
	private AdvancedImageButton shareButton;
	private AdvancedImageButton removeButton;
	private AdvancedImageButton addToFavoriteButton;
	private AdvancedImageButton googleNavigationButton;
	private AdvancedImageButton eventParentButton;
	private AdvancedImageButton eventListButton;

	
	/**
	 * Shared with every click handler: showInWindowCenter sets it and the handlers read it when a
	 * button is pressed, so it is null until the first show.
	 */
	private MTPlace place;

	/**
	 * Replaced on each show; click handlers dismiss whichever window is current at that moment.
	 */
	private BetterPopupWindow popupWindow;

	/**
	 * Rows pairing a button with its title; their visibility decides which buttons appear at all.
	 */
	private Line parentLine;
	private Line showMapLine;
	private Line azimutLine;
	private Line pictureLine;
	private Line  shareLine;
	private Line removeButtonLine;
	private Line addToFavoriteButtonLine;
	private Line childreLine;
	private Line googleNavigationLine;
	private Line audioPlayLine;
	private Line eventParentButtonLine;
	private Line eventListButtonLine;

	/**
	 * Callbacks handed in by the constructor; a null one hides its row and also makes the matching
	 * click do nothing.
	 */
	private ActionSingle<MTPlace> parentAction;
	private ActionSingle<MTPlace> childrenAction;
	private ActionSingle<MTPlace> pictureAction;
	private ActionDouble<MTPlace,MTRoute> showOnMapAction;
	private ActionSingle<MTPlace> azimuthAction;
	private ActionSingle<MTPlace> shareAction;
	private ActionSingle<MTPlace> removeFromFavoriteAction;
	private ActionSingle<MTPlace> addToFavoriteAction;
	private ActionSingle<MTPlace> googleNavigationAction;
	private ActionSingle<MTPlace> audioPlayAction;

	/**
	 * Run from the dismiss listener of each popup window, whatever caused the dismissal.
	 */
	private Action closeAction;

	private ActionSingle<MTEvent> showEventparent;

	private ActionSingle<MTPlace> showEventList;







	
	/**
	 * The parameters are not in the order of the rows on screen; init fixes that order. For
	 * example, passing null for parentAction leaves the parent row GONE, while a non-null
	 * shareAction keeps the share row VISIBLE.
	 */
	public PlaceInfoPopup(ActionSingle<MTPlace> childrenAction,
			Action backAction,ActionSingle<MTPlace> parentAction,
									ActionDouble<MTPlace,MTRoute> showOnMapAction,
									ActionSingle<MTPlace> azimuthAction,
									ActionSingle<MTPlace> googleNavigationAction,
									ActionSingle<MTPlace> pictureAction,
									ActionSingle<MTPlace> audioPlayAction,
									ActionSingle<MTPlace> shareAction,
									ActionSingle<MTPlace> removeAction,
									ActionSingle<MTPlace> addToFavorite,
									ActionSingle<MTEvent> showEventparent,
									ActionSingle<MTPlace> showEventList,
									Action closeAction,
									Context context) {
		super(context);

		// Must run before the assignments below, since it creates the Line rows whose visibility
		// they set; calling setVisibility first would hit null fields.
		init(context);
		this.parentAction = parentAction;
		parentLine.setVisibility(parentAction!=null?VISIBLE:GONE);

		this.childrenAction = childrenAction;
		childreLine.setVisibility(childrenAction!=null?VISIBLE:GONE);

		this.pictureAction = pictureAction;
		pictureLine.setVisibility(pictureAction!=null?VISIBLE:GONE);

		this.showOnMapAction = showOnMapAction;
		showMapLine.setVisibility(showOnMapAction!=null?VISIBLE:GONE);

		this.azimuthAction = azimuthAction;
		azimutLine.setVisibility(azimuthAction!=null?VISIBLE:GONE);

		this.shareAction = shareAction;
		shareLine.setVisibility(shareAction!=null?VISIBLE:GONE);

		this.removeFromFavoriteAction = removeAction;
		removeButtonLine.setVisibility(removeFromFavoriteAction!=null?VISIBLE:GONE);

		this.addToFavoriteAction = addToFavorite;
		addToFavoriteButtonLine.setVisibility(addToFavoriteAction!=null?VISIBLE:GONE);

		this.googleNavigationAction = googleNavigationAction;
		googleNavigationLine.setVisibility(googleNavigationAction!=null?VISIBLE:GONE);

		this.audioPlayAction = audioPlayAction;
		audioPlayLine.setVisibility(audioPlayAction!=null?VISIBLE:GONE);

		// Has no row to show or hide; it is only stored for the dismiss listener set in
		// showInWindowCenter.
		this.closeAction = closeAction;

		this.showEventList = showEventList;
		eventListButtonLine.setVisibility(showEventList!=null?VISIBLE:GONE);

		this.showEventparent = showEventparent;
		eventParentButtonLine.setVisibility(showEventparent!=null?VISIBLE:GONE);


	}

	/**
	 * Creates all twelve rows in a fixed top-to-bottom order: remove, add favorite, picture,
	 * audio, parent, children, event parent, event list, show on map, azimuth, share, navigation.
	 * They sit inside a dark vertical holder, which is wrapped in a scroll view so rows beyond the
	 * window's height can be scrolled to.
	 */
	private void init(final Context context) {
		// Width follows the widest row, while height fills the parent.
		this.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.MATCH_PARENT));
		
		this.setBackgroundDrawable(null);
		this.setBackgroundResource(android.R.drawable.screen_background_light);
		LinearLayout holder = new LinearLayout(context);
		holder.setOrientation(LinearLayout.VERTICAL);

		removeButton = new AdvancedImageButton(R.string.help_place_remove_title, R.string.help_place_remove, context);
		removeButton.setImageDrawable(context.getResources().getDrawable(R.drawable.delfav));
		// Most handlers follow this pattern: check the callback, dismiss the current window, then
		// pass the stored place. The popup is therefore told to close before the callback acts.
		removeButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if(removeFromFavoriteAction !=null){
					popupWindow.dismiss();
					removeFromFavoriteAction.doIt(place);
				}
			}
		});
		removeButtonLine = new Line(removeButton,context);
		holder.addView(removeButtonLine);

		addToFavoriteButton = new AdvancedImageButton(R.string.help_place_favorite_title,R.string.help_place_favorite,context);
		addToFavoriteButton.setImageDrawable(context.getResources().getDrawable(R.drawable.addfav));
		// Rows place their text to the right of the button's id, so buttons get a generated id
		// before being wrapped in a Line.
		addToFavoriteButton.setId(UniqueViewIdGenerator.getId());
		addToFavoriteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (addToFavoriteAction != null) {
					popupWindow.dismiss();
					addToFavoriteAction.doIt(place);
				}
			}
		});
		addToFavoriteButtonLine = new Line(addToFavoriteButton,context);
		holder.addView(addToFavoriteButtonLine);

		pictureButton = new AdvancedImageButton(R.string.help_place_picture_title,R.string.help_place_picture, context);
		pictureButton.setId(UniqueViewIdGenerator.getId());
		pictureButton.setImageDrawable(context.getResources().getDrawable(R.drawable.photography));
		pictureButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (pictureAction != null) {
					popupWindow.dismiss();
					pictureAction.doIt(place);
				}
			}
		});
		pictureLine = new Line(pictureButton,context);
		holder.addView(pictureLine);

		audioPlayButton = new AdvancedImageButton(R.string.help_place_play_title,R.string.help_place_play, context);
		audioPlayButton.setId(UniqueViewIdGenerator.getId());
		audioPlayButton.setImageDrawable(context.getResources().getDrawable(R.drawable.audio));
		audioPlayButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (audioPlayAction != null) {
					popupWindow.dismiss();
					audioPlayAction.doIt(place);
				}
			}
		});
		audioPlayLine = new Line(audioPlayButton,context);
		holder.addView(audioPlayLine);

		parentButton = new AdvancedImageButton(R.string.help_place_parent_title,R.string.help_place_parent, context);
		parentButton.setId(UniqueViewIdGenerator.getId());
		parentButton.setImageDrawable(context.getResources().getDrawable(R.drawable.navigationup));
		parentButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (parentAction != null) {
					popupWindow.dismiss();
					parentAction.doIt(place);
				}
			}
		});

		parentLine = new Line(parentButton,context);
		holder.addView(parentLine);


		childrenButton = new AdvancedImageButton(R.string.help_place_children_title,R.string.help_place_children, context);
		childrenButton.setId(UniqueViewIdGenerator.getId());
		childrenButton.setImageDrawable(context.getResources().getDrawable(R.drawable.navigationdown));
		childrenButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (childrenAction != null) {
					popupWindow.dismiss();
					childrenAction.doIt(place);
				}
			}
		});
		
		childreLine = new Line(childrenButton,context);
		holder.addView(childreLine);

		// No image is set here; showInWindowCenter supplies the owning place's icon when the shown
		// place is an event with an owner.
		eventParentButton = new AdvancedImageButton(R.string.hint_event_parent_title, R.string.hint_event_parent, context);
		eventParentButton.setId(UniqueViewIdGenerator.getId());
		eventParentButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only events are passed on, cast to MTEvent; for any other place the click does
				// nothing and the popup stays open.
				if (place instanceof MTEvent) {
					popupWindow.dismiss();
					showEventparent.doIt((MTEvent) place);
				}
			}
		});

		eventParentButtonLine = new Line(eventParentButton,context);
		holder.addView(eventParentButtonLine);

		eventListButton = new AdvancedImageButton(R.string.hint_event_list_title, R.string.hint_event_list, context);
		eventListButton.setId(UniqueViewIdGenerator.getId());
		eventListButton.setImageResource(R.drawable.modeeventsscreen);
		eventListButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				popupWindow.dismiss();
				showEventList.doIt(place);

			}
		});
		eventListButtonLine = new Line(eventListButton,context);
		holder.addView(eventListButtonLine);


		showOnMapButton = new AdvancedImageButton(R.string.help_place_center_point_title,R.string.help_place_center_point, context);
		showOnMapButton.setId(UniqueViewIdGenerator.getId());
		showOnMapButton.setImageResource(R.drawable.centerg);
		showOnMapButton.setFocusable(false);
		showOnMapButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (showOnMapAction != null) {
					popupWindow.dismiss();
					// The route argument is always null from this menu, so only the place reaches
					// the map callback.
					showOnMapAction.doIt(place, null);
				}
			}
		});
		showMapLine = new Line(showOnMapButton,context);
		holder.addView(showMapLine);


		
		azimuthButton = new AdvancedImageButton(R.string.help_place_azimuth_title,R.string.help_place_azimuth, context);
		azimuthButton.setId(UniqueViewIdGenerator.getId());
		azimuthButton.setImageResource(R.drawable.azimuthb);
		azimuthButton.setFocusable(false);
		azimuthButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (azimuthAction != null) {
					popupWindow.dismiss();
					azimuthAction.doIt(place);
				}

			}
		});
		azimutLine = new Line(azimuthButton,context);
		holder.addView(azimutLine);
		
		shareButton = new AdvancedImageButton(R.string.help_place_qr_code_generation_title, R.string.help_place_qr_code_generation, context);
		shareButton.setImageDrawable(context.getResources().getDrawable(R.drawable.share));
		shareButton.setId(UniqueViewIdGenerator.getId());
		shareButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (shareAction != null) {
					popupWindow.dismiss();	
					shareAction.doIt(place);
				}
				
			}
		});
		shareLine = new Line(shareButton,context);
		holder.addView(shareLine);

		
		googleNavigationButton = new AdvancedImageButton(R.string.help_google_navigation_title, R.string.help_google_navigation, context);
		googleNavigationButton.setId(UniqueViewIdGenerator.getId());
		googleNavigationButton.setImageResource(R.drawable.googlenavigation);
		googleNavigationButton.setFocusable(false);
		googleNavigationButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (googleNavigationAction != null) {
					popupWindow.dismiss();
					googleNavigationAction.doIt(place);
				}
			}
		});

		googleNavigationLine = new Line(googleNavigationButton,context);
		holder.addView(googleNavigationLine);

		
		holder.setBackgroundDrawable(null);
		holder.setBackgroundResource(android.R.drawable.screen_background_dark);
		holder.setPadding(4,4,8,4);

		// ScrollView
		ScrollView scroll = new ScrollView(context);
		scroll.addView(holder);


		// The one-pixel padding lets the light background set earlier show as a thin frame around
		// the dark holder.
		this.setPadding(1, 1, 1, 1);
		this.addView(scroll);

	}


	/**
	 * Order matters here. The place is stored before any click can read it, and the event-owner
	 * icon is updated on the shared button. The old window is dismissed before a new one is
	 * created, so only one popup holds this view.
	 */
	public void showInWindowCenter(MTPlace place, View view, final Context context) {

		this.place = place;
		MTPlace eventOwner = null;

		if(place instanceof MTEvent){
			eventOwner = ((MTEvent)place).getEventOwner();
		}

		// If the place is not an event, or has no owner, the button keeps whatever icon an earlier
		// show gave it.
		if(eventOwner!=null){
			// show the owner's icon on the event parent button
			Drawable markerDrawable = IconsManager.getInstance(context).getPlaceMainDrawable(eventOwner);
			eventParentButton.setImageDrawable(markerDrawable);
		}

		// This is also a dismissal of the previous window, going through the listener it was
		// given, which calls closeAction.
		if (popupWindow != null) {
			popupWindow.dismiss();
		}

		popupWindow = new BetterPopupWindow(context);

		popupWindow.setContentView(this);

		// Reached on each dismissal: from a button click, from the re-show above, or from the
		// window being closed any other way. closeAction therefore runs for each closed window.
		popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {

			@Override
			public void onDismiss() {
				closeAction.doIt();
			}
		});

		// Anchored to the given view with offsets 0 and -20.
		popupWindow.showLikeQuickAction(view, 0, -20);
	}


	/**
	 * Meant to run after the constructor, since it overrides the constructor's visibility for the
	 * favorite and event rows. The zoom and favorite flags are combined with whether a callback
	 * exists; the other flags are applied as given.
	 */
	public void setButtonState(boolean childrenEnabled,
			boolean parentEnabled, boolean pictureEnabled, boolean audioEnabled,
			boolean zoomEnabled, boolean azimuthEnabled, boolean isFavorite,
			int parentEventVisibility, int eventListVisibility) {

		childrenButton.setEnabled(childrenEnabled);
		parentButton.setEnabled(parentEnabled);
		pictureButton.setEnabled(pictureEnabled);
		if (audioPlayButton != null) {
			audioPlayButton.setEnabled(audioEnabled);
		}
		// A show-on-map button with no callback stays disabled even when zoomEnabled is true.
		showOnMapButton.setEnabled(zoomEnabled && showOnMapAction!=null);
		azimuthButton.setEnabled(azimuthEnabled);
		removeButton.setEnabled(isFavorite && removeFromFavoriteAction!=null);
		addToFavoriteButton.setEnabled(!isFavorite && addToFavoriteAction !=null);

		// At most one of the two favorite rows shows. With isFavorite true and a remove callback,
		// the remove row is VISIBLE and the add row GONE. With isFavorite true and no remove
		// callback, both are GONE.
		removeButtonLine.setVisibility(isFavorite && removeFromFavoriteAction !=null?VISIBLE:GONE);
		addToFavoriteButtonLine.setVisibility(!isFavorite && addToFavoriteAction!=null?VISIBLE:GONE);


		// The visibility values come straight from the caller (VISIBLE, INVISIBLE or GONE),
		// replacing the constructor's choice based on whether the event callbacks were null.
		eventParentButtonLine.setVisibility(parentEventVisibility);
		eventListButtonLine.setVisibility(eventListVisibility);
		
	}

	/**
	 * One menu row: the button pinned to the left edge, with its title text vertically centered to
	 * its right.
	 */
	public static class Line extends RelativeLayout{

		public Line(AdvancedImageButton button,Context context) {
			super(context);
			
			RelativeLayout.LayoutParams btParam = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT
					);

			btParam.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			
			this.addView(button,btParam);
		
			RelativeLayout.LayoutParams textParam = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT
					);

			// Relies on the button's id to place the text, which is why init gives buttons
			// generated ids.
			textParam.addRule(RelativeLayout.RIGHT_OF,button.getId());
			textParam.addRule(RelativeLayout.CENTER_VERTICAL);






			TextView buttonText = new TextView(context);
			// The label text is the string resource the button reports as its title.
			buttonText.setText(button.getTitleId());

			this.addView(buttonText,textParam);
		}
		
		
		
	}

}
