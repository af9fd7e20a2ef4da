/*
 * Stand-in for the APICloud engine's entry point (com.uzmap.pkg.openapi.APICloud). The engine is not
 * present, so initialize has nothing to start. Its scanner module is stood in for by
 * com.uzmap.pkg.uzmodules.uzFNScanner.Zxing.CaptureActivity.
 */
package com.uzmap.pkg.openapi;

import android.content.Context;

public class APICloud {
    public static void initialize(Context context) {
    }
}
