/*
 * Shows a long-duration toast centred on screen, either from a string resource id or from literal
 * text; both overloads build, centre and show the toast the same way.
 */
package com.velvifen.android.utils;

import android.content.Context;
import android.view.Gravity;
import android.widget.Toast;

/**
 * App Message
 */
public class AppMsg {
	public static void showMsg(Context context, int resource) {
		Toast toast = Toast.makeText(context, resource, Toast.LENGTH_LONG);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
	}

    public static void showMsg(Context context, String msg) {
        Toast toast = Toast.makeText(context, msg, Toast.LENGTH_LONG);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }
}
