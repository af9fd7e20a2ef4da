/*
 * Stand-in for io.telvetix.client.TelvetixResponse of the Telvetix client SDK, which is not in
 * the repository and which no registry serves. The outcome of one HTTP call: status, parsed body
 * (only for 2xx), errors (only for non-2xx, never null) or the exception of a transport failure,
 * and the okhttp Response whose headers stay readable after its body was read.
 */
package io.telvetix.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import okhttp3.Response;

public class TelvetixResponse {

    private final Response response;
    private final int statusCode;
    private Object body;
    private List<TelvetixError> errors = Collections.emptyList();
    private Throwable exception;

    /**
     * @param asList true when a JSON array body is handed out as a List of JsonObject (select
     *               and batch); otherwise the body is the parsed JsonElement
     */
    TelvetixResponse(Response response, String text, boolean asList) {
        this.response = response;
        this.statusCode = response.code();
        JsonElement parsed = null;
        try {
            if (text != null && text.trim().length() > 0) {
                parsed = new JsonParser().parse(text);
            }
        } catch (JsonParseException e) {
            if (isSuccessCode()) {
                exception = e;
            }
        }
        if (isSuccessCode()) {
            if (exception == null && parsed != null) {
                body = asList && parsed.isJsonArray() ? toList(parsed.getAsJsonArray()) : parsed;
            }
        } else {
            errors = toErrors(parsed, text);
        }
    }

    /** A transport failure: no HTTP status. */
    TelvetixResponse(Throwable exception) {
        this.response = null;
        this.statusCode = -1;
        this.exception = exception;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public boolean isSuccess() {
        return isSuccessCode() && exception == null;
    }

    public Object getBody() {
        return body;
    }

    public List<TelvetixError> getErrors() {
        return errors;
    }

    public Throwable getException() {
        return exception;
    }

    public Response getResponse() {
        return response;
    }

    private boolean isSuccessCode() {
        return statusCode >= 200 && statusCode <= 299;
    }

    private static List<JsonObject> toList(JsonArray array) {
        List<JsonObject> list = new ArrayList<JsonObject>();
        for (int i = 0; i < array.size(); i++) {
            list.add(array.get(i).getAsJsonObject());
        }
        return list;
    }

    /** Reads [{code, message}, ...]; anything else becomes one error, so a failure always has one. */
    private List<TelvetixError> toErrors(JsonElement parsed, String text) {
        List<TelvetixError> list = new ArrayList<TelvetixError>();
        if (parsed != null && parsed.isJsonArray()) {
            JsonArray array = parsed.getAsJsonArray();
            for (int i = 0; i < array.size(); i++) {
                if (array.get(i).isJsonObject()) {
                    JsonObject e = array.get(i).getAsJsonObject();
                    list.add(new TelvetixError(string(e, "code"), string(e, "message")));
                }
            }
        }
        if (list.isEmpty()) {
            String message = text != null && text.length() > 0 ? text : response.message();
            list.add(new TelvetixError("io.telvetix.client.http", message));
        }
        return list;
    }

    private static String string(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e != null && e.isJsonPrimitive() ? e.getAsString() : null;
    }
}
