/*
 * Asks the server to revoke an access token and acts on no outcome: there is no listener, and
 * onPostExecute does nothing.
 */
package io.telvetix.rcs.tasks;

import io.telvetix.client.BaseResponseHandler;
import io.telvetix.client.Telvetix;
import io.telvetix.client.TelvetixError;
import io.telvetix.rcs.misc.VLog;

import java.util.List;

/**
 * Token Revoke Task
 */
public class RevokeTask extends TelvetixAsyncTask<Void, Void, Boolean> {
    private static final String TAG = "RevokeTask";
    private int statusCode;
    private String errorMessage;
    private List<TelvetixError> errors;
    private Throwable exception;
    /**
     * The token passed to sdk.revoke, fixed when the task is created.
     */
    private final String accessToken;

    public RevokeTask(Telvetix sdk, String accessToken) {
        super(sdk);
        this.accessToken = accessToken;
    }

    protected void doRequest(Telvetix sdk, BaseResponseHandler handler) {
        VLog.e(TAG, "revoking: server=" + sdk.getServer());
        sdk.revoke(accessToken, handler);
    }

    // Store statusCode
    @Override
    protected Boolean prepareResult(BaseResponseHandler handler) {
        statusCode = handler.getStatusCode();

        // Success here means 204 No Content, not 200. Status and errors are kept only in this
        // task's fields.
        if (statusCode == 204) {
            return true;

        } else if (handler.hasErrors()) {
            errors = handler.getErrors();
            errorMessage = errors.toString();

        } else if (handler.hasException()) {
            exception = handler.getException();
            errorMessage = exception.getMessage();
        }

        return false;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        // the result is not used
    }
}
