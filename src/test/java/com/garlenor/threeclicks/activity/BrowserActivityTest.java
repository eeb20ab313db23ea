package com.garlenor.threeclicks.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import androidx.appcompat.app.ActionBar;

import com.garlenor.threeclicks.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class BrowserActivityTest {

    private static final String START_URL = "https://example.com/start";

    private ActivityController<BrowserActivity> controller;

    private BrowserActivity start() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BrowserActivity.class)
                .putExtra("url_address", START_URL)
                .putExtra("note_id", 7L);
        controller = Robolectric.buildActivity(BrowserActivity.class, intent).setup();
        return controller.get();
    }

    private static ShadowWebView web(BrowserActivity activity) {
        return shadowOf((WebView) activity.findViewById(R.id.browser_web_view));
    }

    @Test
    public void opensThePageWithUpArrowAndTitle() {
        BrowserActivity activity = start();
        WebView webView = activity.findViewById(R.id.browser_web_view);
        assertEquals(START_URL, shadowOf(webView).getLastLoadedUrl());
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertTrue(webView.getSettings().getDomStorageEnabled());
        assertTrue(webView.getSettings().getBuiltInZoomControls());
        ActionBar actionBar = activity.getSupportActionBar();
        assertTrue((actionBar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);

        shadowOf(webView).getWebChromeClient().onReceivedTitle(webView, webView.getTitle());
        assertEquals(webView.getTitle(), actionBar.getTitle());
    }
}
