/*
 * Runs a single chat room screen: it shows the room's messages, sends typed text, and captures
 * photos, videos and audio clips that go out as uploads. Text goes straight to a ChatMessageTask,
 * while media files are handed to the application's upload queue with a prepared ChatMessage, and
 * a local "upload in progress" text row is added at once. Camera and video capture return through
 * onActivityResult, keyed by the request codes below. Audio is recorded and previewed inside a
 * dialog, where the recording and playback flags decide what Stop does and the audioFileValid flag
 * decides whether OK uploads the file or deletes it.
 */
package io.telvetix.rcs;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import io.telvetix.client.TelvetixError;
import io.telvetix.rcs.adapters.ChatroomAdapter;
import io.telvetix.rcs.adapters.ChatroomListAdapter;
import io.telvetix.rcs.elements.GenericFragment;
import io.telvetix.rcs.helper.VideoHelper;
import io.telvetix.rcs.misc.Chat;
import io.telvetix.rcs.misc.ChatMessage;
import io.telvetix.rcs.misc.VLog;
import io.telvetix.rcs.tasks.ChatMessageTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.joda.time.DateTime;
import org.joda.time.format.ISODateTimeFormat;

public class ChatroomActivity extends CommonAppCompatActivity implements
		PopupMenu.OnMenuItemClickListener,
		MediaPlayer.OnCompletionListener,
		MediaPlayer.OnErrorListener,
		MediaRecorder.OnInfoListener,
		MediaPlayer.OnInfoListener,
		MediaRecorder.OnErrorListener {

	private static final String TAG = "ChatroomActivity";
	public static final String CHATID = "chatId";
	public static final String ADD = "addUser";
	/**
	 * Request codes passed to startActivityForResult; onActivityResult acts only on
	 * REQUEST_RECORD_VIDEO and REQUEST_IMAGE_CAPTURE.
	 */
	private static final int MANAGEUSERS = 1;
	private static final int REQUEST_IMAGE_CAPTURE = 2;
	private static final int REQUEST_RECORD_VIDEO = 3;
	private static final int REQUEST_PLAY_VIDEO = 4;
	private static final int REQUEST_PLAY_AUDIO = 5;
	/**
	 * Request code handed to ActivityCompat.requestPermissions in onCreate.
	 */
	private static final int GET_PERMISSIONS = 10;

	private Chat chatroom;
	private ChatMessageTask cmt;
	private String myUsername;
	private Uri photoURI;

	/**
	 * Absolute path of the photo file: first the temp file in the "shared" directory, then the
	 * renamed path in the account's images directory after capture succeeds.
	 */
	public String imageFileName;
	/**
	 * Path of the clip being recorded or previewed; null means the next recordAudio call creates a
	 * new file, and it is set back to null once the file is queued or deleted.
	 */
	private String audioFileName;
	/**
	 * Measured from the wall clock between start and stop, not read from the file.
	 */
	private double audioDurationInSeconds;

	/**
	 * True only after a recording was stopped successfully; onAudioOkClicked uploads the file only
	 * when this holds.
	 */
	private boolean audioFileValid;
	/**
	 * These two flags tell onAudioStopClicked which of the recorder and the player to shut down.
	 */
	private boolean audioPlaybackActive;
	private boolean audioRecordingActive;

	private MediaPlayer audioMediaPlayer;
	private MediaRecorder audioMediaRecorder;
	private AlertDialog audioDialog;
	private ImageButton audioRecordStartView;
	private ImageButton audioRecordStopView;
	private ImageButton audioPlayStartView;
	private TextView audioStatusView;

	/**
	 * Wall-clock milliseconds from System.currentTimeMillis, taken right after start() and stop()
	 * succeed.
	 */
	private long recordingStartTime;
	private long recordingStopTime;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_chatroom);

		// Restoring these names lets a capture or recording that outlives a recreation of this
		// screen find its file again.
		if (savedInstanceState != null) {
			// Restore the state of a photo being taken
			imageFileName = savedInstanceState.getString("imageFileName");
			photoURI = savedInstanceState.getParcelable("photoURI");
			// See if we are recording an audio message
			audioFileName = savedInstanceState.getString("audioFileName");
		}

		final TelvetixApplication app = TelvetixApplication.INSTANCE;

		Bundle b = this.getIntent().getExtras();
		// The index selects the room from the current account's chatrooms list; the Intent must
		// carry it.
		int chatroomIndex = b.getInt("chatroomIndex",-1);
		chatroom = app.currentAccount.chatrooms.get(chatroomIndex);

		// Opening the room marks it read, but only when something was unseen, so an already read
		// room is not saved again; the list adapter and the app-wide count are refreshed to match.
		if (chatroom.unseenMessages > 0) {
			chatroom.unseenMessages = 0;
			app.currentAccount.saveChatroom(chatroom.chatId);
			ChatroomListAdapter ca = app.getChatroomListAdapter();
			if (ca != null) ca.notifyDataSetChanged();
			app.updateUnseenChatMessageCount();
		}

		myUsername= TelvetixApplication.INSTANCE.currentAccount.username;

		// Setup the tool bar
		ActionBar ab = getSupportActionBar();
		ab.setDisplayHomeAsUpEnabled(true);
		setTitle(chatroom.topic);

		ListView listView = (ListView) findViewById(R.id.messagesContainer);
		Button sendButton = (Button) findViewById(R.id.chatSendButton);
		ImageButton insertMediaButton = (ImageButton) findViewById(R.id.insertMediaButton);

		final ChatroomAdapter adapter = new ChatroomAdapter(this, android.R.layout.simple_list_item_1, chatroom.messages);
		// Every change or invalidation of the adapter scrolls the list to its last row.
		adapter.registerDataSetObserver(new DataSetObserver() {
			@Override
			public void onChanged() {
				super.onChanged();
				onDataSetChanged();
			}
			@Override
			public void onInvalidated() {
				super.onInvalidated();
				onDataSetChanged();
			}
		});

		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> av, View v, int position, long id) {
				// The tapped row is looked up in the same list given to the adapter; only VVIDEO
				// and VAUDIO rows react, and other types ignore the tap.
				ChatMessage chatMessage = chatroom.messages.get(position);
				if (chatMessage.type == ChatMessage.MsgType.VVIDEO) {
					VLog.e(TAG, "Play Video");
					onPlayVideoClicked(chatMessage);

				} else if (chatMessage.type == ChatMessage.MsgType.VAUDIO) {
					VLog.e(TAG, "Play Audio");
					onPlayAudioClicked(chatMessage);
				}
			}
		});

		sendButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				EditText editText = (EditText)findViewById(R.id.messageText);

				// Hide the keyboard because we aren't editing anymore
				InputMethodManager imm = (InputMethodManager) ChatroomActivity.this.getSystemService(Activity.INPUT_METHOD_SERVICE);
				// The keyboard is hidden before the empty check, so tapping Send with no text
				// still closes it.
				imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);

				String msgText = editText.getText().toString();
				if (TextUtils.isEmpty(msgText)) {
					return;
				}
				// Joda's dateTime() formatter gives an ISO 8601 string with milliseconds and the
				// zone offset.
				String ts = DateTime.now().toString(ISODateTimeFormat.dateTime());
				ChatMessage msg = new ChatMessage();
				msg.from = myUsername;
				msg.type = ChatMessage.MsgType.TEXT;
				// The local copy carries a leading "*", while the task below sends the unprefixed
				// msgText.
				msg.message = "*" + msgText;
				msg.timestamp = ts;
				msg.localInsertion = true;

				editText.setText("");

				// The task runs asynchronously and its callback only reports errors; the local row
				// is added right away whatever the outcome.
				cmt = new ChatMessageTask(new ChatMessageTask.ChatMessageTaskCompleted() {
					@Override
					public void onCompletion(ChatMessageTask t, ChatMessageTask.OpType opType, int responseCode, String message, List<TelvetixError> errors, Throwable thrown) {
						ChatMessageTask.reportError(ChatroomActivity.this, responseCode, message, errors, thrown);
					}
				}, app.getTelvetixSDK(), ChatMessageTask.OpType.SEND, chatroom.chatId, msgText, myUsername, chatroom.topic);
				cmt.execute((Void) null);

				adapter.add(msg);
			}
		});

		insertMediaButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// inflate menu
				PopupMenu popup = new PopupMenu(ChatroomActivity.this, v);
				popup.setOnMenuItemClickListener(ChatroomActivity.this);
				popup.inflate(R.menu.insert_media_menu);
				popup.show();
			}
		});

		// Registers the adapter with the application; the media handlers below reach it through
		// app.getChatroomAdapter() to add their progress rows, and onDestroy clears it.
		app.setChatroomAdapter(adapter);

		// Scrolls to the newest message on first display, since no data change has fired yet.
		onDataSetChanged();

		// Permission flags are set here when already granted. Missing ones are requested, and
		// onRequestPermissionsResult records the answer.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			// Check if we have permission to use the audio recording features
			List<String> permissionsRequested = new ArrayList<>();
			if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
				VLog.e(TAG, "App already has permission to use audio");
				TelvetixApplication.INSTANCE.hasAudioPermission = true;
			} else {
				permissionsRequested.add(Manifest.permission.RECORD_AUDIO);
			}
			if (checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
				VLog.e(TAG, "App already has permission to use camera");
				TelvetixApplication.INSTANCE.hasCameraPermission = true;
			} else {
				permissionsRequested.add(Manifest.permission.CAMERA);
			}

			// Only missing permissions are requested: with audio granted and camera not, the array
			// holds just CAMERA.
			if (permissionsRequested.size() > 0) {
				String[] perms = permissionsRequested.toArray(new String[]{});
				ActivityCompat.requestPermissions(this, perms, GET_PERMISSIONS);
			}
		} else {
			// Before Android M, permissions are granted at install time
			TelvetixApplication.INSTANCE.hasAudioPermission = true;
			TelvetixApplication.INSTANCE.hasCameraPermission = true;
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		// Hands the answer to the shared MultiFormActivity helper, which records the media
		// permission flags.
		MultiFormActivity.recordMediaPermissions(requestCode, permissions, grantResults);
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		// This is to save running state if we are in the middle of taking a photo
		savedInstanceState.putString("imageFileName", imageFileName);
		savedInstanceState.putParcelable("photoURI", photoURI);
		savedInstanceState.putString("audioFileName", audioFileName);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu
		getMenuInflater().inflate(R.menu.chatroom_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
			case android.R.id.home:
				final TelvetixApplication app = TelvetixApplication.INSTANCE;
				if (chatroom.unseenMessages > 0) {
					chatroom.unseenMessages = 0;
					app.currentAccount.saveChatroom(chatroom.chatId);
					app.updateUnseenChatMessageCount();
				}
				// Leaving through the Up button clears the unseen count the same way onCreate
				// does, then returns RESULT_OK to the caller.
				setResult(RESULT_OK, new Intent());
				finish();
				return true;
			case R.id.action_show_users:
				VLog.e(TAG, "Manager Users");
				closeOptionsMenu();
				Intent intent = new Intent(this, ChatUsersActivity.class);
				Bundle b = new Bundle();
				b.putString(CHATID,chatroom.chatId);
				intent.putExtras(b);
				// No return here, so this case also falls through to the superclass call, whose
				// result is returned.
				startActivityForResult(intent, MANAGEUSERS);
		}
		return(super.onOptionsItemSelected(item));
	}

	// Handle menu picks
	public boolean onMenuItemClick(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.action_take_photo:
				// Take photo
				VLog.e(TAG, "Take Photo");
				takePhoto();
				break;
			case R.id.action_record_video:
				// Record video
				VLog.e(TAG, "Record Video");
				recordVideo();
				break;
			case R.id.action_record_audio:
				// Record audio
				VLog.e(TAG, "Record Audio");
				recordAudio();
				break;
		}
		return true;
	}

	/**
	 * setSelection with count - 1 jumps to the last row; the list view is looked up fresh on each
	 * call.
	 */
	private void onDataSetChanged() {
		ListView view = (ListView) findViewById(R.id.messagesContainer);
		view.setSelection(view.getCount() - 1);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		TelvetixApplication app = TelvetixApplication.INSTANCE;
		// Clears the adapter registered in onCreate so the application no longer points at this
		// screen's list.
		app.setChatroomAdapter(null);
		// A recording or playback still running in the audio dialog ends with the screen
		if (audioMediaRecorder != null) audioMediaRecorder.release();
		if (audioMediaPlayer != null) audioMediaPlayer.release();
		if (audioDialog != null) audioDialog.dismiss();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		TelvetixApplication app = TelvetixApplication.INSTANCE;
		switch (requestCode) {

			case REQUEST_RECORD_VIDEO: {
				// The recorder screen returns the file path and length as extras; a missing length
				// defaults to 0.
				if (resultCode == RESULT_OK) {
					// Get Video file name
					String videoFileName = data.getStringExtra("videoFileName");

					// Get Video length
					double videoLengthSeconds = data.getDoubleExtra("videoLengthSeconds", 0.);

					// Give the video a somewhat unique name
					String memberName = "rcs/video/" + UUID.randomUUID().toString() + ".mp4";

					// Build the chat message
					String ts = DateTime.now().toString((ISODateTimeFormat.dateTime()));
					// msg.message holds the upload name, for example "rcs/video/<uuid>.mp4", which
					// onPlayVideoClicked later appends to the server's /docs/ path.
					ChatMessage msg = new ChatMessage();
					msg.from = myUsername;
					msg.type = ChatMessage.MsgType.VVIDEO;
					msg.message = memberName;
					msg.timestamp = ts;
					msg.durationInSeconds = videoLengthSeconds;

					// Put the upload on the queue. It will be removed when the upload completes
					app.enqueueDocumentUpload(memberName, videoFileName, "video/mp4", chatroom.chatId, msg);
					// The queue is started right after enqueueing, and the ChatMessage travels
					// with the upload rather than being added to the list here.
					app.processUploadQueue();

					// Insert the "video being sent" into the list as a smoother UX than waiting for the socket
					ChatMessage inProgress = new ChatMessage();
					inProgress.from = myUsername;
					inProgress.type = ChatMessage.MsgType.TEXT;
					inProgress.message = this.getString(R.string.vid_upload_in_progress);
					inProgress.timestamp = ts;
					inProgress.localInsertion = true;
					app.getChatroomAdapter().add(inProgress);
				}
				break;
			}
			case REQUEST_IMAGE_CAPTURE: {
				if (resultCode == RESULT_OK) {
					// If no error, we know the file should exist
					File imageFile = new File(imageFileName);

					// Rename it so we know it is not a temp file
					File imagesDir = new File(getFilesDir(), "account/" + app.currentAccount.nodeId +  "/" + app.currentAccount.currentNamespace + "/" + app.currentAccount.username + "/images");
					// The photo moves from the "shared" directory that takePhoto used into a
					// per-account path built from node id, namespace and username.
					if (!imagesDir.exists()) {
						imagesDir.mkdirs();
					}
					// The renamed file keeps the temp file's name; imageFileName is updated so
					// later steps and the upload use the new path.
					File sharedImageFile = new File(imagesDir, imageFile.getName());
					imageFile.renameTo(sharedImageFile);
					imageFile = sharedImageFile;
					imageFileName = imageFile.getAbsolutePath();
					VLog.e(TAG, "imageFileName renamed to " + imageFileName);

					// Load the bitmap from disk
					Bitmap bm = TelvetixApplication.loadBitmapFromFile(this, imageFileName);

					VLog.e(TAG, "imageFileName size: " + imageFile.length());

					// Be sure Android does not leak via this shared resource
					revokeUriPermission(photoURI, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

					// If the image is too big, scale it down in place so we don't have to process it again ever
					int maxSize = 800;
					// The longest side picks an integer divisor: a 1600x1200 photo gives 1600/800
					// = 2 and becomes 800x600, while a 1000-pixel side gives 1 and the photo is
					// left as is.
					int w = bm.getWidth();
					int h = bm.getHeight();
					int scaleFactor = 1;
					if (w > h) {
						// Width is longest
						if (w > maxSize) {
							scaleFactor = w/maxSize;
						}
					} else {
						// Height is longest
						if (h > maxSize) {
							scaleFactor = h/maxSize;
						}
					}

					// Both sides are divided by the same factor, so the aspect ratio is kept apart
					// from integer rounding.
					if (scaleFactor > 1) {
						int sww = w/scaleFactor;
						int shh = h/scaleFactor;
						VLog.e(TAG, "Scaling from h=" + h + " w=" + w + " to h=" + shh + " w= " + sww);

						// extractThumbnail scales to the requested size with a center crop and,
						// with OPTIONS_RECYCLE_INPUT, recycles bm.
						Bitmap scaledImage = ThumbnailUtils.extractThumbnail(bm, sww, shh, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);

						// Write out the file
						try {
							// The scaled JPEG at quality 90 overwrites the file in place, so the
							// queued upload reads the smaller file; a failed write only prints the
							// stack trace and the flow goes on.
							FileOutputStream out = new FileOutputStream(imageFile);
							scaledImage.compress(Bitmap.CompressFormat.JPEG, 90, out);
							out.flush();
							out.close();
						} catch (Exception e) {
							e.printStackTrace();
						}
						VLog.e(TAG, "scaled imageFileName size: " + imageFile.length());
						// extractThumbnail recycled the original, so the message gets the scaled bitmap
						bm = scaledImage;
					}

					// Give the image a somewhat unique name
					String name = "rcs/image/" + UUID.randomUUID().toString() + ".jpg";

					// Build the chat message and give it the image bitmap
					String ts = DateTime.now().toString((ISODateTimeFormat.dateTime()));
					// The bitmap is kept on the message along with the upload name
					// "rcs/image/<uuid>.jpg".
					ChatMessage msg = new ChatMessage();
					msg.from = myUsername;
					msg.type = ChatMessage.MsgType.VIMAGE;
					msg.message = name;
					msg.bitmap = bm;
					msg.timestamp = ts;

					// Put the upload on the queue. It will be removed when the upload completes
					app.enqueueDocumentUpload(name, imageFileName, "image/jpeg", chatroom.chatId, msg);
					app.processUploadQueue();

					// Insert the "image being sent" into the list as a smoother UX than waiting for the socket
					ChatMessage inProgress = new ChatMessage();
					inProgress.from = myUsername;
					inProgress.type = ChatMessage.MsgType.TEXT;
					inProgress.message = this.getString(R.string.img_upload_in_progress);
					inProgress.timestamp = ts;
					inProgress.localInsertion = true;
					app.getChatroomAdapter().add(inProgress);
				}
				break;
			}
		}
	}

	/**
	 * The checks run in order: camera permission, then camera hardware, then a camera app able to
	 * take the capture intent; each failure shows its own notice and stops.
	 */
	private void takePhoto() {
		if (!TelvetixApplication.INSTANCE.hasCameraPermission) {
			GenericFragment.noCameraPermission(this);
		} else 	if (!TelvetixApplication.isCameraAvailable(this)) {
			GenericFragment.noCamera(this);
		} else {
			Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			// Ensure that there's a camera activity to handle the intent
			if (takePictureIntent.resolveActivity(this.getPackageManager()) != null) {
				// Create the File where the photo should go
				File photoFile = null;
				try {
					// This local name shadows the field and is only the temp file prefix; the
					// field is set from the created file further down.
					String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
					String imageFileName = "JPEG_" + timeStamp + "_";
					File storageDir = new File(getFilesDir(), "shared");
					if (!storageDir.exists()) {
						VLog.e(TAG, "Creating Shared dir " + storageDir.getAbsolutePath());
						storageDir.mkdirs();
					}
					// createTempFile adds a unique part between the prefix and ".jpg", so two
					// photos in the same second still get distinct files.
					photoFile = File.createTempFile(imageFileName, ".jpg", storageDir);
				} catch (IOException ioe) {
					// Error occurred while creating the File
					VLog.e(TAG, "Could not create image file");
				}
				// Continue only if the File was successfully created
				if (photoFile != null) {
					// The path and the FileProvider URI are stored before the camera starts, since
					// onActivityResult needs both.
					this.imageFileName = photoFile.getAbsolutePath();
					VLog.e(TAG, "shared imageFileName=" + this.imageFileName);
					photoURI = FileProvider.getUriForFile(this, TelvetixMode.getFileProvider(), photoFile);
					// Must run after photoURI is set, because the grants are made on that URI.
					grantFileWritePermissionsToCameraApps();
					takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
					try {
						this.startActivityForResult(takePictureIntent, REQUEST_IMAGE_CAPTURE);
					} catch (SecurityException se) {
						// A SecurityException from launching the camera is shown as the no-camera
						// notice.
						GenericFragment.noCamera(this);
					}
				}
			} else {
				GenericFragment.noCamera(this);
			}
		}
	}

	// Ensure the camera apps know that they can write to this file
	private void grantFileWritePermissionsToCameraApps() {
		// Grants read and write on photoURI to each package with an activity matching the capture
		// intent, because the camera app chosen is not known in advance.
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		List<ResolveInfo> resInfoList = this.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
		for (ResolveInfo resolveInfo : resInfoList) {
			String packageName = resolveInfo.activityInfo.packageName;
			this.grantUriPermission(packageName, photoURI, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
		}
	}

	private void recordVideo() {

		// Video needs camera permission, a camera, and audio permission, checked in that order.
		if (!TelvetixApplication.INSTANCE.hasCameraPermission) {
			GenericFragment.noCameraPermission(this);
		} else 	if (!TelvetixApplication.isCameraAvailable(this)) {
			GenericFragment.noCamera(this);
		} else	if (!TelvetixApplication.INSTANCE.hasAudioPermission) {
			GenericFragment.noAudioPermission(this);
		} else {
			Intent i = new Intent(this, VideoRecorderActivity.class);

			Bundle b = new Bundle();
			b.putInt("operation", VideoHelper.REQUEST_RECORD);
			// 300000 ms is 5 minutes and 100000000 bytes is 100 MB; a null file name lets the
			// recorder create its own.
			b.putInt("maxDurationMS", 300000); // 5 minutes max
			b.putLong("maxSizeBytes", 100000000L); // 100 MB
			b.putString("videoFileName", null); // Name the recorder should use (or null if created new)
			i.putExtras(b);
			startActivityForResult(i, REQUEST_RECORD_VIDEO);
		}

	}

	public void onPlayVideoClicked(ChatMessage msg) {
		Intent i = new Intent(this, ExoPlayerActivity.class);
		// The URL is the server address plus "/docs/" plus the message text, which for media
		// messages is the upload name; the access token goes along for the request.
		String url = TelvetixApplication.INSTANCE.getServer() + "/docs/" + msg.message;
		i.setData(Uri.parse(url))
				.putExtra("auth_token", TelvetixApplication.INSTANCE.getAccessToken())
				.putExtra("content_id", "xxx")
				.putExtra("content_type", 3)
				.putExtra("provider", "");
		startActivityForResult(i, REQUEST_PLAY_VIDEO);
	}

	public void onPlayAudioClicked(ChatMessage msg) {
		Intent i = new Intent(this, ExoPlayerActivity.class);
		String url = TelvetixApplication.INSTANCE.getServer() + "/docs/" + msg.message;
		// Same as video playback, plus the audio_only flag.
		i.setData(Uri.parse(url))
				.putExtra("auth_token", TelvetixApplication.INSTANCE.getAccessToken())
				.putExtra("audio_only", true)
				.putExtra("content_id", "xxx")
				.putExtra("content_type", 3)
				.putExtra("provider", "");
		startActivityForResult(i, REQUEST_PLAY_AUDIO);
	}

	private void recordAudio() {
		VLog.e(TAG, "recordAudio");

		if (!TelvetixApplication.INSTANCE.hasAudioPermission) {
			GenericFragment.noAudioPermission(this);
			return;
		}

		// Create audio file if the user has not already done this activity previously
		if (audioFileName == null) {
			String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
			String audioFileNamePrefix = "AUDIO_" + timeStamp + "_";
			TelvetixApplication app = TelvetixApplication.INSTANCE;
			File storageDir = new File(getFilesDir(), "account/" + app.currentAccount.nodeId +  "/" + app.currentAccount.currentNamespace + "/" + app.currentAccount.username + "/audio");
			if (!storageDir.exists()) {
				VLog.e(TAG, "Creating Audio dir " + storageDir.getAbsolutePath());
				storageDir.mkdirs();
			}
			File audioFile;
			try {
				audioFile = File.createTempFile(audioFileNamePrefix, ".m4a", storageDir);
			} catch (IOException ioe) {
				// Error occurred while creating the File
				VLog.e(TAG, "Could not create audio file");
				return;
			}
			audioFileName = audioFile.getAbsolutePath();
			// A fresh empty file is not worth uploading until a recording has been stopped into
			// it.
			audioFileValid = false;
		}

		// Create the recording UI
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		View v = this.getLayoutInflater().inflate(R.layout.dialog_record_audio, null);
		builder.setView(v);

		audioRecordStartView = (ImageButton) v.findViewById(R.id.recordStart);
		audioRecordStopView = (ImageButton) v.findViewById(R.id.stop);
		audioPlayStartView = (ImageButton) v.findViewById(R.id.playStart);
		audioStatusView = (TextView)v.findViewById(R.id.status);

		builder.setTitle(R.string.rec_audio_clip);
		// Not cancelable, so the user closes the dialog only through OK or Cancel. Both stop any
		// recorder or player and settle the file; onDestroy releases them and closes it too.
		builder.setCancelable(false);

		builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				onAudioOkClicked(null);
			}
		});
		builder.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				onAudioCancelClicked(null);
			}
		});

		audioDialog = builder.create();
		audioDialog.show();

		// Initialize the workflow UI
		setStandardButtonEnabled(audioRecordStartView, true);
		setStandardButtonEnabled(audioPlayStartView, false);
		setStandardButtonEnabled(audioRecordStopView, false);
		audioStatusView.setText(R.string.status_none);

		// Enable the button processing
		final ChatroomActivity thisObj = this; // Needed to use in onClick
		audioRecordStartView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				thisObj.onAudioRecordStartClicked(view);
			}
		});
		audioPlayStartView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				thisObj.onAudioPlaybackStartClicked(view);
			}
		});
		audioRecordStopView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				thisObj.onAudioStopClicked(view);
			}
		});

	}
	/**
	 * Enabled buttons are drawn fully opaque at 255, and disabled ones at 50, roughly 20% opacity.
	 */
	public void setStandardButtonEnabled(ImageButton button, boolean enabled) {
		if (enabled) {
			button.setImageAlpha(255);
		} else {
			button.setImageAlpha(50);
		}
		button.setEnabled(enabled);
	}

	/**
	 * Deletes the file if it exists and resets the name and validity, so the next recordAudio
	 * starts a new file.
	 */
	private void cleanupAudioFile() {
		VLog.e(TAG, "cleanupAudioFile: " + audioFileName);
		if (audioFileName != null) {
			File file = new File(audioFileName);
			if (file.exists()) file.delete();
		}
		audioFileName = null;
		audioFileValid = false;
	}

	// Stop and potentially queue this file
	public void onAudioOkClicked(View v) {
		VLog.e(TAG, "onAudioOkClicked");
		// Stop runs first while the dialog views are still set, so a running recording is
		// finalized and counted before the views are dropped.
		onAudioStopClicked(v);
		audioRecordStartView = null;
		audioRecordStopView = null;
		audioPlayStartView = null;
		audioStatusView = null;

		audioDialog.dismiss();

		// If still valid, upload it
		if (audioFileValid && audioFileName != null) {
			// Give the audio a somewhat unique name
			String name = "rcs/audio/" + UUID.randomUUID().toString() + ".m4a";

			// Build the chat message
			String ts = DateTime.now().toString((ISODateTimeFormat.dateTime()));
			ChatMessage msg = new ChatMessage();
			msg.from = myUsername;
			msg.type = ChatMessage.MsgType.VAUDIO;
			msg.message = name;
			msg.timestamp = ts;
			msg.durationInSeconds = audioDurationInSeconds;

			// Put the upload on the queue. It will be removed when the upload completes
			TelvetixApplication app = TelvetixApplication.INSTANCE;
			app.enqueueDocumentUpload(name, audioFileName, "audio/m4a", chatroom.chatId, msg);
			app.processUploadQueue();

			// Null out the filename so that we know that we have been queued
			audioFileName = null;
			audioFileValid = false;

			// Insert the "audio being sent" into the list as a smoother UX than waiting for the socket
			ChatMessage inProgress = new ChatMessage();
			inProgress.from = myUsername;
			inProgress.type = ChatMessage.MsgType.TEXT;
			inProgress.message = this.getString(R.string.aud_upload_in_progress);
			inProgress.timestamp = ts;
			inProgress.localInsertion = true;
			app.getChatroomAdapter().add(inProgress);
		} else {
			// If we don't have a file enqueued for upload, clean up
			cleanupAudioFile();
		}
	}

	// Just kill the file and we are done
	public void onAudioCancelClicked(View v) {
		VLog.e(TAG, "onAudioCancelClicked");
		// Stops any recording or playback before the file is deleted.
		onAudioStopClicked(v);
		cleanupAudioFile();
		audioRecordStartView = null;
		audioRecordStopView = null;
		audioPlayStartView = null;
		audioStatusView = null;
		audioDialog.dismiss();
	}

	public void onAudioRecordStartClicked(View v) {
		// Checked again here because the permission flag can change while the dialog is open.
		if (!TelvetixApplication.INSTANCE.hasAudioPermission) {
			GenericFragment.noAudioPermission(this);
			return;
		}

		audioMediaRecorder = new MediaRecorder();

		try {
			// setAudioSource throws RuntimeException when no microphone can be used, so that
			// failure is shown as the no-audio notice.
			audioMediaRecorder.setAudioSource(MediaRecorder.AudioSource.DEFAULT);
		} catch (RuntimeException re) {
			audioMediaRecorder.release();
			audioMediaRecorder = null;
			GenericFragment.noAudio(this);
			return;
		}

		audioMediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
		audioMediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
		audioMediaRecorder.setOutputFile(audioFileName);
		// These limits match the video ones: 5 minutes and 100 MB; reaching either fires onInfo,
		// which stops the recording.
		audioMediaRecorder.setMaxDuration(300000);
		audioMediaRecorder.setMaxFileSize(100000000L);
		audioMediaRecorder.setOnErrorListener(this);
		audioMediaRecorder.setOnInfoListener(this);
		// The file is overwritten from here on, so an earlier take no longer counts
		audioFileValid = false;
		try {
			audioMediaRecorder.prepare();
			audioMediaRecorder.start();
			// The start time is taken only after start() succeeds, so failed starts never leave a
			// time behind.
			recordingStartTime = System.currentTimeMillis();
		} catch (IllegalStateException e) {
			VLog.e(TAG, "Audio Record Start failed: " + e.getMessage());
			audioMediaRecorder.release();
			audioMediaRecorder = null;
			return;
		} catch (IOException e) {
			VLog.e(TAG, "Audio Record Start failed: " + e.getMessage());
			audioMediaRecorder.release();
			audioMediaRecorder = null;
			return;
		}

		// While recording only Stop is enabled.
		setStandardButtonEnabled(audioRecordStartView, false);
		setStandardButtonEnabled(audioRecordStopView, true);
		setStandardButtonEnabled(audioPlayStartView, false);

		audioStatusView.setText(R.string.status_recording);
		audioRecordingActive = true;
	}

	@Override
	public void onError(MediaRecorder mediaRecorder, int what, int extra) {
	}

	@Override
	public void onInfo(MediaRecorder mediaRecorder, int what, int extra) {
		// Hitting either limit is handled exactly like pressing Stop, so the clip up to that point
		// is kept and marked valid.
		if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED || what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED) {
			VLog.e(TAG, "Audio Recording stopped! what=" + what);
			onAudioStopClicked(null);
		}
	}

	/**
	 * Shuts down whichever of the recorder and the player is active and returns the dialog to a
	 * state where Record and Play are both enabled.
	 */
	public void onAudioStopClicked(View v) {
		VLog.e(TAG, "onAudioStopClicked");
		if (audioRecordingActive) {
			// Pull out the recorder and shut it down
			audioRecordingActive = false;
			try {
				// stop() throws when no valid data was captured, for example on a very short take,
				// and in that case audioFileValid stays false.
				audioMediaRecorder.stop();
				recordingStopTime = System.currentTimeMillis();
				audioMediaRecorder.release();
				audioMediaRecorder = null;
				audioFileValid = true;

				setStandardButtonEnabled(audioRecordStartView, true);
				setStandardButtonEnabled(audioRecordStopView, false);
				setStandardButtonEnabled(audioPlayStartView, true);

				File audioFile = new File(audioFileName);
				// Wall-clock difference in seconds: a start at 1000 ms and a stop at 13500 ms
				// gives 12.5.
				audioDurationInSeconds = (recordingStopTime - recordingStartTime) / 1000.;
				VLog.e(TAG, "Record Stop: audio length = "  + audioDurationInSeconds + " seconds " + " audio size = "  + audioFile.length() + " bytes");

				setAudioStatusToTime();

			} catch (IllegalStateException ise) {
				VLog.e(TAG, "Audio Record Start failed: " + ise.getMessage());
				if (audioMediaRecorder != null) audioMediaRecorder.release();
				audioMediaRecorder = null;
			} catch (RuntimeException rte) {
				// Many problems could be thrown here
				VLog.e(TAG, "Audio Record Start failed: " + rte.getMessage());
				if (audioMediaRecorder != null) audioMediaRecorder.release();
				audioMediaRecorder = null;
			}
		}
		if (audioPlaybackActive) {
			audioPlaybackActive = false;
			audioMediaPlayer.stop();
			audioMediaPlayer.release();
			audioMediaPlayer = null;
			setStandardButtonEnabled(audioRecordStartView, true);
			setStandardButtonEnabled(audioPlayStartView, true);
			setStandardButtonEnabled(audioRecordStopView, false);
			setAudioStatusToTime();
		}
	}
	private void setAudioStatusToTime() {
		// The cast applies to audioDurationInSeconds before dividing; 3725.4 seconds becomes 3725,
		// giving 1 hour, 125/60 = 2 minutes and 3725 % 60 = 5 seconds.
		int hours = (int) audioDurationInSeconds / 3600;
		int minutes = (int) audioDurationInSeconds % 3600 / 60;
		int secs = (int) audioDurationInSeconds % 60;
		String status = String.format(getString(R.string.status_recorded), hours, minutes, secs);
		audioStatusView.setText(status);
	}
	@Override
	public void onCompletion(MediaPlayer mediaPlayer) {
		VLog.e(TAG, "onCompletion");
		// When playback ends on its own, the Stop path releases the player and resets the buttons.
		onAudioStopClicked(null);
	}

	public void onAudioPlaybackStartClicked(View v) {

		// A new player is built for each preview, and onAudioStopClicked releases it.
		audioMediaPlayer = new MediaPlayer();
		audioMediaPlayer.setOnInfoListener(this);
		audioMediaPlayer.setOnErrorListener(this);
		audioMediaPlayer.setOnCompletionListener(this);
		try {
			// Only an IOException from setting the source or preparing is caught; the player is
			// then released and the buttons keep their previous state.
			audioMediaPlayer.setDataSource(audioFileName);
			audioMediaPlayer.prepare();
			audioMediaPlayer.start();

			// During playback only Stop is enabled.
			setStandardButtonEnabled(audioRecordStartView, false);
			setStandardButtonEnabled(audioPlayStartView, false);
			setStandardButtonEnabled(audioRecordStopView, true);

			audioStatusView.setText(R.string.status_playing);
			audioPlaybackActive = true;

		} catch (IOException e) {
			VLog.e(TAG, "Audio Play Start failed: " + e.getMessage());
			audioMediaPlayer.release();
			audioMediaPlayer = null;
		}
	}

	@Override
	public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
		return false;
	}

	@Override
	public boolean onInfo(MediaPlayer mediaPlayer, int what, int extra) {
		return false;
	}
}
