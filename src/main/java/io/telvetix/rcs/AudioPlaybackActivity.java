/*
 * Streams a stored document as audio and lets the user drive it through an on-screen media
 * controller. onCreate points a MediaPlayer at the server's /docs/ path for the docname extra,
 * with a bearer token header, and prepares it asynchronously. onPrepared then binds the activity
 * as the controller's player, anchors it and posts the start. The activity implements
 * MediaPlayerControl by forwarding each call to the player, so controller and player share one
 * state. The controller is shown with no timeout, only the back key dismisses it and closes the
 * screen, and onDestroy releases the player.
 */
package io.telvetix.rcs;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.widget.MediaController;

import io.telvetix.rcs.misc.VLog;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Map;

public class AudioPlaybackActivity extends CommonActivity
		implements MediaPlayer.OnBufferingUpdateListener,
			MediaPlayer.OnCompletionListener,
			MediaPlayer.OnPreparedListener,
			MediaPlayer.OnVideoSizeChangedListener,
			MediaController.MediaPlayerControl
{

	private static final String TAG = "AudioPlaybackActivity";

	private MediaPlayer mMediaPlayer;
	private Handler handler = new Handler();
	private MediaController mMediaController;
	private String docName;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_audio_playback);

		Intent intent = getIntent();
		if (intent.getExtras() != null) {
			docName = intent.getExtras().getString("docname");
		}

		// The access token travels as an Authorization header passed to setDataSource, so the
		// player's request carries it and the URL holds only the server and document name.
		Map<String,String> headers = new Hashtable<String,String>();
		String realUrl=TelvetixApplication.INSTANCE.getServer() + "/docs/"+docName;
		headers.put("Authorization", "Bearer " + TelvetixApplication.INSTANCE.getAccessToken());
		Uri urlUri = Uri.parse(realUrl);

		mMediaController = new UnhideableMediaController(this);


		//Media Player Session
		mMediaPlayer = new MediaPlayer();
		try {
			mMediaPlayer.setDataSource(this, urlUri,headers);
		} catch (IOException e) {
			e.printStackTrace();
			// Without a source there is nothing to prepare or play
			finish();
			return;
		}
		mMediaPlayer.setOnBufferingUpdateListener(this);
		mMediaPlayer.setOnCompletionListener(this);
		mMediaPlayer.setOnPreparedListener(this);

		// prepare asynchronously; playback starts in onPrepared
		mMediaPlayer.prepareAsync();
		mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
	}


	/**
	 * A controller that never hides on its own: the back key hides it and closes the activity. Any
	 * other key is handled normally, and then the controller is shown again with timeout 0,
	 * meaning until hidden.
	 */
	class UnhideableMediaController extends MediaController {
		public UnhideableMediaController(Context context) {
			super(context);
		}

		@Override
		public boolean dispatchKeyEvent(KeyEvent event) {
			if (event.getKeyCode() == android.view.KeyEvent.KEYCODE_BACK) {
				mMediaController.hide();
				AudioPlaybackActivity.this.finish();
				return true;
			} else {
				boolean handled = super.dispatchKeyEvent(event);
				show(0);
				return handled;
			}
		}
	}

	@Override
	public void onBufferingUpdate(MediaPlayer mediaPlayer, int i) {
		VLog.e(TAG, "onBufferingUpdate percent:" + i);
	}

	@Override
	public void onCompletion(MediaPlayer mediaPlayer) {
		VLog.e(TAG, "onCompletion called");
		mMediaController.show(0);
	}

	@Override
	public void onVideoSizeChanged(MediaPlayer mediaPlayer, int width, int height) {
		VLog.e(TAG, "onVideoSizeChanged called width("+width+") or height("+height+")");
	}

	@Override
	public void onPrepared(MediaPlayer mediaPlayer) {
		VLog.e(TAG, "onPrepared called");
		mMediaController.setMediaPlayer(this);
		mMediaController.setAnchorView(findViewById(R.id.main_audio_view));
		mMediaController.setEnabled(true);
		// start and show are posted to the handler rather than called inside the callback, so they
		// run in a later pass of the main thread's message loop, the thread the activity and its
		// handler were created on.
		handler.post(new Runnable() {
			public void run() {
				VLog.e(TAG, "onPrepared POST running");
				mMediaPlayer.start();
				mMediaController.show(0);
			}
		});
	}

	@Override
	protected void onDestroy() {
		VLog.e(TAG, "onDestroy called");
		super.onDestroy();
		// The player is created only in onCreate and serves the controller while the screen
		// lives, so onDestroy stops and releases it. stop() throws while the player is still
		// preparing, so only a playing player is stopped; release ends it in any state.
		if (mMediaPlayer.isPlaying()) {
			mMediaPlayer.stop();
		}
		mMediaPlayer.release();
	}

	/**
	 * Called by the controller's play button; showing the controls first keeps them visible while
	 * playback resumes.
	 */
	@Override
	public void start() {
		VLog.e(TAG, "start: Manual");
		mMediaController.show(0);
		mMediaPlayer.start();
	}

	@Override
	public void pause() {
		VLog.e(TAG, "pause:");
		mMediaPlayer.pause();
	}

	@Override
	public int getDuration() {
		VLog.e(TAG, "getDuration:");
		return mMediaPlayer.getDuration();
	}

	@Override
	public int getCurrentPosition() {
		VLog.e(TAG, "getCurrentPosition:");
		return mMediaPlayer.getCurrentPosition();
	}

	@Override
	public void seekTo(int i) {
		VLog.e(TAG, "seekTo:");
		mMediaPlayer.seekTo(i);
	}

	@Override
	public boolean isPlaying() {
		VLog.e(TAG, "isPlaying:");
		return mMediaPlayer.isPlaying();
	}

	/**
	 * Buffering updates are only logged, so the controller is told 0 and draws no buffered
	 * portion.
	 */
	@Override
	public int getBufferPercentage() {
		VLog.e(TAG, "getBufferPercentage:");
		return 0;
	}

	/**
	 * Pause and both seek directions always report true, so the controller enables all of its
	 * buttons.
	 */
	@Override
	public boolean canPause() {
		VLog.e(TAG, "canPause:");
		return true;
	}

	@Override
	public boolean canSeekBackward() {
		VLog.e(TAG, "canSeekBackward:");
		return true;
	}

	@Override
	public boolean canSeekForward() {
		VLog.e(TAG, "canSeekForward:");
		return true;
	}

	@Override
	public int getAudioSessionId() {
		VLog.e(TAG, "getAudioSessionId:");
		return 0;
	}
}
