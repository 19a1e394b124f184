/*
 * Callbacks through which ContactSync reports resets, errors, coming online and contact updates.
 */
package com.pelrelio.familychat.service;

import java.util.ArrayList;

public interface SyncListener {
    void onReset();
    void onError();
    void onOnline();
    void onContactsUpdated(ArrayList<String> contacts, ArrayList<Long> chattimes, ArrayList<String> friends);
}
