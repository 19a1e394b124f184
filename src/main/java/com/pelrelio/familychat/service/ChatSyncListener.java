package com.pelrelio.familychat.service;

/**
 * Three callbacks; only onRoomChanged carries a value, the room id.
 */
public interface ChatSyncListener {
    void onReset();
    void onDone();
    void onRoomChanged(String roomId);
}
