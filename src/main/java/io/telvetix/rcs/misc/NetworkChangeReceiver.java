/*
 * isNetworkAvailable refreshes the isConnected, isWiFi and isMobile fields on each call. onReceive
 * reads those fields immediately afterwards, so it must call isNetworkAvailable first. Connected
 * networks of any other type, and missing connections, only produce a log line.
 */
package io.telvetix.rcs.misc;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import io.telvetix.rcs.TelvetixApplication;

/**
 * This is a responder to network change events.  Once a WiFi or mobile connection is available it disables
 * itself and processes the upload queue.
 */
public class NetworkChangeReceiver extends BroadcastReceiver {
    private static final String TAG = "NetworkChangeReceiver";
    /**
     * These three flags are valid only right after isNetworkAvailable has run; every path through
     * it resets them.
     */
    private boolean isConnected = false;
    private boolean isWiFi = false;
    private boolean isMobile = false;
    @Override
    public void onReceive(final Context context, final Intent intent) {
        // The connectivity lookup uses the application instance rather than the context passed in.
        if (isNetworkAvailable(TelvetixApplication.INSTANCE)) {
            if (isWiFi || isMobile) {
                if (isWiFi) VLog.e(TAG, "onReceive: Wifi active");
                else VLog.e(TAG, "onReceive: Mobile active");
                PackageManager pm = context.getPackageManager();
                ComponentName compName = new ComponentName(context, NetworkChangeReceiver.class);
                int status = pm.getComponentEnabledSetting(compName);
                // Only a component explicitly in the ENABLED state is switched off; other states
                // are left unchanged. DONT_KILL_APP keeps the app process running while the
                // setting changes.
                if (status == PackageManager.COMPONENT_ENABLED_STATE_ENABLED) {
                    VLog.e(TAG, "onReceive: Wifi/Mobile enabled so disable receiver");
                    pm.setComponentEnabledSetting(compName, PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                            PackageManager.DONT_KILL_APP);
                }
                // Runs on every WiFi or mobile broadcast this receiver gets, whether or not it was
                // disabled just above.
                TelvetixApplication.INSTANCE.processUploadQueue();
            } else {
                VLog.e(TAG, "onReceive: connected but no WiFi/Mobile");
            }
        } else {
            VLog.e(TAG, "onReceive: No connection");
        }
    }

    /**
     * Returns true only when an active network reports connected. In that case isWiFi and isMobile
     * record its type, and both stay false for other types. Every other path clears all three
     * flags, including a missing ConnectivityManager.
     */
    private boolean isNetworkAvailable(Context applicationContext) {
        ConnectivityManager connectivityManager = (ConnectivityManager) applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null) {
            NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
            this.isConnected = activeNetwork != null && activeNetwork.isConnected();
            isWiFi = false;
            isMobile = false;
            if (this.isConnected) {
                isWiFi = activeNetwork.getType() == ConnectivityManager.TYPE_WIFI;
                isMobile = activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE;
                return true;
            }
        } else {
            VLog.e(TAG, "onReceive: No Connectivity Manager!");
        }
        this.isConnected = false;
        isWiFi = false;
        isMobile = false;
        return false;
    }
}
