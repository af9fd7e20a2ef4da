/*
 * A DOCUMENT-typed UploadItem that records a document's names, content type, timestamp, attempt
 * count and error state, and persists them as JSON. When a sent document also needs a chat
 * message, that message and its chat id are stored in the same JSON object. This lets both be
 * rebuilt together by createFromJsonObject.
 */
package io.telvetix.rcs.misc;

import com.google.gson.JsonObject;

import io.telvetix.rcs.TelvetixApplication;

public class DocumentItem extends UploadItem {
    public String documentName;
    public String fileName;
    public String contentType;
    public long timestamp;
    public int attempts;

    // On send of a document, we need to also record a chat message that references it
    public ChatMessage chatMessage;
    public String chatId;

    /**
     * Fixing itemType here makes getAsJsonObject record the DOCUMENT tag (1). The reader never
     * reads "itemType" back, so the tag comes from here.
     */
    public DocumentItem() {
        this.itemType = DOCUMENT;
    }

    public JsonObject getAsJsonObject() {
        JsonObject jobj = new JsonObject();
        jobj.addProperty("itemType", itemType);
        jobj.addProperty("documentName", documentName);
        jobj.addProperty("fileName", fileName);
        jobj.addProperty("contentType", contentType);
        jobj.addProperty("timestamp", timestamp);
        jobj.addProperty("attempts", attempts);
        jobj.addProperty("errorMessage", errorMessage);
        jobj.addProperty("code", code);
        // The message is written only when both it and chatId are set; if either is null, both are
        // dropped.
        if (chatMessage != null && chatId != null) {
            jobj.addProperty("chatId", chatId);
            JsonObject chatJsonObject = chatMessage.getAsJsonObject();
            jobj.add("chatMessage", chatJsonObject);
        }
        return jobj;
    }

    /**
     * Missing numeric keys default to 0 and missing strings default to null.
     */
    public static DocumentItem createFromJsonObject(JsonObject jobj) {
        DocumentItem item = new DocumentItem();
        item.documentName = TelvetixApplication.getString(jobj, "documentName", null);
        item.fileName = TelvetixApplication.getString(jobj, "fileName", null);
        item.contentType = TelvetixApplication.getString(jobj, "contentType", null);
        item.timestamp = TelvetixApplication.getLong(jobj, "timestamp", 0);
        item.attempts = TelvetixApplication.getInt(jobj, "attempts", 0);
        item.errorMessage = TelvetixApplication.getString(jobj, "errorMessage", null);
        item.code = TelvetixApplication.getString(jobj, "code", null);
        // The chat message is rebuilt only when a non-null "chatId" accompanies it, mirroring the
        // condition used by the writer.
        if (jobj.has("chatMessage")) {
            item.chatId = TelvetixApplication.getString(jobj, "chatId", null);
            if (item.chatId != null) {
                JsonObject cmjo = jobj.getAsJsonObject("chatMessage");
                item.chatMessage = ChatMessage.createFromJsonObject(cmjo);
            }
        }
        return item;
    }
}
