/*
 * Keeps the local copy of each child's listen window in step with the database and writes new
 * windows. register attaches a listener through the shared NodeWatch, which reads liRef for the
 * child. Each snapshot goes through store into SettingsStore under the snapshot's key.
 * sendSchedule writes the same three keys that store reads, so a window that is sent comes back
 * through store.
 */
package com.pelrelio.sync;

import android.content.Context;

import com.pelrelio.parent.SettingsStore;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseReference;

import java.util.HashMap;
import java.util.Map;

/**
 * Mirrors one child's "listen to me" window ("li/<child>": item "va", UTC start "in" and end "fi",
 * yyyyMMddHHmmss) into SettingsStore, and sends new windows.
 */
public class ScheduleSync {
    private static final NodeWatch watch = new NodeWatch() {
        @Override
        DatabaseReference ref(String uid) {
            return DatabasePaths.liRef(uid);
        }

        @Override
        void store(DataSnapshot snapshot) {
            // The snapshot key names the child, so each child's window lands under its own
            // entries.
            String child = snapshot.getKey();
            SettingsStore settings = SettingsStore.getInstance(appContext);
            // Missing values fall back to mode 0 and empty times, so a removed node resets the
            // stored window; a mode stored as the string "2" still reads as 2 through getIntChild.
            settings.setListenVal(child, SyncUtils.getIntChild(snapshot, "va", 0));
            settings.setListenStart(child, SyncUtils.getStringChild(snapshot, "in", ""));
            settings.setListenEnd(child, SyncUtils.getStringChild(snapshot, "fi", ""));
        }
    };

    public static void register(Context context, String child, boolean notifyIfReady, SyncListener listener) {
        watch.register(context, child, notifyIfReady, listener);
    }

    public static void unregister(SyncListener listener) {
        watch.unregister(listener);
    }

    /**
     * Sends item mode (0 = none) for the UTC window utcStart..utcEnd in one write.
     */
    public static void sendSchedule(final String child, String utcStart, String utcEnd, int mode) {
        // All three keys go into one map, so start, end and mode are written together rather than
        // in three separate calls.
        Map<String, Object> updates = new HashMap<String, Object>();
        updates.put(DatabasePaths.liPath(child) + "va", Integer.valueOf(mode));
        updates.put(DatabasePaths.liPath(child) + "in", utcStart);
        updates.put(DatabasePaths.liPath(child) + "fi", utcEnd);
        watch.write(child, 8, updates, null);
    }
}
