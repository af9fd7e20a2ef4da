/*
 * Runs an OAuth sign-in inside a WebView and hands the resulting session back to the calling
 * activity as a result Intent. When the page reaches the callback URI, myWebClient pulls
 * access_token and id_token from the URL fragment and passes them to onAccessTokenReturned, which
 * reads the subject, expiry and claims from the ID token. From there the flow either returns at
 * once, switches the server-side current namespace with UpdateCurrentNamespaceTask and reloads the
 * sign-in page, or fetches namespaces with GetNamespacesTask and may launch
 * SelectNamespaceActivity. The fields collect session data across these callbacks until
 * onReadyToReturn packs them, and the failure and cancel paths revoke the access token.
 */
package io.telvetix.rcs;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

import com.auth0.android.jwt.JWT;

import io.telvetix.client.Telvetix;
import io.telvetix.client.TelvetixError;
import io.telvetix.rcs.misc.Account;
import io.telvetix.rcs.misc.VLog;
import io.telvetix.rcs.tasks.GetNamespacesTask;
import io.telvetix.rcs.tasks.RevokeTask;
import io.telvetix.rcs.tasks.UpdateCurrentNamespaceTask;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class OauthLoginActivity extends CommonAppCompatActivity
            implements UpdateCurrentNamespaceTask.UpdateCurrentNamespaceListener,
                       GetNamespacesTask.GetNamespacesTaskListener {

    // UI references.
    private TextView progressStatusView;
    private View loginFormView;
    private View progressFormView;

    // tasks
    private GetNamespacesTask getNStask = null;
    private UpdateCurrentNamespaceTask updateNStask = null;
    private RevokeTask revoketask = null;

    private String server;
    private String username;
    private String HRusername;
    private String accessToken;
    private String authType;
    /**
     * Expiry of the ID token in epoch milliseconds, or 0 when the token carries no exp claim.
     */
    private long   expiresAt;
    private String currentNamespace;
    private String homeNamespace;
    private ArrayList<String> namespaces;
    /**
     * Current namespace as reported by GetNamespacesTask, compared with the user's pick to decide
     * whether a server update is needed.
     */
    private String currentNamespaceOnServer;
    /**
     * Set to true in onCreate and to false once the current namespace has been changed on the
     * server, so the next token returns directly and the login form stays hidden on reload.
     */
    private boolean offerNamespaceSelection;

    private static final String TAG = "OauthLoginActivity";
    /**
     * Request code for SelectNamespaceActivity, matched in onActivityResult.
     */
    private static final int SELECT_NAMESPACE = 1;

    /**
     * Intent extra keys the caller uses to pass the server address and the sign-in page URL.
     */
    public static String SERVERURL = "serverURL";
    public static String OAUTH_URL = "oauthURL";

    public String oauthURL;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_oauth_login);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        offerNamespaceSelection = true;

        loginFormView = findViewById(R.id.ol_login_form);
        progressFormView = findViewById(R.id.ol_progress_form);
        progressStatusView = findViewById(R.id.olText);
        progressStatusView.setText(R.string.ol_get_ns);

        progressFormView.setVisibility(View.GONE);
        loginFormView.setVisibility(View.VISIBLE);

        // getExtras() is dereferenced directly, so the launching Intent must carry extras; missing
        // keys fall back to an empty string.
        final Bundle extras = getIntent().getExtras();
        oauthURL = extras.getString(OAUTH_URL, "");
        server = extras.getString(SERVERURL, "");

        WebView webView = findViewById(R.id.loginWebView);
        // Clearing the cache, including disk files, makes the sign-in page load fresh rather than
        // from a stored copy.
        webView.clearCache(true);
        webView.setWebViewClient(new myWebClient());
        WebSettings webSettings = webView.getSettings();
        webSettings.setUserAgentString("Mozilla/5.0 (Windows NT 6.1) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/66.0.3359.181 Safari/537.36");
        webSettings.setJavaScriptEnabled(true);
        VLog.e(TAG, "Load WebView " + oauthURL);
        webView.loadUrl(oauthURL);

        /*
         * Handle clicks on the OK button...
         */
        Button okButton = (Button) findViewById(R.id.okBtn);
        // Both this button and the home action finish with RESULT_CANCELED, so the caller receives
        // no login data.
        okButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });

        // Set up the cancel button...
        final Button cancelButton = findViewById(R.id.ol_cancel_button);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A running task is stopped, so it cannot carry on with the revoked token.
                if (getNStask != null) {
                    getNStask.cancel(true);
                }
                if (updateNStask != null) {
                    updateNStask.cancel(true);
                }
                // Passing -1 as the status skips the error dialogs in onGetNamespacesFailure but
                // still starts revoking the current access token.
                onGetNamespacesFailure(-1, null, null, null);
                setResult(RESULT_CANCELED);
                finish();
            }
        });
    }
    /*
     * Send the login information back to the calling activity
     */
    protected void onReadyToReturn() {
        VLog.e(TAG, "onReadyToReturn server=" + server);
        VLog.e(TAG, "onReadyToReturn username=" + HRusername);
        VLog.e(TAG, "onReadyToReturn subjectId=" + username);
        VLog.e(TAG, "onReadyToReturn subjectId=" + username);
        // Extras use BasicLoginActivity's keys, so the caller reads OAuth and basic logins the
        // same way; namespaces and homeNamespace stay null unless GetNamespacesTask has run.
        final Intent res = new Intent();
        res.putExtra(BasicLoginActivity.SERVERURL, server);
        res.putExtra(BasicLoginActivity.USERNAME, username);
        res.putExtra(BasicLoginActivity.HRUSERNAME, HRusername);
        res.putExtra(BasicLoginActivity.ACCESSTOKEN, accessToken);
        res.putExtra(BasicLoginActivity.CURRENTNAMESPACE, currentNamespace);
        res.putExtra(BasicLoginActivity.HOMENAMESPACE, homeNamespace);
        res.putExtra(BasicLoginActivity.AUTHTYPE, authType);
        res.putExtra(BasicLoginActivity.EXPIRESAT, expiresAt);
        res.putStringArrayListExtra(BasicLoginActivity.NAMESPACES, namespaces);
        setResult(RESULT_OK, res);
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A confirmed selection is handled here; backing out shows the login page again.
        if (requestCode == SELECT_NAMESPACE) {
            if (resultCode == RESULT_OK) {
                // data is only read on RESULT_OK, which SelectNamespaceActivity sets together with
                // an Intent holding the NAMESPACE extra.
                String selectedNamespace = data.getStringExtra(SelectNamespaceActivity.NAMESPACE);
                VLog.e(TAG, "User selected namespace " + selectedNamespace);
                // Picking the namespace already current on the server needs no server call; any
                // other pick goes through UpdateCurrentNamespaceTask, and
                // onCurrentNamespaceUpdated then reloads the sign-in page with selection turned
                // off.
                if (selectedNamespace.equals(currentNamespaceOnServer)) {
                    currentNamespace = selectedNamespace;
                    onReadyToReturn();
                } else {
                    VLog.e(TAG, "Set the user's current namespace to  " + selectedNamespace);
                    final TelvetixApplication model = (TelvetixApplication) getApplication();
                    final Telvetix telvetix = model.getTelvetixSDK();
                    // The shared SDK client is set to this server and the new token before the
                    // task is built from it.
                    telvetix.setServer(server);
                    telvetix.setAccessToken(accessToken);
                    progressFormView.setVisibility(View.VISIBLE);
                    loginFormView.setVisibility(View.GONE);
                    progressStatusView.setText(R.string.ol_switch_ns);
                    updateNStask = new UpdateCurrentNamespaceTask(telvetix, this, username, selectedNamespace);
                    updateNStask.execute((Void) null);
                }
            } else {
                // Backing out of the selection screen reloads the sign-in page so the user can log
                // in again.
                onRestartLoginPage();
            }
        }
    }

    public void onAccessTokenReturned(String token, String idToken) {
        // The subject claim becomes username, preferred_username becomes HRusername, and the
        // namespace claim tells which namespace the token was issued for.
        JWT jwt = new JWT(idToken);
        username = jwt.getSubject();

        Date expiresAtDate = jwt.getExpiresAt();
        // getExpiresAt is null when there is no exp claim; expiresAt is then stored as 0.
        if (expiresAtDate != null) {
            expiresAt = expiresAtDate.getTime();
        } else {
            expiresAt = 0;
        }
        authType = BasicLoginActivity.AT_OAUTH;

        accessToken = token;
        HRusername = jwt.getClaim("preferred_username").asString();
        String tokenNamespace = jwt.getClaim("namespace").asString();
        // The last account drives three paths: the same user with a different token namespace
        // triggers a server-side switch back; otherwise, with selection off or the same user, the
        // token returns at once; only a new user gets the namespace lookup.
        Account lastAccount = TelvetixApplication.INSTANCE.currentAccount;
        if ((lastAccount != null) &&
                lastAccount.HRusername.equals(HRusername) &&
                (!lastAccount.currentNamespace.equals(tokenNamespace))) {
            // Token is for the wrong namespace. Try to set currentNamespace correctly.
            VLog.e(TAG, "WRONG NAMESPACE - Set the user's current namespace to  " + lastAccount.currentNamespace);
            final TelvetixApplication model = (TelvetixApplication) getApplication();
            final Telvetix telvetix = model.getTelvetixSDK();
            telvetix.setServer(server);
            telvetix.setAccessToken(accessToken);
            progressFormView.setVisibility(View.VISIBLE);
            loginFormView.setVisibility(View.GONE);
            progressStatusView.setText(R.string.ol_switch_ns);
            // Example: the last account was in team-a and the token claims team-b for the same
            // HRusername, so the server is told team-a and the sign-in page is then reloaded for a
            // new token.
            updateNStask = new UpdateCurrentNamespaceTask(telvetix, this, username, lastAccount.currentNamespace);
            updateNStask.execute((Void) null);
            return;
        }
        // Reached on the pass after a namespace switch, where currentNamespace was already set by
        // onCurrentNamespaceUpdated.
        if (!offerNamespaceSelection) {
            onReadyToReturn();
            return;
        }
        // If the user logged in as the same user the last time, then reuse the previous information.
        if ((lastAccount != null) &&
            lastAccount.HRusername.equals(HRusername)) {
            currentNamespace = lastAccount.currentNamespace;
            onReadyToReturn();
            return;
        }
        final TelvetixApplication model = (TelvetixApplication) getApplication();
        final Telvetix telvetix = model.getTelvetixSDK();
        telvetix.setServer(server);
        telvetix.setAccessToken(accessToken);
        progressFormView.setVisibility(View.VISIBLE);
        loginFormView.setVisibility(View.GONE);
        progressStatusView.setText(R.string.ol_get_ns);
        // Results arrive in onGotNamespaces or onGetNamespacesFailure.
        getNStask = new GetNamespacesTask(this, telvetix, username);
        getNStask.execute((Void) null);
    }

    @Override
    public void onCurrentNamespaceUpdated(String namespace) {
        VLog.e(TAG, "User's current namespace has been set to  " + namespace);
        currentNamespace = namespace;
        // With selection off, the next token skips the last-account and lookup steps and goes
        // straight to onReadyToReturn.
        offerNamespaceSelection = false;
        onRestartLoginPage();
    }

    @Override
    public void onGotNamespaces(String currentNS, String homeNS, ArrayList<String> nsList) {
        VLog.e(TAG, "onGotNamespaces: current=" + currentNS);
        // Both forms stay hidden while the chooser is shown or the result is returned.
        progressFormView.setVisibility(View.GONE);
        loginFormView.setVisibility(View.GONE);

        currentNamespaceOnServer = currentNS;
        homeNamespace = homeNS;
        namespaces = nsList;

        // More than one namespace opens the chooser with the server's current one preselected;
        // with one or none, the server's current namespace is used as is. Example: [dev, prod]
        // opens SelectNamespaceActivity, while [dev] returns dev.
        if (namespaces.size() > 1) {
            final Intent intent = new Intent(this, SelectNamespaceActivity.class);
            intent.putExtra(SelectNamespaceActivity.CURRENTNAMESPACE, currentNamespaceOnServer);
            intent.putExtra(SelectNamespaceActivity.NAMESPACES, namespaces);
            intent.putExtra(SelectNamespaceActivity.USERNAME, username);
            startActivityForResult(intent, SELECT_NAMESPACE);
        } else {
            currentNamespace = currentNamespaceOnServer;
            onReadyToReturn();
        }
    }

    protected void onRestartLoginPage() {
        WebView webView = findViewById(R.id.loginWebView);
        // Reloading oauthURL starts the sign-in page over; when it reaches the callback URI again,
        // myWebClient hands the new tokens to onAccessTokenReturned.
        webView.loadUrl(oauthURL);
        progressFormView.setVisibility(View.GONE);
        if (offerNamespaceSelection) {
            loginFormView.setVisibility(View.VISIBLE);
        } else {
            loginFormView.setVisibility(View.GONE);
        }
    }
    @Override
    public void onGetNamespacesFailure(int statusCode, String errorBodyString, List<TelvetixError> errors, Throwable exception) {
        VLog.e(TAG, "onLoginFailure: code " + statusCode);
        // -1 comes from the cancel button and shows no dialog; 403 gets a message naming the user
        // and server, and any other code shows the server's error body.
        if (statusCode != -1) {
            if (statusCode == 403) {
                String message = String.format(getString(R.string.ol_anon_user), HRusername, server);
                new AlertDialog.Builder(OauthLoginActivity.this)
                        .setCancelable(false)
                        .setMessage(message)
                        .setTitle(R.string.ol_bad_user)
                        .setPositiveButton(R.string.button_ok, null)
                        .show();
            } else {
                new AlertDialog.Builder(OauthLoginActivity.this)
                        .setMessage(errorBodyString)
                        .setCancelable(false)
                        .setTitle(R.string.title_login_alert)
                        .setPositiveButton(R.string.button_ok, null)
                        .show();
            }
        }
        // Every failure, including cancel, revokes the access token in the background; RevokeTask
        // receives the token both through the SDK client and directly.
        progressStatusView.setText(R.string.ol_revoking);
        final TelvetixApplication model = (TelvetixApplication) getApplication();
        final Telvetix telvetix = model.getTelvetixSDK();
        telvetix.setServer(server);
        telvetix.setAccessToken(accessToken);
        revoketask = new RevokeTask(telvetix, accessToken);
        revoketask.execute((Void) null);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case android.R.id.home:
                setResult(RESULT_CANCELED);
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning true without inflating anything shows an empty options menu; the up arrow is
        // handled in onOptionsItemSelected.
        return true;
    }

    /**
     * Watches page loads for the redirect to the callback URI and pulls the tokens out of its
     * fragment.
     */
    public class myWebClient extends WebViewClient {

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Leave out the fragment, which carries the tokens
            int hashIdx = url.indexOf('#');
            VLog.e(TAG, "onPageStarted: " + (hashIdx >= 0 ? url.substring(0, hashIdx) : url));
            // Only URLs containing the callback URI are parsed for tokens.
            if (url.indexOf(SelectServerActivity.CALLBACKURI) > 0) {
                progressFormView.setVisibility(View.GONE);
                loginFormView.setVisibility(View.GONE);
                String access_token = null;
                String id_token = null;
                // The callback URL carries the tokens as key=value pairs after '#'
                String params[] = url.substring(url.indexOf('#') + 1).split("&");
                // Example: a fragment of access_token=A&id_token=B&state=x gives access_token A
                // and id_token B, and parsing stops once both are set, so state is never read.
                for (int inx = 0; inx < params.length; ) {
                    // Splitting with limit 2 keeps any further '=' as part of the value, and a key
                    // with no '=' gets an empty value.
                    String pair[] = params[inx++].split("=", 2);
                    String key = pair[0];
                    String value = (pair.length > 1) ? pair[1] : "";
                    if (key.equals("access_token")) {
                        access_token = value;
                    } else if (key.equals("id_token")) {
                        id_token = value;
                    } else {
                        VLog.e(TAG, "Unrecognized " + key + "=" + value);
                    }
                    // If either token never appears, the loop ends without calling
                    // onAccessTokenReturned and nothing further happens.
                    if ((access_token != null) &&
                        (id_token != null)) {
                        onAccessTokenReturned(access_token, id_token);
                        return;
                    }
                }
            }
        }

    }

}
