// In-process stand-in for the Firebase Realtime Database client, written for this project.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/** Immutable copy of the data at a location (or selected by a query) at one moment. */
public class DataSnapshot {
    private final DatabaseReference ref;
    final Object node;               // stored node, never changed
    private final List<String> order; // child keys in query order, or null for key order

    DataSnapshot(DatabaseReference ref, Object node, List<String> order) {
        this.ref = ref;
        this.node = node;
        this.order = order;
    }

    public String getKey() {
        return ref.getKey();
    }

    public DatabaseReference getRef() {
        return ref;
    }

    public boolean exists() {
        return node != null;
    }

    /**
     * A fresh plain copy: String, Long, Double, Boolean, HashMap&lt;String,Object&gt;, or an
     * ArrayList for index-keyed nodes; null when there is no data.
     */
    public Object getValue() {
        return TreeValues.toPlain(node);
    }

    /** The data converted to the given type; beans are filled by Gson from the plain value. */
    public <T> T getValue(Class<T> valueType) {
        return TreeValues.convert(node, valueType);
    }

    public DataSnapshot child(String path) {
        String normalized = TreeValues.normalize(path);
        return new DataSnapshot(ref.child(normalized), TreeValues.at(node, TreeValues.split(normalized)), null);
    }

    public boolean hasChild(String path) {
        return TreeValues.at(node, TreeValues.split(path)) != null;
    }

    public boolean hasChildren() {
        return node instanceof Map;
    }

    public long getChildrenCount() {
        return node instanceof Map ? ((Map<?, ?>) node).size() : 0;
    }

    /** Direct children in the query's order, or in Firebase key order when not from a query. */
    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> children = new ArrayList<>();
        if (!(node instanceof Map)) return children;
        Map<?, ?> map = (Map<?, ?>) node;
        List<String> keys = order;
        if (keys == null) {
            keys = new ArrayList<>();
            for (Object key : map.keySet()) keys.add((String) key);
            Collections.sort(keys, TreeValues.KEY_ORDER);
        }
        for (String key : keys) {
            children.add(new DataSnapshot(ref.child(key), map.get(key), null));
        }
        return children;
    }

    @Override
    public String toString() {
        return "DataSnapshot { key = " + getKey() + ", value = " + getValue() + " }";
    }
}
