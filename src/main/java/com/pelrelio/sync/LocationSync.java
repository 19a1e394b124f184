package com.pelrelio.sync;

import android.content.Context;

import com.pelrelio.parent.SettingsStore;
import com.pelrelio.parent.geo.GeoItem;
import com.pelrelio.parent.geo.GeoItemStore;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.text.SimpleDateFormat;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;
import java.util.Vector;

/**
 * Positions one child's phone reports under po/&lt;serial&gt;/lc/&lt;yyyyMMddHHmmss UTC&gt; {la, lo, ad},
 * stored locally through GeoItemStore, and the follow-me flag po/&lt;serial&gt;/fm (1 on, 0 off),
 * kept in SettingsStore as geocheck 7 (on) / 8 (off).
 */
public class LocationSync {
    private static Context appContext;
    private static Vector<SyncListener> listeners = new Vector<SyncListener>();
    private static DatabaseReference ref = null;
    private static String currentUid = "";
    private static ValueEventListener listener = new ValueEventListener() {
        @Override
        public void onCancelled(DatabaseError error) {
            notifyCancelled();
        }

        @Override
        public void onDataChange(DataSnapshot snapshot) {
            try {
                String uid = snapshot.getKey();
                SimpleDateFormat utc = new SimpleDateFormat("yyyyMMddHHmmss");
                utc.setTimeZone(TimeZone.getTimeZone("UTC"));
                SimpleDateFormat local = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
                GeoItemStore store = new GeoItemStore(appContext, uid, false);
                for (DataSnapshot child : snapshot.child("lc").getChildren()) {
                    if (!child.hasChild("la") || !child.hasChild("lo")) continue;
                    String key = child.getKey();
                    String name = key;
                    try {
                        name = local.format(utc.parse(key));
                    } catch (Exception e) {
                    }
                    double lat = Double.parseDouble(SyncUtils.getStringChild(child, "la", "0"));
                    double lng = Double.parseDouble(SyncUtils.getStringChild(child, "lo", "0"));
                    // The key goes in city, the sort key: newest first when sorted descending.
                    store.add(new GeoItem(name, SyncUtils.getStringChild(child, "ad", ""), lat, lng, "0", key, 0, 0));
                }
                store.save();
                SettingsStore.getInstance(appContext).setGeoCheck(uid, SyncUtils.getIntChild(snapshot, "fm", 0) == 1 ? 7 : 8);
            } catch (Exception e) {
            }
            notifyDataChanged();
        }
    };

    private static void notifyDataChanged() {
        try {
            synchronized (listeners) {
                for (Enumeration<SyncListener> e = listeners.elements(); e.hasMoreElements(); ) {
                    e.nextElement().onDataChanged();
                }
            }
        } catch (Exception e1) {
        }
    }

    private static void notifyStarted() {
        try {
            synchronized (listeners) {
                for (Enumeration<SyncListener> e = listeners.elements(); e.hasMoreElements(); ) {
                    e.nextElement().onSyncStarted();
                }
            }
        } catch (Exception e1) {
        }
    }

    private static void notifyFinished() {
        try {
            synchronized (listeners) {
                for (Enumeration<SyncListener> e = listeners.elements(); e.hasMoreElements(); ) {
                    e.nextElement().onSyncFinished();
                }
            }
        } catch (Exception e1) {
        }
    }

    private static void notifyCancelled() {
        try {
            synchronized (listeners) {
                for (Enumeration<SyncListener> e = listeners.elements(); e.hasMoreElements(); ) {
                    e.nextElement().onSyncCancelled();
                }
            }
        } catch (Exception e1) {
        }
    }

    /**
     * Watches the serial's node; another serial detaches the old one first. A listener that
     * arrives while the node is watched gets onDataChanged at once when notifyIfReady is set.
     */
    public static void requestSync(Context context, String uid, boolean notifyIfReady, SyncListener syncListener) {
        try {
            SyncUtils.init(context);
            appContext = context.getApplicationContext();
            synchronized (listeners) {
                if (!currentUid.equals(uid)) {
                    if (ref != null) {
                        ref.removeEventListener(LocationSync.listener);
                        ref = null;
                    }
                    currentUid = uid;
                }
                if (!listeners.contains(syncListener)) {
                    listeners.addElement(syncListener);
                }
                if (ref == null) {
                    ref = DatabasePaths.poRef(currentUid);
                    ref.addValueEventListener(LocationSync.listener);
                    ref.keepSynced(true);
                } else if (notifyIfReady) {
                    syncListener.onDataChanged();
                }
            }
        } catch (Exception e) {
        }
    }

    public static void cancelSync(SyncListener syncListener) {
        try {
            synchronized (listeners) {
                listeners.remove(syncListener);
                if (listeners.size() == 0 && ref != null) {
                    ref.removeEventListener(LocationSync.listener);
                    ref = null;
                    currentUid = "";
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Removes the stored positions remotely; the follow-me flag stays.
     */
    public static void clearLocations(String uid) {
        DatabasePaths.poRef(uid).child("lc").removeValue();
    }

    /**
     * Turns follow-me on or off on the child's phone. Listeners get onSyncStarted, then
     * onSyncFinished when the write ends.
     */
    public static void setFollowMe(String uid, boolean on) {
        try {
            notifyStarted();
            SettingsStore.getInstance(appContext).setGeoCheck(uid, on ? 7 : 8);
            Map<String, Object> values = new HashMap<>();
            values.put(DatabasePaths.poolPath(uid) + "fm", on ? 1 : 0);
            FirebaseDatabase.getInstance().getReference().updateChildren(values)
                    .addOnSuccessListener(new OnSuccessListener<Void>() {
                @Override
                public void onSuccess(Void value) {
                    notifyFinished();
                }
            }).addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(Exception ex) {
                    notifyFinished();
                }
            });
        } catch (Exception e) {
            notifyFinished();
        }
    }
}
