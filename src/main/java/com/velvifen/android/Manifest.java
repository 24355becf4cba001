/*
 * Holds the app's custom permission name as a compile-time string constant.
 */
package com.velvifen.android;

public final class Manifest {

    public static final class permission {
        public static final String JPUSH_MESSAGE = "com.velvifen.android.permission.JPUSH_MESSAGE";
    }
}
