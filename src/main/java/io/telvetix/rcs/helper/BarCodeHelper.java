package io.telvetix.rcs.helper;

import android.Manifest;
import android.app.Activity;
import android.app.Fragment;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import io.telvetix.rcs.TelvetixApplication;
import io.telvetix.rcs.TelvetixMode;
import io.telvetix.rcs.misc.VLog;

/**
 * Handle the bar code scan sequence. The scanner itself is launched by TelvetixMode, and its result
 * is decoded by TelvetixMode.onActivityResult.
 */
public class BarCodeHelper {

    private final static String TAG = "BarCodeHelper";

    /**
     * Request codes sit in the 2000s, apart from the other helpers, so one onActivityResult can
     * tell them apart.
     */
    public static final int REQUEST_SCAN = 2001;
    public static final int REQUEST_PERMISSIONS = 2002;

    private Activity ctx;
    private Fragment fragment;

    public BarCodeHelper(Activity ctx) {
        this.ctx = ctx;
        this.fragment = null;
    }

    public BarCodeHelper(Fragment fragment) {
        this.ctx = fragment.getActivity();
        this.fragment = fragment;
    }

    /**
     * Starts the scanner. When the camera permission is missing it is requested with
     * REQUEST_PERMISSIONS instead, and scanBarCode has to be called again after the grant. May be
     * called from the JavaBridge thread, so the work runs on the UI thread.
     */
    public void scanBarCode() {
        ctx.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                startScan();
            }
        });
    }

    private void startScan() {
        // Below API 23 there is no runtime check, and permissions are granted at install.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int check = ContextCompat.checkSelfPermission(ctx, Manifest.permission.CAMERA);
            if (check == PackageManager.PERMISSION_DENIED) {
                // ask for permission...
                VLog.e(TAG, "Requesting camera permission");
                ActivityCompat.requestPermissions(ctx,
                        new String[]{Manifest.permission.CAMERA},
                        REQUEST_PERMISSIONS);
                return;
            } else {
                TelvetixApplication.INSTANCE.hasCameraPermission = true;
            }
        }
        // The fragment is null in Activity mode, so the result goes to the activity.
        TelvetixMode.launchBarcodeActivity(ctx, fragment, REQUEST_SCAN);
    }
}
