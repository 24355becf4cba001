/*
 * Covers two Tools helpers under Robolectric. getUrl pulls one http or https link out of free
 * text, and checkNetWork reports the active network and toasts when it is unavailable.
 */
package com.velvifen.android.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ToolsTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /** The link inside a message text is found whole; a text without one gives none. */
    @Test
    public void linkFoundInMessageText() {
        // The link ends at the space that follows it, and its path and query stay whole.
        assertEquals("http://tickets.example/kyoto?day=2&id=3",
                Tools.getUrl("金阁寺门票在这里买：http://tickets.example/kyoto?day=2&id=3 很方便"));
        // There is no space before the link, and the underscore, hyphen and fragment stay in it.
        assertEquals("https://maps.example/tokyo_metro-1#line", Tools.getUrl("地铁图https://maps.example/tokyo_metro-1#line"));
        assertNull(Tools.getUrl("西瓜卡在关西也能用"));
        // A colon without an http or https scheme gives null.
        assertNull(Tools.getUrl("last stop: 岚山"));
    }

    /** With a network no message shows; with one not available, the network error shows. */
    @Test
    public void noNetworkShowsNetworkError() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Robolectric starts with a connected active network, so there is no toast yet.
        assertTrue(Tools.checkNetWork(context));
        assertNull(ShadowToast.getLatestToast());
        // Replaces the active network with a disconnected Wi-Fi one that is not available.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, false, NetworkInfo.State.DISCONNECTED));
        assertFalse(Tools.checkNetWork(context));
        assertEquals("网络不可用，请检查网络设置", ShadowToast.getTextOfLatestToast());
    }
}
