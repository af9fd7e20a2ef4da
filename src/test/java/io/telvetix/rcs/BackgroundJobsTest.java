/*
 * Runs the app's background work under Robolectric against a local TelvetixServer that is started
 * fresh for each test. The tests cover uploads and form responses that wait for the network or for
 * a renewed token, location tracking set by a push-target record, the lastActive stamp taken from
 * screen events, and the details, about and settings screens. Each test signs alice in and drives
 * the app through the JobSteps helpers, which idle, wait, push messages and run the update
 * service. It then checks both the app's own queues and lists and what the server stored or
 * published.
 */
package io.telvetix.rcs;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.webkit.WebView;
import android.widget.ListView;

import com.google.gson.JsonObject;

import org.joda.time.DateTime;
import org.joda.time.format.ISODateTimeFormat;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.Callable;

import io.telvetix.client.Telvetix;
import io.telvetix.rcs.misc.Account;
import io.telvetix.rcs.misc.LibraryItem;
import io.telvetix.rcs.misc.NetworkChangeReceiver;
import io.telvetix.server.TelvetixServer;

import static io.telvetix.rcs.JobSteps.app;
import static io.telvetix.rcs.JobSteps.form;
import static io.telvetix.rcs.JobSteps.idle;
import static io.telvetix.rcs.JobSteps.networkBack;
import static io.telvetix.rcs.JobSteps.networkDown;
import static io.telvetix.rcs.JobSteps.pushMessage;
import static io.telvetix.rcs.JobSteps.rowText;
import static io.telvetix.rcs.JobSteps.runUpdateService;
import static io.telvetix.rcs.JobSteps.submitted;
import static io.telvetix.rcs.JobSteps.tabList;
import static io.telvetix.rcs.JobSteps.tapRow;
import static io.telvetix.rcs.JobSteps.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * J37 to J39: the upload queue, activity and location tracking, and the details, about and
 * settings screens.
 */
@RunWith(RobolectricTestRunner.class)
public class BackgroundJobsTest {

    /**
     * Replaced before each test and stopped after it, so documents, records and published messages
     * never carry over from one test to the next.
     */
    private TelvetixServer server;

    @Before
    public void startServer() throws IOException {
        server = TelvetixServer.start();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** A library form whose responses go to the topic. */
    private static LibraryItem formItem(String title, String topic) {
        // The topic is added to the payload before initializeFromPayload runs, so that call sees
        // it. The title is assigned after the call and is the value the item keeps.
        LibraryItem item = new LibraryItem();
        item.payload = form(title);
        item.payload.addProperty("responseTopic", topic);
        item.initializeFromPayload();
        item.title = title;
        return item;
    }

    /**
     * Equality, not "at least": the wait only ends when the history holds exactly count items.
     */
    private static Callable<Boolean> historyHas(final int count) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return app().historyItems.size() == count;
            }
        };
    }

    // J37
    @Test
    public void queuedPhotoAndResponseGoOutInOrderWhenTheNetworkIsBack() throws IOException {
        TestSupport.signIn(server, "alice");
        // Only a byte marker, compared byte for byte with what the server stores; it is not
        // decoded as an image.
        byte[] jpeg = "jpeg bytes".getBytes("UTF-8");
        File photo = new File(app().getFilesDir(), "photo.jpg");
        FileOutputStream out = new FileOutputStream(photo);
        out.write(jpeg);
        out.close();
        // The network goes down before anything is queued, so both the upload and the response
        // have to wait in the queues.
        networkDown();

        // The document is queued before the response that names it, and the server is expected to
        // receive them in that order.
        app().enqueueDocumentUpload("rcs/photo/p1.jpg", photo.getAbsolutePath(), "image/jpeg", null, null);
        LibraryItem response = submitted(formItem("Site photo", "photos"), 1);
        // The response points at the queued document by its document name, which is how the
        // published payload is linked to the upload.
        response.responsePayload.addProperty("photo", "rcs/photo/p1.jpg");
        app().enqueueRunnableItem(response);
        idle();
        // Only the response counts as a pending runnable item, so the count is 1 even though two
        // items are queued.
        assertEquals(1, app().pendingRunnableItems.size());
        assertNull(server.document("ns1", "rcs/photo/p1.jpg"));
        PackageManager pm = app().getPackageManager();
        ComponentName receiver = new ComponentName(app(), NetworkChangeReceiver.class);
        // While items wait, the network change receiver is enabled so that the return of the
        // network can restart the queue.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, pm.getComponentEnabledSetting(receiver));

        networkBack();
        // One history entry means that the response has been sent.
        waitFor(historyHas(1));
        assertArrayEquals(jpeg, server.document("ns1", "rcs/photo/p1.jpg"));
        List<JsonObject> published = server.published("ns1");
        assertEquals(1, published.size());
        assertEquals("photos", published.get(0).get("topic").getAsString());
        assertEquals("rcs/photo/p1.jpg", published.get(0).getAsJsonObject("payload").get("photo").getAsString());
        String uploadedAt = server.records("ns1", "system.documents").get(0).get("ars_createdAt").getAsString();
        // Both timestamps are ISO strings, so comparing the strings orders them in time: the
        // document must be created before the response is published.
        assertTrue(uploadedAt.compareTo(published.get(0).get("ars_createdAt").getAsString()) < 0);
        assertEquals("Site photo", app().historyItems.get(0).title);
        assertTrue(app().pendingRunnableItems.isEmpty());
        assertTrue(app().uploadItemsQueue.isEmpty());
        // Once both queues are empty, the receiver is disabled again.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, pm.getComponentEnabledSetting(receiver));
    }

    @Test
    public void rejectedResponseStaysFirstUntilTheTokenIsRenewed() {
        Account alice = TestSupport.signIn(server, "alice");
        String token = alice.accessToken;
        // The token is changed both in the account and in the app, so every request is refused
        // until a refresh.
        alice.accessToken = "revoked";
        app().setAccessToken("revoked");

        final LibraryItem first = submitted(formItem("First", "a"), 1);
        app().enqueueRunnableItem(first);
        app().enqueueRunnableItem(submitted(formItem("Second", "b"), 2));
        // The server's 401 is recorded on the first item; waiting for it ensures that the first
        // send has been tried.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "401".equals(first.code);
            }
        });
        idle();
        assertTrue(server.published("ns1").isEmpty());
        // A rejected item stays at the head of the upload queue, and the second item stays pending
        // behind it instead of being sent first.
        assertEquals(first, app().uploadItemsQueue.get(0));
        assertEquals(2, app().pendingRunnableItems.size());

        alice.accessToken = token;
        // Restoring the real token and reporting the refresh restarts the queue.
        app().accessTokenRefreshed(alice);
        waitFor(historyHas(2));
        List<JsonObject> published = server.published("ns1");
        // The server publishes in queue order, "a" before "b".
        assertEquals("a", published.get(0).get("topic").getAsString());
        assertEquals("b", published.get(1).get("topic").getAsString());
        // The history lists the newest item first, so the item sent last is at index 0.
        assertEquals("Second", app().historyItems.get(0).title);
    }

    // J38
    @Test
    public void screenEventsStampLastActiveAndThePushTargetSetsLocationTracking() {
        final Account alice = TestSupport.signIn(server, "alice");
        // Without these permissions the app could not register location listeners.
        shadowOf(app()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION,
                android.Manifest.permission.ACCESS_COARSE_LOCATION);
        JsonObject target = new JsonObject();
        target.addProperty("username", "alice");
        target.addProperty("appId", "io.telvetix.china");
        target.addProperty("deviceId", TelvetixApplication.deviceId);
        target.addProperty("level", "fine");
        target.addProperty("distanceFilter", 25);
        // addRecord returns the stored record, including its _id. That _id is reused below to
        // switch the same target off.
        target = server.addRecord("ns1", "ArsPushTarget", target);
        final LocationManager lm = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);

        // The refresh, followed by a hand-run update service, is what makes the app read the push
        // target.
        app().refresh();
        runUpdateService();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The "fine" level shows up as exactly one listener on the GPS provider.
                return shadowOf(lm).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).size() == 1;
            }
        });
        assertEquals(Account.LOCATION_TRACKING_FINE, alice.locationTrackingLevel);

        JsonObject off = new JsonObject();
        off.add("_id", target.get("_id"));
        off.addProperty("level", "off");
        // The change is made through a separate client that uses alice's token, as if it came from
        // outside the app.
        Telvetix sdk = new Telvetix(server.getUrl());
        sdk.setAccessToken(alice.accessToken);
        assertEquals(200, sdk.upsert("ArsPushTarget", off).getStatusCode());
        app().refresh();
        runUpdateService();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // This is checked for all providers, not just GPS: the "off" level must leave no
                // listener at all.
                return shadowOf(lm).getLocationUpdateListeners().isEmpty();
            }
        });
        assertEquals(Account.LOCATION_TRACKING_OFF, alice.locationTrackingLevel);

        // The field is cleared first, so only the screen-on broadcast can set it again.
        app().lastTimeUserKnownToBeActive = 0;
        app().sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        idle();
        long active = app().lastTimeUserKnownToBeActive;
        assertTrue(active > 0);
        app().enqueueRunnableItem(submitted(formItem("Status", "status"), 1));
        waitFor(historyHas(1));
        JsonObject payload = server.published("ns1").get(0).getAsJsonObject("payload");
        // The published payload carries lastActive as the Joda ISO date-time of that stamp, in the
        // default time zone.
        assertEquals(new DateTime(active).toString(ISODateTimeFormat.dateTime()), payload.get("lastActive").getAsString());
    }

    // J39
    @Test
    public void detailsCountAndResetSendLogsAndAboutShowsTheLogin() {
        TestSupport.signIn(server, "alice");
        MainPageActivity main = Robolectric.buildActivity(MainPageActivity.class).setup().get();
        // One pushed message makes the first details row read 1.
        pushMessage(form("Ping"));

        shadowOf(main).clickMenuItem(R.id.action_details);
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(DetailsActivity.class.getName(), open.getComponent().getClassName());
        DetailsActivity details = Robolectric.buildActivity(DetailsActivity.class, open).setup().get();
        ListView list = (ListView) details.findViewById(R.id.listView);
        assertEquals("Push messages received", rowText(list, 0, R.id.list_label));
        assertEquals("1", rowText(list, 0, R.id.list_value));
        // Reset takes effect only after the main looper idles.
        details.findViewById(R.id.resetDetails).performClick();
        idle();
        assertEquals("0", rowText(list, 0, R.id.list_value));

        details.findViewById(R.id.sendLogs).performClick();
        // Send logs starts a chooser that wraps an ACTION_SEND mail.
        Intent chooser = shadowOf(app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        // The mail text carries the log, which must contain a processPayload entry.
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("processPayload"));

        shadowOf(main).clickMenuItem(R.id.action_about);
        String about = ShadowToast.getTextOfLatestToast();
        // The about text is shown as a toast; the assertion message prints it if the check fails.
        assertTrue(about, about.contains("Version 1.0 (1)"));
        assertTrue(about, about.contains("Logged in as alice on " + server.getUrl()));
    }

    @Test
    public void changedSettingReloadsTheClientPageWithItsCacheCleared() {
        TestSupport.signIn(server, "alice");
        MainPageActivity main = Robolectric.buildActivity(MainPageActivity.class).setup().get();
        shadowOf(main).clickMenuItem(R.id.action_settings);
        Intent open = shadowOf(main).getNextStartedActivity();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, open).setup().get();
        PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
        ((CheckBoxPreference) fragment.findPreference("clearCachePending")).setChecked(true);
        WebView web = (WebView) main.findViewById(R.id.webView);
        // Changing the setting alone does not clear the cache; that waits until a client page
        // loads.
        assertFalse(shadowOf(web).wasClearCacheCalled());

        // A pushed client payload with a name, a title and empty views becomes the first row of
        // the notifications tab.
        JsonObject client = new JsonObject();
        client.addProperty("name", "Survey");
        client.addProperty("title", "Survey");
        client.add("views", new JsonObject());
        pushMessage(client);
        tapRow(tabList(main, 0, TabNotificationsFragment.class), 0);

        // Opening the client clears the WebView cache and then resets the flag. getBoolean
        // defaults to true here, so a missing key would fail the check just as an unreset flag
        // would.
        assertTrue(shadowOf(web).wasClearCacheCalled());
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app());
        assertFalse(prefs.getBoolean("clearCachePending", true));
        assertTrue(shadowOf(web).getLastLoadedUrl().startsWith(server.getUrl() + "/ui/mpi/index.html"));
    }
}
