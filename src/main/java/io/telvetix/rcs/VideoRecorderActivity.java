/*
 * Records a clip through an external capture app, or plays a local clip in a VideoView, depending
 * on the operation and limits read from the launching intent's extras. For recording, a temp file
 * in the shared dir and its FileProvider URI are kept in fields, and those fields are saved across
 * recreation. onActivityResult then revokes the URI grant, moves the clip to its final place, and
 * reports the clip's path and length. A recording that starts or finishes sets RESULT_OK,
 * RESULT_CANCELED or REQUEST_RECORD_START_FAILED before calling finish().
 */
package io.telvetix.rcs;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.widget.MediaController;
import android.widget.VideoView;

import io.telvetix.rcs.helper.CameraHelper;
import io.telvetix.rcs.helper.VideoHelper;
import io.telvetix.rcs.misc.VLog;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Records a video clip through the platform's capture app (operation REQUEST_RECORD), or plays a
 * local clip (operation REQUEST_PLAY). The extras and result codes are those of VideoHelper.
 */
public class VideoRecorderActivity extends CommonActivity {
    private static final String TAG = "VideoRecorderActivity";
    /**
     * Checked in onActivityResult, so results for any other request code are ignored.
     */
    private static final int REQUEST_VIDEO_CAPTURE = 1;

    /**
     * Given by the caller, or null when a new file is to be created.
     */
    private String videoFileName;
    /**
     * The file in the shared dir the capture app writes to, and its FileProvider URI.
     */
    private String tempFileName;
    private Uri videoURI;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // With no extras this is a new recording with no limits; 0 means no limit, because record
        // adds a limit extra only when the value is positive.
        int operation = VideoHelper.REQUEST_RECORD;
        int maxDurationMS = 0;
        long maxSizeBytes = 0;
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            operation = extras.getInt(VideoHelper.OPERATION, VideoHelper.REQUEST_RECORD);
            maxDurationMS = extras.getInt(VideoHelper.MAX_DURATION_MS, 0);
            maxSizeBytes = extras.getLong(VideoHelper.MAX_SIZE_BYTES, 0);
            videoFileName = extras.getString(VideoHelper.VIDEO_FILE_NAME);
        }

        if (operation == VideoHelper.REQUEST_PLAY) {
            play();
        } else if (savedInstanceState != null) {
            // Recreated while the capture app runs: wait for its result.
            tempFileName = savedInstanceState.getString("tempFileName");
            String uri = savedInstanceState.getString("videoURI");
            if (uri != null)
                videoURI = Uri.parse(uri);
        } else {
            // Only a fresh start launches the capture app; a recreated activity is already waiting
            // for the running capture.
            record(maxDurationMS, maxSizeBytes);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("tempFileName", tempFileName);
        // The URI is stored as its string and parsed back in onCreate; either value may be null
        // when recording never got that far.
        outState.putString("videoURI", videoURI != null ? videoURI.toString() : null);
    }

    /**
     * Plays the local file. The result is RESULT_OK however playback ends.
     */
    private void play() {
        Intent result = new Intent();
        result.putExtra(VideoHelper.VIDEO_FILE_NAME, videoFileName);
        // Set before the existence check, so the caller gets back the name it passed even when
        // nothing plays.
        setResult(RESULT_OK, result);

        if (videoFileName == null || !new File(videoFileName).exists()) {
            VLog.e(TAG, "Nothing to play: " + videoFileName);
            finish();
            return;
        }

        setContentView(R.layout.activity_video_recorder);
        VideoView videoView = (VideoView) findViewById(R.id.videoView);

        MediaController mediaController = new MediaController(this);
        mediaController.setAnchorView(videoView);
        videoView.setMediaController(mediaController);
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                VLog.e(TAG, "Playback complete");
                // Finishing here returns the result set at the start of play.
                finish();
            }
        });
        VLog.e(TAG, "Playing " + videoFileName);
        videoView.setVideoPath(videoFileName);
        videoView.start();
    }

    /**
     * Starts the capture app with the limits and an output file in the shared dir. When it cannot
     * be started the result is REQUEST_RECORD_START_FAILED with a message.
     */
    private void record(int maxDurationMS, long maxSizeBytes) {
        Intent capture = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
        // Checked before any file is created, so there is no temp file to clean up when no capture
        // app exists.
        if (capture.resolveActivity(getPackageManager()) == null) {
            VLog.e(TAG, "No video capture app");
            recordStartFailed();
            return;
        }

        // createTempFile adds a unique part between the prefix and ".mp4", so two recordings in
        // the same second still get distinct files.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        File sharedDir = new File(getFilesDir(), "shared");
        if (!sharedDir.exists()) {
            VLog.e(TAG, "Creating Shared dir " + sharedDir.getAbsolutePath());
            // The mkdirs result is not checked; a failure surfaces as the IOException from
            // createTempFile below.
            sharedDir.mkdirs();
        }
        File tempFile;
        try {
            tempFile = File.createTempFile("VIDEO_" + timeStamp + "_", ".mp4", sharedDir);
        } catch (IOException e) {
            VLog.e(TAG, "Could not create video file: " + e.getMessage());
            recordStartFailed();
            return;
        }
        tempFileName = tempFile.getAbsolutePath();
        // tempFileName is set before launching, so both recordStartFailed and onActivityResult can
        // find the file to delete or move.
        videoURI = FileProvider.getUriForFile(this, TelvetixMode.getFileProvider(), tempFile);

        capture.putExtra(MediaStore.EXTRA_OUTPUT, videoURI);
        // The duration limit is in whole seconds, the size limit in bytes.
        if (maxDurationMS > 0) {
            // Example: 2500 ms becomes 2 s. A value of 400 ms divides to 0 and is raised to 1, so
            // a small positive limit still applies.
            capture.putExtra(MediaStore.EXTRA_DURATION_LIMIT, Math.max(1, maxDurationMS / 1000));
        }
        if (maxSizeBytes > 0) {
            capture.putExtra(MediaStore.EXTRA_SIZE_LIMIT, maxSizeBytes);
        }
        // The flags grant the capture app access to videoURI only; onActivityResult revokes them.
        capture.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            startActivityForResult(capture, REQUEST_VIDEO_CAPTURE);
        } catch (ActivityNotFoundException e) {
            VLog.e(TAG, "Video capture failed to start: " + e.getMessage());
            recordStartFailed();
        } catch (SecurityException e) {
            VLog.e(TAG, "Video capture failed to start: " + e.getMessage());
            recordStartFailed();
        }
    }

    private void recordStartFailed() {
        // Removes the empty temp file from the shared dir. After a failed move, tempFileName still
        // names the clip, so it is deleted too.
        deleteTempFile();
        Intent result = new Intent();
        result.putExtra(VideoHelper.REQUEST_RECORD_ERROR_MSG, getString(R.string.no_camera));
        setResult(VideoHelper.REQUEST_RECORD_START_FAILED, result);
        finish();
    }

    private void deleteTempFile() {
        if (tempFileName != null) {
            new File(tempFileName).delete();
            // Cleared so that a second call does nothing.
            tempFileName = null;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_VIDEO_CAPTURE) {
            return;
        }
        if (videoURI != null) {
            // Revoked for every capture result, cancelled or not, before any other handling.
            revokeUriPermission(videoURI, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        // tempFileName is null when the activity was recreated without the saved field, so there
        // is no file to move.
        if (resultCode != RESULT_OK || tempFileName == null) {
            VLog.e(TAG, "Video capture cancelled, result=" + resultCode);
            deleteTempFile();
            setResult(RESULT_CANCELED);
            finish();
            return;
        }

        File tempFile = new File(tempFileName);
        // A capture app that ignored EXTRA_OUTPUT hands back its own URI instead.
        if (tempFile.length() == 0 && data != null && data.getData() != null && !data.getData().equals(videoURI)) {
            // A zero length means nothing was written to the output file. The copy fills the same
            // temp path, so the move below handles both cases alike.
            CameraHelper.copyUriToFile(this, data.getData(), tempFileName);
        }

        // A new clip goes to the account's video dir; a given name is recorded over.
        File finalFile;
        if (videoFileName != null) {
            finalFile = new File(videoFileName);
        } else {
            TelvetixApplication app = TelvetixApplication.INSTANCE;
            File videoDir = new File(getFilesDir(), "account/" + app.currentAccount.nodeId + "/" +
                    app.currentAccount.currentNamespace + "/" + app.currentAccount.username + "/video");
            if (!videoDir.exists()) {
                videoDir.mkdirs();
            }
            finalFile = new File(videoDir, tempFile.getName());
        }
        // A failed move is reported as REQUEST_RECORD_START_FAILED, and recordStartFailed then
        // deletes the temp file.
        if (!tempFile.renameTo(finalFile)) {
            VLog.e(TAG, "Could not move video to " + finalFile.getAbsolutePath());
            recordStartFailed();
            return;
        }
        // After the move nothing is left in the shared dir, so the field is cleared and later
        // cleanup has nothing to delete.
        tempFileName = null;

        // Read from the final path, since the temp path no longer exists after the move.
        double videoLengthSeconds = getLengthSeconds(finalFile.getAbsolutePath());
        VLog.e(TAG, "Recorded " + finalFile.getAbsolutePath() + " length=" + videoLengthSeconds
                + " seconds size=" + finalFile.length() + " bytes");

        Intent result = new Intent();
        result.putExtra(VideoHelper.VIDEO_FILE_NAME, finalFile.getAbsolutePath());
        result.putExtra(VideoHelper.VIDEO_LENGTH_SECONDS, videoLengthSeconds);
        setResult(RESULT_OK, result);
        finish();
    }

    /**
     * The clip length from the file's metadata, or 0 when it cannot be read.
     */
    private static double getLengthSeconds(String path) {
        double seconds = 0;
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            if (duration != null) {
                // The metadata gives milliseconds as text: "12345" becomes 12.345 seconds. A value
                // that does not parse throws NumberFormatException, which the catch below turns
                // into 0.
                seconds = Long.parseLong(duration) / 1000.;
            }
        } catch (RuntimeException e) {
            VLog.e(TAG, "Could not read video length: " + e.getMessage());
        } finally {
            try {
                // Runs in finally, so the retriever is released even when setDataSource throws.
                retriever.release();
            } catch (Exception e) {
                VLog.e(TAG, "Release failed: " + e.getMessage());
            }
        }
        return seconds;
    }
}
