/*
 * Copies per-child profile nodes from the database into SettingsStore and writes single profile
 * fields back, notifying registered SyncListeners. watchChild attaches one shared
 * ValueEventListener per child uid and records its reference in watchedRefs; syncWatchedChildren
 * brings that map in line with a list of uids, and unwatchChild detaches one. Each profile
 * snapshot updates the store, uploads a default name when the stored name is empty, and fires
 * onDataChanged. The setters write with updateChildren and report through
 * onSyncStarted/onSyncFinished or a SyncCallback. Registering listeners is separate from watching:
 * removing listeners leaves every watched reference attached.
 */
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

public class ChildProfileSync {
    private static Context appContext;
    /**
     * One instance is attached to every watched child; the snapshot key tells them apart, and
     * unwatchChild detaches it by this same reference.
     */
    private static ValueEventListener profileListener
            = new ValueEventListener() {
        @Override
        public void onCancelled(DatabaseError error) {
            try {
                // The reference keeps its entry in watchedRefs, so a later watchChild for this uid
                // does nothing until unwatchChild has run.
                refreshSync();
            } catch (Exception e) {

            }
        }

        @Override
        public void onDataChange(DataSnapshot snapshot) {
            try {
                SettingsStore store = SettingsStore.getInstance(appContext.getApplicationContext());
                boolean reloadName = false;
                String uid = snapshot.getKey();
                // With a non-null value, every field is read with a default. Otherwise every field is
                // reset below.
                if (snapshot.getValue() != null) {
                    int intLn = SyncUtils.getIntChild(snapshot, "ln", 0);
                    int intFc = SyncUtils.getIntChild(snapshot, "fc", 0);
                    boolean booleanCs = SyncUtils.getBooleanChild(snapshot, "cs", false);
                    String stringNa = SyncUtils.getStringChild(snapshot, "na", "");
                    String stringUid = SyncUtils.getStringChild(snapshot, "uid", "");
                    int intVv = SyncUtils.getIntChild(snapshot, "vv", 0);

                    // ln == 0 enables the link and fc == 1 enables chat; any other value disables
                    // them. With both children missing, the defaults give link on and chat off.
                    store.setConnected(uid, booleanCs);
                    store.setLinkEnabled(uid, intLn == 0);
                    store.setChatEnabled(uid, intFc == 1);
                    store.setChildName(uid, stringNa);
                    // reloadName is only set in this branch, so a missing node never triggers a
                    // name upload.
                    if (stringNa.equals("")) {
                        reloadName = true;
                    }
                    store.setChildUid(uid, stringUid);
                    // Also stores the reverse mapping from the child's own uid back to the node
                    // key.
                    store.setChildUidReverse(stringUid, uid);
                    store.setLauncherVersion(uid, intVv);
                } else {
                    store.setConnected(uid, false);
                    store.setChatEnabled(uid, false);
                    store.setLinkEnabled(uid, true);
                    store.setChildName(uid, "");
                    store.setChildUid(uid, "");
                    store.setLauncherVersion(uid, 0);
                }
                // Runs in both branches, so even an absent node marks the uid as registered.
                store.setChildRegistered(uid);
                if (reloadName) {
                    uploadProfile(uid, UserSession.getDefaultName());
                }
                // The catch also ends in onDataChanged, so subscribers hear once per snapshot
                // whatever happens.
                notifyDataChanged();
            } catch (Exception e) {
                notifyDataChanged();
            }

        }
    };

    private static Vector<SyncListener> listeners = new Vector<SyncListener>();
    /**
     * Maps a child uid to the reference the shared listener is attached to, which is needed to
     * detach it later. The map is used without locking.
     */
    private static HashMap<String, DatabaseReference> watchedRefs = new HashMap<String, DatabaseReference>();

    /**
     * Forwards a cancelled profile listener to subscribers as onSyncCancelled.
     */
    static void refreshSync() {
        notifySyncCancelled();
    }

    /**
     * Same locked loop as the other notify methods: an exception from one subscriber ends the loop
     * for the rest.
     */
    private static void notifyPrepare() {
        try {
            synchronized (listeners) {
                for (Enumeration<SyncListener> e = listeners.elements(); e.hasMoreElements(); ) {
                    SyncListener listener = e.nextElement();
                    listener.onSyncStarted();
                }
            }
        } catch (Exception e2) {
        }
    }

    private static void notifyDataChanged() {
        try {
            synchronized (listeners) {
                for (Enumeration<SyncListener> e = listeners.elements(); e.hasMoreElements(); ) {
                    SyncListener listener = e.nextElement();
                    listener.onDataChanged();
                }
            }
        } catch (Exception e1) {
        }
    }

    private static void notifySyncFinished() {
        try {
            synchronized (listeners) {
                for (Enumeration<SyncListener> e = listeners.elements(); e.hasMoreElements(); ) {
                    SyncListener listener = e.nextElement();
                    listener.onSyncFinished();
                }
            }
        } catch (Exception e1) {
        }
    }

    /**
     * Builds one multi-path update from SettingsSync.putLa and ContactSync.putChildName and sends
     * it only if they added entries. Success is logged; neither outcome notifies subscribers.
     */
    private static void uploadProfile(final String uid, String newname) {
        try {
            Map<String, Object> values = new HashMap<String, Object>();
            SettingsSync.putLa(values, uid, 1, 1);
            ContactSync.putChildName(values, uid, newname);
            if (values.size() > 0) {
                FirebaseDatabase.getInstance().getReference().updateChildren(values)
                        .addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void value) {
                        EventLogger.logEvent(uid, 9, UserSession.getUserId(), "");
                    }
                })
                        .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception ex) {

                    }
                });
            }
        } catch (Exception e) {

        }
    }

    private static void notifySyncCancelled() {
        try {
            synchronized (listeners) {
                for (Enumeration<SyncListener> e = listeners.elements(); e.hasMoreElements(); ) {
                    SyncListener listener = e.nextElement();
                    listener.onSyncCancelled();
                }
            }
        } catch (Exception e1) {
        }
    }

    /**
     * A first registration gets no immediate call; registering the same listener again gets an
     * immediate onDataChanged instead of a duplicate entry.
     */
    public static void addListener(Context context, SyncListener listener) {
        try {
            SyncUtils.init(context);
            // The profile callback reads appContext. If neither addListener nor watchChild has
            // run, that callback fails and ends in notifyDataChanged.
            appContext = context.getApplicationContext();
            synchronized (listeners) {
                if (!listeners.contains(listener)) {
                    listeners.addElement(listener);
                } else {
                    listener.onDataChanged();
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Attaches at most once per uid; Firebase then delivers the node's current value to
     * profileListener, which updates the store.
     */
    public static void watchChild(Context context, String childUid) {
        try {
            SyncUtils.init(context);
            appContext = context.getApplicationContext();
            if (!watchedRefs.containsKey(childUid)) {
                DatabaseReference childRef = DatabasePaths.detailsRef(childUid);
                childRef.addValueEventListener(profileListener);
                watchedRefs.put(childUid, childRef);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Makes the watched set equal childUids. Example: watching A and B with childUids [B, C]
     * unwatches A, watches C and leaves B attached; an empty list unwatches all.
     */
    public static void syncWatchedChildren(Context context, ArrayList<String> childUids) {
        ArrayList<String> toUnwatch = new ArrayList<String>();
        // Removals are collected first because unwatchChild edits watchedRefs, and removing during
        // this entrySet loop would throw ConcurrentModificationException.
        for (Map.Entry<String, DatabaseReference> entry : watchedRefs.entrySet()) {
            String key = entry.getKey();
            if (childUids.indexOf(key) < 0) {
                toUnwatch.add(key);
            }
        }
        for (String childUid : toUnwatch) {
            unwatchChild(childUid);
        }
        for (String childUid : childUids) {
            if (!watchedRefs.containsKey(childUid)) {
                watchChild(context, childUid);
            }
        }
    }

    /**
     * Writes the name in one update to the child's profile "na" field and to two chat paths keyed
     * by the child uid of the selected phone from SettingsStore, not by childUid. With a callback,
     * the outcome goes to it and subscribers get onSyncStarted but no onSyncFinished; without one
     * they get both.
     */
    public static void setChildName(final String childUid, String childName, final SyncCallback callback) {
        try {
            // appContext is set only by addListener and watchChild, so one of them must have run
            // first.
            String uid = SettingsStore.getInstance(appContext).getChildUid(PhoneList.SELECTED);
            notifyPrepare();
            Map values = new HashMap();
            values.put(DatabasePaths.detailsPath(childUid) + "na", childName);
            values.put(com.pelrelio.familychat.service.DatabasePaths.getDataNamePath(uid), childName);
            values.put(com.pelrelio.familychat.service.DatabasePaths.getNamePath(uid), childName);
            FirebaseDatabase.getInstance().getReference().updateChildren(values)
                    .addOnSuccessListener(new OnSuccessListener<Void>() {
                @Override
                public void onSuccess(Void value) {
                    EventLogger.logEvent(childUid, 9, UserSession.getUserId(), "");
                    if (callback != null) {
                        callback.onSuccess();
                    } else {
                        notifySyncFinished();
                    }
                }
            })
                    .addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(Exception ex) {
                    if (callback != null) {
                        callback.onFailure();
                    } else {
                        notifySyncFinished();
                    }
                }
            });
        } catch (Exception e) {
            if (callback != null) {
                callback.onFailure();
            } else {
                notifySyncFinished();
            }
        }
    }

    /**
     * lockValue true stores ln 0 and false stores 1; the profile listener reads ln 0 as link
     * enabled.
     */
    public static void setChildLocked(final String childUid, boolean lockValue) {
        try {
            notifyPrepare();
            Map values = new HashMap();
            values.put(DatabasePaths.detailsPath(childUid) + "ln", lockValue ? 0 : 1);
            FirebaseDatabase.getInstance().getReference().updateChildren(values)
                    .addOnSuccessListener(new OnSuccessListener<Void>() {
                @Override
                public void onSuccess(Void value) {
                    EventLogger.logEvent(childUid, 9, UserSession.getUserId(), "");
                    notifySyncFinished();
                }
            }).addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(Exception ex) {
                    notifySyncFinished();
                }
            });
        } catch (Exception e) {
            notifySyncFinished();
        }
    }

    /**
     * mbs is stored unchanged under "du". On each outcome the callback, if any, runs first and
     * subscribers still get onSyncFinished.
     */
    public static void setDataUsage(final String childUid, int mbs, final SyncCallback callback) {
        try {
            notifyPrepare();
            Map values = new HashMap();
            values.put(DatabasePaths.detailsPath(childUid) + "du", mbs);
            FirebaseDatabase.getInstance().getReference().updateChildren(values)
                    .addOnSuccessListener(new OnSuccessListener<Void>() {
                @Override
                public void onSuccess(Void value) {
                    if (callback != null) {
                        callback.onSuccess();
                    }
                    EventLogger.logEvent(childUid, 9, UserSession.getUserId(), "");
                    notifySyncFinished();
                }
            }).addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(Exception ex) {
                    if (callback != null) {
                        callback.onFailure();
                    }
                    notifySyncFinished();
                }
            });
        } catch (Exception e) {
            if (callback != null) {
                callback.onFailure();
            }
            notifySyncFinished();
        }
    }

    /**
     * Writes the fixed value 2 under "wi"; the callback and onSyncFinished both fire on each
     * outcome.
     */
    public static void setWifiRestricted(final String childUid, final SyncCallback callback) {
        try {
            notifyPrepare();
            Map values = new HashMap();
            values.put(DatabasePaths.detailsPath(childUid) + "wi", 2);
            FirebaseDatabase.getInstance().getReference().updateChildren(values)
                    .addOnSuccessListener(new OnSuccessListener<Void>() {
                @Override
                public void onSuccess(Void value) {
                    EventLogger.logEvent(childUid, 9, UserSession.getUserId(), "");
                    if (callback != null) {
                        callback.onSuccess();
                    }
                    notifySyncFinished();
                }
            }).addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(Exception ex) {
                    if (callback != null) {
                        callback.onFailure();
                    }
                    notifySyncFinished();
                }
            });
        } catch (Exception e) {
            if (callback != null) {
                callback.onFailure();
            }
            notifySyncFinished();
        }
    }

    /**
     * Only unregisters; watched references stay attached and keep updating SettingsStore.
     */
    public static void removeListener(SyncListener listener) {
        try {
            synchronized (listeners) {
                listeners.remove(listener);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Detaches the shared listener from this child's reference and forgets it; an unknown uid is
     * ignored.
     */
    public static void unwatchChild(String childUid) {
        try {
            if (watchedRefs.containsKey(childUid)) {
                watchedRefs.get(childUid).removeEventListener(profileListener);
                watchedRefs.remove(childUid);
            }
        } catch (Exception e) {
        }
    }
}
