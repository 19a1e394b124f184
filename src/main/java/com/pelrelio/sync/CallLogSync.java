package com.pelrelio.sync;

import android.content.Context;

import com.pelrelio.parent.calls.CallStore;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.TimeZone;
import java.util.Vector;

/**
 * Mirrors one child's call log, written by the child's phone under ll/<child>, into the
 * CallStore of that child. Each entry is keyed by its yyyyMMddHHmmss UTC time and holds nu
 * (number), na (name, optional), ty (call type) and du (duration in seconds).
 */
public class CallLogSync {
    private static Context appContext;
    private static Vector<SyncListener> listeners = new Vector<SyncListener>();
    private static DatabaseReference ref = null;
    private static String currentUid = "";
    private static ValueEventListener listener
            = new ValueEventListener() {
        @Override
        public void onCancelled(DatabaseError error) {
            try {
                notifyRefresh();
            } catch (Exception e) {

            }
        }

        @Override
        public void onDataChange(DataSnapshot snapshot) {
            try {
                String uid = snapshot.getKey();
                CallStore callStore = new CallStore(appContext, uid);
                callStore.clearCalls();
                // The key is UTC; the stored date and time are shown in local time.
                SimpleDateFormat parser = new SimpleDateFormat("yyyyMMddHHmmss");
                parser.setTimeZone(TimeZone.getTimeZone("UTC"));
                SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy");
                SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss");
                for (DataSnapshot child : snapshot.getChildren()) {
                    try {
                        Date date = parser.parse(child.getKey());
                        String number = SyncUtils.getStringChild(child, "nu", "");
                        if (!number.equals("")) {
                            callStore.addCall(SyncUtils.getStringChild(child, "na", null), number,
                                    dateFormat.format(date), timeFormat.format(date),
                                    SyncUtils.getIntChild(child, "ty", 1),
                                    "" + SyncUtils.getLongChild(child, "du", 0));
                        }
                    } catch (Exception e) {
                    }
                }
                callStore.saveCalls(appContext, uid);
                completeSync();
            } catch (Exception e) {
                completeSync();
            }
        }
    };

    static void completeSync() {
        notifyComplete();
    }

    private static void notifyComplete() {
        try {
            synchronized (listeners) {
                for (Enumeration<SyncListener> e = listeners.elements(); e
                        .hasMoreElements(); ) {
                    SyncListener listener = e.nextElement();
                    listener.onDataChanged();
                }
            }
        } catch (Exception e1) {
        }
    }

    private static void notifyRefresh() {
        try {
            synchronized (listeners) {
                for (Enumeration<SyncListener> e = listeners.elements(); e
                        .hasMoreElements(); ) {
                    SyncListener listener = e.nextElement();
                    listener.onSyncCancelled();
                }
            }
        } catch (Exception e1) {
        }
    }

    /**
     * Behaves like FilterHistorySync.startListening: with a ref already attached, notifyIfReady
     * gives the caller onDataChanged at once.
     */
    public static void register(Context context, String uid, boolean notifyIfReady, SyncListener listener) {
        try {
            SyncUtils.init(context);
            appContext = context.getApplicationContext();
            synchronized (listeners) {
                if (!currentUid.equals(uid)) {
                    if (ref != null) {
                        ref.removeEventListener(CallLogSync.listener);
                        ref = null;
                    }
                    currentUid = uid;
                }
                if (!listeners.contains(listener)) {
                    listeners.addElement(listener);
                }
                if (ref == null) {
                    ref = DatabasePaths.callsRef(currentUid);
                    ref.addValueEventListener(CallLogSync.listener);
                    ref.keepSynced(true);
                } else if (notifyIfReady) {
                    listener.onDataChanged();
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Acts on the remote ref only; an attached listener then clears the local store.
     */
    public static void clearData(String uid) {
        DatabasePaths.callsRef(uid).removeValue();
    }

    public static void unregister(SyncListener listener) {
        try {
            synchronized (listeners) {
                listeners.remove(listener);
                if (listeners.size() == 0) {
                    if (ref != null) {
                        ref.removeEventListener(CallLogSync.listener);
                        ref = null;
                        currentUid = "";
                    }
                }
            }
        } catch (Exception e) {
        }
    }
}
