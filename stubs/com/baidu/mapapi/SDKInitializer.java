/*
 * Stand-in for the Baidu Map SDK's SDKInitializer (com.baidu.mapapi.SDKInitializer). It keeps the
 * application context, which the map stand-in uses to read marker icons from the app's assets.
 * There is no map engine, key check or network here.
 */
package com.baidu.mapapi;

import android.content.Context;

public class SDKInitializer {
    private static Context appContext;

    public static void initialize(Context context) {
        appContext = context.getApplicationContext();
    }

    /**
     * The context given to initialize, or null before it is called. Used by
     * BitmapDescriptorFactory.
     */
    public static Context getContext() {
        return appContext;
    }
}
