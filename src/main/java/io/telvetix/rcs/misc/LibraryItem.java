/*
 * A LIBRARYITEM-typed RunnableItem. It is restored from stored JSON through the shared
 * RunnableItem reader, or built from an ARS page-set object whose details become its payload.
 * clone produces a copy for separate use.
 */
package io.telvetix.rcs.misc;

import com.google.gson.JsonObject;

import io.telvetix.rcs.TelvetixApplication;

public class LibraryItem extends RunnableItem {

    public LibraryItem() {
        this.itemType = LIBRARYITEM;
    }

    /**
     * The copy shares the same JsonObject and WebViewHelper references as the original. Fields not
     * assigned here (creationTimestamp, payloadAsString, isClient, arsPayloadMessage_id and
     * isUnseen) keep their constructor defaults.
     */
    public LibraryItem clone() {
        LibraryItem item = new LibraryItem();
        item.receiptTimestamp = receiptTimestamp;
        item.responseTimestamp = responseTimestamp;
        item.title = title;
        item.body = body;
        item.widgetCount = widgetCount;
        item.badgeCount = badgeCount;
        item.payload = payload;
        item.code = code;
        item.errorMessage = errorMessage;
        item.wvh = wvh;
        item.uploadAndTerminate = uploadAndTerminate;
        item.uploadRequestObject = uploadRequestObject;
        item.responsePayload = responsePayload;
        item.responseTopic = responseTopic;
        return item;
    }

    public static LibraryItem createFromJsonObject(JsonObject jo) {
        LibraryItem item = new LibraryItem();
        RunnableItem.createFromJsonObject(item, jo);
        return item;
    }

    /**
     * The whole details object becomes the payload, and isClient is set to true. The title comes
     * from "name", and the body defaults to "". Counts are set only when "views" is an object:
     * widgetCount is its key count, so three views give 3. When "options" is also an object,
     * badgeCount and the body come from options' "badgeCount" and "description", defaulting to 0
     * and "". Without views both counts stay 0.
     */
    public static LibraryItem createFromArsPageSetObject(JsonObject arsDetails) {
        LibraryItem item = new LibraryItem();
        item.isClient = true;
        item.title = TelvetixApplication.getString(arsDetails, "name", null);
        item.body = TelvetixApplication.getString(arsDetails, "body", "");
        item.payload = arsDetails;
        item.payloadAsString = arsDetails.toString();
        if (arsDetails.has("views") && arsDetails.get("views").isJsonObject()) {
            JsonObject views = arsDetails.getAsJsonObject("views");
            item.widgetCount = views.entrySet().size();
            int badgeCount = 0;
            if (item.payload.has("options") && item.payload.get("options").isJsonObject()) {
                JsonObject options = item.payload.getAsJsonObject("options");
                badgeCount = TelvetixApplication.getInt(options,"badgeCount", 0);
                item.body = TelvetixApplication.getString(options,"description", "");
            }
            item.badgeCount = badgeCount;
        }
        return item;
    }
}
