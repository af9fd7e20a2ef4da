/*
 * Records a short audio clip with record, stop and play buttons, and reports it in the form
 * response as an upload path. The fragment keeps recordActive and playActive so that recording and
 * playback never run together. A button click starts work in AudioHelper, and the helper calls
 * back through the stop-listener methods, which reset the buttons and the status text. The
 * recorded file name and duration live on the fragment and are saved and restored across instance
 * state. The nested Configuration reads them to validate, build the response or delete the file.
 */
package io.telvetix.rcs.elements;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.google.gson.JsonObject;

import io.telvetix.rcs.R;
import io.telvetix.rcs.TelvetixApplication;
import io.telvetix.rcs.helper.AudioHelper;
import io.telvetix.rcs.misc.VLog;

import java.io.File;
import java.util.UUID;

public class AudioFragment extends GenericFragment implements AudioHelper.AudioHelperStopListener {

    private static final String TAG = "AudioFragment";
    /**
     * Created again in each onCreateView with this fragment as its stop listener. After a
     * recording ends it holds the file name and the duration that the completion callback copies.
     */
    private AudioHelper helper;

    /**
     * Set only after a start succeeds and cleared only in the matching completion callback. Both
     * start handlers refuse to begin while either flag is true.
     */
    private boolean recordActive;
    private boolean playActive;
    /**
     * Null until a recording completes or is restored. A non-null value marks the element as
     * answered and is what enables playback.
     */
    private String audioFileName;
    private double durationInSeconds;

    //-------------------------------------------
    public static class Configuration extends TextViewConfiguration {

        public int maxDurationMS;
        public long maxFileSizeBytes;

        /**
         * Audio permission is always demanded for this element. With neither key in the config,
         * the limits become 10 × 1000 = 10000 ms and 100 × 1024 = 102400 bytes.
         */
        public Configuration (JsonObject config) {
            super(config);
            isAudioRequired = true;
            maxDurationMS = TelvetixApplication.getInt(config, "maxDurationSeconds", 10) * 1000; // ms
            maxFileSizeBytes  = TelvetixApplication.getInt(config, "maxSizeK", 100) * 1024; // bytes
        }

        @Override
        public String validate() {
            // Returns a message only when the element is required and nothing was recorded; null
            // means it passes.
            if (!isOptional && !wasModified)
                return fragment.getResources().getString(R.string.audio_not_optional);
            return null;
        }

        @Override
        public boolean cleanupResources() {
            // Returns true once delete was called on an existing recording, whatever delete itself
            // returned. It returns false when there is no name or no file on disk.
            AudioFragment f = (AudioFragment)fragment;
            if (f.audioFileName != null) {
                File audioFile = new File(f.audioFileName);
                if (audioFile.exists()) {
                    VLog.e(TAG, "Audio file '" + f.audioFileName + "' deleted");
                    audioFile.delete();
                    return true;
                }
            }
            return false;
        }

        @Override
        public void addResponse(JsonObject response) {
            AudioFragment f = (AudioFragment)fragment;
            // Each call queues an upload of the local recording under a new random path below
            // rcs/audio/ and puts that path in the response. Without a recording, the id maps to
            // null, which Gson stores as JSON null.
            String targetFileLocation = null;
            if (f.audioFileName != null) {
                TelvetixApplication app = (TelvetixApplication)f.getActivity().getApplication();
                targetFileLocation = "rcs/audio/" + UUID.randomUUID().toString() + ".m4a";
                app.enqueueDocumentUpload(targetFileLocation, f.audioFileName, "audio/m4a", null, null);
            }
            response.addProperty(id, targetFileLocation);
        }
    }
    //---------------------------------------------------
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        final AudioFragment thisObj = this;
        final Configuration c = (Configuration) config;

        // The helper must exist before the restored name is copied into it, so that the fragment
        // and the helper start from the same file after a restore.
        helper = new AudioHelper(this);
        helper.stopListener = this;
        if (savedInstanceState != null) {
            audioFileName = savedInstanceState.getString("audioFileName");
            durationInSeconds = savedInstanceState.getDouble("durationInSeconds");
            helper.audioFileName = audioFileName;
            // A restored recording counts as an answer, so validate does not flag the element
            // again.
            if (audioFileName != null)
                c.wasModified = true;
        }
        v = inflater.inflate(R.layout.fragment_audio, null);
        VLog.e(TAG, "onCreate");
        ImageButton recordButton = (ImageButton) v.findViewById(R.id.recordStart);
        ImageButton stopButton = (ImageButton) v.findViewById(R.id.stop);
        ImageButton playButton = (ImageButton) v.findViewById(R.id.playStart);
        TextView label = (TextView) v.findViewById(R.id.label);
        TextView status = (TextView) v.findViewById(R.id.status);

        c.setAID(recordButton, "record");
        c.setAID(stopButton, "stop");
        c.setAID(playButton, "play");
        if (c.label != null && c.label.length() > 0) {
            setTextViewProperties(label, c);
            label.setText(c.label);
        } else {
            label.setVisibility(View.GONE);
        }
        // With a recording, record and play are enabled; without one, only record is. Stop is
        // disabled in both cases because nothing is running yet.
        if (audioFileName != null) {
            setStandardButtonEnabled(recordButton, true);
            setStandardButtonEnabled(playButton, true);
            setStandardButtonEnabled(stopButton, false);
            setStatusToTime();

        } else {
            setStandardButtonEnabled(recordButton, true);
            setStandardButtonEnabled(playButton, false);
            setStandardButtonEnabled(stopButton, false);
            if (c.placeholder != null) {
                status.setText(c.placeholder);
            } else
                status.setText(R.string.status_none);
        }
        recordButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                thisObj.onRecordStartClicked(v);
            }
        });
        playButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                thisObj.onPlayStartClicked(v);
            }
        });
        stopButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Stop leaves the buttons alone. The helper's completion callback restores them,
                // guided by whichever flag is set.
                thisObj.helper.stopAudio();
            }
        });
        return v;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // These are the keys onCreateView reads back. Keeping the duration lets the status show
        // the clip length without opening the file.
        outState.putString("audioFileName", audioFileName);
        outState.putDouble("durationInSeconds", durationInSeconds);
    }

    //-------------------------------------------
    public void onRecordStartClicked(View v) {
        if (!playActive && !recordActive) {  // just checking
            Configuration c = (Configuration) config;

            // The permission check comes before recordAudio. A false result from recordAudio
            // returns before any flag or button changes, so a failed start leaves the idle layout
            // in place.
            if (!TelvetixApplication.INSTANCE.hasAudioPermission) {
                noAudioPermission(getActivity());
                return;
            }
            boolean status = helper.recordAudio(c.maxDurationMS, c.maxFileSizeBytes, this.audioFileName);
            if (!status) {
                return;
            }
            recordActive = true;
            ImageButton recordButton = (ImageButton) this.v.findViewById(R.id.recordStart);
            ImageButton stopButton = (ImageButton) this.v.findViewById(R.id.stop);
            ImageButton playButton = (ImageButton) this.v.findViewById(R.id.playStart);
            setStandardButtonEnabled(recordButton, false);
            setStandardButtonEnabled(stopButton, true);
            setStandardButtonEnabled(playButton, false);
            TextView status_tv = (TextView) this.v.findViewById(R.id.status);
            status_tv.setText(R.string.status_recording);
        }
    }

    @Override
    public void onAudioRecordCompleted() {
        // Does nothing unless a recording was started here, so a stray callback leaves the state
        // untouched.
        if (recordActive) {
            ImageButton recordButton = (ImageButton) this.v.findViewById(R.id.recordStart);
            ImageButton stopButton = (ImageButton) this.v.findViewById(R.id.stop);
            ImageButton playButton = (ImageButton) this.v.findViewById(R.id.playStart);

            recordActive = false;
            // The helper holds the file it recorded to. Copying the name here is what makes the
            // recording count for validate, addResponse and cleanupResources.
            audioFileName = helper.audioFileName;
            setStandardButtonEnabled(recordButton, true);
            setStandardButtonEnabled(stopButton, false);
            setStandardButtonEnabled(playButton, true);
            File audioFile = new File(audioFileName);
            durationInSeconds = helper.durationInSeconds;
            VLog.e(TAG, "Record Stop: audio length = " + durationInSeconds + " seconds  audio size = " + audioFile.length() + " bytes");

            setStatusToTime();
            // Marks the element as answered and clears any validation error shown for it earlier.
            config.wasModified = true;
            config.clearErrorFlag();
        }
    }

    /**
     * The record and play completion callbacks already reset the flags and buttons, so nothing is
     * left for this one.
     */
    public void onAudioStopCompleted() {
        // nothing to do
    }

    @Override
    public void onAudioPlayCompleted() {
        // Guarded like the record callback. Afterwards, record and play are enabled again and the
        // status goes back to the clip length.
        if (playActive) {
            ImageButton recordButton = (ImageButton) this.v.findViewById(R.id.recordStart);
            ImageButton stopButton = (ImageButton) this.v.findViewById(R.id.stop);
            ImageButton playButton = (ImageButton) this.v.findViewById(R.id.playStart);
            playActive = false;
            setStandardButtonEnabled(recordButton, true);
            setStandardButtonEnabled(playButton, true);
            setStandardButtonEnabled(stopButton, false);
            setStatusToTime();
        }
    }

private void setStatusToTime() {
    TextView status_tv = (TextView) this.v.findViewById(R.id.status);
    // The cast applies to durationInSeconds before the division, so the fraction is dropped first.
    // For 3725.4 seconds: 3725 / 3600 = 1 hour, 3725 % 3600 = 125 and 125 / 60 = 2 minutes, and
    // 3725 % 60 = 5 seconds.
    int hours = (int) durationInSeconds / 3600;
    int minutes = (int) durationInSeconds % 3600 / 60;
    int seconds = (int) durationInSeconds % 60;
    status_tv.setText(String.format(getString(R.string.status_recorded), hours, minutes, seconds));
}

    //-------------------------------------------
    public void onPlayStartClicked(View v) {
        // Needs a recording and no activity in progress. The buttons switch to the playing layout
        // right after playAudio is called. The stop button and onAudioPlayCompleted switch them
        // back.
        if (audioFileName != null && !playActive && !recordActive) {
            helper.playAudio(audioFileName);
            ImageButton recordButton = (ImageButton) this.v.findViewById(R.id.recordStart);
            ImageButton stopButton = (ImageButton) this.v.findViewById(R.id.stop);
            ImageButton playButton = (ImageButton) this.v.findViewById(R.id.playStart);
            setStandardButtonEnabled(recordButton, false);
            setStandardButtonEnabled(playButton, false);
            setStandardButtonEnabled(stopButton, true);
            TextView status_tv = (TextView) this.v.findViewById(R.id.status);
            status_tv.setText(R.string.status_playing);
            playActive = true;
        }
    }
}
