/*
 * Abstract RelativeLayout base for the place-filter screens that builds reusable pieces of a
 * filter panel: a tag section, a distance control and a header row with check-all and uncheck-all
 * toggles. getTagsView splits the given tags into a search block and a list of group rows, routing
 * taps to the caller's action and image taps to an info hint. getHeaderView puts two
 * button-and-label pairs in the same right-hand spot and swaps their visibility on each click. The
 * hosting Dialog is stored for callers that need it later.
 */
package com.valralor.mobitrip.filtering;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valralor.mobitrip.R;
import com.valralor.mobitrip.hint.HintManager;
import com.valralor.mobitrip.images.IconsManager;
import com.valralor.mobitrip.preferences.MobiTripContext;
import com.valralor.mobitrip.preferences.PlacesPreferences;
import com.valralor.mobitrip.tags.InformationTag;
import com.valralor.mobitrip.tags.SearchTagLayout;
import com.valralor.mobitrip.tags.TagView;
import com.valralor.mobitrip.ui.UiUtils;
import com.valralor.mobitrip.ui.controls.AdvancedImageButton;
import com.valralor.mobitrip.utils.Action;
import com.valralor.mobitrip.utils.ActionDrawable;
import com.valralor.mobitrip.utils.ActionSingle;

import java.util.ArrayList;
import java.util.List;

public abstract class SearchView extends RelativeLayout {

    /**
     * Hosting dialog; it stays null until setParentDialog is called.
     */
    private Dialog parentDialog;

    public SearchView(Context context) {
        super(context);
    }

    public void setParentDialog(Dialog parentDialog) {
        this.parentDialog = parentDialog;
    }

    public Dialog getParentDialog() {
        return parentDialog;
    }

    /**
     * Returns a vertical column with one SearchTagLayout holding every search-access tag, then a
     * heading, a row per group-access tag and a closing separator. The layout is built with the
     * passed context, but the inner views use this view's own context.
     */
    View getTagsView(List<InformationTag> tags, final ActionSingle<InformationTag> tagAction, final View anchor,
                     IconsManager placeTypesManager,
                     PlacesPreferences placesPreferences, MobiTripContext mobiTripContext, Context context) {

        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);

        // Both filters run over the same input, so a tag flagged for both search and group access
        // appears in both sections.
        List<InformationTag> searchTags = new ArrayList<InformationTag>();
        for (InformationTag tag : tags) {
            if (tag.isSearchAccess()) {
                searchTags.add(tag);
            }
        }

        List<InformationTag> groupsTags = new ArrayList<InformationTag>();
        for (InformationTag tag : tags) {
            if (tag.isGroupAccess()) {
                groupsTags.add(tag);
            }
        }

        // With no search tags, the SearchTagLayout is left out completely rather than added empty.
        if (searchTags.size() > 0) {
            SearchTagLayout searchTagLayout = new SearchTagLayout(placeTypesManager, placesPreferences,
                    mobiTripContext.getScreenWidht(), getContext());
            searchTagLayout.update(searchTags);
            layout.addView(searchTagLayout, LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
        }

        // The separator and heading appear only when at least one group tag exists; with none, the
        // column ends after the search block with no separators.
        if (groupsTags.size() > 0) {
            View separator = UiUtils.getSeparator(getContext());
            layout.addView(separator, LayoutParams.FILL_PARENT, 1);

            TextView textView = UiUtils.getBaseTextView(false, getContext());
            textView.setText(R.string.find_by_groups);
            textView.setPadding(8, 2, 0, 4);
            layout.addView(textView);
        }

        for (final InformationTag tag : groupsTags) {
            String s;
            // A title that is empty after trimming is shown as a single space, so "   " becomes "
            // ". Other titles are kept untrimmed.
            if (tag.getTitle().trim().length() > 0) {
                s = tag.getTitle();
            } else {
                s = " ";
            }
            // Tapping the row passes this tag to tagAction; when tagAction is null, the tap does
            // nothing.
            final Action action = new Action() {
                @Override
                public void doIt() {
                    if (tagAction != null) {
                        tagAction.doIt(tag);
                    }
                }
            };

            TagView view = new TagView(false, getContext());
            view.setPadding(8, 3, 0, 0);
            // Two drawables per tag: dr is drawn in the row, and ddr is used only in the info
            // hint.
            final Drawable dr = placeTypesManager.getTagDrawable(tag.getId());
            final Drawable ddr = placeTypesManager.getTagDetailsDrawable(tag.getId());
            // Tapping the image opens an info hint anchored to anchor, keyed by the tag id plus
            // 103, so tag id 5 gives hint id 108. With a null anchor, the tap does nothing.
            Action imageAction = new Action() {
                @Override
                public void doIt() {
                    if (anchor != null) {
                        HintManager.dispayInfoHint(tag.getId() + 103, anchor, ddr, tag.getTitle(),
                                tag.getDescription(), tag.getPicture(), true,
                                SearchView.this.getContext());
                    }
                }
            };
            view.update(dr, s, imageAction, action);

            layout.addView(view);
        }

        // Closes the group list with a separator, added only under the same condition as the
        // opening one.
        if (groupsTags.size() > 0) {
            View separator = UiUtils.getSeparator(getContext());
            layout.addView(separator, LayoutParams.FILL_PARENT, 1);
        }
        return layout;
    }

    /**
     * Builds a new DistanceControlView on every call; nothing is cached or added to this view.
     */
    DistanceControlView getDistanceView(ActionDrawable findOnMap, MobiTripContext mobiTripContext,
                                        PlacesPreferences placesPreferences, Context context) {
        DistanceControlView distanceControlView = new DistanceControlView(mobiTripContext, placesPreferences,
                findOnMap, context);
        return distanceControlView;
    }

    /**
     * Returns a column holding the optional topView, a separator and a row with an optional
     * category label on the left. Two right-aligned toggle pairs sit in that row, and only one
     * pair is meant to be visible at a time.
     */
    View getHeaderView(View topView, boolean showCheckLine, final Action checkAllAction,
                       final Action uncheckAllAction, PlacesPreferences placesPreferences,
                       Context context) {
        LinearLayout mainLayout = new LinearLayout(context);
        mainLayout.setOrientation(LinearLayout.VERTICAL);

        if (topView != null) {
            mainLayout.addView(topView, LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
        }

        View separator = UiUtils.getSeparator(getContext());
        mainLayout.addView(separator, LayoutParams.FILL_PARENT, 1);

        RelativeLayout layout = new RelativeLayout(context);

        final AdvancedImageButton checkAll = new AdvancedImageButton(context);
        final AdvancedImageButton unCheckAll = new AdvancedImageButton(context);
        final TextView checkAllTextView = UiUtils.getBaseTextView(false, context);
        final TextView unCheckAllTextView = UiUtils.getBaseTextView(false, context);

        // checkAll is pinned to the right edge, and its label is placed left of it through
        // checkAll.getId().
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        checkAll.setImageDrawable(context.getResources().getDrawable(R.drawable.checkall));
        checkAll.setTitleId(R.string.hint_check_all_groups_title);
        checkAll.setHint(R.string.hint_check_all_groups);
        // After running checkAllAction, the click hides this pair and shows the uncheck pair, so
        // the row then offers the opposite operation.
        checkAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                checkAllAction.doIt();
                checkAll.setVisibility(View.GONE);
                checkAllTextView.setVisibility(View.GONE);

                unCheckAll.setVisibility(View.VISIBLE);
                unCheckAllTextView.setVisibility(View.VISIBLE);

            }
        });
        layout.addView(checkAll, params);

        params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.CENTER_VERTICAL);
        params.addRule(RelativeLayout.LEFT_OF, checkAll.getId());
        checkAllTextView.setGravity(Gravity.RIGHT);
        checkAllTextView.setText(R.string.check_all_groups);
        layout.addView(checkAllTextView, params);

        params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // unCheckAll takes the same right-edge spot as checkAll; visibility alone decides which
        // one is seen.
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        unCheckAll.setImageDrawable(context.getResources().getDrawable(R.drawable.uncheckall));
        unCheckAll.setTitleId(R.string.hint_uncheck_all_groups_title);
        unCheckAll.setHint(R.string.hint_uncheck_all_groups);
        // Mirror of the check-all click: it runs uncheckAllAction, then brings back the check-all
        // pair.
        unCheckAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                uncheckAllAction.doIt();
                checkAll.setVisibility(View.VISIBLE);
                checkAllTextView.setVisibility(View.VISIBLE);

                unCheckAll.setVisibility(View.GONE);
                unCheckAllTextView.setVisibility(View.GONE);

            }
        });
        layout.addView(unCheckAll, params);

        params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.CENTER_VERTICAL);
        params.addRule(RelativeLayout.LEFT_OF, unCheckAll.getId());
        unCheckAllTextView.setGravity(Gravity.RIGHT);
        unCheckAllTextView.setText(R.string.uncheck_all_groups);
        layout.addView(unCheckAllTextView, params);

        RelativeLayout.LayoutParams leftParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        leftParams.addRule(RelativeLayout.CENTER_VERTICAL);

        // Initial state: the check-all pair always starts hidden, so the first click available is
        // uncheck-all.
        checkAll.setVisibility(View.GONE);
        checkAllTextView.setVisibility(View.GONE);
        // With showCheckLine, the category label is added and the uncheck pair shown. Without it,
        // both pairs stay hidden and the row shows nothing.
        if (showCheckLine) {
            final TextView catTextView = UiUtils.getBaseTextView(false, context);
            catTextView.setText(R.string.find_categories);
            catTextView.setPadding(8, 0, 0, 0);
            layout.addView(catTextView, leftParams);

            unCheckAll.setVisibility(View.VISIBLE);
            unCheckAllTextView.setVisibility(View.VISIBLE);
        } else {
            unCheckAll.setVisibility(View.GONE);
            unCheckAllTextView.setVisibility(View.GONE);
        }

        mainLayout.addView(layout);
        return mainLayout;
    }
}
