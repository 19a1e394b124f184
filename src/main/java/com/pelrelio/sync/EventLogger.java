/*
 * Appends one change record under a fresh push key of the device's changes node; exceptions are
 * ignored and nothing waits for the write.
 */
package com.pelrelio.sync;

import com.google.firebase.database.ServerValue;

import java.util.HashMap;
import java.util.Map;

/**
 * Records who changed what on a device under the "ch" root: code 4 apps, 5 settings, 6 calls,
 * 8 planner, 9 profile, 10 filter.
 */
public class EventLogger {

    public static void logEvent(String serial, int code, String user, String extra) {
        try {
            Map<String, Object> entry = new HashMap<String, Object>();
            entry.put("co", code);
            entry.put("us", user);
            entry.put("ex", extra);
            // A placeholder that the server replaces with its own time.
            entry.put("ts", ServerValue.TIMESTAMP);
            DatabasePaths.changesRef(serial).push().setValue(entry);
        } catch (Exception e) {
        }
    }
}
