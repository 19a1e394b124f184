/*
 * Keeps a child's filter lists in local FilterStore objects in step with a database node and
 * writes list edits back, reporting progress to registered SyncListeners. startListening attaches
 * one shared ValueEventListener to the filters reference of the current uid and another to the
 * category catalogue. Each filters snapshot clears five stores, refills them from the snapshot's
 * children, saves them and fires onDataChanged. addAppRules, setAppRules and removeAppRules change
 * the first store in memory, then write the combined list back, with onSyncStarted before and
 * onSyncFinished after. All state is static; the listeners Vector's lock guards registration and
 * the swap of uid and reference, and removing the last listener detaches both database listeners.
 */
package com.pelrelio.sync;

import android.content.Context;

import com.pelrelio.parent.SettingsStore;
import com.pelrelio.parent.navigator.FilterStore;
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

public class AppRuleSync {
    private static Context appContext;
    /**
     * Subscribers to sync events. The Vector doubles as the lock that startListening and
     * removeListener hold while changing ref and currentUid.
     */
    private static Vector<SyncListener> listeners = new Vector<SyncListener>();
    private static String currentUid = "";
    private static DatabaseReference ref = null;
    private static ValueEventListener listener
            = new ValueEventListener() {
        @Override
        public void onCancelled(DatabaseError error) {
            try {
                // The local stores are left as they were; subscribers only hear onSyncCancelled.
                notifySyncCancelled();
            } catch (Exception e) {

            }
        }

        @Override
        public void onDataChange(DataSnapshot snapshot) {
            try {
                SettingsStore settings = SettingsStore.getInstance(appContext.getApplicationContext());
                // The store uid is the snapshot's key, the last segment of the listened
                // reference's path, not currentUid.
                String uid = snapshot.getKey();
                // Each store is picked by uid and an integer type; its typeCode() is the child key
                // read for that list below.
                FilterStore whitelist = new FilterStore(appContext, uid, 0);
                FilterStore blacklist = new FilterStore(appContext, uid, 1);
                FilterStore words = new FilterStore(appContext, uid, 2);
                FilterStore urls = new FilterStore(appContext, uid, 3);
                FilterStore categories = new FilterStore(appContext, uid, 4);
                // Clearing first makes each snapshot a full replacement: an entry deleted
                // remotely, or a whole list key that is absent, is gone from that store after
                // save.
                whitelist.clear();
                blacklist.clear();
                words.clear();
                urls.clear();
                categories.clear();

                if (snapshot.hasChild(whitelist.typeCode())) {
                    for (DataSnapshot child : snapshot.child(whitelist.typeCode()).getChildren()) {
                        String pkg = SyncUtils.getStringValue(child, "");
                        if (!pkg.equals("")) {
                            whitelist.add(pkg);
                        }
                    }
                }

                if (snapshot.hasChild(blacklist.typeCode())) {
                    for (DataSnapshot child : snapshot.child(blacklist.typeCode()).getChildren()) {
                        String pkg = SyncUtils.getStringValue(child, "");
                        if (!pkg.equals("")) {
                            // Entries starting with "#" go to categories instead of blacklist.
                            // categories is filled only here, never from its own key.
                            if (pkg.startsWith("#")) {
                                // The "#" prefix is kept in the stored value, e.g. "#games" is
                                // added to categories as "#games".
                                categories.add(pkg);
                            } else {
                                blacklist.add(pkg);
                            }
                        }
                    }
                }

                if (snapshot.hasChild(words.typeCode())) {
                    for (DataSnapshot child : snapshot.child(words.typeCode()).getChildren()) {
                        String pkg = SyncUtils.getStringValue(child, "");
                        if (!pkg.equals("")) {
                            words.add(pkg);
                        }
                    }
                }

                if (snapshot.hasChild(urls.typeCode())) {
                    for (DataSnapshot child : snapshot.child(urls.typeCode()).getChildren()) {
                        String pkg = SyncUtils.getStringValue(child, "");
                        if (!pkg.equals("")) {
                            urls.add(pkg);
                        }
                    }
                }


                // Saving starts only after all lists are rebuilt, so an exception while reading
                // the snapshot skips every save and the previously saved lists remain.
                whitelist.save();
                blacklist.save();
                words.save();
                urls.save();
                categories.save();
                // Both this path and the catch end in completeSync, so subscribers get one
                // onDataChanged per snapshot even when processing fails.
                completeSync();
            } catch (Exception e) {
                completeSync();
            }
        }
    };

    /**
     * Mirrors the category catalogue into SettingsStore; listeners hear onDataChanged only when
     * it changed.
     */
    private static DatabaseReference categoriesRef = null;
    /**
     * Attached once in startListening whatever the uid, kept across uid changes, and detached only
     * when the last subscriber is removed.
     */
    private static ValueEventListener categoriesListener
            = new ValueEventListener() {
        @Override
        public void onCancelled(DatabaseError error) {
        }

        @Override
        public void onDataChange(DataSnapshot snapshot) {
            try {
                ArrayList<SyncItem> categories = new ArrayList<SyncItem>();
                for (DataSnapshot child : snapshot.getChildren()) {
                    SyncItem item = new SyncItem();
                    // Only the "na" child is copied into each item; items whose name reads empty
                    // are dropped.
                    item.name = SyncUtils.getStringChild(child, "na", "");
                    if (!item.name.equals("")) {
                        categories.add(item);
                    }
                }
                if (SettingsStore.getInstance(appContext).setSettingsCategories(categories)) {
                    notifyDataChanged();
                }
            } catch (Exception e) {

            }
        }
    };

    static void completeSync() {
        notifyDataChanged();
    }

    /**
     * Both the success and failure callbacks of every write end here, so subscribers hear
     * onSyncFinished whatever the outcome.
     */
    static void finishWrite() {
        notifySyncFinished();
    }

    /**
     * Adds each filter found in neither store to is1 and, if at least one was new, rewrites the
     * list under is1's type key with is1's items first and is2's items after, at consecutive
     * indexes in the order getItems returns them. Example: is1 holds "a", is2 holds "#c", filters
     * are ["b", "a"]; "a" is skipped, "b" is added, and the update writes is1's two items at
     * indexes 0 and 1 and "#c" at 2.
     */
    public static void addAppRules(final String uid, final FilterStore is1, final FilterStore is2, ArrayList<String> filters) {
        try {
            // Every path after this ends in onSyncFinished, directly, via finishWrite or in the
            // catch, so onSyncStarted and onSyncFinished stay paired.
            notifyPrepare();
            boolean write = false;
            Map values = new HashMap();
            for (String filter : filters) {
                boolean contains = containsRule(filter, is1, is2);
                if (!contains) {
                    // is1 changes in memory before the remote write, and a failed write does not
                    // undo it.
                    is1.add(filter);
                    write = true;
                }
            }
            if (write) {
                // Both stores are written as one list under the first store's key.
                int index = 0;
                for (String str : is1.getItems()) {
                    values.put(DatabasePaths.filtersPath(uid) + is1.typeCode() + "/" + index++, str);
                }
                if (is2 != null) {
                    for (String str : is2.getItems()) {
                        values.put(DatabasePaths.filtersPath(uid) + is1.typeCode() + "/" + index++, str);
                    }
                }
            }
            if (values.size() > 0) {
                FirebaseDatabase.getInstance().getReference().updateChildren(values)
                        .addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void value) {
                        EventLogger.logEvent(uid, 10, UserSession.getUserId(), "");
                        finishWrite();
                    }
                })
                        .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception ex) {
                        finishWrite();

                    }
                });

            } else {
                notifySyncFinished();
            }
        } catch (Exception e) {
            notifySyncFinished();
        }
    }

    /**
     * Runs under the Vector lock, so registration waits until every onSyncStarted returns. An
     * exception from one subscriber ends the loop and the ones after it miss the event; the other
     * notify methods share this pattern.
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
     * For each filter, strips one leading "|" and, when is1 holds the raw or stripped form, calls
     * is1.update on the stripped form with autorized; then replaces the node under is1's type key
     * with is1.merge of is2's items, or of null when is2 is null. Example: filters ["|com.a"] with
     * "com.a" in is1 calls update("com.a", autorized). Filters missing from is1 are ignored.
     */
    public static void setAppRules(final String uid,
                                   final FilterStore is1, final FilterStore is2, ArrayList<String> filters, boolean autorized) {
        try {
            notifyPrepare();
            boolean write = false;
            String type = "";
            for (String filter : filters) {
                String plainFilter = filter;
                if (filter.startsWith("|")) {
                    plainFilter = filter.substring(1);
                }
                if (is1.contains(filter) || is1.contains(plainFilter)) {
                    write = true;
                    type = is1.typeCode();
                    is1.update(plainFilter, autorized);
                }
            }
            if (write) {
                // setValue replaces the whole child node, so anything absent from the merged
                // result is removed from the database, whereas addAppRules writes only the indexes
                // it sets.
                DatabasePaths.filtersRef(uid).child(type).setValue(is2 != null ? is1.merge(is2.getItems()) : is1.merge(null))
                        .addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void value) {
                        EventLogger.logEvent(uid, 10, UserSession.getUserId(), "");
                        finishWrite();
                    }
                })
                        .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception ex) {
                        finishWrite();
                    }
                });
            } else {
                notifySyncFinished();
            }
        } catch (Exception e) {
            notifySyncFinished();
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
     * Checks is1 first and is2 only on a miss; a null store is skipped, so with both null the
     * result is false.
     */
    public static boolean containsRule(String filter, FilterStore is1, FilterStore is2) {
        boolean contains = false;
        if (is1 != null) {
            contains = is1.contains(filter);
        }
        if (!contains) {
            if (is2 != null) {
                contains = is2.contains(filter);
            }
        }
        return contains;
    }

    /**
     * Registers listener and makes sure the filters node of uid and the category catalogue are
     * watched. A newly attached reference delivers its current data through the shared callback to
     * every subscriber; when the reference was already attached and refresh is set, only this
     * caller gets an immediate onDataChanged from the stores as they are.
     */
    public static void startListening(Context context, String uid, boolean refresh, SyncListener listener) {
        try {
            SyncUtils.init(context);
            appContext = context.getApplicationContext();
            synchronized (listeners) {
                if (!currentUid.equals(uid)) {
                    if (ref != null) {
                        ref.removeEventListener(AppRuleSync.listener);
                        ref = null;
                    }
                    currentUid = uid;
                }
                if (!listeners.contains(listener)) {
                    listeners.addElement(listener);
                }
                if (ref == null) {
                    ref = DatabasePaths.filtersRef(currentUid);
                    ref.addValueEventListener(AppRuleSync.listener);
                    ref.keepSynced(true);
                } else if (refresh) {
                    listener.onDataChanged();
                }
                if (categoriesRef == null) {
                    categoriesRef = DatabasePaths.categoriesRef();
                    categoriesRef.addValueEventListener(categoriesListener);
                }
            }
        } catch (Exception e) {

        }
    }

    /**
     * Removes each filter that is1 holds exactly, with no "|" stripping, then replaces the node
     * under is1's type key with the merged list as setAppRules does. When none was present, only
     * onSyncFinished fires.
     */
    public static void removeAppRules(final String uid,
                                      final FilterStore is1, final FilterStore is2, ArrayList<String> filters) {
        try {
            notifyPrepare();
            boolean write = false;
            String type = "";
            for (String filter : filters) {
                if (is1.contains(filter)) {
                    write = true;
                    type = is1.typeCode();
                    is1.remove(filter);
                }
            }
            if (write) {
                DatabasePaths.filtersRef(uid).child(type).setValue(is2 != null ? is1.merge(is2.getItems()) : is1.merge(null))
                        .addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void value) {
                        EventLogger.logEvent(uid, 10, UserSession.getUserId(), "");
                        finishWrite();
                    }
                })
                        .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception ex) {
                        finishWrite();
                    }
                });
            } else {
                notifySyncFinished();
            }
        } catch (Exception e) {
            notifySyncFinished();
        }
    }

    /**
     * Removing the last subscriber detaches both database listeners and resets currentUid, so the
     * next startListening attaches afresh and receives a new initial snapshot. Removing one of
     * several only unregisters it.
     */
    public static void removeListener(SyncListener listener) {
        try {
            synchronized (listeners) {
                listeners.remove(listener);
                if (listeners.size() == 0) {
                    if (ref != null) {
                        ref.removeEventListener(AppRuleSync.listener);
                        ref = null;
                        currentUid = "";
                    }
                    if (categoriesRef != null) {
                        categoriesRef.removeEventListener(categoriesListener);
                        categoriesRef = null;
                    }
                }
            }
        } catch (Exception e) {

        }
    }
}
