package com.pelrelio.sync;

import android.content.Context;

import com.pelrelio.parent.calls.NumberList;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Mirrors the white ("sh") and black ("lo") number lists of one call direction of one child from
 * a single shared ref into NumberList stores, and writes list changes back as whole lists.
 * PrimaryListSync holds the incoming lists (types 0 and 1) under "in", SecondaryListSync the
 * outgoing ones (types 2 and 3) under "ou".
 */
class NumberListSync {
    private final boolean outgoing;
    private Context appContext;
    private final Vector<SyncListener> listeners = new Vector<SyncListener>();
    private DatabaseReference ref = null;
    private String currentUid = "";
    private final ValueEventListener listener = new ValueEventListener() {
        @Override
        public void onCancelled(DatabaseError error) {
            notifyRefresh();
        }

        @Override
        public void onDataChange(DataSnapshot snapshot) {
            try {
                String uid = snapshot.getKey();
                NumberList whiteList = new NumberList(appContext, uid, outgoing ? 2 : 0);
                NumberList blackList = new NumberList(appContext, uid, outgoing ? 3 : 1);
                for (NumberList list : new NumberList[]{whiteList, blackList}) {
                    list.clear();
                    for (DataSnapshot child : snapshot.child(list.getTypeSuffix()).getChildren()) {
                        String number = SyncUtils.getStringValue(child, "");
                        if (!number.equals("")) {
                            list.addNumber(number);
                        }
                    }
                    list.save();
                }
                notifyComplete();
            } catch (Exception e) {
                notifyComplete();
            }
        }
    };

    NumberListSync(boolean outgoing) {
        this.outgoing = outgoing;
    }

    private DatabaseReference rootRef(String uid) {
        return outgoing ? DatabasePaths.outputRef(uid) : DatabasePaths.inputRef(uid);
    }

    void register(Context context, String uid, boolean notifyIfReady, SyncListener syncListener) {
        try {
            SyncUtils.init(context);
            appContext = context.getApplicationContext();
            synchronized (listeners) {
                if (!currentUid.equals(uid)) {
                    if (ref != null) {
                        ref.removeEventListener(listener);
                        ref = null;
                    }
                    currentUid = uid;
                }
                if (!listeners.contains(syncListener)) {
                    listeners.addElement(syncListener);
                }
                if (ref == null) {
                    ref = rootRef(currentUid);
                    ref.addValueEventListener(listener);
                    ref.keepSynced(true);
                } else if (notifyIfReady) {
                    syncListener.onDataChanged();
                }
            }
        } catch (Exception e) {
        }
    }

    void unregister(SyncListener syncListener) {
        try {
            synchronized (listeners) {
                listeners.remove(syncListener);
                if (listeners.size() == 0 && ref != null) {
                    ref.removeEventListener(listener);
                    ref = null;
                    currentUid = "";
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * A number already in the list writes nothing; listeners still get onSyncFinished.
     */
    void pushItem(String uid, NumberList list, String number) {
        try {
            notifyPrepare();
            if (list.addNumber(number)) {
                write(uid, list);
            } else {
                notifyFinished();
            }
        } catch (Exception e) {
            notifyFinished();
        }
    }

    void removeItems(String uid, NumberList list, ArrayList<String> numbers) {
        try {
            notifyPrepare();
            boolean changed = false;
            for (String number : numbers) {
                changed |= list.removeNumber(number);
            }
            if (changed) {
                write(uid, list);
            } else {
                notifyFinished();
            }
        } catch (Exception e) {
            notifyFinished();
        }
    }

    /**
     * Saves the list locally and writes it whole under its type key; the snapshot echo then
     * reloads both lists.
     */
    private void write(final String uid, NumberList list) {
        list.save();
        rootRef(uid).child(list.getTypeSuffix()).setValue(new ArrayList<Object>(list.getNumbers()))
                .addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void value) {
                        EventLogger.logEvent(uid, 6, UserSession.getUserId(), "");
                        notifyFinished();
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception ex) {
                        notifyFinished();
                    }
                });
    }

    private void notifyPrepare() {
        try {
            synchronized (listeners) {
                for (Enumeration<SyncListener> e = listeners.elements(); e.hasMoreElements(); ) {
                    e.nextElement().onSyncStarted();
                }
            }
        } catch (Exception e1) {
        }
    }

    private void notifyComplete() {
        try {
            synchronized (listeners) {
                for (Enumeration<SyncListener> e = listeners.elements(); e.hasMoreElements(); ) {
                    e.nextElement().onDataChanged();
                }
            }
        } catch (Exception e1) {
        }
    }

    private void notifyFinished() {
        try {
            synchronized (listeners) {
                for (Enumeration<SyncListener> e = listeners.elements(); e.hasMoreElements(); ) {
                    e.nextElement().onSyncFinished();
                }
            }
        } catch (Exception e1) {
        }
    }

    private void notifyRefresh() {
        try {
            synchronized (listeners) {
                for (Enumeration<SyncListener> e = listeners.elements(); e.hasMoreElements(); ) {
                    e.nextElement().onSyncCancelled();
                }
            }
        } catch (Exception e1) {
        }
    }
}
