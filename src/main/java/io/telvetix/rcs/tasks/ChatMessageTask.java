/*
 * Sends one chat operation to the Telvetix backend as a remote call and, after a plain-text send
 * is accepted, also relays the message to a chatbot over the Direct Line HTTP API. doRequest picks
 * the remote method and argument array from the OpType and records statusCode and errors in
 * fields. prepareResult fills errorMessage, errors or exception from the handler when the status
 * is not 200, and onPostExecute passes them to the callback. The relay runs sendBotMessage, which
 * looks up a secret and caches it in a static field shared by all instances, then
 * startBotConversation. Only a created conversation leads to sendBotActivity, which in turn calls
 * endBotConversation. produceErrorMsg and reportError turn a recorded outcome into a user-facing
 * message or dialog.
 */
package io.telvetix.rcs.tasks;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.google.common.collect.Lists;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import io.telvetix.client.BaseResponseHandler;
import io.telvetix.client.Telvetix;
import io.telvetix.client.TelvetixError;
import io.telvetix.client.TelvetixResponse;
import io.telvetix.rcs.R;
import io.telvetix.rcs.TelvetixApplication;
import io.telvetix.rcs.misc.VLog;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

/**
 * This task is responsible for sending a chat message from the user to the
 * Telvetix backend.
 */
public class ChatMessageTask extends TelvetixAsyncTask<Void, Void, List<Map<String, String>>> {
    private static final String TAG = "ChatMessageTask";

    /**
     * Read and connect timeout in milliseconds, applied to each of the three bot HTTP requests;
     * being static, it is shared by every instance.
     */
    private static int timeoutInMS = 15000;
    /**
     * Default conversations endpoint; each bot request lets the system property
     * telvetix.directLineUrl override it, and activity URLs are built by appending
     * /{conversationId}/activities.
     */
    private static String directLineUrl = "https://directline.botframework.com/v3/directline/conversations";
    /**
     * Bot secret shared by all instances; only sendBotMessage sets it, so while it is null every
     * accepted SEND repeats the system.sources lookup, and once set it lasts as long as the class
     * is loaded.
     */
    private static String directLineSecret = null;

    /**
     * Told of the outcome in onPostExecute; when null, nothing is reported.
     */
    private ChatMessageTaskCompleted cb;
    /**
     * Decides which of the fields below doRequest reads and which remote method it calls.
     */
    private OpType op;
    private String chatId;
    /**
     * Text or media payload for the send operations; SEND also relays it to the bot.
     */
    private String message;
    /**
     * Used as both the id and the name of the sender in the bot activities; only the String
     * constructor for non-send ops and the seven-argument constructor set it.
     */
    private String username;
    /**
     * 200 on success, the backend status otherwise, and -1 when doRequest throws.
     */
    private int statusCode;
    private String errorMessage;
    private List<TelvetixError> errors;
    private Throwable exception;
    /**
     * Chatroom title for ADDCHATROOM, and the channelData name in the bot activity.
     */
    private String topic;
    private String situationId;
    /**
     * Initial members for ADDCHATROOM; it must be non-null because doRequest calls size() on it.
     */
    private List<String> users;
    /**
     * Both UPDATEUSERS lists must be non-null; each non-empty list triggers its own remote call.
     */
    private List<String> usersToAdd;
    private List<String> usersToRemove;
    /**
     * Appended as the fourth argument for the three media send operations.
     */
    private JsonObject metadata;

    /**
     * The four send kinds all call Chat.sendMessage with the type tag text, vimage, vvideo or
     * vaudio; the others call Chat.createChatroom, Chat.deleteChatroom, or Chat.addUser and
     * Chat.removeUser.
     */
    public enum OpType {
        SEND,
        SENDVIMAGE,
        SENDVVIDEO,
        SENDVAUDIO,
        ADDCHATROOM,
        DELETECHATROOM,
        UPDATEUSERS
    };

    /**
     * Receives the task itself with the fields recorded by doRequest and prepareResult.
     */
    public interface ChatMessageTaskCompleted {
        public void onCompletion(ChatMessageTask task, OpType op, int statusCode, String errorMessage, List<TelvetixError> errors, Throwable exception);
    }

    /**
     * Enough for DELETECHATROOM, which reads only chatId.
     */
    public ChatMessageTask(ChatMessageTaskCompleted cb, Telvetix telvetix, OpType op, String chatId) {
        super(telvetix);
        this.cb = cb;
        this.op = op;
        this.chatId = chatId;
    }

    /**
     * If op is one of the send operations (SEND, SENDVIMAGE, SENDVVIDEO,
     * SENDVAUDIO), then string is the message text.  Otherwise string is
     * the username.
     */
    public ChatMessageTask(ChatMessageTaskCompleted cb, Telvetix telvetix, OpType op, String chatId, String string) {
        super(telvetix);
        this.cb = cb;
        this.op = op;
        this.chatId = chatId;
        if (this.op == ChatMessageTask.OpType.SEND ||
            this.op == ChatMessageTask.OpType.SENDVIMAGE ||
            this.op == ChatMessageTask.OpType.SENDVVIDEO ||
            this.op == ChatMessageTask.OpType.SENDVAUDIO) {
            this.message = string;
        } else {
            this.username = string;
        }
    }

    /**
     * For UPDATEUSERS; pass an empty list rather than null for a side with no changes.
     */
    public ChatMessageTask(ChatMessageTaskCompleted cb, Telvetix telvetix, OpType op, String chatId, List<String> usersToAdd, List<String> usersToRemove) {
        super(telvetix);
        this.cb = cb;
        this.op = op;
        this.chatId = chatId;
        this.usersToAdd = usersToAdd;
        this.usersToRemove = usersToRemove;
    }

    /**
     * Sets message, username and topic together, so a SEND built here gives the bot relay a sender
     * and a channel name.
     */
    public ChatMessageTask(ChatMessageTaskCompleted cb, Telvetix telvetix, OpType op, String chatId, String message, String username, String topic) {
        super(telvetix);
        this.cb = cb;
        this.op = op;
        this.chatId = chatId;
        this.message = message;
        this.username = username;
        this.topic = topic;
    }

    /**
     * For the media sends, whose metadata object goes out as the fourth argument.
     */
    public ChatMessageTask(ChatMessageTaskCompleted cb, Telvetix telvetix, OpType op, String chatId, String message, JsonObject metadata) {
        super(telvetix);
        this.cb = cb;
        this.op = op;
        this.chatId = chatId;
        this.message = message;
        this.metadata = metadata;
    }

    /**
     * For ADDCHATROOM; chatId stays null because the backend is given the situationId instead.
     */
    public ChatMessageTask(ChatMessageTaskCompleted cb, Telvetix telvetix, OpType op, String situationId, String topic, List<String> users) {
        super(telvetix);
        this.cb = cb;
        this.op = op;
        this.situationId = situationId;
        this.topic = topic;
        this.users = users;
    }

    /**
     * Records the outcome in statusCode and errors for prepareResult and onPostExecute. Any
     * exception sets statusCode to -1 and goes to handler.onFailure, except one from the bot
     * relay, which is only logged.
     */
    @Override
    protected void doRequest(Telvetix telvetix, BaseResponseHandler handler) {
        try {
            // Positional arguments in the order the remote method expects: chatId, type tag,
            // payload and then metadata for the send operations.
            JsonArray params = new JsonArray();
            TelvetixResponse resp = null;
            switch (op) {
                case SEND:
                    VLog.e(TAG, "Chat.sendMessage: " + this.message);
                    params.add(this.chatId);
                    // The type tag tells the backend how to read the third argument.
                    params.add("text");
                    params.add(this.message);
                    resp = telvetix.execute("Chat.sendMessage", params);
                    break;
                case SENDVIMAGE:
                    VLog.e(TAG, "Chat.sendMessage: " + this.message);
                    params.add(this.chatId);
                    params.add("vimage");
                    params.add(this.message);
                    params.add(this.metadata);
                    resp = telvetix.execute("Chat.sendMessage", params);
                    break;
                case SENDVAUDIO:
                    VLog.e(TAG, "Chat.sendMessage: " + this.message);
                    params.add(this.chatId);
                    params.add("vaudio");
                    params.add(this.message);
                    params.add(this.metadata);
                    resp = telvetix.execute("Chat.sendMessage", params);
                    break;
                case SENDVVIDEO:
                    VLog.e(TAG, "Chat.sendMessage: " + this.message);
                    params.add(this.chatId);
                    params.add("vvideo");
                    params.add(this.message);
                    params.add(this.metadata);
                    resp = telvetix.execute("Chat.sendMessage", params);
                    break;
                case ADDCHATROOM:
                    // Copies the member list into a JsonArray, which goes out as the third
                    // argument after situationId and topic.
                    JsonArray usersInChat = new JsonArray();
                    for (int x = 0; x < this.users.size(); x++) {
                        usersInChat.add(this.users.get(x));
                    }
                    VLog.e(TAG, "Chat.createChatroom: " + this.topic + " " + usersInChat.toString());
                    params.add(this.situationId);
                    params.add(this.topic);
                    params.add(usersInChat);
                    resp = telvetix.execute("Chat.createChatroom", params);
                    break;
                case DELETECHATROOM:
                    VLog.e(TAG, "Chat.deleteChatroom: " + this.chatId);
                    params.add(this.chatId);
                    resp = telvetix.execute("Chat.deleteChatroom", params);
                    break;
                case UPDATEUSERS:
                    // Adding and removing are separate calls; when both lists are non-empty, resp
                    // is overwritten by the removal, so only the removal's status decides success.
                    if (this.usersToAdd.size() > 0) {
                        VLog.e(TAG, "Chat.addUser: " + this.usersToAdd.toString());
                        JsonArray usersToAddJson = new JsonArray();
                        for (int x = 0; x < this.usersToAdd.size(); x++) {
                            usersToAddJson.add(this.usersToAdd.get(x));
                        }
                        params.add(this.chatId);
                        params.add(usersToAddJson);
                        resp = telvetix.execute("Chat.addUser", params);
                    }
                    if (this.usersToRemove.size() > 0) {
                        VLog.e(TAG, "Chat.removeUser: " + this.usersToRemove.toString());
                        JsonArray usersToRemoveJson = new JsonArray();
                        for (int x = 0; x < this.usersToRemove.size(); x++) {
                            usersToRemoveJson.add(this.usersToRemove.get(x));
                        }
                        // A fresh array is needed because params may already hold the add call's
                        // arguments.
                        params = new JsonArray();
                        params.add(this.chatId);
                        params.add(usersToRemoveJson);
                        resp = telvetix.execute("Chat.removeUser", params);
                    }
                    break;
                default:
                    break;
            }
            this.statusCode = resp.getStatusCode();
            VLog.e(TAG, "Status=" + this.statusCode);
            // Only 200 counts as success; any other status copies the response errors into the
            // fields read by prepareResult.
            if (this.statusCode == 200) {
                handler.completionHook(true);
                // Only plain text is relayed to the bot; media sends skip it.
                if (op == OpType.SEND) {
                    // The relay runs only after the backend has accepted the message. A
                    // RuntimeException from it is logged without touching statusCode, so a bot
                    // failure never turns a successful send into an error.
                    try {
                        sendBotMessage(telvetix, chatId, message);
                    } catch (RuntimeException ex) {
                        VLog.e(TAG, "sendBotMessage: " + ex);
                    }
                }
            } else {
                this.errors = resp.getErrors();
                // errorMessage is the string form of the error list, for example what
                // produceErrorMsg formats into chattask_err.
                this.errorMessage = this.errors.toString();
                handler.completionHook(false);
            }
        } catch(Exception ex) {
            // -1 marks a local failure; because it is not 200, prepareResult then reads errors or
            // the exception from the handler.
            this.statusCode = -1;
            handler.onFailure(ex);
        }
    }

    /**
     * Finds the secret on the first relay. It queries system.sources for records of type CHATBOT
     * and takes the first whose config object holds a non-empty primitive directLineSecret, caches
     * it and starts the conversation. If the query fails or no record qualifies, the message is
     * not relayed and nothing is reported.
     */
    private void sendBotMessage(Telvetix telvetix, String chatId, String message) {
        if (ChatMessageTask.directLineSecret == null) {
            JsonObject query = new JsonObject();
            query.addProperty("type", "CHATBOT");
            TelvetixResponse resp = telvetix.select("system.sources", null, query, null);
            if (resp.isSuccess()) {
                // Each body element is cast to JsonObject; any other element type throws
                // ClassCastException, which doRequest catches as a RuntimeException and logs.
                List body = (List) resp.getBody();
                if (body != null && body.size() > 0) {
                    for (int k = 0; k < body.size(); ++k) {
                        JsonObject src = (JsonObject) body.get(k);
                        if (src.has("config")) {
                            JsonElement el = src.get("config");
                            if (el.isJsonObject()) {
                                JsonObject cfg = el.getAsJsonObject();
                                if (cfg.has("directLineSecret")) {
                                    el = cfg.get("directLineSecret");
                                    // A JSON null is not a primitive, so it is skipped here;
                                    // numbers and booleans pass and getAsString turns them into
                                    // text.
                                    if (el.isJsonPrimitive()) {
                                        String secret = el.getAsString();
                                        if (secret != null && secret.length() > 0) {
                                            ChatMessageTask.directLineSecret = secret;
                                            startBotConversation(chatId, message);
                                            return;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } else {
            startBotConversation(chatId, message);
        }
    }

    /**
     * POSTs with no body to the conversations endpoint, using the cached secret as a bearer token.
     * A 201 reply holding a primitive conversationId leads to sendBotActivity; any other status is
     * logged with its response body.
     */
    private void startBotConversation(String chatId, String message) {
        try {
            URL botUrl = new URL(System.getProperty("telvetix.directLineUrl", ChatMessageTask.directLineUrl));
            HttpURLConnection conn = (HttpURLConnection) botUrl.openConnection();
            // A fresh TLS context with the default key and trust managers and a new SecureRandom.
            // The cast below requires an https URL; with an http override it throws
            // ClassCastException, which only doRequest's RuntimeException handler catches.
            SSLContext sc = SSLContext.getInstance("TLS");
            sc.init(null, null, new SecureRandom());
            HttpsURLConnection sconn = (HttpsURLConnection) conn;
            sconn.setSSLSocketFactory(sc.getSocketFactory());
            conn.setRequestProperty("Authorization", "Bearer " + ChatMessageTask.directLineSecret);
            conn.setReadTimeout(timeoutInMS);
            conn.setConnectTimeout(timeoutInMS);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            // getInputStream throws for error statuses, so the error stream is used to read the
            // failure body instead.
            InputStream iReader;
            try {
                iReader = conn.getInputStream();
            } catch(IOException ex) {
                iReader = conn.getErrorStream();
            }
            int statusCode = conn.getResponseCode();
            if (statusCode == HttpURLConnection.HTTP_CREATED) {
                JsonParser parser = new JsonParser();
                InputStreamReader reader = new InputStreamReader(iReader);
                JsonElement respObject = parser.parse(reader);
                reader.close();
                // A 201 whose body is not an object, or has no conversationId, ends the relay
                // without any log.
                if (respObject != null && respObject.isJsonObject()) {
                    JsonObject resp = respObject.getAsJsonObject();
                    if (resp.has("conversationId")) {
                        respObject = resp.get("conversationId");
                        if (respObject.isJsonPrimitive()) {
                            String conversationId = respObject.getAsString();
                            sendBotActivity(conversationId, chatId, message);
                        }
                    }
                }
            } else {
                String httpResponse;
                // The \A delimiter makes the whole stream one token; an empty stream falls through
                // to the empty string.
                Scanner s = new Scanner(iReader, "UTF-8").useDelimiter("\\A");
                if (s.hasNext()) {
                    httpResponse = s.next();
                } else {
                    httpResponse = "";
                }
                s.close();
                VLog.e(TAG, "startBotConversation: status=" + statusCode + " error=" + httpResponse);
            }
            conn.disconnect();
        } catch(MalformedURLException ex) {
            VLog.e(TAG, "startBotConversation: " + ex.getMessage());
        } catch(IOException ex) {
            VLog.e(TAG, "startBotConversation: " + ex.getMessage());
        } catch(NoSuchAlgorithmException ex) {
            VLog.e(TAG, "startBotConversation: " + ex.getMessage());
        } catch(KeyManagementException ex) {
            VLog.e(TAG, "startBotConversation: " + ex.getMessage());
        }
    }

    /**
     * Builds a message activity whose sender is username and whose channelData carries chatId and
     * topic, posts it to the conversation's activities, and then ends the conversation.
     */
    private void sendBotActivity(String conversationId, String chatId, String message) {
        JsonObject activity = new JsonObject();
        activity.addProperty("type", "message");
        activity.addProperty("text", message);
        JsonObject from = new JsonObject();
        from.addProperty("id", this.username);
        from.addProperty("name", this.username);
        activity.add("from", from);
        JsonObject channelData = new JsonObject();
        channelData.addProperty("id", chatId);
        channelData.addProperty("name", this.topic);
        activity.add("channelData", channelData);
        // For conversationId abc this gives the base endpoint followed by /abc/activities.
        String botUrlString = System.getProperty("telvetix.directLineUrl", ChatMessageTask.directLineUrl) + "/" + conversationId + "/activities";
        try {
            URL botUrl = new URL(botUrlString);
            HttpURLConnection conn = (HttpURLConnection) botUrl.openConnection();
            SSLContext sc = SSLContext.getInstance("TLS");
            sc.init(null, null, new SecureRandom());
            HttpsURLConnection sconn = (HttpsURLConnection) conn;
            sconn.setSSLSocketFactory(sc.getSocketFactory());
            conn.setRequestProperty("Authorization", "Bearer " + ChatMessageTask.directLineSecret);
            conn.setRequestProperty("Content-type", "application/json");
            conn.setReadTimeout(timeoutInMS);
            conn.setConnectTimeout(timeoutInMS);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            String body = activity.toString();
            // The length is set from the body's byte count before the output stream is opened, so
            // the request goes out with a fixed Content-Length.
            conn.setFixedLengthStreamingMode(body.getBytes().length);
            OutputStream os = conn.getOutputStream();
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
            writer.write(body);
            writer.flush();
            writer.close();
            os.close();
            InputStream iReader;
            try {
                iReader = conn.getInputStream();
            } catch(IOException ex) {
                iReader = conn.getErrorStream();
            }
            int statusCode = conn.getResponseCode();
            // Only a 200 reply is parsed and logged; any other status is logged with its raw body.
            if (statusCode == HttpURLConnection.HTTP_OK) {
                JsonParser parser = new JsonParser();
                InputStreamReader reader = new InputStreamReader(iReader);
                JsonElement rawResponse = parser.parse(reader);
                reader.close();
                if (rawResponse.isJsonObject()) {
                    JsonObject respObject = rawResponse.getAsJsonObject();
                    VLog.e(TAG, "sendBotActivity: response = " + respObject.toString());
                }
            } else {
                String httpResponse;
                Scanner s = new Scanner(iReader, "UTF-8").useDelimiter("\\A");
                if (s.hasNext()) {
                    httpResponse = s.next();
                } else {
                    httpResponse = "";
                }
                s.close();
                VLog.e(TAG, "sendBotActivity: status=" + statusCode + " error=" + httpResponse);
            }
            conn.disconnect();
            // Runs after every completed post whatever its status; only an exception thrown
            // earlier in the try block skips it.
            endBotConversation(conversationId);
        } catch(MalformedURLException ex) {
            VLog.e(TAG, "sendBotActivity: " + ex.getMessage());
        } catch(NoSuchAlgorithmException ex) {
            VLog.e(TAG, "sendBotActivity: " + ex.getMessage());
        } catch(IOException ex) {
            VLog.e(TAG, "sendBotActivity: " + ex.getMessage());
        } catch(KeyManagementException ex) {
            VLog.e(TAG, "sendBotActivity: " + ex.getMessage());
        }
    }

    /**
     * Posts an endOfConversation activity from the same sender to close the conversation opened by
     * startBotConversation; the reply is only logged.
     */
    private void endBotConversation(String conversationId) {
        JsonObject activity = new JsonObject();
        activity.addProperty("type", "endOfConversation");
        JsonObject from = new JsonObject();
        from.addProperty("id", this.username);
        from.addProperty("name", this.username);
        activity.add("from", from);
        String botUrlString = System.getProperty("telvetix.directLineUrl", ChatMessageTask.directLineUrl) + "/" + conversationId + "/activities";
        try {
            URL botUrl = new URL(botUrlString);
            HttpURLConnection conn = (HttpURLConnection) botUrl.openConnection();
            SSLContext sc = SSLContext.getInstance("TLS");
            sc.init(null, null, new SecureRandom());
            HttpsURLConnection sconn = (HttpsURLConnection) conn;
            sconn.setSSLSocketFactory(sc.getSocketFactory());
            conn.setRequestProperty("Authorization", "Bearer " + ChatMessageTask.directLineSecret);
            conn.setRequestProperty("Content-type", "application/json");
            conn.setReadTimeout(timeoutInMS);
            conn.setConnectTimeout(timeoutInMS);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            String body = activity.toString();
            // Built in the same way as in sendBotActivity: a fixed length from the JSON body,
            // written as UTF-8.
            conn.setFixedLengthStreamingMode(body.getBytes().length);
            OutputStream os = conn.getOutputStream();
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
            writer.write(body);
            writer.flush();
            writer.close();
            os.close();
            InputStream iReader;
            try {
                iReader = conn.getInputStream();
            } catch(IOException ex) {
                iReader = conn.getErrorStream();
            }
            int statusCode = conn.getResponseCode();
            if (statusCode == HttpURLConnection.HTTP_OK) {
                JsonParser parser = new JsonParser();
                InputStreamReader reader = new InputStreamReader(iReader);
                JsonElement rawResponse = parser.parse(reader);
                reader.close();
                if (rawResponse.isJsonObject()) {
                    JsonObject respObject = rawResponse.getAsJsonObject();
                    VLog.e(TAG, "endBotConversation: response = " + respObject.toString());
                }
            } else {
                String httpResponse;
                Scanner s = new Scanner(iReader, "UTF-8").useDelimiter("\\A");
                if (s.hasNext()) {
                    httpResponse = s.next();
                } else {
                    httpResponse = "";
                }
                s.close();
                VLog.e(TAG, "endBotConversation: status=" + statusCode + " error=" + httpResponse);
            }
            conn.disconnect();
        } catch(MalformedURLException ex) {
            VLog.e(TAG, "endBotConversation: " + ex.getMessage());
        } catch(NoSuchAlgorithmException ex) {
            VLog.e(TAG, "endBotConversation: " + ex.getMessage());
        } catch(IOException ex) {
            VLog.e(TAG, "endBotConversation: " + ex.getMessage());
        } catch(KeyManagementException ex) {
            VLog.e(TAG, "endBotConversation: " + ex.getMessage());
        }
    }

    /**
     * Always returns an empty list; the outcome travels through the fields instead. On a non-200
     * status, handler errors take precedence over a handler exception and replace any errors
     * doRequest copied from the response.
     */
    @Override
    protected List<Map<String, String>> prepareResult(BaseResponseHandler handler) {
        List<Map<String, String>> retVal = Lists.newArrayList();
        VLog.e(TAG, "prepareResult: " + this.statusCode);
        if (this.statusCode != 200) {
            if (handler.hasErrors()) {
                this.errors = handler.getErrors();
                this.errorMessage = this.errors.toString();
            } else if (handler.hasException()) {
                this.exception = handler.getException();
                this.errorMessage = this.exception.getMessage();
            }
        }
        return retVal;
    }

    @Override
    protected void onPostExecute(List<Map<String, String>> messages) {
        VLog.e(TAG, "onPostExecute: " + this.op);
        // The callback is optional; without it the outcome is dropped.
        if (this.cb != null) {
            this.cb.onCompletion(this, this.op, this.statusCode, this.errorMessage, this.errors, this.exception);
        }
    }

    /**
     * Checks status first: 200 gives null and 401 gives the authentication message. Otherwise an
     * exception wins over errorMessage, and with neither the unknown-error text is used. For
     * example, status -1 with an exception fills chattask_ex with the exception's localized
     * message. The errors argument is not read.
     */
    public static String produceErrorMsg(int statusCode, String errorMessage, List<TelvetixError> errors, Throwable ex) {
        String errMessage = null;

        if (statusCode == 200) {
            // Success: nothing to report.
            errMessage = null;
        } else {
            // Uses the application singleton for resources, so no Context has to be passed in.
            TelvetixApplication app = TelvetixApplication.INSTANCE;
            if (statusCode == 401) {
                // Authentication failed.
                errMessage = app.getResources().getString(R.string.chattask_authfailed);
            } else if (ex != null) {
                errMessage = String.format(app.getString(R.string.chattask_ex), ex.getLocalizedMessage());
            } else if (errorMessage != null) {
                errMessage = String.format(app.getString(R.string.chattask_err), errorMessage);
            } else {
                errMessage = app.getResources().getString(R.string.chattask_unk);
            }
        }

        return errMessage;
    }

    /**
     * Shows a non-cancelable dialog only when produceErrorMsg returns non-null, so a 200 status
     * shows nothing.
     */
    public static void reportError(Activity activity, int statusCode, String errorMessage, List<TelvetixError> errors, Throwable ex) {
        String errMessage = produceErrorMsg(statusCode, errorMessage, errors, ex);

        if (errMessage != null) {
            AlertDialog.Builder alrt = new AlertDialog.Builder(activity);
            alrt.setMessage(errMessage);
            alrt.setCancelable(false);
            // The listener is empty because the dialog closes itself when the button is pressed.
            alrt.setPositiveButton(activity.getString(R.string.button_ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            alrt.show();
        }
    }
}
