/*
 * Walks the sign-in flows screen by screen against a fresh TelvetixServer per test. Each screen is
 * built with Robolectric from the intent the previous one started for a result and is driven
 * through its views. giveResult then passes its result code and intent to the starter's
 * onActivityResult, innermost screen first. nextStarted consumes the intent it returns, so each
 * started screen must be read once and in order. Assertions check the application's accounts and
 * the server's system.users, system.tokens and ArsPushTarget records. Server calls finish
 * asynchronously, so every check on their outcome goes through waitFor.
 */
package io.telvetix.rcs;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import io.telvetix.client.BaseResponseHandler;
import io.telvetix.client.Telvetix;
import io.telvetix.rcs.helper.WebViewHelper;
import io.telvetix.rcs.misc.Account;
import io.telvetix.server.TelvetixServer;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Jobs J2-J4 and J10: the start with a stored session, signing in to a server, picking a stored
 * account, and signing in again in the middle of a task. The screens are driven as a user would;
 * results of screens started for a result are handed back to the screen that started them.
 */
@RunWith(RobolectricTestRunner.class)
public class SignInJobsTest {

    /**
     * The server for the running test, started in setUp and stopped in tearDown.
     */
    private TelvetixServer server;
    /**
     * Shortcut to the application singleton, whose accounts and defaults the assertions read.
     */
    private TelvetixApplication app;

    @Before
    public void setUp() throws Exception {
        server = TelvetixServer.start();
        app = TelvetixApplication.INSTANCE;
        // Granting the startup permissions first lets SplashActivity go straight on to
        // verification or the server screen.
        TestSupport.grantStartupPermissions();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    // J2
    @Test
    public void storedSessionIsVerifiedAndOpensMainPage() {
        // Storing alice's session gives the splash a session to verify against this server.
        TestSupport.signIn(server, "alice");

        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // A successful verify is expected to start the main page, finish the splash and register
        // one push target. That target carries the Baidu channel id as its token and this device's
        // id.
        Intent next = nextStarted(splash).intent;

        assertEquals(MainPageActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
        List<JsonObject> targets = server.records("ns1", "ArsPushTarget");
        assertEquals(1, targets.size());
        assertEquals("alice", targets.get(0).get("username").getAsString());
        assertEquals(TelvetixMode.baiduChannelId, targets.get(0).get("token").getAsString());
        assertEquals(TelvetixApplication.deviceId, targets.get(0).get("deviceId").getAsString());
        MainPageActivity main = Robolectric.buildActivity(MainPageActivity.class, next).setup().get();
        // The main page shows five tabs, and the library holds two items after the start.
        assertEquals(5, ((TabLayout) main.findViewById(R.id.tab_layout)).getTabCount());
        assertEquals(2, app.getLibraryCount());
    }

    // J2: a rejected token goes to the server screen; any other failure says so first
    @Test
    public void failedVerifyLeadsToSignIn() throws Exception {
        Account alice = TestSupport.signIn(server, "alice");
        // Revoking the token makes the server reject the stored session. The app then opens the
        // server screen, with the server and username kept as defaults.
        revoke(alice.accessToken);

        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();

        assertEquals(SelectServerActivity.class.getName(), nextStarted(splash).intent.getComponent().getClassName());
        assertEquals(server.getUrl(), app.defaultServer);
        assertEquals("alice", app.defaultUsername);

        // Bob's session points at a server that is stopped right away, so verifying it fails
        // without a rejection. A dialog is expected first, and the server screen opens only after
        // its positive button.
        TelvetixServer gone = TelvetixServer.start();
        TestSupport.signIn(gone, "bob");
        gone.stop();
        splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing();
            }
        });
        // peekNextStartedActivityForResult does not consume the intent, so nextStarted can still
        // read it after the dialog.
        assertNull(shadowOf(splash).peekNextStartedActivityForResult());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(SelectServerActivity.class.getName(), nextStarted(splash).intent.getComponent().getClassName());
    }

    // J3
    @Test
    public void signInWithPasswordChoosingAnotherNamespace() {
        // Without a stored session, the splash starts the server screen directly.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        ShadowActivity.IntentForResult toServer = nextStarted(splash);
        SelectServerActivity select = Robolectric.buildActivity(SelectServerActivity.class, toServer.intent).setup().get();
        // The address is typed with a trailing slash; the flow is still expected to reach the
        // login screen.
        probe(select, server.getUrl() + "/");
        ShadowActivity.IntentForResult toLogin = nextStarted(select);
        BasicLoginActivity login = Robolectric.buildActivity(BasicLoginActivity.class, toLogin.intent).setup().get();
        signInAs(login, "alice", "alice");

        ShadowActivity.IntentForResult toNamespace = nextStarted(login);
        SelectNamespaceActivity choice = Robolectric.buildActivity(SelectNamespaceActivity.class, toNamespace.intent).setup().get();
        Spinner spinner = (Spinner) choice.findViewById(R.id.sn_spinner);
        // ns1 is preselected, and the user changes the choice to ns2.
        assertEquals("ns1", spinner.getSelectedItem());
        spinner.setSelection(((ArrayAdapter<String>) spinner.getAdapter()).getPosition("ns2"));
        choice.findViewById(R.id.sn_button).performClick();
        // Results go back in the reverse order of the starts: namespace choice to login, login to
        // server screen, server screen to splash.
        giveResult(choice, login, toNamespace);
        waitForFinish(login);
        giveResult(login, select, toLogin);
        giveResult(select, splash, toServer);

        assertEquals(MainPageActivity.class.getName(), nextStarted(splash).intent.getComponent().getClassName());
        Account account = app.currentAccount;
        // The chosen namespace is expected in three places: on the stored account, on the server's
        // user record, and in the token's ars_namespace. The push target is also registered under
        // ns2.
        assertEquals(1, app.accounts.size());
        assertEquals("alice", account.username);
        assertEquals("ns2", account.currentNamespace);
        assertEquals(BasicLoginActivity.AT_INTERNAL, account.authType);
        assertTrue(account.expiresAt > 0);
        assertEquals("ns2", server.records(null, "system.users").get(0).get("currentNamespace").getAsString());
        assertEquals("ns2", serverToken(account.accessToken).get("ars_namespace").getAsString());
        assertEquals(1, server.records("ns2", "ArsPushTarget").size());
    }

    // J3: the probe's challenge picks the sign-in screen and the auth type
    @Test
    public void probeChallengeChoosesTheSignInScreen() {
        // Each call builds a new server screen, so the three probes do not share state.
        Intent login = probeWithAuthMode(TelvetixServer.AUTH_NONE);
        assertEquals(BasicLoginActivity.class.getName(), login.getComponent().getClassName());
        // With no challenge, the auth type is AT_OLD; with the internal challenge, it is
        // AT_INTERNAL and the server URL is passed on.
        assertEquals(BasicLoginActivity.AT_OLD, login.getStringExtra(BasicLoginActivity.AUTHTYPE));

        login = probeWithAuthMode(TelvetixServer.AUTH_INTERNAL);
        assertEquals(BasicLoginActivity.class.getName(), login.getComponent().getClassName());
        assertEquals(BasicLoginActivity.AT_INTERNAL, login.getStringExtra(BasicLoginActivity.AUTHTYPE));
        assertEquals(server.getUrl(), login.getStringExtra(BasicLoginActivity.TELVETIX_URL));

        login = probeWithAuthMode(TelvetixServer.AUTH_OAUTH);
        assertEquals(OauthLoginActivity.class.getName(), login.getComponent().getClassName());
        // For OAuth, the login screen gets the authorize URL whose callbackUri is
        // "/ANDROID/SIGNATURE" in percent-encoded form.
        assertEquals(server.getUrl() + "/oauth/authorize?callbackUri=%2FANDROID%2FSIGNATURE",
                login.getStringExtra(OauthLoginActivity.OAUTH_URL));
    }

    // J3: the sign-in page's redirect carries the tokens; the namespace is chosen after it
    @Test
    public void oauthPageSignInOpensMainPage() throws Exception {
        server.setAuthMode(TelvetixServer.AUTH_OAUTH);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        ShadowActivity.IntentForResult toServer = nextStarted(splash);
        SelectServerActivity select = Robolectric.buildActivity(SelectServerActivity.class, toServer.intent).setup().get();
        probe(select, server.getUrl());
        ShadowActivity.IntentForResult toLogin = nextStarted(select);
        OauthLoginActivity login = Robolectric.buildActivity(OauthLoginActivity.class, toLogin.intent).setup().get();
        WebView page = (WebView) login.findViewById(R.id.loginWebView);
        // This is the sign-in page the login screen loaded into its web view.
        String pageUrl = shadowOf(page).getLastLoadedUrl();

        // The form is posted outside the web view, and the redirect target it returns is fed to
        // onPageStarted. This mimics the web view starting to load the callback that carries the
        // tokens.
        shadowOf(page).getWebViewClient().onPageStarted(page, submitSignInPage(pageUrl, "alice", "alice"), null);
        ShadowActivity.IntentForResult toNamespace = nextStarted(login);
        SelectNamespaceActivity choice = Robolectric.buildActivity(SelectNamespaceActivity.class, toNamespace.intent).setup().get();
        // Tapping without changing the spinner keeps the preselected ns1.
        choice.findViewById(R.id.sn_button).performClick();
        giveResult(choice, login, toNamespace);
        giveResult(login, select, toLogin);
        giveResult(select, splash, toServer);

        assertEquals(MainPageActivity.class.getName(), nextStarted(splash).intent.getComponent().getClassName());
        Account account = app.currentAccount;
        assertEquals("alice", account.username);
        assertEquals("Alice Able", account.HRusername);
        assertEquals("ns1", account.currentNamespace);
        assertEquals(BasicLoginActivity.AT_OAUTH, account.authType);
        assertEquals("alice", serverToken(account.accessToken).get("username").getAsString());
    }

    // J3: cancel while the namespaces load ends the sign-in and revokes the page's token
    @Test
    public void oauthCancelWhileNamespacesLoadEndsTheSignIn() throws Exception {
        server.setAuthMode(TelvetixServer.AUTH_OAUTH);
        // The server screen is built on its own here, since only the login screen's cancel path is
        // under test.
        SelectServerActivity select = Robolectric.buildActivity(SelectServerActivity.class).setup().get();
        probe(select, server.getUrl());
        OauthLoginActivity login = Robolectric.buildActivity(OauthLoginActivity.class, nextStarted(select).intent).setup().get();
        WebView page = (WebView) login.findViewById(R.id.loginWebView);
        String callback = submitSignInPage(shadowOf(page).getLastLoadedUrl(), "alice", "alice");
        // The access token is taken from the callback's access_token parameter, so its revocation
        // can be checked later.
        final String token = callback.split("access_token=")[1].split("&")[0];

        shadowOf(page).getWebViewClient().onPageStarted(page, callback, null);
        // Cancel is tapped right after the callback, while the namespaces are still loading.
        login.findViewById(R.id.ol_cancel_button).performClick();

        assertTrue(login.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(login).getResultCode());
        // Revocation is asynchronous, so the test waits until system.tokens no longer lists the
        // token. It then checks that no namespace screen was started.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return serverToken(token) == null;
            }
        });
        assertNull(shadowOf(login).peekNextStartedActivityForResult());
    }

    // J2/J3: a sign-in on a server without a challenge trades its token for a long-lived one
    @Test
    public void oldStyleSignInGetsLongLivedToken() {
        // Without an auth challenge, the sign-in uses the old style and is expected to exchange
        // its token afterwards.
        server.setAuthMode(TelvetixServer.AUTH_NONE);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        ShadowActivity.IntentForResult toServer = nextStarted(splash);
        SelectServerActivity select = Robolectric.buildActivity(SelectServerActivity.class, toServer.intent).setup().get();
        probe(select, server.getUrl());
        ShadowActivity.IntentForResult toLogin = nextStarted(select);
        BasicLoginActivity login = Robolectric.buildActivity(BasicLoginActivity.class, toLogin.intent).setup().get();
        signInAs(login, "bob", "bob");
        giveResult(login, select, toLogin);
        giveResult(select, splash, toServer);

        assertEquals(MainPageActivity.class.getName(), nextStarted(splash).intent.getComponent().getClassName());
        // The long-lived token is named after the user and this device's id. It appears only once
        // the asynchronous exchange is done.
        final String tokenName = "bob_" + TelvetixApplication.deviceId;
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                JsonObject token = serverToken(app.currentAccount.accessToken);
                return token != null && token.has("name") && token.get("name").getAsString().equals(tokenName);
            }
        });
        // The token timeout is 30 days in seconds: 30 × 24 × 60 × 60 = 2592000.
        assertEquals(30L * 24 * 60 * 60, serverToken(app.currentAccount.accessToken).get("tokenTimeout").getAsLong());
        assertEquals(BasicLoginActivity.AT_OLD, app.currentAccount.authType);
        // getAccessToken is expected to return the current account's token after the exchange.
        assertEquals(app.currentAccount.accessToken, app.getAccessToken());
    }

    // J3: a user the app knows keeps the namespace last used, even when the server has another
    @Test
    public void passwordSignInKeepsTheKnownUsersNamespace() {
        Account alice = TestSupport.signIn(server, "alice");
        // The display name a sign-in through the screens stores
        alice.HRusername = "Alice Able";

        BasicLoginActivity login = openLogin();
        signInAs(login, "alice", "alice");
        waitForFinish(login);
        // No namespace screen opens for a user the app already knows; the result carries the
        // namespace last used, ns1.
        assertNull(shadowOf(login).peekNextStartedActivityForResult());
        assertEquals("ns1", shadowOf(login).getResultIntent().getStringExtra(BasicLoginActivity.CURRENTNAMESPACE));

        // Alice moves to ns2 on another device
        Telvetix other = new Telvetix(server.getUrl());
        // A separate client uses alice's token to set her server-side namespace to ns2. The second
        // sign-in must still return ns1, put ns1 in the new token and write ns1 back to her user
        // record.
        other.setAccessToken(alice.accessToken);
        JsonObject change = new JsonObject();
        change.addProperty("currentNamespace", "ns2");
        other.update("system.users", "alice", change, new BaseResponseHandler());

        login = openLogin();
        signInAs(login, "alice", "alice");
        waitForFinish(login);
        assertNull(shadowOf(login).peekNextStartedActivityForResult());
        Intent result = shadowOf(login).getResultIntent();
        assertEquals("ns1", result.getStringExtra(BasicLoginActivity.CURRENTNAMESPACE));
        assertEquals("ns1", serverToken(result.getStringExtra(BasicLoginActivity.ACCESSTOKEN)).get("ars_namespace").getAsString());
        assertEquals("ns1", server.records(null, "system.users").get(0).get("currentNamespace").getAsString());
    }

    // J3: what the login form refuses
    @Test
    public void loginFormRefusesMissingNameAndWrongPassword() {
        BasicLoginActivity login = openLogin();

        // A username of a single space is refused on the screen with error_field_required, and no
        // dialog is shown, so whitespace alone counts as missing.
        signInAs(login, " ", "alice");
        assertEquals(app.getString(R.string.error_field_required), ((EditText) login.findViewById(R.id.username)).getError());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // A wrong password shows the bl_login_failed alert, clears the password field and keeps
        // the screen open.
        signInAs(login, "alice", "bob");
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return ShadowAlertDialog.getLatestAlertDialog() != null;
            }
        });
        assertEquals(app.getString(R.string.bl_login_failed),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals("", ((EditText) login.findViewById(R.id.password)).getText().toString());
        assertFalse(login.isFinishing());

        // The password is right, but the user query, lowercased, matches no record
        JsonObject dave = new JsonObject();
        dave.addProperty("username", "Dave");
        dave.addProperty("password", "dave");
        dave.addProperty("ars_namespace", "ns1");
        server.addRecord(null, "system.users", dave);
        // The current dialog is remembered so that the wait detects a new alert rather than the
        // wrong-password one.
        final android.app.AlertDialog wrongPassword = ShadowAlertDialog.getLatestAlertDialog();
        signInAs(login, "Dave", "dave");
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return ShadowAlertDialog.getLatestAlertDialog() != wrongPassword;
            }
        });
        // This case ends with a title_login_alert dialog; the screen neither finishes nor starts
        // another.
        assertEquals(app.getString(R.string.title_login_alert),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertFalse(login.isFinishing());
        assertNull(shadowOf(login).peekNextStartedActivityForResult());
    }

    // J4
    @Test
    public void storedAccountPickedAtSignIn() {
        Account alice = TestSupport.signIn(server, "alice");
        TestSupport.signIn(server, "bob");
        // As "New login" leaves it: accounts stored, none current
        app.currentAccount = null;

        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        ShadowActivity.IntentForResult toServer = nextStarted(splash);
        SelectServerActivity select = Robolectric.buildActivity(SelectServerActivity.class, toServer.intent).setup().get();
        Spinner accounts = (Spinner) select.findViewById(R.id.ss_account_dropdown);
        // The dropdown holds three entries for the two stored accounts, and selection 1 is
        // expected to pick alice.
        assertEquals(3, accounts.getCount());
        accounts.setSelection(1);
        // Idling lets the selection handler run and finish the server screen before its result is
        // handed back.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        giveResult(select, splash, toServer);

        assertEquals(MainPageActivity.class.getName(), nextStarted(splash).intent.getComponent().getClassName());
        assertTrue(app.currentAccount == alice);
        // Exactly one push target, alice's, is expected after the pick.
        assertEquals(1, server.records("ns1", "ArsPushTarget").size());
        assertEquals("alice", server.records("ns1", "ArsPushTarget").get(0).get("username").getAsString());
    }

    // J10
    @Test
    public void signInAgainInTheMiddleOfATaskReturnsToIt() throws Exception {
        Account alice = TestSupport.signIn(server, "alice");
        String oldToken = alice.accessToken;
        MainPageActivity main = Robolectric.buildActivity(MainPageActivity.class).setup().get();
        WebView webView = (WebView) main.findViewById(R.id.webView);
        // The object the main page registered as the "ANDROID" JavaScript interface; calling it
        // mimics the loaded client page.
        WebViewHelper.WebAppInterface client = (WebViewHelper.WebAppInterface) shadowOf(webView).getJavascriptInterface("ANDROID");
        // The session ends on the server while a client shows a document
        revoke(oldToken);
        // The session was revoked just before, so the image viewer is expected to finish with
        // result code 100. The main page turns that code into a splash start marked
        // RETURN_TO_CALLER.
        client.showDocument("", "", "vimage", "rcs/image/plan.jpg");
        ShadowLooper.idleMainLooper();
        ShadowActivity.IntentForResult toViewer = nextStarted(main);
        ImageViewerActivity viewer = Robolectric.buildActivity(ImageViewerActivity.class, toViewer.intent).setup().get();
        waitForFinish(viewer);
        assertEquals(100, shadowOf(viewer).getResultCode());
        giveResult(viewer, main, toViewer);

        ShadowActivity.IntentForResult toSplash = nextStarted(main);
        assertTrue(toSplash.intent.getBooleanExtra(SplashActivity.RETURN_TO_CALLER, false));
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, toSplash.intent).setup().get();
        ShadowActivity.IntentForResult toServer = nextStarted(splash);
        SelectServerActivity select = Robolectric.buildActivity(SelectServerActivity.class, toServer.intent).setup().get();
        // The server screen and the login screen are prefilled with the current server and
        // username.
        assertEquals(server.getUrl(), ((EditText) select.findViewById(R.id.ss_server)).getText().toString());
        probe(select, server.getUrl());
        ShadowActivity.IntentForResult toLogin = nextStarted(select);
        BasicLoginActivity login = Robolectric.buildActivity(BasicLoginActivity.class, toLogin.intent).setup().get();
        assertEquals("alice", ((EditText) login.findViewById(R.id.username)).getText().toString());
        signInAs(login, "alice", "alice");
        waitForFinish(login);
        giveResult(login, select, toLogin);
        giveResult(select, splash, toServer);
        // With RETURN_TO_CALLER set, the splash finishes instead of starting the main page, and
        // its result goes back to the main page.
        waitForFinish(splash);
        giveResult(splash, main, toSplash);

        // Nothing further is started. The same Account object now holds a new token that the
        // server knows, and the web view is told the document call is complete.
        assertNull(shadowOf(main).peekNextStartedActivityForResult());
        assertTrue(app.currentAccount == alice);
        assertNotEquals(oldToken, alice.accessToken);
        assertNotNull(serverToken(alice.accessToken));
        assertEquals("javascript:MPI_INSTANCE.showDocumentComplete()", shadowOf(webView).getLastLoadedUrl());

        // The session ends again; a notified form that names a stored form then asks for a new sign-in
        revoke(alice.accessToken);
        JsonObject field = new JsonObject();
        field.addProperty("type", "input");
        field.addProperty("id", "site");
        JsonArray fields = new JsonArray();
        fields.add(field);
        JsonObject payload = new JsonObject();
        payload.addProperty("title", "Safety");
        payload.addProperty("payloadName", "SafetyCheck");
        payload.add("fields", fields);
        // The notified form names the stored form SafetyCheck through payloadName, and false is
        // the second argument to addNotificationByNamespace.
        app.addNotificationByNamespace(payload, false);
        ListView notifications = null;
        // The notifications list is found through the fragment manager, without switching tabs.
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof TabNotificationsFragment) {
                notifications = (ListView) f.getView().findViewById(R.id.listView);
            }
        }
        // Row 0 is clicked with a null view, which is enough to open the notified form.
        notifications.performItemClick(null, 0, 0);
        ShadowActivity.IntentForResult toForm = nextStarted(main);
        MultiFormActivity form = Robolectric.buildActivity(MultiFormActivity.class, toForm.intent).setup().get();
        waitForFinish(form);
        // With the session revoked, the form finishes with RESULT_FORCE_LOGIN; the main page then
        // starts the splash and finishes itself.
        assertEquals(MultiFormActivity.RESULT_FORCE_LOGIN, shadowOf(form).getResultCode());
        giveResult(form, main, toForm);
        assertEquals(SplashActivity.class.getName(), nextStarted(main).intent.getComponent().getClassName());
        assertTrue(main.isFinishing());
    }

    // ------------------------------------------------------------------ helpers

    /** Opens the server screen on its own and probes the server in this auth mode; the screen it starts. */
    private Intent probeWithAuthMode(String mode) {
        // The auth mode is set before the probe, since the probe's challenge decides which login
        // screen starts.
        server.setAuthMode(mode);
        SelectServerActivity select = Robolectric.buildActivity(SelectServerActivity.class).setup().get();
        probe(select, server.getUrl());
        return nextStarted(select).intent;
    }

    /** The login screen as the server screen opens it for this server. */
    private BasicLoginActivity openLogin() {
        Intent intent = new Intent(app, BasicLoginActivity.class);
        intent.putExtra(BasicLoginActivity.TELVETIX_URL, server.getUrl());
        // The extras are those the server screen passes for the internal challenge, so the login
        // screen skips the probe.
        intent.putExtra(BasicLoginActivity.AUTHTYPE, BasicLoginActivity.AT_INTERNAL);
        return Robolectric.buildActivity(BasicLoginActivity.class, intent).setup().get();
    }

    /** Types the server address and taps the sign-in button. */
    private static void probe(SelectServerActivity select, String url) {
        // Idling first lets work queued during setup finish before the address is typed.
        ShadowLooper.idleMainLooper();
        ((EditText) select.findViewById(R.id.ss_server)).setText(url);
        select.findViewById(R.id.probe_button).performClick();
    }

    private static void signInAs(BasicLoginActivity login, String username, String password) {
        ((EditText) login.findViewById(R.id.username)).setText(username);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        login.findViewById(R.id.sign_in_button).performClick();
    }

    /** Fills in the server's sign-in page; the address it redirects the web view to. */
    private static String submitSignInPage(String pageUrl, String username, String password) throws IOException {
        // The callbackUri from the page's query is moved into the posted form, and the query is
        // removed from the post URL.
        HttpUrl url = HttpUrl.parse(pageUrl);
        FormBody form = new FormBody.Builder()
                .add("callbackUri", url.queryParameter("callbackUri"))
                .add("username", username)
                .add("password", password)
                .build();
        // Redirects are not followed, so the 302 and its Location header, the callback with the
        // tokens, reach the caller.
        OkHttpClient http = new OkHttpClient.Builder().followRedirects(false).build();
        Response response = http.newCall(new Request.Builder().url(url.newBuilder().query(null).build()).post(form).build()).execute();
        try {
            assertEquals(302, response.code());
            return response.header("Location");
        } finally {
            // Closing the response releases its connection, whether or not the assertion passes.
            response.close();
        }
    }

    /** Ends a session on the server, as its expiry or a sign-out elsewhere does. */
    private void revoke(String accessToken) {
        // A separate client revokes the token, so the app's own state stays untouched.
        Telvetix telvetix = new Telvetix(server.getUrl());
        telvetix.setAccessToken(accessToken);
        telvetix.revoke(accessToken, new BaseResponseHandler());
    }

    /** The server's record of an access token, or null when it knows none. */
    private JsonObject serverToken(String accessToken) {
        // This scans every token record for an exact match on accessToken, so null means the
        // server no longer holds that token.
        for (JsonObject token : server.records(null, "system.tokens")) {
            if (token.get("accessToken").getAsString().equals(accessToken)) {
                return token;
            }
        }
        return null;
    }

    /** The next screen the app starts, once it has started one. */
    static ShadowActivity.IntentForResult nextStarted(Activity any) {
        // The peek inside the wait leaves the intent queued; getNextStartedActivityForResult then
        // returns and removes it, so a second call waits for the next start.
        final ShadowActivity shadow = shadowOf(any);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return shadow.peekNextStartedActivityForResult() != null;
            }
        });
        return shadow.getNextStartedActivityForResult();
    }

    /** Hands a finished screen's result to the screen that started it. */
    static void giveResult(Activity finished, Activity starter, ShadowActivity.IntentForResult started) {
        // Waiting for finish first ensures that the result code and intent are final before they
        // are read.
        waitForFinish(finished);
        // The request code is the one the starter used, so its onActivityResult can tell which
        // screen returned.
        shadowOf(starter).callOnActivityResult(started.requestCode, shadowOf(finished).getResultCode(),
                shadowOf(finished).getResultIntent());
        // Idling runs whatever main-thread work the starter queued while handling the result.
        ShadowLooper.idleMainLooper();
    }

    static void waitForFinish(final Activity activity) {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return activity.isFinishing();
            }
        });
    }

    /**
     * Delegates to the shared wait in TestSupport, which JobSteps uses as well.
     */
    static void waitFor(Callable<Boolean> condition) {
        TestSupport.waitFor(condition);
    }
}
