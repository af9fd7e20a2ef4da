/*
 * Looks up the given user's record in system.users and reads the current namespace, home namespace
 * and namespace list from it. prepareResult passes the first matching record to
 * UserLoginTask.extractInfo and stores the three values in fields. onPostExecute then calls
 * onGotNamespaces when prepareResult returned true, or onGetNamespacesFailure otherwise.
 */
package io.telvetix.rcs.tasks;

import com.google.gson.JsonObject;

import io.telvetix.client.BaseResponseHandler;
import io.telvetix.client.Telvetix;
import io.telvetix.client.TelvetixError;
import io.telvetix.rcs.misc.Account;
import io.telvetix.rcs.misc.VLog;

import java.util.ArrayList;
import java.util.List;

/**
 * Task for obtaining currentNamespace, homeNamespace, and namespace list
 */
public class GetNamespacesTask extends TelvetixAsyncTask<Void, Void, Boolean> {
    private static final String TAG = "GetNamespacesTask";
    private GetNamespacesTaskListener listener;
    private int statusCode;
    private String errorMessage;
    private List<TelvetixError> errors;
    private Throwable exception;
    private boolean done = false;
    private boolean result = false;
    private final String username;
    private String currentNamespaceOnServer;
    private String homeNamespace;
    private ArrayList<String> namespaces;


    public interface GetNamespacesTaskListener {
        void onGotNamespaces(String currentNamespace, String homeNamespace, ArrayList<String> namespaces);

        void onGetNamespacesFailure(int statusCode, String errorMessage, List<TelvetixError> errors, Throwable exception);
    }

    public GetNamespacesTask(GetNamespacesTaskListener listener, Telvetix sdk, String username) {
        super(sdk);
        this.listener = listener;
        this.username = username;
    }

    protected void doRequest(Telvetix sdk, BaseResponseHandler handler) {
        VLog.e(TAG, "Login: server=" + sdk.getServer() + " username=" + sdk.getUsername());
        JsonObject whereObj = new JsonObject();
        // The username is lowercased before matching, so "Amy" and "amy" look up the same record.
        whereObj.addProperty("username", username.toLowerCase());
        sdk.select("system.users", null, whereObj, null, handler);
    }

    // Store statusCode and namespace info
    @Override
    protected Boolean prepareResult(BaseResponseHandler handler) {
        statusCode = handler.getStatusCode();

        Object bodyObj = handler.getBody();
        if (bodyObj != null) {
            List<JsonObject> list = (List<JsonObject>) bodyObj;

            // Only the first record is used, even if several match. An empty list falls through to
            // return false without setting any error field, so the failure callback gets the
            // status code with null messages.
            if ((list != null) && (list.size() > 0)) {
                // just take the first element in the array
                JsonObject jsonObject = list.get(0);
                Account account = UserLoginTask.extractInfo(jsonObject);
                currentNamespaceOnServer = account.currentNamespace;
                homeNamespace = account.homeNamespace;
                // The cast needs extractInfo to have stored namespaces as an ArrayList; any other
                // List type would throw ClassCastException here.
                namespaces = (ArrayList<String>) account.namespaces;
                return true;
            }
        } else {
            // don't report an error when forbidden
            if (statusCode != 403) {
                if (handler.hasErrors()) {
                    errors = handler.getErrors();
                    errorMessage = errors.toString();

                } else if (handler.hasException()) {
                    exception = handler.getException();
                    errorMessage = exception.getMessage();
                }
            }
        }
        return false;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        if (success) {
            listener.onGotNamespaces(currentNamespaceOnServer, homeNamespace, namespaces);

        } else {
            listener.onGetNamespacesFailure(statusCode, errorMessage, errors, exception);
        }
    }
}
