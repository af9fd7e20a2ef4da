package io.telvetix.rcs;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import io.telvetix.client.TelvetixError;
import io.telvetix.rcs.misc.Account;
import io.telvetix.rcs.misc.VLog;
import io.telvetix.rcs.tasks.ContactServerTask;

import java.util.ArrayList;
import java.util.List;

import okhttp3.HttpUrl;

/**
 * Lets the user pick or type a server, probes it with ContactServerTask, and then starts basic or
 * OAuth login depending on the 401 challenge. The login result is relayed to the caller under this
 * class's own keys. Picking an existing account instead returns SWITCHTOACCOUNT.
 */
public class SelectServerActivity extends CommonAppCompatActivity implements ContactServerTask.ContactServerTaskListener {
    private static final String TAG = "SelectServerActivity";
    private ContactServerTask authTask = null;

    /*
     * UI references.
     */
    private EditText serverView;
    private Spinner serverDropdownView;
    private Spinner accountDropdownView;
    private View selectServerFormView;
    private View probeServerFormView;
    private View progressView;
    private TextView probingTextView;
    private String serverToContact;

    /*
     *  Return values from call to BasicLoginActivity
     */
    public static String SERVERURL = "serverURL";
    public static String USERNAME = "username";
    public static String HRUSERNAME = "HRusername";
    public static String ACCESSTOKEN = "accessToken";
    public static String EXPIRESAT = "expiresAt";
    public static String AUTHTYPE = "authtype";

    public static String NAMESPACES = "namespaces";
    public static String CURRENTNAMESPACE = "currentNamespace";
    public static String HOMENAMESPACE = "homeNamespace";

    public static String CALLBACKURI = "/ANDROID/SIGNATURE";

    /*
     * Return value for choosing an existing account
     */
    public static String SWITCHTOACCOUNT = "switchToAccount";

    // Request codes for the login activities
    private final static int REQUEST_BASIC_LOGIN = 1;
    private final static int REQUEST_OAUTH_LOGIN = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_server);

        TelvetixApplication app = (TelvetixApplication)getApplication();
        serverToContact = app.getServer();
        // A null or empty saved server falls back to app.defaultServer, so the field is never
        // prefilled with nothing.
        if (serverToContact == null || serverToContact.length() == 0) {
            serverToContact = app.defaultServer;
        }

        serverView = (EditText) findViewById(R.id.ss_server);
        selectServerFormView = findViewById(R.id.select_server_form);
        probeServerFormView = findViewById(R.id.probe_server_form);
        progressView = findViewById(R.id.probe_server_progress);
        probingTextView = (TextView) findViewById(R.id.probingText);
        serverDropdownView = (Spinner) findViewById(R.id.ss_server_dropdown);
        accountDropdownView = (Spinner) findViewById(R.id.ss_account_dropdown);

        serverView.setText(serverToContact);

        Button sign_in_button = (Button) findViewById(R.id.probe_button);
        sign_in_button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                contactServer();
            }
        });

        Button cancelButton = (Button) findViewById(R.id.ss_cancel_button);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (authTask != null) {
                    authTask.cancel(true);
                }
            }
        });
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, app.suggestedServerList);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        serverDropdownView.setAdapter(adapter);

        // Ensures the starting server is in the shared suggestion list and selected, adding it at
        // the front if it is new.
        updateServerList(serverToContact);

        serverDropdownView.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                // An item picked from the list is already in it, so updateServerList only
                // reselects it here. The main effect is copying the choice into the editable
                // field.
                String item = serverDropdownView.getSelectedItem().toString();
                updateServerList(item);
                serverView.setText(item);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                String item = serverDropdownView.getSelectedItem().toString();
                updateServerList(item);
                serverView.setText(item);
            }
        });

        // Position 0 is a label, so account i sits at position i + 1. With two accounts the list
        // is label, account 0, account 1.
        if (app.accounts.size() > 0) {
            List<String> accountList = new ArrayList<String>();
            accountList.add(getString(R.string.ss_account));  // Label
            for (int i = 0; i < app.accounts.size(); i++) {
                Account a = app.accounts.get(i);

                accountList.add(a.HRusername + "/" + a.currentNamespace + " (" + a.server + ")");
            }
            ArrayAdapter<String> saAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, accountList);
            saAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            accountDropdownView.setAdapter(saAdapter);
            // Starting on the label means the initial selection callback arrives with pos 0 and
            // does not switch accounts.
            accountDropdownView.setSelection(0);
            accountDropdownView.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                    // The first entry is the label; any other entry selects an account
                    if (pos > 0) {
                        Intent intent = new Intent();
                        // Converts the list position back to an index into app.accounts. Position
                        // 2 becomes account 1.
                        intent.putExtra(SWITCHTOACCOUNT, pos-1);
                        setResult(RESULT_OK, intent);
                        finish();
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }

            });
        } else {
            // Without stored accounts the spinner would hold only the label, so it is hidden.
            accountDropdownView.setVisibility(View.GONE);
        }
    }

    /**
     * Sends the whole task to the background instead of finishing, so no result is returned to the
     * caller.
     */
    @Override
    public void onBackPressed() {
        // Use this to return to home
        moveTaskToBack(true);
    }

    /**
     * Keeps the app-wide suggestion list free of duplicates and selects the given server. A new
     * server goes to index 0. The adapter is rebuilt because the list it shows was changed. The
     * list lives on the application, so additions outlast this activity.
     */
    private void updateServerList(String server) {
        TelvetixApplication app = (TelvetixApplication)getApplication();
        if (!app.suggestedServerList.contains(server)) {
            app.suggestedServerList.add(0, server);
            ArrayAdapter<String> saAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, app.suggestedServerList);
            saAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            serverDropdownView.setAdapter(saAdapter);
        }
        serverDropdownView.setSelection(app.suggestedServerList.indexOf(server));
    }

    /**
     * First contact with the server - see if it's alive.
     */
    private void contactServer() {

        // Only one probe runs at a time. authTask is cleared again in onProbeCancelled and
        // onProbeComplete.
        if (authTask != null) {
            return;
        }

        // Reset errors.
        serverView.setError(null);

        // Store values at the time of the login attempt.
        serverToContact = serverView.getText().toString().trim();
        while (serverToContact.length()>0 && serverToContact.charAt(serverToContact.length()-1)=='/'){
            serverToContact = serverToContact.substring(0, serverToContact.length()-1);
        }

        serverView.setText(serverToContact);

        boolean cancel = false;
        View focusView = null;

        // Check for a valid server address
        if (TextUtils.isEmpty(serverToContact)) {
            serverView.setError(getString(R.string.error_field_required));
            focusView = serverView;
            cancel = true;
        } else if (HttpUrl.parse(serverToContact) == null) {
            serverView.setError(getString(R.string.error_field_invalid_url));
            focusView = serverView;
            cancel = true;
        }

        if (cancel) {
            // There was an error; don't attempt to probe and focus the first
            // form field with an error.
            focusView.requestFocus();
        } else {
            // Show a progress spinner, and probe the server with contactServerTask.
            probingTextView.setText(String.format(getString(R.string.ss_probing),serverToContact));
            showProgress(true);
            TelvetixApplication app = (TelvetixApplication)getApplication();
            String serverToProbe = serverToContact + "?callbackUri=" + CALLBACKURI;
            VLog.e(TAG,"Contact server at "+serverToProbe);
            // These are set before the task is created from app.getTelvetixSDK() below. Moving them
            // after would create the task before the app holds the new server and cleared user and
            // token.
            app.setServer(serverToProbe);  // In case of a success status
            app.setUsername(null);  // Ditto
            app.setAccessToken(null);  // Ditto
            authTask = new ContactServerTask(this, app.getTelvetixSDK());
            authTask.execute((Void) null);  // Output returned to "onProbeCancelled" or "onProbeComplete" below
        }
    }

    // Result from BasicLoginActivity or OauthLoginActivity.
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Both login activities return extras under BasicLoginActivity's keys. They are copied to
        // this class's keys before being passed on. Other request codes are ignored.
        switch( requestCode ) {
            case REQUEST_BASIC_LOGIN:
            case REQUEST_OAUTH_LOGIN:
                if( resultCode == RESULT_OK ){
                    // Success!
                    VLog.e(TAG,"Login Successful");
                    String server = data.getStringExtra(BasicLoginActivity.SERVERURL);
                    String accessToken = data.getStringExtra(BasicLoginActivity.ACCESSTOKEN);
                    String username = data.getStringExtra(BasicLoginActivity.USERNAME);
                    String HRUsername = data.getStringExtra(BasicLoginActivity.HRUSERNAME);
                    String currentNamespace = data.getStringExtra(BasicLoginActivity.CURRENTNAMESPACE);
                    String homeNamespace = data.getStringExtra(BasicLoginActivity.HOMENAMESPACE);
                    ArrayList<String> allNamespaces =
                        data.getStringArrayListExtra(BasicLoginActivity.NAMESPACES);
                    String authType = data.getStringExtra(BasicLoginActivity.AUTHTYPE);
                    // A missing expiry becomes 0.
                    long expiresAt = data.getLongExtra(BasicLoginActivity.EXPIRESAT, 0);

                    Intent intent = new Intent();
                    intent.putExtra(SERVERURL, server);
                    intent.putExtra(USERNAME, username);
                    intent.putExtra(HRUSERNAME, HRUsername);
                    intent.putExtra(ACCESSTOKEN, accessToken);
                    intent.putExtra(EXPIRESAT, expiresAt);
                    intent.putExtra(AUTHTYPE, authType);
                    intent.putExtra(CURRENTNAMESPACE, currentNamespace);
                    intent.putExtra(HOMENAMESPACE, homeNamespace);
                    intent.putStringArrayListExtra(NAMESPACES, allNamespaces);
                    // Return to whoever made the previous call to this activity to close the loop.
                    setResult(RESULT_OK, intent);
                    finish();
                } else if( resultCode == RESULT_CANCELED ) {
                    // A cancelled login keeps this screen open so another server can be tried.
                    VLog.e(TAG,"Login Canceled");
                }
                break;
        }
    }

    @Override
    public void onProbeCancelled() {
        // The ContactServerTask was cancelled by tapping on the button
        VLog.e(TAG, "onProbeCancelled: ");

        authTask = null;
        showProgress(false);
    }

    // When ContactServerTask finishes with success or failure (we determine which by the "code").
    @Override
    public void onProbeComplete(int code, String challenge, String body, List<TelvetixError>errors, Throwable throwable) {
        VLog.e(TAG, "onProbeComplete: code "+code);
        authTask = null;
        showProgress(false);

        // Only a 401 leads to login. Every other code, whatever its value, shows the response body
        // in an alert. A null challenge selects AT_OLD and "Telvetix" selects AT_INTERNAL. Any other
        // challenge is treated as OAuth and passed on as OAUTH_URL.
        if (code == 401) {
            // Starting the BasicLoginActivity or the OauthLoginActivity depending on challenge
            String authType = null;
            if (challenge == null) {
                authType = BasicLoginActivity.AT_OLD;
            } else {
                if (challenge.equals("Telvetix")) {
                    authType = BasicLoginActivity.AT_INTERNAL;
                } else {
                    authType = BasicLoginActivity.AT_OAUTH;
                }
            }
            if (authType.equals(BasicLoginActivity.AT_OAUTH)) {
                Intent intent = new Intent(this, OauthLoginActivity.class);
                intent.putExtra(OauthLoginActivity.OAUTH_URL, challenge);
                intent.putExtra(OauthLoginActivity.SERVERURL, serverToContact);
                startActivityForResult(intent, REQUEST_OAUTH_LOGIN);
            } else {
                Intent intent = new Intent(this, BasicLoginActivity.class);
                intent.putExtra(BasicLoginActivity.TELVETIX_URL,serverToContact);
                intent.putExtra(BasicLoginActivity.AUTHTYPE,authType);
                // See if we know the username for this server already, and if so, store it as default.
                TelvetixApplication app = (TelvetixApplication)getApplication();
                // The prefill username comes first from the current account on this same server.
                // Failing that, it comes from the default username when this is the default
                // server.
                if (app.currentAccount != null && app.currentAccount.server.equals(serverToContact)) {
                    // If we were logged in to this same server just now, then use this username.
                    intent.putExtra(BasicLoginActivity.USERNAME, app.currentAccount.username);
                } else if (serverToContact.equals(app.defaultServer) && app.defaultUsername != null) {
                    // Or, if we started up with this server and username, keep using it.
                    intent.putExtra(BasicLoginActivity.USERNAME, app.defaultUsername);
                }

                startActivityForResult(intent, REQUEST_BASIC_LOGIN);
            }
        } else {
            // Error reported.
            AlertDialog.Builder alert = new AlertDialog.Builder(this);
            alert.setMessage(body)
                .setCancelable(false)
                .setTitle(R.string.title_login_alert)
                .setPositiveButton(R.string.button_ok, null)
                .show();
        }
    }

    /**
     * Shows the progress UI and hides the login form.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    private void showProgress(final boolean show) {
        // On Honeycomb MR2 we have the ViewPropertyAnimator APIs, which allow
        // for very easy animations. If available, use these APIs to fade-in
        // the progress spinner.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

            selectServerFormView.setVisibility(show ? View.GONE : View.VISIBLE);
            selectServerFormView.animate().setDuration(shortAnimTime).alpha(
                    show ? 0 : 1).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    selectServerFormView.setVisibility(show ? View.GONE : View.VISIBLE);
                }
            });

            probeServerFormView.setVisibility(show ? View.VISIBLE : View.GONE);
            progressView.animate().setDuration(shortAnimTime).alpha(
                    show ? 1 : 0).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    progressView.setVisibility(show ? View.VISIBLE : View.GONE);
                }
            });
        } else {
            // The ViewPropertyAnimator APIs are not available, so simply show
            // and hide the relevant UI components.
            probeServerFormView.setVisibility(show ? View.VISIBLE : View.GONE);
            selectServerFormView.setVisibility(show ? View.GONE : View.VISIBLE);
        }
    }

}
