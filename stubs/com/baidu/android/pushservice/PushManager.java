/*
 * Stand-in for the Baidu Cloud Push SDK's PushManager (com.baidu.android.pushservice.PushManager).
 * There is no push server: startWork binds this install locally and answers the way the push
 * service does, with a RECEIVE broadcast ("method" = "method_bind", "error_code" = 0, and the
 * app id, user id, channel id and request id) sent to the app's own package, where the manifest
 * receiver (a PushMessageReceiver) turns it into onBind. See PushMessageReceiver for the actions
 * and extras.
 *
 * The app id, user id and channel id are random numbers made on the first startWork of an install
 * and kept in the shared preferences file "baidu_push_standin"; the request id is new on every call.
 */
package com.baidu.android.pushservice;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import java.security.SecureRandom;

public class PushManager {
    private static final String TAG = "PushManager";
    private static final String PREFS = "baidu_push_standin";
    private static final String KEY_APP_ID = "app_id";
    private static final String KEY_USER_ID = "user_id";
    private static final String KEY_CHANNEL_ID = "channel_id";

    private static final SecureRandom random = new SecureRandom();

    public static void startWork(Context context, int loginType, String apiKey) {
        Context appContext = context.getApplicationContext();
        SharedPreferences prefs = appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String channelId = prefs.getString(KEY_CHANNEL_ID, null);
        if (channelId == null) {
            channelId = newId();
            prefs.edit()
                    .putString(KEY_APP_ID, newId())
                    .putString(KEY_USER_ID, newId())
                    .putString(KEY_CHANNEL_ID, channelId)
                    .commit();
        }

        Intent intent = new Intent(PushMessageReceiver.ACTION_RECEIVE);
        intent.setPackage(appContext.getPackageName());
        intent.putExtra(PushMessageReceiver.EXTRA_METHOD, PushMessageReceiver.METHOD_BIND);
        intent.putExtra(PushMessageReceiver.EXTRA_ERROR_CODE, 0);
        intent.putExtra(PushMessageReceiver.EXTRA_APP_ID, prefs.getString(KEY_APP_ID, null));
        intent.putExtra(PushMessageReceiver.EXTRA_USER_ID, prefs.getString(KEY_USER_ID, null));
        intent.putExtra(PushMessageReceiver.EXTRA_CHANNEL_ID, channelId);
        intent.putExtra(PushMessageReceiver.EXTRA_REQUEST_ID, newId());
        if (PushSettings.isDebugMode()) {
            Log.d(TAG, "startWork loginType=" + loginType + " apiKey=" + apiKey + " channelId=" + channelId);
        }
        appContext.sendBroadcast(intent);
    }

    private static String newId() {
        return Long.toString(random.nextLong() & Long.MAX_VALUE);
    }
}
