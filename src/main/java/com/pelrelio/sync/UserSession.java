/*
 * Wraps FirebaseAuth email and password sign-in in static state shared across the process. login
 * remembers the credentials and reports the outcome to a single callback. loginQuiet sends that
 * same outcome to every observer in the list that attach and detach maintain. reconnect replays
 * the remembered credentials through loginQuiet. The signed-in state itself is always read from
 * FirebaseAuth and never cached here.
 */
package com.pelrelio.sync;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.pelrelio.blabloo.R;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

import java.util.Vector;

/**
 * The signed-in account (email and password sign-in only). Observers attached with attach get
 * the current state once, and then the outcome of every loginQuiet.
 */
public class UserSession {
    private static Context appContext;
    /**
     * Vector's synchronized methods guard adds and removes, but the loops below still iterate over
     * a copy.
     */
    private static Vector<SyncCallback2> observers = new Vector<SyncCallback2>();
    private static String lastEmail = null;
    private static String lastPassword = null;

    public static void init(Context context) {
        appContext = context.getApplicationContext();
    }

    public static void attach(Context context, final SyncCallback2 observer) {
        init(context);
        // The contains check keeps an observer from being listed twice; a repeated attach still
        // posts another state delivery.
        if (!observers.contains(observer)) {
            observers.addElement(observer);
        }
        // Delivery is posted to the main looper, so the observer hears the state after attach
        // returns and never from inside it.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // An observer detached before the posted runnable runs gets no call.
                if (!observers.contains(observer)) {
                    return;
                }
                if (isLoggedIn()) {
                    observer.onSessionStarted();
                } else {
                    observer.onSessionFailed();
                }
            }
        });
    }

    public static void detach(SyncCallback2 observer) {
        observers.remove(observer);
    }

    public static void login(Context context, String email, String password, final SyncCallback callback) {
        init(context);
        // The credentials are stored before the outcome is known, so reconnect reuses them even
        // after a failed sign-in.
        lastEmail = email;
        lastPassword = password;
        // Task listeners added without an executor run on the main thread, and the task ends in
        // only one of the two, so the callback hears exactly one outcome.
        FirebaseAuth.getInstance().signInWithEmailAndPassword(email, password)
                .addOnSuccessListener(new OnSuccessListener<AuthResult>() {
                    @Override
                    public void onSuccess(AuthResult result) {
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
     * Like login, but the outcome goes to the attached observers.
     */
    public static void loginQuiet(Context context, String email, String password) {
        login(context, email, password, new SyncCallback() {
            @Override
            public void onSuccess() {
                // Iterating over a copy lets an observer detach itself from inside its own
                // callback without disturbing the loop.
                for (SyncCallback2 observer : new Vector<SyncCallback2>(observers)) {
                    observer.onSessionStarted();
                }
            }

            @Override
            public boolean onFailure() {
                for (SyncCallback2 observer : new Vector<SyncCallback2>(observers)) {
                    observer.onSessionFailed();
                }
                return false;
            }
        });
    }

    /**
     * Signs in again with the credentials last used in this process.
     */
    public static void reconnect() {
        // Only login sets lastEmail, and login also calls init, so appContext is set whenever this
        // branch runs; logout does not clear the credentials, so reconnect after logout signs back
        // in.
        if (lastEmail != null) {
            loginQuiet(appContext, lastEmail, lastPassword);
        }
    }

    public static void logout() {
        FirebaseAuth.getInstance().signOut();
    }

    public static boolean isLoggedIn() {
        return FirebaseAuth.getInstance().getCurrentUser() != null;
    }

    /**
     * "" when nobody is signed in.
     */
    public static String getUserId() {
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        // Gives the empty string instead of null when no user is signed in.
        return user != null ? user.getUid() : "";
    }

    public static String getUserEmail() {
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        return user != null ? user.getEmail() : "";
    }

    /**
     * Name given to a child device whose profile has none.
     */
    public static String getDefaultName() {
        // Reads the context held by SyncUtils, not the one held by this class, so SyncUtils.init
        // must have run first.
        return SyncUtils.appContext.getString(R.string.nombrehijodefecto);
    }
}
