/*
 * Builds and drives a reusable modal dialog that shows one place's details: its picture, label,
 * text, tags, audio, ranking image, event dates and action buttons. The constructor stores the
 * caller's callbacks and builds the whole view tree once. updatePlaceDetailsDialog then fills that
 * tree for a given place and optional route, and show and dismiss open and close the dialog. Each
 * button listener reads the place and route fields when it is clicked, so it acts on whatever was
 * last passed to the update method. show calls freezeTemporary on the shared MobiTripContext, and
 * the dialog's dismiss listener calls cancelFreezeTemporary, so the two stay paired for each
 * showing.
 */
package com.valralor.mobitrip.info;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnDismissListener;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Pair;
import android.util.TypedValue;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.valralor.mobitrip.MobiTripActivity;
import com.valralor.mobitrip.R;
import com.valralor.mobitrip.UniqueViewIdGenerator;
import com.valralor.mobitrip.filtering.RankingDetail;
import com.valralor.mobitrip.filtering.RankingDetailUtils;
import com.valralor.mobitrip.filtering.RankingType;
import com.valralor.mobitrip.hint.HintManager;
import com.valralor.mobitrip.hint.HintPopupWindow;
import com.valralor.mobitrip.images.IconsManager;
import com.valralor.mobitrip.images.ImageType;
import com.valralor.mobitrip.places.GroupTypeManager;
import com.valralor.mobitrip.places.MTEvent;
import com.valralor.mobitrip.places.MTPlace;
import com.valralor.mobitrip.preferences.MobiTripContext;
import com.valralor.mobitrip.programs.ProgramModeType;
import com.valralor.mobitrip.routes.MTRoute;
import com.valralor.mobitrip.routes.MTRouteTag;
import com.valralor.mobitrip.routes.MTRouteWayPoint;
import com.valralor.mobitrip.tags.InformationTag;
import com.valralor.mobitrip.tags.TagLayout;
import com.valralor.mobitrip.ui.UiUtils;
import com.valralor.mobitrip.ui.controls.AdvancedImageButton;
import com.valralor.mobitrip.ui.controls.CustomtTitle;
import com.valralor.mobitrip.ui.controls.DatePickerControl;
import com.valralor.mobitrip.utils.Action;
import com.valralor.mobitrip.utils.ActionDouble;
import com.valralor.mobitrip.utils.ActionSingle;

import java.util.List;

public class PlaceDetailsDialog {
	/**
	 * Shared app context that supplies the screen size and the active place mode, and holds the
	 * temporary freeze that brackets each showing.
	 */
	private final MobiTripContext mobiTripContext;
	/**
	 * Title bar that holds the place icon, the label and the close button on the title line, with
	 * the related-items row and the top tag row below it.
	 */
	private CustomtTitle customtTitle;
	private AudioControlPanel audioPanel;
	private Context context;
	private RelativeLayout mainLayout;
	private TextView textView;
	private TagLayout tagLayout;
	private LinearLayout innerlayout;
	private ScrollView scrollView;
	private ImageView photoView;
	private AdvancedImageButton showOnMapButton;
	private AdvancedImageButton addFavoriteButton;
	private AdvancedImageButton removeFavoriteButton;
	private AdvancedImageButton relatedEvents;
	private AdvancedImageButton relatedRoutes;
	private AdvancedImageButton eventParent;
	private AdvancedImageButton closeButton;
	private AdvancedImageButton azimuthButton;
	private AdvancedImageButton parentButton;
	private AdvancedImageButton childButton;
	private AdvancedImageButton navigateButton;
	private AdvancedImageButton shareButton;
	private TextView relatedText;
	private TextView eventParentTitle;
	private Dialog dialog;
	private ImageView relatedImage;
	private DatePickerControl dateControl;
	private PointLocationDetailsView locationDetailsView;
	/**
	 * Caller callbacks; each click handler hands them the current place. The child and both
	 * favorite callbacks are null-checked at click time, and the parent button is only shown when
	 * its callback is non-null.
	 */
	private ActionSingle<MTPlace> pictureAction;
	private ActionSingle<MTPlace> childrenAction;
	private ActionSingle<MTPlace> parentAction;
	private ActionSingle<MTEvent> showEventparent;
	private ActionSingle<MTPlace> showEventList;
	private ActionSingle<MTPlace> showRoutesList;
	private ActionSingle<MTPlace> navigateAction;
	private ActionSingle<MTPlace> addToFavoriteAction;
	private ActionSingle<MTPlace> removeFromFavoriteAction;
	private ActionSingle<MTPlace> shareAction;
	private ActionSingle<MTPlace> azimuthAction;

	/**
	 * Set by updatePlaceDetailsDialog and null until the first update, so a click before then
	 * passes null to its callback.
	 */
	private MTPlace place;
	/**
	 * Optional route the place is shown within; it is passed to the show-on-map callback and used
	 * to add a waypoint tag.
	 */
	private MTRoute mobiRoute;
	/**
	 * Tag row below the description inside the scroll view, filled with the bottom tags; tagLayout
	 * holds the top tags under the title.
	 */
	private TagLayout buttomTagLayout;

	/**
	 * Stores references and then builds every view through init, so the dialog can be updated and
	 * shown as soon as the constructor returns. The show-on-map and back actions are not kept in
	 * fields; only the listeners created in init capture them.
	 */
	public PlaceDetailsDialog(final ActionDouble<MTPlace, MTRoute> showOnMapAction,
			ActionSingle<MTPlace> pictureAction, ActionSingle<MTPlace> childAction, ActionSingle<MTPlace> parentAction,
			ActionSingle<MTEvent> showEventParent, ActionSingle<MTPlace> showEventList,
			ActionSingle<MTPlace> showRoutesList, ActionSingle<MTPlace> navigateAction,
			ActionSingle<MTPlace> addToFavoriteAction, ActionSingle<MTPlace> removeFromFavoriteAction,
			ActionSingle<MTPlace> azimuthAction, ActionSingle<MTPlace> shareAction, final Action backAction,
			final MobiTripContext mobiTripContex, final Context context) {
		this.mobiTripContext = mobiTripContex;
		this.context = context;
		this.pictureAction = pictureAction;
		this.childrenAction = childAction;
		this.parentAction = parentAction;
		this.showEventparent = showEventParent;
		this.showEventList = showEventList;
		this.showRoutesList = showRoutesList;
		this.navigateAction = navigateAction;
		this.addToFavoriteAction = addToFavoriteAction;
		this.removeFromFavoriteAction = removeFromFavoriteAction;
		this.shareAction = shareAction;
		this.azimuthAction = azimuthAction;
		init(showOnMapAction, pictureAction, backAction, context);
	}

	/**
	 * Builds the view tree. Under the title sits a main layout: a header row (photo plus share,
	 * parent and child buttons), the audio panel and a scrolling description, all above a footer
	 * of map, azimuth, navigation and favorite buttons. Buttons in a row are chained right to left
	 * with LEFT_OF rules on the previous button's id.
	 */
	private void init(final ActionDouble<MTPlace, MTRoute> showOnMapAction, ActionSingle<MTPlace> pictureAction,
			final Action backAction, final Context context) {

		customtTitle = new CustomtTitle(false, context);
		RelativeLayout infoLayout = new RelativeLayout(context);

		RelativeLayout.LayoutParams paramsButton = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		RelativeLayout.LayoutParams paramsPicture = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		paramsPicture.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		paramsPicture.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		photoView = new ImageView(context);
		photoView.setId(UniqueViewIdGenerator.getId());
		photoView.setBackgroundResource(R.drawable.picturebackground);
		// The padding inside the picture background frames the photo, and the surrounding
		// LinearLayout adds more space, most of it below.
		photoView.setPadding(2, 2, 2, 2);
		LinearLayout photoBorder = new LinearLayout(context);
		photoBorder.addView(photoView);
		photoBorder.setPadding(4, 2, 4, 10);
		infoLayout.addView(photoBorder, paramsPicture);

		paramsButton = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		paramsButton.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		paramsButton.addRule(RelativeLayout.ALIGN_PARENT_TOP);

		shareButton = new AdvancedImageButton(R.string.help_place_qr_code_generation_title,
				R.string.help_place_qr_code_generation, context);
		shareButton.setId(UniqueViewIdGenerator.getId());
		shareButton.setImageDrawable(context.getResources().getDrawable(R.drawable.share));
		shareButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				shareAction.doIt(place);
			}
		});
		infoLayout.addView(shareButton, paramsButton);

		// The parent button sits at the top, just left of the share button, and the child button
		// is placed left of the parent.
		RelativeLayout.LayoutParams paramsParentButton = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		paramsParentButton.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		paramsParentButton.addRule(RelativeLayout.LEFT_OF, shareButton.getId());
		parentButton = new AdvancedImageButton(R.string.help_place_parent_title, R.string.help_place_parent, context);
		parentButton.setImageDrawable(context.getResources().getDrawable(R.drawable.navigationup));
		parentButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				parentAction.doIt(place);
			}
		});
		infoLayout.addView(parentButton, paramsParentButton);

		RelativeLayout.LayoutParams paramsChildButton = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		paramsChildButton.addRule(RelativeLayout.LEFT_OF, parentButton.getId());

		childButton = new AdvancedImageButton(R.string.help_place_children_title, R.string.help_place_children, context);
		childButton.setId(UniqueViewIdGenerator.getId());
		childButton.setImageResource(R.drawable.navigationdown);
		childButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// childrenAction may be null; the update also hides this button in that case.
				if (childrenAction != null) {
					childrenAction.doIt(place);
				}
			}
		});
		infoLayout.addView(childButton, paramsChildButton);

		RelativeLayout audioLayout = new RelativeLayout(context);
		closeButton = new AdvancedImageButton(context);
		closeButton.setTitleId(R.string.close);
		closeButton.setId(UniqueViewIdGenerator.getId());
		closeButton.setImageDrawable(context.getResources().getDrawable(R.drawable.newcancel));
		closeButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Audio is finished before dismissing so playback does not outlast the dialog;
				// dismissing also fires the listener that lifts the temporary freeze.
				finishAudio();
				dismiss();
			}
		});
		customtTitle.addToTitleLine(closeButton);

		audioPanel = new AudioControlPanel(mobiTripContext, false, context);
		audioPanel.setId(UniqueViewIdGenerator.getId());
		RelativeLayout.LayoutParams paramsAudioPannel = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		paramsAudioPannel.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		audioLayout.addView(audioPanel, paramsAudioPannel);

		// A throwaway TextView reads the platform medium text size in pixels; applying it with
		// COMPLEX_UNIT_PX keeps it from being scaled a second time.
		TextView tmpTextView = new TextView(context);
		tmpTextView.setTextAppearance(context, android.R.style.TextAppearance_Medium);
		textView = new TextView(context);
		textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, tmpTextView.getTextSize());
		textView.setClickable(false);
		textView.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		// The bottom tag row is sized from the screen width held by the shared context.
		buttomTagLayout = new TagLayout(mobiTripContext.getScreenWidht(), context);
		innerlayout = new LinearLayout(context);
		innerlayout.setOrientation(LinearLayout.VERTICAL);
		innerlayout.addView(textView, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		innerlayout.addView(buttomTagLayout, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		scrollView = new ScrollView(context);
		scrollView.setId(UniqueViewIdGenerator.getId());
		// The text and the bottom tags scroll together, while the header row and audio panel above
		// them stay fixed.
		scrollView.addView(innerlayout, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		scrollView.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

		LinearLayout groupLayout = new LinearLayout(context);
		groupLayout.setId(UniqueViewIdGenerator.getId());
		groupLayout.setOrientation(LinearLayout.VERTICAL);
		groupLayout.addView(infoLayout, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		groupLayout.addView(audioLayout);
		groupLayout.addView(scrollView, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

		mainLayout = new RelativeLayout(context);
		mainLayout.setId(UniqueViewIdGenerator.getId());

		RelativeLayout footLayout = new RelativeLayout(context);
		footLayout.setId(UniqueViewIdGenerator.getId());
		RelativeLayout.LayoutParams paramsFoot = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		// The footer is pinned to the bottom of the main layout and the content group is laid out
		// above it, so long text never covers the footer buttons.
		paramsFoot.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

		mainLayout.addView(footLayout, paramsFoot);
		RelativeLayout.LayoutParams paramsGroupLayout = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT);
		paramsGroupLayout.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		paramsGroupLayout.addRule(RelativeLayout.ABOVE, footLayout.getId());
		mainLayout.addView(groupLayout, paramsGroupLayout);

		RelativeLayout.LayoutParams paramsHintRelativeImage = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		paramsHintRelativeImage.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		// Ranking or filter image at the left of the footer; the update method sets its drawable,
		// click hint and visibility for each place.
		relatedImage = new ImageView(context);
		footLayout.addView(relatedImage, paramsHintRelativeImage);

		RelativeLayout.LayoutParams paramsMapButton = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		paramsMapButton.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		showOnMapButton = new AdvancedImageButton(R.string.help_place_mark_point_title, R.string.help_place_mark_point,
				context);

		showOnMapButton.setId(UniqueViewIdGenerator.getId());
		showOnMapButton.setImageResource(R.drawable.centerg);
		showOnMapButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showOnMapAction.doIt(place, mobiRoute);
			}
		});

		footLayout.addView(showOnMapButton, paramsMapButton);

		// Each later footer button gets fresh params placed left of the previous button, giving
		// the right-to-left order map, azimuth, navigation, favorite.
		paramsMapButton = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		paramsMapButton.addRule(RelativeLayout.LEFT_OF, showOnMapButton.getId());
		azimuthButton = new AdvancedImageButton(R.string.help_place_azimuth_title, R.string.help_place_azimuth, context);
		azimuthButton.setImageResource(R.drawable.azimuthb);
		azimuthButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				azimuthAction.doIt(place);
			}
		});
		footLayout.addView(azimuthButton, paramsMapButton);

		paramsMapButton = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		paramsMapButton.addRule(RelativeLayout.LEFT_OF, azimuthButton.getId());
		navigateButton = new AdvancedImageButton(R.string.help_google_navigation_title,
				R.string.help_google_navigation, context);
		navigateButton.setImageResource(R.drawable.googlenavigation);
		navigateButton.setOnClick(new Action() {
			@Override
			public void doIt() {
				navigateAction.doIt(place);
			}
		});
		footLayout.addView(navigateButton, paramsMapButton);

		paramsMapButton = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		paramsMapButton.addRule(RelativeLayout.LEFT_OF, navigateButton.getId());
		addFavoriteButton = new AdvancedImageButton(R.string.help_place_favorite_title, R.string.help_place_favorite,
				context);
		addFavoriteButton.setImageDrawable(context.getResources().getDrawable(R.drawable.addfav));
		addFavoriteButton.setOnClick(new Action() {
			@Override
			public void doIt() {
				if (addToFavoriteAction != null) {
					addToFavoriteAction.doIt(place);
				}

			}
		});

		// The add and remove favorite buttons share the same params and position; the update shows
		// exactly one of them, chosen by place.isFavorite().
		footLayout.addView(addFavoriteButton, paramsMapButton);
		removeFavoriteButton = new AdvancedImageButton(R.string.help_place_remove_title, R.string.help_place_remove,
				context);
		removeFavoriteButton.setImageDrawable(context.getResources().getDrawable(R.drawable.delfav));
		removeFavoriteButton.setOnClick(new Action() {
			@Override
			public void doIt() {
				if (removeFromFavoriteAction != null) {
					removeFromFavoriteAction.doIt(place);
				}
			}
		});
		footLayout.addView(removeFavoriteButton, paramsMapButton);

		View separator = UiUtils.getSeparator(context);
		// One-pixel, full-width line drawn just above the map button.
		RelativeLayout.LayoutParams paramsSeparator = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, 1);
		paramsSeparator.addRule(RelativeLayout.ABOVE, showOnMapButton.getId());
		footLayout.addView(separator, paramsSeparator);

		LinearLayout linearDateLayout = new LinearLayout(context);
		linearDateLayout.setOrientation(LinearLayout.VERTICAL);
		// Shows an event's start and end and offers adding it to a calendar; the update hides it
		// for places that are not events.
		dateControl = new DatePickerControl(null, false, true, false, context);
		dateControl.setTitleId(R.string.calender_ask_to_add_title);
		dateControl.setHint(R.string.calender_add_hint);
		eventParentTitle = new TextView(context);
		locationDetailsView = new PointLocationDetailsView(mobiTripContext, false, context);

		linearDateLayout.addView(dateControl);
		linearDateLayout.addView(eventParentTitle);
		linearDateLayout.addView(locationDetailsView);

		RelativeLayout relatedLayout = new RelativeLayout(context);

		RelativeLayout.LayoutParams paramsEventParent = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		paramsEventParent.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

		// Opens the owner of an event; the click does nothing unless the current place is an
		// MTEvent.
		eventParent = new AdvancedImageButton(R.string.hint_event_parent_title, R.string.hint_event_parent, context);
		eventParent.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (place instanceof MTEvent) {
					showEventparent.doIt((MTEvent) place);
				}
			}
		});

		relatedLayout.addView(eventParent, paramsEventParent);

		RelativeLayout.LayoutParams paramsRelatedButtonLayout = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		paramsRelatedButtonLayout.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		LinearLayout buttonLayout = new LinearLayout(context);
		relatedLayout.addView(buttonLayout, paramsRelatedButtonLayout);
		relatedText = new TextView(context);

		relatedRoutes = new AdvancedImageButton(R.string.hint_assigned_route_title,
				R.string.hint_assigned_route_description, context);
		relatedRoutes.setImageResource(R.drawable.moderoutenbutton);
		relatedRoutes.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showRoutesList.doIt(place);
			}
		});
		// The routes and events buttons share one horizontal row at the right of the related row;
		// the update shows each only when the place has routes or events.
		buttonLayout.addView(relatedRoutes, paramsRelatedButtonLayout);

		relatedEvents = new AdvancedImageButton(R.string.hint_event_list_title, R.string.hint_event_list, context);
		relatedEvents.setImageResource(R.drawable.modeeventsscreen);
		relatedEvents.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showEventList.doIt(place);
			}
		});
		buttonLayout.addView(relatedEvents, paramsRelatedButtonLayout);

		RelativeLayout.LayoutParams paramsLinearDateLayout = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		paramsLinearDateLayout.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		paramsLinearDateLayout.addRule(RelativeLayout.LEFT_OF, eventParent.getId());
		relatedLayout.addView(linearDateLayout, paramsLinearDateLayout);
		customtTitle.addToBelowLine(relatedLayout);
		tagLayout = new TagLayout(context);
		customtTitle.addToBelowLine(tagLayout);

		// The dismiss listener runs whether the dialog closes through the close button, dismiss()
		// or cancelling, so the freeze started in show() is cancelled on every path.
		dialog = new Dialog(context, R.style.NoTitleDialogDark);
		dialog.setOnDismissListener(new OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface paramDialogInterface) {
				mobiTripContext.cancelFreezeTemporary();
			}
		});
		// Cancelling, such as with the back key, stops audio and then runs the caller's back
		// action if one was given.
		dialog.setOnCancelListener(new OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				finishAudio();
				if (backAction != null) {
					backAction.doIt();
				}
			}
		});
		RelativeLayout topLayout = new RelativeLayout(context);
		topLayout.setBackgroundColor(UiUtils.getDeafultBackgroundColor(context));

		RelativeLayout.LayoutParams paramsCustomtTitle = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT);
		paramsCustomtTitle.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		topLayout.addView(customtTitle, paramsCustomtTitle);

		// On extra large screens the content area is capped at 70% of the screen height
		RelativeLayout.LayoutParams paramsMainLayout;
		if (UiUtils.isXLarge()) {
			// With a screen height of 1280 px this gives (int) (1280 * 0.7) = 896 px.
			paramsMainLayout = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,
					(int) (mobiTripContext.getScreenHeight() * 0.7));
		} else {
			paramsMainLayout = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,
					LayoutParams.WRAP_CONTENT);
		}

		// The content area is placed below the title.
		paramsMainLayout.addRule(RelativeLayout.BELOW, customtTitle.getId());
		topLayout.addView(mainLayout, paramsMainLayout);
		dialog.setContentView(topLayout);
	}

	/**
	 * Returns the place from the last update, or null before the first one.
	 */
	public MTPlace getPlace() {
		return place;
	}

	/**
	 * Delegates to the location view, which works on the place handed to it at the last update.
	 */
	public void updateLocation() {
		locationDetailsView.updateLocation();

	}

	/**
	 * Same as the two-argument form with no route, so no waypoint tag is added and show-on-map
	 * receives a null route.
	 */
	public void updatePlaceDetailsDialog(MTPlace place) {
		updatePlaceDetailsDialog(place, null);
	}

	/**
	 * Refills every view for the given place. The fields are stored first, so listeners see the
	 * new values even when the place is null; a null place leaves all views showing the previous
	 * content. INVISIBLE is used where a slot must keep its space and GONE where the view should
	 * collapse.
	 */
	public void updatePlaceDetailsDialog(MTPlace place, MTRoute mobiRoute) {
		this.place = place;
		this.mobiRoute = mobiRoute;
		if (place != null) {

			if (place.hasPicture()) {
				photoView.setVisibility(View.VISIBLE);
				// The thumbnail is scaled to 64 pixels high, and tapping it passes the place to
				// the picture callback.
				photoView.setImageDrawable(UiUtils.getScaleDrawableByHeight(place.getMainPicture(), 64));

				photoView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {

						pictureAction.doIt(place);
					}
				});
			} else {
				// Without a picture the slot stays INVISIBLE so the header keeps its layout, and
				// the old click listener is removed so it cannot fire for this place.
				photoView.setImageResource(R.drawable.info);
				photoView.setVisibility(View.INVISIBLE);
				photoView.setOnClickListener(null);
			}

			// The child button needs children and a callback; the parent button needs a parent id
			// above zero and a callback.
			childButton.setVisibility(place.isParent() && childrenAction != null ? View.VISIBLE : View.INVISIBLE);
			parentButton.setVisibility(place.getParentId() > 0 && parentAction != null ? View.VISIBLE : View.INVISIBLE);
			addFavoriteButton.setVisibility(place.isFavorite() ? View.INVISIBLE : View.VISIBLE);
			removeFavoriteButton.setVisibility(!place.isFavorite() ? View.INVISIBLE : View.VISIBLE);
			Drawable image = IconsManager.getInstance(context).getPlaceMainDrawable(place);
			// Favorites that are not the user's own places get the favorite marker merged onto the
			// title icon.
			if (place.isFavorite() && !place.isMyplace()) {
				image = UiUtils.mergeTransitionDrawables(image, context.getResources()
						.getDrawable(R.drawable.favm));
			}
			customtTitle.getImageView().setBackgroundDrawable(image);
			customtTitle.getTextView().setText(place.getLabel());
			String ds = place.getText();

			// Keep the text clear of the ranking image shown in the footer
			BitmapDrawable bd = ((BitmapDrawable) RankingDetailUtils.getDrawable(RankingDetail.getRankingDetail(place
					.getGeneralRanking()), ProgramModeType.getPlaceModeType(place.getSourceProgramMode()
					.getPlaceModeId()).getRankingMode(), RankingType.VALUE, context));
			innerlayout.setPadding(0, 0, 0, bd.getBitmap().getHeight());
			textView.setText(ds);
			textView.setPadding(4, 0, 4, 4);
			UiUtils.setFullLink(textView);

			// The events and routes buttons collapse with GONE when the place has none.
			relatedEvents.setVisibility(place.hasEvent() ? View.VISIBLE : View.GONE);
			relatedRoutes.setVisibility(place.hasRoute() ? View.VISIBLE : View.GONE);
			relatedText.setVisibility(place.hasEvent() || place.hasRoute() ? View.VISIBLE : View.GONE);
			// When the place has both, the two labels are joined on two lines. With neither, the
			// old text is kept but the view is GONE.
			if (place.hasRoute() && place.hasEvent()) {
				relatedText.setText(context.getText(R.string.place_mode_events) + "\n"
						+ context.getText(R.string.place_mode_routes));
			} else if (place.hasRoute()) {
				relatedText.setText(context.getText(R.string.place_mode_routes));
			} else if (place.hasEvent()) {
				relatedText.setText(context.getText(R.string.place_mode_events));
			}

			if (place instanceof MTEvent) {
				// This can be overridden by the related-image rules below, which run for every
				// place.
				relatedImage.setVisibility(View.INVISIBLE);
				MTEvent event = (MTEvent) place;
				// For an event, the date control shows its times, and the calendar action is built
				// for this event.
				dateControl.setTime(event.getStartTime(), event.getEndTime());
				dateControl.setVisibility(View.VISIBLE);
				dateControl.setOnCalendarClickAction(new AddToCalendarAction(event, context));
				// If the event has an owner, the owner's icon and label replace the location
				// details.
				if (event.getEventOwner() != null) {
					eventParent
							.setImageDrawable(IconsManager.getInstance(context).getPlaceMainDrawable(event.getEventOwner()));
					eventParent.setVisibility(View.VISIBLE);
					locationDetailsView.setVisibility(View.GONE);
					eventParentTitle.setText(event.getEventOwner().getLabel());
					eventParentTitle.setVisibility(View.VISIBLE);
				} else {
					eventParent.setVisibility(View.GONE);
					locationDetailsView.setVisibility(View.VISIBLE);
					eventParentTitle.setVisibility(View.GONE);
				}
			} else {
				dateControl.setVisibility(View.GONE);
				eventParentTitle.setVisibility(View.GONE);

				eventParent.setVisibility(View.GONE);
				locationDetailsView.setVisibility(View.VISIBLE);

			}

			// The ranking image is hidden when no place mode is active, when the mode is EVENT, or
			// when the mode's search panel is off; otherwise setRelatedImage fills it and it is
			// shown.
			if (mobiTripContext.getActivePlaceMode() == null
					|| mobiTripContext.getActivePlaceMode().getProgramModeType() == ProgramModeType.EVENT
					|| !mobiTripContext.getActivePlaceMode().getProgramModeType().isSearchPanelActive()) {
				relatedImage.setVisibility(View.INVISIBLE);
			} else {
				setRelatedImage();
				relatedImage.setVisibility(View.VISIBLE);
			}
			// This runs after the block above, so a place in any hidden group type never shows the
			// ranking image, even though setRelatedImage returned early and left the previous
			// drawable.
			for (Pair<Integer, Integer> type : place.getGroupTypes()) {
				if (GroupTypeManager.hiddenRange.contains(type.first)) {
					relatedImage.setVisibility(View.INVISIBLE);
				}
			}

			IconsManager iconsManager = IconsManager.getInstance(context);
			// Both tag rows are cleared before refilling because the dialog is reused for each
			// place.
			tagLayout.clear();
			this.buttomTagLayout.clear();
			// pos is one running index across the route tag, the top tags and the bottom tags.
			// When a route is given, slot 0 is reserved even if the place is not a waypoint. For
			// example, a waypoint plus two top tags and one bottom tag get positions 0, 1, 2 and
			// 3.
			int pos = 0;
			if (mobiRoute != null) {
				MTRouteWayPoint wpid = mobiRoute.getWayPointId(place.getId());
				if (wpid != null) {

					// The route's map icon is wrapped in a new BitmapDrawable, and the waypoint's
					// order in the active route is drawn on it.
					Drawable dr = UiUtils.putTextOnDrawables(
							new BitmapDrawable(iconsManager.getRouteMapIcon(mobiRoute, ImageType.NORMAL).getBitmap()),
							wpid.getWayPointOrderInActive());
					tagLayout.addTag(dr, dr, new MTRouteTag(mobiRoute, wpid, context), pos);
				}
				pos++;
			}

			List<InformationTag> topTags = InformationTag.getDetailsTopTags(place.getTagsId());
			List<InformationTag> buttomTags = InformationTag.getDetailsBottomTags(place.getTagsId());
			for (InformationTag tag : topTags) {
				tagLayout.addTag(iconsManager.getTagDrawable(tag.getId()),
						iconsManager.getTagDetailsDrawable(tag.getId()), tag, pos++);
			}

			for (InformationTag tag : buttomTags) {
				buttomTagLayout.addTag(iconsManager.getTagDrawable(tag.getId()),
						iconsManager.getTagDetailsDrawable(tag.getId()), tag, pos++);
			}

			// Resets the scroll so a reused dialog starts at the top of the new text.
			scrollView.scrollTo(0, 0);
			locationDetailsView.setPlace(place);
			// Audio is prepared for every place, but the panel is active and visible only when the
			// place has audio.
			audioPanel.preparePlay(place, null);
			audioPanel.setActivePanel(place.hasAudio());
			audioPanel.setVisibility(place.hasAudio() ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Sets the footer image and its click hint for the current place, and is only called from the
	 * update after its null check. Places in a hidden group type are skipped. For accommodation,
	 * the image depends on the ranking level: LEVEL0 gets the plain level drawable, LEVEL4 the
	 * getAboveDrawable image, and any other level the getThisToUpDrawable image, each with the
	 * accommodation filter hint. Other modes get the plain ranking drawable with the ranking
	 * filter hint.
	 */
	private void setRelatedImage() {

		for (Pair<Integer, Integer> type : place.getGroupTypes()) {
			if (GroupTypeManager.hiddenRange.contains(type.first)) { return; }
		}
		if (place.getSourceProgramMode() != null
				&& place.getSourceProgramMode().getPlaceModeId() == ProgramModeType.ACCOMODATION.getId()) {
			if (RankingDetail.getRankingDetail(place.getGeneralRanking()) != RankingDetail.LEVEL0
					&& RankingDetail.getRankingDetail(place.getGeneralRanking()) != RankingDetail.LEVEL4) {
				// There is a higher rank class above this one
				relatedImage.setImageDrawable(RankingDetailUtils.getThisToUpDrawable(
						RankingDetail.getRankingDetail(place.getGeneralRanking()), ProgramModeType.getPlaceModeType(
								place.getSourceProgramMode().getPlaceModeId()).getRankingMode(), RankingType.VALUE,
						context));
			} else if (RankingDetail.getRankingDetail(place.getGeneralRanking()) == RankingDetail.LEVEL0) {
				relatedImage.setImageDrawable(RankingDetailUtils.getDrawable(RankingDetail.LEVEL0, ProgramModeType
						.getPlaceModeType(place.getSourceProgramMode().getPlaceModeId()).getRankingMode(),
						RankingType.VALUE, context));

			} else if (RankingDetail.getRankingDetail(place.getGeneralRanking()) == RankingDetail.LEVEL4) {// > Level4
				relatedImage.setImageDrawable(RankingDetailUtils.getAboveDrawable(RankingDetail.LEVEL4, ProgramModeType
						.getPlaceModeType(place.getSourceProgramMode().getPlaceModeId()).getRankingMode(),
						RankingType.VALUE, context));
			}
			relatedImage.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {

					// The hint is anchored on the image, reuses its current drawable and shows the
					// accommodation filter title and description.
					HintManager.dispayInfoHint(
							7,
							relatedImage,
							relatedImage.getDrawable(),
							context.getString(R.string.place_mode_accomodation_filter_title),
							context.getString(R.string.place_mode_accomodation_filter_description),
							context);

				}
			});
		} else {
			relatedImage.setImageDrawable(RankingDetailUtils.getDrawable(RankingDetail.getRankingDetail(place
					.getGeneralRanking()), ProgramModeType.getPlaceModeType(
					place.getSourceProgramMode().getPlaceModeId()).getRankingMode(), RankingType.VALUE, context));
			relatedImage.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {

					// Same hint as the accommodation case but with the ranking filter title and
					// description.
					HintManager.dispayInfoHint(
							7,
							relatedImage,
							relatedImage.getDrawable(),
							context.getString(R.string.place_mode_ranking_filter_title),
							context.getString(R.string.place_mode_ranking_filter_description),
							context);

				}
			});
		}
	}

	/**
	 * Returns the content under the title rather than the dialog's root, so the title and close
	 * button are not part of it.
	 */
	public ViewGroup getMainLayout() {
		return this.mainLayout;
	}

	public void dismiss() {
		dialog.dismiss();
	}

	/**
	 * Shows the dialog and starts the temporary freeze that the dismiss listener lifts. For a
	 * favorite place, and only if HintManager says the share hint is still to be displayed, that
	 * hint is posted to the property handler so it runs after show returns.
	 */
	public void show() {
		dialog.show();
		mobiTripContext.freezeTemporary();
		if (place != null && place.isFavorite() && HintManager.isToDisplay(HintManager.SHOW_HINT_SHARE)) {
			MobiTripActivity.getPropertyHandler().post(new Runnable() {

				@Override
				public void run() {
					HintManager.showHint(shareButton, HintManager.SHOW_HINT_SHARE, HintPopupWindow.HintBalloonType.RIGHT_UP, context);
				}
			});

		}
	}

	public boolean isShowing() {
		return dialog.isShowing();
	}

	/**
	 * Prepares audio for the given place, which need not be the one displayed, and starts playback
	 * only when startPlay is true.
	 */
	public void play(MTPlace place, boolean startPlay) {
		audioPanel.preparePlay(place, null);
		if (startPlay) {
			audioPanel.startPlay();
		}

	}

	public void finishAudio() {
		// Stops audio through the panel; the close button and the cancel listener both call this
		// before the dialog closes.
		audioPanel.finish();

	}

	public void releaseAudio() {
		// Delegates release to the audio panel; unlike finishAudio, the dialog never calls this
		// itself.
		audioPanel.release();
	}

	public boolean isPlaying() {
		return audioPanel.isPlaying();
	}
}
