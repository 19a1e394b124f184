/*
 * Keeps one Firebase value listener on the current user's node while at least one SyncListener is
 * registered. Each snapshot becomes contacts, groups and friend ids, which are saved to
 * ChatDatabase and broadcast to listeners with a chat time for each contact. All state is static:
 * the listener Vector (also the lock), the contacts reference, and the .info/connected reference
 * used for presence. addListener attaches the contacts watcher on the first registration and
 * removeListener detaches it when the last one leaves, while attachPresenceListener and
 * detachConnectionListener manage presence separately. Most methods catch and discard exceptions,
 * so callers learn of failures only through onError, onFailure or an empty contacts update.
 */
package com.pelrelio.familychat.service;

import android.content.Context;

import com.pelrelio.familychat.ChatDatabase;
import com.pelrelio.familychat.model.ChatContact;
import com.pelrelio.sync.SyncUtils;
import com.pelrelio.sync.UserSession;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ServerValue;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

public class ContactSync {
    /**
     * Set in addListener before the contacts listener is attached, so onDataChange can use it to
     * reach ChatDatabase.
     */
    private static Context appContext;
    /**
     * Also serves as the lock guarding both iteration and the attach or detach of contactsRef.
     */
    private static Vector<SyncListener> listeners = new Vector<>();

    /**
     * Kept so the presence watcher can be removed later; both fields are null while no watcher is
     * attached.
     */
    private static DatabaseReference connectedRef; // .info/connected
    private static ValueEventListener connectedListener;
    
    /**
     * Null means the contacts listener is not attached; addListener and removeListener use it as
     * that flag.
     */
    private static DatabaseReference contactsRef = null;
    /**
     * One shared instance, so the object passed to removeEventListener matches the one that was
     * added.
     */
    private static ValueEventListener contactsListener = new ValueEventListener() {
        @Override
        public void onCancelled(DatabaseError firebaseError) {
            try {
                notifyError();
            } catch (Exception e) {

            }
        }

        @Override
        public void onDataChange(DataSnapshot snapshot) {
            try {
                ArrayList<ChatContact> contacts = new ArrayList<>();
                ArrayList<String> contactIds = new ArrayList<>();
                ArrayList<String> friendIds = new ArrayList<>();

                ChatDatabase chatdb = ChatDatabase.getInstance(appContext.getApplicationContext());
                // A missing user node resets name and kind to "" and 0, and empty lists are still
                // saved below.
                if (snapshot.getValue() != null) {
                    DataSnapshot snm = snapshot;
                    String name = SyncUtils.getStringChild(snm, "na", "");
                    int kind = SyncUtils.getIntChild(snm, "ki", 0);

                    if (snm.child("cr").exists()) {
                        for (DataSnapshot cr : snm.child("cr").getChildren()) {
                            String contact = cr.getKey();

                            // Only a stored value of 1 enables an entry; 0, 2 or a missing value
                            // all give false.
                            boolean enabled = SyncUtils.getIntValue(cr, 0) == 1;

                            // The third argument marks the entry type: 0 for contacts here, 1 for
                            // groups below.
                            contacts.add(new ChatContact(contact, enabled, 0));
                            contactIds.add(contact);
                            // Entries under "cr" count as friends but groups under "gr" do not.
                            friendIds.add(contact);
                        }
                    }
                    if (snm.child("gr").exists()) {
                        for (DataSnapshot gr : snm.child("gr").getChildren()) {
                            String group = gr.getKey();
                            boolean enabled = SyncUtils.getIntValue(gr, 0) == 1;

                            contacts.add(new ChatContact(group, enabled, 1));
                            contactIds.add(group);
                        }
                    }

                    // Entries under "fr" go only into friends, skipping ids already present: cr
                    // {a,b} and fr {b,c} give friends [a,b,c].
                    if (snm.child("fr").exists()) {
                        for (DataSnapshot cr : snm.child("fr").getChildren()) {
                            String contact = cr.getKey();

                            if (!friendIds.contains(contact)) friendIds.add(contact);
                        }
                    }

                    // For kind 0 the user's own id is appended as a disabled contact, so it gets a
                    // chat time but is not a friend.
                    if (kind == 0) {
                        contacts.add(new ChatContact(UserSession.getUserId(), false, 0));
                        contactIds.add(UserSession.getUserId());
                    }

                    chatdb.setName(name);

                    chatdb.setKind(kind);
                } else {
                    chatdb.setName("");
                    chatdb.setKind(0);
                }

                // Both branches reach this point, so an absent node clears the stored contacts and
                // friends.
                chatdb.setContacts(contacts);

                chatdb.setFriends(friendIds);

                // Times line up with contactIds index by index, which is the order listeners
                // receive them in.
                ArrayList<Long> times = new ArrayList<>();
                for (String cid : contactIds) {
                    long t = chatdb.getChatTime(cid);

                    times.add(t);
                }

                notifyContactsUpdated(contactIds, times, friendIds);
            } catch (Exception e) {
                // Any exception while parsing sends three empty lists rather than onError.
                notifyContactsUpdated(new ArrayList<String>(), new ArrayList<Long>(), new ArrayList<String>());
            }
        }
    };

    /**
     * Package-level entry that broadcasts onOnline.
     */
    static void notifyConnected() {
        notifyOnline();
    }

    private static void notifyReset() {
        try {
            // Callbacks run while holding the lock, and because the catch sits outside the loop,
            // one listener that throws stops delivery to those after it.
            synchronized (listeners) {
                Enumeration<SyncListener> e = listeners.elements();
                while (e.hasMoreElements()) {
                    e.nextElement().onReset();
                }
            }
        } catch (Exception ex) {

        }
    }

    private static void notifyContactsUpdated(ArrayList<String> contacts, ArrayList<Long> chattimes, ArrayList<String> friends) {
        try {
            synchronized (listeners) {
                Enumeration<SyncListener> e = listeners.elements();
                while (e.hasMoreElements()) {
                    e.nextElement().onContactsUpdated(contacts, chattimes, friends);
                }
            }
        } catch (Exception ex) {

        }
    }

    private static void notifyOnline() {
        try {
            synchronized (listeners) {
                Enumeration<SyncListener> e = listeners.elements();
                while (e.hasMoreElements()) {
                    e.nextElement().onOnline();
                }
            }
        } catch (Exception ex) {

        }
    }

    private static void notifyError() {
        try {
            synchronized (listeners) {
                Enumeration<SyncListener> e = listeners.elements();
                while (e.hasMoreElements()) {
                    e.nextElement().onError();
                }
            }
        } catch (Exception ex) {

        }
    }

    /**
     * Re-initialises SyncUtils and the application context on every call, even when the listener
     * is already registered.
     */
    public static void addListener(Context context, SyncListener l) {
        try {
            SyncUtils.init(context);
            appContext = context.getApplicationContext();

            synchronized (listeners) {
                // A listener already in the list is not added twice.
                if (!listeners.contains(l)) listeners.addElement(l);

                // Only the first registration attaches; later ones receive updates from the same
                // Firebase listener.
                if (contactsRef == null) {
                    contactsRef = DatabasePaths.getCurrentUserRef();
                    contactsRef.addValueEventListener(contactsListener);
                    // keepSynced makes Firebase keep the local cache of this node current.
                    contactsRef.keepSynced(true);
                }
            }
        } catch (Exception ex) {

        }
    }

    /**
     * Detaches the .info/connected listener but does NOT reset presence
     * flags or push null to the server.
     */
    public static void detachConnectionListener() {
        try {
            if (connectedRef != null && connectedListener != null) {
                connectedRef.removeEventListener(connectedListener);
            }
            // Cleared even when nothing was attached, so attachPresenceListener starts from a
            // clean state.
            connectedRef = null;
            connectedListener = null;
        } catch (Exception ignored) {}
    }

    /**
     * Broadcasts onReset first, then writes the name with a multi-path update. The result goes to
     * the callback when one is given; otherwise listeners get onOnline on both success and
     * failure.
     */
    public static void updateUserName(String name, final ImageUploadCallback callback) {
        try {
            notifyReset();

            // Built by plain concatenation, so "na" is a child only if getCurrentUserPath ends
            // with a slash.
            String npath = DatabasePaths.getCurrentUserPath() + "na";

            Map<String, Object> childNameUpdates = new HashMap<>();
            childNameUpdates.put(npath, name);

            FirebaseDatabase firebaseDatabase = FirebaseDatabase.getInstance();
            firebaseDatabase.getReference().updateChildren(childNameUpdates).addOnSuccessListener(new OnSuccessListener<Void>() {
                @Override
                public void onSuccess(Void aVoid) {
                    if (callback != null) callback.onSuccess();
                    else notifyConnected();
                }
            }).addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(Exception e) {
                    if (callback != null) callback.onFailure();
                    else notifyConnected();
                }
            });
        } catch (Exception ex) {
            if (callback != null) callback.onFailure();
            else notifyOnline();
        }
    }

    /**
     * Tears down any previous .info/connected watcher first, then registers
     * a fresh listener that maintains the presence flags.
     */
    public static void attachPresenceListener() {
        // Tear down any existing watcher across calls
        try {
            if (connectedRef != null && connectedListener != null) {
                connectedRef.removeEventListener(connectedListener);
            }
        } catch (Exception ignored) {}

        try {
            final FirebaseDatabase fdb = FirebaseDatabase.getInstance();
            connectedRef = fdb.getReference(".info/connected");

            // cs is set true while connected and removed on disconnect; on receives the server
            // time when the connection drops.
            final DatabaseReference csRef = fdb.getReference(DatabasePaths.getUserBasePath(UserSession.getUserId()) + "cs");
            final DatabaseReference onRef = fdb.getReference(DatabasePaths.getUserBasePath(UserSession.getUserId()) + "on");
            connectedListener = new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot snapshot) {
                    try {
                        // Unboxing a null value throws, and the exception is caught and ignored
                        // below.
                        boolean connected = (boolean) snapshot.getValue(Boolean.class);
                        // A false value does nothing here, because the server runs the queued
                        // disconnect writes itself.
                        if (connected) {
                            // On disconnect the flag is removed and the last-online time is stored; then mark as connected
                            csRef.onDisconnect().removeValue();
                            onRef.onDisconnect().setValue(ServerValue.TIMESTAMP);
                            // Queuing the disconnect handlers before setting cs means a drop after
                            // this point still clears the flag.
                            csRef.setValue(true);
                        }
                    } catch (Exception e) {}
                }

                @Override
                public void onCancelled(DatabaseError firebaseError) {
                    System.err.println("Listener was cancelled at .info/connected");
                }
            };

            connectedRef.addValueEventListener(connectedListener);

        } catch (Exception ex) {
            // On failure both fields are cleared, so detachConnectionListener then does nothing.
            connectedRef = null;
            connectedListener = null;
        }
    }

    /**
     * When the last listener leaves, the contacts watcher is removed and contactsRef nulled, so
     * the next addListener attaches again.
     */
    public static void removeListener(SyncListener l) {
        try {
            synchronized (listeners) {
                listeners.remove(l);

                if (listeners.size() == 0 && contactsRef != null) {
                    contactsRef.removeEventListener(contactsListener);
                    contactsRef = null;
                }
            }
        } catch (Exception ex) {

        }
    }


}
