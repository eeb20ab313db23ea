/*
 * Shows a web page in a WebView, with an up button and the page title in the action bar. Links are
 * sorted by scheme: PDF URLs load in place, mail, phone and app deep links go to other apps, and
 * the rest load normally. Each download the page starts goes to the system download manager, to an
 * in-app PDF viewer, or back into the WebView. Each download-manager request gets a one-shot
 * broadcast receiver, kept in a shared list until it fires or the activity is destroyed, and that
 * receiver opens the finished file through a FileProvider URI. Resume and pause log open and close
 * events for the site.
 */
package com.garlenor.threeclicks.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.core.content.FileProvider;

import com.garlenor.threeclicks.R;
import com.garlenor.threeclicks.utils.EventLogger;
import com.livinglifetechway.quickpermissions.annotations.WithPermissions;
import com.rajat.pdfviewer.PdfViewerActivity;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

public class BrowserActivity extends ThreeClicksBaseActivityWithActionBar {

    private static final String TRUE_STRING = "true";
    private static final String DOWNLOAD_QUERY_PARAM = "download";
    private static final String PDF_EXTENSION = ".pdf";
    private static final String MAILTO = "mailto:";
    private static final String TEL = "tel:";
    private static final String FILE_NAME = "File";
    private static final String MIME_TYPE_PDF = "application/pdf";
    private static final String TAG = "BrowserActivity";
    private WebView mBrowserWebView;
    private String mUrl;
    /**
     * Id passed with the "note_id" extra; it is 0 when the extra is missing and is only handed to
     * the event logger.
     */
    private long mParentId;
    /**
     * Seconds since the epoch, set on each resume and passed to the close event on the next pause.
     */
    private long mWebsiteOpenTimestamp;
    /**
     * Receivers whose download has not yet reported completion; each one removes itself when its
     * broadcast arrives, so only the ones still waiting are left for onDestroy.
     */
    private final List<BroadcastReceiver> mFileDownloadReceivers = new ArrayList<>();

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_browser);

        final ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        Intent intent = getIntent();

        mBrowserWebView = findViewById(R.id.browser_web_view);
        mBrowserWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
                // The action bar follows the title of whatever page is showing, so it changes as
                // the user navigates.
                actionBar.setTitle(view.getTitle());
            }
        });
        mBrowserWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning true means the WebView does not handle the URL itself; a .pdf link is
                // loaded explicitly so it can reach the download listener below.
                if (url.endsWith(PDF_EXTENSION)) {
                    view.loadUrl(url);
                    return true;
                } else if (url.startsWith(MAILTO)) {
                    Intent mailToIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
                    // If no app can handle the intent, the link is dropped without any message and
                    // the WebView still does not navigate.
                    if (mailToIntent.resolveActivity(getPackageManager()) != null) {
                        startActivity(mailToIntent);
                    }
                    return true;
                } else if (url.startsWith(TEL)) {
                    Intent phoneIntent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                    if (phoneIntent.resolveActivity(getPackageManager()) != null) {
                        startActivity(phoneIntent);
                    }
                    return true;
                } else if (url.startsWith(getString(R.string.three_clicks_protocol) + "://")) {
                    Intent deepLinkIntent = new Intent(Intent.ACTION_VIEW);
                    deepLinkIntent.setData(Uri.parse(url));
                    if (deepLinkIntent.resolveActivity(getPackageManager()) != null) {
                        startActivity(deepLinkIntent);
                    }
                    return true;
                }
                // Any other URL gets the default handling, which lets the WebView load it.
                return super.shouldOverrideUrlLoading(view, url);
            }
        });

        WebSettings browserWebSettings = mBrowserWebView.getSettings();
        browserWebSettings.setJavaScriptEnabled(true);
        browserWebSettings.setBuiltInZoomControls(true);
        browserWebSettings.setDisplayZoomControls(false);
        browserWebSettings.setDomStorageEnabled(true);

        mUrl = intent.getStringExtra("url_address");
        mParentId = intent.getLongExtra("note_id", 0);
        addDownloadListener();
        // After a recreation, such as a rotation, the saved WebView history is restored instead of
        // reloading the start URL, so back navigation survives.
        if (savedInstanceState != null) {
            mBrowserWebView.restoreState(savedInstanceState);
        } else {
            mBrowserWebView.loadUrl(mUrl);
            Log.d(TAG, "Load url: " + mUrl);
        }
    }

    private void addDownloadListener() {
        mBrowserWebView.setDownloadListener((url, userAgent, contentDisposition, mimeType, contentLength) -> {
            // Only a query value of exactly "true" counts; for example ".../doc?download=true" is
            // downloaded to storage, while "download=1" is not.
            String downloadQueryValue = Uri.parse(url).getQueryParameter(DOWNLOAD_QUERY_PARAM);
            if (TRUE_STRING.equals(downloadQueryValue)) {
                Log.d(TAG, "Download url: " + url);
                downloadFile(url, userAgent, mimeType);
            } else if (MIME_TYPE_PDF.equals(mimeType)) {
                // A PDF that is not marked for download opens in the PDF viewer activity, and the
                // browser finishes, so going back does not return to this page.
                startActivity(PdfViewerActivity.Companion.buildIntent(BrowserActivity.this, url, true, "PDF File", "", true));
                finish();
            } else {
                mBrowserWebView.loadUrl(url);
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Back walks the WebView history first and only leaves the activity when there is no
        // earlier page.
        if (mBrowserWebView.canGoBack()) {
            mBrowserWebView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        EventLogger.websiteOpenEvent(mParentId, mUrl);
        mWebsiteOpenTimestamp = System.currentTimeMillis() / 1000;
    }

    @Override
    protected void onPause() {
        super.onPause();

        EventLogger.websiteCloseEvent(mParentId, mWebsiteOpenTimestamp);
    }

    @Override
    protected void onDestroy() {
        // Downloads that have not finished by now are not opened.
        for (BroadcastReceiver receiver : mFileDownloadReceivers) {
            unregisterReceiver(receiver);
        }
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        mBrowserWebView.saveState(outState);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        mBrowserWebView.restoreState(savedInstanceState);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the up button does anything, and it acts like back; every item is reported as
        // handled.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return true;
    }

    @WithPermissions(permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE})
    private void downloadFile(String url, String userAgent, String mimeType) {
        String fileName = Uri.parse(url).getLastPathSegment();
        // A URL with no path segments gets the generic name "File".
        fileName = fileName == null ? FILE_NAME : fileName;
        // The check uses contains, not endsWith: "report" with a PDF MIME type becomes
        // "report.pdf", while "a.pdf.zip" stays as it is.
        if (!fileName.contains(PDF_EXTENSION) && MIME_TYPE_PDF.equals(mimeType)) {
            fileName = fileName + PDF_EXTENSION;
        }
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
        // Cookies from the WebView's cookie store and its user agent are copied, so the request
        // carries the same session as the page that started it.
        request.addRequestHeader("Cookie", CookieManager.getInstance().getCookie(url));
        request.addRequestHeader("User-Agent", userAgent);
        request.setMimeType(mimeType);
        request.allowScanningByMediaScanner();
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);

        DownloadManager dm = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
        // enqueue returns the id of the new download, and the receiver is bound to that id so it
        // reacts to this file alone.
        BroadcastReceiver receiver = getFileDownloadReceiver(dm.enqueue(request));
        mFileDownloadReceivers.add(receiver);
        registerReceiver(receiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        Toast.makeText(getApplicationContext(), R.string.one_file_downloading_header, Toast.LENGTH_LONG).show();
    }

    private BroadcastReceiver getFileDownloadReceiver(final long fileDownloadId) {
        return new BroadcastReceiver() {
            @Override
            public void onReceive(final Context context, Intent intent) {
                // A broadcast for another download, or with no id, is left for that download's receiver.
                if (intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1) != fileDownloadId) {
                    return;
                }
                if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(intent.getAction())) {
                    DownloadManager downloadManager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
                    DownloadManager.Query query = new DownloadManager.Query();
                    query.setFilterById(fileDownloadId);
                    Cursor cursor = downloadManager.query(query);

                    if (cursor.moveToFirst()) {
                        // The status is read from the first row of the query filtered by this
                        // download's id; a failed or missing download opens nothing.
                        int downloadStatus = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
                        if (DownloadManager.STATUS_SUCCESSFUL == downloadStatus) {
                            // The local URI is a file URI string, which openFile turns back into a
                            // File.
                            String filePathUri = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
                            openFile(context, filePathUri);
                        }
                    }
                    cursor.close();
                }
                // The receiver is one-shot. It unregisters itself once its own download is done.
                // Each call to downloadFile registers a fresh one.
                mFileDownloadReceivers.remove(this);
                unregisterReceiver(this);
            }
        };
    }

    private void openFile(final Context context, final String filePathUri) {
        try {
            // A malformed URI string throws URISyntaxException, which is only logged below, so the
            // user sees no message in that case.
            File file = new File(new URI(filePathUri));
            if (file.exists()) {
                // The authority is the package name plus ".pdfFileProvider" and must match a
                // FileProvider declared for the app that can serve this file's folder.
                Uri fileUri = FileProvider.getUriForFile(context, context.getPackageName() + ".pdfFileProvider", file);
                Intent openFileIntent = new Intent(Intent.ACTION_VIEW);
                openFileIntent.setDataAndType(fileUri, context.getContentResolver().getType(fileUri));
                // The read grant lets the receiving app open the content URI without storage
                // access of its own.
                openFileIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);

                PackageManager pm = context.getPackageManager();
                List<ResolveInfo> resolveInfoList = pm.queryIntentActivities(openFileIntent, PackageManager.MATCH_DEFAULT_ONLY);
                // The file opens only if at least one app can take the intent and the path is a
                // regular file; otherwise a short error toast is shown.
                if (resolveInfoList.size() > 0 && file.isFile()) {
                    startActivity(openFileIntent);
                } else {
                    Toast.makeText(context, R.string.file_opening_error, Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(context, R.string.file_opening_error, Toast.LENGTH_SHORT).show();
            }
        } catch (URISyntaxException e) {
            Log.e(TAG, "Problem with converting file path URI", e);
        }
    }
}
