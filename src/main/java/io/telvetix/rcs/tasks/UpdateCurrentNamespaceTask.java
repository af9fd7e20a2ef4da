/*
 * Sets a user's currentNamespace on their system.users record and tells the listener the new value
 * once the server answers with a body. The listener has only a success callback, so failures are
 * recorded in this task's fields and never reported.
 */
package io.telvetix.rcs.tasks;

import com.google.gson.JsonObject;

import io.telvetix.client.BaseResponseHandler;
import io.telvetix.client.Telvetix;
import io.telvetix.client.TelvetixError;
import io.telvetix.rcs.misc.VLog;

import java.util.List;

/**
 * Task for switching the user's currentNamespace
 */
public class UpdateCurrentNamespaceTask extends TelvetixAsyncTask<Void, Void, Boolean> {
    private static final String TAG = "UpdateCurrentNamespaceTask";
    private UpdateCurrentNamespaceListener listener;
    private int statusCode;
    private String errorMessage;
    private List<TelvetixError> errors;
    private Throwable exception;
    private final String username;
    private final String newCurrentNamespace;

    public UpdateCurrentNamespaceTask(Telvetix sdk, UpdateCurrentNamespaceListener listener, String username, String newCurrentNamespace) {
        super(sdk);
        this.listener = listener;
        this.username = username;
        this.newCurrentNamespace = newCurrentNamespace;
    }

    public interface UpdateCurrentNamespaceListener {
        void onCurrentNamespaceUpdated(String newCurrentNamespace);
    }

    protected void doRequest(Telvetix sdk, BaseResponseHandler handler) {
        VLog.e(TAG, "Switching username=" + this.username + " to currentNamespace=" + newCurrentNamespace);
        JsonObject jObject = new JsonObject();
        // The body carries both the username and the new namespace, and the same username is
        // passed as update's second argument.
        jObject.addProperty("username", this.username);
        jObject.addProperty("currentNamespace", this.newCurrentNamespace);

        sdk.update("system.users", this.username, jObject, handler);
    }

    // Store statusCode and error messages
    @Override
    protected Boolean prepareResult(BaseResponseHandler handler) {
        statusCode = handler.getStatusCode();

        Object bodyObj = handler.getBody();
        // Success depends only on a body being present, not on the status code.
        if (bodyObj != null) {
            JsonObject jsonObject = handler.getBodyAsJsonObject();
            // we don't need to do anything with the jsonObject here
            return true;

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
            // Passes back the namespace that was requested, not a value read from the response.
            this.listener.onCurrentNamespaceUpdated(this.newCurrentNamespace);
        }
    }
}
