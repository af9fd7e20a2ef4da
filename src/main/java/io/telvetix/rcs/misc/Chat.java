/*
 * Holds one chat room's state and converts it to and from JSON. The state is the room's members,
 * an unseen-message count, a timestamp high-water mark and its messages. The two name lists are
 * kept index-aligned, so entry i of preferredUsernames is the display name for entry i of
 * usernames. getAsJsonObject writes a version 1 object and serializes each message through
 * ChatMessage.getAsJsonObject. createFromJsonObject reverses this and accepts either a single
 * combined "users" array or separate name arrays. getKnownUsers and getUserlistAsString build
 * views from the lists.
 */
package io.telvetix.rcs.misc;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import io.telvetix.rcs.TelvetixApplication;

import java.util.ArrayList;
import java.util.List;

public class Chat {

    public String chatId;
    public String situationId;
    public String topic;
    /**
     * Parallel to preferredUsernames: the same index in both lists refers to the same member.
     */
    public List<String> usernames;
    public List<String> preferredUsernames;
    /**
     * Written and read under the JSON key "unseen".
     */
    public int unseenMessages;
    public List<ChatMessage> messages;
    public String timestampHighwaterMark;

    /**
     * Creating all three lists up front means the readers and loops below never meet a null list;
     * createFromJsonObject adds to them directly.
     */
    public Chat() {
        usernames = new ArrayList<>();
        preferredUsernames = new ArrayList<>();
        messages = new ArrayList<>();
    }

    /**
     * Pairs each username with the preferred name at the same index and marks every entry
     * inChatRoom. If preferredUsernames is shorter than usernames, get(i) throws
     * IndexOutOfBoundsException.
     */
    public ArrayList<KnownUser> getKnownUsers() {
        ArrayList<KnownUser> knownUsers = new ArrayList<>();
        for (int i = 0; i < usernames.size(); i++) {
            KnownUser ku = new KnownUser();
            ku.username = usernames.get(i);
            ku.preferredUsername = preferredUsernames.get(i);
            ku.inChatRoom = true;
            knownUsers.add(ku);
        }
        return knownUsers;
    }

    public JsonObject getAsJsonObject() {
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("v", 1);
        jsonObject.addProperty("chatId", chatId);
        jsonObject.addProperty("situationId", situationId);
        jsonObject.addProperty("topic", topic);
        jsonObject.addProperty("unseen", unseenMessages);
        jsonObject.addProperty("timestampHighwaterMark", timestampHighwaterMark);

        int i;
        JsonArray ja = new JsonArray();
        for (i = 0; i < usernames.size(); i++) {
            ja.add(usernames.get(i));
        }
        jsonObject.add("usernames", ja);

        ja = new JsonArray();
        for (i = 0; i < preferredUsernames.size(); i++) {
            ja.add(preferredUsernames.get(i));
        }
        jsonObject.add("preferredUsernames", ja);

        ja = new JsonArray();
        for (i = 0; i < messages.size(); i++) {
            JsonObject jobj = messages.get(i).getAsJsonObject();
            ja.add(jobj);
        }
        jsonObject.add("messages", ja);

        return jsonObject;
    }

    public static Chat createFromJsonObject(JsonObject jo) {
        int version = TelvetixApplication.getInt(jo, "v", 1);
        Chat chat = new Chat();
        chat.chatId = TelvetixApplication.getString(jo, "chatId", null);
        chat.situationId = TelvetixApplication.getString(jo, "situationId", null);
        chat.topic = TelvetixApplication.getString(jo, "topic", null);
        chat.timestampHighwaterMark = TelvetixApplication.getString(jo, "timestampHighwaterMark", null);
        // When "unseen" is absent the count keeps its default of 0.
        if (jo.has("unseen"))
            chat.unseenMessages = TelvetixApplication.getInt(jo, "unseen", 0);
        int i;
        // In the single-list form each name fills both lists, so they stay aligned. For example,
        // "users":["ann","bo"] gives usernames [ann, bo] and preferredUsernames [ann, bo].
        if (jo.has("users")) {         // single list used for both username and preferred username
            JsonArray ukArray = jo.get("users").getAsJsonArray();
            for (i = 0; i < ukArray.size(); i++) {
                chat.usernames.add(ukArray.get(i).getAsString());
                chat.preferredUsernames.add(ukArray.get(i).getAsString());
            }
        } else if (jo.has("usernames") && jo.has("preferredUsernames")) {
            JsonArray ukArray = jo.get("usernames").getAsJsonArray();
            for (i = 0; i < ukArray.size(); i++) {
                chat.usernames.add(ukArray.get(i).getAsString());
            }
            ukArray = jo.get("preferredUsernames").getAsJsonArray();
            for (i = 0; i < ukArray.size(); i++) {
                chat.preferredUsernames.add(ukArray.get(i).getAsString());
            }
        }
        // Each element must be a JSON object; otherwise Gson's getAsJsonObject throws
        // IllegalStateException.
        if (jo.has("messages")) {
            JsonArray ukArray = jo.get("messages").getAsJsonArray();
            for (i = 0; i < ukArray.size(); i++) {
                JsonObject m = ukArray.get(i).getAsJsonObject();
                ChatMessage msg = ChatMessage.createFromJsonObject(m);
                chat.messages.add(msg);
            }
        }
        return chat;
    }

    /**
     * Joins the preferred names with ", ", so [Ann, Bo] becomes "Ann, Bo" and an empty list gives
     * "".
     */
    public String getUserlistAsString() {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < preferredUsernames.size(); i++) {
            if (i > 0) {
                sb.append(", ");
            }
            sb.append(preferredUsernames.get(i));
        }
        return sb.toString();
    }
}
