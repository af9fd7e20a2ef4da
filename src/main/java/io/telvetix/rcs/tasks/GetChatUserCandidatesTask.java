/*
 * Fetches the users the signed-in user can chat with and builds a JSON object mapping each
 * username to its preferredUsername. Both the request and the body parsing depend on authType.
 * Internal auth lists the users of the current namespace; any other auth type selects username and
 * preferredUsername from system.users. prepareResult fills the usernameHash field and leaves out
 * the signed-in user. onPostExecute passes the map, with the status and error details, to the
 * listener. The returned list itself is always empty.
 */
package io.telvetix.rcs.tasks;

import com.google.common.collect.Lists;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import io.telvetix.client.BaseResponseHandler;
import io.telvetix.client.Telvetix;
import io.telvetix.client.TelvetixError;
import io.telvetix.rcs.BasicLoginActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Get the other users, mapped from username to preferredUsername
 */
public class GetChatUserCandidatesTask extends TelvetixAsyncTask<Void, Void, List<Map<String, String>>> {
    private static final String TAG = "GetChatUserCandidatesTask";
    private GetChatUserCandidatesTaskListener listener;
    private int statusCode;
    private String errorMessage;
    private List<TelvetixError> errors;
    private Throwable exception;
    /**
     * Compared against BasicLoginActivity.AT_INTERNAL in both doRequest and prepareResult, so the
     * request sent and the body shape expected always follow the same branch.
     */
    private String authType;
    private Telvetix sdk;
    private String currentNamespace;
    /**
     * Stays null unless a non-null body arrives, so the listener receives null when the request
     * yielded no body.
     */
    private JsonObject usernameHash;

    public interface GetChatUserCandidatesTaskListener {

        void onGetUsersCompleted(JsonObject usernameHash, int getUsersStatusCode, String errorMessage, List<TelvetixError> errors,
                                 Throwable exception);
    }

    public GetChatUserCandidatesTask(GetChatUserCandidatesTaskListener listener, Telvetix sdk, String currentNamespace, String authType) {
        super(sdk);
        this.sdk = sdk;
        this.listener = listener;
        this.currentNamespace = currentNamespace;
        this.authType = authType;

    }

    protected void doRequest(Telvetix sdk, BaseResponseHandler handler) {
        if (authType.equals(BasicLoginActivity.AT_INTERNAL)) {
            sdk.getNamespaceUsers(currentNamespace, handler);
        } else {
            ArrayList<String> fields = new ArrayList<>();
            fields.add("username");
            fields.add("preferredUsername");
            sdk.select("system.users", fields, null, null, handler);
        }
    }

    // Store statusCode and the username map
    @Override
    protected List<Map<String, String>> prepareResult(BaseResponseHandler handler) {
        ArrayList<Map<String, String>> ret = Lists.newArrayList();

        statusCode = handler.getStatusCode();

        // Errors and the exception are recorded only when there is no body. Any reply that carries
        // a body is parsed as users, whatever its status code.
        if (handler.getBody() != null) {
            Object bodyObj = handler.getBody();

            if (bodyObj != null) {
                usernameHash = new JsonObject();

                if (authType.equals(BasicLoginActivity.AT_INTERNAL)) {
                    // Internal Auth
                    JsonArray jArray = (JsonArray) bodyObj;
                    for (int i = 0; i < jArray.size(); i++) {
                        JsonObject jObject = jArray.get(i).getAsJsonObject();
                        if (jObject.has("username")) {
                            // get the username and preferredUsername from each object
                            String username = jObject.get("username").getAsString();
                            // The signed-in user's own entry is left out of the map by comparing
                            // against sdk.getUsername().
                            if (!username.equals(sdk.getUsername())) {
                                String preferredUsername = jObject.has("preferredUsername") ? jObject.get("preferredUsername").getAsString() : username;

                                usernameHash.addProperty(username, preferredUsername);
                            }
                        }
                    }
                } else {
                    // In this branch the body is a list of JSON objects, and an entry is kept only
                    // when it has both fields; unlike the internal branch there is no fallback to
                    // the username.
                    List<JsonObject> list = (List<JsonObject>) bodyObj;
                    if ((list != null) && (list.size() > 0)) {
                        for (int i = 0; i < list.size(); i++) {
                            JsonObject obj = list.get(i);
                            if (obj.has("username") && obj.has("preferredUsername")) {
                                // get the username and preferredUsername from each object
                                String username = obj.get("username").getAsString();
                                if (!username.equals(sdk.getUsername())) {
                                    String preferredUsername = obj.get("preferredUsername").getAsString();
                                    // addProperty replaces an existing key, so a duplicated
                                    // username keeps the last preferredUsername seen.
                                    usernameHash.addProperty(username, preferredUsername);
                                }
                            }
                        }
                    }
                }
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
        listener.onGetUsersCompleted(usernameHash, statusCode, errorMessage, errors, exception);
    }
}
