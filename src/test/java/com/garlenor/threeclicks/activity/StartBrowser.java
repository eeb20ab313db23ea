/*
 * Builds BrowserActivity through its full setup with the url system property, or example.com when
 * it is not set, and note id 1, then prints the URL its WebView last loaded. Nothing is asserted,
 * so the run passes whenever setup does not throw.
 */
package com.garlenor.threeclicks.activity;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import com.garlenor.threeclicks.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts BrowserActivity under Robolectric as the app does, on the URL given as -Durl=...
 * (see README). Not part of the test suite.
 */
@RunWith(RobolectricTestRunner.class)
public class StartBrowser {

    @Test
    public void start() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BrowserActivity.class)
                .putExtra("url_address", System.getProperty("url", "https://example.com/"))
                .putExtra("note_id", 1L);
        BrowserActivity activity = Robolectric.buildActivity(BrowserActivity.class, intent).setup().get();
        WebView webView = activity.findViewById(R.id.browser_web_view);
        System.out.println("BrowserActivity loaded: " + shadowOf(webView).getLastLoadedUrl());
    }
}
