/*
 * Listens for connectivity and Wi-Fi broadcasts and keeps the context's online-map flag in step.
 * It turns online maps on when connected and allowed. When the device first switches onto mobile
 * data while the map is online but not allowed, it asks the user through NetStatusChecker and
 * turns the map off if they decline.
 */
package com.valralor.mobitrip.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.valralor.mobitrip.preferences.MobiTripContext;
import com.valralor.mobitrip.utils.Action;

public class NetRecevier extends BroadcastReceiver {
    public static final String CONNECTION_INTENT_FILTER = "android.net.conn.CONNECTIVITY_CHANGE";
    public static final String WIFI_INTENT_FILTER = "android.net.wifi.WIFI_STATE_CHANGED";
    private NetStatusChecker netStatusChecker;
    private MobiTripContext mobiTripContext;
    /**
     * Whether mobile data was connected at the last check, so that only a change onto mobile
     * triggers the prompt.
     */
    private boolean lastMobileState;
    private Context context;

    public NetRecevier(NetStatusChecker netStatusChecker, boolean lastMobileState, MobiTripContext mobiTripContext, Context context) {
        this.netStatusChecker = netStatusChecker;
        this.mobiTripContext = mobiTripContext;
        this.context = context;
        this.lastMobileState = lastMobileState;
    }

    public boolean isLastMobileState() {
        return lastMobileState;
    }

    /**
     * Both action strings share one handler, so either broadcast re-evaluates the whole network
     * state.
     */
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals(CONNECTION_INTENT_FILTER) || intent.getAction().equals(WIFI_INTENT_FILTER)) {
            networkStatusUpdated();
        }
    }

    public void networkStatusUpdated() {
        if (netStatusChecker.isConnected() && mobiTripContext.isAllowedOnlineMap()) {
            mobiTripContext.setOnlineMapActive(true);
        } else if (netStatusChecker.isMobile() && !(lastMobileState) && mobiTripContext.isOnlineMapActive() && !mobiTripContext.isAllowedOnlineMap()) {
            netStatusChecker.canBeOnlineMap(null, new Action() {
                @Override
                public void doIt() {
                    mobiTripContext.setOnlineMapActive(false);
                }
            }, context);
        }
        // This runs on every call, whichever branch ran, so the next call compares against the
        // current state.
        lastMobileState = netStatusChecker.isMobile();
    }
}
