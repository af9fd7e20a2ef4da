/*
 * Starts VideoRecorderActivity either to play a named video file or to record one within duration
 * and size limits, passing the operation and parameters as Intent extras. Recording first checks
 * audio and camera permission on Android M and later. When either is missing it requests both,
 * stores the arguments in the public save fields and returns false without launching. The result
 * comes back to the fragment when one was given, otherwise to the activity, under REQUEST_PLAY or
 * REQUEST_RECORD.
 */
package io.telvetix.rcs.helper;

import android.Manifest;
import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import io.telvetix.rcs.TelvetixApplication;
import io.telvetix.rcs.VideoRecorderActivity;
import io.telvetix.rcs.elements.GenericFragment;

/**
 * Handle the video recording sequence and give back the result
 */
public class VideoHelper {

    private final static String TAG = "VideoHelper";

    /**
     * Extra keys shared with VideoRecorderActivity; OPERATION is set to REQUEST_PLAY or
     * REQUEST_RECORD.
     */
    public static final String OPERATION = "operation";
    public static final String MAX_DURATION_MS = "maxDurationMS";
    public static final String MAX_SIZE_BYTES = "maxSizeBytes";
    public static final String VIDEO_FILE_NAME = "videoFileName";
    public static final String VIDEO_LENGTH_SECONDS = "videoLengthSeconds";
    public static final String REQUEST_RECORD_ERROR_MSG = "rrErrorMessage";

    public static final int REQUEST_RECORD = 6001;
    public static final int REQUEST_RECORD_START_FAILED = 10;
    public static final int REQUEST_PLAY = 6002;
    public static final int REQUEST_PERMISSIONS = 6003;

    private Activity ctx;
    private Fragment fragment;
    public String videoFileName;
    private int maxDurationMS;
    private long maxFileSizeBytes;

    /**
     * Arguments of a recordVideo call that stopped for a permission request. The private limits
     * above are set only by a call that goes on to launch the recorder.
     */
    public int saveMaxDurationMS;
    public long saveMaxFileSizeBytes;
    public String saveVideoFileName;

    public VideoHelper(Activity ctx) {
        this.ctx = ctx;
        this.fragment = null;
    }

    public VideoHelper(Fragment fragment) {
        this.ctx = fragment.getActivity();
        this.fragment = fragment;
    }

    public void playVideo(String videoFileName) {
        // Playback also requires an available camera; without one the no-camera notice is shown
        // and nothing starts.
        if (!TelvetixApplication.isCameraAvailable(ctx)) {
            GenericFragment.noCamera(ctx);
            return;
        }
        this.videoFileName = videoFileName;
        Intent intent = new Intent(ctx, VideoRecorderActivity.class);
        Bundle b = new Bundle();
        b.putInt(OPERATION, REQUEST_PLAY);
        b.putString(VIDEO_FILE_NAME, this.videoFileName);
        intent.putExtras(b);
        try {
            if (fragment != null) {
                fragment.startActivityForResult(intent, REQUEST_PLAY);
            } else {
                ctx.startActivityForResult(intent, REQUEST_PLAY);
            }
        } catch (SecurityException ex) {
            GenericFragment.noCamera(ctx);
        }
    }

    /**
     * Returns true only when the recorder was launched, and false after a permission request or a
     * SecurityException.
     */
    public boolean recordVideo(int maxDurationMS, long maxFileSizeBytes, String videoFileName) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int audioCheck = ContextCompat.checkSelfPermission(ctx, Manifest.permission.RECORD_AUDIO);
            int cameraCheck = ContextCompat.checkSelfPermission(ctx, Manifest.permission.CAMERA);
            // Both permissions are requested together even if only one is missing. The answer
            // reaches the host's permission callback under REQUEST_PERMISSIONS, and recording
            // starts only on a later call.
            if ((audioCheck == PackageManager.PERMISSION_DENIED) ||
                    (cameraCheck == PackageManager.PERMISSION_DENIED)) {
                // ask for permission...
                this.saveMaxDurationMS = maxDurationMS;
                this.saveMaxFileSizeBytes = maxFileSizeBytes;
                this.saveVideoFileName = videoFileName;
                ActivityCompat.requestPermissions(ctx,
                        new String[]{Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA},
                        REQUEST_PERMISSIONS);
                return false;
            } else {
                // checkSelfPermission returns either granted or denied, so reaching here means
                // both are granted and both application-wide flags are set.
                TelvetixApplication.INSTANCE.hasAudioPermission = true;
                TelvetixApplication.INSTANCE.hasCameraPermission = true;
            }
        }
        this.maxDurationMS = maxDurationMS;
        this.maxFileSizeBytes = maxFileSizeBytes;
        this.videoFileName = videoFileName;
        Intent intent = new Intent(ctx, VideoRecorderActivity.class);
        Bundle b = new Bundle();
        b.putInt(OPERATION, REQUEST_RECORD);
        // The duration is stored as an int and the size limit as a long, so the recorder must read
        // them with the matching getters.
        b.putInt(MAX_DURATION_MS, this.maxDurationMS);
        b.putLong(MAX_SIZE_BYTES, this.maxFileSizeBytes);
        b.putString(VIDEO_FILE_NAME, this.videoFileName);
        intent.putExtras(b);
        try {
            if (fragment != null) {
                fragment.startActivityForResult(intent, REQUEST_RECORD);
            } else {
                ctx.startActivityForResult(intent, REQUEST_RECORD);
            }
        } catch (SecurityException ex) {
            // A SecurityException from launching is reported as a missing camera and the call
            // returns false.
            GenericFragment.noCamera(ctx);
            return false;
        }
        return true;
    }


}
