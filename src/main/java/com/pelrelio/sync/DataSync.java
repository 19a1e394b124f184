/*
 * Keeps one child's planner in SettingsStore. A shared NodeWatch watches DatabasePaths.scRef, each
 * snapshot is flattened into a list of "key@@@@value" strings plus a separator, and listeners then
 * hear onDataChanged. Writes go through save as full-path maps and are logged as planner events
 * (code 8). The path helpers build slot keys that callers append to DatabasePaths.scPath.
 */
package com.pelrelio.sync;

import android.content.Context;

import com.pelrelio.parent.SettingsStore;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseReference;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Mirrors one child's planner node ("sc/<child>") into SettingsStore: every slot key
 * "<li|mu|ap>_<day>_<hour>" with its value as "key@@@@value", and the app separator.
 */
public class DataSync {
    private static final String SEPARATOR_KEY = "se";

    private static final NodeWatch watch = new NodeWatch() {
        @Override
        DatabaseReference ref(String uid) {
            return DatabasePaths.scRef(uid);
        }

        @Override
        void store(DataSnapshot snapshot) {
            String child = snapshot.getKey();
            SettingsStore settings = SettingsStore.getInstance(appContext);
            ArrayList<String> planner = new ArrayList<String>();
            // This default applies when the node has no "se" entry, so such a planner is stored
            // with "_".
            String separator = "_";
            for (DataSnapshot entry : snapshot.getChildren()) {
                String value = SyncUtils.getStringValue(entry, null);
                // Entries for which getStringValue gives null are left out of both the list and
                // the separator.
                if (value == null) continue;
                if (SEPARATOR_KEY.equals(entry.getKey())) {
                    separator = value;
                } else {
                    // Example: key "li_2_9" with value "1" is stored as "li_2_9@@@@1".
                    planner.add(entry.getKey() + "@@@@" + value);
                }
            }
            settings.setPlanner(child, planner);
            settings.setPlannerDelimiter(child, separator);
        }
    };

    public static void register(Context context, String child, boolean notifyIfReady, SyncListener listener) {
        watch.register(context, child, notifyIfReady, listener);
    }

    public static void unregister(SyncListener listener) {
        watch.unregister(listener);
    }

    // Slot keys, relative to DatabasePaths.scPath(child)
    public static String getSeparatorPath() {
        return SEPARATOR_KEY;
    }

    public static String getAccessPath(int day, int hour) {
        // Example: day 3, hour 14 gives "li_3_14".
        return "li_" + day + "_" + hour;
    }

    public static String getOptionPath(int day, int hour) {
        return "mu_" + day + "_" + hour;
    }

    public static String getAppsPath(int day, int hour) {
        return "ap_" + day + "_" + hour;
    }

    // The three keys of one cell, as deleted by delete()
    public static String slotId(int day, int hour) {
        // These return the same keys as the three getters: slotId is the li key, slotStart the mu
        // key and slotEnd the ap key.
        return getAccessPath(day, hour);
    }

    public static String slotStart(int day, int hour) {
        return getOptionPath(day, hour);
    }

    public static String slotEnd(int day, int hour) {
        return getAppsPath(day, hour);
    }

    /**
     * Writes a multi-path map whose keys are full paths from the root (null deletes).
     */
    public static void save(final String child, Map<String, Object> updates, final ResultCallback cb) {
        watch.write(child, 8, updates, cb);
    }

    /**
     * Removes the given slot keys of the child's planner in one write.
     */
    public static void delete(String child, ArrayList<String> slots, ResultCallback cb) {
        Map<String, Object> updates = new HashMap<String, Object>();
        for (String slot : slots) {
            // A null value deletes that key in the multi-path update; an empty slots list sends an
            // empty map.
            updates.put(DatabasePaths.scPath(child) + slot, null);
        }
        save(child, updates, cb);
    }
}
