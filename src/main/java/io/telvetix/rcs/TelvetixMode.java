/*
 * Holds the China build's settings and startup steps. It initializes APICloud, checks the
 * READ_PHONE_STATE permission, starts Baidu Cloud Push and waits for its channel id. It also sends
 * barcode scans to CaptureActivity and hands the results back to a fragment or a web view. Startup
 * races a local broadcast that carries the channel id against a main-looper timeout. The static
 * flags BPMStartWorkCompleted and BPMTimeoutPopped let whichever of the two runs second stand
 * down, so only the first goes on to splashActivity.completeStartup(). When the permission is not
 * yet held, startup only requests it and does not start the push service.
 */
package io.telvetix.rcs;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;

import com.baidu.android.pushservice.PushManager;
import com.baidu.android.pushservice.PushSettings;
import com.uzmap.pkg.openapi.APICloud;
import com.uzmap.pkg.uzmodules.uzFNScanner.Zxing.CaptureActivity;

import org.json.JSONObject;

import io.telvetix.rcs.elements.BarCodeFragment;
import io.telvetix.rcs.helper.WebViewHelper;
import io.telvetix.rcs.misc.VLog;

/**
 * Captures variant information that differs if targeting China versus the rest of the world.
 */
public class TelvetixMode {
    public static final boolean inChinaMode = true;
    public static final String appId = "io.telvetix.china";
    private static final String TAG = "TelvetixModeChina";

    public static final String baiduCloudPushApiKey = "YOUR_BAIDU_PUSH_API_KEY";
    public static String baiduChannelId = null;
    /**
     * Not final: the value sets both the timer delay (10 gives 10 * 1000 = 10000 ms) and the
     * number shown in the timeout message.
     */
    public static int BPM_TIMEOUT_IN_SECONDS = 10;
    /**
     * These three flags are shared between the broadcast receiver and the timeout runnable. Both
     * run on the main thread, so they see each other's writes in order.
     */
    public static boolean BPMStartWorkIssued = false;
    public static boolean BPMStartWorkCompleted = false;
    public static boolean BPMTimeoutPopped = false;
    public static int platform = 4;

    public static void startup(final SplashActivity splashActivity) {
        VLog.e(TAG, "APICloud.initialize...");
        APICloud.initialize(TelvetixApplication.INSTANCE);
        VLog.e(TAG, "APICloud.initialize complete");

        // The Baidu Cloud Push Service is only initialized once the READ_PHONE_STATE
        // permission is available.
        boolean havePhoneStatePermission = false;
        // Runtime permissions appear in API level 23
        if(Build.VERSION.SDK_INT >= 23) {
            // Checking before requesting avoids a permission prompt when the permission is already
            // granted.
            int result = ContextCompat.checkSelfPermission(splashActivity, Manifest.permission.READ_PHONE_STATE);
            if(result != PackageManager.PERMISSION_GRANTED) {
                // The answer arrives later in SplashActivity's permission callback under the
                // GET_PHONE_STATE request code, not here, so havePhoneStatePermission stays false
                // on this path.
                ActivityCompat.requestPermissions(splashActivity,
                        new String[] {Manifest.permission.READ_PHONE_STATE}, SplashActivity.GET_PHONE_STATE);
            } else {
                // We have the permission, invoke the service
                havePhoneStatePermission = true;
            }
        } else {
            // Below API 23, permissions are granted at install time, so the push service can start
            // at once.
            havePhoneStatePermission = true;
        }
        if(havePhoneStatePermission) {
            // invoke the initialization of the Baidu Cloud Push Service from here
            initializeBaiduPushService(splashActivity);
        }
    }

    /**
     * Registers the token receiver first, then resets the flags and arms the timer, and only then
     * calls startWork. This order means a fast reply cannot arrive before anything is listening,
     * and a timer from a reset run cannot read stale flags.
     */
    public static void initializeBaiduPushService(final SplashActivity splashActivity) {
        // Register to receive the Baidu channelId (push target address)
        splashActivity.tokenReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String message;
                // Set before the timeout check below, so a timer that pops later sees the work as
                // done and ignores itself.
                BPMStartWorkCompleted = true;
                baiduChannelId = intent.getStringExtra("token");
                // Falls back to -1 when the broadcast carries no errorCode extra; that value is
                // what the error message then shows.
                int tokenResult = intent.getIntExtra("errorCode", -1);
                // We don't use it again.
                LocalBroadcastManager.getInstance(splashActivity).unregisterReceiver(splashActivity.tokenReceiver);
                // Clearing the field makes the receiver a one-shot listener; a later call to this
                // method installs a new one.
                splashActivity.tokenReceiver = null;

                if (baiduChannelId != null) {
                    message = "Baidu channelId received: " + baiduChannelId;
                } else {
                    // The error text embeds tokenResult; for example, a missing errorCode yields
                    // the resource string formatted with -1.
                    message = String.format(splashActivity.getString(R.string.baidu_error), tokenResult);
                }
                VLog.e(TAG, message);
                // When the timer has already popped, it has shown its own dialog that leads to
                // completeStartup, so acting here would complete startup twice.
                if(BPMTimeoutPopped) {
                    // We've already done this as the result of the timeout handler
                    VLog.e(TAG, "Timeout popped; ignore the completion");
                } else if(baiduChannelId != null) {
                    splashActivity.completeStartup();
                } else {
                    // The Baidu Cloud Push Service did not initialize successfully.
                    // We do not have a channelId and the APP will not be able to receive
                    // notifications very well.  Notify the user and allow the APP to continue
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(splashActivity);
                    alertDialog.setMessage(message);
                    // With the dialog not cancelable, the OK button is the only way it leads on to
                    // completeStartup.
                    alertDialog.setCancelable(false);
                    alertDialog.setPositiveButton(splashActivity.getString(R.string.button_ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            splashActivity.completeStartup();
                        }
                    });
                    alertDialog.show();
                }
            }
        };
        LocalBroadcastManager.getInstance(splashActivity).registerReceiver(splashActivity.tokenReceiver,
                new IntentFilter(SplashActivity.TOKEN_RECEIVER_ACTION));
        VLog.e(TAG, "Wait for Baidu channelId to arrive ...");

        // Baidu push debug mode is enabled.
        PushSettings.enableDebugMode(splashActivity.getApplicationContext(), true);

        BPMStartWorkIssued = true;
        BPMStartWorkCompleted = false;
        // Resetting all three flags before the timer is armed keeps flags left by an earlier run
        // from suppressing this run's completion or timeout.
        BPMTimeoutPopped = false;
        // We want to guard against the case where Baidu doesn't ever respond.  Set a timer to pop after
        // the timeout period expires.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                // Set first so that a broadcast arriving after this point, even while the dialog
                // is open, is ignored.
                BPMTimeoutPopped = true;
                if(BPMStartWorkCompleted) {
                    VLog.e(TAG, "Baidu startup was already processed, ignore the timer pop");
                } else {
                    // Baidu took too long to respond.  We'll start anyway but let the user know.
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(splashActivity);
                    alertDialog.setMessage(String.format(splashActivity.getString(R.string.baidu_timeout),
                            TelvetixMode.BPM_TIMEOUT_IN_SECONDS));
                    alertDialog.setCancelable(false);
                    alertDialog.setPositiveButton(splashActivity.getString(R.string.button_ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            splashActivity.completeStartup();
                        }
                    });
                    alertDialog.show();
                }
            }
        }, BPM_TIMEOUT_IN_SECONDS * 1000);
        // The API key string is passed as-is to PushManager.startWork; the channel id comes back
        // through the receiver registered above.
        PushManager.startWork(splashActivity.getApplicationContext(), 0, baiduCloudPushApiKey);
    }

    public static Intent getMapIntent(Activity current) {
        return new Intent(current, BaiduMapsActivity.class);
    }

    /**
     * A non-null caller fragment starts the scan, so the result is delivered to that fragment's
     * onActivityResult rather than the activity's. FLAG_ACTIVITY_CLEAR_TOP clears any activities
     * above an existing CaptureActivity in the task.
     */
    public static void launchBarcodeActivity(Activity current, Fragment caller, int requestCode) {
        Intent target = new Intent(current, CaptureActivity.class);
        target.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        if(caller != null) {
            caller.startActivityForResult(target, requestCode);
        } else {
            current.startActivityForResult(target, requestCode);
        }
    }

    /**
     * Returns null until a token broadcast has arrived, and stays null if that broadcast carried
     * no token.
     */
    public static String getPushTargetDeviceToken() {
        return baiduChannelId;
    }

    public static String getFileProvider() {
        return "io.telvetix.china.fileprovider";
    }

    /**
     * Expects a non-null data intent whenever resultCode is RESULT_OK. The "cancel" extra is
     * checked before "msg", so a canceled scan with an error message logs only the cancel. Only a
     * non-null "result" reaches setScannedValue; every other outcome is just logged.
     */
    public static void onActivityResult(BarCodeFragment caller, int requestCode, int resultCode, Intent data) {
        if(resultCode == Activity.RESULT_OK) {
            boolean canceled = data.getBooleanExtra("cancel", false);
            String errMsg = data.getStringExtra("msg");
            if (canceled) {
                VLog.e(TAG, "No barcode captured, canceled");
            } else if (errMsg != null) {
                VLog.e(TAG, "No barcode captured, failed: " + errMsg);
            } else {
                String barcode = data.getStringExtra("result");
                String filePath = data.getStringExtra("savePath"); // captured image file path
                String albumFilePath = data.getStringExtra("albumPath");
                if (barcode != null) {
                    VLog.e(TAG, "Barcode read: " + barcode);
                    caller.setScannedValue(barcode);
                } else {
                    VLog.e(TAG, "No barcode captured, intent data is null");
                }
            }
        } else {
            VLog.e(TAG, "Unexpected barcode result="+resultCode);
        }
    }

    /**
     * Same extras and checks as the fragment overload, but every failure path calls
     * onBarCodeScanFailed, so the page always hears back.
     */
    public static void onActivityResult(WebViewHelper caller, int requestCode, int resultCode, Intent data) {
        if(resultCode == Activity.RESULT_OK) {
            boolean canceled = data.getBooleanExtra("cancel", false);
            String errMsg = data.getStringExtra("msg");
            if (canceled) {
                VLog.e(TAG, "No barcode captured, canceled");
                caller.onBarCodeScanFailed();
            } else if (errMsg != null) {
                VLog.e(TAG, "No barcode captured, failed: " + errMsg);
                caller.onBarCodeScanFailed();
            } else {
                String barcode = data.getStringExtra("result");
                String filePath = data.getStringExtra("savePath"); // captured image file path
                String albumFilePath = data.getStringExtra("albumPath");
                if (barcode != null) {
                    VLog.e(TAG, "Barcode read: " + barcode);
                    // Quote the scanned text as a JavaScript string literal
                    String js = "javascript:MPI_INSTANCE.scanBarCodeComplete(" + JSONObject.quote(barcode) + ")";
                    // Loading a javascript: URL runs the call in the page. JSONObject.quote
                    // escapes the text, so a barcode of 12"3 becomes "12\"3" and stays a single
                    // string argument.
                    caller.webView.loadUrl(js);
                } else {
                    VLog.e(TAG, "No barcode captured, intent data is null");
                    caller.onBarCodeScanFailed();
                }
            }
        } else {
            VLog.e(TAG, "Unexpected barcode result="+resultCode);
            caller.onBarCodeScanFailed();
        }
    }
}
