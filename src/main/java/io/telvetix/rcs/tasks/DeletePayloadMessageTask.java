/*
 * Asks the server to delete a set of payload messages through the
 * Notification.deletePayloadMessages call and reports the outcome to a listener. doRequest packs
 * the ids into the request parameters. prepareResult copies the status code and any errors or
 * exception from the handler into fields, and onPostExecute passes those fields to the listener.
 * The list that prepareResult returns is always empty.
 */
package io.telvetix.rcs.tasks;

import com.google.common.collect.Lists;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import io.telvetix.client.BaseResponseHandler;
import io.telvetix.client.Telvetix;
import io.telvetix.client.TelvetixError;
import io.telvetix.rcs.misc.VLog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Task for deleting payload messages by id through Notification.deletePayloadMessages
 */
public class DeletePayloadMessageTask extends TelvetixAsyncTask<Void, Void, List<Map<String, String>>> {
    private static final String TAG = "DeletePayloadMessageTask";
    private DeletePayloadMessageTaskListener listener;
    private int statusCode;
    private String errorMessage;
    private List<TelvetixError> errors;
    private Throwable exception;
    /**
     * Ids to delete; each becomes one string element of the single inner array sent as the call's
     * only parameter.
     */
    private List<String> arspmIds;


    public interface DeletePayloadMessageTaskListener {

        void onDeletePayloadMessageTaskCompleted(int deleteStatusCode, String errorMessage, List<TelvetixError> errors,
                                                 Throwable exception);
    }

    public DeletePayloadMessageTask(DeletePayloadMessageTaskListener listener, Telvetix sdk, List<String> arspmIds) {
        super(sdk);
        this.listener = listener;
        this.arspmIds = arspmIds;
    }

    protected void doRequest(Telvetix sdk, BaseResponseHandler handler) {
        // The parameters are an array holding one inner array, so ids "a" and "b" are sent as
        // [["a","b"]] rather than as two separate arguments.
        JsonArray params = new JsonArray();
        JsonArray payloadIds = new JsonArray();

        for (int i=0; i < arspmIds.size(); i++) {
            payloadIds.add(arspmIds.get(i));
        }

        params.add(payloadIds);


        try {
            VLog.e(TAG, "Execute Notification.deletePayloadMessages");
            sdk.execute("Notification.deletePayloadMessages", params, handler);

        } catch (IllegalStateException e) {
            handler.onFailure(e);
        }

    }

    // Store statusCode and error messages
    @Override
    protected List<Map<String, String>> prepareResult(BaseResponseHandler handler) {
        ArrayList<Map<String, String>> ret = Lists.newArrayList();

        statusCode = handler.getStatusCode();

        // On 200 the body is only logged, and errors, errorMessage and exception stay null. When
        // the status is not 200 and both are present, errors take precedence over the exception.
        if (statusCode == 200) {
            if (handler.getBody() != null) {
                JsonObject jObject = handler.getBodyAsJsonObject();
                VLog.e(TAG, "Return object = " + jObject.toString());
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
        // The listener is called whatever the outcome, so it must check the status code and the
        // error fields itself.
        listener.onDeletePayloadMessageTaskCompleted(statusCode, errorMessage, errors, exception);
    }
}
