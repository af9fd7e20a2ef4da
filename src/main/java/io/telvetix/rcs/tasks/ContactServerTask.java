package io.telvetix.rcs.tasks;

import io.telvetix.client.BaseResponseHandler;
import io.telvetix.client.Telvetix;
import io.telvetix.client.TelvetixError;
import io.telvetix.rcs.misc.VLog;

import java.util.List;

/**
 * This task is responsible for verifying server reachability.  It tries a
 * simple authentication against the Telvetix server and reports the outcome
 * to the listener when it completes, or tells the listener when it has been
 * cancelled.
 */
public class ContactServerTask extends TelvetixAsyncTask<Void, Void, Boolean> {
    private static final String TAG = "ContactServerTask";

    private ContactServerTaskListener listener;

    /**
     * This is string which, if not null, contains a URL that the caller
     * should present to the user to enable authentication to the Telvetix
     * server
     */
    public String oauthUrl = null;

    private boolean done = false;
    private boolean result = false;
    private int statusCode;
    private String errorMessage;
    private List<TelvetixError> errors;
    private Throwable exception;

    public interface ContactServerTaskListener {
        /**
         * @param oauthUrl is a URL in string format that should be shown to
         * the user in a WebView to enable obtaining valid OAuth2 credentials.
         */
        public void onProbeComplete(int statusCode, String oauthUrl, String errorMessage, List<TelvetixError> errors, Throwable ex);

        /**
         * Called when the task is cancelled.
         */
        public void onProbeCancelled();
    }

    /**
     * This creates an instance of a server reachability check which calls the
     * passed in listener when the check completes.
     *
     * @param listener is the listener to call when the reachability check
     * completes.
     * @param telvetix is the telvetix instance to use.
     */
    public ContactServerTask(ContactServerTaskListener listener, Telvetix telvetix) {
        super(telvetix);
        this.listener = listener;
    }

    @Override
    protected void doRequest(Telvetix telvetix, BaseResponseHandler handler) {
        VLog.e(TAG, "Contacting server " + telvetix.getServer());
        // prepareResult uses only the status code, errors and, on 401, the www-authenticate header
        // from this call.
        telvetix.authenticate("XXX", "XXX", handler);
    }

    /**
     * Returns true only for 200. statusCode, errors and errorMessage are filled only on the
     * failure paths.
     */
    @Override
    protected Boolean prepareResult(BaseResponseHandler handler) {
        if (handler.getStatusCode() == 200) {
            return true;
        } else {
            if (handler.hasErrors()) {
                this.statusCode = handler.getStatusCode();
                this.errors = handler.getErrors();
                this.errorMessage = this.errors.toString();
                this.oauthUrl = null;
                if (statusCode == 401) {
                    // This is the case where we *can* contact the server but
                    // require an OAuth login to the backend
                    this.oauthUrl = handler.getResponse().getResponse().header("www-authenticate");
                }
            } else if (handler.hasException()) {
                this.statusCode = handler.getStatusCode();
                this.exception = handler.getException();
                this.errorMessage = this.exception.getMessage();
            }
        }
        return false;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        // listener must be non-null; it is called without a check.
        this.listener.onProbeComplete(this.statusCode, this.oauthUrl, this.errorMessage, this.errors, this.exception);
    }

    @Override
    protected void onCancelled() {
        this.listener.onProbeCancelled();
    }
}
