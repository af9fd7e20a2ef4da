/*
 * Robolectric tests that drive the client jobs end to end against a local TelvetixServer that is
 * started fresh for each test and stopped after it. Each test reaches a signed-in main page
 * through openMainPage, or a running client through openRunningClient, and then calls the bridge
 * object that page() pulls from the web view's shadow. Screens the app starts for a result are
 * either built with Robolectric or answered straight through receiveResult on the main activity's
 * shadow. lastJs idles the main looper before reading the web view's last loaded URL, so callbacks
 * the app posts have landed before a test asserts on them. Application-wide state such as the
 * library, pending and history lists is read through TelvetixApplication.INSTANCE.
 */
package io.telvetix.rcs;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.uzmap.pkg.uzmodules.uzFNScanner.Zxing.CaptureActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import io.telvetix.rcs.helper.BarCodeHelper;
import io.telvetix.rcs.helper.CameraHelper;
import io.telvetix.rcs.helper.WebViewHelper;
import io.telvetix.server.TelvetixServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Jobs J25-J31: client apps that run in the main page's web view and call the app through the
 * "ANDROID" bridge. The tests call the bridge as the page would and read the javascript: calls the
 * app makes back to MPI_INSTANCE.
 */
@RunWith(RobolectricTestRunner.class)
public class ClientJobsTest {

    /**
     * Local backend for the test; it supplies the base URL the app loads from, and tests read back
     * the documents it stored and the events it published under namespace ns1.
     */
    private TelvetixServer server;

    @Before
    public void setUp() throws Exception {
        // A new server per test, so each test's counts of published events start from this test's
        // own uploads.
        server = TelvetixServer.start();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void clientFromLibraryRunsInWebViewAndStops() {
        MainPageActivity main = openMainPage("alice");
        WebView wv = (WebView) main.findViewById(R.id.webView);
        // Before any client is chosen, the web view's last load is the MPI index page with
        // platform=android, and the page set comes back null.
        assertEquals(server.getUrl() + "/ui/mpi/index.html?platform=android", lastJs(main));
        WebViewHelper.WebAppInterface page = page(main);
        assertNull(page.getArsPageSetAsStringWithVersion(1));

        tapLibraryItem(main, "Inspection");
        assertEquals(View.VISIBLE, wv.getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.tab_layout).getVisibility());
        assertEquals("Inspection", main.getTitle().toString());
        // The MPI is already loaded at this point, so tapping the library item only sends restart
        // with the client name instead of reloading the index page.
        assertEquals("javascript:MPI_INSTANCE.restart(\"Inspection\")", lastJs(main));
        // The page set JSON now names the tapped client, and the bridge also exposes the current
        // account's access token and the namespace.
        JsonObject client = new JsonParser().parse(page.getArsPageSetAsStringWithVersion(1)).getAsJsonObject();
        assertEquals("Inspection", client.get("name").getAsString());
        assertEquals(TelvetixApplication.INSTANCE.currentAccount.accessToken, page.getAccessToken());
        assertEquals("ns1", page.getNamespace());
        // readyToRun hides the loading indicator only once its posted work runs, which is why the
        // looper is idled before the visibility check.
        page.readyToRun();
        ShadowLooper.idleMainLooper();
        assertEquals(View.GONE, main.findViewById(R.id.loadingInProgress).getVisibility());

        // The home/up menu item stops the client: the page gets stop(), the web view is hidden and
        // the tab layout comes back.
        shadowOf(main).clickMenuItem(android.R.id.home);
        assertEquals("javascript:MPI_INSTANCE.stop()", lastJs(main));
        assertEquals(View.GONE, wv.getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.tab_layout).getVisibility());
    }

    @Test
    public void clientCapturesPhotoAndAudioAndDiscardsThem() throws Exception {
        MainPageActivity main = openRunningClient("Inspection");
        WebViewHelper.WebAppInterface page = page(main);
        // Without a resolvable ACTION_IMAGE_CAPTURE target the chooser built below would have no
        // initial camera intent to read.
        installCameraApp(main);

        page.takePhoto("", "");
        ShadowLooper.idleMainLooper();
        // takePhoto starts a chooser for a result; its first EXTRA_INITIAL_INTENTS entry is the
        // capture intent that carries the output URI.
        ShadowActivity.IntentForResult chooser = shadowOf(main).getNextStartedActivityForResult();
        Intent capture = (Intent) chooser.intent.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        // The camera app writes the photo to the file the FileProvider URI names (files/shared/)
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // Plays the camera app's part: the three bytes from writeFile land in files/shared/ under
        // the URI's last path segment.
        writeFile(main, "shared/" + output.getLastPathSegment());
        shadowOf(main).receiveResult(chooser.intent, Activity.RESULT_OK, null);
        // The completion argument is a token made of "**filename**" followed by an absolute path;
        // stripping the prefix gives the saved file, and a length of 3 confirms it holds the bytes
        // written as the camera.
        String photoToken = argument(lastJs(main), "javascript:MPI_INSTANCE.takePhotoComplete(");
        File photo = new File(photoToken.substring("**filename**".length()));
        assertEquals(3, photo.length());

        // Recording starts on the looper; stopAudio then ends it and is what sends
        // recordAudioComplete with an .m4a file token.
        page.recordAudio("", "", 30, 500, null);
        ShadowLooper.idleMainLooper();
        page.stopAudio("", "");
        String audioToken = argument(lastJs(main), "javascript:MPI_INSTANCE.recordAudioComplete(");
        assertTrue(audioToken.startsWith("**filename**") && audioToken.endsWith(".m4a"));
        assertTrue(new File(audioToken.substring("**filename**".length())).exists());

        // discardFile takes the same prefixed token the page was given and removes that file.
        page.discardFile(photoToken);
        assertFalse(photo.exists());
    }

    @Test
    public void clientPlaysVideoAndAudio() throws Exception {
        MainPageActivity main = openRunningClient("Inspection");
        WebViewHelper.WebAppInterface page = page(main);
        File video = writeFile(main, "clip.mp4");
        File audio = writeFile(main, "note.m4a");
        // Robolectric's media player shadow needs MediaInfo registered for a data source before it
        // can use it; here it is a 5000 ms duration with no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(audio.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(5000, 0));

        // playVideo receives a file token, but the player activity gets the bare path in its
        // videoFileName extra.
        page.playVideo("", "", "**filename**" + video.getAbsolutePath());
        ShadowActivity.IntentForResult play = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(video.getAbsolutePath(), play.intent.getStringExtra("videoFileName"));
        VideoRecorderActivity player = Robolectric.buildActivity(VideoRecorderActivity.class, play.intent).setup().get();
        VideoView videoView = (VideoView) player.findViewById(R.id.videoView);
        assertEquals(video.getAbsolutePath(), shadowOf(videoView).getVideoPath());
        // Firing the completion listener stands in for the end of playback; the player finishes,
        // and relaying its result makes the main page send playVideoComplete().
        shadowOf(videoView).getOnCompletionListener().onCompletion(null);
        assertTrue(player.isFinishing());
        shadowOf(main).receiveResult(play.intent, shadowOf(player).getResultCode(), shadowOf(player).getResultIntent());
        assertEquals("javascript:MPI_INSTANCE.playVideoComplete()", lastJs(main));

        page.playAudio("", "", "**filename**" + audio.getAbsolutePath());
        // Audio playback does not complete by itself here; stopAudio, the same call that ends a
        // recording, is what produces playAudioComplete().
        assertFalse(lastJs(main).contains("playAudioComplete"));
        page.stopAudio("", "");
        assertEquals("javascript:MPI_INSTANCE.playAudioComplete()", lastJs(main));
    }

    @Test
    public void clientUsesScannerDatePickerMapLocationAndDialog() throws Exception {
        MainPageActivity main = openRunningClient("Inspection");
        final WebViewHelper.WebAppInterface page = page(main);

        page.scanBarCode("", "");
        ShadowLooper.idleMainLooper();
        ShadowActivity.IntentForResult scan = shadowOf(main).getNextStartedActivityForResult();
        // The scanned text is put on the started intent before CaptureActivity is run on it, and
        // the callback is expected to return that same text to the page.
        scan.intent.putExtra(CaptureActivity.EXTRA_SCAN_TEXT, "TVX-0042");
        returnResult(main, scan, CaptureActivity.class);
        assertEquals("javascript:MPI_INSTANCE.scanBarCodeComplete(\"TVX-0042\")", lastJs(main));

        page.enterDateTime("", "", "2024-05-06", true);
        ShadowLooper.idleMainLooper();
        // Confirming the latest dialog with its positive button returns the given value to the
        // page unchanged.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("javascript:MPI_INSTANCE.enterDateTimeComplete(\"2024-05-06\")", lastJs(main));

        page.showMap("", "", "{\"latitude\":31.25,\"longitude\":121.5}", "normal", 0, "[]");
        ShadowActivity.IntentForResult map = shadowOf(main).getNextStartedActivityForResult();
        BaiduMapsActivity mapScreen = Robolectric.buildActivity(BaiduMapsActivity.class, map.intent).setup().get();
        View mapView = mapScreen.findViewById(R.id.bmapView);
        long t = SystemClock.uptimeMillis();
        // A down and an up event at the centre of the map view, with the same time and point, make
        // a single tap.
        mapView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, mapView.getWidth() / 2f, mapView.getHeight() / 2f, 0));
        mapView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, mapView.getWidth() / 2f, mapView.getHeight() / 2f, 0));
        shadowOf(main).receiveResult(map.intent, shadowOf(mapScreen).getResultCode(), shadowOf(mapScreen).getResultIntent());
        // The JSON object arrives inside a javascript string with its quotes escaped; turning \"
        // back into " lets Gson parse it. A tap at the centre yields the same coordinates that
        // showMap was given.
        JsonObject tapped = new JsonParser().parse(argument(lastJs(main), "javascript:MPI_INSTANCE.showMapComplete(")
                .replace("\\\"", "\"")).getAsJsonObject();
        assertEquals(31.25, tapped.get("latitude").getAsDouble(), 1e-6);
        assertEquals(121.5, tapped.get("longitude").getAsDouble(), 1e-6);

        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(39.9);
        fix.setLongitude(116.4);
        fix.setTime(System.currentTimeMillis());
        // The shadow location manager's last known GPS fix is what getLocation reports, as JSON
        // escaped inside the callback's string argument.
        shadowOf((LocationManager) main.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        page.getLocation();
        assertEquals("javascript:MPI_INSTANCE.getLocationComplete(\"{\\\"latitude\\\":39.9,\\\"longitude\\\":116.4}\")", lastJs(main));

        // When called on the test's main thread, the dialog is already the latest one without
        // idling the looper.
        page.displayDialog("Inspection saved");
        assertEquals("Inspection saved", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        // The page calls the bridge on its own thread, not the main one
        Thread bridge = new Thread(new Runnable() {
            public void run() {
                page.displayDialog("Inspection sent");
            }
        });
        bridge.start();
        bridge.join();
        // After the bridge thread has joined, its dialog appears only once the main looper runs
        // the work it posted.
        ShadowLooper.idleMainLooper();
        assertEquals("Inspection sent", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void clientShowsDocumentsAndAbortScreenThatMailsTheError() {
        MainPageActivity main = openRunningClient("Inspection");
        WebViewHelper.WebAppInterface page = page(main);

        // With the "pdf" flavor and a URL, the document viewer is started with that URL; even a
        // canceled result answers showDocumentComplete().
        page.showDocument("", "", "pdf", server.getUrl() + "/docs/manual.pdf");
        ShadowLooper.idleMainLooper();
        ShadowActivity.IntentForResult doc = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(DocumentViewerActivity.class.getName(), doc.intent.getComponent().getClassName());
        assertEquals(server.getUrl() + "/docs/manual.pdf", doc.intent.getStringExtra("url"));
        shadowOf(main).receiveResult(doc.intent, Activity.RESULT_CANCELED, null);
        assertEquals("javascript:MPI_INSTANCE.showDocumentComplete()", lastJs(main));

        // showImage follows the same pattern with the image viewer, and a canceled result still
        // completes.
        page.showImage("", server.getUrl() + "/docs/site.jpg");
        ShadowLooper.idleMainLooper();
        ShadowActivity.IntentForResult image = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(ImageViewerActivity.class.getName(), image.intent.getComponent().getClassName());
        shadowOf(main).receiveResult(image.intent, Activity.RESULT_CANCELED, null);
        assertEquals("javascript:MPI_INSTANCE.showImageComplete()", lastJs(main));

        // With false as the first argument, aborting stops the client, brings back the tabs and
        // starts AbortActivity for a result.
        page.abortWithError(false, "<p>Division by <b>zero</b></p>");
        ShadowLooper.idleMainLooper();
        assertEquals("javascript:MPI_INSTANCE.stop()", lastJs(main));
        assertEquals(View.VISIBLE, main.findViewById(R.id.tab_layout).getVisibility());
        Intent abortIntent = shadowOf(main).getNextStartedActivityForResult().intent;
        AbortActivity abort = Robolectric.buildActivity(AbortActivity.class, abortIntent).setup().get();
        // The abort screen's title is built from the client name.
        assertEquals("Inspection stopped", abort.getTitle().toString());
        // The mail button starts a chooser whose EXTRA_INTENT is an ACTION_SEND addressed to the
        // signed-in username, with the client name in the subject and the error HTML as the body;
        // the abort screen then finishes.
        abort.findViewById(R.id.mailBtn).performClick();
        Intent mail = shadowOf(abort).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("alice", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals("Error in Inspection", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("<p>Division by <b>zero</b></p>", mail.getStringExtra(Intent.EXTRA_HTML_TEXT));
        assertTrue(abort.isFinishing());
    }

    @Test
    public void clientUploadsDocumentAndResponseThenGetsUploadComplete() throws Exception {
        MainPageActivity main = openRunningClient("Inspection");
        File photo = writeFile(main, "site.jpg");
        // Upload request: a topic, an object to publish, and a request list whose documentToken
        // entries are local file tokens to upload.
        page(main).startUpload("{\"responseTopic\":\"/inspection/result\",\"responseObject\":{\"site\":\"North\"},"
                + "\"request\":[{\"widgetName\":\"photo\",\"documentToken\":\"**filename**" + photo.getAbsolutePath() + "\"}]}");
        final WebView wv = (WebView) main.findViewById(R.id.webView);
        // The upload completes off the main thread, so the test polls until uploadComplete is the
        // last load instead of asserting at once.
        TestSupport.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return shadowOf(wv).getLastLoadedUrl().startsWith("javascript:MPI_INSTANCE.uploadComplete(");
            }
        });
        JsonObject request = new JsonParser().parse(argument(lastJs(main), "javascript:MPI_INSTANCE.uploadComplete(")
                .replace("\\\"", "\"")).getAsJsonObject();
        // The app fills in documentName for each request entry: rcs/image/ followed by 36 hex
        // digits and dashes, the length of a UUID string, and then .jpg.
        String documentName = request.getAsJsonArray("request").get(0).getAsJsonObject().get("documentName").getAsString();
        assertTrue(documentName.matches("rcs/image/[0-9a-f-]{36}\\.jpg"));
        // The server holds the file's three bytes under that name in namespace ns1.
        assertArrayEquals(new byte[]{1, 2, 3}, server.document("ns1", documentName));
        // Exactly one event is published; its payload holds the responseObject fields plus
        // arsInfo.clientName and the username.
        List<JsonObject> events = server.published("ns1");
        assertEquals(1, events.size());
        assertEquals("/inspection/result", events.get(0).get("topic").getAsString());
        JsonObject payload = events.get(0).getAsJsonObject("payload");
        assertEquals("North", payload.get("site").getAsString());
        assertEquals("Inspection", payload.getAsJsonObject("arsInfo").get("clientName").getAsString());
        assertEquals("alice", payload.get("username").getAsString());
    }

    @Test
    public void restrictedUserGetsTheirOnlyClientWithoutMenuAndRestartOnStop() {
        MainPageActivity main = openMainPage("bob");
        // This user's session sets userCategory to 4, and the main page opens straight into that
        // user's single client with the tabs hidden.
        assertEquals(4, TelvetixApplication.INSTANCE.userCategory);
        WebViewHelper.WebAppInterface page = page(main);
        assertEquals(View.VISIBLE, main.findViewById(R.id.webView).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.tab_layout).getVisibility());
        assertEquals("Survey", main.getTitle().toString());
        assertEquals("Survey", new JsonParser().parse(page.getArsPageSetAsStringWithVersion(1)).getAsJsonObject().get("name").getAsString());
        // Returning false from onCreateOptionsMenu means no options menu is shown for this user.
        assertFalse(main.onCreateOptionsMenu(new RoboMenu(main)));

        // A normal termination opens a support-library AlertDialog; confirming it restarts the
        // same client, and the tabs stay hidden.
        page.clientTerminatedNormally(true);
        ShadowLooper.idleMainLooper();
        android.support.v7.app.AlertDialog restart = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Survey has stopped and will be restarted.",
                ((TextView) restart.findViewById(android.R.id.message)).getText().toString());
        restart.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("javascript:MPI_INSTANCE.restart(\"Survey\")", lastJs(main));
        assertEquals(View.VISIBLE, main.findViewById(R.id.webView).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.tab_layout).getVisibility());
    }

    @Test
    public void failedOrRefusedCaptureAnswersNull() throws Exception {
        MainPageActivity main = openRunningClient("Inspection");
        WebViewHelper.WebAppInterface page = page(main);
        installCameraApp(main);

        page.takePhoto("", "");
        ShadowLooper.idleMainLooper();
        // A canceled camera result answers the page with null.
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertEquals("javascript:MPI_INSTANCE.takePhotoComplete(null)", lastJs(main));

        // Once CAMERA is denied, takePhoto requests the permission instead; a denial in the result
        // also answers null.
        shadowOf(TelvetixApplication.INSTANCE).denyPermissions(Manifest.permission.CAMERA);
        page.takePhoto("", "");
        ShadowLooper.idleMainLooper();
        assertEquals(CameraHelper.REQUEST_PERMISSIONS, shadowOf(main).getNextStartedActivityForResult().requestCode);
        main.onRequestPermissionsResult(CameraHelper.REQUEST_PERMISSIONS, new String[]{Manifest.permission.CAMERA},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("javascript:MPI_INSTANCE.takePhotoComplete(null)", lastJs(main));

        // The permission prompt is interrupted: both arrays come back empty
        page.scanBarCode("", "");
        ShadowLooper.idleMainLooper();
        assertEquals(BarCodeHelper.REQUEST_PERMISSIONS, shadowOf(main).getLastRequestedPermission().requestCode);
        // Empty permission and result arrays still lead to a null scan result, so the page is not
        // left waiting.
        main.onRequestPermissionsResult(BarCodeHelper.REQUEST_PERMISSIONS, new String[0], new int[0]);
        assertEquals("javascript:MPI_INSTANCE.scanBarCodeComplete(null)", lastJs(main));

        // With no camera feature, recordVideo answers right away with (null,0) and shows the
        // no_camera message.
        shadowOf(main.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, false);
        page.recordVideo("", "", 10, 1000, null);
        assertEquals("javascript:MPI_INSTANCE.recordVideoComplete(null,0)", lastJs(main));
        assertEquals(main.getString(R.string.no_camera), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void uploadWithTerminateStopsClientAndMovesItemThroughPendingToHistory() {
        MainPageActivity main = openRunningClient("Inspection");
        final TelvetixApplication app = TelvetixApplication.INSTANCE;
        // With terminate set, the item is queued in pendingRunnableItems and the client is stopped
        // before the upload finishes.
        page(main).startUpload("{\"responseTopic\":\"/inspection/result\",\"terminate\":true,\"responseObject\":{\"site\":\"South\"}}");
        assertEquals("Inspection", app.pendingRunnableItems.get(0).title);
        assertEquals("javascript:MPI_INSTANCE.stop()", lastJs(main));
        assertEquals(View.VISIBLE, main.findViewById(R.id.tab_layout).getVisibility());
        // The item moves to historyItems only after the asynchronous upload, so the test polls
        // until the pending list is empty.
        TestSupport.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return app.historyItems.size() == 1 && app.pendingRunnableItems.isEmpty();
            }
        });
        assertEquals("Inspection", app.historyItems.get(0).title);
        assertNull(app.pendingRunnableItem);
        List<JsonObject> events = server.published("ns1");
        assertEquals(1, events.size());
        assertEquals("South", events.get(0).getAsJsonObject("payload").get("site").getAsString());
        // No further call is loaded into the web view after a terminating upload; stop() stays the
        // last one.
        assertEquals("javascript:MPI_INSTANCE.stop()", lastJs(main));
    }

    @Test
    public void changedSettingsReloadTheMpiBeforeTheNextClient() {
        MainPageActivity main = openRunningClient("Inspection");
        WebView wv = (WebView) main.findViewById(R.id.webView);
        shadowOf(main).clickMenuItem(android.R.id.home);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(main);
        // A pending cache clear must take effect on the next client start.
        prefs.edit().putBoolean("clearCachePending", true).commit();

        tapLibraryItem(main, "Survey");
        // Instead of sending restart, the app clears the web view cache and reloads the index
        // page. The flag is read with a default of true, so the assert passes only if false was
        // actually written back.
        assertEquals(server.getUrl() + "/ui/mpi/index.html?platform=android", lastJs(main));
        assertTrue(shadowOf(wv).wasClearCacheCalled());
        assertFalse(prefs.getBoolean("clearCachePending", true));
        JsonObject client = new JsonParser().parse(page(main).getArsPageSetAsStringWithVersion(1)).getAsJsonObject();
        assertEquals("Survey", client.get("name").getAsString());

        shadowOf(main).clickMenuItem(android.R.id.home);
        // Once the reload has run, the next tap goes back to a plain restart.
        tapLibraryItem(main, "Inspection");
        assertEquals("javascript:MPI_INSTANCE.restart(\"Inspection\")", lastJs(main));
    }

    @Test
    public void viewerWithRejectedTokenSignsInAgainThenCompletes() {
        MainPageActivity main = openRunningClient("Inspection");
        // The "vimage" flavor takes a document name, passed to the viewer as the docname extra.
        page(main).showDocument("", "", "vimage", "rcs/image/site.jpg");
        ShadowLooper.idleMainLooper();
        ShadowActivity.IntentForResult viewer = shadowOf(main).getNextStartedActivityForResult();
        assertEquals("rcs/image/site.jpg", viewer.intent.getStringExtra("docname"));
        // Result code 100 makes the main page start SplashActivity with returnToCaller set;
        // showDocumentComplete is held back until that sign-in returns RESULT_OK.
        shadowOf(main).receiveResult(viewer.intent, 100, null);
        ShadowActivity.IntentForResult login = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(SplashActivity.class.getName(), login.intent.getComponent().getClassName());
        assertTrue(login.intent.getBooleanExtra("returnToCaller", false));
        assertFalse(lastJs(main).contains("showDocumentComplete"));
        shadowOf(main).receiveResult(login.intent, Activity.RESULT_OK, null);
        assertEquals("javascript:MPI_INSTANCE.showDocumentComplete()", lastJs(main));
    }

    @Test
    public void pageLinksOpenInViewerAndFileTokensAreServedFromLocalFiles() throws Exception {
        MainPageActivity main = openRunningClient("Inspection");
        WebView wv = (WebView) main.findViewById(R.id.webView);
        WebViewClient client = shadowOf(wv).getWebViewClient();
        String link = server.getUrl() + "/docs/guide.html";

        // A URL under /ui/mpi/ that carries "**link**" followed by a target URL is taken over
        // (true) and opened in the document viewer with the html flavor; an ordinary MPI page
        // returns false and the web view loads it itself.
        assertTrue(client.shouldOverrideUrlLoading(wv, server.getUrl() + "/ui/mpi/**link**" + link));
        ShadowLooper.idleMainLooper();
        Intent viewer = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(DocumentViewerActivity.class.getName(), viewer.getComponent().getClassName());
        assertEquals(link, viewer.getStringExtra("url"));
        assertEquals("html", viewer.getStringExtra("flavor"));
        assertFalse(client.shouldOverrideUrlLoading(wv, server.getUrl() + "/ui/mpi/next.html"));

        File photo = writeFile(main, "shared/local.jpg");
        // A "**filename**" request is answered from the local file. Any other request returns
        // null, which per WebViewClient lets the web view fetch it normally.
        WebResourceResponse local = client.shouldInterceptRequest(wv, server.getUrl() + "/ui/mpi/**filename**" + photo.getAbsolutePath());
        byte[] served = new byte[3];
        assertEquals(3, local.getData().read(served));
        assertArrayEquals(new byte[]{1, 2, 3}, served);
        assertNull(client.shouldInterceptRequest(wv, server.getUrl() + "/ui/mpi/app.js"));
    }

    @Test
    public void platformErrorWhileLoadingShowsAbortScreenAndReloadsMpiNextTime() throws Exception {
        MainPageActivity main = openMainPage("alice");
        final WebViewHelper.WebAppInterface page = page(main);
        page.getArsPageSetAsStringWithVersion(1);
        tapLibraryItem(main, "Inspection");
        // Idling the looper for only 300 ms, with no readyToRun, leaves the client still loading,
        // so the indicator shows.
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        assertEquals(View.VISIBLE, main.findViewById(R.id.loadingInProgress).getVisibility());

        // The page calls the bridge on its own thread, not the main one
        Thread bridge = new Thread(new Runnable() {
            public void run() {
                // With true as the first argument, the abort is reported as a platform error
                // through the ISTELVETIXERROR extra.
                page.abortWithError(true, "<p>Server unavailable</p>");
            }
        });
        bridge.start();
        bridge.join();
        ShadowLooper.idleMainLooper();
        assertEquals(View.GONE, main.findViewById(R.id.loadingInProgress).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.tab_layout).getVisibility());
        Intent abort = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(AbortActivity.class.getName(), abort.getComponent().getClassName());
        assertTrue(abort.getBooleanExtra(AbortActivity.ISTELVETIXERROR, false));

        // After a platform error, the next start reloads the MPI index page instead of sending
        // restart.
        tapLibraryItem(main, "Inspection");
        assertEquals(server.getUrl() + "/ui/mpi/index.html?platform=android", lastJs(main));
    }

    // ------------------------------------------------------------------ helpers

    /** Signs the user in and starts the app, which verifies the session and opens the main page. */
    private MainPageActivity openMainPage(String username) {
        TestSupport.signIn(server, username);
        TelvetixApplication app = TelvetixApplication.INSTANCE;
        // Every permission and the camera feature start out granted, so capture tests begin from a
        // permitted state; individual tests revoke them as needed.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        // The splash screen starts the main page asynchronously, so the test polls for it. The
        // one-element array lets the anonymous Callable hand the intent out, because Java only
        // lets it capture final locals.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        final ShadowActivity shadowSplash = shadowOf(splash);
        final Intent[] next = new Intent[1];
        TestSupport.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                next[0] = shadowSplash.getNextStartedActivity();
                return next[0] != null;
            }
        });
        assertEquals(MainPageActivity.class.getName(), next[0].getComponent().getClassName());
        MainPageActivity main = Robolectric.buildActivity(MainPageActivity.class, next[0]).setup().get();
        // Runs the work the main page posted while starting up, so the web view has its first load
        // before callers read it.
        ShadowLooper.idleMainLooper();
        return main;
    }

    /** Opens alice's main page with the MPI loaded and ready, and starts the library client. */
    private MainPageActivity openRunningClient(String name) {
        MainPageActivity main = openMainPage("alice");
        // Asks for the page set before and after the tap and then calls readyToRun, as the page
        // would; this leaves the client running with the loading indicator hidden.
        page(main).getArsPageSetAsStringWithVersion(1);
        tapLibraryItem(main, name);
        page(main).getArsPageSetAsStringWithVersion(1);
        page(main).readyToRun();
        return main;
    }

    /** Runs the activity the app started for a result and hands its result back to the main page. */
    private static void returnResult(Activity main, ShadowActivity.IntentForResult started, Class<? extends Activity> screen) {
        // The screen is built from the exact intent the app started, so whatever result it sets
        // goes back under the original request.
        Activity a = Robolectric.buildActivity(screen, started.intent).setup().get();
        shadowOf(main).receiveResult(started.intent, shadowOf(a).getResultCode(), shadowOf(a).getResultIntent());
    }

    /** The single string argument of the javascript call, without its quotes. */
    private static String argument(String js, String call) {
        // Checks that js opens with the call followed by a quote, using js as the failure message.
        // For javascript:MPI_INSTANCE.f("abc") and the call text up to and including the opening
        // bracket, it returns abc, the text between the first quote and the last one. Escaped
        // inner quotes are left as they are.
        assertTrue(js, js.startsWith(call + "\""));
        return js.substring(call.length() + 1, js.lastIndexOf('"'));
    }

    private static File writeFile(Activity main, String name) throws Exception {
        // Every file holds the bytes 1, 2, 3, which tests check by length and content; mkdirs
        // allows subfolders such as shared/.
        File f = new File(main.getFilesDir(), name);
        f.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(f);
        out.write(new byte[]{1, 2, 3});
        out.close();
        return f;
    }

    /**
     * A camera app that answers ACTION_IMAGE_CAPTURE, with FileProvider's roots emptied first.
     */
    private static void installCameraApp(Activity main) throws Exception {
        TestSupport.clearFileProviderRoots();
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "com.example.camera.Capture";
        // Registers one activity for ACTION_IMAGE_CAPTURE so the capture intent resolves in the
        // shadow package manager.
        shadowOf(main.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE),
                Collections.singletonList(camera));
    }

    /** The bridge object the page reaches as ANDROID. */
    private static WebViewHelper.WebAppInterface page(Activity main) {
        WebView wv = (WebView) main.findViewById(R.id.webView);
        // This is the object the app registered as ANDROID on the web view's shadow, so calls on
        // it follow the same path as calls from the page.
        return (WebViewHelper.WebAppInterface) shadowOf(wv).getJavascriptInterface("ANDROID");
    }

    /** The last URL or javascript: call the app loaded into the web view. */
    private static String lastJs(Activity main) {
        // Idling first lets loads the app posted to the main looper land before the last URL is
        // read.
        ShadowLooper.idleMainLooper();
        return shadowOf((WebView) main.findViewById(R.id.webView)).getLastLoadedUrl();
    }

    /** Taps the item with this title in the Launch tab. */
    private static void tapLibraryItem(MainPageActivity main, String title) {
        ListView list = null;
        // Finds the ListView of the Launch tab's fragment; the row index is taken to match the
        // item's index in libraryItems.
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof TabLaunchFragment) {
                list = (ListView) f.getView().findViewById(R.id.listView);
            }
        }
        TelvetixApplication app = TelvetixApplication.INSTANCE;
        for (int i = 0; i < app.libraryItems.size(); i++) {
            if (title.equals(app.libraryItems.get(i).title)) {
                // Clicks with a freshly built row view, passing the index as both position and id,
                // then idles so the app's response runs.
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        // Fails the test when no library item has the requested title.
        throw new AssertionError("no library item " + title);
    }
}
