// In-process stand-in for the Firebase Realtime Database client, written for this project.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Immutable ordering, range and limit of a query, and the code that applies them to a node. */
final class QueryParams {
    static final int ORDER_DEFAULT = 0; // by priority, which is never set here, so by key
    static final int ORDER_KEY = 1;
    static final int ORDER_CHILD = 2;

    static final QueryParams DEFAULT = new QueryParams(ORDER_DEFAULT, null, false, null, false, null, 0, 0);

    final int orderBy;
    final String orderChild; // normalized child path for ORDER_CHILD
    final boolean hasStart;
    final Object start;
    final boolean hasEnd;
    final Object end;
    final int limitFirst; // 0 = none
    final int limitLast;  // 0 = none

    private QueryParams(int orderBy, String orderChild, boolean hasStart, Object start,
                        boolean hasEnd, Object end, int limitFirst, int limitLast) {
        this.orderBy = orderBy;
        this.orderChild = orderChild;
        this.hasStart = hasStart;
        this.start = start;
        this.hasEnd = hasEnd;
        this.end = end;
        this.limitFirst = limitFirst;
        this.limitLast = limitLast;
    }

    boolean isDefault() {
        return orderBy == ORDER_DEFAULT && !hasStart && !hasEnd && limitFirst == 0 && limitLast == 0;
    }

    QueryParams withOrder(int order, String child) {
        if (orderBy != ORDER_DEFAULT) {
            throw new IllegalArgumentException("You can't combine multiple orderBy calls!");
        }
        return new QueryParams(order, child, hasStart, start, hasEnd, end, limitFirst, limitLast);
    }

    QueryParams withStart(Object value) {
        if (hasStart) throw new IllegalArgumentException("Can't call startAt() twice");
        return new QueryParams(orderBy, orderChild, true, value, hasEnd, end, limitFirst, limitLast);
    }

    QueryParams withEnd(Object value) {
        if (hasEnd) throw new IllegalArgumentException("Can't call endAt() twice");
        return new QueryParams(orderBy, orderChild, hasStart, start, true, value, limitFirst, limitLast);
    }

    QueryParams withLimit(int first, int last) {
        if (limitFirst != 0 || limitLast != 0) {
            throw new IllegalArgumentException("Can't call limitToFirst/limitToLast twice");
        }
        return new QueryParams(orderBy, orderChild, hasStart, start, hasEnd, end, first, last);
    }

    /** Value a child is sorted and filtered by (the key itself for orderByKey). */
    private Object sortValue(String key, Object child) {
        if (orderBy == ORDER_KEY) return key;
        if (orderBy == ORDER_CHILD) return TreeValues.at(child, TreeValues.split(orderChild));
        return null;
    }

    private Comparator<Map.Entry<String, Object>> comparator() {
        return new Comparator<Map.Entry<String, Object>>() {
            @Override
            public int compare(Map.Entry<String, Object> a, Map.Entry<String, Object> b) {
                if (orderBy != ORDER_KEY) {
                    int c = TreeValues.compareValues(sortValue(a.getKey(), a.getValue()),
                            sortValue(b.getKey(), b.getValue()));
                    if (c != 0) return c;
                }
                return TreeValues.KEY_ORDER.compare(a.getKey(), b.getKey());
            }
        };
    }

    private int compareToBound(String key, Object child, Object bound) {
        // A bound that is not a String is compared as its text here, whereas Firebase's
        // orderByKey() rejects startAt or endAt with a value that is not a String.
        if (orderBy == ORDER_KEY) return TreeValues.KEY_ORDER.compare(key, String.valueOf(bound));
        return TreeValues.compareValues(sortValue(key, child), bound);
    }

    /**
     * The children of node that this query selects, in query order. A leaf node has no children,
     * so a query with a range or limit selects nothing from it.
     */
    @SuppressWarnings("unchecked")
    LinkedHashMap<String, Object> select(Object node) {
        LinkedHashMap<String, Object> out = new LinkedHashMap<>();
        if (!(node instanceof Map)) return out;
        List<Map.Entry<String, Object>> entries =
                new ArrayList<>(((Map<String, Object>) node).entrySet());
        Collections.sort(entries, comparator());
        List<Map.Entry<String, Object>> kept = new ArrayList<>();
        for (Map.Entry<String, Object> e : entries) {
            if (hasStart && compareToBound(e.getKey(), e.getValue(), start) < 0) continue;
            if (hasEnd && compareToBound(e.getKey(), e.getValue(), end) > 0) continue;
            kept.add(e);
        }
        int from = 0;
        int to = kept.size();
        if (limitFirst > 0) to = Math.min(to, limitFirst);
        if (limitLast > 0) from = Math.max(0, to - limitLast);
        for (Map.Entry<String, Object> e : kept.subList(from, to)) out.put(e.getKey(), e.getValue());
        return out;
    }

    /** Identity of the query, used to match removeEventListener with the add it undoes. */
    String describe() {
        return orderBy + "|" + orderChild + "|" + hasStart + ":" + describeBound(start) + "|"
                + hasEnd + ":" + describeBound(end) + "|" + limitFirst + "|" + limitLast;
    }

    private static String describeBound(Object bound) {
        return bound == null ? "null" : bound.getClass().getSimpleName() + "=" + bound;
    }
}
