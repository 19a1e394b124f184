package com.pelrelio.familychat.service;

/**
 * Three callbacks; only onRoomRemoved carries a value, the room id.
 */
public interface ChatSyncListener {
    void onReset();
    void onDone();
    void onRoomRemoved(String roomId);
}
