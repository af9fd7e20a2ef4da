/*
 * Represents one chat message (sender, text, type, timestamp and an optional media duration) and
 * round-trips it through JSON. The duration travels inside an optional "metadata" object. The view
 * holder, bitmap, position and localInsertion fields are not written by getAsJsonObject.
 */
package io.telvetix.rcs.misc;

import android.graphics.Bitmap;

import com.google.gson.JsonObject;

import io.telvetix.rcs.TelvetixApplication;
import io.telvetix.rcs.adapters.ChatroomAdapter;

public class ChatMessage {
    public enum MsgType { TEXT, VAUDIO, VVIDEO, VIMAGE, HTML, PDF, DEEPLINK }
    public String from;
    public String message;
    public ChatroomAdapter.ViewHolder vh;
    public MsgType type;
    public String timestamp;
    public Bitmap bitmap;             // transient for display of images
    /**
     * -1 marks "no duration"; getMetadata writes the duration only when it is positive.
     */
    public double durationInSeconds = -1;
    public int position;
    public boolean localInsertion;              // we track on-the-fly insertions after we start displaying the room
    public ChatMessage() {
        localInsertion = false;
    }

    public JsonObject getAsJsonObject() {
        JsonObject jo = new JsonObject();
        jo.addProperty("v", 1);
        jo.addProperty("message", message);
        jo.addProperty("fromuser", from);
        // type must be set before serializing, because name() on a null enum throws
        // NullPointerException.
        jo.addProperty("type", type.name());
        jo.addProperty("timestamp", timestamp);
        JsonObject metadata = getMetadata();
        if (metadata != null) {
            jo.add("metadata", metadata);
        }
        return jo;
    }

    /**
     * Returns null unless the duration is above 0, so the caller omits "metadata". For example,
     * 12.5 gives {"durationInSeconds":12.5}, while 0 or -1 gives null.
     */
    public JsonObject getMetadata() {
        JsonObject metaData = null;
        if (this.durationInSeconds > 0) {
            metaData = new JsonObject();
            metaData.addProperty("durationInSeconds", this.durationInSeconds);
        }
        return metaData;
    }

    public static ChatMessage createFromJsonObject(JsonObject jo) {
        int schema = TelvetixApplication.getInt(jo, "v", 1);
        ChatMessage msg = new ChatMessage();
        msg.message = TelvetixApplication.getString(jo, "message", null);
        msg.from = TelvetixApplication.getString(jo, "fromuser", null);
        // A missing "type" falls back to TEXT. A string that matches no MsgType constant makes
        // valueOf throw IllegalArgumentException.
        String type = TelvetixApplication.getString(jo, "type", MsgType.TEXT.toString());
        msg.type = MsgType.valueOf(type);
        msg.timestamp = TelvetixApplication.getString(jo, "timestamp", null);
        // A metadata object without "durationInSeconds" leaves the duration at -1.
        if (jo.has("metadata")) {
            JsonObject metaData = jo.getAsJsonObject("metadata");
            msg.durationInSeconds = TelvetixApplication.getDouble(metaData, "durationInSeconds", -1.0);
        }
        return msg;
    }
}
