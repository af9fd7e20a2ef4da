/*
 * Replaces the long-lived access token for this user and device with a new one. doRequest builds
 * the token name from the account's username and the device id. The lookup and delete of an
 * existing token with that name return their results directly. The insert of the new 30-day token
 * reports through the handler that prepareResult reads. prepareResult takes the new accessToken
 * from the response body, and onPostExecute hands it, with the account, to the listener.
 */
package io.telvetix.rcs.tasks;

import com.google.common.collect.Lists;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import io.telvetix.client.BaseResponseHandler;
import io.telvetix.client.Telvetix;
import io.telvetix.client.TelvetixError;
import io.telvetix.client.TelvetixResponse;
import io.telvetix.rcs.TelvetixApplication;
import io.telvetix.rcs.misc.Account;
import io.telvetix.rcs.misc.VLog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class UpgradeAccessTokenTask extends TelvetixAsyncTask<Void, Void, List<Map<String, String>>> {
    private static final String TAG = "UpgradeAccessTokenTask";
    // set LLAT timeout to be 30 days
    private static final int LLAT_TIMEOUT_SECS = (30 * 24 * 60 * 60) ;
    private UpgradeAccessTokenTaskListener listener;
    private int statusCode;
    private String errorMessage;
    private List<TelvetixError> errors;
    private Throwable exception;
    private String newAccessToken;
    private JsonArray profiles;
    /**
     * Supplies the username for the token name and is passed back unchanged to the listener.
     */
    private Account account;

    public interface UpgradeAccessTokenTaskListener {
        void onAccessTokenUpdated(Account account, String accessToken, int statusCode, String errorMessage,
                                  List<TelvetixError> errors, Throwable exception);

    }

    public UpgradeAccessTokenTask(UpgradeAccessTokenTaskListener listener, Telvetix sdk, Account account, JsonArray profiles) {
        super(sdk);
        this.listener = listener;
        this.newAccessToken = null;
        this.account = account;
        this.profiles = profiles;
    }

    protected void doRequest(Telvetix sdk, BaseResponseHandler handler) {
        // create a new token for this (username, deviceId) combination
        String newTokenName = account.username + "_" + TelvetixApplication.deviceId;
        VLog.e(TAG, "Establish long-lived access token " + newTokenName);

        // see if it already exists
        JsonObject whereObj = new JsonObject();
        whereObj.addProperty("name", newTokenName);

        TelvetixResponse telvetixResponse = sdk.select("system.tokens", null, whereObj, null);
        if (telvetixResponse.isSuccess()) {
            List<JsonObject> list = (List<JsonObject>) telvetixResponse.getBody();

            // The existing token is deleted only when exactly one token has that name. Zero or
            // several matches skip the delete, and the insert still goes ahead.
            if ((list != null) && (list.size() == 1)) {
                // just take the first element in the array
                JsonObject jsonObject = list.get(0);
                // The existing token is removed by its accessToken value, which is passed to
                // deleteOne as the key.
                String tokenToDelete = jsonObject.get("accessToken").getAsString();

                // it exists, delete it first
                sdk.deleteOne("system.tokens", tokenToDelete);
            }
        }

        JsonObject jObject = new JsonObject();
        jObject.addProperty("name", newTokenName);
        jObject.addProperty("tokenTimeout", LLAT_TIMEOUT_SECS);

        sdk.insert("system.tokens", jObject, handler);
    }

    // Store statusCode, the new token and error messages
    @Override
    protected List<Map<String, String>> prepareResult(BaseResponseHandler handler) {
        ArrayList<Map<String, String>> ret = Lists.newArrayList();
        statusCode = handler.getStatusCode();

        if (handler.getBody() != null) {
            JsonObject jObject = handler.getBodyAsJsonObject();

            if (jObject != null) {
                // We have a new long-lived access token
                newAccessToken = jObject.get("accessToken").getAsString();
                VLog.e(TAG, "New long-lived access token received");
            }
        } else if (handler.hasErrors()) {
            errors = handler.getErrors();
            errorMessage = errors.toString();

        } else if (handler.hasException()) {
            exception = handler.getException();
            errorMessage = exception.getMessage();
        }

        return ret;
    }

    @Override
    protected void onPostExecute(List<Map<String, String>> result) {
        // only report when a new token was created
        if (newAccessToken != null) {
            listener.onAccessTokenUpdated(account, newAccessToken, statusCode, errorMessage, errors, exception);
        }
    }

}
