package com.pelrelio.sync;

import android.content.Context;

import com.pelrelio.parent.SettingsStore;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

/**
 * Mirrors one child's planner node ("sc/<child>") into SettingsStore: every slot key
 * "<li|mu|ap>_<day>_<hour>" with its value as "key@@@@value", and the app separator.
 */
public class DataSync {
    private static final String SEPARATOR_KEY = "se";

    private static Context appContext;
    private static Vector<SyncListener> listeners = new Vector();
    private static DatabaseReference database = null;
    private static String userKey = "";

    private static ValueEventListener valueListener = new ValueEventListener() {
        @Override
        public void onDataChange(DataSnapshot snapshot) {
            try {
                String child = snapshot.getKey();
                SettingsStore settings = SettingsStore.getInstance(appContext);
                ArrayList<String> planner = new ArrayList<String>();
                String separator = "_";
                for (DataSnapshot entry : snapshot.getChildren()) {
                    String value = SyncUtils.getStringValue(entry, null);
                    if (value == null) continue;
                    if (SEPARATOR_KEY.equals(entry.getKey())) {
                        separator = value;
                    } else {
                        planner.add(entry.getKey() + "@@@@" + value);
                    }
                }
                settings.setPlanner(child, planner);
                settings.setPlannerDelimiter(child, separator);
            } catch (Exception e) {
            }
            notifyData();
        }

        @Override
        public void onCancelled(DatabaseError databaseError) {
            notifyCancelled();
        }
    };

    private static void notifyStarted() {
        try {
            synchronized (listeners) {
                Enumeration<SyncListener> elements = listeners.elements();
                while (elements.hasMoreElements()) {
                    elements.nextElement().onSyncStarted();
                }
            }
        } catch (Exception e) {
        }
    }

    private static void notifyData() {
        try {
            synchronized (listeners) {
                Enumeration<SyncListener> elements = listeners.elements();
                while (elements.hasMoreElements()) {
                    elements.nextElement().onDataChanged();
                }
            }
        } catch (Exception e) {
        }
    }

    private static void notifyFinished() {
        try {
            synchronized (listeners) {
                Enumeration<SyncListener> elements = listeners.elements();
                while (elements.hasMoreElements()) {
                    elements.nextElement().onSyncFinished();
                }
            }
        } catch (Exception e) {
        }
    }

    private static void notifyCancelled() {
        try {
            synchronized (listeners) {
                Enumeration<SyncListener> elements = listeners.elements();
                while (elements.hasMoreElements()) {
                    elements.nextElement().onSyncCancelled();
                }
            }
        } catch (Exception e) {
        }
    }

    public static void register(Context context, String child, boolean notifyIfReady, SyncListener listener) {
        try {
            SyncUtils.init(context);
            appContext = context.getApplicationContext();
            synchronized (listeners) {
                if (!userKey.equals(child)) {
                    if (database != null) {
                        database.removeEventListener(valueListener);
                        database = null;
                    }
                    userKey = child;
                }
                if (!listeners.contains(listener)) {
                    listeners.addElement(listener);
                }
                if (database == null) {
                    database = DatabasePaths.scRef(userKey);
                    database.addValueEventListener(valueListener);
                    database.keepSynced(true);
                } else if (notifyIfReady) {
                    listener.onDataChanged();
                }
            }
        } catch (Exception e) {
        }
    }

    public static void unregister(SyncListener listener) {
        try {
            synchronized (listeners) {
                listeners.remove(listener);
                if (listeners.size() == 0 && database != null) {
                    database.removeEventListener(valueListener);
                    database = null;
                    userKey = "";
                }
            }
        } catch (Exception e) {
        }
    }

    // Slot keys, relative to DatabasePaths.scPath(child)
    public static String getSeparatorPath() {
        return SEPARATOR_KEY;
    }

    public static String getAccessPath(int day, int hour) {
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
        try {
            notifyStarted();
            FirebaseDatabase.getInstance().getReference().updateChildren(updates).addOnSuccessListener(new OnSuccessListener<Void>() {
                @Override
                public void onSuccess(Void aVoid) {
                    EventLogger.logEvent(child, 8, UserSession.getUserId(), "");
                    notifyFinished();
                    if (cb != null) cb.onSuccess();
                }
            }).addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(Exception e) {
                    notifyFinished();
                    if (cb != null) cb.onFailure();
                }
            });
        } catch (Exception e) {
            notifyFinished();
            if (cb != null) cb.onFailure();
        }
    }

    /**
     * Removes the given slot keys of the child's planner in one write.
     */
    public static void delete(String child, ArrayList<String> slots, ResultCallback cb) {
        Map<String, Object> updates = new HashMap<String, Object>();
        for (String slot : slots) {
            updates.put(DatabasePaths.scPath(child) + slot, null);
        }
        save(child, updates, cb);
    }
}
