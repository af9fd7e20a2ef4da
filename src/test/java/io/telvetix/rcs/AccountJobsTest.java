/*
 * Robolectric tests that drive the real activities against an in-process TelvetixServer, which is
 * started afresh before each test and stopped after it. Each test signs users in through
 * TestSupport, builds MainPageActivity, AccountActivity or SplashActivity, and checks the
 * application's accounts and tokens alongside the records the server holds. Screen changes go
 * through the helpers shared with SignInJobsTest: one reads the next started intent, and
 * giveResult passes a screen's result back to the screen that opened it. Background work is
 * awaited by polling with waitFor, and timed work on the main looper is run by idling ShadowLooper
 * for a given time.
 */
package io.telvetix.rcs;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.view.MenuItem;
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
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import io.telvetix.client.BaseResponseHandler;
import io.telvetix.client.Telvetix;
import io.telvetix.rcs.misc.Account;
import io.telvetix.server.TelvetixServer;

import static io.telvetix.rcs.SignInJobsTest.giveResult;
import static io.telvetix.rcs.SignInJobsTest.nextStarted;
import static io.telvetix.rcs.SignInJobsTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Jobs J5-J7 and J9: managing the stored accounts, switching between them, logging out, and
 * keeping the access token fresh.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {

    /**
     * appId written into every push target that addPushTarget creates.
     */
    private static final String APP_ID = "io.telvetix.china";

    private TelvetixServer server;
    private TelvetixApplication app;

    @Before
    public void setUp() throws Exception {
        server = TelvetixServer.start();
        // The application singleton; tests read its accounts, currentAccount and saved files
        // directly.
        app = TelvetixApplication.INSTANCE;
        TestSupport.grantStartupPermissions();
    }

    @After
    public void tearDown() {
        // Stopping the server after every test means no records carry over into the next test's
        // server.
        server.stop();
    }

    // J5
    @Test
    public void swipeDeletingTheCurrentAccountDropsItsPushTargetAndSignsIn() {
        Account alice = TestSupport.signIn(server, "alice");
        TestSupport.signIn(server, "bob");
        app.switchToAccount(alice);
        // Both users get a push target, so the test can check that only the deleted account's
        // target goes away.
        addPushTarget("alice");
        addPushTarget("bob");
        MainPageActivity main = Robolectric.buildActivity(MainPageActivity.class).setup().get();

        ShadowActivity.IntentForResult toAccounts = choose(main, R.id.action_accounts);
        AccountActivity accounts = Robolectric.buildActivity(AccountActivity.class, toAccounts.intent).setup().get();
        ListView list = (ListView) accounts.findViewById(R.id.listView);
        assertEquals(2, list.getChildCount());
        // Row 0 is alice, the current account; the assertions below show she is removed and no
        // account is left current.
        TestSupport.swipeLeftAndTapMenuItem(list, 0);

        // Deleting the current account makes the main page restart through SplashActivity and
        // finish.
        giveResult(accounts, main, toAccounts);
        assertEquals(SplashActivity.class.getName(), nextStarted(main).intent.getComponent().getClassName());
        assertTrue(main.isFinishing());
        assertEquals(1, app.accounts.size());
        assertEquals("bob", app.accounts.get(0).username);
        assertNull(app.currentAccount);
        // The push target is removed off the UI thread, so the record count is polled until one is
        // left.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return server.records("ns1", "ArsPushTarget").size() == 1;
            }
        });
        assertEquals("bob", server.records("ns1", "ArsPushTarget").get(0).get("username").getAsString());
    }

    // J5: tapping another account switches to it, "Add account" leaves none current; both restart
    @Test
    public void accountScreenSwitchesOrAddsAnAccount() {
        Account alice = TestSupport.signIn(server, "alice");
        Account bob = TestSupport.signIn(server, "bob");
        app.switchToAccount(alice);

        MainPageActivity main = Robolectric.buildActivity(MainPageActivity.class).setup().get();
        ShadowActivity.IntentForResult toAccounts = choose(main, R.id.action_accounts);
        AccountActivity accounts = Robolectric.buildActivity(AccountActivity.class, toAccounts.intent).setup().get();
        ListView list = (ListView) accounts.findViewById(R.id.listView);
        // Tapping row 0, alice, who is already current, returns with no restart: the main page
        // stays open and starts nothing.
        list.performItemClick(list.getChildAt(0), 0, 0);
        giveResult(accounts, main, toAccounts);
        assertFalse(main.isFinishing());
        assertNull(shadowOf(main).peekNextStartedActivityForResult());

        toAccounts = choose(main, R.id.action_accounts);
        accounts = Robolectric.buildActivity(AccountActivity.class, toAccounts.intent).setup().get();
        list = (ListView) accounts.findViewById(R.id.listView);
        // Row 1 is bob; he becomes current as soon as he is tapped, before the result is handed
        // back.
        list.performItemClick(list.getChildAt(1), 1, 1);
        assertTrue(app.currentAccount == bob);
        giveResult(accounts, main, toAccounts);
        assertEquals(SplashActivity.class.getName(), nextStarted(main).intent.getComponent().getClassName());
        assertTrue(main.isFinishing());

        // A fresh main page, since the previous one finished during the restart.
        main = Robolectric.buildActivity(MainPageActivity.class).setup().get();
        toAccounts = choose(main, R.id.action_accounts);
        accounts = Robolectric.buildActivity(AccountActivity.class, toAccounts.intent).setup().get();
        accounts.findViewById(R.id.addAccount).performClick();
        assertNull(app.currentAccount);
        giveResult(accounts, main, toAccounts);
        assertEquals(SplashActivity.class.getName(), nextStarted(main).intent.getComponent().getClassName());
        // "Add account" only clears the current account; both stored accounts remain.
        assertEquals(2, app.accounts.size());
    }

    // J6
    @Test
    public void menuSwitchesToAnotherAccountAndRestarts() {
        Account alice = TestSupport.signIn(server, "alice");
        Account carol = TestSupport.signIn(server, "carol");
        MainPageActivity main = Robolectric.buildActivity(MainPageActivity.class).setup().get();

        RoboMenu menu = openMenu(main);
        // carol signed in last and no switch followed, so she is current and her entry, titled
        // "username/namespace (server URL)", is checked.
        assertTrue(menu.findMenuItem("carol/ns1 (" + server.getUrl() + ")").isChecked());
        // The "Switch user" heading switches nothing
        main.onOptionsItemSelected(menu.findMenuItem(app.getString(R.string.menu_switch)));
        assertTrue(app.currentAccount == carol);
        assertFalse(main.isFinishing());
        main.onOptionsItemSelected(menu.findMenuItem("alice/ns1 (" + server.getUrl() + ")"));

        assertTrue(app.currentAccount == alice);
        assertTrue(main.isFinishing());
        Intent restart = nextStarted(main).intent;
        assertEquals(SplashActivity.class.getName(), restart.getComponent().getClassName());
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, restart).setup().get();
        // The restart passes through the splash screen back to the main page.
        assertEquals(MainPageActivity.class.getName(), nextStarted(splash).intent.getComponent().getClassName());
        // After the switch the server's push target belongs to alice.
        assertEquals("alice", server.records("ns1", "ArsPushTarget").get(0).get("username").getAsString());
    }

    // J6: a notification for another account asks whether to switch
    @Test
    public void switchUserPromptSwitchesOnYesOnly() throws Exception {
        Account alice = TestSupport.signIn(server, "alice");
        Account bob = TestSupport.signIn(server, "bob");
        app.switchToAccount(alice);
        MainPageActivity main = Robolectric.buildActivity(MainPageActivity.class).setup().get();

        // A notification for bob while alice is current raises the switch prompt instead of being
        // shown as hers.
        app.addNotificationByNamespace(payloadFor("bob", "Site visit"), true);
        AlertDialog prompt = latestPrompt(main);
        // The prompt names the user, the server URL and the notification title.
        assertEquals(String.format(app.getString(R.string.switch_user), "bob", server.getUrl(), "Site visit"),
                messageOf(prompt));
        prompt.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Lets work posted by the button click run before the checks.
        ShadowLooper.idleMainLooper();
        assertFalse(prompt.isShowing());
        assertTrue(app.currentAccount == alice);
        assertFalse(main.isFinishing());

        // A second notification with a new title, this time answered yes.
        app.addNotificationByNamespace(payloadFor("bob", "Second visit"), true);
        latestPrompt(main).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(app.currentAccount == bob);
        assertEquals(SplashActivity.class.getName(), nextStarted(main).intent.getComponent().getClassName());
        assertTrue(main.isFinishing());
    }

    // J7: a user whom no client lists is logged out
    @Test
    public void userWithoutClientsIsLoggedOut() {
        JsonObject dave = new JsonObject();
        dave.addProperty("username", "dave");
        dave.addProperty("password", "dave");
        dave.addProperty("ars_namespace", "ns1");
        JsonArray profiles = new JsonArray();
        profiles.add("ns1.user__system");
        dave.add("profiles", profiles);
        // dave exists only as a system user with a profile, so he can sign in, but the main page
        // then refuses him with abort_notauth.
        server.addRecord(null, "system.users", dave);
        Account account = TestSupport.signIn(server, "dave");
        final String token = account.accessToken;

        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Intent next = nextStarted(splash).intent;
        MainPageActivity main = Robolectric.buildActivity(MainPageActivity.class, next).setup().get();
        AlertDialog notAllowed = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.abort_notauth), messageOf(notAllowed));
        notAllowed.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        assertEquals(SplashActivity.class.getName(), nextStarted(main).intent.getComponent().getClassName());
        assertNull(app.currentAccount);
        assertNull(account.accessToken);
        // Logging out clears the session but keeps dave's name as the default for the next
        // sign-in.
        assertEquals("dave", app.defaultUsername);
        // The token is revoked on the server asynchronously, so its disappearance is polled.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return !serverKnows(token);
            }
        });
    }

    // J7: "Log out" revokes the session; "New login" only leaves the account
    @Test
    public void logoutRevokesTokenButNewLoginKeepsIt() {
        Account alice = TestSupport.signIn(server, "alice");
        final String token = alice.accessToken;
        MainPageActivity main = Robolectric.buildActivity(MainPageActivity.class).setup().get();
        // "New login" leaves no account current, yet the account and the server both keep alice's
        // token.
        choose(main, R.id.action_new_login);
        assertNull(app.currentAccount);
        assertEquals(token, alice.accessToken);
        assertTrue(serverKnows(token));

        app.switchToAccount(alice);
        main = Robolectric.buildActivity(MainPageActivity.class).setup().get();
        // choose returns the screen the menu item started, here the splash screen.
        assertEquals(SplashActivity.class.getName(), choose(main, R.id.action_logout).intent.getComponent().getClassName());
        assertNull(app.currentAccount);
        assertNull(alice.accessToken);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return !serverKnows(token);
            }
        });
    }

    // J9
    @Test
    public void tokenIsRefreshedBeforeItExpiresAndHandedToTheClient() throws Exception {
        // The first token lives five minutes, under the ten-minute margin, and the test expects it
        // to be refreshed once 61 seconds of main-looper time have passed.
        server.setTokenTtlSeconds(5 * 60);
        final Account alice = TestSupport.signIn(server, "alice");
        final String oldToken = alice.accessToken;
        MainPageActivity main = Robolectric.buildActivity(MainPageActivity.class).setup().get();
        // The refreshed token lives 20 minutes
        server.setTokenTtlSeconds(20 * 60);

        ShadowLooper.idleMainLooper(61, TimeUnit.SECONDS);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return !oldToken.equals(alice.accessToken);
            }
        });

        assertTrue(serverKnows(alice.accessToken));
        assertFalse(serverKnows(oldToken));
        // The new token has to reach the app's getter, accounts.json and the web view, which is
        // told through a javascript: call.
        assertEquals(alice.accessToken, app.getAccessToken());
        assertTrue(savedAccounts().contains(alice.accessToken));
        assertEquals("javascript:MPI_INSTANCE.accessTokenRefreshed(\"" + alice.accessToken + "\")",
                shadowOf((WebView) main.findViewById(R.id.webView)).getLastLoadedUrl());

        // A token with more than ten minutes left is refreshed ten minutes before it expires
        final String longerToken = alice.accessToken;
        // The 20-minute token is due ten minutes before it expires, so 601 seconds of idling reach
        // that refresh.
        ShadowLooper.idleMainLooper(10 * 60 + 1, TimeUnit.SECONDS);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return !longerToken.equals(alice.accessToken);
            }
        });
        assertTrue(serverKnows(alice.accessToken));
        assertFalse(serverKnows(longerToken));
    }

    // J9: a refresh that fails is tried again, until the server says the token is too old
    @Test
    public void failedRefreshIsRetriedUntilTheServerCallsTheTokenTooOld() throws Exception {
        server.setTokenTtlSeconds(5 * 60);
        final Account alice = TestSupport.signIn(server, "alice");
        final String token = alice.accessToken;
        // Revoking the token on the server makes the first refresh fail because the token is
        // unknown.
        revoke(token);

        ShadowLooper.idleMainLooper(61, TimeUnit.SECONDS);
        // The unknown token is kept and the refresh is tried again in a minute
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // The retry is scheduled about a minute ahead; checking for at least 59 seconds
                // allows for time that passes while the condition is polled.
                return ShadowLooper.shadowMainLooper().getNextScheduledTaskTime().toMillis() >= SystemClock.uptimeMillis() + 59000;
            }
        });
        assertEquals(token, alice.accessToken);

        // By the retry the server holds the token again, but as expired too long ago to refresh
        JsonObject stale = new JsonObject();
        stale.addProperty("accessToken", token);
        stale.addProperty("username", "alice");
        stale.addProperty("ars_namespace", "ns1");
        // expiresAt is set 20 minutes in the past, so the server rejects the retry because the
        // token expired too long ago.
        stale.addProperty("expiresAt", System.currentTimeMillis() - 20 * 60 * 1000);
        server.addRecord(null, "system.tokens", stale);
        ShadowLooper.idleMainLooper(61, TimeUnit.SECONDS);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return alice.accessToken == null;
            }
        });
        // Once refresh is refused for good, the token is cleared, expiresAt drops to 0 and the
        // token leaves the saved accounts.
        assertEquals(0, alice.expiresAt);
        assertFalse(savedAccounts().contains(token));
    }

    // ------------------------------------------------------------------ helpers

    /** The main page's options menu as the user opens it. */
    private static RoboMenu openMenu(MainPageActivity main) {
        RoboMenu menu = new RoboMenu(main);
        // Create and then prepare, the same order Android follows before it shows a menu.
        main.onCreateOptionsMenu(menu);
        main.onPrepareOptionsMenu(menu);
        return menu;
    }

    /** Opens the menu and taps the item; the screen it starts. */
    private static ShadowActivity.IntentForResult choose(MainPageActivity main, int itemId) {
        RoboMenu menu = openMenu(main);
        MenuItem item = menu.findItem(itemId);
        // A hidden item fails the test here instead of being selected.
        assertTrue(item.isVisible());
        main.onOptionsItemSelected(item);
        return nextStarted(main);
    }

    private void addPushTarget(String username) {
        JsonObject target = new JsonObject();
        target.addProperty("username", username);
        target.addProperty("appId", APP_ID);
        // Each target gets a token string built from its username, so the two targets differ.
        target.addProperty("token", "channel-" + username);
        target.addProperty("platform", TelvetixMode.platform);
        target.addProperty("deviceId", TelvetixApplication.deviceId);
        server.addRecord("ns1", "ArsPushTarget", target);
    }

    private static JsonObject payloadFor(String username, String title) {
        JsonObject payload = new JsonObject();
        payload.addProperty("username", username);
        payload.addProperty("namespace", "ns1");
        payload.addProperty("title", title);
        payload.addProperty("body", "Please check the site");
        return payload;
    }

    /**
     * The switch prompt MainPageActivity shows once the pending result the app fires reaches it.
     * Robolectric does not deliver results of createPendingResult, so they are handed over here as
     * Android does, under the main page's request code SWITCH_ACCOUNT_DIALOG (2).
     */
    private static AlertDialog latestPrompt(MainPageActivity main) {
        shadowOf(main).callOnActivityResult(2, Activity.RESULT_OK, new Intent());
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static String messageOf(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    private void revoke(String accessToken) {
        // A separate client, authorised with the token it revokes; the handler's result is not
        // checked.
        Telvetix telvetix = new Telvetix(server.getUrl());
        telvetix.setAccessToken(accessToken);
        telvetix.revoke(accessToken, new BaseResponseHandler());
    }

    private boolean serverKnows(String accessToken) {
        List<JsonObject> tokens = server.records(null, "system.tokens");
        for (int i = 0; i < tokens.size(); i++) {
            // True when any token record the server holds has exactly this access token.
            if (tokens.get(i).get("accessToken").getAsString().equals(accessToken)) {
                return true;
            }
        }
        return false;
    }

    private String savedAccounts() throws IOException {
        // accounts.json read as UTF-8 text; tests only search it for token strings.
        return new String(Files.readAllBytes(new File(app.getFilesDir(), "accounts.json").toPath()), Charset.forName("UTF-8"));
    }
}
