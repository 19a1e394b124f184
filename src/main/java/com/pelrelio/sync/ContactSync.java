package com.pelrelio.sync;

import android.content.Context;

import com.pelrelio.parent.SettingsStore;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;

import java.util.Enumeration;
import java.util.Map;
import java.util.Vector;

/**
 * Mirrors the SOS and lock-screen contacts of one child (e-mails "e1".."e3", phone "tl", emergency
 * phone "te", parent phone "tp" and the lock-screen call flags "la" of co/&lt;serial&gt;) into
 * SettingsStore, and writes them back one key at a time.
 */
public class ContactSync {
    private static Context appContext;
    private static Vector<SyncListener> listeners = new Vector<SyncListener>();
    private static DatabaseReference database = null;
    private static String userKey = "";

    private static ValueEventListener valueListener = new ValueEventListener() {
        @Override
        public void onDataChange(DataSnapshot snapshot) {
            try {
                String serial = snapshot.getKey();
                SettingsStore settings = SettingsStore.getInstance(appContext);
                settings.setEmail1(serial, SyncUtils.getStringChild(snapshot, "e1", ""));
                settings.setEmail2(serial, SyncUtils.getStringChild(snapshot, "e2", ""));
                settings.setEmail3(serial, SyncUtils.getStringChild(snapshot, "e3", ""));
                settings.setPhone(serial, SyncUtils.getStringChild(snapshot, "tl", ""));
                settings.setEmergencyPhone(serial, SyncUtils.getStringChild(snapshot, "te", ""));
                settings.setParentNewPhone(serial, SyncUtils.getStringChild(snapshot, "tp", ""));
                // "la" packs (activate, parents) as SettingsSync reads it: 3 (0,0), 1 (1,0), 2 (0,1), 0 (1,1).
                long la = SyncUtils.getLongChild(snapshot, "la", 3);
                if (la >= 0 && la <= 3) {
                    settings.setActivateKey(serial, (la == 0 || la == 1) ? 1 : 0);
                    settings.setParentsKey(serial, (la == 0 || la == 2) ? 1 : 0);
                }
            } catch (Exception e) {
            }
            notifyListeners(1);
        }

        @Override
        public void onCancelled(DatabaseError databaseError) {
            notifyListeners(3);
        }
    };

    /**
     * 0 onSyncStarted, 1 onDataChanged, 2 onSyncFinished, 3 onSyncCancelled.
     */
    private static void notifyListeners(int event) {
        try {
            synchronized (listeners) {
                Enumeration<SyncListener> elements = listeners.elements();
                while (elements.hasMoreElements()) {
                    SyncListener listener = elements.nextElement();
                    if (event == 0) listener.onSyncStarted();
                    else if (event == 1) listener.onDataChanged();
                    else if (event == 2) listener.onSyncFinished();
                    else listener.onSyncCancelled();
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Watches serial's node, moving the database listener when another child is asked for. A
     * listener added while the node is already watched gets onDataChanged at once if
     * notifyIfReady is set.
     */
    public static void register(Context context, String serial, boolean notifyIfReady, SyncListener listener) {
        try {
            SyncUtils.init(context);
            appContext = context.getApplicationContext();
            synchronized (listeners) {
                if (!userKey.equals(serial)) {
                    if (database != null) {
                        database.removeEventListener(valueListener);
                        database = null;
                    }
                    userKey = serial;
                }
                if (!listeners.contains(listener)) {
                    listeners.addElement(listener);
                }
                if (database == null) {
                    database = DatabasePaths.contactsRef(userKey);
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
        try {
            notifyListeners(0);
            DatabasePaths.contactsRef(serial).child(key).setValue(value).addOnSuccessListener(new OnSuccessListener<Void>() {
                @Override
                public void onSuccess(Void aVoid) {
                    EventLogger.logEvent(serial, 5, UserSession.getUserId(), "");
                    notifyListeners(2);
                }
            }).addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(Exception e) {
                    notifyListeners(2);
                }
            });
        } catch (Exception e) {
            notifyListeners(2);
        }
    }

    /**
     * Adds the parent's name for the child to a multi-path update map, in the child's contacts
     * node (the profile's "na" is the child phone's own).
     */
    public static void putChildName(Map<String, Object> values, String serial, String name) {
        values.put(DatabasePaths.contactsPath(serial) + "na", name);
    }
}
