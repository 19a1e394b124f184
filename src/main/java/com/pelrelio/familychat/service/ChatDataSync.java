/*
 * Mirrors contacts' user nodes from the Firebase Realtime Database into the local ChatDatabase and
 * tells registered listeners when that happens. subscribeContact attaches one shared
 * ValueEventListener to each contact's user reference, and subscribedRefs keeps that reference so
 * unsubscribeContact can detach it; updateSubscriptions reconciles the map against a list of
 * active ids. Each snapshot writes nickname, type, online flag and timestamp for its key, then
 * calls onDataRefreshed on every listener, while a cancelled subscription calls onDataChanged
 * instead. All state is static, and addListener or subscribeContact must run first so appContext
 * is set for the database lookup.
 */
package com.pelrelio.familychat.service;

import android.content.Context;

import com.pelrelio.familychat.ChatDatabase;
import com.pelrelio.sync.SyncUtils;
import com.pelrelio.sync.UserSession;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

/**
 * Database synchronization manager using explicit listeners.
 */
public class ChatDataSync {
	/**
	 * Set on every addListener and subscribeContact call. It stays null until one of them runs, yet
	 * onDataChange depends on it.
	 */
	private static Context appContext;
	/**
	 * Every add, remove and notification loop synchronizes on this vector, so each notification
	 * walks a consistent list.
	 */
	private static Vector<ChatDataListener> listeners = new Vector<ChatDataListener>();
	private static HashMap<String, DatabaseReference> subscribedRefs = new HashMap<String, DatabaseReference>();
	/**
	 * One listener instance serves every contact, so the snapshot key, not the listener, says
	 * which contact changed; removeEventListener needs this same instance.
	 */
	private static ValueEventListener valueListener = new ValueEventListener() {
		@Override
		public void onCancelled(DatabaseError error) {
			try {
				// A cancelled subscription leaves the database as it is; listeners only get
				// onDataChanged.
				ChatDataSync.notifyListeners();
			} catch (Exception ignored) { }
		}

		@Override
		public void onDataChange(DataSnapshot snapshot) {
			try {
				ChatDatabase dbHelper = ChatDatabase.getInstance(appContext);
				String contactKey = snapshot.getKey();
				Object value = snapshot.getValue();
				String contactNickname;
				int type;
				boolean online;
				long timestamp;
				// A null value means the user node is absent, so the contact's row is reset to
				// empty nickname, type 0, offline and timestamp 0.
				if (value != null) {
					contactNickname = SyncUtils.getStringChild(snapshot, "na", "");
					type = SyncUtils.getIntChild(snapshot, "ki", 0);
					online = SyncUtils.getBooleanChild(snapshot, "cs", false);
					timestamp = SyncUtils.getLongChild(snapshot, "on", 0L);
					dbHelper.setNickname(contactKey, contactNickname);
					dbHelper.setType(contactKey, type);
				} else {
					timestamp = 0L;
					online = false;
					dbHelper.setNickname(contactKey, "");
					dbHelper.setType(contactKey, 0);
				}

				dbHelper.setOnline(contactKey, online);
				dbHelper.setTimestamp(contactKey, timestamp);
				// Both the normal path and the catch end with onSyncComplete, so listeners get
				// onDataRefreshed even when a write fails partway.
				ChatDataSync.onSyncComplete();
			} catch (Exception error) {
				ChatDataSync.onSyncComplete();
			}

		}
	};

	static void onSyncComplete() {
		ChatDataSync.refreshListeners();
	}

	private static void refreshListeners() {
		try {
			synchronized(listeners) {
				Enumeration<ChatDataListener> enumeration = listeners.elements();

				while(enumeration.hasMoreElements()) {
					enumeration.nextElement().onDataRefreshed();
				}
			}
		} catch (Exception e) {}
	}

	private static void notifyListeners() {
		try {
			synchronized(listeners) {
				Enumeration<ChatDataListener> enumeration = listeners.elements();

				while(enumeration.hasMoreElements()) {
					enumeration.nextElement().onDataChanged();
				}
			}
		} catch (Exception e) {}
	}

	public static void addListener(Context context, ChatDataListener listener) {
		try {
			SyncUtils.init(context);
			appContext = context.getApplicationContext();
			synchronized(listeners) {
				if (!listeners.contains(listener)) {
					listeners.addElement(listener);
				}
			}
		} catch (Exception e) {}
	}

	public static void removeListener(ChatDataListener listener) {
		try {
			synchronized(listeners) {
				listeners.remove(listener);
			}
		} catch (Exception e) {}
	}

	public static void subscribeContact(Context context, String contactId) {
		try {
			SyncUtils.init(context);
			appContext = context.getApplicationContext();
			// The current user is never subscribed, and an id already in subscribedRefs is skipped
			// so the shared listener is not attached twice to one reference.
			if (!contactId.equals(UserSession.getUserId()) && !subscribedRefs.containsKey(contactId)) {
				DatabaseReference dbRef = DatabasePaths.getUserRef(contactId);
				dbRef.addValueEventListener(valueListener);
				subscribedRefs.put(contactId, dbRef);
			}
		} catch (Exception e) {}
	}

	public static void unsubscribeContact(String contactId) {
		try {
			if (subscribedRefs.containsKey(contactId)) {
				DatabaseReference dbRef = subscribedRefs.get(contactId);
				dbRef.removeEventListener(valueListener);
				subscribedRefs.remove(contactId);
			}
		} catch (Exception e) {}
	}

	/**
	 * Example: with A and B subscribed and active ids [B, C, own id], A is unsubscribed, C is
	 * subscribed, B stays and the own id is skipped.
	 */
	public static void updateSubscriptions(Context context, ArrayList<String> activeContactIds) {
		// Keys are collected first because unsubscribeContact removes from subscribedRefs, which
		// would break the entry iterator.
		ArrayList<String> toRemove = new ArrayList<String>();
		Iterator<Map.Entry<String, DatabaseReference>> iterator = subscribedRefs.entrySet().iterator();

		while(iterator.hasNext()) {
			String key = iterator.next().getKey();
			if (activeContactIds.indexOf(key) < 0) {
				toRemove.add(key);
			}
		}

		Iterator<String> removeIterator = toRemove.iterator();

		String contactId;
		while(removeIterator.hasNext()) {
			contactId = removeIterator.next();
			unsubscribeContact(contactId);
		}

		removeIterator = activeContactIds.iterator();

		while(removeIterator.hasNext()) {
			contactId = removeIterator.next();
			if (!contactId.equals(UserSession.getUserId()) && !subscribedRefs.containsKey(contactId)) {
				subscribeContact(context, contactId);
			}
		}

	}
}
