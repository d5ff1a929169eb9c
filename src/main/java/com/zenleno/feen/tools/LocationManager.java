package com.zenleno.feen.tools;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Gets one location fix from the enabled providers (GPS and network). The first fix ends the
 * request and is handed on; with no enabled provider, or no fix within TIMEOUT_MS, the best last
 * known fix (or null) is handed on instead. The listener is called at most once, on the main
 * thread, and never after stop().
 */
public class LocationManager {
    private static final String TAG = "LocationManager";
    /**
     * How long to wait for a fresh fix before falling back to the last known one.
     */
    public static final long TIMEOUT_MS = 30 * 1000;

    private final Context context;
    private final android.location.LocationManager androidLocationManager;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private LocationListener listener;
    private boolean done = true;

    public interface LocationListener {
        void gotLocation(Location location);
    }

    private final android.location.LocationListener updatesListener = new android.location.LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            if (location != null)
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

    /**
     * No enabled provider, or no fix in time: the last known fix (or null) is handed on.
     */
    private final Runnable useLastKnown = new Runnable() {
        @Override
        public void run() {
            finish(getLastKnownLocation());
        }
    };

    public LocationManager(Context context) {
        this.context = context;
        this.androidLocationManager = (android.location.LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * Starts a request for one fix; a request still running from an earlier call is ended first.
     */
    public void getLocation(LocationListener locationListener) {
        stop();
        listener = locationListener;
        done = false;

        int requested = 0;
        for (String provider : new String[]{android.location.LocationManager.GPS_PROVIDER, android.location.LocationManager.NETWORK_PROVIDER}) {
            try {
                if (androidLocationManager != null && androidLocationManager.isProviderEnabled(provider)) {
                    androidLocationManager.requestLocationUpdates(provider, 0, 0, updatesListener, Looper.getMainLooper());
                    requested++;
                }
            } catch (SecurityException | IllegalArgumentException e) {
                Log.e(TAG, provider + ": " + e);
            }
        }

        if (requested == 0) {
            Log.e(TAG, "no location provider enabled");
            handler.post(useLastKnown);
        } else {
            handler.postDelayed(useLastKnown, TIMEOUT_MS);
        }
    }

    /**
     * Ends the request: no fix is handed on after this.
     */
    public void stop() {
        done = true;
        listener = null;
        removeRequests();
    }

    private void removeRequests() {
        handler.removeCallbacks(useLastKnown);
        try {
            if (androidLocationManager != null)
                androidLocationManager.removeUpdates(updatesListener);
        } catch (RuntimeException e) {
            Log.e(TAG, "removeUpdates: " + e);
        }
    }

    private void finish(Location location) {
        if (done)
            return;
        done = true;
        LocationListener locationListener = listener;
        listener = null;
        removeRequests();
        Log.e(TAG, "location: " + location);
        if (locationListener != null)
            locationListener.gotLocation(location);
    }

    /**
     * The most recent last known fix of all providers (the more accurate one when equally recent),
     * or null.
     */
    private Location getLastKnownLocation() {
        Location best = null;
        if (androidLocationManager == null)
            return null;
        List<String> providers;
        try {
            providers = androidLocationManager.getAllProviders();
        } catch (RuntimeException e) {
            providers = new ArrayList<>();
        }
        for (String provider : providers) {
            try {
                Location location = androidLocationManager.getLastKnownLocation(provider);
                if (location == null)
                    continue;
                if (best == null || location.getTime() > best.getTime()
                        || (location.getTime() == best.getTime() && location.hasAccuracy()
                        && (!best.hasAccuracy() || location.getAccuracy() < best.getAccuracy())))
                    best = location;
            } catch (SecurityException | IllegalArgumentException e) {
                Log.e(TAG, provider + ": " + e);
            }
        }
        return best;
    }

    /**
     * Opens the point in Google Maps (any map app taking a geo: link), else in the browser.
     */
    public static void showOnGoogleMaps(Context context, double lat, double lon) {
        String point = lat + "," + lon;
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("geo:" + point + "?q=" + point));
        if (!(context instanceof Activity))
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            ServiceManager.openBrowser(context, "http://maps.google.com/maps?q=" + point);
        }
    }
}
