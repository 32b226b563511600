/*
 * Builds and drives the app's action bar and left navigation drawer. It runs as a singleton
 * created by createAndInitMenuManager. The constructor fills the action bar with two panels
 * stacked in one RelativeLayout, and it wires a MenuMainViewWrapper drawer to an
 * ActionBarDrawerToggle. Opening the drawer hides the action bar and both panels; closing it
 * restores them according to the context's opened view. Property and action callbacks from
 * MobiTripContext refresh the drawer and panels. The activity must forward its options-menu
 * callbacks, onConfigurationChanged and syncState here so the toggle stays in step.
 */
package com.valralor.mobitrip.menus;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.text.TextUtils;
import android.util.Pair;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valralor.mobitrip.MobiTripActivity;
import com.valralor.mobitrip.R;
import com.valralor.mobitrip.UniqueViewIdGenerator;
import com.valralor.mobitrip.preferences.ActionListener;
import com.valralor.mobitrip.preferences.ConfigurationListener;
import com.valralor.mobitrip.preferences.MobiTripContext;
import com.valralor.mobitrip.ui.UiUtils;
import com.valralor.mobitrip.ui.controls.AdvancedImageButton;
import com.valralor.mobitrip.ui.panels.ProgramPanel;
import com.valralor.mobitrip.utils.Action;

import java.util.HashMap;
import java.util.Map;

public class MenusManager implements ConfigurationListener, ActionListener {
    /**
     * Assigned only by createAndInitMenuManager, so getInstance returns null until that has run.
     */
    private static MenusManager instance = null;
    /**
     * Maps a menu item id to a pair: the opened view in which the item is shown (null means every
     * view) and the action id fired when it is selected.
     */
    private Map<Integer, Pair<MobiTripActivity.OpenedView, Integer>> northActions = new HashMap<Integer, Pair<MobiTripActivity.OpenedView, Integer>>();
    private ActionBarDrawerToggle drawerToggle;
    private MenuMainViewWrapper menuWrapper;
    private MobiTripContext mobiTripContext;
    private ActionBarActivity context;
    private ActionBar actionBar;

    private ProgramPanel programPanel;
    private View dataManagementPanel;

    /**
     * The order matters: context and mobiTripContext must be set before getDataManagementPanel and
     * setUpLeftDrawer, because both read those fields.
     */
    private MenusManager(View mainWorkView, ActionBar actionBar, MobiTripContext mobiTripContext, ActionBarActivity activity) {
        context = activity;
        this.mobiTripContext = mobiTripContext;
        this.actionBar = actionBar;
        actionBar.setBackgroundDrawable(activity.getResources().getDrawable(android.R.drawable.screen_background_dark_transparent));
        // Home-as-up is enabled so the drawer toggle's icon shows. The title is hidden and the
        // logo is transparent so the custom view takes the bar.
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setLogo(R.drawable.transparent);

        // One params object is shared, so both panels fill the same RelativeLayout and overlap;
        // the data management panel is added last and so draws on top.
        ViewGroup.LayoutParams params = UiUtils.getParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        programPanel = new ProgramPanel(mobiTripContext, activity);
        programPanel.setVisibility(View.INVISIBLE);
        programPanel.setLayoutParams(params);

        dataManagementPanel = this.getDataManagementPanel();
        dataManagementPanel.setVisibility(View.VISIBLE);
        dataManagementPanel.setLayoutParams(params);

        RelativeLayout actionBarLayout = new RelativeLayout(activity);
        actionBarLayout.addView(programPanel, params);
        actionBarLayout.addView(dataManagementPanel, params);

        ActionBar.LayoutParams abparams = new ActionBar.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        actionBar.setCustomView(actionBarLayout, abparams);

        setUpLeftDrawer(mainWorkView);
    }

    /**
     * Each call builds a fresh manager and replaces the previous singleton. It returns the drawer
     * wrapper, which the caller is expected to use as its content view.
     */
    public static synchronized MenuMainViewWrapper createAndInitMenuManager(View mainWorkView, ActionBar actionBar, MobiTripContext mobiTripContext, ActionBarActivity activity) {
        instance = new MenusManager(mainWorkView, actionBar, mobiTripContext, activity);
        return instance.menuWrapper;
    }

    public static synchronized MenusManager getInstance() {
        return instance;
    }

    private void setUpLeftDrawer(View mainWorkView) {
        // The wrapper is the drawer layout that the toggle controls, built around the main work
        // view.
        menuWrapper = new MenuMainViewWrapper(mainWorkView, mobiTripContext, context);
        // ActionBarDrawerToggle ties together the proper interactions
        // between the navigation drawer and the action bar app icon.
        drawerToggle = new ActionBarDrawerToggle(context, menuWrapper, R.drawable.menulefticon, R.string.about, R.string.about) {
            public void onDrawerStateChanged(int newState) {
                super.onDrawerStateChanged(newState);
            }

            // On close, panel and action bar visibility are recomputed from the current opened
            // view, undoing what onDrawerOpened hid.
            public void onDrawerClosed(View view) {
                super.onDrawerClosed(view);
                MenusManager.this.updatePanelsVisibility();
            }

            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                MenusManager.this.hideAllPanels();
            }
        };
        menuWrapper.setDrawerListener(drawerToggle);
    }

    public void openLeftDrawer() {
        // The drawer is not opened inline; the call is posted to the activity's property handler
        // and runs later.
        MobiTripActivity.getPropertyHandler().post(new Runnable() {
            @Override
            public void run() {
                menuWrapper.openDrawer(Gravity.LEFT);
            }
        });
    }

    public void showMenuPopupDialog(Context context, MobiTripActivity.OpenedView openedView) {
    }

    /**
     * Each registered item is shown when it has no view or when its view equals openedView.
     * openedView must be non-null whenever an entry names a view, and every key must be an item
     * inflated in onCreateOptionsMenu, or findItem yields null.
     */
    public boolean onPrepareOptionsMenu(Menu menu, MobiTripActivity.OpenedView openedView) {
        for (Integer id : northActions.keySet()) {
            Pair<MobiTripActivity.OpenedView, Integer> pair = northActions.get(id);
            menu.findItem(id).setVisible(pair.first == null || openedView.equals(pair.first));
        }
        return true;
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        context.getMenuInflater().inflate(R.menu.menu, menu);
        return true;
    }

    /**
     * The drawer toggle gets first chance at the item (the home icon). If it consumes it, the
     * action bar is hidden while the drawer moves. Otherwise a registered item fires its action,
     * and counts as handled even with a null action. Null or unregistered items return false so
     * the activity can handle them.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        if (item != null) {
            if (drawerToggle.onOptionsItemSelected(item)) {
                actionBar.hide();
                handled = true;
            } else {
                Pair<MobiTripActivity.OpenedView, Integer> ret = northActions.get(item.getItemId());
                if (ret != null) {
                    Integer actionName = ret.second;
                    if (actionName != null) {
                        mobiTripContext.fireAction(actionName);
                    }
                    handled = true;
                }
            }
        }
        return handled;
    }

    public void onConfigurationChanged(Configuration newConfig) {
        drawerToggle.onConfigurationChanged(newConfig);
    }

    public void syncState() {
        drawerToggle.syncState();
    }

    private void addNorthAction(int titleId, int propertyToFire, MobiTripActivity.OpenedView openedView) {
        northActions.put(titleId, new Pair<MobiTripActivity.OpenedView, Integer>(openedView, propertyToFire));
    }

    /**
     * Only a change of the active place mode matters here: the program panel's mode and the drawer
     * content and layout are refreshed.
     */
    public void onActionExecution(int actionName, Object... parameters) {
        if (MobiTripContext.ACTIVE_PLACE_MODE_UPDATED.equals(actionName)) {
            updateProgramPanelStatus();
            menuWrapper.update();
            menuWrapper.updateLayout(mobiTripContext.getOpenedView());
        }
    }

    public void onPropertyUpdate(int property) {
        // Status-like properties only refresh the drawer content. A change of opened view also
        // recomputes panel visibility and the drawer layout, and a change of map choose mode
        // refreshes content and layout.
        if (MobiTripContext.WORK_MODE.intValue() == property
                || MobiTripContext.ACTIVE_GPS.equals(property)
                || MobiTripContext.GPS_SERVICE_PROVIDER_STATUS.equals(property)
                || MobiTripContext.ONLINE_MAP_ACTIVE.equals(property)
                || MobiTripContext.ACTIVE_ROUTE.equals(property)
                || MobiTripContext.ALLOWED_MAP_ONLINE.equals(property)
                ) {
            menuWrapper.update();
        } else if (MobiTripContext.OPENED_VIEW.equals(property)) {
            updatePanelsVisibility();
            menuWrapper.update();
            menuWrapper.updateLayout(mobiTripContext.getOpenedView());
        } else if (MobiTripContext.MAP_CHOOSE_MODE_ACTIVE.equals(property)) {
            menuWrapper.update();
            menuWrapper.updateLayout(mobiTripContext.getOpenedView());
        }
    }

    /**
     * Used while the drawer is open, so nothing in the bar shows over it.
     */
    private void hideAllPanels() {
        actionBar.hide();

        programPanel.setVisibility(View.INVISIBLE);
        dataManagementPanel.setVisibility(View.INVISIBLE);
    }

    /**
     * The resulting states are: MAIN shows only the data management panel; AR hides both panels
     * and the whole action bar; any other view shows only the program panel.
     */
    private void updatePanelsVisibility() {
        boolean hideProgramPanel = false;
        boolean hideDataManagementPanel = false;
        MobiTripActivity.OpenedView openedView = mobiTripContext.getOpenedView();
        if (openedView == MobiTripActivity.OpenedView.MAIN || openedView == MobiTripActivity.OpenedView.AR) {
            hideProgramPanel = true;
        }
        if (openedView != MobiTripActivity.OpenedView.MAIN) {
            hideDataManagementPanel = true;
        }
        programPanel.setVisibility(hideProgramPanel ? View.INVISIBLE : View.VISIBLE);
        dataManagementPanel.setVisibility(hideDataManagementPanel ? View.INVISIBLE : View.VISIBLE);

        if (mobiTripContext.getOpenedView() == MobiTripActivity.OpenedView.AR) {
            actionBar.hide();
        } else {
            actionBar.show();
        }

        // The program panel's status is refreshed only when it is visible, so hidden panels are
        // not updated.
        if (programPanel.getVisibility() == View.VISIBLE) {
            updateProgramPanelStatus();
        }
    }

    private void updateProgramPanelStatus() {
        // Passes true only when the opened view is MODES_LIST.
        programPanel.updateProgramMode(mobiTripContext.getOpenedView() == MobiTripActivity.OpenedView.MODES_LIST);
    }

    private View getDataManagementPanel() {
        Drawable icon = context.getResources().getDrawable(R.drawable.downloadbig);
        // The icon is scaled to three quarters of the action bar height, truncated to int; for
        // example a 57 px bar gives 42 px.
        icon = UiUtils.getScaleDrawableByHeight(icon, (int) ((0.75) * UiUtils.getActionBarHeight()));
        AdvancedImageButton button = new AdvancedImageButton(icon, context, true);
        button.setOnClick(new Action() {
            @Override
            public void doIt() {
                mobiTripContext.fireAction(MobiTripContext.SHOW_DATA_DOWNLOAD_DIALOG);
            }
        });

        TextView textView = new TextView(context);
        textView.setPadding(4, 0, 0, 0);

        // The default size is read before setTextAppearance and restored in pixels afterwards. The
        // dialog-title style thus sets the look but not the text size.
        float size = textView.getTextSize();
        textView.setEllipsize(TextUtils.TruncateAt.END);
        textView.setTextAppearance(context, android.R.style.TextAppearance_DialogWindowTitle);
        textView.setTextColor(Color.WHITE);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
        textView.setText(context.getString(R.string.data_install_short));
        textView.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
        textView.setGravity(Gravity.LEFT);

        RelativeLayout layout = new RelativeLayout(context);
        // The layout gets a generated unique id. The text is placed right of the button through
        // the button's id, both vertically centred.
        layout.setId(UniqueViewIdGenerator.getId());
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        params.addRule(RelativeLayout.CENTER_VERTICAL);
        layout.addView(button, params);
        params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.RIGHT_OF, button.getId());
        params.addRule(RelativeLayout.CENTER_VERTICAL);
        layout.addView(textView, params);

        return layout;
    }
}
