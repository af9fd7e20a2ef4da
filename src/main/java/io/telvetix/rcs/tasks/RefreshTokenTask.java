/*
 * Exchanges an access token for a fresh one through the SDK's refresh call. On a 200 the new
 * access token is read back from the SDK, and its expiry is taken from the SDK's ID token;
 * onTokenRefreshed receives both. Every other outcome goes to onTokenRefreshFailed with the
 * recorded status and error details.
 */
package io.telvetix.rcs.tasks;

import com.auth0.android.jwt.JWT;

import io.telvetix.client.BaseResponseHandler;
import io.telvetix.client.Telvetix;
import io.telvetix.client.TelvetixError;
import io.telvetix.rcs.TelvetixApplication;
import io.telvetix.rcs.misc.VLog;

import java.util.Date;
import java.util.List;

/**
 * Token Refresh Task
 */
public class RefreshTokenTask extends TelvetixAsyncTask<Void, Void, Boolean> {
    private static final String TAG = "RefreshTokenTask";
    private RefreshTokenTaskListener listener;
    private int statusCode;
    private String errorMessage;
    private List<TelvetixError> errors;
    private Throwable exception;
    private final String accessToken;
    private Telvetix sdk;


    public interface RefreshTokenTaskListener {
        void onTokenRefreshed(String newAccessToken, long expiresAt);

        void onTokenRefreshFailed(int statusCode, String errorMessage, List<TelvetixError> errors, Throwable exception);

    }

    public RefreshTokenTask(Telvetix sdk, RefreshTokenTaskListener listener, String accessToken) {
        super(sdk);
        this.sdk = sdk;
        this.listener = listener;
        this.accessToken = accessToken;
    }

    protected void doRequest(Telvetix sdk, BaseResponseHandler handler) {
        VLog.e(TAG, "Refresh: server=" + sdk.getServer());
        sdk.refresh(accessToken, handler);
    }

    // Store statusCode
    @Override
    protected Boolean prepareResult(BaseResponseHandler handler) {
        statusCode = handler.getStatusCode();

        if (statusCode == 200) {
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
        if (success) {
            // The new tokens come from the sdk object, not from the response body, so they depend
            // on refresh having stored them there.
            String newAccessToken = sdk.getAccessToken();

            // Use JWT to get expiration time
            String idToken = sdk.getIdToken();
            JWT jwt = new JWT(idToken);
            Date expirationDate = jwt.getExpiresAt();
            // The expiry is the ID token's exp claim in epoch milliseconds, not the access
            // token's. When the claim is absent the listener receives 0.
            long expirationTime = (expirationDate != null) ? expirationDate.getTime() : 0;

            TelvetixApplication.INSTANCE.incrementDetail(4);

            listener.onTokenRefreshed(newAccessToken, expirationTime);

        } else {
            listener.onTokenRefreshFailed(statusCode, errorMessage, errors, exception);
        }
    }
}
