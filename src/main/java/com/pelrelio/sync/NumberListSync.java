/*
 * One NodeWatch serves each call direction: ref picks the incoming or outgoing node, and each
 * snapshot rebuilds the white and black NumberList stores from it. pushItem and removeItems edit a
 * list locally. The private write then replaces that whole list remotely and logs a calls event
 * (code 6), and the snapshot that follows reloads both lists. Each path through the edits starts
 * with onSyncStarted and ends with onSyncFinished.
 */
package com.pelrelio.sync;

import com.pelrelio.parent.calls.NumberList;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseReference;

import java.util.ArrayList;

/**
 * Mirrors the white ("sh") and black ("lo") number lists of one call direction of one child from
 * a single shared ref into NumberList stores, and writes list changes back as whole lists.
 * PrimaryListSync holds the incoming lists (types 0 and 1) under "in", SecondaryListSync the
 * outgoing ones (types 2 and 3) under "ou".
 */
class NumberListSync extends NodeWatch {
    /**
     * Chooses both the node and the list types: false gives types 0 and 1, true gives 2 and 3.
     */
    private final boolean outgoing;

    NumberListSync(boolean outgoing) {
        this.outgoing = outgoing;
    }

    @Override
    DatabaseReference ref(String uid) {
        return outgoing ? DatabasePaths.outputRef(uid) : DatabasePaths.inputRef(uid);
    }

    @Override
    void store(DataSnapshot snapshot) {
        String uid = snapshot.getKey();
        NumberList whiteList = new NumberList(appContext, uid, outgoing ? 2 : 0);
        NumberList blackList = new NumberList(appContext, uid, outgoing ? 3 : 1);
        for (NumberList list : new NumberList[]{whiteList, blackList}) {
            // The list is cleared first so numbers removed remotely also vanish locally; empty
            // strings are skipped.
            list.clear();
            for (DataSnapshot child : snapshot.child(list.getTypeSuffix()).getChildren()) {
                String number = SyncUtils.getStringValue(child, "");
                if (!number.equals("")) {
                    list.addNumber(number);
                }
            }
            list.save();
        }
    }

    /**
     * A number already in the list writes nothing; listeners still get onSyncFinished.
     */
    void pushItem(String uid, NumberList list, String number) {
        try {
            notifyListeners(STARTED);
            if (list.addNumber(number)) {
                write(uid, list);
            } else {
                notifyListeners(FINISHED);
            }
        } catch (Exception e) {
            notifyListeners(FINISHED);
        }
    }

    void removeItems(String uid, NumberList list, ArrayList<String> numbers) {
        try {
            notifyListeners(STARTED);
            boolean changed = false;
            for (String number : numbers) {
                // With |= removeNumber is still called for every number after the first hit, so
                // all of them are removed.
                changed |= list.removeNumber(number);
            }
            if (changed) {
                write(uid, list);
            } else {
                notifyListeners(FINISHED);
            }
        } catch (Exception e) {
            notifyListeners(FINISHED);
        }
    }

    /**
     * Saves the list locally and writes it whole under its type key; the snapshot echo then
     * reloads both lists.
     */
    private void write(final String uid, NumberList list) {
        // The list is saved before the remote write, so the local list keeps the change even if
        // the write fails, until a snapshot reloads it.
        list.save();
        // Only the list's own type key is written, so the other list of the node is untouched.
        // Unlike NodeWatch.write, this takes no callback and sends no onSyncStarted itself.
        ref(uid).child(list.getTypeSuffix()).setValue(new ArrayList<Object>(list.getNumbers()))
                .addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void value) {
                        EventLogger.logEvent(uid, 6, UserSession.getUserId(), "");
                        notifyListeners(FINISHED);
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception ex) {
                        notifyListeners(FINISHED);
                    }
                });
    }
}
