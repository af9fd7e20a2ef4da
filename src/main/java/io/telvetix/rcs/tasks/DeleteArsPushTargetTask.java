/*
 * Deletes ArsPushTarget records selected by a username, app id and device id through the Telvetix
 * client's delete call. doRequest builds the where clause from the constructor arguments and hands
 * the handler to the client. prepareResult then records the status and any errors or exception
 * from that handler, and onPostExecute only logs, so no caller learns the outcome.
 */
package io.telvetix.rcs.tasks;

import com.google.common.collect.Lists;
import com.google.gson.JsonObject;

import io.telvetix.client.BaseResponseHandler;
import io.telvetix.client.Telvetix;
import io.telvetix.client.TelvetixError;
import io.telvetix.rcs.misc.VLog;

import java.util.List;
import java.util.Map;

public class DeleteArsPushTargetTask extends TelvetixAsyncTask<Void, Void, List<Map<String, String>>> {
    private static final String TAG = "DeleteArsPushTargetTask";

    private String username;
    private String appId;
    private String deviceId;

    // Result of the request.
    private int statusCode;
    private String errorMessage;
    private List<TelvetixError> errors;
    private Throwable exception;

    public DeleteArsPushTargetTask(Telvetix telvetix, String username, String appId, String deviceId) {
        super(telvetix);
        this.username = username;
        this.appId = appId;
        this.deviceId = deviceId;
    }

    @Override
    protected void doRequest(Telvetix telvetix, BaseResponseHandler handler) {
        JsonObject whereClause = new JsonObject();
        whereClause.addProperty("username", this.username);
        whereClause.addProperty("appId", this.appId);
        // All three values go into the one where clause passed to delete.
        whereClause.addProperty("deviceId", this.deviceId);

        telvetix.delete("ArsPushTarget", whereClause, handler);
    }

    @Override
    protected List<Map<String, String>> prepareResult(BaseResponseHandler handler) {
        List<Map<String, String>> payload = Lists.newArrayList();

        this.statusCode = handler.getStatusCode();

        // A present body is parsed, but the value is thrown away and the errors are not read;
        // errors or the exception are recorded only when there is no body.
        if (handler.getBody() != null) {
            handler.getBodyAsJsonObject();
        } else if (handler.hasErrors()) {
            this.errors = handler.getErrors();
            this.errorMessage = this.errors.toString();
        } else if (handler.hasException()) {
            this.exception = handler.getException();
            this.errorMessage = this.exception.getMessage();
        }

        // Always empty; the status and error fields are the only record of the outcome.
        return payload;
    }

    @Override
    protected void onPostExecute(List<Map<String, String>> results) {
        VLog.e(TAG, "Done");
    }
}
