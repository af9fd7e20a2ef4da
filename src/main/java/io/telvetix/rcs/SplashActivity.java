/*
 * Runs the app's splash screen, which decides whether a stored session can be resumed or the user
 * must pick a server and log in. onCreate records any notification payload from the launch intent,
 * then launch() checks connectivity and hands off to TelvetixMode.startup; completeStartup either
 * verifies the current account's token with a BatchVerifyAccessTokenTask or opens
 * SelectServerActivity. Task results come back through the listener callbacks: onVerifyCompleted
 * refreshes the account and may start a token upgrade and a push-target upsert before beginMainApp
 * requests permissions and startListActivity finishes the splash. The activity shares state with
 * TelvetixApplication, chiefly batchTask, which marks an in-flight verification and is nulled by
 * both the cancel button and the completion callback, and splashScreenInProgress, which is true
 * from onCreate until startListActivity.
 */
package io.telvetix.rcs;

import android.Manifest;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import io.telvetix.client.Telvetix;
import io.telvetix.client.TelvetixError;
import io.telvetix.rcs.misc.Account;
import io.telvetix.rcs.misc.VLog;
import io.telvetix.rcs.tasks.BatchVerifyAccessTokenTask;
import io.telvetix.rcs.tasks.UpgradeAccessTokenTask;
import io.telvetix.rcs.tasks.UpsertPushTargetObjectTask;

import java.util.ArrayList;
import java.util.List;

/**
 * Receives the results of the three async tasks it starts: token verification, token upgrade and
 * push-target upsert.
 */
public class SplashActivity extends CommonAppCompatActivity implements
        BatchVerifyAccessTokenTask.BatchVerifyAccessTokenTaskListener,
        UpgradeAccessTokenTask.UpgradeAccessTokenTaskListener,
        UpsertPushTargetObjectTask.UpsertPushTargetObjectTaskListener
                             {

    /**
     * Request code for the permission batch asked in beginMainApp; its result always continues to
     * startListActivity whether or not anything was granted.
     */
    private static final int GET_PERMISSIONS = 10;
    /**
     * Request code whose result starts Baidu push when granted, or otherwise shows a dialog that
     * resumes completeStartup.
     */
    public static final int GET_PHONE_STATE = 20;

    /**
     * Request codes passed to startActivityForResult and matched in onActivityResult.
     */
    private final static int REQUEST_LOGIN = 1;
    private final static int REQUEST_SELECT_SERVER = 2;

    /**
     * Matched against the request code in onActivityResult, where the error text is read from the
     * "errorMessage" extra.
     */
    public static final int RESULT_SERVER_ERROR = 101;

    private static final String TAG = "SplashActivity";

    /**
     * Launch extra; when true the notification payload handling is skipped and startListActivity
     * finishes without opening the main page.
     */
    public static final String RETURN_TO_CALLER = "returnToCaller";

    public static final String TOKEN_RECEIVER_ACTION = "io.telvetix.rcs.tokenReceiver";

    /**
     * Progress panel shown while a verification task runs; it starts hidden and is hidden again
     * when verification completes or is cancelled.
     */
    private LinearLayout talking_to_server_form;
    private TextView progressBarText;

    private boolean returnToCaller;

    public BroadcastReceiver tokenReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_splash);

        VLog.e(TAG, "SPLASH STARTING");
        talking_to_server_form = (LinearLayout)findViewById(R.id.talking_to_server_form);
        progressBarText = (TextView)findViewById(R.id.progressBarText);
        talking_to_server_form.setVisibility(View.GONE);

        final TelvetixApplication telvetixApp = (TelvetixApplication) getApplication();
        // Cleared only in startListActivity, so it stays true through every login and retry path.
        telvetixApp.splashScreenInProgress = true;

        Intent intent = getIntent();
        returnToCaller = false;
        if (intent.getExtras() != null) {
            Bundle bundle = intent.getExtras();

            returnToCaller = bundle.getBoolean(RETURN_TO_CALLER, false);
            if (!returnToCaller) {
                // A missing id yields the default -1, in which case the extras themselves are
                // treated as a push payload and queued.
                int id = bundle.getInt("MyFirebaseNotificationId", -1);
                if (id == -1) {
                    JsonObject payload = telvetixApp.buildPayloadFromBundle(bundle);
                    if (payload != null) {
                        VLog.e(TAG, "Launch Payload: " + payload.toString());
                        telvetixApp.addNotificationByNamespace(payload, true);
                    } else {
                        VLog.e(TAG, "NO PAYLOAD");
                    }
                }
                else {
                    // Drop all pending notifications, the user has selected one to process
                    telvetixApp.pendingNotificationTitles.clear();
                }
            }
        }

        Button cancelButton = (Button) findViewById(R.id.talking_to_server_cancel_button);
        // The button acts only while a verification is in flight; with batchTask null a tap does
        // nothing.
        cancelButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (telvetixApp.batchTask != null) {
                            talking_to_server_form.setVisibility(View.GONE);

                            VLog.e(TAG, "onBatchCancelled: switch to login");
                            telvetixApp.resetDefaults();
                            // wasCancelled is set before cancel(true), and batchTask is nulled so
                            // that a late onVerifyCompleted returns at its null check instead of
                            // acting on the result.
                            telvetixApp.batchTask.wasCancelled = true;
                            telvetixApp.batchTask.cancel(true);
                            telvetixApp.batchTask = null;

                            Intent intent = new Intent(SplashActivity.this, SelectServerActivity.class);
                            startActivityForResult(intent, REQUEST_SELECT_SERVER);
                        }
                    }
                }
        );

        // Stores this activity on the application singleton's spa field.
        TelvetixApplication.INSTANCE.spa = this;
        launch();
    }

    /**
     * Start up the application
     */
    public void launch() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        // getActiveNetworkInfo returns null when there is no active network, so both checks are
        // needed.
        boolean isConnected = activeNetwork != null && activeNetwork.isConnected();
        if (isConnected) {
            TelvetixMode.startup(this);
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(R.string.no_network);
            // The dialog cannot be dismissed; OK calls launch again, so the user loops here until
            // a connection exists.
            builder.setCancelable(false);
            builder.setPositiveButton(
                    getString(R.string.button_ok),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            launch();
                        }
                    }
            );
            builder.show();
        }
    }

    /**
     * Verify the access token of the current account with its server, or send the user
     * to the login page if there is no stored account
     */
    public void completeStartup() {
        VLog.e(TAG, "completeStartup: ");
        TelvetixApplication telvetixApp = (TelvetixApplication) getApplication();
        // Both an account and its token are required; an account without a token goes to server
        // selection like a missing account.
        if (telvetixApp.currentAccount != null && telvetixApp.currentAccount.accessToken != null) {
            Account acct = telvetixApp.currentAccount;
            VLog.e(TAG, "Attempt to verify old access token "+ acct.accessToken + " in server " + acct.server);
            progressBarText.setText("Verifying with "+acct.server);
            talking_to_server_form.setVisibility(View.VISIBLE);
            // The third argument is false here and true in both login paths of onActivityResult;
            // the stored namespace, auth type and expiry are passed through.
            telvetixApp.batchTask = new BatchVerifyAccessTokenTask(this, telvetixApp.getTelvetixSDK(), false, acct.accessToken, acct.server, acct.username, acct.HRusername,
                    acct.currentNamespace, acct.authType, acct.expiresAt);
            // Runs on the thread pool executor, whereas the login paths use execute(), which uses
            // the default serial executor.
            telvetixApp.batchTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void)null);
        }
        else {
            VLog.e(TAG, "No old account info - force login page");
            Intent intent = new Intent(this, SelectServerActivity.class);
            startActivityForResult(intent, REQUEST_SELECT_SERVER);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        View decorView = getWindow().getDecorView();
        // Hide the status bar and lay the content out behind it.
        int uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            | View.SYSTEM_UI_FLAG_FULLSCREEN;
        // Applied on every start, because the flags can be lost after the activity leaves the
        // foreground.
        decorView.setSystemUiVisibility(uiOptions);
        ActionBar actionBar = getActionBar();
        // The window may have no action bar, so the null check is required before hiding it.
        if (actionBar != null) {
            actionBar.hide();
        }
    }

    @Override
    public void onAccessTokenUpdated(Account account, String newAccessToken, int code, String message, List<TelvetixError> errors, Throwable ex) {
        VLog.e(TAG, "onAccessTokenUpdated: ");
        TelvetixApplication telvetixApp = (TelvetixApplication) getApplication();
        // Only store the new token if the account is still the current one
        if (account == telvetixApp.currentAccount) {
            // Updates the in-memory account, the stored token and the persisted account list
            // together, so they stay in step.
            account.accessToken = newAccessToken;
            telvetixApp.setAccessToken(newAccessToken);
            telvetixApp.saveAccounts();
        }
    }

    @Override
    public void onVerifyCompleted(boolean verified, JsonObject pushToken, JsonArray system_libraries, JsonArray system_metadata,
              JsonObject profile, boolean upgradeRequired, JsonObject upgradeAccessTokens, int user_category, String hrUsername,
              String nodeId, String defaultNamespace, String currentNamespace, List<String> namespaces,
              long expiresAt, String authType, int code, String message, List<TelvetixError> errors, Throwable ex) {
        TelvetixApplication telvetixApp = (TelvetixApplication) getApplication();
        // The panel is hidden before the null check, so a cancelled verification still leaves the
        // screen cleared.
        talking_to_server_form.setVisibility(View.GONE);
        if (telvetixApp.batchTask == null) {
            return;
        }
        telvetixApp.batchTask = null;

        for (int i = 0; i < telvetixApp.accounts.size(); ++i) {
            Account acct = telvetixApp.accounts.get(i);
            // Calls dump on every stored account before the result is applied.
            acct.dump();
        }

        if (verified) {
            VLog.e(TAG, "onVerifyCompleted: Old access token valid; continue");

            Telvetix sdk = telvetixApp.getTelvetixSDK();

            // Token, server and username are read back from the SDK rather than from the callback
            // arguments.
            String accessToken = sdk.getAccessToken();
            String server = sdk.getServer();
            String username = sdk.getUsername();

            telvetixApp.userCategory = user_category;

            // updateAccountInfo returns the account to use, which then becomes current.
            Account acct = telvetixApp.updateAccountInfo(nodeId, username, hrUsername, profile, defaultNamespace, currentNamespace, namespaces, server, accessToken, authType, expiresAt);

            telvetixApp.switchToAccount(acct);

            // Upgrades only accounts whose authType equals AT_OLD; upgradeAccessTokens must then
            // carry a "profiles" array. The task is not awaited, and its result lands in
            // onAccessTokenUpdated, which stores the token only if this account is still current.
            if (upgradeRequired && acct.authType.equals(BasicLoginActivity.AT_OLD)) {
                JsonArray profiles = upgradeAccessTokens.getAsJsonArray("profiles");
                UpgradeAccessTokenTask task = new UpgradeAccessTokenTask(this, telvetixApp.getTelvetixSDK(), acct, profiles);
                task.execute((Void) null);
            }

            String servicename = getString(R.string.app_name);
            telvetixApp.updateLibrary(system_libraries, system_metadata);

            int platform = TelvetixMode.platform;
            String token = TelvetixMode.getPushTargetDeviceToken();

            VLog.e(TAG, "pushTargetDeviceToken=" + token);

            String _id = null;
            // pushToken is the server's existing push-target record; its _id is kept so that a
            // later upsert updates that record rather than creating a new one.
            if (pushToken != null) {

                _id = pushToken.get("_id").getAsString();
                String ptToken = pushToken.get("token").getAsString();
                String appName = pushToken.get("appName").getAsString();
                String deviceName = pushToken.get("deviceName").getAsString();
                pushToken.get("platform").getAsInt();

                // Without a device token there is nothing to register. If the token, app name and
                // device name all match the record, no upsert is needed. Example: record token "A"
                // against device token "B" falls through to an upsert carrying the record's _id.
                if (token == null) {
                    VLog.e(TAG, "NO DEVICE TOKEN");
                    beginMainApp();
                    return;
                } else if (token.equals(ptToken) &&  servicename.equals(appName) && TelvetixApplication.deviceName.equals(deviceName)) {
                    VLog.e(TAG, "ArsPushTarget does not need to be updated");
                    beginMainApp();
                    return;
                }
            }

            // Reached when there was no server record, or when the record differs; a null token
            // still skips registration.
            if (token == null) {
                // A suitable push registration has not completed
                beginMainApp();
            } else {
                JsonObject targetObject = new JsonObject();

                // The username is stored in lower case.
                targetObject.addProperty("username", username.toLowerCase());
                targetObject.addProperty("appId", TelvetixMode.appId);
                targetObject.addProperty("token", token);
                targetObject.addProperty("platform", platform);
                targetObject.addProperty("appName", servicename);
                targetObject.addProperty("deviceName", TelvetixApplication.deviceName);
                targetObject.addProperty("deviceId", TelvetixApplication.deviceId);

                VLog.e(TAG, "Updating ArsPushToken: " + targetObject.toString());
                // A null _id asks for a new record; the outcome arrives in
                // onUpsertPushTargetObjectComplete, which opens the main app only on code 200.
                UpsertPushTargetObjectTask task = new UpsertPushTargetObjectTask(this, telvetixApp.getTelvetixSDK(), targetObject, _id);
                task.execute((Void) null);
            }
        } else {
            // 401 means the stored token was rejected, so defaults are reset and the user picks a
            // server again. Any other failure shows the message, and that dialog's OK also leads
            // to server selection.
            if (code == 401) {
                VLog.e(TAG, "onVerifyCompleted: Old access token invalid; force login");
                telvetixApp.resetDefaults();
                Intent intent = new Intent(this, SelectServerActivity.class);
                startActivityForResult(intent, REQUEST_SELECT_SERVER);
            } else {
                onServerError(message);
            }
        }
    }

    /**
     * Start the background update check, request the missing permissions and then open the main page
     */
    private void beginMainApp() {
        // Uses the static INSTANCE rather than getApplication(); the update check runs only when
        // an account is current.
        TelvetixApplication telvetixApp = TelvetixApplication.INSTANCE;
        if (telvetixApp.currentAccount != null) {
            VLog.e(TAG, "BeginMainApp - check for updates in the background");
            Intent intent = new Intent(this, UpdateIntentService.class);
            intent.putExtra(UpdateIntentService.PARAM_NODEID, telvetixApp.currentAccount.nodeId);
            intent.putExtra(UpdateIntentService.PARAM_USERNAME, telvetixApp.currentAccount.username);
            intent.putExtra(UpdateIntentService.PARAM_NAMESPACE, telvetixApp.currentAccount.currentNamespace);
            startService(intent);
        }
        // Runtime permission checks exist only from Android M; below that the code goes straight
        // on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            List<String> permissions = new ArrayList<>();
            // If either location permission is missing, both are requested together.
            if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                || checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                permissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
                permissions.add(Manifest.permission.ACCESS_COARSE_LOCATION);
            }

            if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
            }

            // An empty list means everything is already granted, so there is no request and no
            // callback to wait for.
            if (permissions.size() > 0) {
                ActivityCompat.requestPermissions(this, permissions.toArray(new String[0]), GET_PERMISSIONS);
            } else {
                startListActivity();
            }
        } else {
            startListActivity();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case GET_PERMISSIONS:
                startListActivity();
                break;
            case GET_PHONE_STATE:
                // Baidu push is only started once the phone state permission is granted
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    TelvetixMode.initializeBaiduPushService(this);
                }
                else {
                    // Denial shows a non-cancelable dialog whose OK continues with
                    // completeStartup, so startup goes on without Baidu push.
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setMessage(R.string.no_phone_state);
                    builder.setCancelable(false);
                    builder.setPositiveButton(
                        getString(R.string.button_ok),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                completeStartup();
                            }
                        }
                    );
                    builder.show();
                }
                break;
        }
    }

    private void startListActivity() {
        // A return to the caller only finishes the splash, without processing the upload queue or
        // opening MainPageActivity.
        if (returnToCaller) {
            VLog.e(TAG, "Returning to caller");
        } else {
            TelvetixApplication.INSTANCE.processUploadQueue();
            VLog.e(TAG, "Begin Main App");
            Intent intent = new Intent(this, MainPageActivity.class);
            startActivity(intent);
        }
        // The flag is cleared before finish(), on both branches.
        TelvetixApplication.INSTANCE.splashScreenInProgress = false;
        VLog.e(TAG, "SPLASH FINISHING");
        finish();
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        TelvetixApplication telvetixApp;
        switch (requestCode) {
            case REQUEST_LOGIN:
                if (resultCode == Activity.RESULT_OK) {
                    VLog.e(TAG, "Login Successful");
                    telvetixApp = (TelvetixApplication) getApplication();

                    String accessToken = telvetixApp.getAccessToken();
                    String serverUrl = telvetixApp.getServer();
                    String username = telvetixApp.getUsername();
                    progressBarText.setText("Updating from "+serverUrl);
                    talking_to_server_form.setVisibility(View.GONE);
                    // The username is passed as both username and HRusername, with a null
                    // namespace, auth type AT_OLD and expiry 0.
                    telvetixApp.batchTask = new BatchVerifyAccessTokenTask(this, telvetixApp.getTelvetixSDK(), true, accessToken, serverUrl, username, username,
                        null, BasicLoginActivity.AT_OLD, 0);
                    telvetixApp.batchTask.execute((Void)null);
                } else {
                    VLog.e(TAG, "Login Failed");
                }
                break;
            case REQUEST_SELECT_SERVER:
                if (resultCode == Activity.RESULT_OK) {
                    VLog.e(TAG, "Login Successful");
                    telvetixApp = (TelvetixApplication) getApplication();

                    // SWITCHTOACCOUNT is an index into telvetixApp.accounts. -1 means a fresh login
                    // whose details are carried in the other extras.
                    int idx = data.getIntExtra(SelectServerActivity.SWITCHTOACCOUNT, -1);
                    // A non-negative idx selects an existing account (idx 2 is the third entry),
                    // and completeStartup then re-verifies its stored token. -1 is the default
                    // when the extra is missing.
                    if ( idx >= 0) {
                        telvetixApp.switchToAccount(telvetixApp.accounts.get(idx));
                        completeStartup();
                    } else {
                        String accessToken = data.getStringExtra(SelectServerActivity.ACCESSTOKEN);
                        String serverURL = data.getStringExtra(SelectServerActivity.SERVERURL);
                        String username = data.getStringExtra(SelectServerActivity.USERNAME);
                        String HRusername = data.getStringExtra(SelectServerActivity.HRUSERNAME);
                        String currentNamespace = data.getStringExtra(SelectServerActivity.CURRENTNAMESPACE);
                        data.getStringExtra(SelectServerActivity.HOMENAMESPACE);
                        data.getStringArrayListExtra(SelectServerActivity.NAMESPACES);
                        String authType = data.getStringExtra(SelectServerActivity.AUTHTYPE);
                        // A missing expiry defaults to 0.
                        long expiresAt = data.getLongExtra(SelectServerActivity.EXPIRESAT, 0L);

                        progressBarText.setText("Updating from " + serverURL);
                        talking_to_server_form.setVisibility(View.VISIBLE);
                        // The fresh login's values are verified with the true flag, and the result
                        // arrives in onVerifyCompleted like the stored-account path.
                        telvetixApp.batchTask = new BatchVerifyAccessTokenTask(this, telvetixApp.getTelvetixSDK(), true, accessToken, serverURL, username, HRusername,
                                currentNamespace, authType, expiresAt);
                        telvetixApp.batchTask.execute((Void)null);
                    }
                }
                break;
            case RESULT_SERVER_ERROR:
                onServerError(data.getStringExtra("errorMessage"));
                break;
        }
    }


    /**
     * Show a server error message to the user; OK returns to the login page
     */
    public void onServerError(String message) {
        // The dialog cannot be dismissed, so the only way on is OK, which reopens server
        // selection; the message may be null when the extra is absent.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message);
        builder.setCancelable(false);
        builder.setPositiveButton(
                getString(R.string.button_ok),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        Intent intent = new Intent(SplashActivity.this, SelectServerActivity.class);
                        startActivityForResult(intent, REQUEST_SELECT_SERVER);
                    }
                }
        );
        builder.show();
    }

    @Override
    public void onUpsertPushTargetObjectComplete(JsonObject result, int code, String message, List<TelvetixError> errors, Throwable ex) {
        // Any code other than 200 shows the server error; on success the returned record is logged
        // and startup proceeds to beginMainApp.
        if (code != 200) {
            onServerError(message);
        } else {
            VLog.e(TAG, "Updated ArsPushToken: "+result.toString());
            beginMainApp();
        }
    }
}
