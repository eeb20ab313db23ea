// Stand-in for the PDF viewer library's screen: the served version lacks the buildIntent that
// BrowserActivity calls. No PDF renderer is rebuilt; this is a plain Activity that receives the
// PDF's URL and settings as extras.
package com.rajat.pdfviewer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

public class PdfViewerActivity extends Activity {

    public static final String EXTRA_URL = "url";
    public static final String EXTRA_FROM_PATH = "from_path";
    public static final String EXTRA_TITLE = "title";
    public static final String EXTRA_DIRECTORY_NAME = "directory_name";
    public static final String EXTRA_ENABLE_DOWNLOAD = "enable_download";

    public static final Companion Companion = new Companion();

    public static final class Companion {

        private Companion() {
        }

        public Intent buildIntent(Context context, String url, boolean fromPath, String title,
                                  String directoryName, boolean enableDownload) {
            return new Intent(context, PdfViewerActivity.class)
                    .putExtra(EXTRA_URL, url)
                    .putExtra(EXTRA_FROM_PATH, fromPath)
                    .putExtra(EXTRA_TITLE, title)
                    .putExtra(EXTRA_DIRECTORY_NAME, directoryName)
                    .putExtra(EXTRA_ENABLE_DOWNLOAD, enableDownload);
        }
    }
}
