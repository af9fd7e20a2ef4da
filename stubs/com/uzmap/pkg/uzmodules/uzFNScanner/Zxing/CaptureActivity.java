/*
 * Stand-in for the APICloud FNScanner module's barcode scanner activity
 * (com.uzmap.pkg.uzmodules.uzFNScanner.Zxing.CaptureActivity). There is no camera or decoder: the
 * "scanned" text comes from the launching intent's extra EXTRA_SCAN_TEXT
 * ("com.uzmap.pkg.uzmodules.uzFNScanner.SCAN_TEXT", a String), which a test sets.
 *
 * Result, returned at once:
 *   - with the extra: RESULT_OK and data extras "result" = the text, "cancel" = false;
 *   - without it (nothing scanned): RESULT_CANCELED and no data.
 */
package com.uzmap.pkg.uzmodules.uzFNScanner.Zxing;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class CaptureActivity extends Activity {
    public static final String EXTRA_SCAN_TEXT = "com.uzmap.pkg.uzmodules.uzFNScanner.SCAN_TEXT";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String text = getIntent().getStringExtra(EXTRA_SCAN_TEXT);
        if (text != null) {
            Intent data = new Intent();
            data.putExtra("result", text);
            data.putExtra("cancel", false);
            setResult(RESULT_OK, data);
        } else {
            setResult(RESULT_CANCELED);
        }
        finish();
    }
}
