package com.amap.api.location;

import android.location.Location;

/**
 * Stand-in for the AMap location SDK: a fix copied from an Android Location,
 * with an error code of 0 (no error).
 */
public class AMapLocation extends Location {

    public AMapLocation(Location location) {
        super(location);
    }

    public Status getAMapException() {
        return new Status();
    }

    /** Result of the fix; 0 means it is valid. */
    public static class Status {

        public int getErrorCode() {
            // Always 0 here; AMap reports failures through nonzero codes.
            return 0;
        }
    }
}
