/*
 * Builds and drives a dialog that shows one route's details: title, characteristics, text, picture
 * thumbnail, tags and audio controls, plus buttons that pass the route to caller-supplied actions
 * or open sub-dialogs. The constructor stores the callbacks and collaborators, then calls init,
 * which builds every view and the picture, way points and altitude profile dialogs once. update
 * fills those views for a given route; until it runs, the buttons pass a null route. show freezes
 * the shared MobiTripContext temporarily, and the cancel and dismiss listeners undo that freeze.
 * The way points dialog is wired to the two ActionDouble fields, which close all three dialogs
 * before handing control to DataDisplayManager.
 */
package com.valralor.mobitrip.routes;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnDismissListener;
import android.graphics.drawable.BitmapDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.valralor.mobitrip.DataDisplayManager;
import com.valralor.mobitrip.R;
import com.valralor.mobitrip.UniqueViewIdGenerator;
import com.valralor.mobitrip.images.IconsManager;
import com.valralor.mobitrip.images.PictureDetail;
import com.valralor.mobitrip.info.AudioControlPanel;
import com.valralor.mobitrip.info.PictureDialog;
import com.valralor.mobitrip.network.NetStatusChecker;
import com.valralor.mobitrip.preferences.MobiTripContext;
import com.valralor.mobitrip.tags.InformationTag;
import com.valralor.mobitrip.tags.TagLayout;
import com.valralor.mobitrip.ui.UiUtils;
import com.valralor.mobitrip.ui.controls.AdvancedImageButton;
import com.valralor.mobitrip.ui.controls.CustomtTitle;
import com.valralor.mobitrip.utils.Action;
import com.valralor.mobitrip.utils.ActionDouble;
import com.valralor.mobitrip.utils.ActionSingle;

import java.util.List;

public class MTRouteDetailsDialog {

    public final static int MAX_PICTURE_NUMBER = 10;

    private IconsManager iconsManager;
    private ImageView typeIcon;
    private ImageView photoView;

    private BitmapDrawable applyDrawable;
    private Dialog dialog;
    /**
     * Route set by update. Every button action reads this field at click time, so the buttons act
     * on the latest route passed to update, or on null before the first update.
     */
    private MTRoute mobiRoute;
    private TextView characteristic;
    private TextView text;

    private AdvancedImageButton showRouteButton;
    private AdvancedImageButton startButton;
    private AdvancedImageButton wayPointsListButton;
    private AdvancedImageButton placeListButton;
    private AdvancedImageButton altitudeProfilButton;
    private AdvancedImageButton closeButton;

    private LinearLayout mainLayout;

    private TagLayout topTagLayout;
    private TagLayout bottomTagLayout;

    /**
     * Caller-supplied handlers that each receive mobiRoute. onChoose and showPlaces are checked
     * for null before use, but showRoute and showWayPoints are called directly, so those two must
     * be non-null.
     */
    private ActionSingle<MTRoute> showRoute;
    private ActionSingle<MTRoute> onChoose;
    private ActionSingle<MTRoute> showPlaces;
    private ActionSingle<MTRoute> showWayPoints;
    private DataDisplayManager dataManager;
    private CustomtTitle customtTitle;

    private NetStatusChecker netStatusChecker;
    private Context context;
    private MobiTripContext mobiTripContext;

    /**
     * Stores every collaborator before calling init, because init builds the child dialogs from
     * netStatusChecker, mobiTripContext and context, and its listeners read the callback fields.
     */
    public MTRouteDetailsDialog(ActionSingle<MTRoute> showRoute,
            ActionSingle<MTRoute> showPlaces,
            ActionSingle<MTRoute> showWayPoints, ActionSingle<MTRoute> onChoose,
            MTRoutesDialog parent, DataDisplayManager dataManager,
            NetStatusChecker netStatusChecker, MobiTripContext mobiTripContext,
            Context context) {
        this.parent = parent;
        this.onChoose = onChoose;
        this.showWayPoints = showWayPoints;
        this.showPlaces = showPlaces;
        this.showRoute = showRoute;
        this.netStatusChecker = netStatusChecker;
        this.context = context;
        this.mobiTripContext = mobiTripContext;
        iconsManager = IconsManager.getInstance(context);
        this.dataManager = dataManager;
        // Must come last: init reads the fields assigned above.
        init();
    }

    /**
     * Forwards only to the altitude profile dialog. That dialog is created in init, so this can be
     * called at any time after construction.
     */
    public void updateGpsLocation() {
        altitudeProfileDialog.updateGpsLocation();
    }

    /**
     * Builds the whole view tree once; update later changes only the content. The final layout
     * stacks the title, the top row, the audio panel, and then the scrolling text and tags above
     * the start and show-on-map buttons.
     */
    private void init() {
        pictureDialog = new PictureDialog(netStatusChecker,
                mobiTripContext, context);
        // centerMapOnmWayPoint and navigateTo are declared further down, but field initialisers
        // run before the constructor body, so both are already non-null when they are handed over
        // here.
        wayPointsDialog = new MTWayPointsDialog(centerMapOnmWayPoint,
                navigateTo, null, mobiTripContext, context);
        // The first callback loads the given route and way point list into the way points dialog
        // and shows it. The second callback is left empty.
        altitudeProfileDialog = new MTRouteAltitudeProfileDialog(
                new ActionDouble<MTRoute, List<MTRouteWayPoint>>() {

                    @Override
                    public void doIt(MTRoute mtRoute,
                            List<MTRouteWayPoint> list) {
                        wayPointsDialog.update(mtRoute, list);
                        wayPointsDialog.show(null);
                    }
                }, new Action() {

                    @Override
                    public void doIt() {
                    }
                }, mobiTripContext, context);
        showRouteButton = new AdvancedImageButton(new Action() {

            @Override
            public void doIt() {
                showRoute.doIt(mobiRoute);
            }
        }, context.getResources().getDrawable(R.drawable.centerg), context);
        showRouteButton.setHint(R.string.help_routes_preview_description);
        showRouteButton.setTitleId(R.string.help_routes_preview_title);
        // The cast needs the routetrack resource to be a bitmap drawable; any other drawable type
        // throws ClassCastException.
        applyDrawable = (BitmapDrawable) context.getResources().getDrawable(
                R.drawable.routetrack);
        startButton = new AdvancedImageButton(new Action() {

            @Override
            public void doIt() {
                // Dismisses before handing the route over, so the dialog is already gone when
                // onChoose acts. With a null onChoose the button does nothing.
                if (onChoose != null) {
                    dismiss();
                    onChoose.doIt(mobiRoute);
                }
            }
        }, applyDrawable, context);
        startButton.setTitleId(R.string.help_routes_activate_title);
        startButton.setHint(R.string.help_routes_activate_description);
        characteristic = new TextView(context);
        // Views positioned by RelativeLayout rules need ids, and UniqueViewIdGenerator hands out
        // distinct ones.
        characteristic.setId(UniqueViewIdGenerator.getId());
        typeIcon = new ImageView(context);
        typeIcon.setId(UniqueViewIdGenerator.getId());

        altitudeProfilButton = new AdvancedImageButton(new Action() {
            @Override
            public void doIt() {
                altitudeProfileDialog.show();
            }
        }, context.getResources().getDrawable(R.drawable.altitiudeprofile),
                context);
        altitudeProfilButton
                .setHint(R.string.help_routes_way_points_list_description);
        altitudeProfilButton.setTitleId(R.string.help_routes_way_points_list_title);

        wayPointsListButton = new AdvancedImageButton(new Action() {

            @Override
            public void doIt() {
                showWayPoints.doIt(mobiRoute);
            }
        }, context.getResources().getDrawable(R.drawable.navigationdown),
                context);
        // Given an id because the altitude profile button is placed LEFT_OF this button.
        wayPointsListButton.setId(UniqueViewIdGenerator.getId());
        wayPointsListButton
                .setHint(R.string.help_routes_way_points_list_description);
        wayPointsListButton.setTitleId(R.string.help_routes_way_points_list_title);

        placeListButton = new AdvancedImageButton(new Action() {

            @Override
            public void doIt() {
                if (showPlaces != null) {
                    showPlaces.doIt(mobiRoute);
                }
            }
        }, context.getResources().getDrawable(R.drawable.pointslistsmall),
                context);
        placeListButton
                .setHint(R.string.help_routes_places_list_description);
        placeListButton.setTitleId(R.string.help_routes_places_list_title);

        closeButton = new AdvancedImageButton(new Action() {

            @Override
            public void doIt() {
                // Stops audio before closing, because dismiss on its own leaves the audio panel
                // alone. Cancelling through the back key gets the same stop from the cancel
                // listener.
                finishAudio();
                dismiss();
            }
        }, context.getResources().getDrawable(R.drawable.newcancel), context);
        closeButton.setTitleId(R.string.close);

        audioControlPanel = new AudioControlPanel(this.mobiTripContext, false, context);
        audioControlPanel.setId(UniqueViewIdGenerator.getId());
        customtTitle = new CustomtTitle(false, context);
        RelativeLayout topLayout = new RelativeLayout(context);
        topLayout.setId(UniqueViewIdGenerator.getId());
        RelativeLayout.LayoutParams p;

        // Top row, right to left: the places button is pinned top-right, way points sits to its
        // left and altitude profile to the left of that. The photo is pinned top-left.
        p = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        p.addRule(RelativeLayout.ALIGN_PARENT_RIGHT,
                RelativeLayout.TRUE);
        p.addRule(RelativeLayout.ALIGN_PARENT_TOP,
                RelativeLayout.TRUE);
        topLayout.addView(placeListButton, p);

        p = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        p.addRule(RelativeLayout.ALIGN_PARENT_TOP,
                RelativeLayout.TRUE);
        p.addRule(RelativeLayout.LEFT_OF, placeListButton.getId());
        topLayout.addView(wayPointsListButton, p);

        p = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        p.addRule(RelativeLayout.ALIGN_PARENT_TOP,
                RelativeLayout.TRUE);
        p.addRule(RelativeLayout.LEFT_OF, wayPointsListButton.getId());

        topLayout.addView(altitudeProfilButton, p);

        photoView = new ImageView(context);
        photoView.setId(UniqueViewIdGenerator.getId());
        photoView.setBackgroundResource(R.drawable.picturebackground);
        photoView.setPadding(2, 2, 2, 2);
        // The photo is wrapped in its own padded layout, so the border padding adds to the 2px
        // inner padding of the picture background.
        LinearLayout photoBorder = new LinearLayout(context);
        photoBorder.addView(photoView);
        photoBorder.setPadding(4, 2, 4, 4);

        topTagLayout = new TagLayout(context);

        p = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        p.addRule(RelativeLayout.ALIGN_PARENT_TOP,
                RelativeLayout.TRUE);
        p.addRule(RelativeLayout.ALIGN_PARENT_LEFT,
                RelativeLayout.TRUE);

        topLayout.addView(photoBorder, p);

        // Line under the title: characteristics text on the left, top tags vertically centred on
        // the right.
        RelativeLayout layoutBottom = new RelativeLayout(context);
        p = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        p.addRule(RelativeLayout.ALIGN_PARENT_LEFT,
                RelativeLayout.TRUE);

        layoutBottom.addView(characteristic, p);

        p = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        p.addRule(RelativeLayout.ALIGN_PARENT_RIGHT,
                RelativeLayout.TRUE);
        p.addRule(RelativeLayout.CENTER_VERTICAL,
                RelativeLayout.TRUE);

        layoutBottom.addView(topTagLayout, p);
        customtTitle.addToBelowLine(layoutBottom);

        p = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT,
                LayoutParams.WRAP_CONTENT);
        p.addRule(RelativeLayout.ALIGN_PARENT_RIGHT,
                RelativeLayout.TRUE);
        // The close button goes into the title line, pinned right.
        customtTitle.addToTitleLine(closeButton, p);

        TextView tmpTextView = new TextView(context);
        // This throwaway view is used only to read the pixel size of the medium text appearance.
        // That size is then applied to text in COMPLEX_UNIT_PX, which matches the medium size
        // without applying the rest of the style.
        tmpTextView.setTextAppearance(context,
                android.R.style.TextAppearance_Medium);
        text = new TextView(context);
        text.setTextSize(TypedValue.COMPLEX_UNIT_PX, tmpTextView.getTextSize());
        text.setId(UniqueViewIdGenerator.getId());
        text.setPadding(4, 0, 4, 4);
        bottomTagLayout = new TagLayout(context);

        // The scroll view holds the route text and the centred bottom tags, so long descriptions
        // scroll while the title, top row and audio panel stay fixed.
        ScrollView scrollView = new ScrollView(context);

        scrollView.setId(UniqueViewIdGenerator.getId());
        mainLayout = new LinearLayout(context);
        mainLayout.setOrientation(LinearLayout.VERTICAL);
        mainLayout.addView(text);

        LinearLayout bottomTag = new LinearLayout(context);
        bottomTag.setGravity(Gravity.CENTER);
        bottomTag.addView(bottomTagLayout);
        mainLayout.addView(bottomTag,
                UiUtils.getParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
        // show on map
        RelativeLayout bottomLayout = new RelativeLayout(context);

        bottomLayout.setId(UniqueViewIdGenerator.getId());
        p = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        p.addRule(RelativeLayout.ALIGN_PARENT_RIGHT,
                RelativeLayout.TRUE);

        bottomLayout.addView(showRouteButton, p);

        p = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        p.addRule(RelativeLayout.ALIGN_PARENT_LEFT,
                RelativeLayout.TRUE);
        p.addRule(RelativeLayout.ALIGN_BOTTOM, scrollView.getId());

        bottomLayout.addView(startButton, p);

        scrollView.addView(mainLayout);
        RelativeLayout belowLayout = new RelativeLayout(context);

        p = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT,
                LayoutParams.WRAP_CONTENT);
        p.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM,
                scrollView.getId());
        belowLayout.addView(bottomLayout, p);

        p = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT,
                LayoutParams.WRAP_CONTENT);
        p.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        // Placing the scroll view ABOVE bottomLayout keeps the start and show-on-map buttons
        // visible however long the text is.
        p.addRule(RelativeLayout.ABOVE, bottomLayout.getId());
        belowLayout.addView(scrollView, p);

        LinearLayout finalLayout = new LinearLayout(context);
        finalLayout.setBackgroundColor(
                UiUtils.getDeafultBackgroundColor(context));
        finalLayout.setOrientation(LinearLayout.VERTICAL);
        finalLayout.addView(customtTitle);
        finalLayout.addView(topLayout);
        finalLayout.addView(audioControlPanel);
        finalLayout.addView(belowLayout);

        dialog = new Dialog(context, R.style.NoTitleDialogDark);

        // Cancel (back key or outside touch) stops audio, releases the freeze taken in show, and
        // runs the backAction stored by the last update, if it is not null.
        dialog.setOnCancelListener(new OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                finishAudio();
                MTRouteDetailsDialog.this.mobiTripContext.cancelFreezeTemporary();
                if (backAction != null) {
                    backAction.doIt();
                }
            }
        });
        // Dismiss releases the temporary freeze whatever closed the dialog: the close button, the
        // start button, dismiss(), or the way point actions.
        dialog.setOnDismissListener(new OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {
                MTRouteDetailsDialog.this.mobiTripContext.cancelFreezeTemporary();
            }
        });
        final LayoutParams dialogParams;
        // On extra-large screens the content is forced to 70% of the screen height, for example
        // 1280px gives (int)(1280 * 0.7) = 896px. Elsewhere it fills the width and wraps its
        // height.
        if (UiUtils.isXLarge()) {
            dialogParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				                     (int)(mobiTripContext.getScreenHeight()
				                     * 0.7));
        } else {
            dialogParams = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
        }
        dialog.setContentView(finalLayout,dialogParams);
    }

    /**
     * Freezes the context before showing; the cancel and dismiss listeners undo this, so show
     * should be paired with a later close of the dialog.
     */
    public void show() {
        mobiTripContext.freezeTemporary();
        dialog.show();
    }

    public void finishAudio() {
        audioControlPanel.finish();
    }

    public void releaseAudio() {
        audioControlPanel.release();
    }

    /**
     * Closes without stopping audio; the dismiss listener still cancels the temporary freeze.
     */
    public void dismiss() {
        dialog.dismiss();
    }

    /**
     * Refills the views for route and keeps backAction for the cancel listener. With a null route,
     * only mobiRoute and backAction change and the views keep the previous route's content.
     */
    public void update(MTRoute route, Action backAction) {
        mobiRoute = route;
        this.backAction = backAction;
        if (route != null) {
            customtTitle.setText(route.getTitle());

            customtTitle.setImageDrawable(iconsManager
                    .getRouteMainDrawable(route));
            characteristic.setText(route.getCharacteristics(context));

            // On extra-large screens the type drawable is scaled by height with
            // UiUtils.XLARGE_SCALE; otherwise it is used as is.
            if (UiUtils.isXLarge()) {
                typeIcon.setImageDrawable(UiUtils.getScaleDrawableByHeight(
                        route.getRouteType().getDrawable(), UiUtils.XLARGE_SCALE));
            } else {
                typeIcon.setImageDrawable(route.getRouteType()
                        .getDrawable());
            }
            // A new listener is set on every update because it captures this route. It shows a
            // help popup with the icon and the route type's title.
            typeIcon.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {

                    UiUtils.showHelpMessage(v, context, typeIcon
                            .getDrawable(), route.getRouteType()
                            .getTitle(), new String[0]);
                }
            });
            text.setText(route.getText());

            // Shows a 64px-high thumbnail of the main picture, and a tap opens the full picture
            // dialog.
            if (route.hasPicture()) {
                photoView.setVisibility(View.VISIBLE);
                photoView.setImageDrawable(UiUtils.getScaleDrawableByHeight(
                                route.getMainPicture(),
                                64));
                photoView.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Passes two actions: the first gathers the picture details and tags and
                        // loads them into pictureDialog, and the second only shows that dialog, so
                        // the dialog opens with the data the first action filled in.
                        UiUtils.showWaitingDialogTask(new Action() {

                                    @Override
                                    public void doIt() {
                                        // Picture details come from the parent routes dialog given
                                        // to the constructor, then getPicturesTitles combines them
                                        // with this route.
                                        List<PictureDetail> pictureDestailsLists = route
                                                    .getPicturesTitles(
                                                                    context,
                                                                    parent.getPictureDetails(route));

                                        List<InformationTag> tags =
                                                InformationTag.getPictureTags(
                                                        route.getTagsId());
                                           // The picture dialog reuses the route's title and main
                                           // icon as its header, and passes the route's simple
                                           // program mode through.
                                           pictureDialog.update(
                                                       route
                                                               .getTitle(),
                                                       iconsManager
                                                               .getRouteMainDrawable(route),
                                                       pictureDestailsLists, tags,
                                                route.getSimpleProgramMode());
                            }
                                },
                                new Action() {

                            @Override
                            public void doIt() {
                                pictureDialog.show();
                                }
                        }, context);
                    }
                });
            } else {
                // INVISIBLE rather than GONE keeps the photo's space in the top row, so the
                // buttons do not shift. Clearing the listener stops a tap from opening the
                // previous route's pictures.
                photoView.setImageResource(R.drawable.info);
                photoView.setVisibility(View.INVISIBLE);
                photoView.setOnClickListener(null);
            }
            // The altitude profile dialog is kept in step with the route shown, so its button and
            // the way point actions work on this route.
            altitudeProfileDialog.update(route);

            audioControlPanel.preparePlay(route, null);
            // The audio panel is activated and shown only when the route has audio; GONE removes
            // its space from the layout.
            audioControlPanel
                    .setActivePanel(route.hasAudio());
            audioControlPanel
                    .setVisibility(route.hasAudio() ? View.VISIBLE : View.GONE);

            IconsManager iconsManager = IconsManager.getInstance(context);
            List<InformationTag> topTags = InformationTag
                    .getDetailsTopTags(route.getTagsId());
            List<InformationTag> bottomTags = InformationTag
                    .getDetailsBottomTags(route.getTagsId());
            // One counter runs across both loops. For example, two top tags get positions 0 and 1,
            // and the first bottom tag gets 2.
            int pos = 0;
            // Both tag layouts are cleared first, so tags from a previously shown route do not
            // pile up.
            topTagLayout.clear();
            bottomTagLayout.clear();
            for (InformationTag tag : topTags) {
                topTagLayout.addTag(
                        iconsManager.getTagDrawable(tag.getId()),
                        iconsManager.getTagDetailsDrawable(tag.getId()),
                        tag, pos++);
            }
            for (InformationTag tag : bottomTags) {
                bottomTagLayout.addTag(
                        iconsManager.getTagDrawable(tag.getId()),
                        iconsManager.getTagDetailsDrawable(tag.getId()),
                        tag, pos++);
            }

            updateDirectionSwitchButtonVisibility(route);

        }
    }

    private void updateDirectionSwitchButtonVisibility(final MTRoute route) {

        route.getPathWayPointsTable();

        if (mobiTripContext.getActiveRoute() != null
                && mobiTripContext.getActiveRoute()
                .getTrackedWayPoint() != null
                && !route.isTrackingOrderAscending()) {
            route.isTrackingOrderAscending();
        }
    }

    /**
     * Centers the map on a way point chosen in the way points dialog. It closes all three dialogs
     * first so the map is visible, then hands over to DataDisplayManager.
     */
    private ActionDouble<MTRoute, MTRouteWayPoint> centerMapOnmWayPoint = new ActionDouble<MTRoute, MTRouteWayPoint>() {

        @Override
        public void doIt(MTRoute route, MTRouteWayPoint point) {
            wayPointsDialog.dismiss();
            dialog.dismiss();
            altitudeProfileDialog.dismiss();
            // Two follow-ups are handed over: the first activates the route from this way point's
            // order among all points, and the second reopens the dialogs.
            dataManager.showWayPoint(route, point,
                    new Action() {

                        @Override
                        public void doIt() {
                            dataManager.activateRoute(route, point.getWayPointOrderInAll(), false, false);
                        }
                    }, new Action() {

                        @Override
                        public void doIt() {
                            // Reopened in their original stacking order, so the way points dialog
                            // ends up on top again.
                            dialog.show();
                            altitudeProfileDialog.show();
                            wayPointsDialog.show();
                        }
                    });
        }
    };

    /**
     * Created in init; the altitude profile callback and both way point actions use it.
     */
    private MTWayPointsDialog wayPointsDialog;
    /**
     * Set by each update and may be null. It runs only when the dialog is cancelled, not on a
     * plain dismiss.
     */
    private Action backAction;
    /**
     * Starts navigation from a chosen way point right away: it closes all three dialogs and
     * activates the route at that point's order, without the map preview step.
     */
    private ActionDouble<MTRoute, MTRouteWayPoint> navigateTo = new ActionDouble<MTRoute, MTRouteWayPoint>() {

        @Override
        public void doIt(MTRoute route, MTRouteWayPoint point) {
            wayPointsDialog.dismiss();
            dialog.dismiss();
            altitudeProfileDialog.dismiss();
            dataManager.activateRoute(route, point.getWayPointOrderInAll(), false, false);
        }
    };
    private MTRouteAltitudeProfileDialog altitudeProfileDialog;
    /**
     * Source of picture details for the photo click handler in update.
     */
    private MTRoutesDialog parent;
    private PictureDialog pictureDialog;
    private AudioControlPanel audioControlPanel;

}
