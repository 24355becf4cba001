/*
 * Checks that AboutActivity shows the name extra as its title, loads the url extra in its WebView,
 * keeps further links inside that WebView, and finishes on the back button.
 */
package com.velvifen.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;

import com.velvifen.android.AppTest;
import com.velvifen.android.R;

import org.junit.Test;
import org.robolectric.Robolectric;

public class AboutActivityTest extends AppTest {

    /** Loads the given url under its name inside the app; back closes. */
    @Test
    public void loadsUrlUnderNameAndBackCloses() {
        AboutActivity about = open("http://m.tripapp.example/a/101", "东京");
        assertEquals("东京", ((TextView) about.findViewById(R.id.tv_title)).getText().toString());
        WebView web = (WebView) about.findViewById(R.id.webview);
        assertEquals("http://m.tripapp.example/a/101", shadowOf(web).getLastLoadedUrl());
        // A false return from shouldOverrideUrlLoading lets the WebView load the link itself
        // instead of passing it to another app.
        assertFalse(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://m.tripapp.example/m/2"));
        assertFalse(about.isFinishing());
        about.findViewById(R.id.btn_back).performClick();
        assertTrue(about.isFinishing());
    }

    private AboutActivity open(String url, String name) {
        // The activity reads its page from the "url" extra and its title from "name".
        return Robolectric.buildActivity(AboutActivity.class,
                new Intent(context, AboutActivity.class).putExtra("url", url).putExtra("name", name)).setup().get();
    }
}
