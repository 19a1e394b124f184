/*
 * Helpers the sync classes share. init stores the application context in a static field that other
 * classes read. The child readers turn loosely typed database values into strings, numbers or
 * booleans, returning a default instead of throwing. runIfConnected picks one of two callbacks
 * from the current network state.
 */
package com.pelrelio.sync;

import android.app.Activity;
import android.content.Context;
import android.widget.Toast;

import com.pelrelio.blabloo.R;
import com.pelrelio.parent.dialogs.NetworkMonitor;
import com.google.firebase.database.DataSnapshot;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.Map;

/**
 * Shared helpers of the sync classes: the application context, tolerant snapshot readers and the
 * connectivity check.
 */
public class SyncUtils {
    protected static Context appContext;

    public static void init(Context context) {
        // Storing the application context rather than an Activity keeps no screen alive in a
        // static field; UserSession.getDefaultName reads this field, so init must run first.
        appContext = context.getApplicationContext();
    }

    /**
     * Reads a child value. Numbers may arrive as Long, Double or String; a missing or unreadable
     * value gives def.
     */
    public static String getStringChild(DataSnapshot snapshot, String key, String def) {
        return getStringValue(snapshot.child(key), def);
    }

    public static int getIntChild(DataSnapshot snapshot, String key, int def) {
        // The narrowing cast keeps only the low 32 bits of any value outside the int range.
        return (int) getLongChild(snapshot, key, def);
    }

    public static long getLongChild(DataSnapshot snapshot, String key, long def) {
        return getLongValue(snapshot.child(key), def);
    }

    public static boolean getBooleanChild(DataSnapshot snapshot, String key, boolean def) {
        Object value = snapshot.child(key).getValue();
        // A number counts as true when it is nonzero; a string is true only for "true" in any
        // letter case, and any other string gives false rather than def; only a missing or
        // other-typed value gives def.
        if (value instanceof Boolean) return (Boolean) value;
        if (value instanceof Number) return ((Number) value).longValue() != 0;
        if (value instanceof String) return Boolean.parseBoolean((String) value);
        return def;
    }

    public static int getIntValue(DataSnapshot snapshot, int def) {
        return (int) getLongValue(snapshot, def);
    }

    public static String getStringValue(DataSnapshot snapshot, String def) {
        Object value = snapshot.getValue();
        // toString keeps the stored type's form: a Long 5 gives "5", while a Double 5.0 gives
        // "5.0".
        return value == null ? def : value.toString();
    }

    private static long getLongValue(DataSnapshot snapshot, long def) {
        Object value = snapshot.getValue();
        try {
            if (value instanceof Number) return ((Number) value).longValue();
            // Strings go through Double, so " 12.7 " is trimmed and truncated to 12; an unparsable
            // string throws inside the try and falls through to def, as does a map, a list or a
            // boolean.
            if (value instanceof String) return (long) Double.parseDouble(((String) value).trim());
        } catch (Exception e) {
        }
        return def;
    }

    public static Map<String, Object> parseJsonMap(String json) {
        // Gson turns JSON numbers held as Object into Double, so callers read a stored 3 as 3.0.
        return new Gson().fromJson(json, new TypeToken<Map<String, Object>>() {}.getType());
    }

    /**
     * Calls onSuccess when a network is connected, otherwise onFailure.
     */
    public static void runIfConnected(Context context, SyncCallback callback) {
        // The check runs synchronously on the caller's thread, and exactly one of the two
        // callbacks is called.
        if (NetworkMonitor.isNetworkConnected(context)) {
            callback.onSuccess();
        } else {
            callback.onFailure();
        }
    }

    public static void showConnectionError(Activity activity) {
        Toast.makeText(activity, activity.getString(R.string.errorconexion), Toast.LENGTH_LONG).show();
    }
}
