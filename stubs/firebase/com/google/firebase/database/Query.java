// In-process stand-in for the Firebase Realtime Database client, written for this project.
package com.google.firebase.database;

/** A location plus an optional order, range and limit; listeners see only what it selects. */
public class Query {
    final String path; // normalized, "" for the root
    final QueryParams params;

    Query(String path, QueryParams params) {
        this.path = path;
        this.params = params;
    }

    /** Adds the listener; it is called with the current data (posted) and after each change. */
    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        if (listener == null) throw new NullPointerException("listener must not be null");
        Repo.INSTANCE.addValueListener(this, listener);
        return listener;
    }

    /** Calls the listener once (posted) with the current data. */
    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        if (listener == null) throw new NullPointerException("listener must not be null");
        Repo.INSTANCE.addSingleValueListener(this, listener);
    }

    /** Adds the listener; it gets onChildAdded for each current child (posted), then changes. */
    public ChildEventListener addChildEventListener(ChildEventListener listener) {
        if (listener == null) throw new NullPointerException("listener must not be null");
        Repo.INSTANCE.addChildListener(this, listener);
        return listener;
    }

    /** Removes the listener from this same location and query; events not yet delivered are dropped. */
    public void removeEventListener(ValueEventListener listener) {
        if (listener == null) throw new NullPointerException("listener must not be null");
        Repo.INSTANCE.removeListener(this, listener);
    }

    public void removeEventListener(ChildEventListener listener) {
        if (listener == null) throw new NullPointerException("listener must not be null");
        Repo.INSTANCE.removeListener(this, listener);
    }

    /** Nothing to do in-process: all data is always local. */
    public void keepSynced(boolean keepSynced) {
    }

    public Query orderByChild(String path) {
        String child = TreeValues.normalize(path);
        if (child.isEmpty()) throw new IllegalArgumentException("Can't use empty path, use orderByValue() instead!");
        TreeValues.validatePath(child);
        return new Query(this.path, params.withOrder(QueryParams.ORDER_CHILD, child));
    }

    public Query orderByKey() {
        return new Query(path, params.withOrder(QueryParams.ORDER_KEY, null));
    }

    public Query startAt(double value) {
        checkNumberBound();
        return new Query(path, params.withStart(value));
    }

    public Query endAt(double value) {
        checkNumberBound();
        return new Query(path, params.withEnd(value));
    }

    public Query limitToFirst(int limit) {
        if (limit <= 0) throw new IllegalArgumentException("Limit must be a positive integer!");
        return new Query(path, params.withLimit(limit, 0));
    }

    public Query limitToLast(int limit) {
        if (limit <= 0) throw new IllegalArgumentException("Limit must be a positive integer!");
        return new Query(path, params.withLimit(0, limit));
    }

    public DatabaseReference getRef() {
        return new DatabaseReference(path);
    }

    private void checkNumberBound() {
        if (params.orderBy == QueryParams.ORDER_KEY) {
            throw new IllegalArgumentException("You must use startAt(String value), endAt(String value) "
                    + "or equalTo(String value) in combination with orderByKey(). Other type of values "
                    + "or using the version with 2 parameters is not supported");
        }
    }
}
