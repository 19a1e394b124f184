package com.pelrelio.familychat.service;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import com.pelrelio.blabloo.R;
import com.pelrelio.familychat.ChatDatabase;
import com.pelrelio.familychat.MainChatActivity;
import com.pelrelio.familychat.model.ChatContact;
import com.pelrelio.familychat.model.ChatMessage;
import com.pelrelio.familychat.model.ParentAction;
import com.pelrelio.parent.SettingsStore;
import com.pelrelio.parent.advanced.OtherParentActivity;
import com.pelrelio.sync.UserSession;
import com.google.gson.Gson;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;

/**
 * Chat service of the process: drives ContactSync (own user node), ChatSync (rooms and messages)
 * and ChatDataSync (contact names), keeps the messages in ChatDatabase, counts unread messages and
 * tells room and contact listeners about changes.
 */
public class FriendChatService extends Service implements ChatActions, ChatDataListener, SyncListener {
    private static final String CHANNEL_ID = "familychat";
    private static final int MESSAGE_NOTIFICATION = 1;
    private static FriendChatService instance = null;
    private static int totalUnread = 0;
    private static String currentRoom = null;
    private final ArrayList<SimpleCallback> contactListeners = new ArrayList<SimpleCallback>();
    private final HashMap<ChatSyncListener, String> roomListeners = new HashMap<ChatSyncListener, String>();
    private boolean outboxSent = false;

    public static FriendChatService getServiceIfRunning(Context context) {
        return instance;
    }

    public static FriendChatService getInstance(Context context) {
        return instance;
    }

    /**
     * The running service; when there is none (and a user is signed in) it is started, and null
     * is returned until it runs.
     */
    public static FriendChatService getServiceRestarting(Context context) {
        if (instance == null && context != null && UserSession.isLoggedIn()) {
            context.startService(new Intent(context, FriendChatService.class));
        }
        return instance;
    }

    public static int getTotalUnread() {
        return totalUnread;
    }

    public static void setCurrentRoom(String room) {
        currentRoom = room;
    }

    public static String getCurrentRoom() {
        return currentRoom;
    }

    /**
     * Keeps a message written while the service does not run; it is sent when the service has the
     * contacts (every own message without server time is sent then).
     */
    public static void saveMessage(Context context, ChatMessage message) {
        if (message.idMsg == null) message.idMsg = ChatSync.newMessageId();
        ChatDatabase db = ChatDatabase.getInstance(context);
        ArrayList<ChatMessage> messages = db.getMessages(message.idRoom);
        if (!messages.contains(message)) {
            messages.add(message);
            db.setMessages(message.idRoom, messages);
        }
        getServiceRestarting(context);
    }

    /**
     * "HH:mm" for today, "dd/MM/yy HH:mm" otherwise.
     */
    public static String formatTimestamp(Timestamp timestamp) {
        Calendar now = Calendar.getInstance();
        Calendar then = Calendar.getInstance();
        then.setTimeInMillis(timestamp.getTime());
        boolean today = now.get(Calendar.YEAR) == then.get(Calendar.YEAR) && now.get(Calendar.DAY_OF_YEAR) == then.get(Calendar.DAY_OF_YEAR);
        return new SimpleDateFormat(today ? "HH:mm" : "dd/MM/yy HH:mm", Locale.getDefault()).format(timestamp);
    }

    /**
     * A notice record of a room (a negative kind) shown as a notification with the kind as id.
     */
    static void showNotice(Context context, int kind, String text, long timestamp) {
        if (!text.equals("")) notify(context, kind, text, null);
    }

    public void addContactListener(SimpleCallback listener) {
        if (!contactListeners.contains(listener)) {
            contactListeners.add(listener);
        }
    }

    public void removeContactListener(SimpleCallback listener) {
        contactListeners.remove(listener);
    }

    public void addRoomListener(ChatSyncListener listener, String room) {
        synchronized (roomListeners) {
            roomListeners.put(listener, room);
        }
    }

    public void removeRoomListener(ChatSyncListener listener) {
        synchronized (roomListeners) {
            roomListeners.remove(listener);
        }
    }

    public ArrayList<ChatMessage> getRoomMessages(String room) {
        return ChatDatabase.getInstance(this).getMessages(room);
    }

    public ChatContact findContact(String id) {
        return ChatDatabase.getInstance(this).getContact(id);
    }

    public ArrayList<ChatContact> getChats() {
        return ChatDatabase.getInstance(this).getContacts();
    }

    /**
     * Messages of the room written by others that the user has not read.
     */
    public int getUnread(String room) {
        int unread = 0;
        String uid = UserSession.getUserId();
        for (ChatMessage message : getRoomMessages(room)) {
            if (!uid.equals(message.idSender) && !message.isReadBy(uid)) unread++;
        }
        return unread;
    }

    /**
     * Stores the message with a new id, shows it and writes it to the room.
     */
    public void sendMessage(ChatMessage message) {
        message.idMsg = ChatSync.newMessageId();
        storeMessage(this, message, false);
        notifyRoom(message.idRoom);
        ChatSync.sendMessage(message, null);
    }

    /**
     * Marks every message of the room as read by the user, here and on the server.
     */
    public void markRoomRead(Context context, String room) {
        String uid = UserSession.getUserId();
        ChatDatabase db = ChatDatabase.getInstance(context);
        ArrayList<ChatMessage> messages = db.getMessages(room);
        Map<String, Object> updates = new HashMap<String, Object>();
        for (ChatMessage message : messages) {
            if (!message.isReadBy(uid) && message.timeserver > 0) {
                message.setReader(uid, 3);
                ChatSync.addReader(updates, room, message.idMsg, uid);
            }
        }
        if (updates.size() > 0) {
            db.setMessages(room, messages);
            ChatSync.pushUpdates(updates, null);
        }
        cancelNotification(MESSAGE_NOTIFICATION);
        updateUnread();
    }

    public ChatMessage findMessage(Context context, ChatMessage message) {
        ArrayList<ChatMessage> messages = ChatDatabase.getInstance(context).getMessages(message.idRoom);
        int position = messages.indexOf(message);
        return position >= 0 ? messages.get(position) : null;
    }

    /**
     * False when the message is stored already. fromServer tells a received message from an own
     * one.
     */
    public boolean storeMessage(Context context, ChatMessage message, boolean fromServer) {
        ChatDatabase db = ChatDatabase.getInstance(context);
        ArrayList<ChatMessage> messages = db.getMessages(message.idRoom);
        if (messages.contains(message)) return false;
        messages.add(message);
        db.setMessages(message.idRoom, messages);
        return true;
    }

    public void updateMessage(Context context, ChatMessage message) {
        ChatDatabase db = ChatDatabase.getInstance(context);
        ArrayList<ChatMessage> messages = db.getMessages(message.idRoom);
        int position = messages.indexOf(message);
        if (position >= 0) {
            messages.set(position, message);
            db.setMessages(message.idRoom, messages);
        }
    }

    public void deleteMessage(Context context, String room, String msgId) {
        ChatDatabase db = ChatDatabase.getInstance(context);
        ArrayList<ChatMessage> messages = db.getMessages(room);
        ChatMessage key = new ChatMessage(room);
        key.idMsg = msgId;
        if (messages.remove(key)) {
            db.setMessages(room, messages);
            notifyRoom(room);
        }
    }

    public void cancelNotification(int id) {
        ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancel(id);
    }

    public void clearNotifications() {
        ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
    }

    public void onDeviceUnlinked() {
        clearNotifications();
    }

    // ===== ChatActions (ChatSync) =====

    @Override
    public void onReset() {
        for (ChatSyncListener listener : roomListenersCopy().keySet()) listener.onReset();
    }

    @Override
    public void onError() {
        notifyContacts();
    }

    @Override
    public void onOnline() {
        for (ChatSyncListener listener : roomListenersCopy().keySet()) listener.onDone();
    }

    @Override
    public void onInvitation(String chatId, String userId, String content, String info) {
        notify(this, -10002, content + " " + info, null);
    }

    /**
     * A parent (userId, e-mail content) asks to be linked to the child of the room: kept for
     * OtherParentActivity and shown as a notification that opens it.
     */
    @Override
    public void onParentLinkRequest(String chatId, String userId, String content, String info) {
        ParentAction action = parentAction(chatId, userId, content, -10000);
        SettingsStore.getInstance(this).setPlinkPending(new Gson().toJson(action));
        notify(this, -10000, content + " " + info, action);
    }

    /**
     * A parent of the room's child is to be removed: kept for OtherParentActivity as above.
     */
    @Override
    public void onParentRemoval(String chatId, String userId, String content, String info) {
        ParentAction action = parentAction(chatId, userId, content, -10001);
        SettingsStore.getInstance(this).setPunlinkPending(new Gson().toJson(action));
        notify(this, -10001, content + " " + info, action);
    }

    private ParentAction parentAction(String childUid, String parentUid, String email, int requestCode) {
        String serial = SettingsStore.getInstance(this).getChildUidReverse(childUid);
        ParentAction action = new ParentAction(childUid, serial, email, parentUid, 0);
        action.setRequestCode(requestCode);
        return action;
    }

    @Override
    public void onRoomUpdated(String chatId) {
        updateUserSubscriptions();
        notifyRoom(chatId);
        notifyContacts();
    }

    @Override
    public void onMessage(String chatId, boolean state, ChatMessage chatMessage) {
        notifyRoom(chatId);
        updateUnread();
        if (state && !UserSession.getUserId().equals(chatMessage.idSender) && !chatId.equals(currentRoom)) {
            String sender = ChatDatabase.getInstance(this).getName(chatMessage.idSender);
            notify(this, MESSAGE_NOTIFICATION, (sender.equals("") ? "" : sender + ": ") + chatMessage.text, null);
        }
    }

    // ===== ChatDataListener (ChatDataSync) =====

    @Override
    public void onDataChanged() {
    }

    @Override
    public void onDataRefreshed() {
        onReset();
        notifyContacts();
    }

    // ===== SyncListener (ContactSync) =====

    @Override
    public void onContactsUpdated(ArrayList<String> contacts, ArrayList<Long> chattimes, ArrayList<String> friends) {
        ChatSync.syncRooms(this, contacts, chattimes);
        updateUserSubscriptions();
        if (!outboxSent && contacts.size() > 0) {
            outboxSent = true;
            sendOutbox(contacts);
        }
        updateUnread();
    }

    private void sendOutbox(ArrayList<String> rooms) {
        String uid = UserSession.getUserId();
        for (String room : rooms) {
            for (ChatMessage message : getRoomMessages(room)) {
                if (uid.equals(message.idSender) && message.timeserver == 0) ChatSync.sendMessage(message, null);
            }
        }
    }

    /**
     * Names are read for users only: contacts of kind 0, friends and the members of every room.
     */
    private void updateUserSubscriptions() {
        ChatDatabase db = ChatDatabase.getInstance(this);
        HashSet<String> users = new HashSet<String>(db.getFriends());
        for (ChatContact contact : db.getContacts()) {
            if (contact.kind == 0) users.add(contact.id);
            users.addAll(db.getMemberIds(contact.id));
        }
        ChatDataSync.updateSubscriptions(this, new ArrayList<String>(users));
    }

    private void updateUnread() {
        int unread = 0;
        for (ChatContact contact : getChats()) unread += getUnread(contact.id);
        totalUnread = unread;
        notifyContacts();
    }

    private HashMap<ChatSyncListener, String> roomListenersCopy() {
        synchronized (roomListeners) {
            return new HashMap<ChatSyncListener, String>(roomListeners);
        }
    }

    private void notifyRoom(String room) {
        for (Map.Entry<ChatSyncListener, String> entry : roomListenersCopy().entrySet()) {
            if (room.equals(entry.getValue())) entry.getKey().onRoomChanged(room);
        }
    }

    private void notifyContacts() {
        for (SimpleCallback listener : new ArrayList<SimpleCallback>(contactListeners)) listener.onRefresh();
    }

    /**
     * With an action the notification opens OtherParentActivity with it as extra "tag".
     */
    private static void notify(Context context, int id, String text, ParentAction action) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, context.getString(R.string.mensajes), NotificationManager.IMPORTANCE_DEFAULT));
        }
        Intent intent = new Intent(context, action == null ? MainChatActivity.class : OtherParentActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (action != null) intent.putExtra("tag", action);
        PendingIntent pending = PendingIntent.getActivity(context, action == null ? 0 : id, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        manager.notify(id, new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_chat_black_24dp)
                .setContentTitle(context.getString(R.string.mensajes))
                .setContentText(text)
                .setContentIntent(pending)
                .setAutoCancel(true)
                .build());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        ChatSync.addListener(this, this);
        ChatDataSync.addListener(this, this);
        ContactSync.addListener(this, this);
        ContactSync.attachPresenceListener();
    }

    @Override
    public void onDestroy() {
        ContactSync.removeListener(this);
        ContactSync.detachConnectionListener();
        ChatDataSync.removeListener(this);
        ChatSync.removeListener(this);
        instance = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
