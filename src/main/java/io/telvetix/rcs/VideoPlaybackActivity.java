/*
 * Streams a document from the server's /docs/ path with a bearer token and plays it on a
 * SurfaceView. The activity itself serves as the MediaPlayerControl behind a MediaController.
 * onCreate sets the data source and calls prepareAsync. onPrepared sets isPrepared, attaches the
 * controller and starts playback. onCompletion clears isPrepared and sets playbackCompleted, so a
 * later start() from the controller resets the player and re-prepares the same uri and headers.
 * The query and control methods act only while the player exists and is prepared; otherwise they
 * return -1, 0 or false. onDestroy releases the player and sets it to null.
 */
package io.telvetix.rcs;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaDataSource;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.MediaController;

import io.telvetix.rcs.misc.VLog;

import java.io.FileDescriptor;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Map;

public class VideoPlaybackActivity extends CommonActivity implements
MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener,
MediaPlayer.OnVideoSizeChangedListener, SurfaceHolder.Callback, MediaController.MediaPlayerControl,
MediaPlayer.OnInfoListener, MediaPlayer.OnErrorListener {
    private static final String TAG = "VideoPlaybackActivity";

    private MediaController mMediaController;
    private MediaPlayer mMediaPlayer;
    private SurfaceView mSurfaceView;
    private SurfaceHolder holder;
    private Uri uri;
    private Handler handler;
    private String docName;
    /**
     * Kept in a field, not a local, so start() can pass the same Authorization header when it
     * replays after completion.
     */
    private Map<String, String> headers;
    /**
     * Last percent reported by onBufferingUpdate. getBufferPercentage exposes it only while
     * prepared.
     */
    private int currentBufferPercentage;
    /**
     * True from onPrepared until onCompletion. Every control method except start() does nothing,
     * or returns a default, while this is false.
     */
    private boolean isPrepared;
    /**
     * Set by onCompletion and consumed by start(), which uses it to decide whether to reset and
     * re-prepare the player.
     */
    private boolean playbackCompleted;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_playback);
        mSurfaceView = (SurfaceView) findViewById(R.id.surface_view);

        handler = new Handler();
        holder = mSurfaceView.getHolder();
        holder.addCallback(this);

        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        if (extras != null) {
            docName = extras.getString("docname");
        }

        handler = new Handler();
        holder = mSurfaceView.getHolder();
        holder.addCallback(this);

        headers = new Hashtable<String, String>();
        String url = TelvetixApplication.INSTANCE.getServer() + "/docs/" + docName;
        // The token is read once here. A replay through start() reuses this header, so it carries
        // the same token.
        headers.put("Authorization", "Bearer " + TelvetixApplication.INSTANCE.getAccessToken());
        uri = Uri.parse(url);
        VLog.e(TAG,"URL=" + uri.toString());

        mMediaController = new UnhideableMediaController(this);
        mMediaPlayer = new MyMediaPlayer();
        currentBufferPercentage = 0;
        isPrepared = false;
        playbackCompleted = false;
        try {
            VLog.e(TAG,"1 BEFORE SET DATA SOURCE");
            // The header map goes to the player so that the stream request carries the
            // Authorization header.
            mMediaPlayer.setDataSource(this, uri, headers);
            VLog.e(TAG,"1 AFTER SET DATA SOURCE");
        } catch (IOException e) {
            e.printStackTrace();
            // Without a source there is nothing to prepare or play
            finish();
            return;
        }
        mMediaPlayer.setOnBufferingUpdateListener(this);
        mMediaPlayer.setOnCompletionListener(this);
        // Registered before prepareAsync so the prepared callback cannot fire with no listener
        // attached.
        mMediaPlayer.setOnPreparedListener(this);
        // Returns at once; onPrepared runs when the stream is ready, and playback starts there,
        // not here.
        mMediaPlayer.prepareAsync();
        mMediaPlayer.setScreenOnWhilePlaying(true);
        mMediaPlayer.setOnVideoSizeChangedListener(this);
        mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mMediaPlayer.setOnInfoListener(this);
        mMediaPlayer.setOnErrorListener(this);
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
        VLog.e(TAG,"onBufferingUpdate percent:"+percent);
        currentBufferPercentage = percent;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        VLog.e(TAG,"onCompletion called");
        currentBufferPercentage = 100;
        // Clearing this routes the next start() into the replay branch and makes the query methods
        // return their defaults.
        isPrepared = false;
        playbackCompleted = true;
        // Shows the controls for 5000 ms so the user can press play to watch again.
        mMediaController.show(5000);
    }

    @Override
    public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
        VLog.e(TAG,"onVideoSizeChanged called width("+width+")  height("+height+")");
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        VLog.e(TAG,"onPrepared called");
        isPrepared = true;
        mMediaController.setMediaPlayer(this);
        mMediaController.setAnchorView(mSurfaceView);
        mMediaController.setEnabled(true);
        // Posting to the handler created on the UI thread in onCreate runs start and the
        // controller display after onPrepared returns.
        handler.post(new Runnable() {
            @Override
            public void run() {
                mMediaPlayer.start();
                mMediaController.show(5000);
            }
        });
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
        VLog.e(TAG,"surfaceChanged called");
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        VLog.e(TAG,"surfaceDestroyed called");
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        VLog.e(TAG,"surfaceCreated called");
        // Uses the field holder, which is the same surface this callback reports. Video has no
        // display until this runs, even if preparation finishes first.
        mMediaPlayer.setDisplay(this.holder);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Leaving the screen ends playback and streaming; the control methods see no player.
        mMediaPlayer.release();
        mMediaPlayer = null;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        VLog.e(TAG,"onTouchEvent:");
        // Any touch shows the controls for 5000 ms.
        mMediaController.show(5000);
        // Returning false leaves the touch unconsumed.
        return false;
    }

    /**
     * While the player is still preparing, neither flag is set and the request is dropped;
     * onPrepared starts playback on its own.
     */
    @Override
    public void start() {
        if(mMediaPlayer != null) {
            if(isPrepared) {
                VLog.e(TAG, "start: Manual request from media controller");
                mMediaPlayer.start();
            } else if(playbackCompleted) {
                VLog.e(TAG, "start: Restarting after completion");
                playbackCompleted = false;
                currentBufferPercentage = 0;
                // A completed player must return to the idle state before a new data source is set
                mMediaPlayer.reset();
                try {
                    VLog.e(TAG, "2 BEFORE SET DATA SOURCE");
                    mMediaPlayer.setDataSource(this, uri, headers);
                    VLog.e(TAG, "2 AFTER SET DATA SOURCE");
                } catch(Exception e) {
                    e.printStackTrace();
                    // The player stays idle and a later start() tries the replay again
                    playbackCompleted = true;
                    return;
                }
                // When preparation finishes, onPrepared sets isPrepared again and starts playback,
                // completing the replay.
                mMediaPlayer.prepareAsync();
            }
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        VLog.e(TAG,"ERROR: "+what+extra);
        // Returning false makes MediaPlayer call onCompletion next, so an error leaves the
        // activity in the completed state, where start() can retry.
        return false;
    }

    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra) {
        VLog.e(TAG,"INFO: "+what+extra);
        return false;
    }

    @Override
    public void pause() {
        VLog.e(TAG,"pause:");
        if(mMediaPlayer != null && isPrepared) {
            if (mMediaPlayer.isPlaying()) {
                mMediaPlayer.pause();
            }
        }
    }

    @Override
    public int getDuration() {
        // Returns -1 while no prepared player exists, so the controller gets no duration before
        // onPrepared.
        int rtn = -1;
        if(mMediaPlayer != null && isPrepared) {
            rtn = mMediaPlayer.getDuration();
            VLog.e(TAG,"getDuration: " + rtn + "ms");
        }
        return rtn;
    }

    @Override
    public int getCurrentPosition() {
        // Returns -1 under the same conditions as getDuration.
        int position = -1;
        if(mMediaPlayer != null && isPrepared) {
            position = mMediaPlayer.getCurrentPosition();
            VLog.e(TAG,"getCurrentPosition: " + position + "ms");
        }
        return position;
    }

    @Override
    public void seekTo(int pos) {
        VLog.e(TAG,"seekTo: " + pos);
        // Ignored before preparation, because seeking an unprepared player would throw
        // IllegalStateException.
        if(mMediaPlayer != null && isPrepared) {
            mMediaPlayer.seekTo(pos);
        }
    }

    @Override
    public boolean isPlaying() {
        boolean rtn = false;
        if(mMediaPlayer != null && isPrepared) {
            rtn = mMediaPlayer.isPlaying();
            VLog.e(TAG,"isPlaying: " + rtn);
        }
        return rtn;
    }

    @Override
    public int getBufferPercentage() {
        // Logs the stored percent even when it is not returned; the caller receives 0 until the
        // player is prepared.
        int rtn = 0;
        VLog.e(TAG,"getBufferPercentage: " + currentBufferPercentage);
        if(mMediaPlayer != null && isPrepared) {
            rtn = currentBufferPercentage;
        }
        return rtn;
    }

    @Override
    public boolean canPause() {
        VLog.e(TAG,"canPause:");
        return true;
    }

    @Override
    public boolean canSeekBackward() {
        VLog.e(TAG,"canSeekBackward:");
        // Returning false here and in canSeekForward disables the controller's rewind and
        // fast-forward buttons.
        return false;
    }

    @Override
    public boolean canSeekForward() {
        VLog.e(TAG,"canSeekForward:");
        return false;
    }

    @Override
    public int getAudioSessionId() {
        VLog.e(TAG,"getAudioSessionId:");
        // Returns 0 rather than the player's own session id.
        return 0;
    }

    /**
     * The back key hides the controls and closes the activity. Any other key is handled normally,
     * then show(0) keeps the controls visible until hide() is called.
     */
    class UnhideableMediaController extends MediaController {
        public UnhideableMediaController(Context context) {
            super(context);
        }

        @Override
        public boolean dispatchKeyEvent(KeyEvent event) {
            if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                mMediaController.hide();
                finish();
                return true;
            }
            boolean rtn = super.dispatchKeyEvent(event);
            show(0);
            return rtn;
        }
    }

    /**
     * Each override logs which setDataSource or start entry point was used, then delegates
     * unchanged to MediaPlayer.
     */
    class MyMediaPlayer extends MediaPlayer {
        @Override
        public void start() throws IllegalStateException {
            VLog.e(TAG,"START:");
            super.start();
        }

        @Override
        public void setDataSource(Context context, Uri uri) throws IOException, IllegalArgumentException, SecurityException, IllegalStateException {
            VLog.e(TAG,"SET DATA SOURCE 1:");
            super.setDataSource(context, uri);
        }

        @Override
        public void setDataSource(Context context, Uri uri, Map<String, String> headers) throws IOException, IllegalArgumentException, SecurityException, IllegalStateException {
            VLog.e(TAG,"SET DATA SOURCE 2:");
            super.setDataSource(context, uri, headers);
        }

        @Override
        public void setDataSource(String path) throws IOException, IllegalArgumentException, SecurityException, IllegalStateException {
            VLog.e(TAG,"SET DATA SOURCE 3:");
            super.setDataSource(path);
        }

        @Override
        public void setDataSource(FileDescriptor fd) throws IOException, IllegalArgumentException, IllegalStateException {
            VLog.e(TAG,"SET DATA SOURCE 4:");
            super.setDataSource(fd);
        }

        @Override
        public void setDataSource(FileDescriptor fd, long offset, long length) throws IOException, IllegalArgumentException, IllegalStateException {
            VLog.e(TAG,"SET DATA SOURCE 5:");
            super.setDataSource(fd, offset, length);
        }

        /**
         * MediaDataSource exists only from API 23, hence the target annotation on this overload.
         */
        @TargetApi(23)
        @Override
        public void setDataSource(MediaDataSource dataSource) throws IllegalArgumentException, IllegalStateException {
            VLog.e(TAG,"SET DATA SOURCE 6:");
            super.setDataSource(dataSource);
        }
    }
}
