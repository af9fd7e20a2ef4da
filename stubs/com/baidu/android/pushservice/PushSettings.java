/*
 * Stand-in for the Baidu Cloud Push SDK's PushSettings (com.baidu.android.pushservice.PushSettings).
 * Debug mode makes the stand-in PushManager log what it sends.
 */
package com.baidu.android.pushservice;

import android.content.Context;

public class PushSettings {
    private static boolean debugMode = false;

    public static void enableDebugMode(Context context, boolean enabled) {
        debugMode = enabled;
    }

    static boolean isDebugMode() {
        return debugMode;
    }
}
