/*
 * Builds a form element that records a short video and then plays it back or uploads it.
 * VideoFragment keeps the file name, a validity flag and the length, saves and restores them with
 * the instance state, and enables the record and play buttons to match. Recording is started
 * through VideoHelper, which receives the limits from Configuration; the result comes back through
 * onActivityResult as success, a start failure with a message, or cancellation. The nested
 * Configuration checks that a required video exists, deletes the local file and queues it for
 * upload under a random name.
 */
package io.telvetix.rcs.elements;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.google.gson.JsonObject;

import io.telvetix.rcs.R;
import io.telvetix.rcs.TelvetixApplication;
import io.telvetix.rcs.helper.VideoHelper;
import io.telvetix.rcs.misc.VLog;

import java.io.File;
import java.util.UUID;

public class VideoFragment extends GenericFragment {
    private final static String TAG = "VideoFragment";
    /**
     * Public because other code can reach the helper; it is recreated on every onCreateView.
     */
    public VideoHelper helper;

    /**
     * Path of the last recorded file; it is passed to the helper for recording and playback and
     * used by cleanup and upload.
     */
    private String videoFileName;
    private boolean videoFileValid;
    /**
     * Length reported by the recorder, used only to build the status text.
     */
    private double durationInSeconds;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // A new helper loses its own fields, so the saved file name is copied back into it below.
        helper = new VideoHelper(this);
        Configuration tvc = (Configuration) config;

        if (savedInstanceState != null) {
            videoFileName = savedInstanceState.getString("videoFileName");
            videoFileValid = savedInstanceState.getBoolean("videoFileValid");
            durationInSeconds = savedInstanceState.getDouble("durationInSeconds");
            helper.videoFileName = videoFileName;
            // A restored valid recording counts as an answer for validation.
            if (videoFileValid) {
                tvc.wasModified = true;
            }
        }
        v = inflater.inflate(R.layout.fragment_video, null);
        VLog.e(TAG, "onCreate");

        ImageButton playStartButton = (ImageButton) v.findViewById(R.id.playStart);
        ImageButton recordStartButton = (ImageButton) v.findViewById(R.id.recordStart);
        TextView labelView = (TextView) v.findViewById(R.id.label);
        TextView statusView = (TextView) v.findViewById(R.id.status);
        tvc.setAID(recordStartButton, "record");
        tvc.setAID(playStartButton, "play");

        // label - don't show if null
        if ((tvc.label != null) && (tvc.label.length() > 0)) {
            setTextViewProperties(labelView, tvc);
            labelView.setText(tvc.label);
        }
        else {
            // no label
            labelView.setVisibility(View.GONE);
        }

        // set initial state
        if (videoFileValid) {
            // Record is always enabled at creation; play is enabled only when a valid recording
            // exists.
            setStandardButtonEnabled(recordStartButton, true);
            setStandardButtonEnabled(playStartButton, true);
            setStatusToTime();
        }
        else {
            setStandardButtonEnabled(recordStartButton, true);
            setStandardButtonEnabled(playStartButton, false);
            // A configured placeholder takes priority over the default status text.
            if (tvc.placeholder != null) {
                statusView.setText(tvc.placeholder);
            }
            else {
                statusView.setText(R.string.status_none);
            }
        }

        // record start button
        final VideoFragment thisObj = this;
        recordStartButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                thisObj.onRecordStartClicked(v);
            }
        });

        // play start button
        playStartButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                thisObj.onPlayStartClicked(v);
            }
        });

        return v;
    }

    /**
     * The double is truncated to whole seconds before dividing, so 3725.9 seconds gives 3725,
     * which is 1 hour, remainder 125, 2 minutes and 5 seconds.
     */
    private void setStatusToTime() {
        TextView statusView = (TextView) v.findViewById(R.id.status);

        // Show time duration
        int hours = (int) durationInSeconds / 3600;
        int remainder = (int) durationInSeconds % 3600;
        int minutes = remainder / 60;
        int seconds = remainder % 60;
        statusView.setText(String.format(getString(R.string.status_recorded), hours, minutes, seconds));
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        VLog.e(TAG, "onSaveInstanceState");
        // These keys must match the ones read back in onCreateView.
        outState.putString("videoFileName", videoFileName);
        outState.putBoolean("videoFileValid", videoFileValid);
        outState.putDouble("durationInSeconds", durationInSeconds);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // 6001: video capture request
        if (requestCode == VideoHelper.REQUEST_RECORD) {
            // Both buttons are looked up again because this can run after the view was rebuilt.
            ImageButton recordStartButton = (ImageButton) v.findViewById(R.id.recordStart);
            ImageButton playStartButton = (ImageButton) v.findViewById(R.id.playStart);

            if (resultCode == Activity.RESULT_OK) {
                // The recorder reports the file path and length as extras; a missing length falls
                // back to 0, which shows as 0:0:0.
                videoFileName = intent.getStringExtra("videoFileName");
                videoFileValid = true;
                durationInSeconds = intent.getDoubleExtra("videoLengthSeconds", 0d);
                setStatusToTime();

                // Since might have video information, set question state
                Configuration tvc = (Configuration) config;
                // Marks the element as answered and clears its validation error before the buttons
                // are re-enabled.
                tvc.wasModified = true;
                tvc.clearErrorFlag();
                setStandardButtonEnabled(recordStartButton, true);
                setStandardButtonEnabled(playStartButton, true);
            }
            // 10: recording failed, error message delivered in the intent
            else if (resultCode == VideoHelper.REQUEST_RECORD_START_FAILED) {
                // The dialog's OK button does nothing and the dialog cannot be cancelled, so the
                // user must press OK to close it.
                String msgString = intent.getStringExtra("rrErrorMessage");
                new AlertDialog.Builder(getActivity()).
                        setMessage(msgString).setCancelable(false).
                        setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                            }
                        }).
                        show();

                // After a start failure the status goes back to the placeholder or none and play
                // is disabled, even if an earlier recording exists.
                TextView statusView = (TextView) v.findViewById(R.id.status);
                Configuration tvc = (Configuration) config;
                if (tvc.placeholder != null) {
                    statusView.setText(tvc.placeholder);
                }
                else {
                    statusView.setText(R.string.status_none);
                }
                setStandardButtonEnabled(recordStartButton, true);
                setStandardButtonEnabled(playStartButton, false);
            }
            // Cancelled: the state from before the recording comes back.
            else {
                // A cancelled recording keeps the earlier file, if any, so the status and play
                // button follow videoFileValid.
                TextView statusView = (TextView) v.findViewById(R.id.status);
                Configuration tvc = (Configuration) config;
                if (videoFileValid) {
                    setStatusToTime();
                }
                else if (tvc.placeholder != null) {
                    statusView.setText(tvc.placeholder);
                }
                else {
                    statusView.setText(R.string.status_none);
                }
                setStandardButtonEnabled(recordStartButton, true);
                setStandardButtonEnabled(playStartButton, videoFileValid);
            }
        }
    }

    /**
     * Camera permission, audio permission and camera presence are checked in that order, and the
     * first failure shows its message and stops.
     */
    public void onRecordStartClicked(View view) {
        Configuration tvc = (Configuration) config;

        if (!TelvetixApplication.INSTANCE.hasCameraPermission) {
            noCameraPermission(getActivity());
            return;
        }
        if (!TelvetixApplication.INSTANCE.hasAudioPermission) {
            noAudioPermission(getActivity());
            return;
        }
        // if got here, we know we have a camera permission
        if (!TelvetixApplication.isCameraAvailable(getActivity())) {
            noCamera(getActivity());
            return;
        }

        // recordVideo returns true only when recording started; on false the buttons and status
        // are left as they were.
        if (helper.recordVideo(tvc.maxDurationMS, tvc.maxFileSizeBytes, videoFileName)) {
            // video recording is in progress
            ImageButton recordStartButton = (ImageButton) v.findViewById(R.id.recordStart);
            ImageButton playStartButton = (ImageButton) v.findViewById(R.id.playStart);
            TextView statusView = (TextView) v.findViewById(R.id.status);
            statusView.setText(R.string.status_recording);
            // Both buttons stay disabled until onActivityResult re-enables them for the request
            // code REQUEST_RECORD.
            setStandardButtonEnabled(recordStartButton, false);
            setStandardButtonEnabled(playStartButton, false);
        }
    }

    /**
     * Playback does not check the file; the play button is enabled only when a valid recording
     * exists.
     */
    public void onPlayStartClicked(View view) {
        helper.playVideo(videoFileName);
    }

    public static class Configuration extends TextViewConfiguration {
        /**
         * Limits read from the JSON, maxDurationSeconds defaulting to 10 and maxSizeK to 1000.
         */
        public int maxDurationMS;
        public long maxFileSizeBytes;

        public Configuration(JsonObject theObject) {
            super(theObject);
            isCameraRequired = true;
            isAudioRequired = true;
            // Seconds become milliseconds and kilobytes become bytes, so the defaults give 10000
            // ms and 1024000 bytes.
            maxDurationMS = TelvetixApplication.getInt(theObject, "maxDurationSeconds", 10) * 1000;
            maxFileSizeBytes = TelvetixApplication.getInt(theObject, "maxSizeK", 1000) * 1024;
        }

        @Override
        public String validate() {
            String errorMessage = null;
            // An element that is not optional is valid only after a recording succeeded or a valid
            // one was restored.
            if (!isOptional && !wasModified) {
                errorMessage = fragment.getResources().getString(R.string.video_not_optional);
            }
            return errorMessage;
        }

        /**
         * Returns true only when a recorded file existed and delete was called; without a file
         * name or with a missing file it returns false.
         */
        @Override
        public boolean cleanupResources() {
            VideoFragment vf = (VideoFragment) fragment;
            if (vf.videoFileName == null) {
                return false;
            }
            File f = new File(vf.videoFileName);
            if (f.exists()) {
                VLog.e(TAG, "Video file '" + vf.videoFileName + "' deleted");
                f.delete();
                return true;
            }
            else {
                return false;
            }
        }

        @Override
        public void addResponse(JsonObject response) {
            VideoFragment vf = (VideoFragment) fragment;

            String fileUploadName = null;
            if (vf.videoFileName != null) {
                // Have video - upload file, pass id to where file can be retrieved
                TelvetixApplication app = (TelvetixApplication) vf.getActivity().getApplication();
                // A fresh random name is made on each call, so each call queues a separate upload
                // under a different name.
                fileUploadName = "rcs/video/" + UUID.randomUUID().toString() + ".mp4";
                app.enqueueDocumentUpload(fileUploadName, vf.videoFileName,
                        "video/mp4", null, null);
            }
            // Without a recording the id is added as JSON null, so the key is always present.
            response.addProperty(id, fileUploadName);
        }
    }
}
