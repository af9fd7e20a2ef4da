/*
 * Stand-in for io.telvetix.client.BaseResponseHandler of the Telvetix client SDK, which is not in
 * the repository and which no registry serves. Receives the outcome of a handler-taking Telvetix
 * call; the stand-in SDK fills it on the calling thread and then calls completionHook (or
 * onFailure) exactly once before the call returns. TelvetixAsyncTask overrides both to learn of
 * completion.
 */
package io.telvetix.client;

import com.google.gson.JsonObject;

import java.util.Collections;
import java.util.List;

public class BaseResponseHandler {

    private volatile TelvetixResponse response;
    private volatile int statusCode;
    private volatile Throwable exception;

    public BaseResponseHandler() {
    }

    /** Called once when the request is complete. */
    public void completionHook(boolean success) {
    }

    /** The request could not be made; completes the handler. */
    public void onFailure(Throwable t) {
        this.exception = t;
        this.statusCode = -1;
        completionHook(false);
    }

    void onResponse(TelvetixResponse response) {
        this.response = response;
        this.statusCode = response.getStatusCode();
        completionHook(response.isSuccess());
    }

    public int getStatusCode() {
        return statusCode;
    }

    public boolean hasErrors() {
        return !getErrors().isEmpty();
    }

    public List<TelvetixError> getErrors() {
        TelvetixResponse r = response;
        return r != null ? r.getErrors() : Collections.<TelvetixError>emptyList();
    }

    public boolean hasException() {
        return getException() != null;
    }

    public Throwable getException() {
        TelvetixResponse r = response;
        return exception != null ? exception : (r != null ? r.getException() : null);
    }

    public TelvetixResponse getResponse() {
        return response;
    }

    /** Null unless the request succeeded. */
    public Object getBody() {
        TelvetixResponse r = response;
        return r != null ? r.getBody() : null;
    }

    public JsonObject getBodyAsJsonObject() {
        Object body = getBody();
        return body instanceof JsonObject ? (JsonObject) body : null;
    }

    public List getBodyAsList() {
        Object body = getBody();
        return body instanceof List ? (List) body : null;
    }
}
