/*
 * Answers connectivity questions through the system ConnectivityManager. Each query returns false
 * when the service or the network info it needs is missing. getConnectionType combines the queries
 * into one enum.
 */
package com.valralor.mobitrip.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetStatus {
    private ConnectivityManager connectManager;

    public NetStatus(Context context) {
        connectManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    public boolean isConnected() {
        boolean connected = false;
        if (connectManager != null) {
            // Checks the active network, whatever its type; isMobile and isWiFi instead query
            // their network type directly, even when it is not the active one.
            NetworkInfo networkInfo = connectManager.getActiveNetworkInfo();
            if (networkInfo != null && networkInfo.isConnected()) {
                connected = true;
            }
        }
        return connected;
    }

    public boolean isMobile() {
        boolean connected = false;
        if (connectManager != null) {
            NetworkInfo networkInfo = connectManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            if (networkInfo != null) {
                NetworkInfo.State state = networkInfo.getState();
                if (state != null) {
                    if (state != null && state == NetworkInfo.State.CONNECTED) {
                        connected = true;
                    }
                }
            }
        }
        return connected;
    }

    /**
     * Reads the roaming flag of the active network, so it is false when disconnected.
     */
    public boolean isRoaming() {
        boolean connected = false;
        if (connectManager != null) {
            NetworkInfo networkInfo = connectManager.getActiveNetworkInfo();
            if (networkInfo != null && networkInfo.isRoaming()) {
                connected = true;
            }
        }
        return connected;
    }

    public boolean isWiFi() {
        boolean connected = false;
        if (connectManager != null) {
            NetworkInfo info = connectManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            if (info != null) {
                NetworkInfo.State state = info.getState();
                if (state != null && state == NetworkInfo.State.CONNECTED) {
                    connected = true;
                }
            }
        }
        return connected;
    }

    public ConnectionType getConnectionType() {
        // The checks run in order: disconnected, then Wi-Fi, then roaming, then plain mobile. A
        // connected, non-roaming network that is not Wi-Fi counts as MOBILE.
        return isConnected() ? (isWiFi() ? ConnectionType.WIFI : (isRoaming() ? ConnectionType.MOBILE_ROMING : ConnectionType.MOBILE)) : ConnectionType.DISCONNECT;
    }

    public enum ConnectionType {WIFI, MOBILE, MOBILE_ROMING, DISCONNECT}

}
