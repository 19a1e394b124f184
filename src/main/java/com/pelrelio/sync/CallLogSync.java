package com.pelrelio.sync;

import android.content.Context;

import com.pelrelio.parent.calls.CallStore;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseReference;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * Mirrors one child's call log, written by the child's phone under ll/<child>, into the
 * CallStore of that child. Each entry is keyed by its yyyyMMddHHmmss UTC time and holds nu
 * (number), na (name, optional), ty (call type) and du (duration in seconds).
 */
public class CallLogSync {
    private static final NodeWatch watch = new NodeWatch() {
        @Override
        DatabaseReference ref(String uid) {
            return DatabasePaths.callsRef(uid);
        }

        @Override
        void store(DataSnapshot snapshot) {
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
        }
    };

    /**
     * Behaves like FilterHistorySync.startListening: with a ref already attached, notifyIfReady
     * gives the caller onDataChanged at once.
     */
    public static void register(Context context, String uid, boolean notifyIfReady, SyncListener listener) {
        watch.register(context, uid, notifyIfReady, listener);
    }

    /**
     * Acts on the remote ref only; an attached listener then clears the local store.
     */
    public static void clearData(String uid) {
        DatabasePaths.callsRef(uid).removeValue();
    }

    public static void unregister(SyncListener listener) {
        watch.unregister(listener);
    }
}
