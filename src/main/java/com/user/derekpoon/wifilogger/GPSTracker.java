package com.user.derekpoon.wifilogger;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

/**
 * Reads the device location from the system's LocationManager, GPS first, else the network
 * provider. It asks for no permission itself: without one, or without a fix, getLocation gives
 * null.
 */
class GPSTracker implements LocationListener {

    /**
     * Order matters: a GPS fix is preferred, and the network provider's fix is used only when GPS
     * is disabled or has none.
     */
    private static final String[] PROVIDERS = {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER};
    private static final long MIN_TIME_BETWEEN_UPDATES = 1000;
    private static final float MIN_DISTANCE_BETWEEN_UPDATES = 0;

    private final LocationManager mLocationManager;
    private Location mLocation;
    private boolean mListening;

    GPSTracker(Context context) {
        mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * Listens for updates from the first call on, until stopUsingGPS.
     * @return the latest fix of the first enabled provider that has one, or null
     */
    Location getLocation() {
        try {
            Location location = null;
            for (String provider : PROVIDERS) {
                if (!mLocationManager.isProviderEnabled(provider))
                    continue;
                // Registers only while not listening, so repeated calls add no listeners.
                // stopUsingGPS clears the flag, so the next call registers again.
                if (!mListening)
                    mLocationManager.requestLocationUpdates(provider,
                            MIN_TIME_BETWEEN_UPDATES, MIN_DISTANCE_BETWEEN_UPDATES, this);
                // Keeps the first non-null last-known fix, so a later provider never replaces the
                // GPS one.
                if (location == null)
                    location = mLocationManager.getLastKnownLocation(provider);
            }
            mListening = true;
            // Overwrites any fix from onLocationChanged. It is null when no enabled provider has a
            // last-known fix.
            mLocation = location;
        } catch (SecurityException e) {
            // Thrown when the app lacks location permission.
            mLocation = null;
        }
        return mLocation;
    }

    /**
     * These three getters throw NullPointerException if the last getLocation gave null. Call them
     * only after a non-null result.
     */
    double getLongitude() {
        return mLocation.getLongitude();
    }

    double getLatitude() {
        return mLocation.getLatitude();
    }

    double getAltitude() {
        return mLocation.getAltitude();
    }

    void stopUsingGPS() {
        mLocationManager.removeUpdates(this);
        mListening = false;
    }

    @Override
    public void onLocationChanged(Location location) {
        // This fix stays until the next getLocation replaces it.
        mLocation = location;
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) { }

    @Override
    public void onProviderEnabled(String provider) { }

    @Override
    public void onProviderDisabled(String provider) { }
}
