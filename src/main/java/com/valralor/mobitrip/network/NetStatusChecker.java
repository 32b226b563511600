/*
 * Decides, for each kind of network use, whether to run a positive or a negative Action. It weighs
 * the current connection from NetStatus against the user's limits in MobiTripContext. Each check
 * follows a similar order: no access, Wi-Fi (run), mobile access stopped (refuse with a hint),
 * then per-feature permissions or size limits, with roaming usually routed to a confirmation
 * dialog. Dialogs hand the choice to the user, so the actions may run later, from the dialog's
 * buttons.
 */
package com.valralor.mobitrip.network;

import android.app.AlertDialog;
import android.content.Context;

import com.valralor.mobitrip.MTLog;
import com.valralor.mobitrip.MobiTripActivity;
import com.valralor.mobitrip.R;
import com.valralor.mobitrip.hint.HintManager;
import com.valralor.mobitrip.hint.HintPopupWindow;
import com.valralor.mobitrip.preferences.MobiTripContext;
import com.valralor.mobitrip.ui.UiUtils;
import com.valralor.mobitrip.utils.Action;
import com.valralor.mobitrip.utils.ActionDrawable;
import com.valralor.mobitrip.utils.AppUtils;

public class NetStatusChecker extends NetStatus {
    private MobiTripContext mobiTripContext;

    public NetStatusChecker(MobiTripContext mobiTripContext, Context context) {
        super(context);
        this.mobiTripContext = mobiTripContext;
    }

    private void showDecisionDialog(final Action positiveAction, final Action negativeAction, int icon, String title, final Context context, String des) {
        // The dialog's third button opens the group settings dialog, so the user can change the
        // limits behind this question.
        ActionDrawable configAction = new ActionDrawable(context.getResources().getDrawable(R.drawable.hintmode)) {
            @Override
            public void doIt() {
                UiUtils.showGroupDialog(10, mobiTripContext, context);
            }
        };
        final AlertDialog dialog = UiUtils.showDecisionDialog(positiveAction, negativeAction, configAction, context.getResources().getDrawable(icon), title,
                context, des);
        // The hint is anchored to the dialog's positive button and posted 50 ms later through the
        // property handler, not shown inline.
        MobiTripActivity.getPropertyHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                HintManager.showHint(dialog.getButton(AlertDialog.BUTTON_POSITIVE), HintManager.SHOW_MOBILE_DOWNLOAD_HINT, HintPopupWindow.HintBalloonType.CENTER, true, context);
            }
        }, 50);
    }

    /**
     * There is no negative action. On mobile, the download runs only when mobile access is not
     * stopped, the allowed size is unlimited (-1) and the device is not roaming. On Wi-Fi it
     * always runs; otherwise nothing happens.
     */
    public void canAdvertBeDownload(Action positiveAction) {
        if (isMobile() && !isWiFi()) {
            if (!mobiTripContext.isStopAnyMobileAccess() && mobiTripContext.getAllowedMobileSize() == -1l && !isRoaming()) {
                positiveAction.doIt();
            }
        } else if (isWiFi()) {
            positiveAction.doIt();
        }
    }

    /**
     * The mobile branch applies only when Wi-Fi is not connected. Roaming always asks, even if
     * online maps are allowed. Without roaming, an allowed online map runs the positive action
     * directly, and anything else asks. With no network, only a hint is shown, and neither action
     * runs.
     */
    public void canBeOnlineMap(final Action positiveAction, final Action negativeAction, final Context context) {
        if (isMobile() && !isWiFi()) {
            if (mobiTripContext.isStopAnyMobileAccess()) {
                if (negativeAction != null) {
                    negativeAction.doIt();
                }
                UiUtils.showHintMessage(context, R.string.net_mobile_access_deactivated);
            } else {
                String des = context.getString(R.string.net_mobile_mapa_access);
                if (isRoaming()) {
                    showDecisionDialog(positiveAction, negativeAction, R.drawable.warning, context.getString(R.string.net_mobile_remoing_data_access), context, des);
                } else if (!isRoaming() && mobiTripContext.isAllowedOnlineMap()) {
                    positiveAction.doIt();
                } else {
                    showDecisionDialog(positiveAction, negativeAction, R.drawable.mobilenetwork, context.getString(R.string.net_mobile_data_access), context, des);
                }
            }
        } else if (isWiFi()) {
            if (positiveAction != null) {
                positiveAction.doIt();
            }
        } else {
            UiUtils.showHintMessage(context, R.string.net_no_access);
        }
    }

    /**
     * Same decision order as canBeOnlineMap, but the permission consulted is the navigation
     * program setting, and the dialog text describes opening navigation.
     */
    public void canOpenNavNetwork(final Action positiveAction, final Action negativeAction, final Context context) {
        if (isMobile() && !isWiFi()) {
            if (mobiTripContext.isStopAnyMobileAccess()) {
                if (negativeAction != null) {
                    negativeAction.doIt();
                }
                UiUtils.showHintMessage(context, R.string.net_mobile_access_deactivated);
            } else {
                String des = context.getString(R.string.net_open_navigation);
                if (isRoaming()) {
                    showDecisionDialog(positiveAction, negativeAction, R.drawable.warning, context.getString(R.string.net_mobile_remoing_data_access), context, des);
                } else if (!(isRoaming()) && mobiTripContext.isAllowedNavigationProgram()) {
                     positiveAction.doIt();
                } else {
                    showDecisionDialog(positiveAction, negativeAction, R.drawable.mobilenetwork, context.getString(R.string.net_mobile_data_access), context, des);
                }
            }
        } else if (isWiFi()) {
            positiveAction.doIt();
        } else {
            UiUtils.showHintMessage(context, R.string.net_no_access);
        }
    }

    public boolean canSentError() {
        // True on Wi-Fi, or on non-roaming mobile data when either mobile upgrades are allowed or
        // mobile access is not stopped.
        return isWiFi() || (!isRoaming() && isMobile() && (mobiTripContext.isAllowMobileUpgrade() || !mobiTripContext.isStopAnyMobileAccess()));
    }

    public void canCheckUpgrade(Action positiveAction, Action negativeAction, final Context context) {
        // Upgrades need a connection and the upgrade setting. Mobile data additionally needs the
        // mobile-upgrade setting; every other case runs the negative action.
        if (isConnected() && mobiTripContext.isAllowUpgrade()) {
            if (isWiFi()) {
                if (positiveAction != null) {
                    positiveAction.doIt();
                }
            } else if (isMobile() && mobiTripContext.isAllowMobileUpgrade()) {
                if (positiveAction != null) {
                    positiveAction.doIt();
                }
            } else {
                if (negativeAction != null) {
                    negativeAction.doIt();
                }
            }
        } else {
            if (negativeAction != null) {
                negativeAction.doIt();
            }
        }
    }

    /**
     * Defaults showDecisionDialog to true, so the user may be asked.
     */
    public void canBeDownloaded(Long size, Action positiveAction, final Action negativeAction, final Context context) {
        canBeDownloaded(size, positiveAction, negativeAction, true, context);
    }

    public void canBeDownloaded(Long size, final Action positiveAction, final Action negativeAction, boolean showDecisionDialog, final Context context) {
        if (size != null) {
            long freeBytes = AppUtils.getAvailableFreeBytes();
            // Free space must be at least 2.5 times the download; -1 free bytes is treated as
            // unknown and never blocks. For example, a 10 MB download needs 25 MB free. A null
            // size skips this check.
            boolean notEnoughSpace = (freeBytes != -1 && freeBytes < 2.5*size);
            if (notEnoughSpace) {
                MTLog.e(AppUtils.getTag(this), "Lack of space. Free:" + AppUtils.getAvailableFreeBytes() + " to deonload 2.5 * " + AppUtils.getSizeStringFromBytes((long) (2.5 * size)));
                UiUtils.showWarning(context.getString(R.string.lack_of_space_error_title), context.getString(R.string.lack_of_space_error) + ": " + AppUtils.getSizeStringFromBytes((long) (2.5 * size)), context);
                if (negativeAction != null) {
                    negativeAction.doIt();
                }
                return;
            }
        }

        if (!isConnected()) {
            // The hint is shown only in interactive mode, but the negative action runs either way.
            if (showDecisionDialog) {
                UiUtils.showHintMessage(context, R.string.net_no_access);
            }
            if (negativeAction != null) {
                negativeAction.doIt();
            }
        } else if (isWiFi()) {
            if (positiveAction != null) {
                positiveAction.doIt();
            }
        } else if (mobiTripContext.isStopAnyMobileAccess()) {
            if (negativeAction != null) {
                negativeAction.doIt();
            }
            UiUtils.showHintMessage(context, R.string.net_mobile_access_deactivated);
        } else {
            if (size == null) {
                // A null size becomes SMALL's 0 bytes, so it passes any limit above zero.
                size = DownloadSize.SMALL.getSize();
            }
            // A strict comparison: the allowed mobile size must exceed the download size. A -1
            // limit means unlimited and always passes.
            if (mobiTripContext.getAllowedMobileSize() == -1l || mobiTripContext.getAllowedMobileSize() > size) {
                if (positiveAction != null) {
                    positiveAction.doIt();
                }
            } else {
                // The description comes from the size band. For example, with a 1 MB limit a 2 MB
                // download is not within the limit; 2 MB exceeds MEDIUM's 100 KB but not BIG's 5
                // MB, so MEDIUM's text is used, followed by the byte count.
                String des = context.getString(DownloadSize.getBySize(size).getDesResId());
                if (size > 0) {
                    des += "\n" + context.getString(R.string.net_size_to_download) + AppUtils.getSizeStringFromBytes(size);
                }
                if (showDecisionDialog) {
                    // If the connection is neither plain mobile nor roaming mobile, neither dialog
                    // is shown and no action runs.
                    if (isMobile() && !isRoaming()) {
                        showDecisionDialog(positiveAction, negativeAction, R.drawable.mobilenetwork, context.getString(R.string.net_mobile_data_access), context, des);
                    } else if (isMobile() && isRoaming()) {
                        showDecisionDialog(positiveAction, negativeAction, R.drawable.warning, context.getString(R.string.net_mobile_remoing_data_access), context, des);
                    }
                } else if (negativeAction != null) {
                    negativeAction.doIt();
                }
            }
        }

    }

    /**
     * Size bands in descending order of their byte thresholds. Each carries the string resource
     * used to ask about downloads of that size.
     */
    public enum DownloadSize {
        HUGE(20 * 1024 * 1024, R.string.net_mobile_huge_data_access_question), BIG(5 * 1024 * 1024, R.string.net_mobile_big_data_access_question), MEDIUM(100 * 1024, R.string.net_mobile_medium_data_access_question), SMALL(
                0, R.string.net_mobile_small_data_access_question);

        private long size;
        private int desResId;

        DownloadSize(long size, int desResId) {
            this.size = size;
            this.desResId = desResId;
        }

        /**
         * Scans the bands in declaration order, largest first, and returns the first one whose
         * threshold the size strictly exceeds. For example, 6 MB gives BIG; exactly 100 KB gives
         * SMALL; 0 or a negative size matches nothing and falls back to SMALL.
         */
        public static DownloadSize getBySize(long size) {
            DownloadSize ret = SMALL;
            for (DownloadSize type : values()) {
                if (size > type.size) {
                    ret = type;
                    break;
                }
            }
            return ret;
        }

        public long getSize() {
            return size;
        }

        public int getDesResId() {
            return desResId;
        }
    }

}
