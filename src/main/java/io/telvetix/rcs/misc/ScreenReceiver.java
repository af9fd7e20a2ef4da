package io.telvetix.rcs.misc;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import io.telvetix.rcs.TelvetixApplication;

/**
 * This is a responder to screen events.  The time of each received event is recorded as the last time the user
 * was known to be active.
 */
public class ScreenReceiver extends BroadcastReceiver {
    private static final String TAG = "ScreenReceiver";
    @Override
    public void onReceive(final Context context, final Intent intent) {
        // Any screen event counts as user activity. The time is wall-clock milliseconds.
        TelvetixApplication.INSTANCE.lastTimeUserKnownToBeActive = System.currentTimeMillis();
        VLog.e(TAG, "lastTimeUserKnownToBeActive updated");
    }
}
