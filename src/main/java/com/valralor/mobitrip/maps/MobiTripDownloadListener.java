package com.valralor.mobitrip.maps;

/**
 * Listens to download events.
 */
public interface MobiTripDownloadListener {
    /**
     * Makes UI responsive to network loading
     */
    void setNetworkLoading(boolean networkLoading);
}
