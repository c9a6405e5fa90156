/*
 * Requests updates from each enabled provider, GPS and network, on the main looper and arms a
 * timeout. Whichever comes first, a fix or the timeout, goes through finish. finish delivers once,
 * cancels the other path and stops the updates. done is never reset, so an instance delivers at
 * most one result. getLocation must run before any callback, because finish uses the manager and
 * the result it stores.
 */
package com.lorrelin.gps;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

/**
 * Gets one location fix from the GPS or the network provider. The first fix that arrives is
 * passed on; when none comes within 20 seconds, the newest last known location (or null) is.
 */
public class MyLocation {
    /**
     * Twenty seconds, in milliseconds.
     */
    private static final long TIMEOUT = 20000;

    public interface LocationResult {
        void gotLocation(Location location);
    }

    private LocationManager locationManager;
    private LocationResult locationResult;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Set by the first delivery, so a later fix, a second provider or the timeout is ignored.
     */
    private boolean done;

    private final LocationListener listener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            finish(location);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    private final Runnable timeout = new Runnable() {
        @Override
        public void run() {
            finish(lastKnownLocation());
        }
    };

    /**
     * Starts listening. Returns false when no provider is enabled or location access is not
     * allowed; then no result will come.
     */
    public boolean getLocation(Context context, LocationResult result) {
        locationResult = result;
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (locationManager == null) {
            return false;
        }
        boolean gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean networkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        if (!gpsEnabled && !networkEnabled) {
            return false;
        }
        try {
            if (gpsEnabled) {
                // A minimum time and distance of 0 report every fix. Listener and timeout both run
                // on the main looper, so done is only touched from one thread.
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, listener, Looper.getMainLooper());
            }
            if (networkEnabled) {
                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, listener, Looper.getMainLooper());
            }
        } catch (SecurityException e) {
            // Drops a GPS request already made when the network request is refused.
            locationManager.removeUpdates(listener);
            return false;
        }
        // The timeout is armed only after every request succeeded.
        handler.postDelayed(timeout, TIMEOUT);
        return true;
    }

    private Location lastKnownLocation() {
        Location best = null;
        try {
            for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
                Location location = locationManager.getLastKnownLocation(provider);
                // The newest fix by time wins; a GPS fix at time 1000 and a network fix at 2000
                // give the network one.
                if (location != null && (best == null || location.getTime() > best.getTime())) {
                    best = location;
                }
            }
        } catch (SecurityException e) {
            // Then the timeout delivers null.
            return null;
        }
        return best;
    }

    private void finish(Location location) {
        if (done) {
            return;
        }
        done = true;
        // Cancels the pending timeout when a real fix arrived first.
        handler.removeCallbacks(timeout);
        locationManager.removeUpdates(listener);
        locationResult.gotLocation(location);
    }
}
