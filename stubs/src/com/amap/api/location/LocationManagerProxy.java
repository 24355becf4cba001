package com.amap.api.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

/**
 * Stand-in for the AMap location SDK: answers a location request with the
 * device's last known location from Android's LocationManager, if any
 * provider has one. Nothing is registered, so there are no later updates.
 */
public class LocationManagerProxy {

    private final LocationManager manager;

    private LocationManagerProxy(Context context) {
        manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public static LocationManagerProxy getInstance(Context context) {
        return new LocationManagerProxy(context);
    }

    /** provider, minTime and minDistance are ignored: the last known fix is handed over at once. */
    public void requestLocationData(String provider, long minTime, float minDistance,
            AMapLocationListener listener) {
        // Takes the first provider's cached fix, however old, and never calls back again, unlike
        // AMap.
        for (String p : manager.getAllProviders()) {
            Location last = manager.getLastKnownLocation(p);
            if (last != null) {
                listener.onLocationChanged(new AMapLocation(last));
                return;
            }
        }
    }

    public void removeUpdates(AMapLocationListener listener) {
    }

    public void destroy() {
    }
}
