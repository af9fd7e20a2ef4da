package io.telvetix.rcs;

import android.app.IntentService;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import io.telvetix.client.SortSpec;
import io.telvetix.client.Telvetix;
import io.telvetix.client.TelvetixError;
import io.telvetix.client.TelvetixResponse;
import io.telvetix.rcs.misc.Account;
import io.telvetix.rcs.misc.VLog;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.format.ISODateTimeFormat;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class UpdateIntentService extends IntentService {
    private static final String TAG = "UpdateIntentService";

    // Maximum number of records to fetch for each query.
    public static final long MAX_RECORDS = 100;

    // Account identification parameters
    public static final String PARAM_NODEID = "nodeId";
    public static final String PARAM_USERNAME = "username";
    public static final String PARAM_NAMESPACE = "currentNamespace";


    /**
     * Creates an IntentService whose worker thread is named for debugging.
     */
    public UpdateIntentService() {
        super("UpdateIntentService");   // Name is for debugging
    }

    /**
     * Handle an intent request by fetching any new data (i.e. Notifications and Chatroom messages)
     * from the server.
     *
     * @param inputIntent The request, identifying the account to update in its extras.
     */
    @Override
    protected void onHandleIntent(Intent inputIntent) {

        // Account identification parameters, saved as extras in the input Intent
        String nodeId = inputIntent.getStringExtra(PARAM_NODEID);
        String username = inputIntent.getStringExtra(PARAM_USERNAME);
        String currentNamespace = inputIntent.getStringExtra(PARAM_NAMESPACE);

        final TelvetixApplication application = (TelvetixApplication)getApplication();
        VLog.e(TAG, "== UpdateIntentService START ==");

        final List<Account> accountsToCheck = new ArrayList<Account>();

        // Update only the matching in-memory account if found; otherwise update all accounts
        Account account = application.findAccount(nodeId, username, currentNamespace);
        if (account != null) {
            accountsToCheck.add(account);
            VLog.e(TAG, "Update priority account " + account.HRusername);

        } else {
            // Add all accounts to the list
            for (int i=0; i<application.accounts.size(); i++) {
                accountsToCheck.add(application.accounts.get(i));
            }
            VLog.e(TAG, "Update all accounts");
        }

        // Handle them each in a separate thread, in case there are multiple servers to contact
        for (int index=0; index<accountsToCheck.size(); index++) {
            final Account currentAccount = accountsToCheck.get(index);

            // The tasks are only queued here, so END is logged before any account update has
            // finished.
            AsyncTask.execute(new Runnable() {
                @Override
                public void run() {
                    updateAccount(currentAccount);
                }
            });
        }

        VLog.e(TAG, "== UpdateIntentService END ==");
    }


    private void updateAccount(final Account currentAccount) {
        // Format a descriptive title to use in all log messages
        final String title = "BACKGROUND THREAD (user '" + currentAccount.HRusername + "' in namespace '" + currentAccount.currentNamespace + "' on server '" + currentAccount.server + "') ";
        VLog.e(TAG, title + "- Begin attempt to update");

        // Pending retractions alone force the UI step to run, even when the query is skipped or
        // fails.
        boolean changesMade = currentAccount.pendingRetractionIds.size() > 0;
        // this is captured by the Runnable that does the UI update
        final List<JsonObject> payloadsForCurrentAccount = new ArrayList<JsonObject>();

        // Make sure that the account is valid
        boolean isSuccess = true;
        // An account without a token or server skips the query, chatroom and tracking fetches, but
        // its pending retractions are still applied.
        if (currentAccount.accessToken == null) {
            VLog.e(TAG, title + " - no accessToken; skipping");
            isSuccess = false;

        } else if (currentAccount.server == null) {
            VLog.e(TAG, title + "- no server; skipping");
            isSuccess = false;
        }


        // Query the server for any data that's changed since the last periodic update
        if (isSuccess) {
            Telvetix telvetix = new Telvetix(currentAccount.server);
            telvetix.setAccessToken(currentAccount.accessToken);
            telvetix.setUsername(currentAccount.username);

            JsonObject whereClause = new JsonObject();

            JsonObject usersOrClause = new JsonObject();
            JsonArray usersOrClauseParameter = new JsonArray();

            usersOrClause.add("$or", usersOrClauseParameter);

            JsonObject userEq = new JsonObject();
            JsonObject userField = new JsonObject();
            userField.add("users", userEq);

            userEq.addProperty("$eq", currentAccount.username);

            usersOrClauseParameter.add(userField);

            JsonObject timestampOrClause = null;
            // A mark of 0 means nothing has been loaded yet, so the query has no timestamp filter.
            if (currentAccount.timestampHighwaterMark > 0) {
                String timestamp = new DateTime(currentAccount.timestampHighwaterMark).toString(ISODateTimeFormat.dateTime());
                JsonObject timestampGtClause = new JsonObject();
                timestampGtClause.addProperty("$gt", timestamp);
                timestampOrClause = new JsonObject();
                timestampOrClause.add("ars_createdAt", timestampGtClause);
            }

            // With a mark: {"$and":[{"$or":[{"users":{"$eq":u}}]},{"ars_createdAt":{"$gt":t}}]};
            // without one: {"$or":[{"users":{"$eq":u}}]}.
            if (timestampOrClause != null) {
                // Combine users and timestamp clauses with and
                JsonArray andClauseParameters = new JsonArray();
                whereClause.add("$and", andClauseParameters);
                andClauseParameters.add(usersOrClause);
                andClauseParameters.add(timestampOrClause);
            } else {
                whereClause.add("$or", usersOrClauseParameter);
            }

            SortSpec sort = new SortSpec("ars_createdAt", true);

            TelvetixResponse response = null;
            String exceptionMessage = null;

            try {
                // At most MAX_RECORDS (100) rows come back; any exception is reduced to its
                // text (class and message, never null) and marks the update failed.
                response = telvetix.select("ArsPayloadMessage", null, whereClause, sort, MAX_RECORDS);
            } catch (Exception e) {
                exceptionMessage = e.toString();
            }

            if (exceptionMessage != null) {
                VLog.e(TAG, title + "- Query failed with exception: " + exceptionMessage);
                isSuccess = false;

            } else if (response.isSuccess()) {
                List<JsonObject> results = (List<JsonObject>) response.getBody();
                if (results != null && results.size() > 0) {

                    // Log if the server holds more records than were returned
                    String headerValue = response.getResponse().header("X-Total-Count", "");
                    // An empty value means the header was absent; a non-numeric value makes
                    // Long.valueOf throw.
                    if (headerValue.length() > 0) {
                        long totalCount = Long.valueOf(headerValue);
                        if (totalCount > results.size()) {
                            VLog.e(TAG, title + "- Only the most recent " + results.size() + " of " + totalCount + " ArsPayloadMessage records have been loaded");
                        }
                    }

                    // Find and keep track of the timestamp of the newest result.  Also keeps track
                    // of the Payloads created for this user.
                    long maxTimestamp = 0;
                    for (int index=0; index<results.size(); index++) {
                        // Store the ID and createdAt info into the payload, so we don't lose them
                        JsonObject eachResult = results.get(index);
                        JsonObject eachPayload = eachResult.getAsJsonObject("payload");
                        eachPayload.addProperty("ARSPM_ID", eachResult.get("_id").getAsString());
                        String createdAt = eachResult.get("ars_createdAt").getAsString();
                        // The ISO string is turned into epoch milliseconds, the form the mark and
                        // the payload both use.
                        long createdAtMillis = ISODateTimeFormat.dateTimeParser().parseDateTime(createdAt).getMillis();
                        eachPayload.addProperty("ars_createdAt", createdAtMillis);

                        // Keep a running tally of the newest record
                        maxTimestamp = Math.max(maxTimestamp, createdAtMillis);

                        // Grab a list of users & see if it contains this one
                        List<String> eachUserList = new ArrayList<String>();
                        JsonArray eachUserArray = eachResult.getAsJsonArray("users");
                        for (int index2=0; index2<eachUserArray.size(); index2++) {
                            eachUserList.add(eachUserArray.get(index2).getAsString());
                        }

                        // Only payloads whose users array holds this exact username become
                        // notifications and set changesMade.
                        if (eachUserList.contains(currentAccount.username)) {
                            changesMade = true;
                            payloadsForCurrentAccount.add(eachPayload);
                        }
                    }

                    // The mark moves to the newest createdAt among all returned rows, so the next
                    // "$gt" query does not fetch them again; with no rows it stays unchanged.
                    currentAccount.timestampHighwaterMark = maxTimestamp;
                    currentAccount.updatesAvailable = false;
                }

            } else {
                // Show the error so we can debug issues.
                if (response.getStatusCode() == 401) {
                    VLog.e(TAG, title + "- Access Token invalid");
                    // Clearing the token makes later runs skip this account at the accessToken
                    // check until a new token is set.
                    currentAccount.accessToken = null;

                } else{
                    VLog.e(TAG, title + "- Query failed with status=" + response.getStatusCode());

                    List<TelvetixError> errors = response.getErrors();
                    for (int errorIndex=0; errorIndex<errors.size(); errorIndex++) {
                        TelvetixError error = errors.get(errorIndex);
                        VLog.e(TAG, error.getCode() + " - " + error.getMessage());
                    }
                }
                isSuccess = false;
            }
        }

        // Fetch chatroom and tracking updates
        boolean chatroomsChanged = false;
        boolean trackingChanged = false;
        // Chatroom and tracking updates are fetched only when the payload query succeeded.
        if (isSuccess) {
            VLog.e(TAG, title + "- " + payloadsForCurrentAccount.size() + " payload updates found");
            chatroomsChanged = currentAccount.getChatroomUpdates();
            if (chatroomsChanged) VLog.e(TAG, title + "- chatroom changes found");

            trackingChanged = currentAccount.refreshTrackingStateFromServer();
            if (trackingChanged) VLog.e(TAG, title + "- tracking level now " + currentAccount.locationTrackingLevel);
        }

        // Apply the changes in the main UI thread
        if (changesMade || chatroomsChanged || trackingChanged) {
            android.os.Handler uiHandler = new android.os.Handler(Looper.getMainLooper());
            // All changes to application state and notification lists are made on the main thread,
            // not on this worker.
            uiHandler.post(new Runnable() {
                @Override
                public void run() {

                    // Find the highest location tracking level being used by all accounts
                    int trackingLevel = Account.LOCATION_TRACKING_OFF;
                    for (int index=0; index<TelvetixApplication.INSTANCE.accounts.size(); index++) {
                        Account account = TelvetixApplication.INSTANCE.accounts.get(index);
                        trackingLevel = Math.max(trackingLevel, account.locationTrackingLevel);
                    }

                    // Then report the tracking level, in case it has changed.
                    TelvetixApplication.INSTANCE.onLocationTrackingChanged(trackingLevel);

                    // Add any Payloads
                    if (payloadsForCurrentAccount.size() > 0) {
                        VLog.e(TAG, title + "- Adding " + payloadsForCurrentAccount.size() + " Notifications");
                        TelvetixApplication.INSTANCE.addNotificationsToAccount(currentAccount, payloadsForCurrentAccount);
                        // Only the active account's unseen count is recomputed; other accounts
                        // just get their notifications added.
                        if (TelvetixApplication.INSTANCE.currentAccount == currentAccount) {
                            TelvetixApplication.INSTANCE.updateUnseenNotificationsCount();
                        }
                    }

                    // Handle any retractions
                    if (currentAccount.pendingRetractionIds.size() > 0) {
                        for (int index = 0; index < currentAccount.pendingRetractionIds.size(); index++) {
                            String eachRetraction = currentAccount.pendingRetractionIds.get(index);
                            VLog.e(TAG, title + "- Retracting " + eachRetraction);

                            TelvetixApplication.INSTANCE.retractNotificationsFromAccount(currentAccount, eachRetraction);
                        }

                        // Then clear it since all retractions have been handled
                        currentAccount.pendingRetractionIds = new ArrayList<String>();
                    }

                    TelvetixApplication.INSTANCE.saveAccounts();
                }
            });
        }

        VLog.e(TAG, title + "- Completed");
    }
}
