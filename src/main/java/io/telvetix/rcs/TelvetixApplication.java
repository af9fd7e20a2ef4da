/*
 * Keeps the app-wide state behind the screens: the stored accounts and the current one, the shared
 * notification, history, library and Pending lists that the adapters wrap, the upload queue, the
 * badge counts and one Telvetix SDK whose credentials follow the current account. onCreate
 * restores accounts, then the current account's notifications and history, then the queue from
 * JSON files, and only then builds the SDK, so it starts with the restored account's server,
 * username and token. Push payloads, queue passes, badge updates and adapter refreshes that arrive
 * on worker threads are reposted to the main thread through mainHandler, where the shared lists
 * are changed. The queue sends one item at a time: currentUploadItem marks the item whose task
 * callback is awaited, and each callback clears it and posts the next pass. Changes to accounts,
 * notifications, history and the queue are written to their files as they happen, while the
 * library lives only in memory.
 */
package io.telvetix.rcs;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.widget.BaseAdapter;

import com.google.android.gms.common.ConnectionResult;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import io.telvetix.client.Telvetix;
import io.telvetix.client.TelvetixError;
import io.telvetix.rcs.adapters.AccountAdapter;
import io.telvetix.rcs.adapters.ChatroomAdapter;
import io.telvetix.rcs.adapters.ChatroomListAdapter;
import io.telvetix.rcs.adapters.DetailsAdapter;
import io.telvetix.rcs.adapters.HistoryAdapter;
import io.telvetix.rcs.adapters.LibraryAdapter;
import io.telvetix.rcs.adapters.NotificationAdapter;
import io.telvetix.rcs.adapters.PendingAdapter;
import io.telvetix.rcs.misc.Account;
import io.telvetix.rcs.misc.Chat;
import io.telvetix.rcs.misc.ChatMessage;
import io.telvetix.rcs.misc.Detail;
import io.telvetix.rcs.misc.DocumentItem;
import io.telvetix.rcs.misc.HistoryEvent;
import io.telvetix.rcs.misc.LibraryItem;
import io.telvetix.rcs.misc.NetworkChangeReceiver;
import io.telvetix.rcs.misc.Notification;
import io.telvetix.rcs.misc.RunnableItem;
import io.telvetix.rcs.misc.ScreenReceiver;
import io.telvetix.rcs.misc.UpdateResponseObject;
import io.telvetix.rcs.misc.UploadItem;
import io.telvetix.rcs.misc.UploadWithCallback;
import io.telvetix.rcs.misc.VLog;
import io.telvetix.rcs.tasks.BatchVerifyAccessTokenTask;
import io.telvetix.rcs.tasks.ChatMessageTask;
import io.telvetix.rcs.tasks.DeletePayloadMessageTask;
import io.telvetix.rcs.tasks.PublishTopicTask;
import io.telvetix.rcs.tasks.UploadDocumentTask;
import io.telvetix.rcs.views.BadgedTabView;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

/**
 * The application object. It holds the stored accounts and the current one, the current account's
 * notifications and history, the library, the upload queue with the Pending list, the badges and
 * the shared Telvetix SDK.
 *
 * Files in the app's private files dir:
 *   accounts.json                                   {"v":1,"current":index or -1,"accounts":[...]}
 *   account/nodeId/currentNamespace/username/notifications.json   [Notification, ...]
 *   account/nodeId/currentNamespace/username/history.json         [HistoryEvent, ...]
 *   uploadqueue.json                                [UploadItem, ...] (UploadWithCallback items are
 *                                                   not kept: they need a live web view)
 * deviceId, defaultServer and defaultUsername are kept in the "telvetix" shared preferences.
 *
 * Push payloads (processPayload, addNotificationByNamespace) name their account with the optional
 * keys "nodeId", "namespace" (the account's current namespace) and "username"; without any of them
 * the payload belongs to the current account. "ARSPM_ID" is the ArsPayloadMessage id and
 * "ars_createdAt" its creation time in ms. A payload with "retract": true retracts the message
 * "ARSPM_ID" from its account.
 */
public class TelvetixApplication extends Application implements
        UploadDocumentTask.UploadDocumentTaskListener,
        PublishTopicTask.PublishTopicTaskListener,
        DeletePayloadMessageTask.DeletePayloadMessageTaskListener {
    private static final String TAG = "TelvetixApplication";

    /**
     * Name of the app's own private preferences file, kept apart from the default preferences, and
     * holding only the device id and the login defaults.
     */
    private static final String PREFS = "telvetix";
    private static final String PREF_DEVICE_ID = "deviceId";
    private static final String PREF_DEFAULT_SERVER = "defaultServer";
    private static final String PREF_DEFAULT_USERNAME = "defaultUsername";

    /**
     * File names under getFilesDir(); the notifications and history files sit inside each
     * account's directory built by getAccountDir, the other two at the top level.
     */
    private static final String ACCOUNTS_FILE = "accounts.json";
    private static final String QUEUE_FILE = "uploadqueue.json";
    private static final String NOTIFICATIONS_FILE = "notifications.json";
    private static final String HISTORY_FILE = "history.json";

    /**
     * Keys read by findAccountForPayload; when one is absent or not a primitive, getString gives
     * null, and payloadMatches treats that null as matching any account.
     */
    private static final String PAYLOAD_NODEID = "nodeId";
    private static final String PAYLOAD_NAMESPACE = "namespace";
    private static final String PAYLOAD_USERNAME = "username";
    private static final String PAYLOAD_ID = "ARSPM_ID";
    private static final String PAYLOAD_CREATED = "ars_createdAt";
    private static final String PAYLOAD_RETRACT = "retract";

    // SplashActivity treats a launch with this extra as a tap on our own tray notification
    private static final String TRAY_EXTRA = "MyFirebaseNotificationId";
    /**
     * One fixed id serves as both notify id and PendingIntent request code, so each new tray entry
     * replaces the previous one and onActivityResumed can cancel it by this id.
     */
    private static final int TRAY_NOTIFICATION_ID = 1;
    /**
     * The channel is created on Android O and later before each notify; creating it again with the
     * same id keeps the settings the user gave it.
     */
    private static final String CHANNEL_ID = "notifications";

    // Details indices. 3 (documents uploaded) is counted by UploadDocumentTask and 4 (token
    // refreshes) by RefreshTokenTask.
    private static final int DETAIL_PUSH_MESSAGES = 0;
    private static final int DETAIL_RESPONSES_PUBLISHED = 1;
    private static final int DETAIL_QUEUE_FAILURES = 2;
    /**
     * Index 5 holds a state rather than a count: onLocationTrackingChanged sets it to 1 or 0
     * instead of incrementing it.
     */
    private static final int DETAIL_LOCATION_TRACKING = 5;

    /**
     * Minimum time between location updates asked of the provider: 60 * 1000 = 60000 ms, one
     * minute.
     */
    private static final long LOCATION_MIN_TIME_MS = 60 * 1000;

    /**
     * Set in onCreate before anything else, so the static helpers such as processPayload,
     * onActivityResumed and onActivityPaused reach the application through it.
     */
    public static TelvetixApplication INSTANCE;
    /**
     * A random UUID made on first start and stored in the prefs, so it stays the same across
     * restarts while the app's data is kept.
     */
    public static String deviceId;
    public static String deviceName;

    /**
     * Order matters: saveAccounts stores the current account as its index in this list, and
     * onCreate takes the widest location tracking level found in it.
     */
    public List<Account> accounts = new ArrayList<>();
    /**
     * Null when no account is current, for example after the current account was deleted;
     * per-account saving is then skipped.
     */
    public Account currentAccount;

    // The shared lists are wrapped by the adapters, so they are only ever changed in place
    public List<Notification> notifications = new ArrayList<>();
    /**
     * Held only in memory: updateLibrary rebuilds it in full and switchToAccount empties it when
     * the account changes.
     */
    public List<LibraryItem> libraryItems = new ArrayList<>();
    /**
     * Newest first, as every event is inserted at index 0.
     */
    public List<HistoryEvent> historyItems = new ArrayList<>();
    // These two are also added to from the web view's JavaBridge thread
    public List<RunnableItem> pendingRunnableItems = Collections.synchronizedList(new ArrayList<RunnableItem>());
    /**
     * First in, first out: processUploadQueue always takes index 0, and failures that are to be
     * retried leave the item at the head.
     */
    public List<UploadItem> uploadItemsQueue = Collections.synchronizedList(new ArrayList<UploadItem>());
    /**
     * Fixed order set up once by initDetails; the position in this list is the index
     * incrementDetail takes.
     */
    public List<Detail> details = new ArrayList<>();
    /**
     * Servers offered on the login screens: the stored default first, then each distinct server of
     * the accounts; updateAccountInfo appends new ones without duplicates.
     */
    public List<String> suggestedServerList = new ArrayList<>();
    /**
     * Titles of tray notifications shown since an activity last resumed; with more than one, the
     * tray entry becomes an inbox summary listing them all.
     */
    public List<String> pendingNotificationTitles = new ArrayList<>();

    public RunnableItem pendingRunnableItem;
    /**
     * Account a push asked to switch to; while set, every recount of unseen notifications sends
     * the prompt through pi again.
     */
    public Account pendingSwitchToAccount;
    public String pendingSwitchTitle;
    /**
     * Supplied by the main page; sending it asks that page to offer the account switch, and while
     * it is null a prompt is simply not sent.
     */
    public PendingIntent pi;
    public MainPageActivity mpa;
    public SplashActivity spa;

    public BadgedTabView notificationsTab;
    public BadgedTabView chatTab;
    public BadgedTabView pendingTab;
    public BadgedTabView currentTab;
    /**
     * Recomputed in full by updateUnseenNotificationsCount from isUnseen on the shared list, never
     * incremented, so it always matches the current account's list.
     */
    public int unseenNotificationsCount;
    public int unseenChatMessagesCount;

    public int userCategory;
    public boolean hasAudioPermission;
    public boolean hasCameraPermission;
    public boolean inForeground;
    public boolean splashScreenInProgress;
    /**
     * Time in ms since the epoch, set at startup and on each activity resume or pause.
     */
    public long lastTimeUserKnownToBeActive;
    public String defaultServer;
    public String defaultUsername;
    public Bitmap selectedBitmap;
    public BatchVerifyAccessTokenTask batchTask;
    public ConnectionResult googleApiConnectionFailed;
    public PendingAdapter pendingAdapter;

    private AccountAdapter accountAdapter;
    private DetailsAdapter detailsAdapter;
    private NotificationAdapter notificationAdapter;
    private LibraryAdapter libraryAdapter;
    private HistoryAdapter historyAdapter;
    private ChatroomListAdapter chatroomListAdapter;
    private ChatroomAdapter chatroomAdapter;

    /**
     * Created lazily by getTelvetixSDK and never replaced afterwards; switchToAccount and the
     * setters change its credentials in place, so tasks handed this instance see later changes.
     */
    private Telvetix sdk;
    /**
     * Handler on the main looper, used to move work from push, bridge and task threads onto the
     * main thread where the shared lists and adapters are touched.
     */
    private Handler mainHandler;
    // The queue item being uploaded or published; the task callbacks don't carry it
    private UploadItem currentUploadItem;
    /**
     * Set the first time the queue has to wait; the field keeps the run-time receiver from being
     * registered more than once.
     */
    private NetworkChangeReceiver networkChangeReceiver;
    /**
     * Latest fix delivered to locationListener; getCurrentLocation prefers it over the providers'
     * last-known locations.
     */
    private Location lastLocation;

    /**
     * Only onLocationChanged does anything; provider status, enable and disable events are
     * ignored, and updates simply stop or resume with the provider.
     */
    private LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            lastLocation = location;
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // Set first: loading an account reads its chat files through INSTANCE
        INSTANCE = this;
        // Created before any method that may post to it, such as notifyChanged called while
        // loading the lists.
        mainHandler = new Handler(Looper.getMainLooper());

        // deviceId is generated only when the prefs have none, and apply() writes it in the
        // background without blocking startup.
        SharedPreferences prefs = getSharedPreferences(PREFS, MODE_PRIVATE);
        deviceId = prefs.getString(PREF_DEVICE_ID, null);
        if (deviceId == null) {
            deviceId = UUID.randomUUID().toString();
            prefs.edit().putString(PREF_DEVICE_ID, deviceId).apply();
        }
        deviceName = Build.MANUFACTURER + " " + Build.MODEL;
        // defaultServer falls back to an empty string and defaultUsername to null; the server list
        // below skips an empty default.
        defaultServer = prefs.getString(PREF_DEFAULT_SERVER, "");
        defaultUsername = prefs.getString(PREF_DEFAULT_USERNAME, null);

        // Order matters: details first so onLocationTrackingChanged can set its entry; accounts
        // before the current account's lists, and both before the SDK, which copies the current
        // account's credentials.
        initDetails();
        loadAccounts();
        loadCurrentAccountLists();
        loadUploadItems();

        if (defaultServer != null && defaultServer.length() > 0) {
            suggestedServerList.add(defaultServer);
        }
        // Each account's server is added once; contains keeps the list free of duplicates, and
        // null servers are left out.
        for (int i = 0; i < accounts.size(); i++) {
            String server = accounts.get(i).server;
            if (server != null && !suggestedServerList.contains(server)) {
                suggestedServerList.add(server);
            }
        }

        // Created now, with the credentials of the restored current account
        getTelvetixSDK();

        lastTimeUserKnownToBeActive = System.currentTimeMillis();
        // Screen events only reach receivers registered at run time
        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_USER_PRESENT);
        // Registered on the application context, so it is not tied to any one activity's lifetime.
        registerReceiver(new ScreenReceiver(), filter);

        // Tracking runs at the highest level any account asks for, e.g. one account off and
        // another at fine give fine, so GPS updates start.
        int level = Account.LOCATION_TRACKING_OFF;
        for (int i = 0; i < accounts.size(); i++) {
            level = Math.max(level, accounts.get(i).locationTrackingLevel);
        }
        onLocationTrackingChanged(level);
    }

    //---------------------------------------------------
    // SDK and credentials. The shared SDK holds the credentials in use; the current account keeps
    // its own copy.

    public synchronized Telvetix getTelvetixSDK() {
        // synchronized so that concurrent first calls from worker threads still build a single
        // instance. The credentials come from currentAccount only at creation; after that only the
        // setters and switchToAccount change them.
        if (sdk == null) {
            Account account = currentAccount;
            // With no current account the SDK starts with a null server and no token, and
            // processUploadQueue then waits for a login.
            sdk = new Telvetix(account != null ? account.server : null);
            if (account != null) {
                sdk.setUsername(account.username);
                sdk.setAccessToken(account.accessToken);
            }
        }
        return sdk;
    }

    /**
     * These accessors read and write the shared SDK, not currentAccount; setAccessToken alone
     * leaves the current account's own copy of the token as it was.
     */
    public String getServer() {
        return getTelvetixSDK().getServer();
    }

    public void setServer(String server) {
        getTelvetixSDK().setServer(server);
    }

    public String getUsername() {
        return getTelvetixSDK().getUsername();
    }

    public void setUsername(String username) {
        getTelvetixSDK().setUsername(username);
    }

    public String getAccessToken() {
        return getTelvetixSDK().getAccessToken();
    }

    public void setAccessToken(String accessToken) {
        getTelvetixSDK().setAccessToken(accessToken);
    }

    //---------------------------------------------------
    // Accounts

    /**
     * The account with this node, user and namespace, or null. Called from worker threads.
     */
    public Account findAccount(String nodeId, String username, String currentNamespace) {
        // Iterates a snapshot taken here, so the loop's indices stay fixed even if the main thread
        // adds or removes accounts meanwhile.
        List<Account> all = new ArrayList<Account>(accounts);
        for (int i = 0; i < all.size(); i++) {
            Account a = all.get(i);
            // All three keys compare exactly, with null equal only to null; payloadMatches instead
            // treats a null key as a wildcard and compares usernames ignoring case.
            if (same(a.nodeId, nodeId) && same(a.username, username) && same(a.currentNamespace, currentNamespace)) {
                return a;
            }
        }
        return null;
    }

    /**
     * Stores what a verify returned in the matching account, creating it when there is none.
     * Never returns null.
     */
    public Account updateAccountInfo(String nodeId, String username, String hrUsername, JsonObject usernameHash,
                                     String homeNamespace, String currentNamespace, List<String> namespaces,
                                     String server, String accessToken, String authType, long expiresAt) {
        // Keyed on node, username and current namespace, so the same user verified in another
        // namespace becomes a separate account with its own files.
        Account account = findAccount(nodeId, username, currentNamespace);
        if (account == null) {
            VLog.e(TAG, "New account " + username + "/" + currentNamespace + " on " + server);
            account = new Account();
            account.nodeId = nodeId;
            account.username = username;
            account.currentNamespace = currentNamespace;
            accounts.add(account);
        }
        // hrUsername falls back to the username, and a null usernameHash keeps the hash stored
        // before.
        account.HRusername = hrUsername != null ? hrUsername : username;
        if (usernameHash != null) {
            account.usernameHash = usernameHash;
        }
        account.homeNamespace = homeNamespace;
        // The namespace list is replaced, never merged; a null or empty list becomes a one-entry
        // list holding the home namespace, e.g. null with home "ns1" gives ["ns1"].
        account.namespaces = new ArrayList<>();
        if (namespaces != null) {
            account.namespaces.addAll(namespaces);
        }
        if (account.namespaces.size() == 0) {
            account.namespaces.add(homeNamespace);
        }
        account.server = server;
        account.accessToken = accessToken;
        // A null authType is stored as BasicLoginActivity.AT_OLD, so an account always has an auth
        // type after this call.
        account.authType = authType != null ? authType : BasicLoginActivity.AT_OLD;
        account.expiresAt = expiresAt;
        account.resetTimers();

        if (server != null && !suggestedServerList.contains(server)) {
            suggestedServerList.add(server);
        }
        notifyChanged(accountAdapter);
        // Saved straight away, so a new account and its index in the list are on disk before the
        // method returns.
        saveAccounts();
        return account;
    }

    /**
     * Makes the account current: the SDK gets its credentials, and the shared lists its
     * notifications and history.
     */
    public void switchToAccount(Account account) {
        if (account == null) {
            return;
        }
        // Reference comparison: switching to the already current account refreshes credentials,
        // badges and the stored index but keeps the loaded lists.
        boolean changed = account != currentAccount;
        VLog.e(TAG, "Switch to account " + account.HRusername + "/" + account.currentNamespace + " (" + account.server + ")");
        currentAccount = account;
        // The shared SDK takes this account's server, username and token, so every task started
        // after this call acts as this account.
        Telvetix telvetix = getTelvetixSDK();
        telvetix.setServer(account.server);
        telvetix.setUsername(account.username);
        telvetix.setAccessToken(account.accessToken);
        if (changed) {
            // Only on a real change: the shared lists are refilled from the new account's files,
            // and the library is emptied until the next updateLibrary fills it again.
            loadCurrentAccountLists();
            libraryItems.clear();
            notifyChanged(libraryAdapter);
        }
        notifyChanged(accountAdapter);
        updateUnseenNotificationsCount();
        updateUnseenChatMessageCount();
        // Writes the new current index into accounts.json, so the next start restores this
        // account.
        saveAccounts();
    }

    /**
     * Removes an account and stops its token timer. With deleteLocalData its chats, notifications
     * and history are deleted too. Removing the current account leaves no account current.
     */
    public void deleteAccountByIndex(int index, boolean deleteLocalData) {
        // An index outside the list is ignored and nothing is saved.
        if (index < 0 || index >= accounts.size()) {
            return;
        }
        Account account = accounts.remove(index);
        account.cancelTimers();
        VLog.e(TAG, "Delete account " + account.HRusername + "/" + account.currentNamespace);
        // The shared lists are emptied in place, so the adapters that wrap them show nothing, and
        // the notification badge drops to 0.
        if (account == currentAccount) {
            // The SDK keeps its token: a push target delete may still be on its way with it
            currentAccount = null;
            notifications.clear();
            historyItems.clear();
            notifyChanged(notificationAdapter);
            notifyChanged(historyAdapter);
            updateUnseenNotificationsCount();
        }
        if (deleteLocalData) {
            // Removes the account directory account/nodeId/namespace/username with everything
            // below it; the parent directories stay.
            deleteRecursively(getAccountDir(account));
        }
        notifyChanged(accountAdapter);
        // saveAccounts recomputes the current index with indexOf, so removing an earlier account
        // shifts it correctly: with A, B, C and C current, removing A stores current 1 instead of
        // 2.
        saveAccounts();
    }

    /**
     * Rewrites accounts.json in full, with "current" as the index of currentAccount or -1 when
     * none is current, and saves the default server and username prefs along with it.
     */
    public void saveAccounts() {
        JsonObject root = new JsonObject();
        root.addProperty("v", 1);
        root.addProperty("current", currentAccount == null ? -1 : accounts.indexOf(currentAccount));
        JsonArray arr = new JsonArray();
        for (int i = 0; i < accounts.size(); i++) {
            arr.add(accounts.get(i).getAsJsonObject());
        }
        root.add("accounts", arr);
        writeJson(new File(getFilesDir(), ACCOUNTS_FILE), root);
        saveDefaults();
    }

    /**
     * The login screens start from the current account's server and username.
     */
    public void resetDefaults() {
        // With no current account the stored defaults are written back unchanged.
        if (currentAccount != null) {
            defaultServer = currentAccount.server;
            defaultUsername = currentAccount.username;
        }
        saveDefaults();
    }

    /**
     * Only the current account's token reaches the shared SDK and the main page; a refresh for
     * another account stays in that account until switchToAccount copies it over.
     */
    public void accessTokenRefreshed(Account account) {
        if (account == currentAccount) {
            setAccessToken(account.accessToken);
            if (mpa != null) {
                mpa.accessTokenRefreshed(account);
            }
            // Items kept back by an expired token can go now
            processUploadQueue();
        }
    }

    /**
     * Fetches the current account's updates in the background and retries the upload queue.
     */
    public void refresh() {
        if (currentAccount != null) {
            startUpdateService(currentAccount);
        }
        processUploadQueue();
    }

    private void startUpdateService(Account account) {
        // The service is told the account by node id, username and current namespace, the same
        // three keys that findAccount matches.
        Intent intent = new Intent(this, UpdateIntentService.class);
        intent.putExtra(UpdateIntentService.PARAM_NODEID, account.nodeId);
        intent.putExtra(UpdateIntentService.PARAM_USERNAME, account.username);
        intent.putExtra(UpdateIntentService.PARAM_NAMESPACE, account.currentNamespace);
        try {
            startService(intent);
        } catch (IllegalStateException e) {
            // Background start not allowed; the next start of the app fetches the updates
            VLog.e(TAG, "Can't start UpdateIntentService: " + e.getMessage());
        }
    }

    private void loadAccounts() {
        // A missing, unreadable or non-object file leaves the list empty and no account current.
        JsonElement je = readJson(new File(getFilesDir(), ACCOUNTS_FILE));
        if (je == null || !je.isJsonObject()) {
            return;
        }
        JsonObject root = je.getAsJsonObject();
        JsonArray arr = getJsonArray(root, "accounts", new JsonArray());
        for (int i = 0; i < arr.size(); i++) {
            if (arr.get(i).isJsonObject()) {
                // Each entry is parsed on its own, so one that throws is logged and skipped while
                // the rest still load.
                try {
                    accounts.add(Account.createFromJsonObject(arr.get(i).getAsJsonObject()));
                } catch (RuntimeException e) {
                    VLog.e(TAG, "Skipping unreadable account " + i + ": " + e.getMessage());
                }
            }
        }
        // The stored index is used only when it is in range, e.g. current 2 with two loaded
        // accounts leaves no account current.
        int current = getInt(root, "current", -1);
        if (current >= 0 && current < accounts.size()) {
            currentAccount = accounts.get(current);
        }
        VLog.e(TAG, "Loaded " + accounts.size() + " accounts, current " + current);
    }

    private void saveDefaults() {
        // apply() writes in the background; a null defaultUsername passed to putString removes
        // that key from the prefs.
        getSharedPreferences(PREFS, MODE_PRIVATE).edit()
                .putString(PREF_DEFAULT_SERVER, defaultServer)
                .putString(PREF_DEFAULT_USERNAME, defaultUsername)
                .apply();
    }

    //---------------------------------------------------
    // Notifications

    /**
     * A push payload, from a pass-through message (fromMessage, the app shows the tray
     * notification itself while in the background) or from a notification the push service has
     * shown already.
     */
    public static void processPayload(final Context ctx, final JsonObject payload, final boolean fromMessage) {
        // Static so push receivers can call it with only a context; a payload that arrives before
        // onCreate has set INSTANCE is dropped.
        final TelvetixApplication app = INSTANCE;
        if (app == null || payload == null) {
            return;
        }
        // The payload changes shared lists and adapters, so off the main thread it is reposted
        // there, and the reposted call passes this check.
        if (!isMainThread()) {
            app.mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    processPayload(ctx, payload, fromMessage);
                }
            });
            return;
        }
        VLog.e(TAG, "processPayload fromMessage=" + fromMessage + " " + payload.toString());
        // Counted before the account lookup, so payloads that match no account are counted too.
        app.incrementDetail(DETAIL_PUSH_MESSAGES);

        Account account = app.findAccountForPayload(payload);
        if (account == null) {
            VLog.e(TAG, "processPayload: no account for this payload");
            return;
        }
        // getBoolean also accepts the strings "true" and "false" in any case, so a retract flag
        // delivered as text still counts.
        if (getBoolean(payload, PAYLOAD_RETRACT, false)) {
            String id = getString(payload, PAYLOAD_ID, null);
            if (id != null) {
                // UpdateIntentService applies the retraction on the main thread
                account.pendingRetractionIds.add(id);
                app.saveAccounts();
                app.startUpdateService(account);
            }
            return;
        }
        // promptToSwitch is false here, so a push never prompts an account switch; for an account
        // that is not current only its notifications file changes.
        app.addNotificationByNamespace(payload, false);
        // The app shows a tray entry only for pass-through messages while no activity is resumed;
        // a notification payload has its tray entry from the push service already.
        if (fromMessage && !app.inForeground) {
            app.showTrayNotification(payload);
        }
    }

    /**
     * Turns launch extras (a tapped push notification) into a payload: strings holding JSON are
     * parsed back. Returns null when the extras are not a payload.
     */
    public JsonObject buildPayloadFromBundle(Bundle bundle) {
        if (bundle == null) {
            return null;
        }
        JsonObject payload = new JsonObject();
        JsonParser parser = new JsonParser();
        // Each launch extra becomes a payload member, except the splash's return flag and the tray
        // marker, which only steer the launch.
        for (String key : bundle.keySet()) {
            if (key.equals(SplashActivity.RETURN_TO_CALLER) || key.equals(TRAY_EXTRA)) {
                continue;
            }
            Object value = bundle.get(key);
            if (value instanceof String) {
                String s = ((String) value).trim();
                JsonElement parsed = null;
                // Only strings starting with { or [ after trimming are tried as JSON; when parsing
                // fails the untrimmed string is kept, e.g. {"a":1} becomes an object while [oops
                // stays text.
                if (s.startsWith("{") || s.startsWith("[")) {
                    try {
                        parsed = parser.parse(s);
                    } catch (RuntimeException e) {
                        parsed = null;
                    }
                }
                if (parsed != null) {
                    payload.add(key, parsed);
                } else {
                    payload.addProperty(key, (String) value);
                }
            } else if (value instanceof Number) {
                payload.addProperty(key, (Number) value);
            } else if (value instanceof Boolean) {
                payload.addProperty(key, (Boolean) value);
            }
        }
        // The extras count as a payload only when one of these keys is present; a launch with only
        // unrelated extras gives null.
        if (payload.has("title") || payload.has("fields") || payload.has("views")
                || payload.has("payloadName") || payload.has(PAYLOAD_ID)) {
            return payload;
        }
        return null;
    }

    /**
     * Adds the payload as a notification of the account it names. When that account is not the
     * current one and promptToSwitch is set, MainPageActivity is asked (through pi) whether to
     * switch to it.
     */
    public void addNotificationByNamespace(JsonObject payload, boolean promptToSwitch) {
        // The retract flag is not read here; every payload that names a known account is added as
        // a notification.
        Account account = findAccountForPayload(payload);
        if (account == null) {
            VLog.e(TAG, "addNotificationByNamespace: no account for this payload");
            return;
        }
        Notification n = buildNotification(payload);
        List<Notification> added = new ArrayList<>();
        added.add(n);
        // addNotifications skips the notification if the account already holds its ARSPM_ID, but n
        // is still used below for the prompt title.
        addNotifications(account, added);
        // For another account only its file changes; the badge counts the current list, so it
        // stays as it is.
        if (account == currentAccount) {
            updateUnseenNotificationsCount();
        } else if (promptToSwitch && currentAccount != null) {
            pendingSwitchToAccount = account;
            pendingSwitchTitle = n.title;
            // With no main page yet, the prompt goes out once it registers pi and counts badges
            sendSwitchPrompt();
        }
    }

    /**
     * Adds ArsPayloadMessage payloads (with "ARSPM_ID" and "ars_createdAt") to an account,
     * skipping ids it has already.
     */
    public void addNotificationsToAccount(Account account, List<JsonObject> payloads) {
        // Built in the given order and handed to addNotifications, which keeps that order at the
        // top of the list, so the first payload ends up first.
        List<Notification> added = new ArrayList<>();
        for (int i = 0; i < payloads.size(); i++) {
            added.add(buildNotification(payloads.get(i)));
        }
        addNotifications(account, added);
    }

    /**
     * Removes the account's notifications with this ArsPayloadMessage id and records them in its
     * history as retracted.
     */
    public void retractNotificationsFromAccount(Account account, String arsPayloadMessageId) {
        // The current account works on the shared lists the adapters show; any other account's
        // lists are read from its files, changed and written back.
        boolean isCurrent = account == currentAccount;
        List<Notification> list = isCurrent ? notifications : loadNotifications(account);
        List<HistoryEvent> history = isCurrent ? historyItems : loadHistory(account);
        boolean removed = false;
        // Walks backwards so remove(i) never shifts an entry still to be visited; every
        // notification with the id goes, and each gets its own history event, so two matches give
        // two events.
        for (int i = list.size() - 1; i >= 0; i--) {
            Notification n = list.get(i);
            // A null id matches nothing, so both files stay untouched.
            if (arsPayloadMessageId != null && arsPayloadMessageId.equals(n.arsPayloadMessage_id)) {
                list.remove(i);
                HistoryEvent he = createHistoryEvent(n);
                he.wasRetracted = true;
                history.add(0, he);
                removed = true;
            }
        }
        if (!removed) {
            return;
        }
        if (isCurrent) {
            notifyChanged(notificationAdapter);
            notifyChanged(historyAdapter);
            updateUnseenNotificationsCount();
        }
        // Both files are written for the current account too, since this path uses neither
        // saveNotifications nor saveHistory.
        writeNotifications(account, list);
        writeHistory(account, history);
    }

    /**
     * Removes a notification of the current account. userDeleted also records the deletion in
     * the history and deletes its payload message on the server; without it the item has moved
     * to Pending. An index out of range is ignored.
     */
    public void deleteNotificationByIndex(final int index, final boolean userDeleted) {
        // Off the main thread the index is turned into the Notification itself before posting,
        // because the list may change before the post runs; the posted code finds its position
        // again and does nothing if it is gone.
        if (!isMainThread()) {
            final Notification target;
            try {
                target = notifications.get(index);
            } catch (IndexOutOfBoundsException e) {
                return;
            }
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    int i = notifications.indexOf(target);
                    if (i >= 0) {
                        deleteNotificationByIndex(i, userDeleted);
                    }
                }
            });
            return;
        }
        // Checked on the main thread too: enqueueRunnableItem passes indexOf, which is -1 when the
        // item is no longer in the list.
        if (index < 0 || index >= notifications.size()) {
            return;
        }
        Notification n = notifications.remove(index);
        // Without userDeleted nothing reaches the history or the server, because the item goes on
        // living in Pending.
        if (userDeleted) {
            HistoryEvent he = createHistoryEvent(n);
            he.wasDeleted = true;
            addHistoryEvent(he);
            if (n.arsPayloadMessage_id != null) {
                List<String> ids = new ArrayList<>();
                ids.add(n.arsPayloadMessage_id);
                // The task reports to onDeletePayloadMessageTaskCompleted, which only logs, so the
                // local removal stands whatever the server answers.
                new DeletePayloadMessageTask(this, getTelvetixSDK(), ids).execute();
            }
        }
        notifyChanged(notificationAdapter);
        updateUnseenNotificationsCount();
        saveNotifications();
    }

    /**
     * Every notification is logged in the history as deleted, and their payload message ids go to
     * the server in one task. Inserting each at 0 reverses the order: notifications [n0, n1, n2]
     * put n2, n1, n0 on top of the history.
     */
    public void clearNotifications() {
        List<String> ids = new ArrayList<>();
        for (int i = 0; i < notifications.size(); i++) {
            Notification n = notifications.get(i);
            HistoryEvent he = createHistoryEvent(n);
            he.wasDeleted = true;
            historyItems.add(0, he);
            if (n.arsPayloadMessage_id != null) {
                ids.add(n.arsPayloadMessage_id);
            }
        }
        notifications.clear();
        // Notifications without an ARSPM_ID still get a history event but add no id, e.g. three
        // notifications with one lacking an id give three events and a task with two ids.
        if (ids.size() > 0) {
            new DeletePayloadMessageTask(this, getTelvetixSDK(), ids).execute();
        }
        notifyChanged(notificationAdapter);
        notifyChanged(historyAdapter);
        updateUnseenNotificationsCount();
        saveNotifications();
        saveHistory();
    }

    /**
     * With no current account there is no directory to write to, so nothing is saved.
     */
    public void saveNotifications() {
        if (currentAccount != null) {
            writeNotifications(currentAccount, notifications);
        }
    }

    /**
     * Counts only the shared list, which holds the current account's notifications; other
     * accounts' unseen items are not in the badge.
     */
    public void updateUnseenNotificationsCount() {
        int count = 0;
        for (int i = 0; i < notifications.size(); i++) {
            if (notifications.get(i).isUnseen) {
                count++;
            }
        }
        unseenNotificationsCount = count;
        if (notificationsTab != null) {
            notificationsTab.setNumber(count);
        }
        // Repeats the switch prompt while one is pending, so a main page that registers pi later
        // still gets it.
        if (pendingSwitchToAccount != null) {
            sendSwitchPrompt();
        }
    }

    public int getNotificationCount() {
        return notifications.size();
    }

    @Override
    public void onDeletePayloadMessageTaskCompleted(int deleteStatusCode, String errorMessage, List<TelvetixError> errors, Throwable exception) {
        // Only logs: a failed delete is not retried and the notification is not restored.
        if (deleteStatusCode == 200) {
            VLog.e(TAG, "Payload messages deleted on the server");
        } else {
            VLog.e(TAG, "Payload message delete failed: " + deleteStatusCode + " " + errorMessage);
        }
    }

    /**
     * With none of the three keys the payload belongs to the current account, which may be null,
     * and callers then drop it.
     */
    private Account findAccountForPayload(JsonObject payload) {
        String nodeId = getString(payload, PAYLOAD_NODEID, null);
        String namespace = getString(payload, PAYLOAD_NAMESPACE, null);
        String username = getString(payload, PAYLOAD_USERNAME, null);
        if (nodeId == null && namespace == null && username == null) {
            return currentAccount;
        }
        // The current account is tried first, so it wins when several accounts match the keys
        // given; otherwise the first match in list order is used, e.g. a payload naming only
        // username "ann" goes to the current account if it is ann.
        if (currentAccount != null && payloadMatches(currentAccount, nodeId, namespace, username)) {
            return currentAccount;
        }
        for (int i = 0; i < accounts.size(); i++) {
            if (payloadMatches(accounts.get(i), nodeId, namespace, username)) {
                return accounts.get(i);
            }
        }
        return null;
    }

    /**
     * Each key present must match; a null key matches any account, and the username compares
     * ignoring case, so "Ann" matches "ann".
     */
    private static boolean payloadMatches(Account a, String nodeId, String namespace, String username) {
        return (nodeId == null || nodeId.equals(a.nodeId))
                && (namespace == null || namespace.equals(a.currentNamespace))
                && (username == null || username.equalsIgnoreCase(a.username));
    }

    /**
     * initializeFromPayload runs first, and the fields set after it take precedence over anything
     * it filled in.
     */
    private Notification buildNotification(JsonObject payload) {
        Notification n = new Notification();
        n.payload = payload;
        n.initializeFromPayload();
        // The title falls back to "name"; the creation time falls back to 0 when ars_createdAt is
        // missing or not a number.
        n.title = getString(payload, "title", getString(payload, "name", null));
        n.body = getString(payload, "body", null);
        n.creationTimestamp = getLong(payload, PAYLOAD_CREATED, 0);
        n.arsPayloadMessage_id = getString(payload, PAYLOAD_ID, null);
        n.receiptTimestamp = System.currentTimeMillis();
        // Every new notification starts unseen, stamped with the time it was received here.
        n.isUnseen = true;
        return n;
    }

    /**
     * Puts the new notifications (newest first) at the top of the account's list.
     */
    private void addNotifications(Account account, List<Notification> added) {
        boolean isCurrent = account == currentAccount;
        List<Notification> list = isCurrent ? notifications : loadNotifications(account);
        // Walks added from the end and inserts each at 0, so the batch keeps its order on top: [a,
        // b] onto [c] gives [a, b, c]. An id already in the list is skipped, so within one batch
        // the later duplicate is kept; items without an id are always added.
        for (int i = added.size() - 1; i >= 0; i--) {
            Notification n = added.get(i);
            if (!hasPayloadMessage(list, n.arsPayloadMessage_id)) {
                list.add(0, n);
            }
        }
        if (isCurrent) {
            notifyChanged(notificationAdapter);
        }
        // Written for every account, current or not; for the current account the shared list
        // itself is written.
        writeNotifications(account, list);
    }

    private static boolean hasPayloadMessage(List<Notification> list, String id) {
        if (id == null) {
            return false;
        }
        for (int i = 0; i < list.size(); i++) {
            if (id.equals(list.get(i).arsPayloadMessage_id)) {
                return true;
            }
        }
        return false;
    }

    private void sendSwitchPrompt() {
        // With no pi nothing is sent now; pendingSwitchToAccount stays set, so the next
        // updateUnseenNotificationsCount tries again.
        if (pi != null) {
            try {
                pi.send();
            } catch (PendingIntent.CanceledException e) {
                VLog.e(TAG, "Switch account prompt cancelled");
            }
        }
    }

    private void showTrayNotification(JsonObject payload) {
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (nm == null) {
            return;
        }
        // Falls back to the app name when the payload has no title.
        String title = getString(payload, "title", getString(R.string.app_name));
        // Titles pile up until an activity resumes and onActivityResumed clears them.
        pendingNotificationTitles.add(title);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID, getString(R.string.app_name),
                    NotificationManager.IMPORTANCE_DEFAULT));
        }
        Intent intent = new Intent(this, SplashActivity.class);
        intent.putExtra(TRAY_EXTRA, TRAY_NOTIFICATION_ID);
        // NEW_TASK is needed to start an activity from a non-activity context, and CLEAR_TOP
        // brings an existing splash to the front instead of stacking another.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // UPDATE_CURRENT swaps the extras of an existing PendingIntent with this request code;
        // FLAG_IMMUTABLE exists from Android M, and a mutability flag is required from Android 12.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            flags |= PendingIntent.FLAG_IMMUTABLE;
        }
        PendingIntent contentIntent = PendingIntent.getActivity(this, TRAY_NOTIFICATION_ID, intent, flags);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_tab_inbox)
                .setContentTitle(title)
                .setContentText(getString(payload, "body", null))
                .setAutoCancel(true)
                .setContentIntent(contentIntent);
        int count = pendingNotificationTitles.size();
        // E.g. three background pushes give an inbox list of their three titles, headed by the app
        // name with number 3; a single push shows its own title and body.
        if (count > 1) {
            // Several unopened items are listed in one notification
            NotificationCompat.InboxStyle style = new NotificationCompat.InboxStyle();
            for (int i = 0; i < count; i++) {
                style.addLine(pendingNotificationTitles.get(i));
            }
            builder.setContentTitle(getString(R.string.app_name)).setNumber(count).setStyle(style);
        }
        // notify with the same id replaces the earlier tray entry, so the app shows at most one.
        nm.notify(TRAY_NOTIFICATION_ID, builder.build());
    }

    //---------------------------------------------------
    // Library and history

    /**
     * Rebuilds the library from the ArsRCSRequest records (forms; the form is the record's
     * "payload", or the record itself) and the page sets (clients).
     */
    public void updateLibrary(JsonArray arsRCSPayloadObjects, JsonArray arsPageSetObjects) {
        // Cleared and refilled in place because the adapter wraps this list; nothing is written to
        // disk.
        libraryItems.clear();
        long now = System.currentTimeMillis();
        if (arsRCSPayloadObjects != null) {
            for (int i = 0; i < arsRCSPayloadObjects.size(); i++) {
                if (arsRCSPayloadObjects.get(i).isJsonObject()) {
                    JsonObject record = arsRCSPayloadObjects.get(i).getAsJsonObject();
                    // When "payload" is missing or not an object, the record itself is the form,
                    // and the title falls back to the record's "name".
                    JsonObject payload = getJsonObject(record, "payload", record);
                    LibraryItem li = new LibraryItem();
                    li.payload = payload;
                    li.initializeFromPayload();
                    li.title = getString(payload, "title", getString(record, "name", null));
                    li.body = getString(payload, "body", null);
                    // All items of one rebuild share one receipt time.
                    li.receiptTimestamp = now;
                    libraryItems.add(li);
                }
            }
        }
        // Page sets are added after the forms, so clients are listed below them.
        if (arsPageSetObjects != null) {
            for (int i = 0; i < arsPageSetObjects.size(); i++) {
                if (arsPageSetObjects.get(i).isJsonObject()) {
                    LibraryItem li = LibraryItem.createFromArsPageSetObject(arsPageSetObjects.get(i).getAsJsonObject());
                    li.receiptTimestamp = now;
                    libraryItems.add(li);
                }
            }
        }
        VLog.e(TAG, "Library has " + libraryItems.size() + " items");
        notifyChanged(libraryAdapter);
    }

    public int getLibraryCount() {
        return libraryItems.size();
    }

    /**
     * Empties the current account's history in place and writes the empty list to its file.
     */
    public void clearHistory() {
        historyItems.clear();
        notifyChanged(historyAdapter);
        saveHistory();
    }

    public int getHistoryCount() {
        return historyItems.size();
    }

    /**
     * The payload's title and body replace the item's own when the payload has them. The response
     * time is the moment the event is made, not when the item was queued.
     */
    private HistoryEvent createHistoryEvent(RunnableItem ri) {
        HistoryEvent he = new HistoryEvent();
        he.receiptTimestamp = ri.receiptTimestamp;
        he.responseTimestamp = System.currentTimeMillis();
        he.title = ri.title;
        he.body = ri.body;
        if (ri.payload != null) {
            he.title = getString(ri.payload, "title", he.title);
            he.body = getString(ri.payload, "body", he.body);
        }
        he.itemType = ri.itemType;
        // An item dropped after a failed publish keeps its error and code, so the history shows
        // why it failed; a successful publish cleared them beforehand.
        he.errorMessage = ri.errorMessage;
        he.code = ri.code;
        return he;
    }

    /**
     * Only for the current account, since it works on the shared list and saveHistory.
     */
    private void addHistoryEvent(HistoryEvent he) {
        historyItems.add(0, he);
        notifyChanged(historyAdapter);
        saveHistory();
    }

    private void saveHistory() {
        if (currentAccount != null) {
            writeHistory(currentAccount, historyItems);
        }
    }

    //---------------------------------------------------
    // Pending items and the upload queue. The queue is worked through on the main thread, one item
    // at a time in FIFO order: documents before the responses that refer to them.

    public void enqueueDocumentUpload(String documentName, String fileName, String contentType, String chatId, ChatMessage chatMessage) {
        // Only queues and saves; the upload waits for the next processUploadQueue call, since this
        // method does not start the queue.
        DocumentItem di = new DocumentItem();
        di.documentName = documentName;
        di.fileName = fileName;
        di.contentType = contentType;
        di.chatId = chatId;
        di.chatMessage = chatMessage;
        di.timestamp = System.currentTimeMillis();
        // attempts starts at 0, and processUploadQueue raises it just before each upload begins.
        di.attempts = 0;
        uploadItemsQueue.add(di);
        VLog.e(TAG, "Enqueued upload of " + fileName + " as " + documentName);
        saveUploadItems();
    }

    /**
     * Queues a submitted form response and shows the item in Pending until it is published.
     */
    public void enqueueRunnableItem(RunnableItem ri) {
        ri.responseTimestamp = System.currentTimeMillis();
        if (ri.responseTopic == null) {
            // The topic comes from the response payload first, then from the form's payload; with
            // neither, processUploadQueue completes the item without publishing.
            ri.responseTopic = getString(ri.responsePayload, "responseTopic", getString(ri.payload, "responseTopic", null));
        }
        uploadItemsQueue.add(ri);
        // The same object sits in the queue and in Pending, and completeRunnableItem takes it out
        // of both.
        pendingRunnableItems.add(ri);
        if (ri.itemType == UploadItem.NOTIFICATION) {
            // A notification form leaves the notification list without a history event, since
            // Pending now shows it; indexOf gives -1 if it was already removed, which
            // deleteNotificationByIndex ignores.
            deleteNotificationByIndex(notifications.indexOf(ri), false);
        }
        saveUploadItems();
        updatePendingBadge();
        notifyChanged(pendingAdapter);
        // Starts the queue at once; if another item is in flight the call returns and this one
        // waits its turn.
        processUploadQueue();
    }

    public void processUploadQueue() {
        if (!isMainThread()) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    processUploadQueue();
                }
            });
            return;
        }
        // One item at a time: while a task is out, later calls return and the task's callback
        // starts the next pass.
        if (currentUploadItem != null) {
            return;
        }
        UploadItem item;
        // Locks the synchronized list so the empty check and get(0) see the same contents while
        // other threads add items.
        synchronized (uploadItemsQueue) {
            if (uploadItemsQueue.isEmpty()) {
                return;
            }
            item = uploadItemsQueue.get(0);
        }
        Telvetix telvetix = getTelvetixSDK();
        // Needs a server and token in the shared SDK; the item stays queued, and
        // accessTokenRefreshed or refresh starts the queue again.
        if (telvetix.getServer() == null || telvetix.getAccessToken() == null) {
            VLog.e(TAG, "Upload queue waits for a login");
            return;
        }
        // Without a network the receiver is armed and no item is marked in flight, so the next
        // pass starts cleanly.
        if (!isNetworkAvailable()) {
            VLog.e(TAG, "Upload queue waits for the network");
            enableNetworkChangeReceiver();
            return;
        }
        // Set before the task starts, because the publish callback finds its item only through
        // this field.
        currentUploadItem = item;
        if (item instanceof DocumentItem) {
            DocumentItem di = (DocumentItem) item;
            di.attempts++;
            VLog.e(TAG, "Upload " + di.fileName + " (attempt " + di.attempts + ")");
            // fileName is opened as the local file to send; contentType and documentName go to the
            // task with it, and onUploadComplete receives di back.
            new UploadDocumentTask(this, telvetix, di, new File(di.fileName), di.contentType, di.documentName).execute();
        } else if (item instanceof RunnableItem) {
            RunnableItem ri = (RunnableItem) item;
            // A response with no topic or no payload cannot be published, so it is finished as if
            // sent and moves to the history.
            if (ri.responseTopic == null || ri.responsePayload == null) {
                VLog.e(TAG, "Nothing to publish for " + ri.title);
                completeRunnableItem(ri);
            } else if (ri instanceof UploadWithCallback || ri.uploadAndTerminate) {
                // A client's startUpload queued its response as an UpdateResponseObject ahead
                VLog.e(TAG, "Response already queued for " + ri.title);
                completeRunnableItem(ri);
            } else {
                new PublishTopicTask(this, telvetix, ri.responseTopic, ri.responsePayload, false, true).execute();
            }
        } else {
            // An item of any other type is dropped from the queue and the next pass is posted.
            uploadItemsQueue.remove(item);
            currentUploadItem = null;
            scheduleUploadQueue();
        }
    }

    @Override
    public void onUploadComplete(JsonObject response, DocumentItem di, Throwable exception) {
        // Cleared first, so the queue is free again whatever the outcome.
        currentUploadItem = null;
        // A null response gives statusCode 0 and code null, as getInt and getString then return
        // their defaults.
        int statusCode = getInt(response, "statusCode", 0);
        String code = getString(response, "code", null);
        // Success needs no exception and status 200; the document then leaves the queue and, when
        // it belongs to a chat message, that message is sent.
        if (exception == null && statusCode == 200) {
            di.errorMessage = null;
            di.code = null;
            uploadItemsQueue.remove(di);
            if (di.chatId != null && di.chatMessage != null) {
                sendChatMediaMessage(di);
            }
        } else {
            // The message prefers the server's "message", then the exception's; the code prefers
            // the server's code, else the status as text, e.g. "500", or "0" when no response
            // came.
            di.errorMessage = getString(response, "message", exception != null ? exception.getMessage() : null);
            di.code = code != null ? code : Integer.toString(statusCode);
            incrementDetail(DETAIL_QUEUE_FAILURES);
            VLog.e(TAG, "Upload of " + di.fileName + " failed: " + di.code + " " + di.errorMessage);
            if ("io.telvetix.rcs.exception".equals(code) || statusCode == 401) {
                // Not reached or not accepted now: stays first in the queue until the network
                // comes back or the queue is started again
                saveUploadItems();
                enableNetworkChangeReceiver();
                return;
            }
            // Any other failure, e.g. status 500, drops the document from the queue after counting
            // the failure; it is not retried.
            uploadItemsQueue.remove(di);
        }
        saveUploadItems();
        // Posted, not called, so the next upload starts after this callback has returned.
        scheduleUploadQueue();
    }

    @Override
    public void onPublishTopicCompleted(int publishStatusCode, String errorMessage, List<TelvetixError> errors, Throwable exception) {
        // The publish callback carries no item, so the in-flight one is taken from
        // currentUploadItem and cleared.
        UploadItem item = currentUploadItem;
        currentUploadItem = null;
        if (!(item instanceof RunnableItem)) {
            scheduleUploadQueue();
            return;
        }
        RunnableItem ri = (RunnableItem) item;
        // Any 2xx status counts as published; 0 or below (no response) and 401 keep the item first
        // in the queue for a later retry, while other statuses drop it with its error kept.
        if (publishStatusCode >= 200 && publishStatusCode <= 299) {
            ri.errorMessage = null;
            ri.code = null;
            incrementDetail(DETAIL_RESPONSES_PUBLISHED);
        } else {
            // E.g. status 403 with no message gives errorMessage "HTTP 403" and code "403".
            ri.errorMessage = errorMessage != null ? errorMessage : "HTTP " + publishStatusCode;
            ri.code = Integer.toString(publishStatusCode);
            incrementDetail(DETAIL_QUEUE_FAILURES);
            VLog.e(TAG, "Publish to " + ri.responseTopic + " failed: " + ri.code + " " + ri.errorMessage);
            if (publishStatusCode <= 0 || publishStatusCode == 401) {
                saveUploadItems();
                enableNetworkChangeReceiver();
                return;
            }
        }
        completeRunnableItem(ri);
    }

    /**
     * The item leaves the queue; a form or client item moves from Pending to History.
     */
    private void completeRunnableItem(RunnableItem ri) {
        uploadItemsQueue.remove(ri);
        // Only form and client items were listed in Pending, so only they move to the history;
        // other runnable items just leave the queue.
        if (ri.itemType == UploadItem.NOTIFICATION || ri.itemType == UploadItem.LIBRARYITEM) {
            pendingRunnableItems.remove(ri);
            addHistoryEvent(createHistoryEvent(ri));
        }
        // The web view helper is called only when the item carries one.
        if (ri instanceof UploadWithCallback && ri.wvh != null) {
            ri.wvh.onUploadComplete((UploadWithCallback) ri);
        }
        if (ri.uploadAndTerminate && ri.wvh != null) {
            ri.wvh.onUploadCompleteAndTerminate(ri);
        }
        // Cleared again because this is also reached straight from processUploadQueue, where
        // currentUploadItem was just set to this item.
        currentUploadItem = null;
        updatePendingBadge();
        notifyChanged(pendingAdapter);
        // Saved after the removal so the file no longer holds the item; the next pass is posted.
        saveUploadItems();
        scheduleUploadQueue();
    }

    private void sendChatMediaMessage(DocumentItem di) {
        ChatMessageTask.OpType op;
        // The chat message type picks the send operation: image, video and audio each have their
        // own, and anything else goes as a plain message.
        switch (di.chatMessage.type) {
            case VIMAGE:
                op = ChatMessageTask.OpType.SENDVIMAGE;
                break;
            case VVIDEO:
                op = ChatMessageTask.OpType.SENDVVIDEO;
                break;
            case VAUDIO:
                op = ChatMessageTask.OpType.SENDVAUDIO;
                break;
            default:
                op = ChatMessageTask.OpType.SEND;
                break;
        }
        // Captured now because the current account may change before the task completes, and the
        // update must run for the account that sent the message.
        final Account account = currentAccount;
        new ChatMessageTask(new ChatMessageTask.ChatMessageTaskCompleted() {
            @Override
            public void onCompletion(ChatMessageTask task, ChatMessageTask.OpType opType, int statusCode, String errorMessage,
                                     List<TelvetixError> errors, Throwable exception) {
                if (statusCode == 200) {
                    // The room's update replaces the "upload in progress" line with the message
                    if (account != null) {
                        startUpdateService(account);
                    }
                } else {
                    VLog.e(TAG, "Chat media message failed: " + ChatMessageTask.produceErrorMsg(statusCode, errorMessage, errors, exception));
                }
            }
        }, getTelvetixSDK(), op, di.chatId, di.chatMessage.message, di.chatMessage.getMetadata()).execute();
    }

    private void scheduleUploadQueue() {
        // Always posts, even on the main thread, so a callback finishes before the next item
        // starts, and items completed straight from processUploadQueue don't recurse into it.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                processUploadQueue();
            }
        });
    }

    /**
     * Stores the queue, and with it the Pending items (the form and client items in it).
     */
    public synchronized void saveUploadItems() {
        // synchronized on the application so two saves from different threads don't write the file
        // at once; the inner lock holds the list steady while it is copied.
        JsonArray arr = new JsonArray();
        synchronized (uploadItemsQueue) {
            for (int i = 0; i < uploadItemsQueue.size(); i++) {
                UploadItem item = uploadItemsQueue.get(i);
                // Filtered by itemType, so after a restart the queue holds only the other items.
                if (item.itemType != UploadItem.UPLOAD_WITH_CALLBACK) {
                    arr.add(item.getAsJsonObject());
                }
            }
        }
        writeJson(new File(getFilesDir(), QUEUE_FILE), arr);
    }

    public void updatePendingBadge() {
        if (!isMainThread()) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    updatePendingBadge();
                }
            });
            return;
        }
        // The badge shows the size of Pending, i.e. the queued form and client items.
        if (pendingTab != null) {
            pendingTab.setNumber(pendingRunnableItems.size());
        }
    }

    public int getPendingCount() {
        return pendingRunnableItems.size();
    }

    private void loadUploadItems() {
        JsonElement je = readJson(new File(getFilesDir(), QUEUE_FILE));
        if (je == null || !je.isJsonArray()) {
            return;
        }
        JsonArray arr = je.getAsJsonArray();
        for (int i = 0; i < arr.size(); i++) {
            if (!arr.get(i).isJsonObject()) {
                continue;
            }
            JsonObject jo = arr.get(i).getAsJsonObject();
            UploadItem item = null;
            try {
                // The stored itemType picks the parser; an entry whose type matches none of these
                // cases is skipped.
                switch (getInt(jo, "itemType", 0)) {
                    case UploadItem.DOCUMENT:
                        item = DocumentItem.createFromJsonObject(jo);
                        break;
                    case UploadItem.NOTIFICATION:
                        item = Notification.createFromJsonObject(jo);
                        break;
                    case UploadItem.LIBRARYITEM:
                        item = LibraryItem.createFromJsonObject(jo);
                        break;
                    case UploadItem.UPDATE_RESPONSE_OBJECT:
                        UpdateResponseObject uro = new UpdateResponseObject();
                        // UpdateResponseObject is filled by the RunnableItem parser into a fresh
                        // instance.
                        RunnableItem.createFromJsonObject(uro, jo);
                        item = uro;
                        break;
                    default:
                        break;
                }
            } catch (RuntimeException e) {
                VLog.e(TAG, "Skipping unreadable queue item " + i + ": " + e.getMessage());
            }
            if (item != null) {
                uploadItemsQueue.add(item);
                // Form and client items also go back into Pending, so the Pending list and badge
                // survive a restart.
                if (item.itemType == UploadItem.NOTIFICATION || item.itemType == UploadItem.LIBRARYITEM) {
                    pendingRunnableItems.add((RunnableItem) item);
                }
            }
        }
        VLog.e(TAG, "Loaded " + uploadItemsQueue.size() + " queued items");
    }

    private boolean isNetworkAvailable() {
        // Checks only that the active network is connected; a connected network without working
        // internet still counts as available.
        ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        if (cm == null) {
            return false;
        }
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        return activeNetwork != null && activeNetwork.isConnected();
    }

    /**
     * NetworkChangeReceiver restarts the queue once a network is back and then disables itself.
     * Connectivity broadcasts no longer reach manifest receivers, so an instance is also
     * registered at run time.
     */
    private void enableNetworkChangeReceiver() {
        // The manifest component is enabled with DONT_KILL_APP so the change doesn't stop the app;
        // a failure is only logged.
        try {
            getPackageManager().setComponentEnabledSetting(new ComponentName(this, NetworkChangeReceiver.class),
                    PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
        } catch (RuntimeException e) {
            VLog.e(TAG, "Can't enable NetworkChangeReceiver: " + e.getMessage());
        }
        // The run-time instance is registered once per process; later calls only enable the
        // manifest component again.
        if (networkChangeReceiver == null) {
            networkChangeReceiver = new NetworkChangeReceiver();
            registerReceiver(networkChangeReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        }
    }

    //---------------------------------------------------
    // Chat

    public void updateUnseenChatMessageCount() {
        if (!isMainThread()) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    updateUnseenChatMessageCount();
                }
            });
            return;
        }
        // Sums unseenMessages over a copy of the current account's rooms, so a change to the room
        // list during the loop doesn't disturb it; with no current account the badge shows 0.
        int count = 0;
        Account account = currentAccount;
        if (account != null) {
            List<Chat> rooms = new ArrayList<Chat>(account.chatrooms);
            for (int i = 0; i < rooms.size(); i++) {
                count += rooms.get(i).unseenMessages;
            }
        }
        unseenChatMessagesCount = count;
        if (chatTab != null) {
            chatTab.setNumber(count);
        }
    }

    //---------------------------------------------------
    // Details

    public void initDetails() {
        // Runs once, so later calls keep the counts gathered so far. The order of the adds fixes
        // each detail's index, matching the DETAIL_ constants.
        if (details.size() > 0) {
            return;
        }
        details.add(new Detail("Push messages received", DETAIL_PUSH_MESSAGES));
        details.add(new Detail("Responses published", DETAIL_RESPONSES_PUBLISHED));
        details.add(new Detail("Upload queue failures", DETAIL_QUEUE_FAILURES));
        details.add(new Detail("Documents uploaded", 3));
        details.add(new Detail("Access token refreshes", 4));
        details.add(new Detail("Location tracking", DETAIL_LOCATION_TRACKING, true));
    }

    public void resetDetails() {
        for (int i = 0; i < details.size(); i++) {
            // A boolean detail shows a state, not a count
            if (!details.get(i).isBoolean) {
                details.get(i).value = 0;
            }
        }
        notifyChanged(detailsAdapter);
    }

    public void incrementDetail(final int index) {
        if (!isMainThread()) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    incrementDetail(index);
                }
            });
            return;
        }
        // An index outside the list is ignored.
        if (index >= 0 && index < details.size()) {
            details.get(index).value++;
            notifyChanged(detailsAdapter);
        }
    }

    //---------------------------------------------------
    // Location

    /**
     * The latest fix, or null when none is known.
     */
    public Location getCurrentLocation() {
        if (lastLocation != null) {
            return lastLocation;
        }
        LocationManager lm = (LocationManager) getSystemService(LOCATION_SERVICE);
        if (lm == null) {
            return null;
        }
        // Takes the newest last-known fix across the enabled providers by fix time, e.g. a network
        // fix from 10 s ago beats a GPS fix from 5 min ago.
        Location best = null;
        try {
            List<String> providers = lm.getProviders(true);
            for (int i = 0; i < providers.size(); i++) {
                Location l = lm.getLastKnownLocation(providers.get(i));
                if (l != null && (best == null || l.getTime() > best.getTime())) {
                    best = l;
                }
            }
        } catch (SecurityException e) {
            // Without permission the best fix found so far, often null, is returned.
            VLog.e(TAG, "No location permission");
        }
        return best;
    }

    /**
     * Starts or stops location updates: off, coarse (network) or fine (GPS), with the distance
     * filter of an account at that level.
     */
    public void onLocationTrackingChanged(int level) {
        VLog.e(TAG, "Location tracking level " + level);
        // The detail shows 1 while any tracking runs and 0 when it is off.
        if (DETAIL_LOCATION_TRACKING < details.size()) {
            details.get(DETAIL_LOCATION_TRACKING).value = level > Account.LOCATION_TRACKING_OFF ? 1 : 0;
            notifyChanged(detailsAdapter);
        }
        LocationManager lm = (LocationManager) getSystemService(LOCATION_SERVICE);
        if (lm == null) {
            return;
        }
        try {
            // Earlier updates are always removed first, so a change of level replaces the request
            // instead of adding a second one.
            lm.removeUpdates(locationListener);
            if (level <= Account.LOCATION_TRACKING_OFF) {
                return;
            }
            float minDistance = 0;
            // The distance filter comes from the first account at exactly this level; with none, 0
            // means updates regardless of distance moved.
            for (int i = 0; i < accounts.size(); i++) {
                if (accounts.get(i).locationTrackingLevel == level) {
                    minDistance = (float) accounts.get(i).locationTrackingDistanceFilter;
                    break;
                }
            }
            // Levels at fine and above use GPS, anything between off and fine the network
            // provider.
            String provider = level >= Account.LOCATION_TRACKING_FINE ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER;
            // Updates arrive on the main looper, so lastLocation is written on the main thread.
            lm.requestLocationUpdates(provider, LOCATION_MIN_TIME_MS, minDistance, locationListener, Looper.getMainLooper());
        } catch (SecurityException e) {
            VLog.e(TAG, "No location permission: " + e.getMessage());
        } catch (IllegalArgumentException e) {
            VLog.e(TAG, "No location provider: " + e.getMessage());
        }
    }

    //---------------------------------------------------
    // Adapters held for the screens

    public void setAccountAdapter(AccountAdapter adapter) {
        accountAdapter = adapter;
    }

    public void setDetailsAdapter(DetailsAdapter adapter) {
        detailsAdapter = adapter;
    }

    public NotificationAdapter getNotificationAdapter() {
        return notificationAdapter;
    }

    public void setNotificationAdapter(NotificationAdapter adapter) {
        notificationAdapter = adapter;
    }

    public LibraryAdapter getLibraryAdapter() {
        return libraryAdapter;
    }

    public void setLibraryAdapter(LibraryAdapter adapter) {
        libraryAdapter = adapter;
    }

    public HistoryAdapter getHistoryAdapter() {
        return historyAdapter;
    }

    public void setHistoryAdapter(HistoryAdapter adapter) {
        historyAdapter = adapter;
    }

    public PendingAdapter getPendingAdapter() {
        return pendingAdapter;
    }

    public void setPendingAdapter(PendingAdapter adapter) {
        pendingAdapter = adapter;
    }

    public ChatroomListAdapter getChatroomListAdapter() {
        return chatroomListAdapter;
    }

    public void setChatroomListAdapter(ChatroomListAdapter adapter) {
        chatroomListAdapter = adapter;
    }

    public ChatroomAdapter getChatroomAdapter() {
        return chatroomAdapter;
    }

    public void setChatroomAdapter(ChatroomAdapter adapter) {
        chatroomAdapter = adapter;
    }

    /**
     * Adapters not set yet are skipped.
     */
    private void notifyChanged(final BaseAdapter adapter) {
        if (adapter == null) {
            return;
        }
        // notifyDataSetChanged must run on the main thread, so other threads post it.
        if (isMainThread()) {
            adapter.notifyDataSetChanged();
        } else {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    adapter.notifyDataSetChanged();
                }
            });
        }
    }

    //---------------------------------------------------
    // Activity state

    public static void onActivityResumed(Activity activity) {
        // Relies on onCreate having set INSTANCE, which happens before any activity starts.
        TelvetixApplication app = INSTANCE;
        app.inForeground = true;
        app.lastTimeUserKnownToBeActive = System.currentTimeMillis();
        // The user is in the app, so the tray summary is not needed any more
        NotificationManager nm = (NotificationManager) app.getSystemService(NOTIFICATION_SERVICE);
        if (nm != null) {
            nm.cancel(TRAY_NOTIFICATION_ID);
        }
        // Clearing the titles means the next background push starts a new tray entry with only its
        // own title.
        app.pendingNotificationTitles.clear();
    }

    public static void onActivityPaused(Activity activity) {
        // Between one activity's pause and the next one's resume the app counts as in the
        // background, so a push arriving then gets a tray entry.
        INSTANCE.inForeground = false;
        INSTANCE.lastTimeUserKnownToBeActive = System.currentTimeMillis();
    }

    //---------------------------------------------------
    // Device helpers

    public static boolean isCameraAvailable(Context ctx) {
        // True for a camera on any side of the device.
        return ctx.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY);
    }

    public static Bitmap loadBitmapFromFile(Context ctx, String path) {
        // decodeFile returns null when the file is missing or not a decodable image; ctx is not
        // used.
        return BitmapFactory.decodeFile(path);
    }

    //---------------------------------------------------
    // JSON getters: the member's value, or def when the object is null, the member is missing, not
    // a primitive (e.g. JSON null) or not of the type asked for.

    private static JsonPrimitive getPrimitive(JsonObject o, String key) {
        if (o == null || key == null || !o.has(key)) {
            return null;
        }
        JsonElement e = o.get(key);
        // JSON null is a JsonNull, not a primitive, so such a member gives the default.
        if (e == null || !e.isJsonPrimitive()) {
            return null;
        }
        return e.getAsJsonPrimitive();
    }

    public static String getString(JsonObject o, String key, String def) {
        JsonPrimitive p = getPrimitive(o, key);
        if (p == null) {
            return def;
        }
        // Numbers and booleans come back as text, e.g. 5 gives "5".
        return p.getAsString();
    }

    public static int getInt(JsonObject o, String key, int def) {
        JsonPrimitive p = getPrimitive(o, key);
        if (p == null) {
            return def;
        }
        try {
            // A value that isn't a number, e.g. true or "abc", makes getAsInt throw, so def comes
            // back.
            return p.getAsInt();
        } catch (RuntimeException e) {
            return def;
        }
    }

    public static long getLong(JsonObject o, String key, long def) {
        JsonPrimitive p = getPrimitive(o, key);
        if (p == null) {
            return def;
        }
        try {
            // Same rule as getInt, so a number sent as the string "123" still gives 123.
            return p.getAsLong();
        } catch (RuntimeException e) {
            return def;
        }
    }

    public static double getDouble(JsonObject o, String key, double def) {
        JsonPrimitive p = getPrimitive(o, key);
        if (p == null) {
            return def;
        }
        try {
            return p.getAsDouble();
        } catch (RuntimeException e) {
            return def;
        }
    }

    public static boolean getBoolean(JsonObject o, String key, boolean def) {
        JsonPrimitive p = getPrimitive(o, key);
        if (p == null) {
            return def;
        }
        // Only a real boolean, or the strings true and false in any case, count; 1, "yes" or "0"
        // give def.
        if (p.isBoolean()) {
            return p.getAsBoolean();
        }
        if (p.isString()) {
            String s = p.getAsString();
            if (s.equalsIgnoreCase("true")) {
                return true;
            }
            if (s.equalsIgnoreCase("false")) {
                return false;
            }
        }
        return def;
    }

    public static JsonObject getJsonObject(JsonObject o, String key, JsonObject def) {
        // Returns the member itself, not a copy, so changes to it also change o.
        if (o == null || key == null || !o.has(key) || !o.get(key).isJsonObject()) {
            return def;
        }
        return o.getAsJsonObject(key);
    }

    public static JsonArray getJsonArray(JsonObject o, String key, JsonArray def) {
        if (o == null || key == null || !o.has(key) || !o.get(key).isJsonArray()) {
            return def;
        }
        return o.getAsJsonArray(key);
    }

    //---------------------------------------------------
    // Files

    private File getAccountDir(Account account) {
        // Each part is turned into text, so a null part becomes "null"; e.g. node n1, namespace ns
        // and user ann give files/account/n1/ns/ann.
        return new File(getFilesDir(), "account/" + account.nodeId + "/" + account.currentNamespace + "/" + account.username);
    }

    private List<Notification> loadNotifications(Account account) {
        // A missing or broken file gives an empty list, and entries that aren't objects are
        // skipped.
        List<Notification> list = new ArrayList<>();
        JsonElement je = readJson(new File(getAccountDir(account), NOTIFICATIONS_FILE));
        if (je != null && je.isJsonArray()) {
            JsonArray arr = je.getAsJsonArray();
            for (int i = 0; i < arr.size(); i++) {
                if (arr.get(i).isJsonObject()) {
                    list.add(Notification.createFromJsonObject(arr.get(i).getAsJsonObject()));
                }
            }
        }
        return list;
    }

    /**
     * Overwrites the file with the whole list each time.
     */
    private void writeNotifications(Account account, List<Notification> list) {
        JsonArray arr = new JsonArray();
        for (int i = 0; i < list.size(); i++) {
            arr.add(list.get(i).getAsJsonObject());
        }
        writeJson(new File(getAccountDir(account), NOTIFICATIONS_FILE), arr);
    }

    private List<HistoryEvent> loadHistory(Account account) {
        List<HistoryEvent> list = new ArrayList<>();
        JsonElement je = readJson(new File(getAccountDir(account), HISTORY_FILE));
        if (je != null && je.isJsonArray()) {
            JsonArray arr = je.getAsJsonArray();
            for (int i = 0; i < arr.size(); i++) {
                if (arr.get(i).isJsonObject()) {
                    list.add(HistoryEvent.createFromJsonObject(arr.get(i).getAsJsonObject()));
                }
            }
        }
        return list;
    }

    private void writeHistory(Account account, List<HistoryEvent> list) {
        JsonArray arr = new JsonArray();
        for (int i = 0; i < list.size(); i++) {
            arr.add(list.get(i).getAsJsonObject());
        }
        writeJson(new File(getAccountDir(account), HISTORY_FILE), arr);
    }

    /**
     * Fills the shared notification and history lists, in place, from the current account's files.
     */
    private void loadCurrentAccountLists() {
        // Emptied even with no current account, so a previous account's items never stay on
        // screen.
        notifications.clear();
        historyItems.clear();
        if (currentAccount != null) {
            notifications.addAll(loadNotifications(currentAccount));
            historyItems.addAll(loadHistory(currentAccount));
        }
        notifyChanged(notificationAdapter);
        notifyChanged(historyAdapter);
    }

    private static JsonElement readJson(File file) {
        // A missing file, as on first start, returns null without logging.
        if (!file.exists()) {
            return null;
        }
        try {
            FileReader reader = new FileReader(file);
            try {
                // IO errors and malformed JSON both end as null, so callers treat a damaged file
                // like a missing one.
                return new JsonParser().parse(reader);
            } finally {
                reader.close();
            }
        } catch (IOException e) {
            VLog.e(TAG, "Can't read " + file.getAbsolutePath() + ": " + e.getMessage());
        } catch (RuntimeException e) {
            VLog.e(TAG, "Bad JSON in " + file.getAbsolutePath() + ": " + e.getMessage());
        }
        return null;
    }

    private static void writeJson(File file, JsonElement json) {
        // Creates the account directories on first write; the file is overwritten, not appended
        // to, and a failed write is only logged.
        File dir = file.getParentFile();
        if (dir != null && !dir.exists()) {
            dir.mkdirs();
        }
        try {
            FileWriter writer = new FileWriter(file);
            try {
                writer.write(json.toString());
            } finally {
                writer.close();
            }
        } catch (IOException e) {
            VLog.e(TAG, "Can't write " + file.getAbsolutePath() + ": " + e.getMessage());
        }
    }

    private static void deleteRecursively(File file) {
        // listFiles gives null for a plain file or a missing path, which ends the recursion and
        // leaves delete to act on the file itself.
        File[] children = file.listFiles();
        if (children != null) {
            for (int i = 0; i < children.length; i++) {
                deleteRecursively(children[i]);
            }
        }
        file.delete();
    }

    private static boolean same(String a, String b) {
        // null equals only null; otherwise String.equals decides.
        return a == null ? b == null : a.equals(b);
    }

    private static boolean isMainThread() {
        // A thread without a looper gets null here, which never equals the main looper.
        return Looper.myLooper() == Looper.getMainLooper();
    }
}
