/*
 * Drives MultiFormActivity through forms that use map, location, camera, audio, video, bar code,
 * document and dashboard fields, against a TelvetixServer started for each test. A form payload is
 * added as a notification and opened. Each field's button is clicked, and the screen it starts is
 * either built with Robolectric or answered directly. Its result is then handed back to the form
 * through receiveResult. submit presses the footer button and polls the server for the response
 * published on TOPIC, so values and uploaded documents can be checked. Further tests cover denied
 * permissions, cancelled captures, required fields, leaving the form, saved-state size and a
 * rejected access token.
 */
package io.telvetix.rcs;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Parcelable;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.baidu.mapapi.map.MapView;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.uzmap.pkg.uzmodules.uzFNScanner.Zxing.CaptureActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import io.telvetix.server.TelvetixServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Forms with location, media capture, bar code and document elements (jobs J20-J23), filled in on
 * MultiFormActivity with the device's answers fed back as activity results, against the server
 * stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class FormMediaJobsTest {

    /**
     * The response topic is written into every form payload by openForm, and submit matches
     * published events against it, so both sides always agree.
     */
    private static final String TOPIC = "/forms/reply";

    /**
     * A fresh server is started before each test and stopped after it, so uploads and published
     * events never carry over between tests.
     */
    private TelvetixServer server;
    private TelvetixApplication app;
    /**
     * Set by openForm; every helper that finds fragments or reads results works on this instance,
     * so openForm must run before them.
     */
    private MultiFormActivity form;

    @Before
    public void setUp() throws IOException {
        // The sign-in below talks to this server, so the server has to be running first.
        server = TelvetixServer.start();
        TestSupport.signIn(server, "alice");
        app = TelvetixApplication.INSTANCE;
        // With the camera feature reported and two apps answering the image and video capture
        // actions, the form's capture intents have handlers to resolve to.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        installApp("com.example.camera", MediaStore.ACTION_IMAGE_CAPTURE);
        installApp("com.example.video", MediaStore.ACTION_VIDEO_CAPTURE);
        TestSupport.clearFileProviderRoots();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * The device fix at latitude 31.2304 and longitude 121.4737 should feed the currentLocation
     * field. A tap on the map should move the map field away from its configured point.
     */
    @Test
    public void mapPickAndCurrentLocationGoIntoTheResponse() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(31.2304);
        fix.setLongitude(121.4737);
        fix.setTime(System.currentTimeMillis());
        // The GPS provider must be enabled before the fix is simulated, so the fix is delivered
        // before the form opens and asks for a location.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(lm).simulateLocation(fix);
        openForm("[{type:'map', id:'site', label:'Site', location:{type:'Point', coordinates:[116.4074, 39.9042]}},"
                + " {type:'currentLocation', id:'here'}, {type:'currentDateTime', id:'when'}]");

        Intent mapIntent = click("site", R.id.editMap);
        assertEquals(BaiduMapsActivity.class.getName(), mapIntent.getComponent().getClassName());
        BaiduMapsActivity map = Robolectric.buildActivity(BaiduMapsActivity.class, mapIntent).setup().get();
        MapView mapView = (MapView) map.findViewById(R.id.bmapView);
        // 100 px east of the centre at zoom 16
        tap(mapView, mapView.getWidth() / 2f + 100, mapView.getHeight() / 2f);
        // At zoom 16 the world is 256·2^16 = 16,777,216 pixels wide, so 100 pixels is 36000 /
        // 16777216 ≈ 0.0021458 degrees. The expected longitude is therefore about 116.4095458.
        double longitude = 116.4074 + 100 * 360 / (256 * Math.pow(2, 16));
        // The map screen's result code and data are passed back as if the system had delivered
        // them to the form.
        shadowOf(form).receiveResult(mapIntent, shadowOf(map).getResultCode(), shadowOf(map).getResultIntent());

        // The status line shows latitude first, then longitude, formatted with the app's
        // map_lat_long string.
        assertEquals(String.format(app.getString(R.string.map_lat_long), 39.9042, longitude), text("site", R.id.status));
        JsonObject values = submit();
        assertEquals(longitude, values.getAsJsonObject("site").get("longitude").getAsDouble(), 1e-6);
        assertEquals(39.9042, values.getAsJsonObject("site").get("latitude").getAsDouble(), 1e-6);
        assertEquals(121.4737, values.getAsJsonObject("here").get("longitude").getAsDouble(), 1e-9);
        assertEquals(31.2304, values.getAsJsonObject("here").get("latitude").getAsDouble(), 1e-9);
        // Only the first ten characters, the ISO yyyy-MM-dd date, are compared, so the time of day
        // the form recorded does not matter.
        assertEquals(new org.joda.time.LocalDate().toString(), values.get("when").getAsString().substring(0, 10));
    }

    @Test
    public void capturedMediaIsUploadedWithTheResponse() throws IOException {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        // The markup field edits a document that must already be on the server under this name.
        assertEquals(200, app.getTelvetixSDK().upload(writeFile("plan.jpg", jpeg()), "image/jpeg", "rcs/image/plan.jpg").getStatusCode());
        openForm("[{type:'camera', id:'photo'}, {type:'markupImage', id:'marked', source:'rcs/image/plan.jpg'},"
                + " {type:'audio', id:'note'}, {type:'video', id:'walk'}]");

        // camera: the camera app writes the photo where it was asked to
        Intent chooser = click("photo", R.id.button);
        // The chooser wraps the real capture intent as its first initial intent, and that intent
        // carries the output URI the photo must be written to.
        Intent capture = (Intent) ((Parcelable[]) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS))[0];
        byte[] photo = jpeg();
        writeUri((Uri) capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT), photo);
        // RESULT_OK with no data is what a capture app returns when it writes to EXTRA_OUTPUT; the
        // form then reads the file it created itself.
        shadowOf(form).receiveResult(chooser, Activity.RESULT_OK, null);
        assertEquals(View.VISIBLE, fragmentView("photo").findViewById(R.id.thumbnail).getVisibility());

        // markup of a server document: drawn on and saved
        Intent drawIntent = click("marked", R.id.button);
        final DrawingActivity drawing = Robolectric.buildActivity(DrawingActivity.class, drawIntent).setup().get();
        // The drawing screen loads the server image in the background, so saving is only pressed
        // once the bitmap has arrived.
        TestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return drawing.imageBitmap != null;
            }
        });
        drawing.findViewById(R.id.dvBtnSave).performClick();
        shadowOf(form).receiveResult(drawIntent, shadowOf(drawing).getResultCode(), shadowOf(drawing).getResultIntent());
        assertEquals(View.VISIBLE, fragmentView("marked").findViewById(R.id.thumbnail).getVisibility());

        // audio: the microphone fills the file while recording
        click("note", R.id.recordStart);
        assertEquals(app.getString(R.string.status_recording), text("note", R.id.status));
        byte[] sound = "m4a audio".getBytes();
        // No real microphone runs here, so the test puts the bytes into the newest file in the
        // audio folder, which the recorder has just created.
        writeFile(newestFile("audio"), sound);
        click("note", R.id.stop);
        assertTrue(text("note", R.id.status).startsWith("Recorded "));

        // video: a recording cancelled in the capture app gives the record button back
        Intent cancelIntent = click("walk", R.id.recordStart);
        // The recorder screen is only created; on create it starts the capture app, which
        // getNextStartedActivity returns next.
        VideoRecorderActivity cancelled = Robolectric.buildActivity(VideoRecorderActivity.class, cancelIntent).create().get();
        // The cancel goes first to the recorder and then, through its own result, back to the
        // form, just as on a device.
        shadowOf(cancelled).receiveResult(shadowOf(cancelled).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
        shadowOf(form).receiveResult(cancelIntent, shadowOf(cancelled).getResultCode(), shadowOf(cancelled).getResultIntent());
        assertEquals(app.getString(R.string.status_none), text("walk", R.id.status));
        assertTrue(fragmentView("walk").findViewById(R.id.recordStart).isEnabled());

        // video: the recorder screen runs the capture app
        Intent recordIntent = click("walk", R.id.recordStart);
        // The same button is clicked again after the cancel, which shows that a cancel leaves the
        // field ready for a new recording.
        VideoRecorderActivity recorder = Robolectric.buildActivity(VideoRecorderActivity.class, recordIntent).create().get();
        Intent videoCapture = shadowOf(recorder).getNextStartedActivity();
        byte[] clip = "mp4 video".getBytes();
        writeUri((Uri) videoCapture.getParcelableExtra(MediaStore.EXTRA_OUTPUT), clip);
        shadowOf(recorder).receiveResult(videoCapture, Activity.RESULT_OK, new Intent());
        shadowOf(form).receiveResult(recordIntent, shadowOf(recorder).getResultCode(), shadowOf(recorder).getResultIntent());

        // Each media value is a server document name. The uploaded bytes are compared with what
        // was written, apart from the marked-up image, whose contents come from the drawing and
        // are only checked to be non-empty.
        JsonObject values = submit();
        assertArrayEquals(photo, uploaded(values, "photo", "rcs/image/", ".jpg"));
        assertTrue(uploaded(values, "marked", "rcs/image/", ".jpg").length > 0);
        assertArrayEquals(sound, uploaded(values, "note", "rcs/audio/", ".m4a"));
        assertArrayEquals(clip, uploaded(values, "walk", "rcs/video/", ".mp4"));
    }

    @Test
    public void scannedBarCodeGoesIntoTheResponse() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        openForm("[{type:'barcode', id:'tag', label:'Asset tag'}]");

        Intent scan = click("tag", R.id.button);
        // The scan helper runs the scanner screen with the given text and returns the result
        // intent it set.
        Intent scanned = scan(scan, "ASSET-0042");
        shadowOf(form).receiveResult(scan, Activity.RESULT_OK, scanned);

        // The scanned text replaces the button's caption in the same TextView.
        assertEquals("ASSET-0042", text("tag", R.id.scannedValue));
        assertEquals("ASSET-0042", submit().get("tag").getAsString());
    }

    @Test
    public void documentsAndDashboardOpenTheirViewersOnServerDocuments() throws IOException {
        assertEquals(200, app.getTelvetixSDK().upload(writeFile("plan.jpg", jpeg()), "image/jpeg", "rcs/image/plan.jpg").getStatusCode());
        // The video document is never uploaded; the test only checks that the player is opened on
        // its server address.
        openForm("[{type:'document', id:'plan', flavor:'vimage', url:'rcs/image/plan.jpg'},"
                + " {type:'document', id:'walk', flavor:'vvideo', url:'rcs/video/walk.mp4'},"
                + " {type:'dashboard', id:'db', startTab:'Sites'}]");

        final ImageViewerActivity viewer = Robolectric.buildActivity(ImageViewerActivity.class,
                click("plan", R.id.viewDocument)).setup().get();
        // The image viewer loads its picture in the background, so the error view is checked only
        // once a drawable is set.
        TestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ((ImageView) viewer.findViewById(R.id.tiv)).getDrawable() != null;
            }
        });
        assertEquals(View.GONE, viewer.findViewById(R.id.errorText).getVisibility());

        Intent video = click("walk", R.id.viewDocument);
        assertEquals(VideoPlaybackActivity.class.getName(), video.getComponent().getClassName());
        // the player takes only this data source: the document under /docs/ on the server
        Map<String, String> headers = new HashMap<String, String>();
        // The registered source includes the bearer token, so the player has to send the current
        // access token for this source to match.
        headers.put("Authorization", "Bearer " + app.getAccessToken());
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse(server.getUrl() + "/docs/rcs/video/walk.mp4"), headers),
                new ShadowMediaPlayer.MediaInfo(5000, 0));
        VideoPlaybackActivity player = Robolectric.buildActivity(VideoPlaybackActivity.class, video).setup().get();
        // A player that is not finishing is taken to have opened the registered source.
        assertFalse(player.isFinishing());

        DocumentViewerActivity dashboard = Robolectric.buildActivity(DocumentViewerActivity.class,
                click("db", R.id.viewDocument)).setup().get();
        // The dashboard page is loaded from the server's /ui/db/ path, with the field's startTab
        // passed as a query parameter before the #/dashboard fragment.
        assertEquals(server.getUrl() + "/ui/db/index.html?startTab=Sites#/dashboard",
                shadowOf((WebView) dashboard.findViewById(R.id.webView)).getLastLoadedUrl());
    }

    @Test
    public void dashboardSessionScriptIsServedOnlyToTheServersPages() {
        openForm("[{type:'dashboard', id:'db'}]");
        DocumentViewerActivity dashboard = Robolectric.buildActivity(DocumentViewerActivity.class,
                click("db", R.id.viewDocument)).setup().get();
        WebView wv = (WebView) dashboard.findViewById(R.id.webView);
        android.webkit.WebViewClient client = shadowOf(wv).getWebViewClient();
        // Asking the viewer's WebViewClient directly shows what the WebView would get for
        // insert.js on the server's own address, without loading any page.
        android.webkit.WebResourceResponse own = client.shouldInterceptRequest(wv, server.getUrl() + "/ui/db/insert.js");
        assertEquals("var DB_ACCESS_TOKEN = \"" + app.getAccessToken() + "\";\nvar DB_USERNAME = \"alice\";\n",
                new java.util.Scanner(own.getData(), "UTF-8").useDelimiter("\\A").next());
        // a page on another site, opened from the dashboard, loads its own insert.js from there
        assertNull(client.shouldInterceptRequest(wv, "https://maps.example.com/js/insert.js"));
    }

    // ------------------------------------------------------------------ rules and error paths

    @Test
    public void deniedMicrophoneStopsRecordingWithANotice() {
        openForm("[{type:'camera', id:'photo'}, {type:'audio', id:'note'}, {type:'video', id:'walk'}]");
        // Opening a form with audio, video and camera fields asks for the microphone and the
        // camera in one request, in this order.
        String[] asked = shadowOf(form).getLastRequestedPermission().requestedPermissions;
        assertEquals(Arrays.asList(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA), Arrays.asList(asked));
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // The results line up with the asked order, so the microphone is denied and the camera
        // granted. The 10 is passed as the request code.
        form.onRequestPermissionsResult(10, asked, new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED});

        click("note", R.id.recordStart);
        assertEquals(app.getString(R.string.no_audio_permission), latestDialogMessage());
        assertEquals(app.getString(R.string.status_none), text("note", R.id.status));
        // The dialog is reset so the next check can only see a dialog raised by the video button.
        ShadowAlertDialog.reset();
        // Video also needs the microphone, so no screen is started and click returns null.
        assertNull(click("walk", R.id.recordStart));
        assertEquals(app.getString(R.string.no_audio_permission), latestDialogMessage());
        // The camera was granted, so the photo button still starts its chooser.
        assertNotNull(click("photo", R.id.button));
    }

    @Test
    public void cancelledCaptureAndScanLeaveRequiredFieldsUnanswered() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        openForm("[{type:'camera', id:'photo'}, {type:'barcode', id:'tag'}]");

        Intent chooser = click("photo", R.id.button);
        shadowOf(form).receiveResult(chooser, Activity.RESULT_CANCELED, null);
        Intent scan = click("tag", R.id.button);
        // The scanner is built with a copy of the scan intent but no scan text, and the result it
        // sets on create stands for a scan that read nothing.
        CaptureActivity scanner = Robolectric.buildActivity(CaptureActivity.class, new Intent(scan)).create().get();
        shadowOf(form).receiveResult(scan, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());

        assertEquals(View.GONE, fragmentView("photo").findViewById(R.id.thumbnail).getVisibility());
        assertEquals(app.getString(R.string.button_scan), text("tag", R.id.scannedValue));
        // Both fields are required. The photo is checked first, so its notice is shown, the form
        // stays open and nothing is queued for upload.
        clickFooter();
        assertEquals(app.getString(R.string.photo_not_optional), latestDialogMessage());
        assertFalse(form.isFinishing());
        assertTrue(app.uploadItemsQueue.isEmpty());
    }

    @Test
    public void leavingTheFormUnsubmittedDeletesTheCapturedPhoto() throws IOException {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        openForm("[{type:'camera', id:'photo'}]");
        Intent chooser = click("photo", R.id.button);
        Intent capture = (Intent) ((Parcelable[]) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS))[0];
        writeUri((Uri) capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT), jpeg());
        shadowOf(form).receiveResult(chooser, Activity.RESULT_OK, null);
        // The form stores the captured photo in the account's images folder, and the newest file
        // there is the one just written.
        File photo = newestFile("images");
        assertTrue(photo.exists());

        // Going back without submitting must remove the photo from disk and leave nothing queued.
        form.onBackPressed();

        assertFalse(photo.exists());
        assertTrue(app.uploadItemsQueue.isEmpty());
    }

    @Test
    public void requiredMapNeedsAPickAndAViewOnlyMapAddsNoValue() {
        // The second map has no id, so it only shows a location and adds no value. The third is
        // optional and has a default, so it is answered without any pick.
        openForm("[{type:'map', id:'site', location:{latitude:39.9, longitude:116.4}},"
                + " {type:'map', label:'Area', location:{latitude:39.9, longitude:116.4}, default:{latitude:1, longitude:2}},"
                + " {type:'map', id:'home', optional:true, default:{latitude:39.5, longitude:116.5}}]");
        // The first map has no default, so submitting before a pick raises map_not_optional.
        clickFooter();
        assertEquals(app.getString(R.string.map_not_optional), latestDialogMessage());
        assertFalse(form.isFinishing());

        Intent mapIntent = click("site", R.id.editMap);
        BaiduMapsActivity map = Robolectric.buildActivity(BaiduMapsActivity.class, mapIntent).setup().get();
        MapView mapView = (MapView) map.findViewById(R.id.bmapView);
        // A tap at the exact centre picks the map's own location, so the site value becomes 116.4,
        // 39.9.
        tap(mapView, mapView.getWidth() / 2f, mapView.getHeight() / 2f);
        shadowOf(form).receiveResult(mapIntent, shadowOf(map).getResultCode(), shadowOf(map).getResultIntent());

        JsonObject values = submit();
        assertEquals(116.4, values.getAsJsonObject("site").get("longitude").getAsDouble(), 1e-6);
        assertEquals(39.5, values.getAsJsonObject("home").get("latitude").getAsDouble(), 1e-9);
        // Only site and home are in the response; the map without an id adds nothing.
        assertEquals(2, values.size());
    }

    /**
     * A photo shown in the document viewer stays out of the viewer's saved state, which the system
     * hands over in one binder transaction of at most 1 MB, and still shows after a rotation.
     */
    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
    public void documentViewerKeepsItsPhotoOutOfTheSavedState() throws IOException {
        // At ARGB_8888 the 1600×1200 bitmap takes 1600·1200·4 = 7,680,000 bytes, far more than the
        // 1 MB limit, so keeping it in the saved state would fail the size check.
        Bitmap photo = Bitmap.createBitmap(1600, 1200, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        photo.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        assertEquals(200, app.getTelvetixSDK().upload(writeFile("site.jpg", jpeg.toByteArray()), "image/jpeg", "rcs/image/site.jpg").getStatusCode());
        openForm("[{type:'document', id:'site', flavor:'vimage', url:'rcs/image/site.jpg'}]");

        final org.robolectric.android.controller.ActivityController<ImageViewerActivity> viewer =
                Robolectric.buildActivity(ImageViewerActivity.class, click("site", R.id.viewDocument)).setup();
        TestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ((ImageView) viewer.get().findViewById(R.id.tiv)).getDrawable() != null;
            }
        });
        android.os.Bundle state = new android.os.Bundle();
        viewer.saveInstanceState(state);
        // The bundle is written to a Parcel to measure the size it would have in the transaction
        // that hands it over.
        android.os.Parcel parcel = android.os.Parcel.obtain();
        state.writeToParcel(parcel, 0);
        assertTrue(parcel.dataSize() + " bytes", parcel.dataSize() < 1024 * 1024);
        parcel.recycle();
        // After recreation the viewer must show the image again at full width. That can only come
        // from reloading the document, because the saved state is too small to hold the bitmap.
        viewer.recreate();
        assertEquals(1600, ((ImageView) viewer.get().findViewById(R.id.tiv)).getDrawable().getIntrinsicWidth());
    }

    @Test
    public void rejectedTokenInADocumentViewerAsksForSignInAgain() throws IOException {
        assertEquals(200, app.getTelvetixSDK().upload(writeFile("plan.jpg", jpeg()), "image/jpeg", "rcs/image/plan.jpg").getStatusCode());
        openForm("[{type:'document', id:'plan', flavor:'vimage', url:'rcs/image/plan.jpg'}]");
        // The token is replaced after the form opens, so only the viewer's request to the server
        // uses the rejected token.
        app.setAccessToken("expired-token");

        Intent viewIntent = click("plan", R.id.viewDocument);
        final ImageViewerActivity viewer = Robolectric.buildActivity(ImageViewerActivity.class, viewIntent).setup().get();
        // The viewer finishes by itself once the server rejects the token, and its result is then
        // forwarded to the form.
        TestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return viewer.isFinishing();
            }
        });
        shadowOf(form).receiveResult(viewIntent, shadowOf(viewer).getResultCode(), shadowOf(viewer).getResultIntent());

        Intent signIn = shadowOf(form).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), signIn.getComponent().getClassName());
        // The returnToCaller extra makes sign-in come back to the form rather than starting over.
        assertTrue(signIn.getBooleanExtra("returnToCaller", false));
    }

    // ------------------------------------------------------------------ helpers

    /**
     * A form notification arrives for alice and is tapped: the form opens on it, with a footer
     * submit button added to the given fields.
     */
    private void openForm(String fields) {
        // The fields are parsed leniently, so the tests can write them with single quotes and
        // unquoted keys.
        JsonArray array = new JsonParser().parse(fields).getAsJsonArray();
        // The footer button is always added last, so it is the first child of the footer, which
        // clickFooter presses.
        array.add(new JsonParser().parse("{type:'footerButton', buttonLabel:'Send', value:1}"));
        JsonObject payload = new JsonObject();
        payload.addProperty("title", "Site visit");
        payload.addProperty("responseTopic", TOPIC);
        payload.add("fields", array);
        app.addNotificationByNamespace(payload, false);
        // The form shows the pending item, so the new notification at index 0 must be set here
        // before the activity is built.
        app.pendingRunnableItem = app.notifications.get(0);
        form = Robolectric.buildActivity(MultiFormActivity.class).setup().get();
        // the permission prompt, when there is one, is not a screen of the form
        shadowOf(form).getNextStartedActivity();
    }

    private View fragmentView(String id) {
        // Each field's fragment is tagged with the field id, so a field without an id cannot be
        // found this way.
        return form.getFragmentManager().findFragmentByTag(id).getView();
    }

    private String text(String id, int viewId) {
        return ((TextView) fragmentView(id).findViewById(viewId)).getText().toString();
    }

    /** Taps a view of a field; returns the screen that this started, if any. */
    private Intent click(String id, int viewId) {
        fragmentView(id).findViewById(viewId).performClick();
        // Returns null when the click started nothing, for example when a permission is missing.
        return shadowOf(form).getNextStartedActivity();
    }

    /**
     * Presses the first child of the footer, which is always the submit button that openForm
     * added.
     */
    private void clickFooter() {
        ((LinearLayout) form.findViewById(R.id.footer)).getChildAt(0).performClick();
    }

    /** Submits, waits for the response on the server, and returns its values. */
    private JsonObject submit() {
        clickFooter();
        // A valid form finishes at once, before the response reaches the server, so the values are
        // then awaited by polling.
        assertTrue(form.isFinishing());
        final JsonObject[] response = new JsonObject[1];
        TestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Events are scanned in order and the last one on TOPIC wins, so an earlier
                // response in the same test would be overwritten by a newer one.
                for (JsonObject event : server.published("ns1")) {
                    if (TOPIC.equals(event.get("topic").getAsString())) {
                        response[0] = event.getAsJsonObject("payload");
                    }
                }
                return response[0] != null;
            }
        });
        return response[0].getAsJsonObject("values");
    }

    /** The bytes on the server of the document that a response value names. */
    private byte[] uploaded(JsonObject values, String id, String prefix, String suffix) {
        String name = values.get(id).getAsString();
        // The name must carry the media kind's folder prefix and file extension; the name is used
        // as the message if it does not.
        assertTrue(name, name.startsWith(prefix) && name.endsWith(suffix));
        // Documents are looked up in the ns1 namespace, the same one submit reads events from.
        byte[] bytes = server.document("ns1", name);
        assertNotNull(name, bytes);
        return bytes;
    }

    /** The scanner stand-in reading text; returns its result data. */
    private static Intent scan(Intent scanIntent, String text) {
        // The scan text goes in as an extra, and the scanner reports it as its result on create.
        Intent intent = new Intent(scanIntent).putExtra(CaptureActivity.EXTRA_SCAN_TEXT, text);
        CaptureActivity scanner = Robolectric.buildActivity(CaptureActivity.class, intent).create().get();
        assertEquals(Activity.RESULT_OK, shadowOf(scanner).getResultCode());
        return shadowOf(scanner).getResultIntent();
    }

    private static void tap(View view, float x, float y) {
        // Both events share the same down time, and the up comes 50 ms after the down at the same
        // point, so the map sees a short single tap.
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    private static String latestDialogMessage() {
        // Fails when no alert dialog has been shown since the last reset.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        return shadowOf(dialog).getMessage().toString();
    }

    /** Another app on the device that answers the action. */
    private void installApp(String packageName, String action) {
        ComponentName component = new ComponentName(packageName, packageName + ".Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(component);
        IntentFilter filter = new IntentFilter(action);
        // startActivity adds CATEGORY_DEFAULT to implicit intents, so a filter without it would
        // not resolve.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(component, filter);
    }

    /** The newest file in the current account's media folder (images, audio, video). */
    private File newestFile(String kind) {
        // Media are kept per account under node id, namespace and username, then one folder for
        // each kind.
        File dir = new File(app.getFilesDir(), "account/" + app.currentAccount.nodeId + "/"
                + app.currentAccount.currentNamespace + "/" + app.currentAccount.username + "/" + kind);
        File newest = null;
        File[] files = dir.listFiles();
        // listFiles returns null for a missing folder, and the loop then ends at once. With ties
        // on lastModified, the later-listed file wins because the comparison uses >=.
        for (int i = 0; files != null && i < files.length; i++) {
            if (newest == null || files[i].lastModified() >= newest.lastModified()) {
                newest = files[i];
            }
        }
        assertNotNull(dir + " is empty", newest);
        return newest;
    }

    private File writeFile(String name, byte[] bytes) throws IOException {
        // Files to upload go into the cache folder, away from the account media folders that
        // newestFile looks through.
        File file = new File(app.getCacheDir(), name);
        writeFile(file, bytes);
        return file;
    }

    private static void writeFile(File file, byte[] bytes) throws IOException {
        FileOutputStream out = new FileOutputStream(file);
        out.write(bytes);
        out.close();
    }

    /** What a capture app does with the output URI it was given: the FileProvider serves files/shared/. */
    private void writeUri(Uri uri, byte[] bytes) throws IOException {
        // Only the last path segment of the URI is used, so the file lands directly in
        // files/shared under that name.
        writeFile(new File(new File(app.getFilesDir(), "shared"), uri.getLastPathSegment()), bytes);
    }

    private static byte[] jpeg() {
        // A small 40×30 image filled with one colour keeps the JPEG small but still valid for
        // viewers and thumbnails.
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xff3366cc);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, bytes);
        return bytes.toByteArray();
    }
}
