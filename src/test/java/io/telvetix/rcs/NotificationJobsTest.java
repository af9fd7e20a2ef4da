/*
 * Drives the app's notification and main-page behaviour against a fresh in-process TelvetixServer
 * for each test. Tests seed server records or send push broadcasts through JobSteps, run the
 * requested UpdateIntentService starts, and then check the application's notification, history and
 * account state alongside tab badges and list rows. Work that finishes asynchronously is awaited
 * with waitFor on a condition. The main looper is then advanced with idle before views are read,
 * because rows and badges change on the main thread. Tab positions are 0 Notifications, 1 Launch,
 * 2 Pending and 3 History, as the tabList calls use them.
 */
package io.telvetix.rcs;

import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.Callable;

import io.telvetix.client.Telvetix;
import io.telvetix.rcs.misc.Account;
import io.telvetix.rcs.misc.Chat;
import io.telvetix.rcs.misc.LibraryItem;
import io.telvetix.server.TelvetixServer;

import static io.telvetix.rcs.JobSteps.addPayloadMessage;
import static io.telvetix.rcs.JobSteps.app;
import static io.telvetix.rcs.JobSteps.badge;
import static io.telvetix.rcs.JobSteps.form;
import static io.telvetix.rcs.JobSteps.idle;
import static io.telvetix.rcs.JobSteps.networkBack;
import static io.telvetix.rcs.JobSteps.networkDown;
import static io.telvetix.rcs.JobSteps.pushMessage;
import static io.telvetix.rcs.JobSteps.rowTitle;
import static io.telvetix.rcs.JobSteps.runUpdateService;
import static io.telvetix.rcs.JobSteps.startToMainPage;
import static io.telvetix.rcs.JobSteps.submitted;
import static io.telvetix.rcs.JobSteps.tabList;
import static io.telvetix.rcs.JobSteps.tapRow;
import static io.telvetix.rcs.JobSteps.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * J8 and J11 to J14: notifications from the server and the push service, and the main page's
 * Notifications, Launch, Pending and History tabs.
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationJobsTest {

    /**
     * The server for the running test; it is replaced before each test, so records never carry
     * over from one test to the next.
     */
    private TelvetixServer server;

    @Before
    public void startServer() throws IOException {
        // Every record added by addPayloadMessage or addRecord lives only in this server instance.
        server = TelvetixServer.start();
    }

    @After
    public void stopServer() {
        // Stopping the server after each test keeps the next test's start from running alongside
        // this one.
        server.stop();
    }

    // J8
    @Test
    public void menuRefreshFetchesNotificationsChatRoomsAndTrackingLevel() {
        // Alice becomes the current account, so the refresh fetches her messages, chat rooms and
        // tracking level.
        final Account alice = TestSupport.signIn(server, "alice");
        addPayloadMessage(server, "alice", "Safety check");
        // Bob's message is a control: the wait below expects exactly one notification, which holds
        // only if messages for other users are left out.
        addPayloadMessage(server, "bob", "Not for alice");
        // The push target for alice on this deviceId carries level "coarse". The refresh is
        // expected to turn this into Account.LOCATION_TRACKING_COARSE on her account.
        JsonObject target = new JsonObject();
        target.addProperty("username", "alice");
        target.addProperty("appId", "io.telvetix.china");
        target.addProperty("deviceId", TelvetixApplication.deviceId);
        target.addProperty("level", "coarse");
        server.addRecord("ns1", "ArsPushTarget", target);
        // Bob creates the room through his own client, so it exists only on the server until
        // alice's refresh fetches it.
        Telvetix bob = new Telvetix(server.getUrl());
        bob.authenticate("bob", "bob");
        JsonArray members = new JsonArray();
        members.add("alice");
        JsonArray room = new JsonArray();
        // Per the chat.topic assertion below, the second element of the call's array becomes the
        // room's topic, and the third lists the members, here only alice.
        room.add("site-7");
        room.add("Site 7");
        room.add(members);
        assertEquals(200, bob.execute("Chat.createChatroom", room).getStatusCode());
        MainPageActivity main = Robolectric.buildActivity(MainPageActivity.class).setup().get();

        // The menu refresh only asks for a service start; runUpdateService then runs it and fails
        // if no start was requested.
        shadowOf(main).clickMenuItem(R.id.action_refresh);
        runUpdateService();

        // Both the notification and the chat room arrive asynchronously, so the test waits for the
        // two together before reading any state.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return app().notifications.size() == 1 && alice.chatrooms.size() == 1;
            }
        });
        // Lets the main thread bind the new notification into the list and badge before the rows
        // are measured.
        idle();
        assertEquals("Safety check", rowTitle(tabList(main, 0, TabNotificationsFragment.class), 0));
        assertEquals(1, badge(app().notificationsTab));
        Chat chat = alice.chatrooms.get(0);
        assertEquals("Site 7", chat.topic);
        assertEquals(Account.LOCATION_TRACKING_COARSE, alice.locationTrackingLevel);
    }

    // J11
    @Test
    public void pushMessageAddsNotificationBadgeAndTrayEntry() {
        // After pause the main page is no longer in the foreground, which is when a tray entry is
        // expected alongside the in-app notification.
        TestSupport.signIn(server, "alice");
        // The main page is open but in the background
        Robolectric.buildActivity(MainPageActivity.class).setup().pause();

        // Besides the form, the payload names its message id, the receiving user and the
        // namespace, as a pass-through push from the server would.
        JsonObject payload = form("Gas leak drill");
        payload.addProperty("ARSPM_ID", "m-1");
        payload.addProperty("username", "alice");
        payload.addProperty("namespace", "ns1");
        pushMessage(payload);

        // A single push is expected to produce one stored notification, a badge of 1 and one tray
        // entry, all carrying the form title.
        assertEquals(1, app().notifications.size());
        assertEquals("Gas leak drill", app().notifications.get(0).title);
        assertEquals(1, badge(app().notificationsTab));
        NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        List<android.app.Notification> tray = shadowOf(nm).getAllNotifications();
        assertEquals(1, tray.size());
        assertEquals("Gas leak drill", tray.get(0).extras.getCharSequence(android.app.Notification.EXTRA_TITLE).toString());
    }

    // J12
    @Test
    public void tappedNotificationForAnotherAccountIsKeptAndOffersTheSwitch() {
        // Bob signs in first and alice second, leaving alice current. Bob's Account object is kept
        // so that assertSame can check that the switch uses the stored account itself.
        Account bob = TestSupport.signIn(server, "bob");
        TestSupport.signIn(server, "alice");
        // This intent mimics a tap on a tray entry for bob's notification. It carries the title,
        // the form fields as a JSON string, the owning username and the namespace.
        Intent tap = new Intent(Intent.ACTION_MAIN);
        tap.putExtra("title", "Site visit");
        tap.putExtra("fields", form("x").get("fields").toString());
        tap.putExtra("username", "bob");
        tap.putExtra("namespace", "ns1");

        // Going through the splash, the app is expected to record bob as pendingSwitchToAccount
        // rather than switch at once.
        MainPageActivity main = startToMainPage(tap);
        assertSame(bob, app().pendingSwitchToAccount);
        // What the system does with the main page's pending result (app.pi); Robolectric's
        // createPendingResult gives none
        main.onActivityResult(2, Activity.RESULT_OK, new Intent());

        // The prompt is expected to name the notification. Its positive button accepts the switch,
        // after which bob is current, his notification is kept and the splash is started again.
        Dialog prompt = ShadowDialog.getLatestDialog();
        TextView message = (TextView) prompt.findViewById(android.R.id.message);
        assertTrue(message.getText().toString(), message.getText().toString().contains("Site visit"));
        ((AlertDialog) prompt).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertSame(bob, app().currentAccount);
        assertEquals("Site visit", app().notifications.get(0).title);
        assertEquals(SplashActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    // J13
    @Test
    public void notificationsTabOpensFormsAndDeletesFromTheServer() {
        // Three messages are stored and then fetched in one refresh; the wait covers the
        // asynchronous fetch.
        final Account alice = TestSupport.signIn(server, "alice");
        addPayloadMessage(server, "alice", "First");
        addPayloadMessage(server, "alice", "Second");
        addPayloadMessage(server, "alice", "Third");
        app().refresh();
        runUpdateService();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return app().notifications.size() == 3;
            }
        });
        MainPageActivity main = Robolectric.buildActivity(MainPageActivity.class).setup().get();
        ListView list = tabList(main, 0, TabNotificationsFragment.class);
        // The newest message is listed first, so "Third", added last, is in row 0.
        assertEquals("Third", rowTitle(list, 0));

        // Opening a notification starts MultiFormActivity with it as pendingRunnableItem and
        // counts it as seen, so the badge drops from 3 to 2.
        tapRow(list, 0);
        assertEquals(MultiFormActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertEquals("Third", app().pendingRunnableItem.title);
        assertEquals(2, badge(app().notificationsTab));

        // In row 1 ("Second"), the first child of the row's second child group is the per-row
        // delete control. Deleting removes the notification locally at once and on the server
        // asynchronously, leaving 2 records there.
        ViewGroup row = (ViewGroup) list.getChildAt(1);
        ((ViewGroup) row.getChildAt(1)).getChildAt(0).performClick();
        idle();
        assertEquals(2, app().notifications.size());
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return server.records("ns1", "ArsPayloadMessage").size() == 2;
            }
        });

        // Delete-all clears the remaining two. History then holds all three removed messages,
        // including the one deleted singly, each marked wasDeleted.
        shadowOf(main).clickMenuItem(R.id.action_delete_all_notifications);
        assertEquals(0, app().notifications.size());
        assertEquals(3, app().historyItems.size());
        assertTrue(app().historyItems.get(0).wasDeleted);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return server.records("ns1", "ArsPayloadMessage").isEmpty();
            }
        });
        // The warning view beside the list becomes visible once no notification is left.
        assertEquals(View.VISIBLE, ((View) list.getParent()).findViewById(R.id.warning).getVisibility());
    }

    // J14
    @Test
    public void libraryLaunchesFormsAndClientsPendingAndHistoryAreListed() {
        // A stored ArsRCSRequest named SafetyCheck supplies the Launch tab's first row. The test
        // expects "Inspection" in the second row as well.
        JsonObject safety = form("Safety check");
        safety.addProperty("responseTopic", "safety");
        JsonObject request = new JsonObject();
        request.addProperty("name", "SafetyCheck");
        request.add("payload", safety);
        server.addRecord("ns1", "ArsRCSRequest", request);
        TestSupport.signIn(server, "alice");
        MainPageActivity main = startToMainPage(new Intent(Intent.ACTION_MAIN));

        ListView library = tabList(main, 1, TabLaunchFragment.class);
        assertEquals("Safety check", rowTitle(library, 0));
        assertEquals("Inspection", rowTitle(library, 1));
        tapRow(library, 0);
        assertEquals(MultiFormActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        // With the network down, the submitted copy stays in the Pending tab and raises its badge
        // to 1. submitted builds what MultiFormActivity.submit would queue, with value 1.
        networkDown();
        app().enqueueRunnableItem(submitted((LibraryItem) app().pendingRunnableItem, 1));
        assertEquals("Safety check", rowTitle(tabList(main, 2, TabPendingFragment.class), 0));
        assertEquals(1, badge(app().pendingTab));
        // The connectivity broadcast is expected to send the queued item, move it to history and
        // clear the pending badge.
        networkBack();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return app().historyItems.size() == 1;
            }
        });
        ListView history = tabList(main, 3, TabHistoryFragment.class);
        assertEquals("Safety check", rowTitle(history, 0));
        assertEquals(0, badge(app().pendingTab));
        // Clearing history empties historyItems and hides the history list entirely (GONE).
        shadowOf(main).clickMenuItem(R.id.action_delete_all_history);
        assertTrue(app().historyItems.isEmpty());
        assertEquals(View.GONE, history.getVisibility());

        // Tapping "Inspection" opens it in the main page's web view. It sets the page title, and
        // the loaded URL lies under the server's /ui/mpi/ path.
        tapRow(tabList(main, 1, TabLaunchFragment.class), 1);
        WebView web = (WebView) main.findViewById(R.id.webView);
        assertEquals(View.VISIBLE, web.getVisibility());
        assertEquals("Inspection", main.getTitle().toString());
        assertTrue(shadowOf(web).getLastLoadedUrl(), shadowOf(web).getLastLoadedUrl().startsWith(server.getUrl() + "/ui/mpi/"));
    }

    @Test
    public void retractionPushMovesTheNotificationToHistory() {
        // Two pushes give two unseen notifications; only "Evacuate" has the message id that the
        // retraction names.
        TestSupport.signIn(server, "alice");
        JsonObject payload = form("Evacuate");
        payload.addProperty("ARSPM_ID", "m-9");
        pushMessage(payload);
        pushMessage(form("Stay"));
        assertEquals(2, app().unseenNotificationsCount);

        JsonObject retract = new JsonObject();
        retract.addProperty("ARSPM_ID", "m-9");
        retract.addProperty("retract", true);
        // The retraction carries only the id and the retract flag. Running the service afterwards
        // is expected to apply it and empty the account's pendingRetractionIds.
        pushMessage(retract);
        runUpdateService();

        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return app().notifications.size() == 1;
            }
        });
        // Only the matching notification leaves the list; it goes to history with wasRetracted
        // set, and the unseen count falls from 2 to 1.
        assertEquals("Stay", app().notifications.get(0).title);
        assertEquals(1, app().unseenNotificationsCount);
        assertEquals("Evacuate", app().historyItems.get(0).title);
        assertTrue(app().historyItems.get(0).wasRetracted);
        assertTrue(app().currentAccount.pendingRetractionIds.isEmpty());
    }

    @Test
    public void refreshAddsOnlyNewMessagesOfTheUser() {
        // The first refresh fetches "One" alone, so the second refresh can show whether
        // already-fetched messages are added again.
        TestSupport.signIn(server, "alice");
        addPayloadMessage(server, "alice", "One");
        app().refresh();
        runUpdateService();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return app().notifications.size() == 1;
            }
        });

        // Carol's message belongs to another user, and "Two" is alice's only new one.
        addPayloadMessage(server, "carol", "Carol's");
        addPayloadMessage(server, "alice", "Two");
        app().refresh();
        runUpdateService();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The wait accepts 2 or more, and the exact count is checked after idle. A
                // duplicate of "One" or carol's message would show up as a third entry instead of
                // hanging the wait.
                return app().notifications.size() >= 2;
            }
        });
        idle();
        assertEquals(2, app().notifications.size());
        assertEquals("Two", app().notifications.get(0).title);
        assertEquals("One", app().notifications.get(1).title);
    }

    @Test
    public void pushForAnotherAccountLeavesTheCurrentBadgeAndWaitsInThatAccount() {
        // Bob is stored and alice is current when both pushes arrive.
        Account bob = TestSupport.signIn(server, "bob");
        TestSupport.signIn(server, "alice");
        JsonObject payload = form("For bob");
        payload.addProperty("username", "bob");
        pushMessage(payload);
        pushMessage(form("For alice"));

        // Bob's push leaves alice's list and unseen count untouched. Switching to bob shows his
        // message with his own count of 1, so counts are kept per account.
        assertEquals(1, app().notifications.size());
        assertEquals(1, app().unseenNotificationsCount);
        app().switchToAccount(bob);
        assertEquals("For bob", app().notifications.get(0).title);
        assertEquals(1, app().unseenNotificationsCount);
    }
}
