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

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

/**
 * Mirrors one child's "listen to me" window ("li/<child>": item "va", UTC start "in" and end "fi",
 * yyyyMMddHHmmss) into SettingsStore, and sends new windows.
 */
public class ScheduleSync {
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
                settings.setListenVal(child, SyncUtils.getIntChild(snapshot, "va", 0));
                settings.setListenStart(child, SyncUtils.getStringChild(snapshot, "in", ""));
                settings.setListenEnd(child, SyncUtils.getStringChild(snapshot, "fi", ""));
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
                    database = DatabasePaths.liRef(userKey);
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

    /**
     * Sends item mode (0 = none) for the UTC window utcStart..utcEnd in one write.
     */
    public static void sendSchedule(final String child, String utcStart, String utcEnd, int mode) {
        try {
            notifyStarted();
            Map<String, Object> updates = new HashMap<String, Object>();
            updates.put(DatabasePaths.liPath(child) + "va", Integer.valueOf(mode));
            updates.put(DatabasePaths.liPath(child) + "in", utcStart);
            updates.put(DatabasePaths.liPath(child) + "fi", utcEnd);
            FirebaseDatabase.getInstance().getReference().updateChildren(updates).addOnSuccessListener(new OnSuccessListener<Void>() {
                @Override
                public void onSuccess(Void aVoid) {
                    EventLogger.logEvent(child, 8, UserSession.getUserId(), "");
                    notifyFinished();
                }
            }).addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(Exception e) {
                    notifyFinished();
                }
            });
        } catch (Exception e) {
            notifyFinished();
        }
    }
}
