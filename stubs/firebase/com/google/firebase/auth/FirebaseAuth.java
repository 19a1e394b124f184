// In-process stand-in for the Firebase Auth client, written for this project.
package com.google.firebase.auth;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * E-mail/password sign-in against an in-process account list. Accounts exist only once made with
 * createUser (the functions stand-in does that for reg_user), but for the server's demo account. No tokens, no network. Auth state
 * listeners are called on the main looper: once when added, and after each sign-in or sign-out.
 */
public class FirebaseAuth {
    public interface AuthStateListener {
        void onAuthStateChanged(FirebaseAuth auth);
    }

    private static final class Account {
        final String uid;
        final String email;
        final String password;

        Account(String uid, String email, String password) {
            this.uid = uid;
            this.email = email;
            this.password = password;
        }
    }

    private static final FirebaseAuth INSTANCE = new FirebaseAuth();
    private static final Map<String, Account> accounts = new HashMap<>(); // by lower-case e-mail
    /** The server's one demo account (SplashPhoneKid's demo sign-in, ParentList's demo uid). */
    private static final Account DEMO = new Account("Peh4hLaLXeWxDK3X1lD7c7DxDgp3", "demo@demo-user.example", "DEMO_PASSWORD_PLACEHOLDER");
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final String UID_CHARS =
            "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";

    /**
     * Held in memory only, so a new process starts signed out, unlike Firebase, which keeps the
     * signed-in user across restarts.
     */
    private volatile FirebaseUser currentUser;
    private final List<AuthStateListener> listeners = new CopyOnWriteArrayList<>();

    static {
        accounts.put(DEMO.email, DEMO);
    }

    private FirebaseAuth() {
    }

    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    /** Succeeds only for an account made with createUser and its same password. */
    public Task<AuthResult> signInWithEmailAndPassword(String email, String password) {
        if (email == null || email.isEmpty()) throw new IllegalArgumentException("Given String is empty or null");
        if (password == null || password.isEmpty()) throw new IllegalArgumentException("Given String is empty or null");
        TaskCompletionSource<AuthResult> source = new TaskCompletionSource<>();
        Account account;
        synchronized (FirebaseAuth.class) {
            account = accounts.get(email.trim().toLowerCase(Locale.ROOT));
        }
        if (account == null) {
            // Fails with a plain FirebaseAuthException, unlike Firebase, which throws its
            // subclasses FirebaseAuthInvalidUserException for an unknown e-mail and
            // FirebaseAuthInvalidCredentialsException for a wrong password.
            source.setException(new FirebaseAuthException("ERROR_USER_NOT_FOUND",
                    "There is no user record corresponding to this identifier."));
        } else if (!account.password.equals(password)) {
            source.setException(new FirebaseAuthException("ERROR_WRONG_PASSWORD",
                    "The password is invalid or the user does not have a password."));
        } else {
            FirebaseUser user = new FirebaseUser(account.uid, account.email);
            currentUser = user;
            notifyListeners();
            source.setResult(new AuthResult(user));
        }
        return source.getTask();
    }

    public void signOut() {
        currentUser = null;
        notifyListeners();
    }

    /** The signed-in user, or null. */
    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public void addAuthStateListener(AuthStateListener listener) {
        listeners.add(listener);
        post(listener);
    }

    public void removeAuthStateListener(AuthStateListener listener) {
        listeners.remove(listener);
    }

    private void notifyListeners() {
        for (AuthStateListener listener : listeners) post(listener);
    }

    private void post(final AuthStateListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (listeners.contains(listener)) listener.onAuthStateChanged(FirebaseAuth.this);
        });
    }

    // ----- stand-in hooks (not in the Firebase client API) -----

    /**
     * Stand-in only: makes an account and returns its new uid (28 letters and digits).
     * Throws IllegalStateException when the e-mail already has an account.
     */
    public static synchronized String createUser(String email, String password) {
        String key = email.trim().toLowerCase(Locale.ROOT);
        if (accounts.containsKey(key)) throw new IllegalStateException("The email address is already in use");
        StringBuilder uid = new StringBuilder();
        for (int i = 0; i < 28; i++) uid.append(UID_CHARS.charAt(RANDOM.nextInt(UID_CHARS.length())));
        accounts.put(key, new Account(uid.toString(), key, password));
        return uid.toString();
    }

    /** Stand-in only: the uid of the account with this e-mail (any case), or null. */
    public static synchronized String findUidByEmail(String email) {
        if (email == null) return null;
        Account account = accounts.get(email.trim().toLowerCase(Locale.ROOT));
        return account == null ? null : account.uid;
    }

    /** Stand-in only: gives the account with this e-mail (any case) a new password. */
    public static synchronized void setPassword(String email, String password) {
        String key = email.trim().toLowerCase(Locale.ROOT);
        Account account = accounts.get(key);
        if (account != null) accounts.put(key, new Account(account.uid, account.email, password));
    }

    /** Stand-in only: forgets every account but the demo one, signs out and drops every auth state listener. */
    public static void resetForTests() {
        synchronized (FirebaseAuth.class) {
            accounts.clear();
            accounts.put(DEMO.email, DEMO);
        }
        INSTANCE.listeners.clear();
        INSTANCE.currentUser = null;
    }
}
