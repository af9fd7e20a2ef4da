/*
 * A NOTIFICATION-typed RunnableItem, restored from JSON by the shared RunnableItem reader.
 */
package io.telvetix.rcs.misc;

import com.google.gson.JsonObject;

public class Notification extends RunnableItem {

    public Notification() {
        this.itemType = NOTIFICATION;
    }

    /**
     * The constructor sets itemType before the shared reader fills in the remaining fields.
     */
    public static Notification createFromJsonObject(JsonObject jo) {
        Notification note = new Notification();
        RunnableItem.createFromJsonObject(note, jo);
        return note;
    }
}
