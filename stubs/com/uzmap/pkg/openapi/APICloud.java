/*
 * Stand-in for the APICloud engine's entry point (com.uzmap.pkg.openapi.APICloud). The engine is not
 * present; initialize only keeps the application context. Its scanner module is stood in for by
 * com.uzmap.pkg.uzmodules.uzFNScanner.Zxing.CaptureActivity.
 */
package com.uzmap.pkg.openapi;

import android.content.Context;

public class APICloud {
    private static Context appContext;

    public static void initialize(Context context) {
        appContext = context.getApplicationContext();
    }
}
