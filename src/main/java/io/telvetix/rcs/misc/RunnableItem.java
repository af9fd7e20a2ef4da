/*
 * Stores an action item's raw payload together with counts derived from it, timestamps, text,
 * upload request data and response data. getAsJsonObject writes every persisted field.
 * createFromJsonObject fills an instance that a subclass has already created, so the subclass
 * constructor's itemType is kept. When a payload object is stored, the reader re-derives isClient
 * and both counts through initializeFromPayload. wvh is never written.
 */
package io.telvetix.rcs.misc;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import io.telvetix.rcs.TelvetixApplication;
import io.telvetix.rcs.helper.WebViewHelper;

/**
 * This is the entity that represents an action payload item received from notifications, library items, and
 * update_response_obj responses.
 */
public class RunnableItem extends UploadItem {
    public int widgetCount;         // number of widgets in action
    public int badgeCount;          // field count for forms, otherwise the badgeCount from the payload options

    public JsonObject payload;     // full object received
    public String payloadAsString; // string copy of the payload, made when the payload is set
    public boolean isClient;
    public String arsPayloadMessage_id;     // stored in the json as "arspmid"

    public long creationTimestamp;
    public long receiptTimestamp;
    public long responseTimestamp;
    public String title;
    public String body;

    public boolean uploadAndTerminate;
    public JsonObject uploadRequestObject;
    public boolean isUnseen;

    // update_response_obj consumption data
    public JsonObject responsePayload;
    public String responseTopic;

    // Transients for UI
    public WebViewHelper wvh;

    /**
     * Gson's add stores JsonNull for a null JsonObject, so unset payload, responsePayload or
     * uploadRequestObject fields appear as JSON null; createFromJsonObject skips such values.
     */
    public JsonObject getAsJsonObject() {
        JsonObject jo = new JsonObject();
        jo.addProperty("itemType", itemType);
        jo.add("responsePayload", responsePayload);
        jo.addProperty("responseTopic", responseTopic);
        jo.add("uploadRequestObject", uploadRequestObject);
        jo.addProperty("creationTimestamp", creationTimestamp);
        jo.addProperty("receiptTimestamp", receiptTimestamp);
        jo.addProperty("responseTimestamp", responseTimestamp);
        jo.addProperty("title", title);
        jo.addProperty("body", body);
        jo.addProperty("widgetCount", widgetCount);
        jo.addProperty("badgeCount", badgeCount);
        jo.add("payload", payload);
        jo.addProperty("errorMessage", errorMessage);
        jo.addProperty("code", code);
        jo.addProperty("arspmid", arsPayloadMessage_id);
        jo.addProperty("isUnseen", isUnseen);
        jo.addProperty("isClient", isClient);
        return jo;
    }

    /**
     * Requires payload to be non-null. A "fields" array sets isClient to false and sets both
     * counts to its length, so 4 fields give 4 and 4. A "views" object sets isClient to true and
     * sets widgetCount to its key count; badgeCount comes from options' "badgeCount", or 0. When
     * the payload has neither, the counts and isClient are left untouched. payloadAsString is
     * refreshed in every case.
     */
    public void initializeFromPayload() {
        this.payloadAsString = this.payload.toString();
        int badgeCount = 0;
        if (this.payload.has("fields") && this.payload.get("fields").isJsonArray()) {
            this.isClient = false;
            JsonArray fields = this.payload.getAsJsonArray("fields");
            this.widgetCount = fields.size();
            this.badgeCount = this.widgetCount;
        } else if (this.payload.has("views") && this.payload.get("views").isJsonObject()) {
            this.isClient = true;
            JsonObject views = this.payload.getAsJsonObject("views");
            this.widgetCount = views.entrySet().size();
            if (payload.has("options") && payload.get("options").isJsonObject()) {
                JsonObject options = payload.getAsJsonObject("options");
                badgeCount = TelvetixApplication.getInt(options,"badgeCount", 0);
            }
            this.badgeCount = badgeCount;
        }
    }

    /**
     * Fills the passed item in place, and itemType is never read from the JSON. The widgetCount
     * and badgeCount read here remain only if the payload step below does not replace them.
     */
    public static void createFromJsonObject(RunnableItem item, JsonObject jo) {
        item.creationTimestamp = TelvetixApplication.getLong(jo, "creationTimestamp", 0);
        item.receiptTimestamp = TelvetixApplication.getLong(jo, "receiptTimestamp", 0);
        item.responseTimestamp = TelvetixApplication.getLong(jo, "responseTimestamp", 0);
        item.title = TelvetixApplication.getString(jo, "title", null);
        item.body = TelvetixApplication.getString(jo, "body", null);
        item.widgetCount = TelvetixApplication.getInt(jo, "widgetCount", 0);
        item.badgeCount = TelvetixApplication.getInt(jo, "badgeCount", 0);
        if (jo.has("uploadRequestObject")) {
            // Only an object value is accepted; JSON null or any other kind leaves the field null.
            if (!jo.get("uploadRequestObject").isJsonNull() && jo.get("uploadRequestObject").isJsonObject()) {
                item.uploadRequestObject = jo.getAsJsonObject("uploadRequestObject");
            }
        }
        if (jo.has("responsePayload")) {
            if (!jo.get("responsePayload").isJsonNull() && jo.get("responsePayload").isJsonObject()) {
                item.responsePayload = jo.getAsJsonObject("responsePayload");
            }
        }
        item.responseTopic = TelvetixApplication.getString(jo, "responseTopic", null);
        // Re-parsing the payload's string form gives the item its own tree, separate from jo.
        // isClient is not read from the JSON itself, so it comes only from this derivation. A
        // payload that is not an object, such as JSON null, leaves payload null and keeps the
        // stored counts.
        if (jo.has("payload")) {
            JsonElement je = jo.get("payload");
            if (je.isJsonObject()) {
                String pload = je.toString();
                item.payload = (JsonObject) new JsonParser().parse(pload);
                item.initializeFromPayload();
            }
        } else {
            item.payload = null;
        }
        item.errorMessage = TelvetixApplication.getString(jo, "errorMessage", null);
        item.code = TelvetixApplication.getString(jo, "code", null);
        item.arsPayloadMessage_id = TelvetixApplication.getString(jo, "arspmid", null);
        item.isUnseen = TelvetixApplication.getBoolean(jo, "isUnseen", false);
    }
}
