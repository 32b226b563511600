/*
 * Builds an alert dialog once, at construction, that lists one tappable line per work mode and
 * changes the shared MobiTripContext's mode when a line is picked. The constructor stores both
 * contexts, then init assembles the dialog, using getModes for the list and getLine for each
 * entry. show() freezes the context temporarily before displaying, and cancelling the dialog lifts
 * that freeze. Picking a line dismisses the dialog and then either sets the new mode and shows its
 * hint, or shows hints about a missing location instead.
 */
package com.valralor.mobitrip.preferences;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Build;
import android.view.View;
import android.widget.LinearLayout;

import com.valralor.mobitrip.R;
import com.valralor.mobitrip.ui.UiUtils;
import com.valralor.mobitrip.ui.controls.UIActionView;
import com.valralor.mobitrip.utils.Action;

/**
 * Dialog box for changing working modes.
 */
public class WorkModesDialog {

    /** Parent application context. */
    private Context context;

    /** Internal values. */
    private MobiTripContext mobiTripContext;

    /** Dialog for showing. */
    private AlertDialog dialog;

    /**
     * Main constructor.
     * 
     * @param mobiTripContex
     *            main application context.
     * @param context application context.
     */
    public WorkModesDialog(MobiTripContext mobiTripContex, Context context) {
        this.context = context;
        this.mobiTripContext = mobiTripContex;
        // init reads both mobiTripContext and context, so both fields must be assigned before this
        // call.
        init();
    }

    /**
     * Show dialog box.
     */
    public void show() {
        // The icon set in init reflects the mode at construction time, so it is set again here to
        // match the current mode.
        mobiTripContext.freezeTemporary();
        dialog.setIcon(mobiTripContext.getWorkMode().getDrawableId());
        dialog.show();

    }

    /**
     * Initialize dialog box.
     */
    private void init() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        builder.setIcon(mobiTripContext.getWorkMode().getDrawableId());
        builder.setTitle(R.string.work_modes);

        // Cancelling the dialog lifts the temporary freeze that show() started.
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                mobiTripContext.cancelFreezeTemporary();
            }
        });
        builder.setView(getModes(context));
        dialog = builder.create();
    }

    /**
     * Creates view holding working modes.
     * 
     * @param context
     *            activity context.
     * @return view holding description of working modes.
     */
    private View getModes(final Context context) {
        PackageManager pm = context.getPackageManager();
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        for (WorkMode mode : WorkMode.values()) {
            // AR is listed only on API level 8 or later when the device reports a camera;
            // hasSystemFeature is reached only after the version check passes, so older devices
            // never call it.
            if (mode != WorkMode.AR
                    || (Build.VERSION.SDK_INT >= 8 && pm
                            .hasSystemFeature(PackageManager.FEATURE_CAMERA))) {
                layout.addView(getLine(mode, context));
            }
        }
        return layout;
    }

    /**
     * Creates one line with one work mode.
     * 
     * @param workMode
     *            working mode.
     * @param context
     *            activity context.
     * @return view with one line describing one working mode.
     */
    private View getLine(final WorkMode workMode, final Context context) {
        Action action = new Action() {
            /** {@inheritDoc} */
            public void doIt() {
                dialog.dismiss();
                // With no location, ride and walk are refused and hints about the missing position
                // and azimuth are shown; map and AR are accepted regardless.
                if (mobiTripContext.getLocation() == null
                        && workMode != WorkMode.MAP
                        && workMode != WorkMode.AR) {
                    UiUtils.showHint(mobiTripContext, context,
                            new int[] { R.string.no_gps_location,
                                    R.string.no_gps_azymiuth });
                } else {
                    mobiTripContext.setWorkMode(workMode);
                    // AR gets no hint after switching; for other modes the hint is read back from
                    // the newly set mode in the context.
                    if (workMode != WorkMode.AR) {
                        UiUtils.showHint(mobiTripContext, context,
                                new int[] { mobiTripContext.getWorkMode()
                                        .getHintId() });
                    }
                }
            }
        };
        // getDrawable caches the image inside the enum constant, so the context first used to load
        // it supplies it to every later dialog as well.
        UIActionView view = UiUtils.getConfigurationActionView(workMode
                .getDrawable(context), context.getString(workMode.getTitleId()), context
                .getString(workMode.getDescriptionId()), action, false, context);
        view.setTitleTextAppearance(android.R.style.TextAppearance_DialogWindowTitle);
        return view;
    }

}
