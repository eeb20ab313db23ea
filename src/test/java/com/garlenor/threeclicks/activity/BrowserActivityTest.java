/*
 * Robolectric tests that start BrowserActivity with a start URL and note id 7, then check its
 * WebView setup, how links are routed, how downloads are named, queued and opened, back and Up
 * navigation, the logged events and recreation. Every test calls start() first, because the
 * helpers read the activity it returns and the controller it stores. The helpers stand in for the
 * outside world. addHandler makes an app available to take an intent, download fires the WebView's
 * download listener as a page would, and completeDownload makes DownloadManager report the newest
 * request as finished. All of them act on the one application object, so what a test registers
 * lasts until that test ends.
 */
package com.garlenor.threeclicks.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.DownloadManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.util.Pair;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.ActionBar;

import com.garlenor.threeclicks.R;
import com.livinglifetechway.quickpermissions.annotations.WithPermissions;
import com.rajat.pdfviewer.PdfViewerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BrowserActivityTest {

    private static final String START_URL = "https://example.com/start";
    private static final String PDF = "application/pdf";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set by start() and used by tests that must drive the lifecycle further, with pause or
     * recreate.
     */
    private ActivityController<BrowserActivity> controller;

    /**
     * setup() runs create, start, postCreate, resume and visible, so onResume has already run by
     * the time the activity is returned.
     */
    private BrowserActivity start() {
        Intent intent = new Intent(app, BrowserActivity.class)
                .putExtra("url_address", START_URL)
                .putExtra("note_id", 7L);
        controller = Robolectric.buildActivity(BrowserActivity.class, intent).setup();
        return controller.get();
    }

    private static WebView webView(BrowserActivity activity) {
        return activity.findViewById(R.id.browser_web_view);
    }

    private static ShadowWebView web(BrowserActivity activity) {
        return shadowOf(webView(activity));
    }

    /** Installs an app whose activity accepts the action for the scheme or the MIME type. */
    private void addHandler(String action, String scheme, String type) throws Exception {
        // The class name comes from the action, so each action gets its own activity, and a second
        // call with the same action reuses it through addActivityIfNotPresent.
        ComponentName component = new ComponentName("com.example.other", "com.example.other." + action);
        ShadowPackageManager packageManager = shadowOf(app.getPackageManager());
        packageManager.addActivityIfNotPresent(component);
        IntentFilter filter = new IntentFilter(action);
        // Implicit intents passed to startActivity resolve only to filters with the DEFAULT
        // category, so without it the handler would never be found.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Links are matched by scheme, and downloaded files by MIME type.
        if (scheme != null) {
            filter.addDataScheme(scheme);
        } else {
            filter.addDataType(type);
        }
        packageManager.addIntentFilterForActivity(component, filter);
    }

    private static void download(BrowserActivity activity, String url, String mimeType) {
        // "TestAgent" is the user agent the page reports, content disposition is null and 10 is
        // the content length. The tests expect the user agent to end up as a request header.
        web(activity).getDownloadListener().onDownloadStart(url, "TestAgent", null, mimeType, 10);
    }

    private ShadowDownloadManager downloads() {
        return shadowOf((DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE));
    }

    private ShadowDownloadManager.ShadowRequest lastRequest() {
        // The newest request is the last index, so at least one download must have been queued
        // first.
        return shadowOf(downloads().getRequest(downloads().getRequestCount() - 1));
    }

    private void completeDownload(boolean fileThere) throws Exception {
        ShadowDownloadManager.ShadowRequest request = lastRequest();
        request.setStatus(DownloadManager.STATUS_SUCCESSFUL);
        if (fileThere) {
            File file = new File(request.getDestination().getPath());
            file.getParentFile().mkdirs();
            // Fails if a file of that name already exists, so each download in a test uses a
            // different file name.
            assertTrue(file.createNewFile());
        }
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, request.getId()));
        // Runs the main looper so the activity's completion receiver, and whatever it posts, has
        // run before the asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void opensThePageWithUpArrowAndTitle() {
        BrowserActivity activity = start();
        WebView webView = webView(activity);
        assertEquals(START_URL, shadowOf(webView).getLastLoadedUrl());
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertTrue(webView.getSettings().getDomStorageEnabled());
        assertTrue(webView.getSettings().getBuiltInZoomControls());
        ActionBar actionBar = activity.getSupportActionBar();
        assertTrue((actionBar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);

        // Fires the title callback with the title the WebView reports. The action bar is expected
        // to show the start URL.
        shadowOf(webView).getWebChromeClient().onReceivedTitle(webView, webView.getTitle());
        assertEquals(START_URL, actionBar.getTitle());
    }

    @Test
    public void linksGoToTheAppThatHandlesThemAndNowhereWithoutOne() throws Exception {
        BrowserActivity activity = start();
        WebView webView = webView(activity);
        WebViewClient client = web(activity).getWebViewClient();
        String ownScheme = activity.getString(R.string.three_clicks_protocol);
        // Each row holds a link, the action the activity is expected to start it with, and the
        // scheme a handler must claim for it.
        String[][] links = {
                {"mailto:someone@example.com", Intent.ACTION_SENDTO, "mailto"},
                {"tel:123456", Intent.ACTION_DIAL, "tel"},
                {ownScheme + "://note/1", Intent.ACTION_VIEW, ownScheme}};
        for (String[] link : links) {
            // With no handler installed, the link is still taken away from the WebView, but
            // nothing is started.
            assertTrue(client.shouldOverrideUrlLoading(webView, link[0]));
            assertNull(shadowOf(activity).getNextStartedActivity());

            addHandler(link[1], link[2], null);
            assertTrue(client.shouldOverrideUrlLoading(webView, link[0]));
            Intent started = shadowOf(activity).getNextStartedActivity();
            assertEquals(link[1], started.getAction());
            assertEquals(link[0], started.getDataString());
        }
        // None of these links changed the page that was loaded.
        assertEquals(START_URL, web(activity).getLastLoadedUrl());

        // A PDF link is also overridden, yet the activity loads it in its own WebView, as the last
        // loaded URL shows.
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://example.com/doc.pdf"));
        assertEquals("https://example.com/doc.pdf", web(activity).getLastLoadedUrl());
        // An ordinary page returns false, so the WebView loads it itself.
        assertFalse(client.shouldOverrideUrlLoading(webView, "https://example.com/page"));
    }

    @Test
    public void downloadTrueGoesToDownloadManager() throws Exception {
        BrowserActivity activity = start();
        // The site's cookie must be copied into the download request's Cookie header.
        CookieManager.getInstance().setCookie("https://example.com", "session=1");
        download(activity, "https://example.com/files/report?download=true", PDF);

        assertEquals(1, downloads().getRequestCount());
        ShadowDownloadManager.ShadowRequest request = lastRequest();
        assertEquals("https://example.com/files/report?download=true", request.getUri().toString());
        List<Pair<String, String>> headers = request.getRequestHeaders();
        assertTrue(headers.contains(Pair.create("Cookie", "session=1")));
        assertTrue(headers.contains(Pair.create("User-Agent", "TestAgent")));
        assertEquals(PDF, request.getMimeType());
        File downloadsFolder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        // The name is the last path segment, "report", plus ".pdf" from the PDF MIME type, inside
        // the public Downloads folder.
        assertEquals(new File(downloadsFolder, "report.pdf").getPath(), request.getDestination().getPath());
        assertEquals(activity.getString(R.string.one_file_downloading_header), ShadowToast.getTextOfLatestToast());
        // Read by reflection, which only works because the annotation is kept at runtime; the
        // lookup also pins downloadFile's three String parameters.
        WithPermissions permissions = BrowserActivity.class
                .getDeclaredMethod("downloadFile", String.class, String.class, String.class)
                .getAnnotation(WithPermissions.class);
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissions.permissions());
    }

    @Test
    public void downloadedFileNames() {
        BrowserActivity activity = start();
        // A URL with no path segment gets "File.pdf". "a.pdf.x" keeps its name even though the
        // MIME type is PDF, and "notes.txt" keeps its name as well.
        String[][] cases = {
                {"https://example.com?download=true", PDF, "File.pdf"},
                {"https://example.com/a.pdf.x?download=true", PDF, "a.pdf.x"},
                {"https://example.com/notes.txt?download=true", "text/plain", "notes.txt"}};
        for (String[] downloadCase : cases) {
            download(activity, downloadCase[0], downloadCase[1]);
            assertEquals(downloadCase[2], lastRequest().getDestination().getLastPathSegment());
        }
    }

    @Test
    public void pdfWithoutDownloadTrueOpensTheViewerAndOtherFilesLoadInTheWebView() {
        BrowserActivity activity = start();
        // A file that is not a PDF and has no download=true is simply loaded in the WebView, and
        // the screen stays open.
        download(activity, "https://example.com/page.bin?download=false", "application/octet-stream");
        assertEquals("https://example.com/page.bin?download=false", web(activity).getLastLoadedUrl());
        assertFalse(activity.isFinishing());

        // A PDF without download=true goes to the viewer instead, the browser finishes, and
        // nothing is queued.
        download(activity, "https://example.com/doc?download=false", PDF);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(PdfViewerActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("https://example.com/doc?download=false", started.getStringExtra(PdfViewerActivity.EXTRA_URL));
        assertTrue(activity.isFinishing());
        assertEquals(0, downloads().getRequestCount());
    }

    @Test
    public void finishedDownloadOpensThroughTheFileProviderOrShowsAnError() throws Exception {
        // On a device the public Downloads folder lies in external storage, as the provider's paths
        // say. One test for all cases: FileProvider caches its roots, which differ between tests.
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        BrowserActivity activity = start();
        String error = activity.getString(R.string.file_opening_error);
        download(activity, "https://example.com/files/one?download=true", PDF);
        // No installed app views PDFs yet, so the finished file cannot be opened and an error
        // toast is shown.
        completeDownload(true);
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(error, ShadowToast.getTextOfLatestToast());

        addHandler(Intent.ACTION_VIEW, null, PDF);
        download(activity, "https://example.com/files/report?download=true", PDF);
        completeDownload(true);
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        // The URI is built from the provider's authority and its "downloads" path, with the
        // downloaded name report.pdf at the end.
        assertEquals("content://com.garlenor.htbox.pdfFileProvider/downloads/report.pdf", opened.getDataString());
        assertEquals(PDF, opened.getType());
        assertTrue((opened.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // No completion receiver remains once the download has been opened. The error toast after
        // the next download shows that the download at 258 registered a new one.
        assertFalse(shadowOf(app).hasReceiverForIntent(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)));

        download(activity, "https://example.com/files/gone?download=true", PDF);
        // The status is successful but no file exists at the destination, so nothing is started
        // and the error toast is shown.
        completeDownload(false);
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(error, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void backAndUpStepBackThroughHistoryThenLeave() {
        BrowserActivity activity = start();
        // Two pages pushed on top of the start page give the WebView history to step back through.
        web(activity).pushEntryToHistory("https://example.com/a");
        web(activity).pushEntryToHistory("https://example.com/b");

        // Back moves from b to a and leaves the screen open.
        activity.onBackPressed();
        assertEquals("https://example.com/a", webView(activity).getOriginalUrl());
        assertFalse(activity.isFinishing());
        activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void resumeAndPauseLogOpenAndCloseEvents() {
        start();
        // Resume logged the open event during setup and pause logs the close event, so exactly two
        // entries are expected.
        controller.pause();
        List<ShadowLog.LogItem> events = ShadowLog.getLogsForTag("EventLogger");
        assertEquals(2, events.size());
        assertTrue(events.get(0).msg.contains("note 7") && events.get(0).msg.contains(START_URL));
        // A fast test may still cross a second boundary because both times are cut to whole
        // seconds: opened at 99.9 s and closed at 100.1 s gives 100 - 99 = 1.
        assertTrue(events.get(1).msg.matches(".*note 7.*open [01] s"));
    }

    @Test
    public void recreationRestoresHistoryAndKeepsDownloads() {
        BrowserActivity activity = start();
        web(activity).pushEntryToHistory("https://example.com/a");
        web(activity).pushEntryToHistory("https://example.com/b");

        // Recreation destroys the activity and builds a new one from its saved state. The new one
        // is expected to reload b with the earlier pages still behind it.
        activity = controller.recreate().get();
        assertEquals("https://example.com/b", web(activity).getLastLoadedUrl());
        assertTrue(webView(activity).canGoBack());
        // A download from the recreated activity queues exactly one request, so downloads still
        // work after recreation.
        download(activity, "https://example.com/report?download=true", PDF);
        assertEquals(1, downloads().getRequestCount());
    }
}
