/*
 * Shows one or more pictures in an AlertDialog with a custom title, drawing tag icons over the
 * bottom edge of each picture and offering a download of the full-size file. The constructor
 * builds both layouts once: a single-picture column, and a multi-picture layout with a large
 * preview above a thumbnail gallery. update fills both layouts and toggles visibility so that only
 * one shows. displayedIndex, pictureDetails and tags are shared between update, the gallery
 * listener and the download action. The download action either opens a stored file through
 * PictureLoader, or asks NetStatusChecker and then has PictureLoader fetch the file.
 */
package com.valralor.mobitrip.info;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valralor.mobitrip.R;
import com.valralor.mobitrip.UniqueViewIdGenerator;
import com.valralor.mobitrip.images.IconsManager;
import com.valralor.mobitrip.images.PictureDetail;
import com.valralor.mobitrip.network.NetStatusChecker;
import com.valralor.mobitrip.preferences.MobiTripContext;
import com.valralor.mobitrip.programs.SimpleProgramMode;
import com.valralor.mobitrip.tags.InformationTag;
import com.valralor.mobitrip.ui.PictureGallery;
import com.valralor.mobitrip.ui.PictureGallery.GalleryListener;
import com.valralor.mobitrip.ui.UiUtils;
import com.valralor.mobitrip.ui.controls.CustomtTitle;
import com.valralor.mobitrip.utils.Action;
import com.valralor.mobitrip.utils.AppUtils;
import com.valralor.mobitrip.utils.DirUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class PictureDialog {

    /**
     * 204800 bytes (200 × 1024), passed to NetStatusChecker.canBeDownloaded as its first argument
     * in passToLoad.
     */
    private final long PICTURE_SIZE = 200l * 1024l;

    private TextView singleImageDescription;
    private ImageView singleImageView;
    private TextView multiImageDescription;
    private ImageView multiImageView;
    private Context context;
    private LinearLayout singleLayout;
    private RelativeLayout multiLayout;

    private AlertDialog dialog;
    private PictureGallery gallery;
    private PictureLoader pictureLoader;
    private SimpleProgramMode simpleProgramMode;
    private List<PictureDetail> pictureDetails = new ArrayList<PictureDetail>();
    /**
     * Index into pictureDetails of the picture in the preview; -1 means none, and then the
     * download action does nothing.
     */
    private int displayedIndex = -1;
    private CustomtTitle customtTitle;
    /**
     * Tags of the current item; each adds one icon layer in getLayeredDravable, so they must be
     * set before the picture drawables are built.
     */
    private List<InformationTag> tags = new ArrayList<InformationTag>();
    private MobiTripContext mobiTripContext;
    /**
     * Tag icons are one eighth of the base picture's height, e.g. 75 px on a 600 px tall picture.
     */
    private final static int SCALE_FACTOR = 8;
    private View downloadButton;

    public PictureDialog(final NetStatusChecker netStatusChecker, MobiTripContext mobiTripContext, final Context context) {
        this.context = context;
        this.mobiTripContext = mobiTripContext;

        pictureLoader = new PictureLoader(context);

        multiImageDescription = UiUtils.getBaseTextView(false, context);
        multiImageDescription.setPadding(3, 3, 3, 3);
        multiImageDescription.setGravity(Gravity.CENTER);
        // Ids are needed because the RelativeLayout rules below refer to the gallery and this
        // description by id.
        multiImageDescription.setId(UniqueViewIdGenerator.getId());

        multiImageView = new ImageView(context);
        multiImageView.setId(UniqueViewIdGenerator.getId());
        multiImageView.setPadding(3, 3, 3, 3);
        multiImageView.setScaleType(ScaleType.CENTER_INSIDE);

        singleImageView = new ImageView(context);
        singleImageView.setId(UniqueViewIdGenerator.getId());
        singleImageView.setPadding(3, 3, 3, 3);
        singleImageView.setScaleType(ScaleType.CENTER_INSIDE);

        singleImageDescription = UiUtils.getBaseTextView(false, context);
        singleImageDescription.setPadding(3, 3, 3, 3);
        singleImageDescription.setGravity(Gravity.CENTER);
        singleImageDescription.setId(UniqueViewIdGenerator.getId());

        gallery = new PictureGallery(100, 100, context);
        gallery.setId(UniqueViewIdGenerator.getId());
        gallery.setPadding(0, 10, 0, 0);

        downloadButton = UiUtils.getRightSmallActionLayout(R.drawable.navigationdown, R.string.picture_loaders_download, new Action() {

            @Override
            public void doIt() {
                // With no picture shown or no program mode there is no local directory to look in;
                // update also hides the button when the mode is null.
                if (displayedIndex != -1) {
                    if (simpleProgramMode != null) {
                        PictureDetail pictureDetail = pictureDetails.get(displayedIndex);

                        // The full-size file is looked up in the program mode's local image
                        // directory; if it is already there it opens at once, with no network
                        // check or download.
                        File destFile = new File(AppUtils.getProgramModePath(DirUtils.APPLICATION_POINTS_IMAGES_DIR_LOCALED, simpleProgramMode), pictureDetail.getPictureFullFileName());
                        if (destFile.exists()) {
                            pictureLoader.openGalleryApplication(destFile);
                        } else {
                            passToLoad(pictureDetail, netStatusChecker);
                        }
                    }
                }
            }
        }, true, context);

        LinearLayout dialogLayout = new LinearLayout(context);
        int w, h;
        // Extra-large screens get a fixed 500 x 600 content area; elsewhere the area fills the
        // width and wraps its height.
        if (UiUtils.isXLarge()) {
            w = 500;
            h = 600;
        } else {
            w = ViewGroup.LayoutParams.FILL_PARENT;
            h = ViewGroup.LayoutParams.WRAP_CONTENT;
        }
        RelativeLayout mainLayout = new RelativeLayout(context);

        multiLayout = new RelativeLayout(context);
        // Views stack bottom-up: the gallery at the bottom, the description above it, the preview
        // above the description; each ABOVE rule needs the id set earlier.
        RelativeLayout.LayoutParams galleryParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        galleryParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        multiLayout.addView(gallery, galleryParams);

        RelativeLayout.LayoutParams multiImageDescriptionParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        multiImageDescriptionParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        multiImageDescriptionParams.addRule(RelativeLayout.ABOVE, gallery.getId());
        multiLayout.addView(multiImageDescription, multiImageDescriptionParams);

        RelativeLayout imageLayout = new RelativeLayout(context);
        RelativeLayout.LayoutParams imageLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
        imageLayoutParams.addRule(RelativeLayout.ABOVE, multiImageDescription.getId());
        multiLayout.addView(imageLayout, imageLayoutParams);

        RelativeLayout.LayoutParams multiImageViewParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
        multiImageViewParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        imageLayout.addView(multiImageView, multiImageViewParams);

        RelativeLayout.LayoutParams multiLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
        // Both layouts sit in mainLayout and overlap; update hides one of them, so only the multi
        // or the single layout is visible.
        mainLayout.addView(multiLayout, multiLayoutParams);

        singleLayout = new LinearLayout(context);
        singleLayout.setOrientation(LinearLayout.VERTICAL);
        singleLayout.addView(singleImageView);
        singleLayout.addView(singleImageDescription);
        RelativeLayout.LayoutParams singleLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        mainLayout.addView(singleLayout, singleLayoutParams);

        dialogLayout.addView(mainLayout, w, h);

        customtTitle = new CustomtTitle(context);
        customtTitle.addToBelowLine(downloadButton);

        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        builder.setView(dialogLayout);
        builder.setCustomTitle(customtTitle);

        dialog = builder.create();

        gallery.setGalleryListener(new GalleryListener() {

            @Override
            public void onDrawableClicked(Drawable resId) {
                if (resId != null) {
                    multiImageView.setImageDrawable(getLayeredDravable(resId));
                    // The gallery item id serves as the index into pictureDetails; the range check
                    // below keeps an id outside the list away from get and hides the description
                    // in that case.
                    displayedIndex = (int) gallery.getSelectedItemId();
                    if ((displayedIndex != -1) && (displayedIndex < pictureDetails.size())) {
                        multiImageDescription.setText(pictureDetails.get(displayedIndex).getDescription());
                        multiImageDescription.setVisibility(View.VISIBLE);
                    } else {
                        multiImageDescription.setVisibility(View.INVISIBLE);
                    }
                    // setWWWLink runs again after the text changes, as update does after setting
                    // its texts.
                    UiUtils.setWWWLink(multiImageDescription);
                }

            }
        });

    }

    /**
     * The download runs only if canBeDownloaded invokes the given action.
     */
    private void passToLoad(final PictureDetail pictureDetail, NetStatusChecker netStatusChecker) {
        mobiTripContext.getAllowedMobileSize();
        netStatusChecker.canBeDownloaded(PICTURE_SIZE, new Action() {

            @Override
            public void doIt() {
                // PictureLoader shows a progress dialog and opens the file once it is stored.
                pictureLoader.load(pictureDetail.getPictureFullFileName(), simpleProgramMode, context.getString(R.string.picture_loaders_downloading));
            }
        }, null, context);

    }

    /**
     * Does nothing unless both titleDrawable and pictures are non-null. The pictures and tags are
     * copied into the dialog's own lists, so later additions or removals in the caller's lists
     * don't change what is shown.
     */
    public void update(String title, Drawable titleDrawable, List<PictureDetail> pictures, List<InformationTag> tags, SimpleProgramMode simpleProgramMode) {
        if (titleDrawable != null && pictures != null) {
            this.simpleProgramMode = simpleProgramMode;
            customtTitle.setText(title);
            customtTitle.setImageDrawable(titleDrawable);

            this.pictureDetails.clear();
            if (this.pictureDetails != null) {
                this.pictureDetails.addAll(pictures);
            }
            // Tags are replaced before the drawables below are built, so the overlays use the new
            // item's tags.
            this.tags.clear();
            if (tags != null) {
                this.tags.addAll(tags);
            }

            // With an empty list the views keep the previous picture and displayedIndex is reset
            // to -1.
            displayedIndex = -1;
            if (pictures.size() > 0) {
                // The first picture fills both layouts, whichever one ends up visible.
                multiImageView.setImageDrawable(getLayeredDravable(pictures.get(0).getPicture()));
                multiImageDescription.setText(pictures.get(0).getDescription());
                singleImageView.setImageDrawable(getLayeredDravable(pictures.get(0).getPicture()));
                singleImageDescription.setText(pictures.get(0).getDescription());
                displayedIndex = 0;
            }

            // With three pictures, the gallery gets three thumbnails, selection 0, and multiLayout
            // shows. With one or zero pictures, the gallery is cleaned up and singleLayout stays
            // visible.
            if (pictures.size() > 1) {
                gallery.setDrawables(PictureDetail.extractDrawables(pictures));
                gallery.setSelection(0);
            } else {
                gallery.cleanUp();
            }

            gallery.setVisibility(pictures.size() > 1 ? View.VISIBLE : View.GONE);
            singleLayout.setVisibility(pictures.size() > 1 ? View.GONE : View.VISIBLE);
            multiLayout.setVisibility(pictures.size() > 1 ? View.VISIBLE : View.GONE);

            // The download needs a program mode to find its directory, so the button is hidden
            // without one.
            downloadButton.setVisibility(simpleProgramMode == null ? View.GONE : View.VISIBLE);

            UiUtils.setWWWLink(singleImageDescription);
            UiUtils.setWWWLink(multiImageDescription);
        }
    }

    /**
     * Returns the picture unchanged when there are no tags. Otherwise it builds a LayerDrawable
     * with the picture as layer 0 and one tag icon per following layer. The picture and every tag
     * drawable must be BitmapDrawable, or the casts throw ClassCastException.
     */
    private Drawable getLayeredDravable(Drawable image) {
        if (tags.size() > 0) {
            int count = 1 + tags.size();
            BitmapDrawable[] layers = new BitmapDrawable[count];
            layers[0] = (BitmapDrawable) image;

            IconsManager iconsManager = IconsManager.getInstance(context);
            for (int i = 1; i <= tags.size(); i++) {
                layers[i] = (BitmapDrawable) iconsManager.getTagDrawable(tags.get(i - 1).getId());
            }

            LayerDrawable finalImage = new LayerDrawable(layers);
            int tagHeigh;
            int tagWidth;
            int xshift = 0;
            final int border = 4;

            // Icons are placed right to left along the bottom edge, 4 px apart. For an 800 x 600
            // picture and 32 x 32 icons, tagHeigh = 75 and tagWidth = 75, so the first icon's
            // insets are left 725, top 525, right 4, bottom 4. xshift then becomes 79, giving the
            // second icon left 646 and right 83.
            for (int i = 1; i <= tags.size(); i++) {
                tagHeigh = layers[0].getBitmap().getHeight() / SCALE_FACTOR;
                // Keeps the icon's aspect ratio at the new height; a 64 x 32 icon at height 75
                // becomes 150 wide.
                tagWidth = tagHeigh * layers[i].getBitmap().getWidth() / layers[i].getBitmap().getHeight();
                finalImage.setLayerInset(i, layers[0].getBitmap().getWidth() - tagWidth - xshift, layers[0].getBitmap().getHeight() - tagHeigh, xshift
                        + border, border);
                xshift += border + tagWidth;
            }
            return finalImage;
        } else {
            return image;
        }
    }

    public void dismiss() {
        // The gallery is cleaned up before the dialog closes.
        gallery.cleanUp();
        dialog.dismiss();
    }

    public void show() {
        dialog.show();
    }
}
