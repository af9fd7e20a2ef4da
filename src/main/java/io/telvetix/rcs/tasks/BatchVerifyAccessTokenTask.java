/*
 * Checks a candidate access token and gathers the session data tied to it in one batched server
 * call. The constructor stores the candidate credentials and writes the token, server and username
 * into the shared sdk. doRequest then builds seven GET requests, gives each a Bearer header taken
 * from that sdk, sends them through sdk.batch and reads the replies by position into fields. With
 * restricted-client support on, it sorts the user into a category from profiles and page set user
 * lists, then runs a second select to load the chosen page sets. onPostExecute hands every field
 * to the listener unless wasCancelled is set.
 */
package io.telvetix.rcs.tasks;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import io.telvetix.client.BaseResponseHandler;
import io.telvetix.client.Telvetix;
import io.telvetix.client.TelvetixError;
import io.telvetix.client.TelvetixResponse;
import io.telvetix.rcs.BasicLoginActivity;
import io.telvetix.rcs.TelvetixApplication;
import io.telvetix.rcs.TelvetixMode;
import io.telvetix.rcs.misc.VLog;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

/**
 * Verifies user exists and the device record for the access token, gathers related information
 */

public class BatchVerifyAccessTokenTask extends TelvetixAsyncTask<Void, Void, List<Map<String, String>>>{

    /**
     * The single callback gets every gathered value plus the status and error details; any value
     * the parsing never reached keeps its start value (null, false, 0 or an empty namespace list).
     */
    public interface BatchVerifyAccessTokenTaskListener {
        void onVerifyCompleted(boolean accessTokenValid, JsonObject arsPushTargetObject,
                               JsonArray arsRCSPayloadObjects, JsonArray arsPageSetObjects,
                               JsonObject usernameHash, boolean afterLogin,
                               JsonObject userObject, int userCategory, String username, String nodeId,
                               String homeNamespace, String currentNamespace, List<String> namespaces,
                               long expiresAt, String authType,
                               int statusCode, String errorMessage, List<TelvetixError> errors, Throwable exception);
    }

    private static final String TAG = "BatchVerifyAccessTokenTask";

    /**
     * Becomes true only when the first batched request (ArsPushTarget) answers 200; no other reply
     * changes it.
     */
    private boolean wasAccessTokenValid;
    private BatchVerifyAccessTokenTaskListener listener;
    private boolean afterLogin;
    private String candidateAccessToken;
    private String candidateServer;
    private String candidateUsername;
    /**
     * Serves three uses: it forms the authorizedUsers path, it is replaced by homeNamespace for
     * AT_OLD logins, and it is compared against profile prefixes when classifying the user.
     */
    private String currentNamespace;
    /**
     * Only passed through: onPostExecute sends it to the listener as the username argument.
     */
    private String candidateHRusername;
    private long expiresAt;
    private String authType;
    /**
     * Set to true in the constructor; it chooses the props form of the page set queries and the
     * classification branch after the batch.
     */
    private boolean supportRestrictedClients;

    private JsonObject arsUserObject;
    private String nodeId;
    private String homeNamespace;
    /**
     * Filled with the sorted, duplicate-free set of the home namespace, the current namespace and
     * the prefixes of namespace profiles.
     */
    private List<String> namespaces;

    private JsonObject arsPushTargetObject;
    private JsonArray arsRCSPayloadObjects;
    private JsonArray arsPageSetObjects;
    /**
     * Maps the usernames of other users to their preferred names; the candidate user is left out
     * by exact string comparison.
     */
    private JsonObject usernameHash;
    private int userCategory;  // 1=Dev/Admin (no page lists), 2=no restricted, 3=multiple, 4=one, 5=none in pagesets
    /**
     * Holds the HTTP status of the batch call, or -1 when an exception ended doRequest.
     */
    private int statusCode;

    private String errorMessage;
    private List<TelvetixError> errors;
    private Throwable exception;
    /**
     * Public so the owner can mark the task cancelled; onPostExecute then returns without calling
     * the listener.
     */
    public boolean wasCancelled;

    private Telvetix sdk;

    /**
     * Builds the task and at once changes the shared sdk's credentials, so this happens at
     * construction rather than when the task runs, and later calls on that sdk also use the
     * candidate values.
     */
    public BatchVerifyAccessTokenTask(BatchVerifyAccessTokenTaskListener listener, Telvetix sdk, boolean afterLogin,
                                      String candidateAccessToken, String candidateServer,
                                      String candidateUsername, String candidateHRusername, String currentNamespace,
                                      String authType, long expiresAt)
    {
        super(sdk);
        this.sdk = sdk;
        this.wasCancelled = false;
        this.listener = listener;
        this.wasAccessTokenValid = false;
        this.afterLogin = afterLogin;

        this.candidateAccessToken = candidateAccessToken;
        this.candidateServer = candidateServer;
        this.candidateUsername = candidateUsername;
        this.currentNamespace = currentNamespace;
        this.candidateHRusername = candidateHRusername;

        this.arsPushTargetObject = null;
        this.arsRCSPayloadObjects = null;
        this.namespaces = new ArrayList<String>();
        this.usernameHash = null;
        this.expiresAt = expiresAt;
        this.authType = authType;

        // doRequest reads the token back from the sdk for every Authorization header, so it has to
        // be set here before the task runs.
        this.sdk.setAccessToken(this.candidateAccessToken);
        this.sdk.setServer(this.candidateServer);
        this.sdk.setUsername(this.candidateUsername);

        this.supportRestrictedClients = true;

    }

    @Override
    protected void doRequest(Telvetix sdk, BaseResponseHandler rh) {

        VLog.e(TAG,"Verify: server="+sdk.getServer()+" username="+sdk.getUsername());

        JsonObject req0 = new JsonObject();
        JsonObject req1 = new JsonObject();
        JsonObject req2 = new JsonObject();
        JsonObject req3 = new JsonObject();
        JsonObject req4 = new JsonObject();
        JsonObject req5 = new JsonObject();
        JsonObject req6 = new JsonObject();

        int platform = TelvetixMode.platform;

        // ArsPushTarget
        JsonObject reqWhere = new JsonObject();
        // The username is lowercased for this query and the user query below.
        reqWhere.addProperty("username", this.candidateUsername.toLowerCase());
        reqWhere.addProperty("appId", "io.telvetix.china");
        reqWhere.addProperty("platform", platform);
        reqWhere.addProperty("deviceId", TelvetixApplication.deviceId);
        // The where object is serialised to JSON and URL-encoded into the query, so username,
        // appId, platform and deviceId must all match for a record to return.
        String uriWhere = "/custom/ArsPushTarget?where="+ URLEncoder.encode(reqWhere.toString());
        JsonObject headers = new JsonObject();
        headers.addProperty("Content-Type", "application/json");
        req0.addProperty("method", "GET");
        req0.add("headers",headers);
        req0.addProperty("uri", uriWhere);

        // ArsRCSRequest
        headers = new JsonObject();
        headers.addProperty("Content-Type", "application/json");
        req1.addProperty("method", "GET");
        req1.add("headers",headers);
        // No where clause, so the reply holds every record this token can read; all of them are
        // kept as the payload array.
        req1.addProperty("uri", "/custom/ArsRCSRequest");

        // Node
        reqWhere = new JsonObject();
        // The node query filters on type "self"; only the uuid of the first record returned is
        // used.
        reqWhere.addProperty("type", "self");
        uriWhere = "/nodes?where="+ URLEncoder.encode(reqWhere.toString());
        headers = new JsonObject();
        headers.addProperty("Content-Type", "application/json");
        req2.addProperty("method", "GET");
        req2.add("headers",headers);
        req2.addProperty("uri", uriWhere);

        // User
        reqWhere = new JsonObject();
        reqWhere.addProperty("username", this.candidateUsername.toLowerCase());
        uriWhere = "/users?where="+ URLEncoder.encode(reqWhere.toString());
        headers = new JsonObject();
        headers.addProperty("Content-Type", "application/json");
        req3.addProperty("method", "GET");
        req3.add("headers",headers);
        req3.addProperty("uri", uriWhere);

        // System PageSets
        JsonArray props = new JsonArray();
        // Asking only for name and userList is what the later user-list matching needs; if the
        // server rejects this form with 400, the backup request at index 6 is used.
        props.add("name");
        props.add("userList");
        reqWhere = new JsonObject();
        JsonArray targetDevices = new JsonArray();
        targetDevices.add("mobile");
        targetDevices.add("all");
        JsonObject whereTD = new JsonObject();
        whereTD.add("$in",targetDevices);
        // Only page sets that are launchable and whose targetDevice is "mobile" or "all" are
        // requested.
        reqWhere.addProperty("isLaunchable", true);
        reqWhere.add("targetDevice", whereTD);
        String uri;
        if (supportRestrictedClients) {
            uri = "/pagesets?props=" + URLEncoder.encode(props.toString()) + "&where=" + URLEncoder.encode(reqWhere.toString());
        } else {
            uri = "/pagesets?where=" + URLEncoder.encode(reqWhere.toString());
        }

        headers = new JsonObject();
        headers.addProperty("Content-Type", "application/json");
        req4.addProperty("method", "GET");
        req4.add("headers",headers);
        req4.addProperty("uri", uri);

        // The user list request depends on authType: AT_INTERNAL asks for the current namespace's
        // authorized users, and anything else asks for all users with only username and
        // preferredUsername. Both replies are parsed at index 5 into usernameHash.
        if (this.authType.equals(BasicLoginActivity.AT_INTERNAL)) {

            uri = "/namespaces/" + this.currentNamespace + "/authorizedUsers";
            headers = new JsonObject();
            headers.addProperty("Content-Type", "application/json");
            req5.addProperty("method", "GET");
            req5.add("headers", headers);
            req5.addProperty("uri", uri);

        } else {

            JsonArray propsUser = new JsonArray();
            propsUser.add("username");
            propsUser.add("preferredUsername");
            uri = "/users?props="+ URLEncoder.encode(propsUser.toString());
            headers = new JsonObject();
            headers.addProperty("Content-Type", "application/json");
            req5.addProperty("method", "GET");
            req5.add("headers", headers);
            req5.addProperty("uri", uri);

        }


        // Backup System PageSets (ignore userList)
        JsonArray props1 = new JsonArray();
        // The backup request has the same filter but asks for name only, leaving out userList; its
        // reply is used only when the primary page set request returns 400.
        props1.add("name");
        reqWhere = new JsonObject();
        targetDevices = new JsonArray();
        targetDevices.add("mobile");
        targetDevices.add("all");
        whereTD = new JsonObject();
        whereTD.add("$in",targetDevices);
        reqWhere.addProperty("isLaunchable", true);
        reqWhere.add("targetDevice", whereTD);
        if (supportRestrictedClients) {
            uri = "/pagesets?props=" + URLEncoder.encode(props1.toString()) + "&where=" + URLEncoder.encode(reqWhere.toString());
        } else {
            uri = "/pagesets?where=" + URLEncoder.encode(reqWhere.toString());
        }
        headers = new JsonObject();
        headers.addProperty("Content-Type", "application/json");
        req6.addProperty("method", "GET");
        req6.add("headers",headers);
        req6.addProperty("uri", uri);

        // The order of this array fixes the index of each response: the parsing below reads
        // responses.get(0) as ArsPushTarget, 1 as ArsRCSRequest, 2 as the node, 3 as the user, 4 as page
        // sets, 5 as the user list and 6 as the backup page sets. Reordering or inserting a
        // request shifts every index.
        JsonArray reqs = new JsonArray();
        reqs.add(req0);
        reqs.add(req1);
        reqs.add(req2);
        reqs.add(req3);
        reqs.add(req4);
        reqs.add(req5);
        reqs.add(req6);

        int i;
        JsonObject reqItem;
        JsonObject httpHeaders;
        // Headers are added after all requests exist so each one carries the same bearer token,
        // the one the constructor put into the sdk.
        for (i=0;i<reqs.size();i++) {
            reqItem = (JsonObject) reqs.get(i);
            httpHeaders = (JsonObject) reqItem.get("headers");
            httpHeaders.addProperty("Authorization","Bearer "+sdk.getAccessToken());
        }

        try {

            // All seven requests go out in one call; statusCode records the overall batch status,
            // not the status of each request.
            TelvetixResponse res = sdk.batch(reqs);
            this.statusCode = res.getStatusCode();
            if (res.isSuccess()) {
                Object body = res.getBody();
                List<JsonObject> responses;
                List<String> profiles = new ArrayList<String>();
                JsonArray pageSetsArray = null;
                String name;
                // Parsing runs only for a body of exactly seven replies. Otherwise the code falls
                // through with pageSetsArray null and no profiles, so in the restricted branch
                // arsPageSetObjects ends as an empty array and userCategory stays 0.
                if ((body != null) && ((responses = (List<JsonObject>) body) != null)&&(responses.size() == 7)) {

                    JsonObject obj0 = responses.get(0);
                    JsonObject obj1 = responses.get(1);
                    JsonObject obj2 = responses.get(2);
                    JsonObject obj3 = responses.get(3);
                    JsonObject obj4 = responses.get(4);
                    JsonObject obj5 = responses.get(5);
                    JsonObject obj6 = responses.get(6);

                    // Each reply must carry a numeric status and an array body; a missing field or
                    // a body that is not an array throws, and the catch below turns that into
                    // statusCode -1.
                    int status0 = obj0.get("status").getAsInt();
                    int status1 = obj1.get("status").getAsInt();
                    int status2 = obj2.get("status").getAsInt();
                    int status3 = obj3.get("status").getAsInt();
                    int status4 = obj4.get("status").getAsInt();
                    int status5 = obj5.get("status").getAsInt();
                    int status6 = obj6.get("status").getAsInt();

                    JsonArray body0 = obj0.get("body").getAsJsonArray();
                    JsonArray body1 = obj1.get("body").getAsJsonArray();
                    JsonArray body2 = obj2.get("body").getAsJsonArray();
                    JsonArray body3 = obj3.get("body").getAsJsonArray();
                    JsonArray body4 = obj4.get("body").getAsJsonArray();
                    JsonArray body5 = obj5.get("body").getAsJsonArray();
                    JsonArray body6 = obj6.get("body").getAsJsonArray();

                    // Token validity comes from this reply alone; the push target is kept only
                    // when exactly one record matched, so zero or several matches leave it null
                    // while still marking the token valid.
                    if (status0 == 200) {
                        this.wasAccessTokenValid = true;
                        if (body0.size() == 1) {
                            this.arsPushTargetObject = body0.get(0).getAsJsonObject();
                        }
                    }

                    // A failed payload request yields an empty array rather than null, so the
                    // listener can iterate it without a check when parsing was reached.
                    if (status1 == 200) {
                        this.arsRCSPayloadObjects = body1;
                    } else {
                        this.arsRCSPayloadObjects = new JsonArray();
                    }

                    // Only the first node record is read; with no records nodeId stays null.
                    if ((status2 == 200)&&(body2.size() > 0)) {
                        JsonObject resourceObj = body2.get(0).getAsJsonObject();
                        this.nodeId = resourceObj.getAsJsonPrimitive("uuid").getAsString();
                    }

                    // The user record is used only when exactly one user matched; its
                    // ars_namespace becomes the home namespace, and for AT_OLD logins it also
                    // replaces the current namespace.
                    if ((status3 == 200)&&(body3.size() == 1)) {
                        this.arsUserObject = body3.get(0).getAsJsonObject();
                        this.homeNamespace = this.arsUserObject.getAsJsonPrimitive("ars_namespace").getAsString();
                        if (this.authType.equals(BasicLoginActivity.AT_OLD)) {
                            this.currentNamespace = this.homeNamespace;
                        }

                        // The Hashtable works as a set, keyed and valued by the namespace, so
                        // repeated namespaces collapse to one entry.
                        Hashtable<String, String> namespaceHashtable = new Hashtable<String, String>();
                        this.namespaces = new ArrayList<String>();
                        namespaceHashtable.put(this.homeNamespace, this.homeNamespace);
                        namespaceHashtable.put(this.currentNamespace, this.currentNamespace);

                        String profileItem;
                        String namespacePrefix;

                        int profileIndex;
                        int dotPosition;

                        if ((this.arsUserObject.has("profiles")) && (this.arsUserObject.get("profiles").isJsonArray())) {
                            JsonArray profilesArray = this.arsUserObject.getAsJsonArray("profiles");
                            if ((profilesArray != null) && (profilesArray.size() > 0)) {
                                for (profileIndex = 0; profileIndex < profilesArray.size(); profileIndex++) {
                                    // Non-string primitives are skipped, and an entry that is not
                                    // a primitive at all throws into the catch below.
                                    JsonPrimitive profileItemPrimitive = profilesArray.get(profileIndex).getAsJsonPrimitive();
                                    if (profileItemPrimitive.isString()) {
                                        profileItem = profileItemPrimitive.getAsString();
                                        if (profileItem.length() > 0) {
                                            profiles.add(profileItem);
                                            // Determine if a namespace profile - if so, add namespace
                                            dotPosition = profileItem.indexOf(".");
                                            // Only a prefix of two or more characters counts as a
                                            // namespace: "sales.admin" has its dot at 5 and adds
                                            // "sales", while "a.user" has its dot at 1 and adds
                                            // nothing. Both still go into the profiles list.
                                            if (dotPosition > 1) {
                                                namespacePrefix = profileItem.substring(0, dotPosition);
                                                namespaceHashtable.put(namespacePrefix, namespacePrefix);
                                            }
                                        }
                                    }
                                }
                            }
                        }

                        // Sorting makes the order independent of the hash order; for example
                        // {"system", "sales"} becomes ["sales", "system"].
                        ArrayList<String> keysArray = new ArrayList<String>(namespaceHashtable.keySet());
                        Collections.sort(keysArray);
                        this.namespaces = keysArray;
                    }

                    // The backup reply is used only when the primary returned 400 and the backup
                    // returned 200; any other failure leaves pageSetsArray null.
                    if (status4 == 200) {
                        pageSetsArray = body4;
                    } else if ((status4 == 400)&&(status6 == 200)) {
                        // Use the backup page set request
                        pageSetsArray = body6;
                    }

                    // usernameHash stays null unless this request succeeded, and is an empty
                    // object when no other user qualifies.
                    if (status5 == 200) {
                        this.usernameHash = new JsonObject();
                        if (this.authType.equals(BasicLoginActivity.AT_INTERNAL)) {
                            JsonObject authUserObj;
                            String preferredUsername = null;
                            // Here username is required and preferredUsername is optional, falling
                            // back to the username itself; a repeated username overwrites its
                            // earlier entry.
                            for (i = 0; i < body5.size(); i++) {
                                authUserObj = body5.get(i).getAsJsonObject();
                                name = null;
                                if (authUserObj.has("username")) {
                                    name = authUserObj.get("username").getAsString();
                                }
                                if ((name != null) && (!name.equals(this.candidateUsername))) {
                                    if (authUserObj.has("preferredUsername")) {
                                        preferredUsername = authUserObj.get("preferredUsername").getAsString();
                                    } else {
                                        preferredUsername = name;
                                    }
                                    this.usernameHash.addProperty(name, preferredUsername);
                                }
                            }
                        } else {
                            JsonObject authUserObjNew;
                            String preferredUsernameNew = null;
                            // This branch needs both fields on a record; records missing either
                            // are skipped instead of falling back.
                            for (i = 0; i < body5.size(); i++) {
                                authUserObjNew = body5.get(i).getAsJsonObject();
                                name = null;
                                if (authUserObjNew.has("username") && authUserObjNew.has("preferredUsername")) {
                                    name = authUserObjNew.get("username").getAsString();
                                    if ((name != null) && (!name.equals(this.candidateUsername))) {
                                        preferredUsernameNew = authUserObjNew.get("preferredUsername").getAsString();
                                        this.usernameHash.addProperty(name, preferredUsernameNew);
                                    }
                                }
                            }
                        }

                    }

                }

                // Now check page sets, depending on profiles
                if (supportRestrictedClients) {
                    // Classification uses the profiles gathered above; with no page sets at all
                    // the whole block is skipped, arsPageSetObjects stays empty and userCategory
                    // is not set.
                    int index;
                    this.arsPageSetObjects = new JsonArray();
                    JsonObject pageSetObj;
                    if ((pageSetsArray != null) && (pageSetsArray.size() > 0)) {
                        String profile;
                        boolean isDevAdmin = false;
                        boolean isSysAdmin = false;
                        boolean isAdminInNamespace = false;
                        boolean isUserProfile = false;
                        for (index = 0; index < profiles.size(); index++) {
                            profile = profiles.get(index);
                            // The split uses a literal dot, and only profiles with exactly two
                            // parts are considered: "sales.admin" qualifies, while "a.b.c" and
                            // "admin" do not.
                            String parts[] = profile.split("\\.");
                            // could be dev or admin, sysAdmin or user
                            if (parts.length == 2) {
                                String thisNamespace = parts[0];

                                // "system.admin" counts only while the current namespace is
                                // "system". Other profiles count only when their prefix equals the
                                // current namespace, and ".admin" is tested before the dev and
                                // user suffixes, so "sales.dev__system" sets isDevAdmin and
                                // "sales.admin" sets isAdminInNamespace.
                                if ((profile.equals("system.admin")) && (this.currentNamespace.equals("system"))) {
                                    isSysAdmin = true;
                                } else if (thisNamespace.equals(this.currentNamespace)) {
                                    if ((profile.indexOf(".admin") > 0)) {
                                        isAdminInNamespace = true;
                                    } else if (profile.indexOf(".dev__system") > 0) {
                                        isDevAdmin = true;
                                    } else if (profile.indexOf(".user__system") > 0) {
                                        isUserProfile = true;
                                    }
                                }
                            }
                        }
                        // These flags are only logged here; isUserProfile plays no part in
                        // choosing the category below.
                        if (isUserProfile) {
                            VLog.e(TAG, "User Profile");
                        }
                        if (isDevAdmin) {
                            VLog.e(TAG, "Dev Admin Profile");
                        }
                        if (isSysAdmin) {
                            VLog.e(TAG, "System Admin Profile");
                        }
                        if (isAdminInNamespace) {
                            VLog.e(TAG, "Namespace Admin Profile");
                        }

                        JsonArray userListNames;
                        JsonArray userList;

                        // Starts with the name of every page set; it is swapped for the reduced
                        // list only when at least one page set has a non-empty user list and the
                        // user is not an admin.
                        userListNames = new JsonArray(); // for adding to a new Select with "in"
                        JsonArray reducedUserListNames = new JsonArray();
                        ArrayList<String> reducedPageSetNameList = new ArrayList<String>();

                        boolean userListExists = false;
                        // Every page set record must have a name; each name goes into the full
                        // list, and a name goes into the reduced lists only when the candidate
                        // appears in its userList.
                        for (index = 0; index < pageSetsArray.size(); index++) {
                            pageSetObj = pageSetsArray.get(index).getAsJsonObject();
                            name = pageSetObj.getAsJsonPrimitive("name").getAsString();
                            userListNames.add(name);
                            if (pageSetObj.has("userList")) {
                                userList = pageSetObj.getAsJsonArray("userList");
                                if ((userList != null) && (userList.size() > 0)) {
                                    userListExists = true;
                                    for (int j = 0; j < userList.size(); j++) {
                                        String userListName = userList.get(j).getAsString();
                                        // The match compares the exact string, case included; the
                                        // break adds each page set at most once even if the user
                                        // appears twice in its list.
                                        if (userListName.equals(this.candidateUsername)) {
                                            // Note: users can be in more than one pageset
                                            reducedUserListNames.add(name);
                                            reducedPageSetNameList.add(name);
                                            break; // no need to keep looking for this pageset
                                        }
                                    }
                                }
                            }
                        }

                        // For example, an admin profile gives 1 with all names, no non-empty user
                        // lists gives 2 with all names, and the user named in two, one or zero
                        // lists gives 3, 4 or 5 with only those names. With 5 the list is empty,
                        // so no select runs and the result stays an empty array.
                        if ((isDevAdmin) || (isSysAdmin) || isAdminInNamespace) {
                            // NO USER SELECTION
                            this.userCategory = 1;
                        } else if (!userListExists) {
                            // ALL PAGE SETS
                            this.userCategory = 2;
                        } else {
                            // pick page sets based on user lists
                            userListNames = reducedUserListNames;
                            if (reducedPageSetNameList.size() > 1) {
                                this.userCategory = 3;
                            } else if (reducedPageSetNameList.size() == 1) {
                                this.userCategory = 4;
                            } else {
                                this.userCategory = 5;
                            }
                        }

                        // The selected page sets are fetched in full by name with an "$in" filter;
                        // a failed select leaves arsPageSetObjects empty without failing the task.
                        if (userListNames.size() > 0) {
                            JsonObject byName = new JsonObject();
                            byName.add("$in", userListNames);
                            JsonObject where = new JsonObject();
                            where.add("name", byName);

                            // This second, separate call runs after the batch on the same sdk, and
                            // any exception it throws reaches the same catch as the batch.
                            TelvetixResponse resX = sdk.select("system.pagesets", null, where, null);
                            if (resX.isSuccess()) {
                                List jArr;
                                Object bodyX = resX.getBody();
                                if ((bodyX != null) && ((jArr = (List) bodyX) != null)) {
                                    int j = 0;
                                    while (j < jArr.size()) {
                                        JsonElement jsonElement = (JsonElement) jArr.get(j);
                                        this.arsPageSetObjects.add(jsonElement);
                                        j++;
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // FULL SUPPORT
                    this.userCategory = 2;
                    // Without restricted-client support the chosen page set reply is passed on
                    // unchanged, which is null when neither page set request succeeded.
                    this.arsPageSetObjects = pageSetsArray;
                } // end-if-clause - with restricted clients support

                VLog.e("BatchVerifyAccessTokenTask", "User Category="+this.userCategory);
                // Success here means only that the batch call itself succeeded; per-request
                // failures appear as null or empty fields and in wasAccessTokenValid.
                rh.completionHook(true);

            } else {
                VLog.e(TAG, "FAILED " + res.getStatusCode());
                rh.completionHook(false);
            }

        } catch (Exception e) {
            // Fields set before the exception keep their values, so the listener may receive
            // partial data along with statusCode -1 and the exception.
            this.statusCode = -1;
            this.exception = e;
            this.errorMessage = this.exception.getMessage();
            rh.completionHook(false);
        }

    }

    @Override
    protected List<Map<String, String>> prepareResult(BaseResponseHandler rh) {
        return null;
    }

    @Override
    protected void onPostExecute(final List<Map<String, String>> list) {
        if (this.wasCancelled) {
            return;
        }
        // The username argument gets candidateHRusername, not the username used in the queries.
        this.listener.onVerifyCompleted(this.wasAccessTokenValid, this.arsPushTargetObject,
                this.arsRCSPayloadObjects, this.arsPageSetObjects,
                this.usernameHash, this.afterLogin, this.arsUserObject,
                this.userCategory, this.candidateHRusername,
                this.nodeId, this.homeNamespace, this.currentNamespace, this.namespaces,
                this.expiresAt, this.authType,
                statusCode, errorMessage, errors, exception);
    }
}
