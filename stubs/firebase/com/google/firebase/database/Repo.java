// In-process stand-in for the Firebase Realtime Database client, written for this project.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * The one in-process data tree of this process, the attached listeners and the pending
 * onDisconnect writes. Writes are applied at once under a lock; listener events are posted to the
 * main looper in the order the writes happened.
 */
final class Repo {
    static final Repo INSTANCE = new Repo();

    private final Object lock = new Object();
    /** The server's data before any write, read from the project root (where the tests run). */
    private static final String SERVER_DATA = "stubs/firebase/com/google/firebase/database/catalogue.json";
    /**
     * Data starts from the catalogue file, and writes stay in this process; unlike Firebase,
     * nothing is sent to or received from a server.
     */
    private Object root = serverData();
    private final List<Registration> registrations = new ArrayList<>();
    private final List<Object[]> onDisconnectWrites = new ArrayList<>(); // {path, raw value}

    /** One attached listener with what it was last told. */
    private static final class Registration {
        final Query query;
        final ValueEventListener valueListener;
        final ChildEventListener childListener;
        volatile boolean active = true;
        Object lastValue;
        LinkedHashMap<String, Object> lastChildren = new LinkedHashMap<>();

        Registration(Query query, ValueEventListener valueListener, ChildEventListener childListener) {
            this.query = query;
            this.valueListener = valueListener;
            this.childListener = childListener;
        }

        boolean matches(Query other, Object listener) {
            return (valueListener == listener || childListener == listener)
                    && query.path.equals(other.path)
                    && query.params.describe().equals(other.params.describe());
        }
    }

    private Repo() {
    }

    private static Object serverData() {
        try (Reader in = Files.newBufferedReader(Paths.get(SERVER_DATA))) {
            return TreeValues.toNode(JsonParser.parseReader(in), 0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    // ----- reading -----

    private Object valueAt(String path) {
        if (TreeValues.isInfoPath(path)) {
            HashMap<String, Object> info = new HashMap<>();
            // Here .info/connected is always true and serverTimeOffset always 0, whereas Firebase
            // reports the real connection state and the measured clock offset.
            info.put("connected", Boolean.TRUE);
            info.put("serverTimeOffset", 0L);
            List<String> keys = TreeValues.split(path);
            return TreeValues.at(info, keys.subList(1, keys.size()));
        }
        return TreeValues.at(root, TreeValues.split(path));
    }

    /** Snapshot of what the query sees now. */
    DataSnapshot snapshot(Query query) {
        synchronized (lock) {
            return view(query);
        }
    }

    private DataSnapshot view(Query query) {
        DatabaseReference ref = query.getRef();
        Object node = valueAt(query.path);
        if (query.params.isDefault()) return new DataSnapshot(ref, node, null);
        LinkedHashMap<String, Object> children = query.params.select(node);
        Object value = children.isEmpty() ? null : new HashMap<>(children);
        return new DataSnapshot(ref, value, new ArrayList<>(children.keySet()));
    }

    // ----- listeners -----

    void addValueListener(Query query, ValueEventListener listener) {
        synchronized (lock) {
            Registration r = new Registration(query, listener, null);
            registrations.add(r);
            List<Runnable> events = new ArrayList<>();
            collect(r, true, events);
            post(events);
        }
    }

    void addChildListener(Query query, ChildEventListener listener) {
        synchronized (lock) {
            Registration r = new Registration(query, null, listener);
            registrations.add(r);
            List<Runnable> events = new ArrayList<>();
            collect(r, true, events);
            post(events);
        }
    }

    void addSingleValueListener(Query query, final ValueEventListener listener) {
        synchronized (lock) {
            final DataSnapshot snapshot = view(query);
            post(Collections.<Runnable>singletonList(() -> listener.onDataChange(snapshot)));
        }
    }

    void removeListener(Query query, Object listener) {
        synchronized (lock) {
            Iterator<Registration> it = registrations.iterator();
            while (it.hasNext()) {
                Registration r = it.next();
                if (r.matches(query, listener)) {
                    r.active = false;
                    it.remove();
                }
            }
        }
    }

    /** Adds the events a registration must get for the data as it is now. */
    private void collect(final Registration r, boolean initial, List<Runnable> events) {
        final DataSnapshot now = view(r.query);
        if (r.valueListener != null) {
            if (initial || !Objects.equals(now.node, r.lastValue)) {
                r.lastValue = now.node;
                events.add(() -> {
                    if (r.active) r.valueListener.onDataChange(now);
                });
            }
            return;
        }
        LinkedHashMap<String, Object> newChildren = new LinkedHashMap<>();
        for (DataSnapshot child : now.getChildren()) newChildren.put(child.getKey(), child.node);
        LinkedHashMap<String, Object> oldChildren = r.lastChildren;
        r.lastChildren = newChildren;
        final ChildEventListener l = r.childListener;
        DatabaseReference ref = r.query.getRef();

        for (Map.Entry<String, Object> e : oldChildren.entrySet()) {
            if (!newChildren.containsKey(e.getKey())) {
                final DataSnapshot gone = new DataSnapshot(ref.child(e.getKey()), e.getValue(), null);
                events.add(() -> {
                    if (r.active) l.onChildRemoved(gone);
                });
            }
        }
        List<String> oldCommon = new ArrayList<>();
        for (String key : oldChildren.keySet()) if (newChildren.containsKey(key)) oldCommon.add(key);
        List<String> newCommon = new ArrayList<>();
        for (String key : newChildren.keySet()) if (oldChildren.containsKey(key)) newCommon.add(key);

        List<Runnable> moved = new ArrayList<>();
        List<Runnable> changed = new ArrayList<>();
        String previous = null;
        for (Map.Entry<String, Object> e : newChildren.entrySet()) {
            final String key = e.getKey();
            final String prev = previous;
            previous = key;
            final DataSnapshot child = new DataSnapshot(ref.child(key), e.getValue(), null);
            if (!oldChildren.containsKey(key)) {
                events.add(() -> {
                    if (r.active) l.onChildAdded(child, prev);
                });
            } else if (!Objects.equals(oldChildren.get(key), e.getValue())) {
                int oldIndex = oldCommon.indexOf(key);
                int newIndex = newCommon.indexOf(key);
                String oldPrev = oldIndex > 0 ? oldCommon.get(oldIndex - 1) : null;
                String newPrev = newIndex > 0 ? newCommon.get(newIndex - 1) : null;
                if (!Objects.equals(oldPrev, newPrev)) {
                    moved.add(() -> {
                        if (r.active) l.onChildMoved(child, prev);
                    });
                }
                changed.add(() -> {
                    if (r.active) l.onChildChanged(child, prev);
                });
            }
        }
        events.addAll(moved);
        events.addAll(changed);
    }

    private static void post(List<Runnable> events) {
        if (events.isEmpty()) return;
        Handler main = new Handler(Looper.getMainLooper());
        for (Runnable event : events) main.post(event);
    }

    // ----- writing -----

    /**
     * Applies the writes (absolute normalized path to raw value, null deletes) as one change and
     * posts the resulting listener events.
     */
    void write(Map<String, Object> writes) {
        // ServerValue.TIMESTAMP placeholders become this local clock reading, not a time set by
        // the server as in Firebase.
        long now = System.currentTimeMillis();
        Map<String, Object> nodes = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : writes.entrySet()) {
            if (TreeValues.isInfoPath(e.getKey())) {
                throw new DatabaseException("Invalid write location: " + e.getKey());
            }
            nodes.put(e.getKey(), TreeValues.toNode(e.getValue(), now));
        }
        synchronized (lock) {
            for (Map.Entry<String, Object> e : nodes.entrySet()) {
                root = TreeValues.put(root, TreeValues.split(e.getKey()), 0, e.getValue());
            }
            List<Runnable> events = new ArrayList<>();
            for (Registration r : registrations) {
                for (String path : nodes.keySet()) {
                    if (TreeValues.related(r.query.path, path)) {
                        collect(r, false, events);
                        break;
                    }
                }
            }
            post(events);
        }
    }

    void addOnDisconnect(String path, Object value) {
        synchronized (lock) {
            onDisconnectWrites.add(new Object[] {path, value});
        }
    }

    /** Applies and forgets the recorded onDisconnect writes, as the server would on a disconnect. */
    void runOnDisconnect() {
        List<Object[]> pending;
        synchronized (lock) {
            pending = new ArrayList<>(onDisconnectWrites);
            onDisconnectWrites.clear();
        }
        for (Object[] w : pending) {
            Map<String, Object> one = new HashMap<>();
            one.put((String) w[0], w[1]);
            write(one);
        }
    }

    void reset() {
        synchronized (lock) {
            root = serverData();
            for (Registration r : registrations) r.active = false;
            registrations.clear();
            onDisconnectWrites.clear();
        }
    }

    // ----- push ids -----

    private static final String PUSH_CHARS =
            "-0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz";
    private static final SecureRandom RANDOM = new SecureRandom();
    private static long lastPushTime = 0;
    private static final int[] lastRandom = new int[12];

    /**
     * A 20 character key: 8 characters of time in ms then 12 random ones, all from an alphabet in
     * ASCII order, so keys sort by creation time. Within one ms the random part is counted up.
     */
    static synchronized String nextPushId() {
        long now = System.currentTimeMillis();
        if (now <= lastPushTime) {
            now = lastPushTime;
            int i = 11;
            while (i >= 0 && lastRandom[i] == 63) {
                lastRandom[i] = 0;
                i--;
            }
            if (i < 0) {
                now++;
                for (int j = 0; j < 12; j++) lastRandom[j] = RANDOM.nextInt(64);
            } else {
                lastRandom[i]++;
            }
        } else {
            for (int j = 0; j < 12; j++) lastRandom[j] = RANDOM.nextInt(64);
        }
        lastPushTime = now;
        char[] id = new char[20];
        long t = now;
        for (int i = 7; i >= 0; i--) {
            id[i] = PUSH_CHARS.charAt((int) (t % 64));
            t /= 64;
        }
        for (int i = 0; i < 12; i++) id[8 + i] = PUSH_CHARS.charAt(lastRandom[i]);
        return new String(id);
    }
}
