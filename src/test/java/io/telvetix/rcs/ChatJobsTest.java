/*
 * Drives the chat screens under Robolectric against a local TelvetixServer: creating and deleting
 * rooms, sending text, photos and audio clips, opening media players, editing members, and the
 * ways sends fail. Each test starts a server and signs alice in. Most tests set up rooms and
 * messages straight on the server through clients that sign in as a user (roomOnServer, client,
 * params), then open the room from the Chat tab after a refresh that runs UpdateIntentService by
 * hand. The app works on other threads, so checks poll with TestSupport.waitFor, and many
 * conditions idle the main looper so that posted UI work runs. Native graphics mode makes Bitmaps
 * hold real pixels, so JPEG and PNG data can be encoded and decoded.
 */
package io.telvetix.rcs;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import io.telvetix.client.BaseResponseHandler;
import io.telvetix.client.Telvetix;
import io.telvetix.client.TelvetixResponse;
import io.telvetix.rcs.misc.ChatMessage;
import io.telvetix.rcs.misc.DocumentItem;
import io.telvetix.server.TelvetixServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The chat jobs J32-J36 through the Chat tab, ChatroomActivity, SelectUsersActivity and
 * ChatUsersActivity against the server stand-in, then the rules they rest on.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChatJobsTest {

    /**
     * A new server for each test, so rooms, messages and documents start empty.
     */
    private TelvetixServer server;
    private TelvetixApplication app;
    /**
     * Set by openChatTab. refresh and the result checks use it, so they must come after a tab has
     * been opened.
     */
    private MainPageActivity main;

    @Before
    public void setUp() throws Exception {
        server = TelvetixServer.start();
        TestSupport.signIn(server, "alice");
        // Read only after sign-in, so currentAccount is alice's account.
        app = TelvetixApplication.INSTANCE;
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** J32: "New chat" with a topic and bob picked creates the room; a swipe and Yes delete it. */
    @Test
    public void chatTabCreatesAndDeletesRooms() {
        TabChatFragment tab = openChatTab();
        View warning = tab.getView().findViewById(R.id.warning);
        // With no rooms yet, the warning shows.
        assertEquals(View.VISIBLE, warning.getVisibility());

        tab.getView().findViewById(R.id.addChatButton).performClick();
        AlertDialog topicDialog = latestAlert();
        ((EditText) topicDialog.findViewById(R.id.crTopic)).setText("Site visit");
        // OK with a topic does not create the room yet; it starts SelectUsersActivity for a
        // result.
        topicDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Robolectric does not run a started activity. The picker is built from the recorded
        // intent, and its result is handed back to main by hand.
        ShadowActivity.IntentForResult pick = shadowOf(main).getNextStartedActivityForResult();
        SelectUsersActivity picker = Robolectric.buildActivity(SelectUsersActivity.class, pick.intent).setup().get();
        textIn((ListView) picker.findViewById(R.id.listView), "Bob Baker").performClick();
        picker.findViewById(R.id.selectOk).performClick();
        shadowOf(main).receiveResult(pick.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());

        JsonObject room = waitForRoom();
        assertEquals("Site visit", room.get("topic").getAsString());
        // The room's users list the creator first, then whoever was picked.
        assertEquals(names("alice", "bob"), room.get("users"));

        refresh(roomCount(1));
        final ListView list = (ListView) tab.getView().findViewById(R.id.listView);
        assertNotNull(textIn(list, "Site visit"));
        assertEquals(View.GONE, warning.getVisibility());

        // The swipe shows the row's delete action. The idle lets the confirmation dialog post and
        // show.
        TestSupport.swipeLeftAndTapMenuItem(list, 0);
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        // The confirmation is a support-library dialog, which ShadowAlertDialog does not track, so
        // it is fetched through ShadowDialog.
        android.support.v7.app.AlertDialog confirm = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The server keeps the room and marks it deleted, which is why index 0 is still
                // there to read.
                return server.chatrooms("ns1").get(0).get("deleted").getAsBoolean();
            }
        });

        // The local list empties only after a refresh brings the deletion back.
        refresh(roomCount(0));
        assertEquals(0, list.getAdapter().getCount());
        assertEquals(View.VISIBLE, warning.getVisibility());
    }

    /** J33: a typed message goes to the room on the server and, with a CHATBOT source, to the bot. */
    @Test
    public void sentTextReachesTheRoomAndTheBot() {
        JsonObject source = new JsonObject();
        source.addProperty("name", "helpdesk");
        // A source of type CHATBOT in system.sources makes the app also forward sent messages to
        // the bot.
        source.addProperty("type", "CHATBOT");
        JsonObject config = new JsonObject();
        config.addProperty("directLineSecret", "dl-secret");
        source.add("config", config);
        server.addRecord("ns1", "system.sources", source);
        // The room exists only on the server, so openRoom must first refresh to bring it in, with
        // no messages yet.
        final String chatId = roomOnServer("Deliveries", "bob");

        ChatroomActivity room = openRoom(0);
        ((EditText) room.findViewById(R.id.messageText)).setText("Where is the van?");
        room.findViewById(R.id.chatSendButton).performClick();
        // The text shows in the room at once, with a leading asterisk, without waiting for the
        // server.
        assertNotNull(textIn((ListView) room.findViewById(R.id.messagesContainer), "*Where is the van?"));

        TestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The test waits until the bot conversation has also ended, so both of its
                // activities are present.
                return server.botConversations().size() == 1
                        && server.botConversations().get(0).get("ended").getAsBoolean();
            }
        });
        JsonObject message = server.chatrooms("ns1").get(0).getAsJsonArray("messages").get(0).getAsJsonObject();
        assertEquals("alice", message.get("fromuser").getAsString());
        assertEquals("text", message.get("type").getAsString());
        assertEquals("Where is the van?", message.get("msg").getAsString());
        JsonArray activities = server.botConversations().get(0).getAsJsonArray("activities");
        JsonObject activity = activities.get(0).getAsJsonObject();
        assertEquals("Where is the van?", activity.get("text").getAsString());
        assertEquals("alice", activity.getAsJsonObject("from").get("id").getAsString());
        // The bot receives the room's id and topic in channelData, so it can tell which room a
        // message came from.
        assertEquals(chatId, activity.getAsJsonObject("channelData").get("id").getAsString());
        assertEquals("Deliveries", activity.getAsJsonObject("channelData").get("name").getAsString());
        // The message activity is followed by an endOfConversation activity.
        assertEquals("endOfConversation", activities.get(1).getAsJsonObject().get("type").getAsString());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // With the bot service down, its gateway answers 503 with no body: the delivered message
        // is still reported as sent
        server.setDirectLineOutage(503);
        send(room, "Is it late?");
        assertEquals("Is it late?", waitForMessages(2).get(1).get("msg").getAsString());
        // The message is on the server before the send task finishes, so the wait for the task is
        // needed before the check that no error dialog appeared.
        waitForSend(room);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    /**
     * J34: a new user allows the room's own permission prompt; then a photo from the "+" menu is
     * scaled to 800 px, uploaded, then sent as a vimage message.
     */
    @Test
    public void photoFromThePlusMenuIsUploadedThenSent() throws Exception {
        final String chatId = roomOnServer("Site visit", "bob");
        // The system camera feature and a resolved activity for ACTION_IMAGE_CAPTURE make the room
        // offer Take photo and start the capture.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "com.example.camera.Capture";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);

        ChatroomActivity room = openRoom(0);
        // The room asks for permissions as soon as it opens. The test grants them and reports the
        // result with two grants, which assumes the prompt asked for two permissions.
        ShadowActivity.PermissionsRequest prompt = shadowOf(room).getLastRequestedPermission();
        shadowOf(app).grantPermissions(prompt.requestedPermissions);
        room.onRequestPermissionsResult(prompt.requestCode, prompt.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        pickFromPlusMenu(room, R.id.action_take_photo);
        ShadowActivity.IntentForResult capture = shadowOf(room).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
        // The capture intent must name an output URI; the room later reads the photo from its
        // imageFileName.
        assertNotNull(capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
        // The camera app writes a 1600 x 1200 photo to the file behind the URI
        FileOutputStream out = new FileOutputStream(room.imageFileName);
        // A 1600 by 1200 photo is halved to 800 by 600: the width becomes 800 and the height keeps
        // the 4:3 ratio, as checked on the uploaded image.
        Bitmap.createBitmap(1600, 1200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
        // The result carries no data, because the photo is read from the file that was named as
        // output.
        shadowOf(room).receiveResult(capture.intent, Activity.RESULT_OK, null);
        // The message queued with the upload holds the scaled photo, still drawable
        Bitmap queued = ((DocumentItem) app.uploadItemsQueue.get(0)).chatMessage.bitmap;
        assertFalse(queued.isRecycled());
        assertEquals(800, queued.getWidth());
        assertNotNull(textIn((ListView) room.findViewById(R.id.messagesContainer), app.getString(R.string.img_upload_in_progress)));

        final List<JsonObject> messages = waitForMessages(1);
        JsonObject message = messages.get(0);
        assertEquals("vimage", message.get("type").getAsString());
        String name = message.get("msg").getAsString();
        // The document name is rcs/image/, then 36 hex digits and dashes, then .jpg; the name is
        // generated, not fixed.
        assertTrue(name, name.matches("rcs/image/[-0-9a-f]{36}\\.jpg"));
        byte[] document = server.document("ns1", name);
        Bitmap uploaded = BitmapFactory.decodeByteArray(document, 0, document.length);
        assertEquals(800, uploaded.getWidth());
        assertEquals(600, uploaded.getHeight());
        JsonObject record = server.records("ns1", "system.documents").get(0);
        assertEquals(name, record.get("name").getAsString());
        // The document's ars_group is "cr-" followed by the room's chatId, which ties the upload
        // to the room.
        assertEquals("cr-" + chatId, record.get("ars_group").getAsString());
        assertTrue(app.uploadItemsQueue.isEmpty());

        // The sent message starts an update, which puts the photo from /docs/ in place of the upload line
        TestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // peek leaves the intent in place, so the next line can still take it and run the
                // service.
                return shadowOf(app).peekNextStartedService() != null;
            }
        });
        // Robolectric does not run started services; the update is run here by hand.
        Robolectric.buildIntentService(UpdateIntentService.class, shadowOf(app).getNextStartedService()).create().handleIntent();
        final ListView list = (ListView) room.findViewById(R.id.messagesContainer);
        TestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
                // The room must hold exactly one row, and that row's image view must be showing.
                View image = list.getChildCount() == 1 ? list.getChildAt(0).findViewById(R.id.imgMessage) : null;
                return image != null && image.getVisibility() == View.VISIBLE;
            }
        });
        // The shown drawable is 800 wide, the same scaled photo that was uploaded.
        assertEquals(800, ((ImageView) list.getChildAt(0).findViewById(R.id.imgMessage)).getDrawable().getIntrinsicWidth());
    }

    /** J35: tapping a video or audio message hands the /docs/ URL and token to the matching player. */
    @Test
    public void tapOnAMediaMessageOpensItsPlayer() {
        String chatId = roomOnServer("Site visit", "bob");
        Telvetix bob = client("bob");
        JsonObject twelveSeconds = new JsonObject();
        // 12.0 seconds of metadata becomes "(12 s)" in the row's label.
        twelveSeconds.addProperty("durationInSeconds", 12.0);
        assertEquals(200, bob.execute("Chat.sendMessage", params(chatId, "vvideo", "rcs/video/v1.mp4", twelveSeconds)).getStatusCode());
        assertEquals(200, bob.execute("Chat.sendMessage", params(chatId, "vaudio", "rcs/audio/a1.m4a", null)).getStatusCode());

        // Two messages from bob, so the refresh waits for both before the room opens.
        ChatroomActivity room = openRoom(2);
        ListView list = (ListView) room.findViewById(R.id.messagesContainer);
        // The click is on the row view itself, found by climbing up from its label, at list
        // position 0.
        list.performItemClick(rowOf(list, textIn(list, "Tap to play the video (12 s)")), 0, 0);
        ShadowActivity.IntentForResult video = shadowOf(room).getNextStartedActivityForResult();
        // The player gets the document's URL under /docs/ on the server and the account's access
        // token as an extra.
        assertEquals(server.getUrl() + "/docs/rcs/video/v1.mp4", video.intent.getDataString());
        assertEquals(app.currentAccount.accessToken, video.intent.getStringExtra("auth_token"));
        // ExoPlayerActivity only forwards: for a video it starts VideoPlaybackActivity with the
        // docname and then finishes.
        assertEquals("rcs/video/v1.mp4", playerOpenedBy(video.intent, VideoPlaybackActivity.class));

        // With no duration metadata, the audio row's label has no seconds.
        list.performItemClick(rowOf(list, textIn(list, "Tap to play the audio clip")), 1, 1);
        ShadowActivity.IntentForResult audio = shadowOf(room).getNextStartedActivityForResult();
        assertTrue(audio.intent.getBooleanExtra("audio_only", false));
        assertEquals("rcs/audio/a1.m4a", playerOpenedBy(audio.intent, AudioPlaybackActivity.class));
    }

    /** J36: on Back, ticked carol is added and unticked bob removed, on the server and in the room. */
    @Test
    public void membersScreenAddsAndRemovesUsers() {
        final String chatId = roomOnServer("Site visit", "bob");
        ChatroomActivity room = openRoom(0);
        shadowOf(room).clickMenuItem(R.id.action_show_users);
        ShadowActivity.IntentForResult manage = shadowOf(room).getNextStartedActivityForResult();
        final ChatUsersActivity members = Robolectric.buildActivity(ChatUsersActivity.class, manage.intent).setup().get();
        ListView list = (ListView) members.findViewById(R.id.listView);
        // The first click ticks carol; the second unticks bob.
        checkBoxOf(list, "Carol Cole").performClick();
        checkBoxOf(list, "Bob Baker").performClick();

        // The change is sent to the server only on Back, and the screen finishes once that is
        // done.
        members.onBackPressed();
        TestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return members.isFinishing();
            }
        });
        assertEquals(names("alice", "carol"), server.chatrooms("ns1").get(0).get("users"));
        // The room's local usernames are also updated, in the same order as on the server.
        assertEquals(java.util.Arrays.asList("alice", "carol"), app.currentAccount.chatHash.get(chatId).usernames);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    /** A topic of spaces keeps the topic dialog open and asks for a topic; nobody picked creates nothing. */
    @Test
    public void newChatNeedsATopicAndAPickedUser() {
        TabChatFragment tab = openChatTab();
        tab.getView().findViewById(R.id.addChatButton).performClick();
        AlertDialog topicDialog = latestAlert();
        ((EditText) topicDialog.findViewById(R.id.crTopic)).setText("   ");
        topicDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(app.getString(R.string.missing_topic), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertTrue(topicDialog.isShowing());
        // With the topic refused, no picker has been started.
        assertNull(shadowOf(main).getNextStartedActivity());

        ((EditText) topicDialog.findViewById(R.id.crTopic)).setText("Lunch");
        topicDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(main).getNextStartedActivityForResult();
        SelectUsersActivity picker = Robolectric.buildActivity(SelectUsersActivity.class, pick.intent).setup().get();
        // OK with nobody ticked, and then the picker's result is still passed back to main.
        picker.findViewById(R.id.selectOk).performClick();
        shadowOf(main).receiveResult(pick.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        ShadowLooper.idleMainLooper();
        // Nobody picked means no room is created on the server.
        assertEquals(0, server.chatrooms("ns1").size());
    }

    /** Unticking every member is refused: the dialog shows, the screen stays and the server is untouched. */
    @Test
    public void removingEveryMemberIsRefused() {
        roomOnServer("Site visit", "bob");
        ChatroomActivity room = openRoom(0);
        shadowOf(room).clickMenuItem(R.id.action_show_users);
        ChatUsersActivity members = Robolectric.buildActivity(ChatUsersActivity.class,
                shadowOf(room).getNextStartedActivityForResult().intent).setup().get();
        ListView list = (ListView) members.findViewById(R.id.listView);
        // Unticking alice as well leaves no members at all.
        checkBoxOf(list, "alice").performClick();
        checkBoxOf(list, "Bob Baker").performClick();

        members.onBackPressed();
        assertEquals(app.getString(R.string.delete_not_allowed), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertFalse(members.isFinishing());
        // The refusal happens before any call to the server, so the users are unchanged.
        assertEquals(names("alice", "bob"), server.chatrooms("ns1").get(0).get("users"));
    }

    /** A refused send (room deleted meanwhile) and a send with a revoked token end in their dialogs. */
    @Test
    public void failedSendsAreReportedInADialog() {
        String chatId = roomOnServer("Site visit", "bob");
        ChatroomActivity room = openRoom(0);
        // Bob deletes the room on the server while alice still has it open.
        assertEquals(200, client("bob").execute("Chat.deleteChatroom", params(chatId)).getStatusCode());
        send(room, "Anyone there?");
        String refused = latestAlertMessage();
        // chattask_err formatted with an empty string gives the fixed prefix; the server's error
        // text follows it.
        assertTrue(refused, refused.startsWith(String.format(app.getString(R.string.chattask_err), "")));
        assertTrue(refused, refused.contains("notFound: No chat room \"" + chatId + "\""));

        // The token is revoked on the server with a separate client. The response handler does
        // nothing, and the app's copy of the token is left as it was.
        new Telvetix(server.getUrl()).revoke(app.currentAccount.accessToken, new BaseResponseHandler());
        send(room, "Hello?");
        // A refused token gets its own message, not the generic error.
        assertEquals(app.getString(R.string.chattask_authfailed), latestAlertMessage());
    }

    /** An audio clip recorded in the "+" menu dialog is uploaded and sent with its duration; Cancel drops it. */
    @Test
    public void recordedAudioClipIsSentWithItsDuration() {
        roomOnServer("Site visit", "bob");
        // Granting both permissions up front means no permission prompt gets in the way of the
        // recorder dialog.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        // The controller is kept so that the room can be torn down later while a clip is
        // recording.
        ActivityController<ChatroomActivity> screen = roomController(0);
        ChatroomActivity room = screen.get();

        pickFromPlusMenu(room, R.id.action_record_audio);
        AlertDialog recorder = ShadowAlertDialog.getLatestAlertDialog();
        recorder.findViewById(R.id.recordStart).performClick();
        // Cancel after Start drops the clip: nothing is queued for upload.
        recorder.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(app.uploadItemsQueue.isEmpty());

        pickFromPlusMenu(room, R.id.action_record_audio);
        recorder = ShadowAlertDialog.getLatestAlertDialog();
        ImageButton start = (ImageButton) recorder.findViewById(R.id.recordStart);
        start.performClick();
        // Start is disabled while recording, so a second tap cannot start another recording.
        assertFalse(start.isEnabled());
        // Two seconds of looper time give the clip a duration above zero.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        recorder.findViewById(R.id.stop).performClick();
        recorder.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        JsonObject message = waitForMessages(1).get(0);
        assertEquals("vaudio", message.get("type").getAsString());
        // The clip is stored as rcs/audio/, then 36 hex digits and dashes, then .m4a, and its
        // duration goes in the message metadata.
        assertTrue(message.get("msg").getAsString().matches("rcs/audio/[-0-9a-f]{36}\\.m4a"));
        assertTrue(message.getAsJsonObject("metadata").get("durationInSeconds").getAsDouble() > 0);
        assertNotNull(server.document("ns1", message.get("msg").getAsString()));

        // The room goes (e.g. a rotation) while a clip records: the recording dialog goes with it
        pickFromPlusMenu(room, R.id.action_record_audio);
        recorder = ShadowAlertDialog.getLatestAlertDialog();
        recorder.findViewById(R.id.recordStart).performClick();
        // Tearing the room down while it records must also dismiss the recorder dialog.
        screen.pause().stop().destroy();
        assertFalse(recorder.isShowing());
    }

    /**
     * A download started for an image row is not shown in that row once it has been recycled for
     * another message; the image stays with its message and shows when it is scrolled to again.
     */
    @Test
    public void downloadedImageStaysWithItsMessageWhenTheRowIsRecycled() throws IOException {
        String chatId = roomOnServer("Site visit", "bob");
        Telvetix bob = client("bob");
        // A 120 by 90 PNG is uploaded by bob and sent as an image message, so the width 120 can be
        // checked once it shows.
        File photo = new File(app.getFilesDir(), "site.png");
        FileOutputStream out = new FileOutputStream(photo);
        Bitmap.createBitmap(120, 90, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        assertEquals(200, bob.upload(photo, "image/png", "rcs/image/site.png").getStatusCode());
        assertEquals(200, bob.execute("Chat.sendMessage", params(chatId, "vimage", "rcs/image/site.png", null)).getStatusCode());
        // 24 text lines after the image make 25 messages, enough for the image row to scroll out
        // of view and its view to be reused.
        for (int i = 1; i <= 24; i++) {
            assertEquals(200, bob.execute("Chat.sendMessage", params(chatId, "text", "Line " + i)).getStatusCode());
        }

        ChatroomActivity room = openRoom(25);
        ListView list = (ListView) room.findViewById(R.id.messagesContainer);
        // Scrolled to the top the image row starts its download; scrolled down and back to the
        // second message before the download ends, that row's view shows a text message
        list.setSelection(0);
        layOut(list);
        list.setSelection(24);
        layOut(list);
        list.setSelection(1);
        layOut(list);
        // The downloaded bitmap is stored on the message, in the local model, not on the row's
        // view.
        final ChatMessage image = app.currentAccount.chatrooms.get(0).messages.get(0);
        TestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return image.bitmap != null;
            }
        });
        // None of the visible rows may show the image, even if one of them is the view that
        // started the download.
        for (int i = 0; i < list.getChildCount(); i++) {
            assertEquals(View.GONE, list.getChildAt(i).findViewById(R.id.imgMessage).getVisibility());
            assertEquals(View.VISIBLE, list.getChildAt(i).findViewById(R.id.txtMessage).getVisibility());
        }

        // Back at the top, the image row is bound again and shows the bitmap from its message.
        list.setSelection(0);
        layOut(list);
        ImageView shown = (ImageView) list.getChildAt(0).findViewById(R.id.imgMessage);
        assertEquals(View.VISIBLE, shown.getVisibility());
        assertEquals(120, shown.getDrawable().getIntrinsicWidth());
    }

    /**
     * The players of tapped media messages: a source that cannot be opened closes them, the audio
     * player still answers its controller after the user leaves and comes back, a failed replay
     * leaves the video player idle, and closing the screens releases the players.
     */
    @Test
    public void mediaPlayersSurviveFailedSourcesAndLeaving() {
        String chatId = roomOnServer("Site visit", "bob");
        Telvetix bob = client("bob");
        assertEquals(200, bob.execute("Chat.sendMessage", params(chatId, "vvideo", "rcs/video/v1.mp4", null)).getStatusCode());
        assertEquals(200, bob.execute("Chat.sendMessage", params(chatId, "vaudio", "rcs/audio/a1.m4a", null)).getStatusCode());
        ChatroomActivity room = openRoom(2);
        ListView list = (ListView) room.findViewById(R.id.messagesContainer);
        list.performItemClick(rowOf(list, textIn(list, "Tap to play the video")), 0, 0);
        // Each tap goes through ExoPlayerActivity, and playerIntent returns the intent it forwards
        // to the real player screen.
        Intent video = playerIntent(shadowOf(room).getNextStartedActivityForResult().intent);
        list.performItemClick(rowOf(list, textIn(list, "Tap to play the audio clip")), 1, 1);
        Intent audio = playerIntent(shadowOf(room).getNextStartedActivityForResult().intent);

        List<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();
        // Players are collected in the order they are made, so index 0 is the video player and
        // index 1 the audio player.
        collectPlayers(players, false);
        DataSource videoSource = docSource("rcs/video/v1.mp4");
        DataSource audioSource = docSource("rcs/audio/a1.m4a");
        // Both sources report 5000 ms of media and prepare with no delay.
        ShadowMediaPlayer.addMediaInfo(videoSource, new ShadowMediaPlayer.MediaInfo(5000, 0));
        ShadowMediaPlayer.addMediaInfo(audioSource, new ShadowMediaPlayer.MediaInfo(5000, 0));

        // The video plays to its end; its replay cannot reach the server, so the player stays idle
        ActivityController<VideoPlaybackActivity> videoScreen = Robolectric.buildActivity(VideoPlaybackActivity.class, video).setup();
        actAsOnADevice(players.get(0));
        // Six seconds of looper time run past the 5 s video, so it completes.
        ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS);
        assertEquals(ShadowMediaPlayer.State.PLAYBACK_COMPLETED, players.get(0).getState());
        // From now on, opening the video source fails, so the replay cannot prepare.
        ShadowMediaPlayer.addException(videoSource, new IOException("Network is unreachable"));
        videoScreen.get().start();
        assertFalse(videoScreen.get().isPlaying());
        videoScreen.pause().stop().destroy();
        // Destroying the screen releases the player, which leaves it in END.
        assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());

        // The user leaves the audio player for another app and comes back to it
        ActivityController<AudioPlaybackActivity> audioScreen = Robolectric.buildActivity(AudioPlaybackActivity.class, audio).setup();
        actAsOnADevice(players.get(1));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // Pause and stop, then restart, start and resume, play the user leaving the screen and
        // coming back.
        audioScreen.pause().stop();
        audioScreen.restart().start().resume();
        audioScreen.get().start();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(audioScreen.get().isPlaying());
        // The duration is the 5000 ms set by addMediaInfo.
        assertEquals(5000, audioScreen.get().getDuration());
        audioScreen.pause().stop().destroy();
        assertEquals(ShadowMediaPlayer.State.END, players.get(1).getState());

        // Opened while the server is out of reach, each player screen closes
        collectPlayers(players, true);
        // Both sources now fail (the video source has failed since earlier), so each new screen
        // must close itself.
        ShadowMediaPlayer.addException(audioSource, new IOException("Network is unreachable"));
        assertTrue(Robolectric.buildActivity(VideoPlaybackActivity.class, video).setup().get().isFinishing());
        assertTrue(Robolectric.buildActivity(AudioPlaybackActivity.class, audio).setup().get().isFinishing());
    }

    // ------------------------------------------------------------------ helpers

    /** The main page with its Chat tab selected. */
    private TabChatFragment openChatTab() {
        // Kept in the main field for refresh and for the tests that read results from main.
        main = Robolectric.buildActivity(MainPageActivity.class).setup().get();
        TabLayout tabs = (TabLayout) main.findViewById(R.id.tab_layout);
        // The Chat tab is the fifth tab, at index 4.
        tabs.getTabAt(4).select();
        // The short idle lets the fragment attach, so the search below can find it.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof TabChatFragment) {
                return (TabChatFragment) f;
            }
        }
        throw new AssertionError("no Chat tab");
    }

    /** Menu Refresh, with the update service that it starts run, until the condition holds. */
    private void refresh(Callable<Boolean> until) {
        shadowOf(main).clickMenuItem(R.id.action_refresh);
        // Refresh must start UpdateIntentService; the check fails if it starts anything else.
        Intent update = shadowOf(app).getNextStartedService();
        assertEquals(UpdateIntentService.class.getName(), update.getComponent().getClassName());
        // Robolectric does not run the service on its own, so it is built and handled here.
        Robolectric.buildIntentService(UpdateIntentService.class, update).create().handleIntent();
        TestSupport.waitFor(until);
        // Lets the UI show what the update brought.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
    }

    private Callable<Boolean> roomCount(final int count) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Polled from waitFor; it reads the local account's room list, not the server's.
                return app.currentAccount.chatrooms.size() == count;
            }
        };
    }

    /** The first chat room, opened from the Chat tab after a refresh that brought its messages. */
    private ChatroomActivity openRoom(final int messages) {
        return roomController(messages).get();
    }

    /** openRoom, with the controller that drives the room's life cycle. */
    private ActivityController<ChatroomActivity> roomController(final int messages) {
        TabChatFragment tab = openChatTab();
        refresh(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The wait ends only when the one room has exactly the expected number of
                // messages, so the room opens with all of them.
                return app.currentAccount.chatrooms.size() == 1
                        && app.currentAccount.chatrooms.get(0).messages.size() == messages;
            }
        });
        ListView list = (ListView) tab.getView().findViewById(R.id.listView);
        // Tapping the first row opens room index 0, as the intent extra confirms.
        list.performItemClick(list.getChildAt(0), 0, 0);
        Intent enter = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(0, enter.getIntExtra(TabChatFragment.CHATROOM_INDEX, -1));
        ActivityController<ChatroomActivity> room = Robolectric.buildActivity(ChatroomActivity.class, enter).setup();
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        return room;
    }

    /** Lays the list out at once, as the next frame would, without running the main looper. */
    private static void layOut(ListView list) {
        // Measures with the list's current size and then lays it out, so the rows are bound
        // synchronously and the recycling steps run in a fixed order.
        list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
        list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
    }

    /** Runs the main looper until the room's latest send has ended and reported its outcome. */
    private static void waitForSend(final ChatroomActivity room) {
        TestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                // The room keeps its send task in the private field cmt, which is read here by
                // reflection.
                Field task = ChatroomActivity.class.getDeclaredField("cmt");
                task.setAccessible(true);
                // AsyncTask reports FINISHED only after onPostExecute, so the send's outcome has
                // been handled by then.
                return ((AsyncTask<?, ?, ?>) task.get(room)).getStatus() == AsyncTask.Status.FINISHED;
            }
        });
    }

    /** Starts ExoPlayerActivity with the intent; returns the intent it hands to the player. */
    private static Intent playerIntent(Intent intent) {
        // Only create runs, which is enough for the activity to forward the intent.
        ExoPlayerActivity exo = Robolectric.buildActivity(ExoPlayerActivity.class, intent).create().get();
        return shadowOf(exo).getNextStartedActivity();
    }

    /** The players' data source for a document: its /docs/ URL with the access token. */
    private DataSource docSource(String docName) {
        Map<String, String> headers = new HashMap<String, String>();
        // The Bearer header uses the app's current token. It must match the source the screens
        // set, so that the media info and exceptions registered on it reach their players.
        headers.put("Authorization", "Bearer " + app.getAccessToken());
        return DataSource.toDataSource(app, Uri.parse(server.getUrl() + "/docs/" + docName), headers);
    }

    /**
     * Collects the media players made from now on. With onDevice, a call that their state does
     * not allow throws at once, as on a device.
     */
    private static void collectPlayers(final List<ShadowMediaPlayer> players, final boolean onDevice) {
        // There is a single create listener. A later call replaces it and keeps adding to the list
        // that is passed in.
        ShadowMediaPlayer.setCreateListener(new ShadowMediaPlayer.CreateListener() {
            @Override
            public void onCreate(android.media.MediaPlayer player, ShadowMediaPlayer shadow) {
                if (onDevice) {
                    actAsOnADevice(shadow);
                }
                players.add(shadow);
            }
        });
    }

    /**
     * From now on a call that the player's state does not allow throws, as on a device. A player
     * that prepares is set so only once the screen is up: unlike a device, the stand-in refuses
     * the stream type that the screens set while it prepares.
     */
    private static void actAsOnADevice(ShadowMediaPlayer player) {
        player.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
    }

    private static void pickFromPlusMenu(ChatroomActivity room, int item) {
        room.findViewById(R.id.insertMediaButton).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // The item's listener is called directly instead of clicking inside the popup.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(item));
    }

    private static void send(ChatroomActivity room, String text) {
        // Clears the recorded dialogs, so later dialog checks see only what this send brings up.
        ShadowAlertDialog.reset();
        ((EditText) room.findViewById(R.id.messageText)).setText(text);
        room.findViewById(R.id.chatSendButton).performClick();
    }

    private static String latestAlertMessage() {
        TestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ShadowAlertDialog.getLatestAlertDialog() != null;
            }
        });
        // Waits for any alert, then returns its message as a string.
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /** The latest android.app.AlertDialog, once it shows. */
    private static AlertDialog latestAlert() {
        TestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
                // Also waits for isShowing, so the caller can type into the dialog at once.
                return d != null && d.isShowing();
            }
        });
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** The text view showing the text in one of the list's rows (the list is laid out first). */
    private static TextView textIn(final ListView list, final String text) {
        // A one-slot array lets the anonymous class hand back the view it finds.
        final TextView[] found = new TextView[1];
        TestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Each poll idles first, so rows that are still pending get laid out before the
                // search.
                ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
                // Searches only the rows that are on screen and stops at the first match.
                for (int i = 0; i < list.getChildCount() && found[0] == null; i++) {
                    found[0] = find(list.getChildAt(i), text);
                }
                return found[0] != null;
            }
        });
        return found[0];
    }

    private static TextView find(View view, String text) {
        // Depth first, with an exact match on the whole text; the first match found is returned.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static View rowOf(ListView list, View inRow) {
        View v = inRow;
        // Climbs up until the parent is the list itself; the view passed in must be inside one of
        // the list's rows.
        while (v.getParent() != list) {
            v = (View) v.getParent();
        }
        return v;
    }

    private static CheckBox checkBoxOf(final ListView list, final String name) {
        TestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The rows exist only after the members have loaded into the adapter.
                return list.getAdapter().getCount() > 0;
            }
        });
        View row = rowOf(list, textIn(list, name));
        return (CheckBox) row.findViewById(R.id.list_checkbox);
    }

    /** Starts ExoPlayerActivity with the intent; returns the docname it hands to the expected player. */
    private static String playerOpenedBy(Intent intent, Class<? extends Activity> player) {
        ExoPlayerActivity exo = Robolectric.buildActivity(ExoPlayerActivity.class, intent).create().get();
        Intent next = shadowOf(exo).getNextStartedActivity();
        assertEquals(player.getName(), next.getComponent().getClassName());
        // Also checks that ExoPlayerActivity finishes once it has forwarded the intent.
        assertTrue(exo.isFinishing());
        return next.getStringExtra("docname");
    }

    /** Creates a room as alice with the other user, straight on the server. */
    private String roomOnServer(String topic, String other) {
        // Chat.createChatroom takes an empty first value, the topic and the member names.
        TelvetixResponse r = client("alice").execute("Chat.createChatroom", params("", topic, names("alice", other)));
        assertEquals(200, r.getStatusCode());
        return ((JsonObject) r.getBody()).get("chatId").getAsString();
    }

    private Telvetix client(String username) {
        Telvetix t = new Telvetix(server.getUrl());
        // Each user signs in with its name as both the username and the password.
        assertEquals(200, t.authenticate(username, username).getStatusCode());
        return t;
    }

    private JsonObject waitForRoom() {
        TestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return server.chatrooms("ns1").size() == 1;
            }
        });
        return server.chatrooms("ns1").get(0);
    }

    private List<JsonObject> waitForMessages(final int count) {
        TestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Reads the first room on the server and waits for an exact count, so extra
                // messages would keep the wait going.
                return server.chatrooms("ns1").get(0).getAsJsonArray("messages").size() == count;
            }
        });
        // The JSON messages are copied into a list of objects in server order.
        List<JsonObject> out = new java.util.ArrayList<JsonObject>();
        for (com.google.gson.JsonElement e : server.chatrooms("ns1").get(0).getAsJsonArray("messages")) {
            out.add(e.getAsJsonObject());
        }
        return out;
    }

    private static JsonArray names(String... names) {
        JsonArray a = new JsonArray();
        for (String n : names) {
            a.add(n);
        }
        return a;
    }

    private static JsonArray params(Object... values) {
        JsonArray a = new JsonArray();
        for (Object v : values) {
            // Strings are added as JSON strings; any other value is cast to JsonElement. Null
            // becomes JSON null, and a value of another type throws ClassCastException.
            if (v instanceof String) {
                a.add((String) v);
            } else {
                a.add((com.google.gson.JsonElement) v);
            }
        }
        return a;
    }
}
