package cn.sharesdk.framework.utils;

import android.content.Context;

/**
 * Stand-in for the ShareSDK share and sign-in service: its dp → px helper.
 */
public class R {

    public static int dipToPx(Context context, int dip) {
        return (int) (dip * context.getResources().getDisplayMetrics().density + 0.5f);
    }
}
