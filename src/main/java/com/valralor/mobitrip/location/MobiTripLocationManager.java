/*
 * Tracks the device's GPS fix and publishes its location, fix quality and heading to a shared
 * MobiTripContext. The inner listener turns satellite-status events into a LocationStatus and
 * keeps the newest Location in statusPair. Separately, a runnable started by
 * startProviderStateTracking runs every 100 ms on the activity's property handler. Each run checks
 * the GPS provider and the user setting, derives the azimuth, zeroes the speed of a fix that stays
 * on one point, and pushes the result to the context. The listener is registered by startTracking
 * and re-registered by onPropertyUpdate when frequency or distance change, and the listener and
 * the polling loop are stopped separately.
 */
package com.valralor.mobitrip.location;

import android.content.Context;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Pair;

import com.nutiteq.components.WgsPoint;
import com.valralor.mobitrip.MTLog;
import com.valralor.mobitrip.MobiTripActivity;
import com.valralor.mobitrip.R;
import com.valralor.mobitrip.maps.MapUtils;
import com.valralor.mobitrip.preferences.ConfigurationListener;
import com.valralor.mobitrip.preferences.MobiTripContext;
import com.valralor.mobitrip.ui.UiUtils;
import com.valralor.mobitrip.utils.AppUtils;
import com.valralor.mobitrip.utils.Objects;

public class MobiTripLocationManager implements ConfigurationListener {

    /**
     * Receives both GPS status events and location updates, writing into the outer statusPair and
     * lastActiveFixTime that the polling runnable reads.
     */
    private class MyGpsListener implements GpsStatus.Listener, LocationListener {

        /**
         * Blink detection: three STOPPED events each less than 12000 ms after the previous one
         * count as the GPS repeatedly switching off.
         */
        private long lastInactiveStateChange = 0;
        private int blinkingNumber = 0;
        private int minTimeToDetectGPSBlinking = 12000;
        private int minNumberToDetectGPSBlinking = 3;

        /**
         * Set on STARTED and cleared by the first STOPPED after it, so only one STOPPED per start
         * cycle is counted.
         */
        private boolean stopped = true;

        @Override
        public void onGpsStatusChanged(int param) {
            switch (param) {
            case GpsStatus.GPS_EVENT_STARTED:
                stopped = true;
                break;

            case GpsStatus.GPS_EVENT_STOPPED:
                long t1 = System.currentTimeMillis();
                if (stopped) {
                    stopped = false;
                    // Example: stops at 100 s, 105 s, 110 s and 115 s give counts reset, 1, 2, 3,
                    // and the third triggers the frequency change; a 12 s or longer gap resets the
                    // count.
                    if (t1 - lastInactiveStateChange < minTimeToDetectGPSBlinking) {
                        blinkingNumber++;
                        // Resetting after the change means three more quick stops are needed
                        // before it fires again.
                        if (blinkingNumber >= minNumberToDetectGPSBlinking) {
                            // GPS blinking detected
                            mobiTripContext.setGpsFrequency(800);
                            blinkingNumber = 0;
                        }

                    } else {
                        blinkingNumber = 0;
                    }
                    lastInactiveStateChange = t1;
                }
                break;
            case GpsStatus.GPS_EVENT_FIRST_FIX:
                break;
            case GpsStatus.GPS_EVENT_SATELLITE_STATUS:

                // Get GPS status.
                status = locationManager.getGpsStatus(status);

                // Count satellites used in fix, up to the good level
                int i = 0;
                // Counting stops at NUMBER_OF_SATTELITES_FOR_GOOD_GPS_LEVEL because only 0, 1 to
                // 3, or 4 or more matter below.
                for (GpsSatellite gpsSat : status.getSatellites()) {
                    if (gpsSat.usedInFix()) {
                        i++;
                    }
                    if (i >= NUMBER_OF_SATTELITES_FOR_GOOD_GPS_LEVEL) {
                        break;
                    }
                }

                if (i == 0) {
                    statusPair.setLocationStatus(LocationStatus.NO_SIGNAL);
                } else if (i < NUMBER_OF_SATTELITES_FOR_GOOD_GPS_LEVEL) {
                    statusPair.setLocationStatus(LocationStatus.SEARCHING);
                    // Any satellite in the fix refreshes this time, which keeps the last bearing
                    // alive for KEEP_DIRECTION_FOR in the polling runnable.
                    lastActiveFixTime = System.currentTimeMillis();
                } else {
                    statusPair.setLocationStatus(LocationStatus.ACTIVE);
                    lastActiveFixTime = System.currentTimeMillis();
                }

                // Each satellite update also refreshes the location from the provider's last known
                // fix, so it can change without onLocationChanged.
                statusPair.setLocation(locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER));

                break;
            default:
                break;
            }
        }

        @Override
        public void onLocationChanged(Location location) {
            statusPair.setLocation(location);
        }

        @Override
        public void onProviderDisabled(String provider) {
            // We're not interested.
        }

        @Override
        public void onProviderEnabled(String provider) {
            // We're not interested.
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
            MTLog.d(AppUtils.getTag(this), provider + " " + status + " " + extras);
        }

    }

    private final MobiTripContext mobiTripContext;

    /**
     * Satellites used in fix needed for ACTIVE; fewer than this but more than zero gives
     * SEARCHING.
     */
    private static final int NUMBER_OF_SATTELITES_FOR_GOOD_GPS_LEVEL = 4;

    /**
     * Milliseconds after the last satellite-in-fix during which a NO_SIGNAL or NO_SERVICE status
     * still reports the location's bearing.
     */
    private static final int KEEP_DIRECTION_FOR = 6 * 1000;

    /**
     * Milliseconds a fix may stay on the same WGS point before its speed is forced to 0.
     */
    private static final int TIME_TO_0_SPEED = 3 * 1000;

    private final MyGpsListener myGpsListener = new MyGpsListener();
    /**
     * Reused by getGpsStatus so each satellite event fills the same object.
     */
    private volatile GpsStatus status;

    private Context context;

    private Runnable monitoringThread;
    private volatile boolean providerStatusTrackingStarted = false;
    private volatile boolean locationTrackingStarted = false;

    private final LocationStatusPair statusPair = new LocationStatusPair();
    private long lastActiveFixTime = 0;

    /**
     * Time when the current WGS point was first seen, paired with that point.
     */
    private Pair<Long, WgsPoint> timeInThisLocation;

    /**
     * Static, so each constructor call replaces the manager used by every instance.
     */
    private static LocationManager locationManager;

    public MobiTripLocationManager(MobiTripContext mobiTripContext, Context context) {
        this.context = context;
        this.mobiTripContext = mobiTripContext;
        MobiTripLocationManager.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

        if (locationManager != null) {
            MTLog.i(AppUtils.getTag(MobiTripLocationManager.class), "There location service found");
        } else {
            MTLog.e(AppUtils.getTag(MobiTripLocationManager.class), "There is no location service");
        }
    }

    @Override
    public void onPropertyUpdate(int property) {
        // Only distance and frequency changes matter, and only while GPS is active; removing first
        // avoids a second registration of the same listener.
        if (MobiTripContext.GPS_DISTANCE.equals(property) || MobiTripContext.GPS_FREQUENCY.equals(property)) {
            if (mobiTripContext.isActiveGps()) {
                try {
                    locationManager.removeUpdates(myGpsListener);
                    locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, mobiTripContext.getGpsFrequency(),
                            mobiTripContext.getGpsDistanceSensity(), myGpsListener);
                } catch (Exception e) {
                    UiUtils.showErrorMessage(R.string.no_gps_registration, context);
                    MTLog.e(AppUtils.getTag(this), "Cannot register on GPS", e);
                }
            }
        }
    }

    public void stopTracking() {
        locationTrackingStarted = false;
        if (locationManager != null) {
            locationManager.removeGpsStatusListener(myGpsListener);
            locationManager.removeUpdates(myGpsListener);
        }

        MobiTripActivity.getPropertyHandler().removeCallbacks(monitoringThread);
    }

    public void stopProviderStateTracking() {
        // The polling runnable sees this on its next run and stops reposting itself.
        providerStatusTrackingStarted = false;
    }

    public void startProviderStateTracking() {

        providerStatusTrackingStarted = true;

        Runnable enableTrackingTest = new Runnable() {

            @Override
            public void run() {

                // Checked on each run, so clearing the flag ends the loop within about 100 ms.
                if (providerStatusTrackingStarted) {
                    mobiTripContext.setGpsServiceProviderActivated(isGpsProviderEnabled());

                    // Provider off or GPS disabled in the app forces NO_SERVICE regardless of
                    // satellite events.
                    boolean active = isGpsProviderEnabled() && mobiTripContext.isActiveGps();

                    if (!active) {
                        statusPair.setLocation(locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER));
                        statusPair.setLocationStatus(LocationStatus.NO_SERVICE);
                    } else if (active && statusPair.getLocationStatus() == LocationStatus.NO_SERVICE) {
                        // When service returns, status drops to NO_SIGNAL until the next satellite
                        // event sets it from the fix count.
                        statusPair.setLocation(locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER));
                        statusPair.setLocationStatus(LocationStatus.NO_SIGNAL);
                    }

                    // Direction decisions use a LocationStatusPair built from statusPair rather
                    // than statusPair itself.
                    LocationStatusPair vsp = new LocationStatusPair(statusPair);

                    if (vsp.getLocation() != null) {
                        // Example: NO_SIGNAL with the last satellite seen 7 s ago exceeds 6 s, so
                        // the azimuth becomes 0; after only 4 s the bearing is still used.
                        if ((vsp.getLocationStatus() == LocationStatus.NO_SIGNAL || vsp.getLocationStatus() == LocationStatus.NO_SERVICE)
                                && (System.currentTimeMillis() - lastActiveFixTime > KEEP_DIRECTION_FOR)) {
                            // The action fires only on the change to 0, not on every 100 ms run.
                            if (mobiTripContext.getGpsAzimuth() == null || mobiTripContext.getGpsAzimuth() != 0) {
                                mobiTripContext.setGpsAzimuth(0.0f);
                                mobiTripContext.fireAction(MobiTripContext.NO_GPS_DIRECTION);
                            }
                        } else {
                            mobiTripContext.setGpsAzimuth(vsp.getLocation().getBearing());
                        }

                    } else {
                        // No location at all zeroes the azimuth without firing NO_GPS_DIRECTION.
                        mobiTripContext.setGpsAzimuth(0.0f);
                    }

                    // A new point restarts the timer; only an unchanged point lets it run out.
                    if (timeInThisLocation == null || !Objects.eq(timeInThisLocation.second, MapUtils.locationToWgsPoint(statusPair.getLocation()))) {
                        timeInThisLocation = new Pair<>(System.currentTimeMillis(), MapUtils.locationToWgsPoint(statusPair.getLocation()));
                    } else {
                        // Example: a point first seen at 0 s with speed 2.5 is still the same
                        // point at 3.1 s, so its speed is set to 0 on the stored Location.
                        if (statusPair != null && statusPair.getLocation() != null && statusPair.getLocation().getSpeed() != 0
                                && System.currentTimeMillis() - timeInThisLocation.first > TIME_TO_0_SPEED) {
                            statusPair.getLocation().setSpeed(0);
                        }
                    }

                    mobiTripContext.setLocation(statusPair.getLocation(), statusPair.getLocationStatus());

                    // Reposting itself makes this a 100 ms loop on the property handler.
                    MobiTripActivity.getPropertyHandler().postDelayed(this, 100);
                }
            }
        };

        MobiTripActivity.getPropertyHandler().postDelayed(enableTrackingTest, 0);

    }

    public void startTracking() {

        // The flag stops a second call from adding the listener twice; it stays set even when
        // registration throws, so a retry needs stopTracking first.
        if (!locationTrackingStarted) {
            if (locationManager != null) {

                mobiTripContext.setGpsServiceProviderActivated(isGpsProviderEnabled());
                locationTrackingStarted = true;

                // Seeds the reused status object before any satellite event arrives.
                status = locationManager.getGpsStatus(null);
                statusPair.setLocation(locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER));
                // Publishes an initial location and status at once instead of waiting for the
                // first GPS event.
                statusPair.setLocationStatus(locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) ? LocationStatus.NO_SIGNAL
                        : LocationStatus.NO_SERVICE);
                mobiTripContext.setLocation(statusPair.getLocation(), statusPair.getLocationStatus());

                try {
                    locationManager.addGpsStatusListener(myGpsListener);
                    locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, mobiTripContext.getGpsFrequency(),
                            mobiTripContext.getGpsDistanceSensity(), myGpsListener);

                } catch (Exception e) {
                    UiUtils.showErrorMessage(R.string.no_gps_registration, context);
                    MTLog.e(AppUtils.getTag(this), "Cannot register on GPS", e);
                }
            }
        }
    }

    /**
     * Without a location service the provider counts as disabled.
     */
    private boolean isGpsProviderEnabled() {
        if (locationManager == null) {
            return false;
        } else {
            return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        }
    }

}
