package io.telvetix.rcs.helper;

import android.Manifest;
import android.app.Activity;
import android.app.Fragment;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import io.telvetix.rcs.TelvetixApplication;
import io.telvetix.rcs.elements.GenericFragment;
import io.telvetix.rcs.misc.VLog;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Record an audio clip with MediaRecorder and play it back with MediaPlayer. The end of each is
 * reported through the stopListener. Recorder and player live on the UI thread, so their callbacks
 * arrive there even when the helper is called from the JavaBridge thread.
 */
public class AudioHelper {

    private final static String TAG = "AudioHelper";

    public interface AudioHelperStopListener {
        void onAudioRecordCompleted();
        void onAudioPlayCompleted();
    }

    public static final int REQUEST_PERMISSIONS = 13002;

    private Activity ctx;

    public AudioHelperStopListener stopListener;
    public String audioFileName;
    public double durationInSeconds;

    public int saveMaxDurationMS;
    public long saveMaxFileSizeBytes;
    public String saveAudioFileName;

    private MediaRecorder mediaRecorder;
    private MediaPlayer mediaPlayer;
    private boolean recordingActive;
    private boolean playbackActive;
    private long recordingStartTime;

    public AudioHelper(Activity ctx) {
        this.ctx = ctx;
    }

    public AudioHelper(Fragment fragment) {
        this.ctx = fragment.getActivity();
    }

    private static boolean onUiThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    /**
     * Returns true when the recorder was started. It returns false when the permission is being
     * requested (the arguments are kept in the save fields for the retry) or the recorder failed.
     * From another thread the work is posted to the UI thread and true is returned.
     */
    public boolean recordAudio(final int maxDurationMS, final long maxFileSizeBytes, final String fileNameOrNull) {
        if (!onUiThread()) {
            ctx.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    recordAudio(maxDurationMS, maxFileSizeBytes, fileNameOrNull);
                }
            });
            return true;
        }
        // Below API 23 there is no runtime check, and permissions are granted at install.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int check = ContextCompat.checkSelfPermission(ctx, Manifest.permission.RECORD_AUDIO);
            if (check == PackageManager.PERMISSION_DENIED) {
                // ask for permission...
                this.saveMaxDurationMS = maxDurationMS;
                this.saveMaxFileSizeBytes = maxFileSizeBytes;
                this.saveAudioFileName = fileNameOrNull;
                ActivityCompat.requestPermissions(ctx,
                        new String[]{Manifest.permission.RECORD_AUDIO},
                        REQUEST_PERMISSIONS);
                return false;
            } else {
                TelvetixApplication.INSTANCE.hasAudioPermission = true;
            }
        }
        boolean started = startRecording(maxDurationMS, maxFileSizeBytes, fileNameOrNull);
        // The web client ignores the return value and waits for a callback instead.
        if (!started && stopListener instanceof WebViewHelper) {
            ((WebViewHelper) stopListener).onAudioRecordFailed();
        }
        return started;
    }

    private boolean startRecording(int maxDurationMS, long maxFileSizeBytes, String fileNameOrNull) {
        // Whatever runs now is stopped first and reported as usual.
        stopAudio();

        // A null name creates a new file; a given name is recorded over.
        String fileName = fileNameOrNull;
        if (fileName == null) {
            String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
            String audioFileNamePrefix = "AUDIO_" + timeStamp + "_";
            TelvetixApplication app = TelvetixApplication.INSTANCE;
            File storageDir = new File(ctx.getFilesDir(), "account/" + app.currentAccount.nodeId + "/" +
                    app.currentAccount.currentNamespace + "/" + app.currentAccount.username + "/audio");
            if (!storageDir.exists()) {
                VLog.e(TAG, "Creating Audio dir " + storageDir.getAbsolutePath());
                storageDir.mkdirs();
            }
            try {
                fileName = File.createTempFile(audioFileNamePrefix, ".m4a", storageDir).getAbsolutePath();
            } catch (IOException ioe) {
                VLog.e(TAG, "Could not create audio file");
                GenericFragment.noAudio(ctx);
                return false;
            }
        }

        MediaRecorder recorder = new MediaRecorder();
        try {
            recorder.setAudioSource(MediaRecorder.AudioSource.DEFAULT);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            recorder.setOutputFile(fileName);
            recorder.setMaxDuration(maxDurationMS);
            recorder.setMaxFileSize(maxFileSizeBytes);
            recorder.setOnInfoListener(new MediaRecorder.OnInfoListener() {
                @Override
                public void onInfo(MediaRecorder mr, int what, int extra) {
                    // Reaching either limit is treated like a user stop, so the recording stays
                    // usable.
                    if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED
                            || what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED) {
                        VLog.e(TAG, "Audio Recording stopped! what=" + what);
                        stopAudio();
                    }
                }
            });
            recorder.setOnErrorListener(new MediaRecorder.OnErrorListener() {
                @Override
                public void onError(MediaRecorder mr, int what, int extra) {
                    VLog.e(TAG, "Audio Recording error what=" + what + " extra=" + extra);
                    stopAudio();
                }
            });
            recorder.prepare();
            recorder.start();
        } catch (IOException e) {
            VLog.e(TAG, "Audio Record Start failed: " + e.getMessage());
            recorder.release();
            GenericFragment.noAudio(ctx);
            return false;
        } catch (RuntimeException e) {
            VLog.e(TAG, "Audio Record Start failed: " + e.getMessage());
            recorder.release();
            GenericFragment.noAudio(ctx);
            return false;
        }
        mediaRecorder = recorder;
        audioFileName = fileName;
        durationInSeconds = 0;
        recordingStartTime = System.currentTimeMillis();
        recordingActive = true;
        VLog.e(TAG, "Recording to " + audioFileName);
        return true;
    }

    /**
     * Plays a local file. The end of playback, or a failure to start it, is reported through
     * onAudioPlayCompleted.
     */
    public void playAudio(final String fileName) {
        if (!onUiThread()) {
            ctx.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    playAudio(fileName);
                }
            });
            return;
        }
        stopAudio();

        MediaPlayer player = new MediaPlayer();
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                VLog.e(TAG, "onCompletion");
                stopAudio();
            }
        });
        // Returning false from the error listener makes MediaPlayer call onCompletion.
        player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                VLog.e(TAG, "Audio Play error what=" + what + " extra=" + extra);
                return false;
            }
        });
        try {
            player.setDataSource(fileName);
            player.prepare();
            player.start();
        } catch (IOException e) {
            playFailed(player, e);
            return;
        } catch (RuntimeException e) {
            playFailed(player, e);
            return;
        }
        mediaPlayer = player;
        playbackActive = true;
    }

    private void playFailed(MediaPlayer player, Exception e) {
        VLog.e(TAG, "Audio Play Start failed: " + e.getMessage());
        player.release();
        // Posted, because a caller marks playback active only after playAudio returns.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (stopListener != null) {
                    stopListener.onAudioPlayCompleted();
                }
            }
        });
    }

    /**
     * Stops the recording or playback in progress and reports it. Does nothing when idle.
     */
    public void stopAudio() {
        if (!onUiThread()) {
            ctx.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    stopAudio();
                }
            });
            return;
        }
        if (recordingActive) {
            recordingActive = false;
            MediaRecorder recorder = mediaRecorder;
            mediaRecorder = null;
            try {
                recorder.stop();
                // Duration is wall-clock time between start() and stop(), not read from the file.
                durationInSeconds = (System.currentTimeMillis() - recordingStartTime) / 1000.;
            } catch (RuntimeException rte) {
                // stop() throws when nothing valid was captured
                VLog.e(TAG, "Audio Record Stop failed: " + rte.getMessage());
                durationInSeconds = 0;
            }
            recorder.release();
            VLog.e(TAG, "Record Stop: audio length = " + durationInSeconds + " seconds  audio size = "
                    + new File(audioFileName).length() + " bytes");
            if (stopListener != null) {
                stopListener.onAudioRecordCompleted();
            }
        }
        if (playbackActive) {
            playbackActive = false;
            MediaPlayer player = mediaPlayer;
            mediaPlayer = null;
            try {
                player.stop();
            } catch (IllegalStateException ise) {
                VLog.e(TAG, "Audio Play Stop failed: " + ise.getMessage());
            }
            player.release();
            if (stopListener != null) {
                stopListener.onAudioPlayCompleted();
            }
        }
    }
}
