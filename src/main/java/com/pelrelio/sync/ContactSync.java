/*
 * Keeps a local copy of one child's contact node. A shared NodeWatch attaches to
 * DatabasePaths.contactsRef, each snapshot is copied field by field into SettingsStore, and
 * registered SyncListeners then hear onDataChanged. Edits go the other way one key at a time
 * through sendValue, which logs a settings change (code 5) on success. The local copy only follows
 * when the resulting snapshot comes back.
 */
package com.pelrelio.sync;

import android.content.Context;

import com.pelrelio.parent.SettingsStore;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseReference;

import java.util.Collections;
import java.util.Map;

/**
 * Mirrors the SOS and lock-screen contacts of one child (e-mails "e1".."e3", phone "tl", emergency
 * phone "te", parent phone "tp" and the lock-screen call flags "la" of co/&lt;serial&gt;) into
 * SettingsStore, and writes them back one key at a time.
 */
public class ContactSync {
    /**
     * Static, so every caller shares one watcher and one listener list, and only one child's
     * contacts are mirrored at a time.
     */
    private static final NodeWatch watch = new NodeWatch() {
        @Override
        DatabaseReference ref(String serial) {
            return DatabasePaths.contactsRef(serial);
        }

        @Override
        void store(DataSnapshot snapshot) {
            String serial = snapshot.getKey();
            SettingsStore settings = SettingsStore.getInstance(appContext);
            // A missing key stores the empty string, so a field removed remotely also clears the
            // local value instead of keeping the old one.
            settings.setEmail1(serial, SyncUtils.getStringChild(snapshot, "e1", ""));
            settings.setEmail2(serial, SyncUtils.getStringChild(snapshot, "e2", ""));
            settings.setEmail3(serial, SyncUtils.getStringChild(snapshot, "e3", ""));
            settings.setPhone(serial, SyncUtils.getStringChild(snapshot, "tl", ""));
            settings.setEmergencyPhone(serial, SyncUtils.getStringChild(snapshot, "te", ""));
            settings.setParentNewPhone(serial, SyncUtils.getStringChild(snapshot, "tp", ""));
            // "la" packs (activate, parents) as SettingsSync reads it: 3 (0,0), 1 (1,0), 2 (0,1), 0 (1,1).
            long la = SyncUtils.getLongChild(snapshot, "la", 3);
            if (la >= 0 && la <= 3) {
                // Example: la 2 gives activate 0 and parents 1.
                settings.setActivateKey(serial, (la == 0 || la == 1) ? 1 : 0);
                settings.setParentsKey(serial, (la == 0 || la == 2) ? 1 : 0);
            }
        }
    };

    /**
     * Watches serial's node, moving the database listener when another child is asked for. A
     * listener added while the node is already watched gets onDataChanged at once if
     * notifyIfReady is set.
     */
    public static void register(Context context, String serial, boolean notifyIfReady, SyncListener listener) {
        watch.register(context, serial, notifyIfReady, listener);
    }

    public static void unregister(SyncListener listener) {
        watch.unregister(listener);
    }

    public static void updateEmail1(String serial, String email) {
        sendValue(serial, "e1", email);
    }

    public static void updateEmail2(String serial, String email) {
        sendValue(serial, "e2", email);
    }

    public static void updateEmail3(String serial, String email) {
        sendValue(serial, "e3", email);
    }

    public static void updatePhone(String serial, String phone) {
        sendValue(serial, "tl", phone);
    }

    public static void updateEmergencyPhone(String serial, String phone) {
        sendValue(serial, "te", phone);
    }

    public static void sendParentPhone(String serial, String phone) {
        sendValue(serial, "tp", phone);
    }

    /**
     * The stored copy changes when the node's next snapshot arrives; listeners hear
     * onSyncStarted before the write and onSyncFinished after it, whatever the outcome.
     */
    private static void sendValue(final String serial, String key, String value) {
        // The key joins the contacts path and the field key into a path from the database root,
        // because NodeWatch.write updates from the root; code 5 logs a settings change on success.
        watch.write(serial, 5, Collections.<String, Object>singletonMap(DatabasePaths.contactsPath(serial) + key, value), null);
    }

    /**
     * Adds the parent's name for the child to a multi-path update map, in the child's contacts
     * node (the profile's "na" is the child phone's own).
     */
    public static void putChildName(Map<String, Object> values, String serial, String name) {
        // Only fills the caller's map; nothing is sent here.
        values.put(DatabasePaths.contactsPath(serial) + "na", name);
    }
}
