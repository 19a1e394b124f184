package com.pelrelio.sync;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.pelrelio.familychat.service.FriendChatService;
import com.pelrelio.parent.SettingsStore;

import java.util.ArrayList;
import java.util.Vector;

/**
 * Process-wide link to the signed-in account: keeps the device list (FirebaseSync) and the child
 * profiles (ChildProfileSync) in sync while a session exists, runs a worker thread, and tells
 * StatusListeners about the connection (onResult), the end of the session (onFailure) and
 * refreshed devices or selection (onCancelled).
 */
public class ChatSyncManager {
    private static ChatSyncManager instance = null;
    private static boolean keepAlive = false;
    private static boolean notifyEnabled = true;

    private final Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private HandlerThread workerThread = null;
    private Handler workerHandler = null;
    private final Vector<StatusListener> listeners = new Vector<StatusListener>();
    private boolean listening = false;
    private String shownState = null;
    private final DatabaseReference connectedRef = FirebaseDatabase.getInstance().getReference(".info/connected");

    private final SyncListener syncListener = new SyncListener() {
        @Override
        public void onSyncStarted() {
        }

        // A new device list (FirebaseSync) or child profile (ChildProfileSync) was stored.
        @Override
        public void onDataChanged() {
            ChildProfileSync.syncWatchedChildren(context, new PhoneList(context).getDevices());
            refreshState();
        }

        @Override
        public void onSyncFinished() {
        }

        @Override
        public void onSyncCancelled() {
        }
    };

    private final ValueEventListener connectedListener = new ValueEventListener() {
        @Override
        public void onDataChange(DataSnapshot snapshot) {
            boolean connected = Boolean.TRUE.equals(snapshot.getValue());
            for (StatusListener listener : new ArrayList<StatusListener>(listeners)) {
                listener.onResult(connected);
            }
        }

        @Override
        public void onCancelled(DatabaseError error) {
        }
    };

    private final FirebaseAuth.AuthStateListener authListener = new FirebaseAuth.AuthStateListener() {
        @Override
        public void onAuthStateChanged(FirebaseAuth auth) {
            if (auth.getCurrentUser() != null) {
                ensureListening();
            } else if (listening) {
                stopListening();
                for (StatusListener listener : new ArrayList<StatusListener>(listeners)) {
                    listener.onFailure();
                }
            }
        }
    };

    public ChatSyncManager(Context context) {
        this.context = context.getApplicationContext();
        instance = this;
        SyncUtils.init(this.context);
        UserSession.init(this.context);
        ensureWorkerThread();
        ensureListening();
        FirebaseAuth.getInstance().addAuthStateListener(authListener);
    }

    /**
     * The running manager, or null before one has been created.
     */
    public static ChatSyncManager getInstance(Context context) {
        return instance;
    }

    /**
     * Without a session the login screen is started instead and null is returned.
     */
    public static ChatSyncManager getInstanceOrRedirect(Activity activity) {
        if (!UserSession.isLoggedIn()) {
            Intent intent = new Intent().setClassName(activity, "com.pelrelio.parent.register.SplashPhoneKid");
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            activity.startActivity(intent);
            return null;
        }
        if (instance == null) {
            new ChatSyncManager(activity);
        }
        return instance;
    }

    public static void startJobService(Context context) {
        if (instance == null && UserSession.isLoggedIn()) {
            new ChatSyncManager(context);
        }
    }

    public static void setKeepAlive(boolean keep) {
        keepAlive = keep;
    }

    public static void setNotifyEnabled(boolean enabled) {
        notifyEnabled = enabled;
    }

    /**
     * Attaches the device and connection listeners for the current session. False when nobody is
     * signed in.
     */
    public boolean ensureListening() {
        if (!UserSession.isLoggedIn()) {
            return false;
        }
        if (!listening) {
            listening = true;
            ChildProfileSync.addListener(context, syncListener);
            FirebaseSync.subscribe(context, true, syncListener);
            connectedRef.addValueEventListener(connectedListener);
            // The chat runs for the whole session, so its screens and the menu badge find it.
            FriendChatService.getServiceRestarting(context);
        }
        return true;
    }

    private void stopListening() {
        listening = false;
        FirebaseSync.unsubscribe(syncListener);
        ChildProfileSync.removeListener(syncListener);
        ChildProfileSync.syncWatchedChildren(context, new ArrayList<String>());
        connectedRef.removeEventListener(connectedListener);
    }

    /**
     * Called when the session has ended: drops the listeners and attaches them again if a session
     * exists; otherwise the next sign-in attaches them.
     */
    public void startPolling() {
        stopListening();
        ensureListening();
    }

    /**
     * Watches the children of the stored device list again; with force every child is re-read.
     */
    public void refreshDevices(boolean force) {
        ArrayList<String> devices = new PhoneList(context).getDevices();
        if (force) {
            for (String serial : devices) {
                ChildProfileSync.unwatchChild(serial);
            }
        }
        ChildProfileSync.syncWatchedChildren(context, devices);
    }

    /**
     * Tells the listeners, once the work already queued on the main thread has run (so a burst of
     * changes and the replies already received come first), when what FirebaseSync stores (the
     * parent's name and devices), the children's names, the selected device or a device's parent
     * list changed since they were last told, and while a device has no stored parent list yet:
     * their rebuild asks for it again (ParentList), as a request made while another one runs is
     * dropped.
     */
    public void refreshState() {
        mainHandler.removeCallbacks(stateCheck);
        mainHandler.post(stateCheck);
    }

    private final Runnable stateCheck = new Runnable() {
        @Override
        public void run() {
            SettingsStore store = SettingsStore.getInstance(context);
            StringBuilder state = new StringBuilder(store.getParentName()).append('|').append(store.getDeviceArray()).append('|').append(store.getChildNumber());
            boolean unlisted = false;
            for (String serial : new PhoneList(context).getDevices()) {
                String parents = store.getParentsChildList(serial);
                unlisted |= parents.equals("");
                state.append('|').append(store.getChildName(serial)).append('|').append(parents);
            }
            if (state.toString().equals(shownState) && !unlisted) return;
            shownState = state.toString();
            for (StatusListener listener : new ArrayList<StatusListener>(listeners)) {
                listener.onCancelled();
            }
        }
    };

    public void addListener(StatusListener listener) {
        if (!listeners.contains(listener)) {
            listeners.addElement(listener);
        }
    }

    public void removeListener(StatusListener listener) {
        listeners.remove(listener);
    }

    public void ensureWorkerThread() {
        if (workerThread == null || !workerThread.isAlive()) {
            workerThread = new HandlerThread("ChatSyncManager");
            workerThread.start();
            workerHandler = new Handler(workerThread.getLooper());
        }
    }

    public void postWorkerCallback(Runnable runnable) {
        ensureWorkerThread();
        workerHandler.post(runnable);
    }

    /**
     * Runs on the main thread, so the runnable may update views.
     */
    public void postDelayed(Runnable runnable, long delayMillis) {
        mainHandler.postDelayed(runnable, delayMillis);
    }
}
