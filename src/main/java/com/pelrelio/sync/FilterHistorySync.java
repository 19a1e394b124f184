/*
 * Mirrors a child's filter history node into a local FilterHistoryStore and deletes the entries it
 * drops from the database. startListening attaches one shared ValueEventListener for one uid at a
 * time. Each snapshot clears the store, turns every recent child into a DataFilterHistory, saves,
 * and fires onDataChanged to registered SyncListeners. Children keyed before
 * FilterHistoryStore.daysAgoKey(7), or whose kind or value cannot be worked out, are collected and
 * removed with one multi-path update. removeListener detaches when the last subscriber leaves, and
 * clearHistory deletes the whole node.
 */
package com.pelrelio.sync;

import android.content.Context;

import com.pelrelio.parent.audit.DataFilterHistory;
import com.pelrelio.parent.audit.FilterHistoryStore;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;
import java.util.Vector;

public class FilterHistorySync {
    private static Context appContext;
    /**
     * The Vector also serves as the lock held while changing ref and currentUid.
     */
    private static Vector<SyncListener> listeners = new Vector<SyncListener>();
    private static DatabaseReference ref = null;
    private static String currentUid = "";
    private static ValueEventListener listener
            = new ValueEventListener() {
        @Override
        public void onCancelled(DatabaseError error) {
            try {
                notifySyncCancelled();
            } catch (Exception e) {

            }
        }

        @Override
        public void onDataChange(DataSnapshot snapshot) {
            try {
                ArrayList<String> toRemove = new ArrayList<String>();
                String uid = snapshot.getKey();
                FilterHistoryStore filterHistoryStore = new FilterHistoryStore(
                        appContext, uid);
                // Clearing first makes every snapshot a full replacement of the local store.
                filterHistoryStore.clearEntries();
                if (snapshot.hasChildren()) {
                    // Keys are compared as strings; for fixed-width digits such as yyyyMMddHHmmss
                    // that order is chronological, and older keys go to toRemove.
                    String limit = FilterHistoryStore.daysAgoKey(7);
                    for (DataSnapshot child : snapshot.getChildren()) {
                        // Quotes are stripped for comparing and parsing, but toRemove keeps
                        // child.getKey() so deletion targets the real node.
                        String keyHistory = child.getKey().replace("\"", "");
                        if (keyHistory.compareTo(limit) >= 0) {
                            SimpleDateFormat formatter = new SimpleDateFormat(
                                    "yyyyMMddHHmmss");
                            formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
                            Date date = new Date();
                            try {
                                date = formatter.parse(keyHistory);
                            } catch (ParseException e) {
                            }
                            String stringTi = SyncUtils.getStringChild(child, "ti", "");
                            String url = SyncUtils.getStringChild(child, "ur", "");
                            String blockedValue = SyncUtils.getStringChild(child, "va", "");
                            int filterType = SyncUtils.getIntChild(child, "k", -1);
                            // Entries without a kind take it from the title or from a "kind:value" string.
                            if (filterType == -1) {
                                if (!stringTi.equals("")) {
                                    filterType = 0;
                                } else if (!blockedValue.equals("")) {
                                    try {
                                        // Example: "3:example.com" gives kind 3 and value
                                        // "example.com"; "3: " trims to empty and is deleted; "3:"
                                        // splits to one part, so split[1] throws and it is
                                        // deleted; "x:y" fails to parse and is deleted.
                                        if (blockedValue.indexOf(":") >= 0) {
                                            String[] split = blockedValue.split(":");
                                            int parsedType = Integer.parseInt(split[0]);
                                            blockedValue = split[1].trim();
                                            if (blockedValue.equals("")) {
                                                toRemove.add(child.getKey());
                                            } else {
                                                filterType = parsedType;
                                            }
                                        } else {
                                            // A value with no colon is treated as kind 4, with the
                                            // whole value kept.
                                            filterType = 4;
                                        }
                                    } catch (Exception e) {
                                        toRemove.add(child.getKey());
                                    }
                                } else {
                                    // With neither a title nor a value, the entry is deleted.
                                    toRemove.add(child.getKey());
                                }
                            }
                            // Kind 0 entries are stored from the title and url; kinds 1 to 4 need
                            // a non-empty value. Any other kind is neither stored nor deleted.
                            if (filterType == 0) {
                                DataFilterHistory dataFilterHistory = new DataFilterHistory(
                                        stringTi, keyHistory, url);
                                filterHistoryStore.addEntry(dataFilterHistory);
                            } else if ((filterType == 1)
                                    || (filterType == 2)
                                    || (filterType == 3)
                                    || (filterType == 4)) {
                                if (!blockedValue.equals("")) {
                                    DataFilterHistory dataFilterHistory = new DataFilterHistory(
                                            filterType, url, blockedValue, stringTi,
                                            keyHistory, "", 0, 0,
                                            2);
                                    filterHistoryStore.addEntry(dataFilterHistory);
                                } else {
                                    toRemove.add(child.getKey());
                                }
                            }
                        } else {
                            toRemove.add(child.getKey());
                        }
                    }
                }
                // Deletions go out once, after the loop, as a single update.
                if (toRemove.size() > 0) {
                    deleteHistory(uid, toRemove);
                }
                filterHistoryStore.save(appContext, uid);
                // The catch also ends in completeSync, so subscribers hear once per snapshot,
                // though a failure skips the save.
                completeSync();
            } catch (Exception e) {
                completeSync();
            }
        }
    };

    static void completeSync() {
        notifyDataChanged();
    }

    /**
     * Mapping each key to null in one updateChildren deletes all of them in a single write;
     * nothing watches the returned task, so no one is told the outcome.
     */
    public static void deleteHistory(String uid, ArrayList<String> history) {
        Map values = new HashMap();
        for (String his : history) {
            values.put(DatabasePaths.ihPath(uid) + his, null);
        }
        FirebaseDatabase.getInstance().getReference().updateChildren(values);
    }

    /**
     * An exception from one subscriber ends the loop for the rest, here and in
     * notifySyncCancelled.
     */
    private static void notifyDataChanged() {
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

    private static void notifySyncCancelled() {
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
     * Behaves like AppRuleSync.startListening.
     */
    public static void startListening(Context context, String uid, boolean refresh, SyncListener listener) {
        // Unlike AppRuleSync, it attaches no category catalogue listener; the uid switch, single
        // registration and refresh rules are the same.
        try {
            SyncUtils.init(context);
            appContext = context.getApplicationContext();
            synchronized (listeners) {
                if (!currentUid.equals(uid)) {
                    if (ref != null) {
                        ref.removeEventListener(FilterHistorySync.listener);
                        ref = null;
                    }
                    currentUid = uid;
                }
                if (!listeners.contains(listener)) {
                    listeners.addElement(listener);
                }
                if (ref == null) {
                    ref = DatabasePaths.ihRef(currentUid);
                    ref.addValueEventListener(FilterHistorySync.listener);
                    ref.keepSynced(true);
                } else if (refresh) {
                    listener.onDataChanged();
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Removes the whole node for uid; if that uid is being listened to, the callback then sees no
     * children and clears and saves the local store.
     */
    public static void clearHistory(String uid) {
        DatabasePaths.ihRef(uid).removeValue();
    }

    /**
     * Removing the last subscriber detaches the listener and resets currentUid, so the next
     * startListening re-attaches and gets a fresh snapshot.
     */
    public static void removeListener(SyncListener listener) {
        try {
            synchronized (listeners) {
                listeners.remove(listener);
                if (listeners.size() == 0) {
                    if (ref != null) {
                        ref.removeEventListener(FilterHistorySync.listener);
                        ref = null;
                        currentUid = "";
                    }
                }
            }
        } catch (Exception e) {
        }
    }
}
