/*
 * Resets the FirebaseDatabase, FirebaseAuth and Backend classes and clears ChatSyncManager's
 * static instance, so every test begins like a newly launched process. signIn then creates an
 * account and signs it in, using the password that DurationOptions derives from the mail and PIN.
 */
package com.pelrelio.parent;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.functions.Backend;
import com.pelrelio.sync.ChatSyncManager;

import java.lang.reflect.Field;

/** Where each test starts: a fresh process, with the stand-ins emptied and no sync manager yet. */
public final class FreshProcess {
    private FreshProcess() {
    }

    public static void start() throws Exception {
        FirebaseDatabase.resetForTests();
        FirebaseAuth.resetForTests();
        Backend.resetForTests();
        // The singleton is cleared through reflection, so the next startJobService call cannot
        // pick up a manager left over from an earlier test.
        Field instance = ChatSyncManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /** The parent's account, made with the password derived from the PIN and signed in; its uid. */
    public static String signIn(String mail, String pin) {
        // The account must be created with the derived password, not the raw PIN, so that the
        // sign-in below matches it.
        String password = DurationOptions.hashWithSalt(mail, pin);
        String uid = FirebaseAuth.createUser(mail, password);
        FirebaseAuth.getInstance().signInWithEmailAndPassword(mail, password);
        return uid;
    }
}
