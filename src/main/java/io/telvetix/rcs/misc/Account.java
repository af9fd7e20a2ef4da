/*
 * Holds one user's session on one server and namespace: login identity, access token and its
 * expiry, location-tracking settings, display-name lookups and the list of chats. getAsJsonObject
 * and createFromJsonObject convert the account to and from JSON that stores only chat ids. Each
 * chat's content lives in its own JSON file under the app files directory, at a path built from
 * nodeId, currentNamespace and username, so those three fields must be set before any chat is
 * loaded, saved or removed. getChatroomUpdates pulls changes from the server, merges them into the
 * chat objects, saves changed chats and posts screen updates to the main thread. resetTimers
 * schedules AccountTimerTask on a Handler ahead of token expiry; the task refreshes the token,
 * stores the result on the main thread and calls resetTimers again, which keeps the refresh cycle
 * going.
 */
package io.telvetix.rcs.misc;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.auth0.android.jwt.JWT;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import io.telvetix.client.Telvetix;
import io.telvetix.client.TelvetixError;
import io.telvetix.client.TelvetixResponse;
import io.telvetix.rcs.BasicLoginActivity;
import io.telvetix.rcs.TelvetixApplication;
import io.telvetix.rcs.TelvetixMode;
import io.telvetix.rcs.adapters.ChatroomAdapter;
import io.telvetix.rcs.adapters.ChatroomListAdapter;
import io.telvetix.rcs.tasks.RefreshTokenTask;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

/**
 * Fields are public and read or written directly by other classes. The JSON keys used in
 * getAsJsonObject and createFromJsonObject must stay in step or saved values are lost on reload.
 */
public class Account
{
    private static final String TAG = "Account";
    public String server;
    public String username;
    public String HRusername;       // Human readable username as known by the server
    /**
     * Set to null when a refresh fails for good or returns a token for another namespace;
     * AccountTimerTask.run does nothing while it is null.
     */
    public String accessToken;
    public String nodeId;
    public String homeNamespace;        // Primary namespace
    public String currentNamespace;     // Namespace of access token
    /**
     * After createFromJsonObject this list is never empty: when no names are stored it holds
     * homeNamespace, even if that is null.
     */
    public List<String> namespaces = new ArrayList<>();     // Alternate namespaces
    /**
     * Expiry as epoch milliseconds. Zero means no refresh is scheduled, because resetTimers only
     * schedules when it is above zero, and dump prints it as Never.
     */
    public long expiresAt;
    /**
     * Compared against BasicLoginActivity.AT_INTERNAL in getChatroomUpdates to choose how user
     * names are fetched; createFromJsonObject defaults it to AT_OLD when the key is missing.
     */
    public String authType;
    public boolean updatesAvailable;
    public long timestampHighwaterMark;

    /**
     * chatrooms keeps order for saving and for building the update request, while chatHash gives
     * lookup by chatId. addChatroom, removeChatroom and createFromJsonObject update both, and any
     * new code must do the same. Hashtable throws on a null key, so a chat with a null chatId
     * cannot be stored.
     */
    public List<Chat> chatrooms = new ArrayList<>();
    public Map<String, Chat> chatHash = new Hashtable<>();
    /**
     * Saved under the key "retractions" only when non-empty, and read back as plain strings.
     */
    public List<String> pendingRetractionIds = new ArrayList<>();

    /**
     * Levels are spaced so a higher number means finer tracking; updateTrackingState maps "coarse"
     * and "fine" to these, and any other string to off.
     */
    public static final int LOCATION_TRACKING_OFF = 0;
    public static final int LOCATION_TRACKING_COARSE = 10;
    public static final int LOCATION_TRACKING_FINE = 20;

    /**
     * The filter and accuracy values change only together with a change of level, in
     * updateTrackingState.
     */
    public int locationTrackingLevel;
    public double locationTrackingDistanceFilter;
    public double locationTrackingDesiredAccuracy;

    // Used for sorting namespaces/accounts in menu
    public int menuOrderNumber;     // Higher number sorts later

    // Hash of system users for a given namespace.  The key is the username, the value is the preferredUsername.
    public JsonObject usernameHash = null;

    /**
     * Created once by resetTimers and reused for every later schedule, so
     * removeCallbacksAndMessages in cancelTimers can drop all of its pending posts.
     */
    private AccountTimerTask att;
    /**
     * Created with new Handler(), which binds to the Looper of the thread that first calls
     * resetTimers; that thread must have a Looper, and every later post runs on it.
     */
    private Handler timerHandler;

    /**
     * 10 * 60 * 1000 = 600000 ms.
     */
    private static long LEAD_TIME_MS = 10 * 60 * 1000;      // Get new access token 10 minutes before expiration time
    /**
     * Used only by onTokenRefreshFailed to re-post the task; resetTimers uses its own 60000
     * literal for the near-expiry case.
     */
    private static long RETRY_TIME_MS = 60 * 1000;          // Wait 60 seconds before retrying access token refresh

    /**
     * Builds the saved form read back by createFromJsonObject. "v" is a format marker, "namespace"
     * holds homeNamespace, and chats go out as ids only, so their content must already be saved
     * with saveChatroom. usernameHash is written only when set, and retractions only when there
     * are any.
     */
    public JsonObject getAsJsonObject()
    {
        JsonObject rval = new JsonObject();
        rval.addProperty("v", 1);
        rval.addProperty("nodeId", nodeId);
        rval.addProperty("namespace", homeNamespace);
        rval.addProperty("currentNamespace", currentNamespace);
        JsonArray arr = new JsonArray();
        int i;
        // Namespaces are copied in list order.
        for (i = 0; i < namespaces.size(); i++) arr.add(namespaces.get(i));
        rval.add("namespaces", arr);
        rval.addProperty("username", username);
        rval.addProperty("HRusername", HRusername);
        rval.addProperty("accessToken", accessToken);
        rval.addProperty("server", server);
        rval.addProperty("expiresAt", expiresAt);
        rval.addProperty("authType", authType);
        rval.addProperty("updatesAvailable", updatesAvailable);
        rval.addProperty("timestampHighwaterMark", timestampHighwaterMark);
        rval.addProperty("level", locationTrackingLevel);
        rval.addProperty("distanceFilter", locationTrackingDistanceFilter);
        rval.addProperty("desiredAccuracy", locationTrackingDesiredAccuracy);
        if (usernameHash != null) rval.add("usernameHash", usernameHash);
        // The array is reused for chat ids in list order; on reload each id is resolved back to
        // its file by loadChatroom.
        arr = new JsonArray();
        for (i = 0; i < chatrooms.size(); i++)
        {
            Chat chat = chatrooms.get(i);
            arr.add(chat.chatId);
        }
        rval.add("chatrooms", arr);
        if (pendingRetractionIds.size() > 0)
        {
            arr = new JsonArray();
            for (i = 0; i < pendingRetractionIds.size(); i++)
            {
                String chatId = pendingRetractionIds.get(i);
                arr.add(chatId);
            }
            rval.add("retractions", arr);
        }
        return rval;
    }

    /**
     * Reverses getAsJsonObject, filling defaults for missing keys: currentNamespace falls back to
     * homeNamespace, HRusername to username, authType to AT_OLD, numbers to zero and tracking to
     * off. It ends by calling resetTimers, so it must run on a thread with a Looper and, when
     * expiresAt is in the future, it schedules a token refresh.
     */
    public static Account createFromJsonObject(JsonObject obj) {
        Account account = new Account();
        TelvetixApplication.getInt(obj, "v", 1);

        account.nodeId = TelvetixApplication.getString(obj, "nodeId", null);
        account.homeNamespace = TelvetixApplication.getString(obj, "namespace", null);
        // homeNamespace is read first because it serves as the default here.
        account.currentNamespace = TelvetixApplication.getString(obj, "currentNamespace", account.homeNamespace);
        account.namespaces = new ArrayList<>();
        if (obj.has("namespaces") && obj.get("namespaces").isJsonArray())
        {
            JsonArray tmpNS = obj.getAsJsonArray("namespaces");
            for (int i = 0; i < tmpNS.size(); i++)
            {
                // Only string elements are kept; numbers and booleans in the array are skipped.
                JsonPrimitive primitive = tmpNS.get(i).getAsJsonPrimitive();
                if (primitive != null && primitive.isString())
                {
                    account.namespaces.add(primitive.getAsString());
                }
            }
        }
        if (obj.has("usernameHash") && obj.get("usernameHash").isJsonObject())
        {
            account.usernameHash = obj.getAsJsonObject("usernameHash");
        }
        // With "namespace":"ops" and "namespaces":[] the list becomes ["ops"].
        if (account.namespaces.size() == 0)
        {
            account.namespaces.add(account.homeNamespace);
        }
        // HRusername is read after username because username is its default.
        account.username = TelvetixApplication.getString(obj, "username", null);
        account.HRusername = TelvetixApplication.getString(obj, "HRusername", account.username);
        account.accessToken = TelvetixApplication.getString(obj, "accessToken", null);
        account.server = TelvetixApplication.getString(obj, "server", null);
        account.updatesAvailable = TelvetixApplication.getBoolean(obj, "updatesAvailable", false);
        account.timestampHighwaterMark = TelvetixApplication.getLong(obj, "timestampHighwaterMark", 0L);
        account.authType = TelvetixApplication.getString(obj, "authType", BasicLoginActivity.AT_OLD);
        account.expiresAt = TelvetixApplication.getLong(obj, "expiresAt", 0L);
        account.locationTrackingLevel = TelvetixApplication.getInt(obj, "level", LOCATION_TRACKING_OFF);
        account.locationTrackingDistanceFilter = TelvetixApplication.getDouble(obj, "distanceFilter", 0.0);
        account.locationTrackingDesiredAccuracy = TelvetixApplication.getDouble(obj, "desiredAccuracy", 0.0);

        // This runs after nodeId, currentNamespace and username are set, because loadChatroom
        // builds the file path from them and returns null when any is missing.
        if (obj.has("chatrooms"))
        {
            JsonArray chatIds = obj.get("chatrooms").getAsJsonArray();
            // Each id is loaded once: ["a","b","a"] gives chats a and b. Ids whose file is missing
            // or unreadable are dropped, so the next getAsJsonObject no longer lists them.
            Map<String, String> chatIdDupeChecker = new Hashtable<>();
            for (int i = 0; i < chatIds.size(); i++)
            {
                String id = chatIds.get(i).getAsString();
                if (chatIdDupeChecker.get(id) == null)
                {
                    chatIdDupeChecker.put(id, id);
                    Chat chat = account.loadChatroom(id);
                    if (chat != null)
                    {
                        account.chatrooms.add(chat);
                        account.chatHash.put(chat.chatId, chat);
                    }
                }
            }
        }
        account.pendingRetractionIds = new ArrayList<>();
        if (obj.has("retractions"))
        {
            JsonArray chatIds = obj.get("retractions").getAsJsonArray();
            for (int i = 0; i < chatIds.size(); i++)
            {
                String id = chatIds.get(i).getAsString();
                account.pendingRetractionIds.add(id);
            }
        }
        // Starts the token refresh schedule for the restored expiresAt.
        account.resetTimers();
        return account;
    }

    /**
     * Does not look for an existing chatId; getChatroomUpdates calls it only when chatHash has no
     * entry for the id. The passed lists are kept as the chat's own rather than copied, and
     * nothing is written to disk here, so the caller must call saveChatroom.
     */
    public Chat addChatroom(String chatId, String topic, List<String> users, List<String> preferredUsernames, String situationId)
    {
        Chat chat = new Chat();
        chat.chatId = chatId;
        chat.topic = topic;
        chat.usernames = users;
        chat.preferredUsernames = preferredUsernames;
        chat.situationId = situationId;
        chatrooms.add(chat);
        chatHash.put(chat.chatId, chat);

        // Update unseenMessages so ChatroomAdapter can display correct aggregate unseenMessages value
        TelvetixApplication.INSTANCE.updateUnseenChatMessageCount();

        return chat;
    }

    /**
     * Removes the chat from both collections whenever it is known, but returns true only when its
     * file was deleted. It returns false for an unknown id, a missing identity field, a missing
     * file or a failed delete.
     */
    public boolean removeChatroom(String chatId)
    {
        boolean rval = false;
        Chat chat = chatHash.get(chatId);
        if (chat != null)
        {
            // We can potentially be off the notification thread when we get here...
            chatrooms.remove(chat);
            chatHash.remove(chat.chatId);
            // Remove the file
            if (nodeId != null && currentNamespace != null && username != null)
            {
                Context context = TelvetixApplication.INSTANCE.getApplicationContext();
                // Same path formula as saveChatroom and loadChatroom; all three must match or
                // files are orphaned.
                File chatDir = new File(context.getFilesDir(), "account/" + nodeId + "/" + currentNamespace + "/" + username + "/chat");
                File path = new File(chatDir, chatId + ".json");
                // isInsideDir stops ids that resolve outside the chat folder: "../x" becomes
                // username/x.json, which does not start with the chat folder path, so nothing is
                // deleted.
                if (path.exists() && isInsideDir(chatDir, path))
                {
                    VLog.e(TAG, "Deleting " + path.getAbsolutePath());
                    rval = path.delete();
                }
            }


            // Update unseenmessageCount
            TelvetixApplication.INSTANCE.updateUnseenChatMessageCount();
        }

        return rval;
    }

    /**
     * Writes to the error log level; the token value itself is replaced by a placeholder.
     */
    public void dump()
    {
        VLog.e(TAG, "Username = " + username);
        VLog.e(TAG, "Human Readable Username = " + HRusername);
        VLog.e(TAG, "Namespace = " + currentNamespace);
        VLog.e(TAG, "Server = " + server);
        VLog.e(TAG, "NodeId = " + nodeId);
        VLog.e(TAG, "ExpiresAt = " + (expiresAt == 0 ? "Never" : new Date(expiresAt).toString()));
        VLog.e(TAG, "AuthType = " + authType);
        VLog.e(TAG, "Access Token = " + (accessToken == null ? "null" : "<redacted>"));
        VLog.e(TAG, "===============");
    }

    /**
     * Writes the chat's full JSON, replacing any earlier file. It does nothing when the chat is
     * unknown or any identity field is null. Write errors are only logged, so the caller gets no
     * signal of failure.
     */
    public void saveChatroom(String chatId)
    {
        Chat chat = chatHash.get(chatId);
        if (chat != null && nodeId != null && currentNamespace != null && username != null)
        {
            // Create the Chat directory if one doesn't exist
            Context context = TelvetixApplication.INSTANCE.getApplicationContext();
            File dir = new File(context.getFilesDir(), "account/" + nodeId + "/" + currentNamespace + "/" + username + "/chat");
            if (!dir.exists())
            {
                VLog.e(TAG, "Creating Chat dir " + dir.getAbsolutePath());
                // The result of mkdirs is not checked; if the folder cannot be made, the
                // FileWriter below throws and the error is logged.
                dir.mkdirs();
            }
            String filename = chatId + ".json";
            File file = new File(dir, filename);
            // An id that resolves outside the folder is refused before any write.
            if (!isInsideDir(dir, file))
            {
                VLog.e(TAG, "Invalid chat id " + chatId);
                return;
            }
            JsonObject chatRoom = chat.getAsJsonObject();

            VLog.e(TAG, "Save Chat " + chatId);

            String txt = chatRoom.toString();
            try
            {
                // FileWriter truncates an existing file, so the file holds only the latest save.
                FileWriter writer = new FileWriter(file);
                writer.write(txt);
                writer.close();
            }
            catch (FileNotFoundException e)
            {
                VLog.e(TAG, "File not found " + file.getAbsolutePath());
            }
            catch (IOException e)
            {
                VLog.e(TAG, "File I/O error " + file.getAbsolutePath());
            }
        }
    }

    /**
     * Returns null when an identity field is null, the file is absent or outside the chat folder,
     * or reading fails. As a side effect it creates the chat folder, so loading an account
     * prepares the folder for later saves.
     */
    public Chat loadChatroom(String chatId)
    {
        Chat chat = null;

        if (nodeId != null && currentNamespace != null && username != null)
        {
            // Create the Chat directory if one doesn't exist
            Context context = TelvetixApplication.INSTANCE.getApplicationContext();
            File dir = new File(context.getFilesDir(), "account/" + nodeId + "/" + currentNamespace + "/" + username + "/chat");
            if (!dir.exists())
            {
                VLog.e(TAG, "Creating Chat dir " + dir.getAbsolutePath());
                dir.mkdirs();
            }
            String filename = chatId + ".json";
            File file = new File(dir, filename);
            if (file.exists() && isInsideDir(dir, file))
            {
                JsonParser parser = new JsonParser();
                JsonObject chatRoom = null;
                try
                {
                    FileReader reader = new FileReader(file);
                    try
                    {
                        // The finally block closes the reader even when parsing fails.
                        chatRoom = parser.parse(reader).getAsJsonObject();
                    }
                    finally
                    {
                        reader.close();
                    }
                }
                catch (IOException e)
                {
                }

                // chatRoom stays null after an IOException, so such a read failure yields a null
                // chat, which createFromJsonObject drops.
                if (chatRoom != null)
                {
                    chat = Chat.createFromJsonObject(chatRoom);
                    VLog.e(TAG, "LOADING CHAT");
                }
            }
        }

        return chat;
    }


    /**
     * Canonical paths resolve ".." and symbolic links before comparing. The added separator stops
     * a sibling name from matching: for dir /f/chat, the file /f/chatX.json has the prefix /f/chat
     * but not /f/chat/, so it is rejected. A failure to resolve either path counts as outside.
     */
    private static boolean isInsideDir(File dir, File file)
    {
        try
        {
            String base = dir.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(base);
        }
        catch (IOException e)
        {
            return false;
        }
    }

    /**
     * Null-aware inequality: (null, null) gives false, (null, "a") gives true, ("a", "a") gives
     * false.
     */
    private boolean wasChanged(String oldValue, String newValue)
    {
        boolean rval;
        if (oldValue == null && newValue == null)
        {
            rval = false;
        }
        else if (oldValue == null || newValue == null)
        {
            rval = true;
        }
        else
        {
            rval = !oldValue.equals(newValue);
        }

        return rval;
    }

    /**
     * Returns true only when the level changes. The filter and accuracy arguments are stored only
     * in that case, so new values sent with the same level leave the stored ones as they were.
     */
    public boolean updateTrackingState(String strLevel, double distanceFilter, double desiredAccuracy) {
        int level;
        if (strLevel.equals("coarse")) {
            level = Account.LOCATION_TRACKING_COARSE;
        } else if (strLevel.equals("fine")) {
            level = Account.LOCATION_TRACKING_FINE;
        } else {
            level = Account.LOCATION_TRACKING_OFF;
        }

        if (level != locationTrackingLevel) {
            locationTrackingLevel = level;
            locationTrackingDistanceFilter = distanceFilter;
            locationTrackingDesiredAccuracy = desiredAccuracy;
            return true;
        }
        return false;
    }

    /**
     * Reads this device's push target row for the account and applies its tracking settings
     * through updateTrackingState, returning that result. An unsuccessful response, no matching
     * row or a runtime exception gives false.
     */
    public boolean refreshTrackingStateFromServer() {
        Telvetix sdk = new Telvetix(server);
        sdk.setAccessToken(accessToken);
        sdk.setUsername(username);

        // The username is lowercased for the match, while the SDK itself is given the name as
        // stored.
        JsonObject where = new JsonObject();
        where.addProperty("username", username.toLowerCase());
        where.addProperty("appId", TelvetixMode.appId);
        where.addProperty("deviceId", TelvetixApplication.deviceId);

        try {
            TelvetixResponse rval = sdk.select("ArsPushTarget", null, where, null);
            if (rval.isSuccess()) {
                // For select, the response body is treated as a list of row objects.
                @SuppressWarnings("unchecked") List<JsonObject> targets = (List<JsonObject>) rval.getBody();
                if (targets != null && targets.size() > 0) {
                    // When several rows match, only the first is used; a row missing fields gives
                    // level off and zero values.
                    JsonObject target = targets.get(0);
                    return updateTrackingState(TelvetixApplication.getString(target, "level", "off"),
                                               TelvetixApplication.getDouble(target, "distanceFilter", 0),
                                               TelvetixApplication.getDouble(target, "desiredAccuracy", 0));
                }
            }
        }
        catch (IllegalStateException e) {
            VLog.e(TAG, "Couldn't refresh tracking state for " + server + ": " + e.getMessage());
        }
        catch (RuntimeException e) {
            VLog.e(TAG, "Couldn't refresh tracking state for " + server + ": " + e.getMessage());
        }

        return false;
    }


    /**
     * Sends the server each known chat with its high-water timestamp, then merges the reply room
     * by room. Deleted rooms are removed, new rooms are added, and changed topic, situation or
     * members are copied over. New messages are appended on the main thread, and changed chats are
     * saved. It returns true when anything changed. An exception returns false, but changes
     * already made before it stay in memory and on disk.
     */
    public boolean getChatroomUpdates()
    {
        Telvetix sdk = new Telvetix(server);
        sdk.setAccessToken(accessToken);
        sdk.setUsername(username);

        TelvetixResponse resp;
        int i;
        Chat chat;

        // Set once anything has been modified; also the return value
        boolean rval = false;
        // Set when a room is added or removed, so the chat list screen is refreshed once after the
        // loop instead of per room.
        boolean roomListVisibleChange = false;
        // Makes the user lookup run at most once per call when it succeeds.
        boolean usernamesLoaded = false;


        // For chats a and b with timestamps t1 and t2 the parameters become [username,
        // [{"chatId":"a","timestamp":"t1"},{"chatId":"b","timestamp":"t2"}]].
        JsonArray arr = new JsonArray();
        for (i = 0; i < chatrooms.size(); i++)
        {
            chat = chatrooms.get(i);
            JsonObject obj = new JsonObject();
            obj.addProperty("chatId", chat.chatId);
            obj.addProperty("timestamp", chat.timestampHighwaterMark);
            arr.add(obj);
        }
        JsonArray prms = new JsonArray();
        prms.add(username);
        prms.add(arr);
        try
        {
            resp = sdk.execute("Chat.updateChatrooms", prms);
            if (resp.isSuccess())
            {
                String chatId;
                String msg;
                String fromuser;
                String type;
                String sentTs;
                String topic;
                String situationId;
                String ars_createdAt;

                // This local shadows the chatrooms field inside this block; the field is reached
                // only through addChatroom, removeChatroom and chatHash here.
                JsonArray chatrooms = (JsonArray) resp.getBody();
                for (i = 0; i < chatrooms.size(); i++)
                {
                    JsonObject room = chatrooms.get(i).getAsJsonObject();
                    // A room without chatId is looked up and stored under the empty string.
                    chatId = TelvetixApplication.getString(room, "chatId", "");
                    chat = chatHash.get(chatId);
                    boolean deleted = TelvetixApplication.getBoolean(room, "deleted", false);
                    if (deleted && chat != null)
                    {
                        VLog.e(TAG, "Deleting chat room " + chatId);
                        removeChatroom(chatId);
                        roomListVisibleChange = true;
                        rval = true;
                        continue;
                    }

                    // Rooms without a topic get "No Topic", which then counts as a change against
                    // a stored topic.
                    topic = TelvetixApplication.getString(room, "topic", "No Topic");
                    situationId = TelvetixApplication.getString(room, "situationId", null);
                    sentTs = TelvetixApplication.getString(room, "timestamp", null);
                    // preferredUsernames starts as a copy of the system names, and entries are
                    // swapped for display names below where one is known.
                    List<String> usernames = new ArrayList<>();
                    List<String> preferredUsernames = new ArrayList<>();

                    if (room.has("users"))
                    {
                        JsonArray userArr = room.get("users").getAsJsonArray();
                        int j;
                        for (j = 0; j < userArr.size(); j++)
                        {
                            usernames.add(userArr.get(j).getAsString());
                            preferredUsernames.add(userArr.get(j).getAsString());
                        }
                    }

                    // Load the username hash once; retried on the next room if it fails
                    if (!usernamesLoaded)
                    {
                        // The internal path keeps users without preferredUsername, mapping them to
                        // their system name; the system.users path skips them.
                        if (authType.equals(BasicLoginActivity.AT_INTERNAL))
                        {
                            TelvetixResponse usersResponse = sdk.getNamespaceUsers(currentNamespace);
                            if (usersResponse.isSuccess())
                            {
                                JsonArray users = (JsonArray) usersResponse.getBody();
                                // Each successful load replaces the whole hash, so users no longer
                                // returned disappear from it.
                                usernameHash = new JsonObject();
                                for (int l = 0; l < users.size(); l++)
                                {
                                    JsonObject user = users.get(l).getAsJsonObject();
                                    if (user.has("username"))
                                    {
                                        String systemUsername = user.get("username").getAsString();
                                        if (!systemUsername.equals(username))
                                        {
                                            String currentPreferredUsername = systemUsername;
                                            if (user.has("preferredUsername"))
                                            {
                                                currentPreferredUsername = user.get("preferredUsername").getAsString();
                                            }
                                            usernameHash.addProperty(systemUsername, currentPreferredUsername);
                                        }
                                    }
                                }
                                usernamesLoaded = true;
                            }
                        }
                        else
                        {
                            // Run query against system.users
                            ArrayList<String> properties = new ArrayList<>();
                            properties.add("username");
                            properties.add("preferredUsername");
                            TelvetixResponse selectResponse = sdk.select("system.users", properties, null, null);
                            if (selectResponse.isSuccess())
                            {
                                @SuppressWarnings("unchecked") List<JsonObject> users = (List<JsonObject>) selectResponse.getBody();
                                // An empty result leaves usernamesLoaded false, so the query
                                // repeats for each following room; with three rooms and no users
                                // it runs three times.
                                if (users != null && users.size() > 0)
                                {
                                    usernameHash = new JsonObject();
                                    for (int l = 0; l < users.size(); l++)
                                    {
                                        JsonObject user = users.get(l).getAsJsonObject();
                                        if (user.has("username") && user.has("preferredUsername"))
                                        {
                                            String systemUsername = user.get("username").getAsString();
                                            if (!systemUsername.equals(username))
                                            {
                                                String currentPreferredUsername = user.get("preferredUsername").getAsString();
                                                usernameHash.addProperty(systemUsername, currentPreferredUsername);
                                            }
                                        }
                                    }
                                    usernamesLoaded = true;
                                }
                            }
                        }
                    }
                    // When every load fails, a hash restored from the saved account is still
                    // applied.
                    if (usernameHash != null)
                    {
                        for (int l = 0; l < usernames.size(); l++)
                        {
                            String systemUsername = usernames.get(l);
                            // With users ["alice","bob"], username "alice", HRusername "Alice A"
                            // and hash {"bob":"Bobby"} the display list becomes ["Alice
                            // A","Bobby"]; names not in the hash keep their system name.
                            if (systemUsername.equals(username))
                            {
                                preferredUsernames.set(l, HRusername);
                            }
                            else if (usernameHash.has(systemUsername))
                            {
                                preferredUsernames.set(l, usernameHash.get(systemUsername).getAsString());
                            }
                        }
                    }

                    // Add the chat (if we don't have it already)
                    if (chat == null)
                    {
                        // A new chat takes its high-water timestamp from the room entry.
                        chat = addChatroom(chatId, topic, usernames, preferredUsernames, situationId);
                        chat.timestampHighwaterMark = sentTs;
                        rval = true;
                        roomListVisibleChange = true;
                    }
                    else
                    {
                         if (wasChanged(chat.topic, topic))
                        {
                            chat.topic = topic;
                            rval = true;
                        }
                        if (wasChanged(chat.situationId, situationId))
                        {
                            rval = true;
                            chat.situationId = situationId;
                        }
                        // List.equals compares in order, so a reordered member list counts as a
                        // change. Display names are replaced only together with members, so a
                        // renamed user in an unchanged room keeps the old display name.
                        if (!chat.usernames.equals(usernames))
                        {
                            chat.usernames = usernames;
                            chat.preferredUsernames = preferredUsernames;
                            rval = true;
                        }
                    }
                    if (room.has("messages"))
                    {
                        JsonArray messages = room.get("messages").getAsJsonArray();
                        if (messages.size() > 0)
                        {
                            // The high-water mark moves on this thread now, before the messages
                            // are appended on the main thread.
                            chat.timestampHighwaterMark = sentTs;

                            List<ChatMessage> newMessages = new ArrayList<>();
                            for (int j = 0; j < messages.size(); j++)
                            {
                                JsonObject cobj = messages.get(j).getAsJsonObject();
                                fromuser = TelvetixApplication.getString(cobj, "fromuser", null);
                                type = TelvetixApplication.getString(cobj, "type", "text");
                                msg = TelvetixApplication.getString(cobj, "msg", null);
                                ars_createdAt = TelvetixApplication.getString(cobj, "ars_createdAt", null);
                                ChatMessage m = new ChatMessage();
                                m.from = fromuser;
                                m.message = msg;
                                m.timestamp = ars_createdAt;
                                if (cobj.has("metadata") && cobj.get("metadata").isJsonObject()) {
                                    JsonObject metadata = cobj.getAsJsonObject("metadata");
                                    if (metadata != null) {
                                        // Messages whose metadata lacks durationInSeconds get
                                        // -1.0; messages with no metadata object keep
                                        // ChatMessage's own value.
                                        m.durationInSeconds = TelvetixApplication.getDouble(metadata, "durationInSeconds", -1.0);
                                    }
                                }

                                // Any type not listed, including a missing one, is shown as text.
                                switch (type)
                                {
                                    case "vaudio":
                                        m.type = ChatMessage.MsgType.VAUDIO;
                                        break;
                                    case "vvideo":
                                        m.type = ChatMessage.MsgType.VVIDEO;
                                        break;
                                    case "vimage":
                                        m.type = ChatMessage.MsgType.VIMAGE;
                                        break;
                                    case "html":
                                        m.type = ChatMessage.MsgType.HTML;
                                        break;
                                    case "pdf":
                                        m.type = ChatMessage.MsgType.PDF;
                                        break;
                                    case "deeplink":
                                        m.type = ChatMessage.MsgType.DEEPLINK;
                                        break;
                                    case "text":
                                    default:
                                        m.type = ChatMessage.MsgType.TEXT;
                                        break;
                                }
                                VLog.e(TAG, server + "/" + username + ": adding - " + m.message);

                                newMessages.add(m);
                            }

                            // Add new messages on the main thread because the message list is a live object bound to the screen
                            final Chat finalChat = chat;
                            new Handler(Looper.getMainLooper()).post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    // Remove any local insertions
                                    for (int i = finalChat.messages.size() - 1; i >= 0; i--)
                                    {
                                        // Going from the end means remove(i) shifts only entries
                                        // already checked, so none is skipped.
                                        ChatMessage msg = finalChat.messages.get(i);
                                        if (msg.localInsertion)
                                        {
                                            VLog.e(TAG, server + "/" + username + ": removing local insertion - " + msg.message);
                                            // It was locally inserted.  Remove it from the list
                                            finalChat.messages.remove(i);
                                        }
                                    }
                                    // newMessages is filled before the post and not touched again
                                    // on this thread, so the main thread reads a finished list.
                                    finalChat.messages.addAll(newMessages);
                                    int l = newMessages.size();

                                    // Update number of unseen messages
                                    if (l > 0)
                                    {
                                        // Data source for chatroom list has changed.  Tell its display it has changed
                                        finalChat.unseenMessages += l;
                                        ChatroomListAdapter listAdapter = TelvetixApplication.INSTANCE.getChatroomListAdapter();
                                        if (listAdapter != null) listAdapter.notifyDataSetChanged();

                                        TelvetixApplication.INSTANCE.updateUnseenChatMessageCount();

                                    }

                                    // Notify the visible list of messages in a chatroom
                                    ChatroomAdapter adapter = TelvetixApplication.INSTANCE.getChatroomAdapter();
                                    if (adapter != null) adapter.notifyDataSetChanged();

                                    // Save new data to chatroom file
                                    saveChatroom(finalChat.chatId);
                                }
                            });
                            // rval is set now, so the save below writes this chat before the new
                            // messages arrive on the main thread; the posted Runnable saves again
                            // after appending them.
                            rval = true;
                        }
                    }
                    // rval accumulates across rooms, so once any room has changed, every later
                    // room in the same reply is saved too.
                    if (rval)
                    {
                        // This will be true the first time a chatroom is created
                        saveChatroom(chat.chatId);
                    }
                    else VLog.e(TAG, "Chat room " + chatId + " was not modified");
                }
                // Posted after all rooms are merged, so the list screen redraws once per call.
                if (roomListVisibleChange)
                {
                    // List of chatrooms has been changed by this update
                    new Handler(Looper.getMainLooper()).post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            // Notify the visible list if the visible list is chatrooms
                            ChatroomListAdapter adapter = TelvetixApplication.INSTANCE.getChatroomListAdapter();
                            if (adapter != null) adapter.notifyDataSetChanged();

                            // Update chat unseen message count
                            TelvetixApplication.INSTANCE.updateUnseenChatMessageCount();
                        }
                    });
                }

            }
        }
        catch (Exception e)
        {
            // Any failure, including a bad cast of the response body, lands here and turns the
            // result to false.
            VLog.e(TAG, "Exception during query for " + server + " " + username + ": " + e.getMessage());
            rval = false;
        }
        return rval;
    }

    /**
     * Removes every pending post on the handler, including retries posted by onTokenRefreshFailed.
     */
    public void cancelTimers()
    {
        if (timerHandler != null) timerHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Schedules at most one refresh. Nothing is scheduled when expiresAt is zero or already past.
     * If less than LEAD_TIME_MS is left it refreshes in 60 seconds; with 5 minutes left that still
     * runs before expiry. Otherwise it runs LEAD_TIME_MS before expiry. cancelTimers runs first,
     * so repeated calls never stack tasks.
     */
    public void resetTimers()
    {
        cancelTimers();
        // The handler is created on the first call and then reused, so later calls from other
        // threads still post to the first thread's Looper.
        if (timerHandler == null) timerHandler = new Handler();
        if (att == null)
        {
            att = new AccountTimerTask();
            att.account = this;
        }
        if (expiresAt > 0)
        {
            long now = System.currentTimeMillis();
            long lead = expiresAt - now;
            if (lead < 0)
            {
                // Token has expired.  Give up
                VLog.e(TAG, "Expiration time for  " + HRusername + "/" + currentNamespace + " has passed - giving up");
            }
            else if (lead < LEAD_TIME_MS)
            {
                // Access token is about to expire.  Refresh in 60 seconds
                VLog.e(TAG, "Schedule refresh for " + HRusername + "/" + currentNamespace + " in 60 seconds");
                timerHandler.postDelayed(att, 60000);
            }
            else
            {
                Date date = new Date(expiresAt);

                VLog.e(TAG, "Schedule refresh for " + HRusername + "/" + currentNamespace + " for " + date.toString());
                // The delay is the time left less the lead time. With 2 hours until expiresAt, the
                // task runs in 6600000 ms.
                timerHandler.postDelayed(att, lead - LEAD_TIME_MS);
            }
        }
    }

    /**
     * An inner class, so run reads the outer accessToken and server directly while the callbacks
     * go through account. Both name the same object because resetTimers sets account to this.
     * Callbacks change account state only inside main-thread posts, except the retry, which posts
     * straight to timerHandler.
     */
    public class AccountTimerTask implements Runnable, RefreshTokenTask.RefreshTokenTaskListener
    {
        /**
         * Kept after run because onTokenRefreshed reads the id token from this same instance.
         */
        private Telvetix sdk;
        private RefreshTokenTask rtt;
        public Account account;

        @Override
        public void run()
        {
            // Get a new access token
            VLog.e(TAG, "AccountTimerTask awake for Account with Username=" + account.HRusername + " Namespace=" + account.currentNamespace);

            // With no token, nothing is requested and nothing is rescheduled, so the refresh cycle
            // stops until a new token and a resetTimers call arrive.
            if (accessToken != null)
            {
                // Try to get a new access token
                sdk = new Telvetix(server);
                sdk.setAccessToken(accessToken);

                rtt = new RefreshTokenTask(sdk, this, accessToken);
                rtt.execute();
            }
        }

        @Override
        public void onTokenRefreshed(String token, final long expiresAt)
        {
            // The namespace claim of the id token is compared with currentNamespace to decide
            // whether the new token belongs to this account.
            String idToken = sdk.getIdToken();
            JWT jwt = new JWT(idToken);
            final String newToken = token;
            String namespace = jwt.getClaim("namespace").asString();
            Date expiration = new Date(expiresAt);

            VLog.e(TAG, "Refreshed access token for Account " + account.HRusername);
            VLog.e(TAG, " ExpiresAt = " + expiration.toString());
            VLog.e(TAG, " AccessToken = " + (newToken == null ? "null" : "<redacted>"));
            VLog.e(TAG, " Namespace = " + namespace);

            // On a mismatch the token is dropped and expiresAt set to zero, so the resetTimers
            // call that follows schedules nothing.
            if (!account.currentNamespace.equals(namespace))
            {
                VLog.e(TAG, "DOES NOT MATCH");
                // This access token isn't for the correct namespace
                new Handler(Looper.getMainLooper()).post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        account.accessToken = null;
                        account.expiresAt = 0;          // Reset expiration time so we don't try this again until user explicitly logs in
                        // Save tokens to file
                        TelvetixApplication.INSTANCE.saveAccounts();
                        // Reschedule timers
                        account.resetTimers();
                    }

                });

            }
            else
            {
                // On a match, token and expiry are stored, accounts saved, the next refresh
                // scheduled from the new expiry, and listeners told, in that order on the main
                // thread.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        account.accessToken = newToken;
                        account.expiresAt = expiresAt;
                        // Save tokens to file
                        TelvetixApplication.INSTANCE.saveAccounts();
                        // Reschedule timers
                        account.resetTimers();

                        // Listeners (Activities/Fragments) get notified
                        TelvetixApplication.INSTANCE.accessTokenRefreshed(account);

                    }

                });
            }
        }

        @Override
        public void onTokenRefreshFailed(int errorCode, final String errorMessage, List<TelvetixError> errorList, Throwable throwable)
        {
            // The account stops refreshing when its expiry has passed or the server answered 400;
            // any other failure before expiry is retried. A 503 with time left retries in 60
            // seconds, while a 400 stops at once.
            boolean accountRemoved = false;
            VLog.e(TAG, "Token refresh for Account " + account.HRusername + " failed: " + errorCode + " " + errorMessage);
            // Don't retry if this session has expired, or if we get a Bad Request (400) error
            accountRemoved = System.currentTimeMillis() > account.expiresAt || errorCode == 400;

            // The retry re-posts this task straight on timerHandler without going through
            // resetTimers, so it repeats every RETRY_TIME_MS until a refresh succeeds, the expiry
            // passes, or cancelTimers clears it.
            if (accountRemoved)
            {
                new Handler(Looper.getMainLooper()).post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        account.accessToken = null;
                        account.expiresAt = 0;          // Reset expiration time so we don't try this again until user explicitly logs in
                        // Save tokens to file
                        TelvetixApplication.INSTANCE.saveAccounts();
                        // Reschedule timers
                        account.resetTimers();
                    }
                });
            }
            else
            {
                // Retry the refresh later
                account.timerHandler.postDelayed(this, RETRY_TIME_MS);
            }
        }
    }
}
