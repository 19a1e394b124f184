/*
 * Exercises SettingsSync, RemoteSync, UserSession and SyncUtils against the in-process database
 * and auth, both reset before each test. Each test writes nodes as the child's phone would and
 * idles the main looper so the registered listeners fire. It then reads SettingsStore,
 * AppItemStore and the database paths written back. A single Events object counts the callbacks of
 * both listener interfaces, and its counts add up over the whole test.
 */
package com.pelrelio.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.FirebaseDatabase;
import com.pelrelio.parent.SettingsStore;
import com.pelrelio.parent.apps.AppItemStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.HashMap;
import java.util.Map;

/** The sync layer against the in-process database: what the child's phone writes reaches the stores, and back. */
@RunWith(RobolectricTestRunner.class)
public class SyncLayerTest {

    /**
     * Counters only grow, so tests compare against an earlier value or an exact total.
     */
    static class Events implements SyncListener, SyncCallback {
        int started, changed, finished, cancelled, success, failure;
        public void onSyncStarted() { started++; }
        public void onDataChanged() { changed++; }
        public void onSyncFinished() { finished++; }
        public void onSyncCancelled() { cancelled++; }
        public void onSuccess() { success++; }
        public boolean onFailure() { failure++; return false; }
    }

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        FirebaseDatabase.resetForTests();
        FirebaseAuth.resetForTests();
    }

    private void childWrites(String path, Object value) {
        FirebaseDatabase.getInstance().getReference(path).setValue(value);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void settingsWrittenByTheChildReachSettingsStore() {
        Events events = new Events();
        Map<String, Object> co = new HashMap<>();
        co.put("in", 2);
        // The node exists before register, so the first read already sees in set to 2.
        childWrites("co/S1", co);
        SettingsSync.register(app, "S1", false, events);
        ShadowLooper.idleMainLooper();

        SettingsStore store = SettingsStore.getInstance(app);
        assertTrue(events.changed > 0);
        // With in at 2, the store reports WhitelistBlockEnt 1 and AllowAllEnt 0.
        assertEquals(1, store.getWhitelistBlockEnt("S1"));
        assertEquals(0, store.getAllowAllEnt("S1"));
        // "fi" absent from an existing node means the same as an absent node: filter value 1.
        assertEquals(1, store.getPermitirTodoInt("S1"));
        // Reading the node acknowledges it to the child.
        assertEquals(1L, FirebaseDatabase.getSnapshotNow("co/S1/pp").getValue());

        // Changing only in afterwards still reaches the store, so the listener stays attached
        // after the first read: with 3, BlacklistEntKey becomes 1 and WhitelistBlockEnt drops to
        // 0.
        childWrites("co/S1/in", 3);
        assertEquals(1, store.getBlacklistEntKey("S1"));
        assertEquals(0, store.getWhitelistBlockEnt("S1"));
        SettingsSync.unregister(events);
    }

    @Test
    public void appStateWrittenByTheParentComesBackThroughTheListener() {
        Map<String, Object> app1 = new HashMap<>();
        app1.put("pn", "org.example.game");
        app1.put("de", "Game");
        app1.put("st", "1");
        app1.put("mu", "3");
        app1.put("la", "1");
        // The app node's key is its package with dots turned into underscores, the same form
        // updateStatus writes back to below.
        childWrites("ap/S2/org_example_game", app1);

        Events events = new Events();
        RemoteSync.start(app, "S2", true, events);
        ShadowLooper.idleMainLooper();
        assertTrue(new AppItemStore(app, "S2").indexOfPackage("org.example.game") >= 0);
        int changedBefore = events.changed;

        // Only packages that already have a node get the new st, so org.unknown gets no node; the
        // write comes back through the listener as a further change and a finished sync.
        RemoteSync.updateStatus("S2", new String[]{"org.example.game", "org.unknown"}, "0");
        ShadowLooper.idleMainLooper();
        assertEquals("0", FirebaseDatabase.getSnapshotNow("ap/S2/org_example_game/st").getValue());
        assertFalse(FirebaseDatabase.getSnapshotNow("ap/S2/org_unknown").exists());
        assertTrue(events.changed > changedBefore);
        assertTrue(events.finished > 0);
        RemoteSync.stop(events);
    }

    @Test
    public void loginRefusesAnAccountThatWasNeverMade() {
        Events events = new Events();
        // An account that was never created gives exactly one failure callback, no success and no
        // session.
        UserSession.login(app, "nobody@example.org", "secret", events);
        ShadowLooper.idleMainLooper();
        assertEquals(1, events.failure);
        assertEquals(0, events.success);
        assertFalse(UserSession.isLoggedIn());
    }

    @Test
    public void offlineCallRunsTheOfflineBranch() {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        Events events = new Events();
        // Robolectric starts with a connected active network, so the first call takes the success
        // branch. With no active network, the second call takes the failure branch, and success
        // stays at 1.
        SyncUtils.runIfConnected(app, events);
        assertEquals(1, events.success);

        shadowOf(cm).setActiveNetworkInfo(null);
        SyncUtils.runIfConnected(app, events);
        assertEquals(1, events.success);
        assertEquals(1, events.failure);
        assertNotNull(cm);
    }
}
