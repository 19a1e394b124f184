/*
 * Keeps the signed-in user's chat state in one private SharedPreferences file, one key per value.
 * The own user, contacts and friends use plain keys. Per-contact and per-room data uses keys made
 * of a prefix and the id (nick_, type_, roomname_, roomusers_, messages_ and so on). Lists and
 * messages are stored as JSON through one Gson instance. Messages are also held in memory per
 * room: getMessages loads them lazily and setMessages replaces them, and only these two and reset
 * synchronize on the instance. Writes use apply, so other reads see them at once and they reach
 * the disk later.
 */
package com.pelrelio.familychat;

import android.content.Context;
import android.content.SharedPreferences;

import com.pelrelio.familychat.model.ChatContact;
import com.pelrelio.familychat.model.ChatMessage;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Local chat store, kept in the private "chatdatabase" preferences: the own user, contacts,
 * rooms and the messages of each room (as JSON lists).
 */
public class ChatDatabase {
    /**
     * The one shared store, created on the first getInstance call and kept for the life of the
     * process.
     */
    private static ChatDatabase instance;
    private final SharedPreferences preferences;
    private final Gson gson = new Gson();
    /**
     * The messages of each room read so far: every list handed out holds these same objects, so
     * a shown message gets the server time and readers that the sync writes into it.
     */
    private final HashMap<String, ArrayList<ChatMessage>> messageCache = new HashMap<String, ArrayList<ChatMessage>>();

    private ChatDatabase(Context context) {
        // The application context is kept rather than the caller's, so a store created from an
        // activity does not keep that activity alive.
        preferences = context.getApplicationContext().getSharedPreferences("chatdatabase", Context.MODE_PRIVATE);
    }

    /**
     * Synchronized so that two threads asking at the same time still get the same store.
     */
    public static synchronized ChatDatabase getInstance(Context context) {
        if (instance == null) {
            instance = new ChatDatabase(context);
        }
        return instance;
    }

    /**
     * Wipes everything stored.
     */
    public synchronized void reset() {
        // The cache is cleared as well; otherwise getMessages would keep returning rooms that the
        // cleared preferences no longer hold.
        messageCache.clear();
        preferences.edit().clear().apply();
    }

    public void clearAll() {
        reset();
    }

    // ===== own user =====

    public void setName(String name) {
        preferences.edit().putString("name", name).apply();
    }

    public String getOwnName() {
        // Returns an empty string, never null, when no name was stored.
        return preferences.getString("name", "");
    }

    public void setKind(int kind) {
        preferences.edit().putInt("kind", kind).apply();
    }

    public void setContacts(ArrayList<ChatContact> contacts) {
        preferences.edit().putString("contacts", gson.toJson(contacts)).apply();
    }

    public ArrayList<ChatContact> getContacts() {
        // A missing key parses as "[]", an empty list. A stored JSON null parses to null, and the
        // next line turns that into an empty list. The whole list is parsed again on every call.
        ArrayList<ChatContact> contacts = gson.fromJson(preferences.getString("contacts", "[]"), new TypeToken<ArrayList<ChatContact>>() {}.getType());
        return contacts != null ? contacts : new ArrayList<ChatContact>();
    }

    /**
     * Null when the id is not a contact.
     */
    public ChatContact getContact(String id) {
        for (ChatContact contact : getContacts()) {
            // Returns the first contact with that id, so a second entry with the same id is never
            // returned.
            if (contact.id.equals(id)) return contact;
        }
        return null;
    }

    public void setFriends(ArrayList<String> friends) {
        preferences.edit().putString("friends", gson.toJson(friends)).apply();
    }

    public ArrayList<String> getFriends() {
        return getList("friends");
    }

    // ===== contacts (my/<id>) =====

    public void setNickname(String id, String nickname) {
        // Per-id keys are stored apart from the contacts JSON, so replacing the contact list
        // leaves them in place until reset.
        preferences.edit().putString("nick_" + id, nickname).apply();
    }

    public String getName(String id) {
        return preferences.getString("nick_" + id, "");
    }

    public String getDisplayName(String id) {
        return getName(id);
    }

    public void setType(String id, int type) {
        preferences.edit().putInt("type_" + id, type).apply();
    }

    public int getFriendState(String id) {
        // Reads the value that setType writes, or 0 when the id was never given a type.
        return preferences.getInt("type_" + id, 0);
    }

    public void setOnline(String id, boolean on) {
        preferences.edit().putBoolean("online_" + id, on).apply();
    }

    public boolean isOnline(String id) {
        return preferences.getBoolean("online_" + id, false);
    }

    public void setTimestamp(String id, long timestamp) {
        // Stored under the seen_ prefix, separate from the message server times that getChatTime
        // reads.
        preferences.edit().putLong("seen_" + id, timestamp).apply();
    }

    // ===== rooms (mn/<room>/da) =====

    public void setRoomName(String room, String name) {
        preferences.edit().putString("roomname_" + room, name).apply();
    }

    public String getRoomName(String room) {
        return preferences.getString("roomname_" + room, "");
    }

    public String getChatName(String id) {
        return getRoomName(id);
    }

    /**
     * "de" of the room: the serial of the child the group belongs to.
     */
    public void setChatOwner(String room, String owner) {
        preferences.edit().putString("roomowner_" + room, owner).apply();
    }

    public String getChatOwner(String id) {
        return preferences.getString("roomowner_" + id, "");
    }

    public String getGroupId(String id) {
        return getChatOwner(id);
    }

    public void setChatImage(String room, String image) {
        preferences.edit().putString("roomimage_" + room, image).apply();
    }

    public void setRoomTitle(String room, String title) {
        preferences.edit().putString("roomtitle_" + room, title).apply();
    }

    public void setRoomUsers(String room, ArrayList<String> users) {
        preferences.edit().putString("roomusers_" + room, gson.toJson(users)).apply();
    }

    public ArrayList<String> getMemberIds(String room) {
        // The room's member ids, or an empty list when none are stored for the room.
        return getList("roomusers_" + room);
    }

    public ArrayList<String> getChatMembers(String room) {
        return getMemberIds(room);
    }

    public int getMemberCount(String room) {
        // Parses the stored JSON on each call and gives 0 for an unknown room.
        return getMemberIds(room).size();
    }

    // ===== messages =====

    public synchronized ArrayList<ChatMessage> getMessages(String room) {
        // The first read of a room parses its JSON once. Later reads skip the parse and use the
        // cached list.
        if (!messageCache.containsKey(room)) {
            ArrayList<ChatMessage> messages = gson.fromJson(preferences.getString("messages_" + room, "[]"), new TypeToken<ArrayList<ChatMessage>>() {}.getType());
            messageCache.put(room, messages != null ? messages : new ArrayList<ChatMessage>());
        }
        // Returns a new list over the same message objects. Callers may add or remove entries
        // freely, but changing a message changes the cached one too.
        return new ArrayList<ChatMessage>(messageCache.get(room));
    }

    public synchronized void setMessages(String room, ArrayList<ChatMessage> messages) {
        // The cache gets its own list, so later adds or removes on the caller's list do not reach
        // it. The message objects themselves stay shared.
        messageCache.put(room, new ArrayList<ChatMessage>(messages));
        // The JSON is written from the caller's list as it is at this moment.
        preferences.edit().putString("messages_" + room, gson.toJson(messages)).apply();
    }

    /**
     * The last server time stored for the room, 0 when none.
     */
    public long getChatTime(String room) {
        // Starts at 0, so a room with no messages, or only unsent ones (timeserver 0), gives 0.
        // For server times 120, 0 and 95 the result is 120.
        long time = 0;
        for (ChatMessage message : getMessages(room)) {
            time = Math.max(time, message.timeserver);
        }
        return time;
    }

    private ArrayList<String> getList(String key) {
        // Used for both the friends and the room member lists, with the same empty-list fallback
        // as getContacts.
        ArrayList<String> list = gson.fromJson(preferences.getString(key, "[]"), new TypeToken<ArrayList<String>>() {}.getType());
        return list != null ? list : new ArrayList<String>();
    }
}
