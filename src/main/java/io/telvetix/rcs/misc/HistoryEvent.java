/*
 * Records an item's receipt and response times, its title, body, item type, error message and
 * code, and whether it was deleted or retracted. getAsJsonObject and createFromJsonObject use
 * identical flat key names, so an event round-trips unchanged.
 */
package io.telvetix.rcs.misc;

import com.google.gson.JsonObject;

import io.telvetix.rcs.TelvetixApplication;

public class HistoryEvent {
    public long receiptTimestamp;
    public long responseTimestamp;
    public String title;
    public String body;
    public int itemType;
    public String errorMessage;
    public String code;
    public boolean wasDeleted;
    public boolean wasRetracted;

    public JsonObject getAsJsonObject() {
        JsonObject jo = new JsonObject();
        jo.addProperty("receiptTimestamp", receiptTimestamp);
        jo.addProperty("responseTimestamp", responseTimestamp);
        jo.addProperty("title", title);
        jo.addProperty("body", body);
        jo.addProperty("itemType", itemType);
        jo.addProperty("errorMessage", errorMessage);
        jo.addProperty("code", code);
        jo.addProperty("wasDeleted", wasDeleted);
        jo.addProperty("wasRetracted", wasRetracted);
        return jo;
    }

    /**
     * Every key is optional: a missing timestamp or itemType becomes 0, a missing string becomes
     * null and a missing flag becomes false, so an empty object yields a blank event.
     */
    public static HistoryEvent createFromJsonObject(JsonObject jo) {
        HistoryEvent he = new HistoryEvent();
        he.receiptTimestamp = TelvetixApplication.getLong(jo, "receiptTimestamp", 0);
        he.responseTimestamp = TelvetixApplication.getLong(jo, "responseTimestamp", 0);
        he.title = TelvetixApplication.getString(jo, "title", null);
        he.body = TelvetixApplication.getString(jo, "body", null);
        he.itemType = TelvetixApplication.getInt(jo, "itemType", 0);
        he.errorMessage = TelvetixApplication.getString(jo, "errorMessage", null);
        he.code = TelvetixApplication.getString(jo, "code", null);
        he.wasDeleted = TelvetixApplication.getBoolean(jo, "wasDeleted", false);
        he.wasRetracted = TelvetixApplication.getBoolean(jo, "wasRetracted", false);
        return he;
    }
}
