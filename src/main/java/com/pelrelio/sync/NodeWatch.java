/*
 * Base of the single-node mirrors: a subclass supplies ref, which names the node for a child, and
 * store, which copies a snapshot into local storage. register attaches one ValueEventListener for
 * the current child and collects SyncListeners. Every snapshot runs store and then broadcasts
 * onDataChanged, and unregister detaches once no listener is left. write sends multi-path updates
 * from the root and brackets them with onSyncStarted and onSyncFinished. The vector's monitor also
 * guards ref and currentUid.
 */
package com.pelrelio.sync;

import android.content.Context;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.Enumeration;
import java.util.Map;
import java.util.Vector;

/**
 * What the sync classes that mirror one child's node share: their SyncListeners, the watched node
 * (one child at a time, dropped with the last listener) and the notifications. The owner names
 * the node and stores each snapshot; listeners then get onDataChanged, or onSyncCancelled when
 * the read is refused.
 */
abstract class NodeWatch {
    /**
     * Any event other than the first three is sent as onSyncCancelled.
     */
    static final int STARTED = 0;
    static final int DATA = 1;
    static final int FINISHED = 2;
    static final int CANCELLED = 3;

    /**
     * Only register sets this, so helpers that use it rely on an earlier register call.
     */
    Context appContext;
    private final Vector<SyncListener> listeners = new Vector<SyncListener>();
    private DatabaseReference ref = null;
    /**
     * An empty value means no child is watched; register compares against it to decide whether to
     * move the database listener.
     */
    private String currentUid = "";
    private final ValueEventListener valueListener = new ValueEventListener() {
        @Override
        public void onDataChange(DataSnapshot snapshot) {
            try {
                // A snapshot that fails to store still reaches listeners as onDataChanged, so they
                // read whatever the stores held before.
                store(snapshot);
            } catch (Exception e) {
            }
            notifyListeners(DATA);
        }

        @Override
        public void onCancelled(DatabaseError error) {
            notifyListeners(CANCELLED);
        }
    };

    /** The watched node of the child. */
    abstract DatabaseReference ref(String uid);

    /** Stores a snapshot of the node, whose key is the child. */
    abstract void store(DataSnapshot snapshot) throws Exception;

    void notifyListeners(int event) {
        try {
            // Holding the monitor keeps register and unregister from changing the vector
            // mid-broadcast; callbacks run while it is held.
            synchronized (listeners) {
                Enumeration<SyncListener> elements = listeners.elements();
                while (elements.hasMoreElements()) {
                    SyncListener listener = elements.nextElement();
                    if (event == STARTED) listener.onSyncStarted();
                    else if (event == DATA) listener.onDataChanged();
                    else if (event == FINISHED) listener.onSyncFinished();
                    else listener.onSyncCancelled();
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Watches the child's node, moving the database listener when another child is asked for. A
     * listener added while the node is already watched gets onDataChanged at once if
     * notifyIfReady is set.
     */
    void register(Context context, String uid, boolean notifyIfReady, SyncListener listener) {
        try {
            SyncUtils.init(context);
            appContext = context.getApplicationContext();
            synchronized (listeners) {
                // Switching child detaches the old node but keeps the listeners already in the
                // vector, so they now hear the new child's events.
                if (!currentUid.equals(uid)) {
                    if (ref != null) {
                        ref.removeEventListener(valueListener);
                        ref = null;
                    }
                    currentUid = uid;
                }
                if (!listeners.contains(listener)) {
                    listeners.addElement(listener);
                }
                // A fresh attach makes no immediate call: the database delivers the first snapshot
                // through valueListener, which then notifies every listener, including this one.
                if (ref == null) {
                    ref = ref(currentUid);
                    ref.addValueEventListener(valueListener);
                    ref.keepSynced(true);
                } else if (notifyIfReady) {
                    listener.onDataChanged();
                }
            }
        } catch (Exception e) {
        }
    }

    void unregister(SyncListener listener) {
        try {
            synchronized (listeners) {
                listeners.remove(listener);
                // Resetting currentUid makes the next register attach again, even for the same
                // child.
                if (listeners.size() == 0 && ref != null) {
                    ref.removeEventListener(valueListener);
                    ref = null;
                    currentUid = "";
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Writes a multi-path map whose keys are full paths from the root (null deletes). Listeners get
     * onSyncStarted, then onSyncFinished when the write ends; a success is logged as event
     * logEvent of uid when logEvent is not 0. cb may be null.
     */
    void write(final String uid, final int logEvent, Map<String, Object> updates, final ResultCallback cb) {
        try {
            notifyListeners(STARTED);
            // Keys are full paths because the update starts at the root reference; a null value
            // deletes that path.
            FirebaseDatabase.getInstance().getReference().updateChildren(updates).addOnSuccessListener(new OnSuccessListener<Void>() {
                @Override
                public void onSuccess(Void aVoid) {
                    // The event is logged only on success, before listeners and cb hear of it.
                    if (logEvent != 0) EventLogger.logEvent(uid, logEvent, UserSession.getUserId(), "");
                    notifyListeners(FINISHED);
                    if (cb != null) cb.onSuccess();
                }
            }).addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(Exception e) {
                    notifyListeners(FINISHED);
                    if (cb != null) cb.onFailure();
                }
            });
        } catch (Exception e) {
            // A synchronous failure ends like a failed write, so listeners that got onSyncStarted
            // still get onSyncFinished and cb gets onFailure.
            notifyListeners(FINISHED);
            if (cb != null) cb.onFailure();
        }
    }
}
