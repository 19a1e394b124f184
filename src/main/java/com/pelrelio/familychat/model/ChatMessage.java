/*
 * Carries one message as ChatDatabase stores it through Gson, including the private readers map.
 * Gson serializes private fields too. A timeserver of 0 marks a message not yet on the server, and
 * both getStateReader and ChatDatabase.getChatTime rely on this. Read states are kept as text, so
 * the map serializes as string pairs.
 */
package com.pelrelio.familychat.model;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.HashMap;
import java.util.Map;

/**
 * One message of a room. Two messages are equal when room and message id are equal. readers maps
 * a user id to its read state as text ("3" = read).
 */
public class ChatMessage {
    public String idMsg;
    public String idRoom;
    public String idSender;
    public String text;
    public long timestamp;
    public long timeserver;
    /**
     * Starts empty rather than null.
     */
    public String attach = "";
    private HashMap<String, String> readers = new HashMap<String, String>();

    public ChatMessage() {
    }

    public ChatMessage(String idRoom) {
        this.idRoom = idRoom;
    }

    public void setReader(Map<String, String> readers) {
        // Copies the map, so later changes to the caller's map do not reach the message.
        this.readers = new HashMap<String, String>(readers);
    }

    public void setReader(String uid, int state) {
        readers.put(uid, String.valueOf(state));
    }

    public boolean isReadBy(String uid) {
        return "3".equals(readers.get(uid));
    }

    public String getReaderAsString() {
        return new Gson().toJson(readers);
    }

    public void setReaderFromString(String json) {
        HashMap<String, String> parsed = new Gson().fromJson(json, new TypeToken<HashMap<String, String>>() {}.getType());
        // Gson returns null for a JSON null, so an empty map replaces it. This keeps isReadBy and
        // getStateReader from ever meeting null.
        readers = parsed != null ? parsed : new HashMap<String, String>();
    }

    public void setAttach(String attach) {
        this.attach = attach;
    }

    /**
     * 0 = not on the server yet, 1 = nobody else read it, 2 = some members read it, 3 = every
     * other member of a room of memberCount users read it.
     */
    public int getStateReader(int memberCount, String uid) {
        if (timeserver == 0) return 0;
        int read = 0;
        for (Map.Entry<String, String> entry : readers.entrySet()) {
            // The caller's own uid is skipped, so reading one's own message never counts.
            if (!entry.getKey().equals(uid) && "3".equals(entry.getValue())) read++;
        }
        if (read == 0) return 1;
        // With memberCount 4, two other members at "3" give 2. A third reader gives 3 >= 3 and so
        // 3.
        return read >= memberCount - 1 ? 3 : 2;
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof ChatMessage)) return false;
        ChatMessage m = (ChatMessage) other;
        // A message with no idMsg equals no message, itself included, so list lookups never match
        // it.
        return idMsg != null && idMsg.equals(m.idMsg) && (idRoom == null ? m.idRoom == null : idRoom.equals(m.idRoom));
    }

    @Override
    public int hashCode() {
        // Uses only idMsg, which equal messages always share, so the hash agrees with equals.
        return idMsg == null ? 0 : idMsg.hashCode();
    }
}
