/*
 * Keeps each chat room's messages and metadata in step between the Firebase Realtime Database and
 * local storage, and passes events on to registered ChatActions listeners. subscribeRoom attaches
 * three shared listeners per room and records them in activeSubscriptions under the room id plus
 * "_msg", "_data" or "_delete". messageListener stores or updates messages through
 * FriendChatService and reports them. roomDataListener copies name, owner, image, title and users
 * into ChatDatabase. deleteListener removes messages whose ts is at or before a cutoff at midnight
 * seven days back. syncRooms reconciles those subscriptions with a given room list, the write
 * methods send multi-path updates, and all state is static, so addListener or subscribeRoom must
 * set appContext before database events arrive.
 */
package com.pelrelio.familychat.service;

import android.content.Context;

import com.pelrelio.familychat.ChatDatabase;
import com.pelrelio.familychat.image.MessageCipher;
import com.pelrelio.familychat.model.ChatMessage;
import com.pelrelio.sync.ResultCallback;
import com.pelrelio.sync.SyncUtils;
import com.pelrelio.sync.UserSession;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ServerValue;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

public class ChatSync {

    /**
     * Registered listeners; every add, remove and notification loop locks this vector, so a loop
     * never sees it change while it iterates.
     */
    private static Vector<ChatActions> listeners = new Vector<>();
    /**
     * Maps room id plus "_msg", "_data" or "_delete" to the Query that holds that listener, so the
     * same Query can later have its listener removed; syncRooms reads the "_data" keys to learn
     * which rooms are subscribed.
     */
    private static HashMap<String, Object> activeSubscriptions = new HashMap<>();
    /**
     * Start value of each room's message query; subscribeRoom compares it with a new start value
     * to tell when the query must be rebuilt.
     */
    private static HashMap<String, Long> roomTimestamps = new HashMap<>();
    /**
     * Application context set by addListener and subscribeRoom; the static database listeners use
     * it to reach FriendChatService and ChatDatabase.
     */
    private static Context appContext;
    /**
     * Retention cutoff shared by all rooms and overwritten whenever a room's delete query is
     * created; messageListener notifies only messages whose tm is later than it, so while it is 0
     * every message with a positive tm is reported.
     */
    private static long syncStartTime = 0;

    /**
     * Writes the name under da/na of the room node, and roomDataListener reads an na child of the
     * room data as the name; the callback is invoked without a null check, so it must not be null.
     */
    public static void setRoomName(String roomId, String name, final ResultCallback callback) {
        final String nodePath = DatabasePaths.getNodePath(roomId) + "da/na";
        FirebaseDatabase.getInstance().getReference(nodePath)
                .setValue(name)
                .addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void unused) {
                        callback.onSuccess();
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        callback.onFailure();
                    }
                });
    }

    /**
     * Removing a listener that was never added does nothing; any exception is dropped.
     */
    public static void removeListener(ChatActions listener) {
        try {
            synchronized (listeners) {
                listeners.remove(listener);
            }
        } catch (Exception e) { }
    }

    /**
     * Each query is detached with the same shared listener instance it was registered with, and
     * its key is dropped so a later subscribeRoom builds it again; a room with no queries only has
     * its topic unsubscribed.
     */
    public static void unsubscribeRoom(String roomId) {
        try {
            if (activeSubscriptions.containsKey(roomId + "_msg")) {
                ((Query) activeSubscriptions.get(roomId + "_msg")).removeEventListener(messageListener);
                activeSubscriptions.remove(roomId + "_msg");
            }
            if (activeSubscriptions.containsKey(roomId + "_data")) {
                ((Query) activeSubscriptions.get(roomId + "_data")).removeEventListener(roomDataListener);
                activeSubscriptions.remove(roomId + "_data");
            }
            if (activeSubscriptions.containsKey(roomId + "_delete")) {
                ((Query) activeSubscriptions.get(roomId + "_delete")).removeEventListener(deleteListener);
                activeSubscriptions.remove(roomId + "_delete");
            }
            // Stops push messages on the room's topic; the outcome is ignored.
            FirebaseMessaging.getInstance().unsubscribeFromTopic(roomId).addOnSuccessListener(new OnSuccessListener<Void>() {
                @Override
                public void onSuccess(Void unused) { }
            });
        } catch (Exception e) { }
    }

    /**
     * Calls onReset on each listener while holding the vector's lock; an exception from one
     * listener ends the loop and is dropped, so the listeners after it are not called.
     */
    private static void notifyListenersReset() {
        try {
            synchronized (listeners) {
                Enumeration<ChatActions> enu = listeners.elements();
                while (enu.hasMoreElements()) {
                    ChatActions listener = enu.nextElement();
                    listener.onReset();
                }
            }
        } catch (Exception e) { }
    }

    /**
     * isNew is true only when messageListener has just inserted the message into local storage.
     */
    private static void notifyMessage(String roomId, boolean isNew, ChatMessage chatMessage) {
        try {
            synchronized (listeners) {
                Enumeration<ChatActions> enu = listeners.elements();
                while (enu.hasMoreElements()) {
                    ChatActions listener = enu.nextElement();
                    listener.onMessage(roomId, isNew, chatMessage);
                }
            }
        } catch (Exception e) { }
    }

    /**
     * An empty room id means roomDataListener failed while reading a room's data.
     */
    private static void notifyRoomUpdated(String roomId) {
        try {
            synchronized (listeners) {
                Enumeration<ChatActions> enu = listeners.elements();
                while (enu.hasMoreElements()) {
                    ChatActions listener = enu.nextElement();
                    listener.onRoomUpdated(roomId);
                }
            }
        } catch (Exception e) { }
    }

    /**
     * Sends onOnline, the completion signal that pushUpdates and sendMessage pair with their
     * earlier onReset.
     */
    private static void notifyDone() {
        try {
            synchronized (listeners) {
                Enumeration<ChatActions> enu = listeners.elements();
                while (enu.hasMoreElements()) {
                    ChatActions listener = enu.nextElement();
                    listener.onOnline();
                }
            }
        } catch (Exception e) { }
    }

    /**
     * Forwards to onParentLinkRequest; messageListener calls it for kind -10000 entries whose em
     * and ds are both non-empty.
     */
    private static void notifyStatusChange(String roomId, String uid, String user, String date) {
        try {
            synchronized (listeners) {
                Enumeration<ChatActions> enu = listeners.elements();
                while (enu.hasMoreElements()) {
                    ChatActions listener = enu.nextElement();
                    listener.onParentLinkRequest(roomId, uid, user, date);
                }
            }
        } catch (Exception e) { }
    }

    /**
     * Called when a room data query is cancelled by the database.
     */
    private static void notifyError() {
        try {
            synchronized (listeners) {
                Enumeration<ChatActions> enu = listeners.elements();
                while (enu.hasMoreElements()) {
                    ChatActions listener = enu.nextElement();
                    listener.onError();
                }
            }
        } catch (Exception e) { }
    }

    /**
     * Used only for kind -10002 entries whose key equals the signed-in user's id.
     */
    private static void notifyInvitation(String roomId, String uid, String user, String date) {
        try {
            synchronized (listeners) {
                Enumeration<ChatActions> enu = listeners.elements();
                while (enu.hasMoreElements()) {
                    ChatActions listener = enu.nextElement();
                    listener.onInvitation(roomId, uid, user, date);
                }
            }
        } catch (Exception e) { }
    }

    /**
     * Forwards to onParentRemoval for kind -10001 entries.
     */
    private static void notifyRemoval(String roomId, String uid, String user, String date) {
        try {
            synchronized (listeners) {
                Enumeration<ChatActions> enu = listeners.elements();
                while (enu.hasMoreElements()) {
                    ChatActions listener = enu.nextElement();
                    listener.onParentRemoval(roomId, uid, user, date);
                }
            }
        } catch (Exception e) { }
    }

    /**
     * Applies a caller-built map of path-to-value writes in one updateChildren call, such as the
     * entries added by addReader. Listeners get onReset first, then onOnline whether the write
     * succeeds or fails, the map is empty (nothing is written and the callback succeeds) or an
     * exception is thrown; callback may be null.
     */
    public static void pushUpdates(final Map<String, Object> updates, final ImageUploadCallback callback) {
        try {
            notifyListenersReset();
            if (updates.size() > 0) {
                FirebaseDatabase.getInstance().getReference()
                        .updateChildren(updates)
                        .addOnSuccessListener(new OnSuccessListener<Void>() {
                            @Override
                            public void onSuccess(Void unused) {
                                if (callback != null) callback.onSuccess();
                                notifyDone();
                            }
                        })
                        .addOnFailureListener(new OnFailureListener() {
                            @Override
                            public void onFailure(Exception e) {
                                if (callback != null) callback.onFailure();
                                notifyDone();
                            }
                        });
            } else {
                if (callback != null) callback.onSuccess();
                notifyDone();
            }
        } catch (Exception e) {
            if (callback != null) callback.onFailure();
            notifyDone();
        }
    }

    /**
     * push() only generates a new, time-ordered key on the client and writes nothing, so the id
     * can be set on a ChatMessage before sendMessage uses it.
     */
    public static String newMessageId() {
        return FirebaseDatabase.getInstance().getReference().push().getKey();
    }

    /**
     * Initialises SyncUtils and records the application context before registering; a listener
     * that is already present is not added a second time.
     */
    public static void addListener(Context context, ChatActions listener) {
        try {
            SyncUtils.init(context);
            appContext = context.getApplicationContext();
            synchronized (listeners) {
                if (!listeners.contains(listener)) listeners.addElement(listener);
            }
        } catch (Exception e) { }
    }

    /**
     * timeserver is the tm value from which messages are fetched. Each of the three queries is
     * created only when its key is missing, so repeated calls with the same timeserver attach
     * nothing new.
     */
    public static void subscribeRoom(Context context, String roomId, long timeserver) {
        try {
            SyncUtils.init(context);
            appContext = context.getApplicationContext();
            // A changed start value drops the old message query so the block below rebuilds it.
            // For example, a room subscribed at 1000 and called again with 2000 gets a new query
            // starting at 2000, while a second call with 1000 keeps the old query.
            if (roomTimestamps.containsKey(roomId) && (roomTimestamps.get(roomId) != timeserver)) {
                Query oldMessageQuery = (Query) activeSubscriptions.get(roomId + "_msg");
                if (oldMessageQuery != null) {
                    oldMessageQuery.removeEventListener(messageListener);
                    activeSubscriptions.remove(roomId + "_msg");
                }
            }

            if (!activeSubscriptions.containsKey(roomId + "_msg")) {
                // Messages ordered by server time tm, from timeserver on; messages already in
                // range arrive through onChildAdded once the listener attaches.
                Query messageQuery = DatabasePaths.getMessagesRef(roomId)
                        .orderByChild("tm")
                        .startAt(timeserver);
                messageQuery.addChildEventListener(messageListener);
                activeSubscriptions.put(roomId + "_msg", messageQuery);
                roomTimestamps.put(roomId, timeserver);
            }

            if (!activeSubscriptions.containsKey(roomId + "_data")) {
                // Value listener on the room's data node, so roomDataListener receives the whole
                // node on every change.
                Query dataQuery = DatabasePaths.getDataRef(roomId).orderByKey();
                dataQuery.addValueEventListener(roomDataListener);
                activeSubscriptions.put(roomId + "_data", dataQuery);
            }

            if (!activeSubscriptions.containsKey(roomId + "_delete")) {
                // Local midnight seven days back, also stored in the shared syncStartTime that
                // messageListener filters on.
                syncStartTime = daysAgoMillis(7);
                // Returns at most the single oldest message by ts that is at or before the cutoff;
                // deleting it changes the result, so the listener fires again with the next one,
                // if any.
                Query retentionQuery = DatabasePaths.getMessagesRef(roomId)
                        .orderByChild("ts")
                        .endAt(syncStartTime)
                        .limitToFirst(1);
                retentionQuery.addValueEventListener(deleteListener);
                activeSubscriptions.put(roomId + "_delete", retentionQuery);
            }

            // Subscribes to a messaging topic named by the room id; the result is ignored.
            FirebaseMessaging.getInstance().subscribeToTopic(roomId).addOnSuccessListener(new OnSuccessListener<Void>() {
                @Override
                public void onSuccess(Void unused) { }
            });
        } catch (Exception e) { }
    }

    /**
     * roomArray and stampArray are parallel: stampArray.get(i) is the message start value for
     * roomArray.get(i), so stampArray must be at least as long as roomArray.
     */
    public static void syncRooms(Context context, ArrayList<String> roomArray, ArrayList<Long> stampArray) {
        // Rooms to drop are collected first because unsubscribeRoom removes keys from
        // activeSubscriptions, which would break this iterator if it were called inside the loop.
        ArrayList<String> unsubscribeList = new ArrayList<>();
        Iterator iterator = activeSubscriptions.entrySet().iterator();
        while (iterator.hasNext()) {
            HashMap.Entry pair = (HashMap.Entry) iterator.next();
            String key = (String) pair.getKey();
            // Only the "_data" keys are used to find subscribed rooms; cutting off the suffix
            // gives the room id, so "abc_data" yields "abc".
            if (key.endsWith("_data")) {
                String roomId = key.substring(0, key.length() - "_data".length());
                if (roomArray.indexOf(roomId) < 0) unsubscribeList.add(roomId);
            }
        }
        for (String roomId : unsubscribeList) unsubscribeRoom(roomId);

        // subscribeRoom creates only the queries a room lacks, and it rebuilds the message query
        // when the stamp differs from the stored one.
        for (int i = 0; i < roomArray.size(); i++) {
            String roomId = roomArray.get(i);
            long timeserver = stampArray.get(i);
            if (!activeSubscriptions.containsKey(roomId)) {
                subscribeRoom(context, roomId, timeserver);
            }
        }
    }

    /**
     * One instance shared by every room's message query; the room id is taken two levels above the
     * message node, and the message id is the node's key.
     */
    private static ChildEventListener messageListener = new ChildEventListener() {
        @Override
        public void onChildAdded(DataSnapshot snapshot, String previousChildKey) {
            // Fetched outside the try block, and it relies on appContext already being set.
            FriendChatService appService = FriendChatService.getServiceRestarting(appContext);
            try {
                String roomId = snapshot.getRef().getParent().getParent().getKey();
                String uid = snapshot.getKey();
                ChatMessage chatMessage = new ChatMessage(roomId);
                chatMessage.idMsg = uid;

                // Kind ki defaults to 0: zero or more marks a chat message, and negative values
                // are control entries handled by the switch below.
                int action = SyncUtils.getIntChild(snapshot, "ki", 0);
                if (action >= 0) {
                    ChatMessage localCopy = appService.findMessage(appContext, chatMessage);
                    boolean inserted = true;
                    // Unknown message: every field is read from the snapshot, the text is
                    // decrypted with the sender id, and storeMessage reports whether the message
                    // was actually inserted.
                    if (localCopy == null) {
                        chatMessage.idSender = SyncUtils.getStringChild(snapshot, "se", "");
                        String encryptedText = SyncUtils.getStringChild(snapshot, "tx", "");
                        chatMessage.text = MessageCipher.decrypt(chatMessage.idSender, encryptedText);
                        // Reader map: each child key under re maps to its integer value as a
                        // string, with 0 passed as the default.
                        if (snapshot.hasChild("re")) {
                            Map<String, String> readers = new HashMap<>();
                            for (DataSnapshot child : snapshot.child("re").getChildren()) {
                                String owner = child.getKey();
                                readers.put(owner, String.valueOf(SyncUtils.getIntValue(child, 0)));
                            }
                            chatMessage.setReader(readers);
                        }
                        String attach = SyncUtils.getStringChild(snapshot, "tt", "");
                        chatMessage.setAttach(attach);
                        chatMessage.timestamp = SyncUtils.getLongChild(snapshot, "ts", 0);
                        chatMessage.timeserver = SyncUtils.getLongChild(snapshot, "tm", 0);
                        inserted = appService.storeMessage(appContext, chatMessage, true);
                    } else {
                        if (snapshot.hasChild("re")) {
                            Map<String, String> readers = new HashMap<>();
                            for (DataSnapshot child : snapshot.child("re").getChildren()) {
                                String owner = child.getKey();
                                readers.put(owner, String.valueOf(SyncUtils.getIntValue(child, 0)));
                            }
                            localCopy.setReader(readers);
                        }
                        localCopy.timeserver = SyncUtils.getLongChild(snapshot, "tm", 0);
                        appService.updateMessage(appContext, localCopy);
                    }

                    ChatMessage realMessage = (localCopy != null) ? localCopy : chatMessage;
                    // Messages with tm at or before the retention cutoff are stored without
                    // notifying listeners; with a cutoff of 1000, tm 1000 stays silent and tm 1001
                    // is reported.
                    if (realMessage.timeserver > syncStartTime) {
                        // isNew is true only for a message that was absent locally and actually
                        // inserted; updates to known messages report false.
                        boolean addition = (localCopy == null) && inserted;
                        notifyMessage(chatMessage.idRoom, addition, realMessage);
                    }
                } else {
                    switch (action) {
                        case -10000:
                            String user = SyncUtils.getStringChild(snapshot, "em", "");
                            String date = SyncUtils.getStringChild(snapshot, "ds", "");
                            // Listeners are told only when both em and ds are non-empty.
                            if (!user.equals("") && !date.equals("")) notifyStatusChange(roomId, uid, user, date);
                            break;

                        case -10001:
                            user = SyncUtils.getStringChild(snapshot, "em", "");
                            date = SyncUtils.getStringChild(snapshot, "ds", "");
                            if (!user.equals("") && !date.equals("")) notifyRemoval(roomId, uid, user, date);
                            break;

                        case -10002:
                            // Handled only when the entry's key equals the signed-in user's id;
                            // after notifying, the entry is deleted from the database.
                            if (UserSession.getUserId().equals(uid)) {
                                user = SyncUtils.getStringChild(snapshot, "em", "");
                                date = SyncUtils.getStringChild(snapshot, "ds", "");
                                if (!user.equals("") && !date.equals("")) {
                                    notifyInvitation(roomId, uid, user, date);
                                    snapshot.getRef().removeValue();
                                }
                            }
                            break;

                        default:
                            // Any other negative kind replaces the local message with a notice
                            if (appService.findMessage(appContext, chatMessage) != null) {
                                appService.deleteMessage(appContext, roomId, uid);
                            }
                            // Notice text is decrypted with the sender id in the same way as chat
                            // text.
                            String noticeText = SyncUtils.getStringChild(snapshot, "tx", "");
                            String noticeSender = SyncUtils.getStringChild(snapshot, "se", "");
                            FriendChatService.showNotice(appContext, action, MessageCipher.decrypt(noticeSender, noticeText),
                                    SyncUtils.getLongChild(snapshot, "ts", 0));
                            break;
                    }
                }
            } catch (Exception e) { }
        }

        // Handles chat messages the same way as onChildAdded, so a change to a message not stored
        // locally stores it as new; among negative kinds only the three listed cases act, and any
        // other is ignored here.
        @Override
        public void onChildChanged(DataSnapshot snapshot, String previousChildKey) {
            FriendChatService appService = FriendChatService.getServiceRestarting(appContext);
            try {
                String roomId = snapshot.getRef().getParent().getParent().getKey();
                String uid = snapshot.getKey();
                ChatMessage chatMessage = new ChatMessage(roomId);
                chatMessage.idMsg = uid;

                int action = SyncUtils.getIntChild(snapshot, "ki", 0);

                if (action >= 0) {
                    ChatMessage localCopy = appService.findMessage(appContext, chatMessage);
                    boolean inserted = true;
                    if (localCopy == null) {
                        chatMessage.idSender = SyncUtils.getStringChild(snapshot, "se", "");
                        String encryptedText = SyncUtils.getStringChild(snapshot, "tx", "");
                        chatMessage.text = MessageCipher.decrypt(chatMessage.idSender, encryptedText);
                        if (snapshot.hasChild("re")) {
                            Map<String, String> readers = new HashMap<>();
                            for (DataSnapshot child : snapshot.child("re").getChildren()) {
                                String owner = child.getKey();
                                readers.put(owner, String.valueOf(SyncUtils.getIntValue(child, 0)));
                            }
                            chatMessage.setReader(readers);
                        }
                        String attach = SyncUtils.getStringChild(snapshot, "tt", "");
                        chatMessage.setAttach(attach);
                        chatMessage.timestamp = SyncUtils.getLongChild(snapshot, "ts", 0);
                        chatMessage.timeserver = SyncUtils.getLongChild(snapshot, "tm", 0);
                        inserted = appService.storeMessage(appContext, chatMessage, true);
                    } else {
                        if (snapshot.hasChild("re")) {
                            Map<String, String> readers = new HashMap<>();
                            for (DataSnapshot child : snapshot.child("re").getChildren()) {
                                String owner = child.getKey();
                                readers.put(owner, String.valueOf(SyncUtils.getIntValue(child, 0)));
                            }
                            localCopy.setReader(readers);
                        }
                        localCopy.timeserver = SyncUtils.getLongChild(snapshot, "tm", 0);
                        appService.updateMessage(appContext, localCopy);
                    }

                    ChatMessage realMessage = (localCopy != null) ? localCopy : chatMessage;
                    if (realMessage.timeserver > syncStartTime) {
                        boolean addition = (localCopy == null) && inserted;
                        notifyMessage(chatMessage.idRoom, addition, realMessage);
                    }
                } else {
                    switch (action) {
                        case -10002:
                            if (UserSession.getUserId().equals(uid)) {
                                String user = SyncUtils.getStringChild(snapshot, "em", "");
                                String date = SyncUtils.getStringChild(snapshot, "ds", "");
                                if (!user.equals("") && !date.equals("")) {
                                    notifyInvitation(roomId, uid, user, date);
                                    snapshot.getRef().removeValue();
                                }
                            }
                            break;

                        case -10001:
                            String user = SyncUtils.getStringChild(snapshot, "em", "");
                            String date = SyncUtils.getStringChild(snapshot, "ds", "");
                            if (!user.equals("") && !date.equals("")) notifyRemoval(roomId, uid, user, date);
                            break;

                        case -10000:
                            user = SyncUtils.getStringChild(snapshot, "em", "");
                            date = SyncUtils.getStringChild(snapshot, "ds", "");
                            if (!user.equals("") && !date.equals("")) notifyStatusChange(roomId, uid, user, date);
                            break;
                    }
                }
            } catch (Exception e) { }
        }

        // Deletes the local copy whenever the message leaves the query's results, whether it was
        // removed from the database or moved out of range.
        @Override
        public void onChildRemoved(DataSnapshot snapshot) {
            FriendChatService appService = FriendChatService.getServiceRestarting(appContext);
            try {
                String roomId = snapshot.getRef().getParent().getParent().getKey();
                String uid = snapshot.getKey();
                appService.deleteMessage(appContext, roomId, uid);
            } catch (Exception e) { }
        }

        // Ordering changes need no action.
        @Override
        public void onChildMoved(DataSnapshot arg1, String arg2) { }

        // Cancellation is ignored for message queries, unlike for room data.
        @Override
        public void onCancelled(DatabaseError error) { }
    };

    /**
     * One instance shared by every room's data query; the room id is the parent key of the data
     * node.
     */
    private static ValueEventListener roomDataListener = new ValueEventListener() {
        @Override
        public void onDataChange(DataSnapshot snapshot) {
            try {
                // Called only for its effect; the returned service is not used.
                FriendChatService.getServiceRestarting(appContext);
                ArrayList<String> users = new ArrayList<>();
                ChatDatabase chatDb = ChatDatabase.getInstance(appContext);
                String roomId = snapshot.getRef().getParent().getKey();
                String chatOwner, chatImage, roomTitle;

                // A missing node clears every stored field. Otherwise na becomes the room name,
                // each key under uids becomes a member (empty keys are skipped), and de, ch and li
                // fill the owner, image and title.
                if (snapshot.getValue() != null) {
                    roomTitle = SyncUtils.getStringChild(snapshot, "na", "");
                    chatDb.setRoomName(roomId, roomTitle);
                    if (snapshot.hasChild("uids")) {
                        DataSnapshot uids = snapshot.child("uids");
                        for (DataSnapshot uid : uids.getChildren()) {
                            String user = uid.getKey();
                            if (!user.equals("")) users.add(user);
                        }
                    }
                    chatOwner = SyncUtils.getStringChild(snapshot, "de", "");
                    chatImage = SyncUtils.getStringChild(snapshot, "ch", "");
                    // roomTitle is reused here: it held na for the room name above and now takes
                    // li for setRoomTitle.
                    roomTitle = SyncUtils.getStringChild(snapshot, "li", "");
                } else {
                    chatDb.setRoomName(roomId, "");
                    chatOwner = chatImage = roomTitle = "";
                }

                chatDb.setChatOwner(roomId, chatOwner);
                chatDb.setChatImage(roomId, chatImage);
                chatDb.setRoomTitle(roomId, roomTitle);
                chatDb.setRoomUsers(roomId, users);
                notifyRoomUpdated(roomId);
            } catch (Exception e) {
                notifyRoomUpdated("");
            }
        }

        // A cancelled data query is reported to listeners through onError.
        @Override
        public void onCancelled(DatabaseError error) {
            try {
                notifyError();
            } catch (Exception e) { }
        }
    };

    // Removes the messages returned by the retention query of a room
    private static ValueEventListener deleteListener = new ValueEventListener() {
        // Receives at most one child, because the retention query is limited to one.
        @Override
        public void onDataChange(DataSnapshot dataSnapshot) {
            try {
                if (dataSnapshot.exists()) {
                    for (DataSnapshot snapshot : dataSnapshot.getChildren()) {
                        long timeStamp = SyncUtils.getLongChild(snapshot, "ts", 0);
                        long timeServer = SyncUtils.getLongChild(snapshot, "tm", 0);
                        DatabaseReference dbRef = snapshot.getRef();
                        // Only entries with both ts and tm positive are removed; an entry missing
                        // either one is left in place.
                        if (timeStamp > 0 && timeServer > 0) dbRef.removeValue();
                    }
                }
            } catch (Exception e) { }
        }

        @Override
        public void onCancelled(DatabaseError error) { }
    };

    /**
     * Returns local midnight at the start of the day that lies days calendar days before now; a
     * call at 15:30 with 7 gives 00:00:00.000 seven days earlier, and 0 gives today's midnight.
     */
    public static long daysAgoMillis(int days) {
        Date curDateTime = new Date();
        Calendar c = Calendar.getInstance();
        c.setTime(curDateTime);
        // Calendar.add rolls across month and year boundaries.
        c.add(Calendar.DATE, -days);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    /**
     * Putting null at the message path in updateChildren deletes that node and all its children;
     * callback may be null, and listeners get no onReset or onOnline here.
     */
    public static void deleteMessage(String roomId, String ref, final ImageUploadCallback callback) {
        try {
            Map<String, Object> updates = new HashMap<>();
            final String nodePath = DatabasePaths.getNodePath(roomId) + "ms/" + ref + "/";
            updates.put(nodePath, null);
            FirebaseDatabase.getInstance().getReference()
                    .updateChildren(updates)
                    .addOnSuccessListener(new OnSuccessListener<Void>() {
                        @Override
                        public void onSuccess(Void unused) {
                            if (callback != null) callback.onSuccess();
                        }
                    })
                    .addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(Exception e) {
                            if (callback != null) callback.onFailure();
                        }
                    });
        } catch (Exception e) {
            if (callback != null) callback.onFailure();
        }
    }

    /**
     * chatMessage must already carry idRoom and idMsg, for example an id from newMessageId. All
     * fields go out in one updateChildren call, so they are applied together; onReset comes before
     * it and onOnline follows success, failure or an exception.
     */
    public static void sendMessage(ChatMessage chatMessage, final ImageUploadCallback callback) {
        try {
            notifyListenersReset();
            Map<String, Object> updates = new HashMap<>();
            final String nodePath = DatabasePaths.getNodePath(chatMessage.idRoom) + "ms/" + chatMessage.idMsg + "/";
            updates.put(nodePath + "se", chatMessage.idSender);
            String encryptedText = MessageCipher.encrypt(chatMessage.idSender, chatMessage.text);
            // Kind 0 makes messageListener treat the entry as a chat message.
            updates.put(nodePath + "ki", 0);
            updates.put(nodePath + "tx", encryptedText);
            updates.put(nodePath + "ts", chatMessage.timestamp);
            // tm is set by the server, and it is the field the message queries order and filter
            // on; ts keeps the sender's own timestamp.
            updates.put(nodePath + "tm", ServerValue.TIMESTAMP);
            // Records the sender as a reader with value 3, the same value addReader writes.
            updates.put(nodePath + "re/" + chatMessage.idSender, 3);
            FirebaseDatabase.getInstance().getReference()
                    .updateChildren(updates)
                    .addOnSuccessListener(new OnSuccessListener<Void>() {
                        @Override
                        public void onSuccess(Void unused) {
                            if (callback != null) callback.onSuccess();
                            notifyDone();
                        }
                    })
                    .addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(Exception e) {
                            if (callback != null) callback.onFailure();
                            notifyDone();
                        }
                    });
        } catch (Exception e) {
            if (callback != null) callback.onFailure();
            notifyDone();
        }
    }

    /**
     * Only adds an entry to the caller's map and writes nothing; the map must be passed to
     * pushUpdates, so several readers can be sent in one update.
     */
    public static void addReader(Map<String, Object> updates, String roomId, String ref, String uid) {
        final String nodePath = DatabasePaths.getNodePath(roomId) + "ms/" + ref + "/";
        updates.put(nodePath + "re/" + uid, 3);
    }
}
