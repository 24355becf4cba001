package com.amap.api.location;

/**
 * Stand-in for the AMap location SDK: receives the fixes handed out by
 * LocationManagerProxy.
 */
public interface AMapLocationListener extends android.location.LocationListener {

    void onLocationChanged(AMapLocation location);
}
