/*
 * Publishes a JSON payload to a named topic and can report the status back to a listener. The
 * constructor may first stamp the payload with a lastActive time, and doRequest sends it under the
 * topics system resource. prepareResult keeps error details only for non-2xx codes, and
 * onPostExecute calls the listener unless ignoreResponse is set.
 */
package io.telvetix.rcs.tasks;

import com.google.common.collect.Lists;
import com.google.gson.JsonObject;

import io.telvetix.client.BaseResponseHandler;
import io.telvetix.client.Telvetix;
import io.telvetix.client.TelvetixError;
import io.telvetix.rcs.TelvetixApplication;
import io.telvetix.rcs.misc.VLog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;
import org.joda.time.format.ISODateTimeFormat;

public class PublishTopicTask extends TelvetixAsyncTask<Void, Void, List<Map<String, String>>> {
    private static final String TAG = "PublishTopicTask";
    private PublishTopicTaskListener listener;
    private int statusCode;
    private String errorMessage;
    private List<TelvetixError> errors;
    private Throwable exception;
    private String topic;
    private JsonObject payloadObject;
    /**
     * When true the listener is never called, so the listener is only needed when this is false.
     */
    private boolean ignoreResponse;

    public interface PublishTopicTaskListener {

        void onPublishTopicCompleted(int publishStatusCode, String errorMessage, List<TelvetixError> errors,
                                  Throwable exception);
    }

    public PublishTopicTask(PublishTopicTaskListener listener, Telvetix sdk, String topic, JsonObject payloadObject, boolean ignoreResponse, boolean includeLastActive) {
        super(sdk);
        this.listener = listener;
        this.payloadObject = payloadObject;
        this.topic = topic;
        this.ignoreResponse = ignoreResponse;

        // The app-wide last-active time is reset to now only while the app is in the foreground.
        // In the background the previously stored time is sent, so a payload published long after
        // the user left carries that older time.
        if (includeLastActive) {
            if (TelvetixApplication.INSTANCE.inForeground) {
                TelvetixApplication.INSTANCE.lastTimeUserKnownToBeActive = System.currentTimeMillis();
            }

            // Formatted with Joda's ISO dateTime pattern: the date, the time with milliseconds,
            // and the zone offset.
            String lastActive = new DateTime(TelvetixApplication.INSTANCE.lastTimeUserKnownToBeActive).toString(ISODateTimeFormat.dateTime());

            VLog.e(TAG, "Adding lastActive= " + lastActive);
            // The property is added to the JsonObject the caller passed in, so the caller's object
            // carries lastActive afterwards.
            payloadObject.addProperty("lastActive", lastActive);
        }

    }

    protected void doRequest(Telvetix sdk, BaseResponseHandler handler) {
        try {
            VLog.e(TAG, "Publish to topic " + topic + " payload=" + payloadObject.toString());
            sdk.publish(Telvetix.SystemResources.TOPICS.value(), topic, payloadObject, handler);

        } catch (IllegalStateException e) {
            handler.onFailure(e);
        }

    }

    // Store statusCode and error messages
    @Override
    protected List<Map<String, String>> prepareResult(BaseResponseHandler handler) {
        ArrayList<Map<String, String>> ret = Lists.newArrayList();

        statusCode = handler.getStatusCode();

        // any 2xx code counts as success
        if ((statusCode < 200) || (statusCode > 299)) {
            if (handler.hasErrors()) {
                errors = handler.getErrors();
                errorMessage = errors.toString();

            } else if (handler.hasException()) {
                exception = handler.getException();
                errorMessage = exception.getMessage();
            }
        }

        return ret;
    }

    @Override
    protected void onPostExecute(List<Map<String, String>> result) {
        // don't bother reporting the response if we don't care
        if (!ignoreResponse) {
            listener.onPublishTopicCompleted(statusCode, errorMessage, errors, exception);
        }
    }
}
