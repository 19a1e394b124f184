// In-process stand-in for the Firebase Realtime Database client, written for this project.
package com.google.firebase.database;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Helpers for the stored tree. A stored node is null (absent), a String, a Long, a Double, a
 * Boolean, or a HashMap of key to non-null node that is never empty and never changed once it is
 * in the tree (writes copy the maps along the written path).
 */
final class TreeValues {
    private static final Gson GSON = new Gson();

    private TreeValues() {
    }

    // ----- paths -----

    /** Splits a slash path into its keys, dropping empty parts ("/a//b/" gives [a, b]). */
    static List<String> split(String path) {
        List<String> keys = new ArrayList<>();
        if (path == null) return keys;
        for (String part : path.split("/")) {
            if (!part.isEmpty()) keys.add(part);
        }
        return keys;
    }

    /** Normal form of a path: keys joined with "/", "" for the root. */
    static String normalize(String path) {
        return String.join("/", split(path));
    }

    static String join(String parent, String child) {
        if (parent.isEmpty()) return child;
        if (child.isEmpty()) return parent;
        return parent + "/" + child;
    }

    /** Checks every key of a path the way Firebase does; ".info" is allowed as the first key. */
    static void validatePath(String normalizedPath) {
        List<String> keys = split(normalizedPath);
        for (int i = 0; i < keys.size(); i++) {
            if (i == 0 && keys.get(0).equals(".info")) continue;
            validateKey(keys.get(i), normalizedPath);
        }
    }

    static void validateKey(String key, String where) {
        for (int i = 0; i < key.length(); i++) {
            char c = key.charAt(i);
            if (c == '.' || c == '#' || c == '$' || c == '[' || c == ']' || c < 0x20 || c == 0x7F) {
                throw new DatabaseException("Invalid Firebase Database path: " + where
                        + ". Firebase Database paths must not contain '.', '#', '$', '[', or ']'");
            }
        }
    }

    static boolean isInfoPath(String normalizedPath) {
        return normalizedPath.equals(".info") || normalizedPath.startsWith(".info/");
    }

    /** True when one path is the other or lies below it. */
    static boolean related(String a, String b) {
        return a.isEmpty() || b.isEmpty() || a.equals(b)
                || a.startsWith(b + "/") || b.startsWith(a + "/");
    }

    // ----- tree access -----

    static Object childOf(Object node, String key) {
        if (node instanceof Map) return ((Map<?, ?>) node).get(key);
        return null;
    }

    static Object at(Object node, List<String> keys) {
        Object current = node;
        for (String key : keys) {
            current = childOf(current, key);
            if (current == null) return null;
        }
        return current;
    }

    /** Returns a copy of node with value put at keys (null removes), copying only the maps on the way. */
    @SuppressWarnings("unchecked")
    static Object put(Object node, List<String> keys, int index, Object value) {
        if (index == keys.size()) return value;
        String key = keys.get(index);
        Object child = childOf(node, key);
        Object newChild = put(child, keys, index + 1, value);
        if (newChild == child) return node;
        HashMap<String, Object> copy = node instanceof Map
                ? new HashMap<>((Map<String, Object>) node) : new HashMap<>();
        if (newChild == null) copy.remove(key);
        else copy.put(key, newChild);
        return copy.isEmpty() ? null : copy;
    }

    // ----- writing: Java objects to stored nodes -----

    /** Converts a value given to setValue/updateChildren into a stored node (null = delete). */
    static Object toNode(Object value, long now) {
        if (value == null) return null;
        if (value instanceof String || value instanceof Boolean) return value;
        if (value instanceof Character) return value.toString();
        if (value instanceof Number) return number((Number) value);
        if (value instanceof Enum) return ((Enum<?>) value).name();
        if (value instanceof Map) {
            Map<?, ?> map = (Map<?, ?>) value;
            if (map.size() == 1 && "timestamp".equals(map.get(".sv"))) return now;
            HashMap<String, Object> out = new HashMap<>();
            for (Map.Entry<?, ?> e : map.entrySet()) {
                // Any key object is turned into its text here, whereas Firebase rejects maps whose
                // keys are not Strings.
                String key = String.valueOf(e.getKey());
                // A '/' inside a key passes this check and is stored as part of one key, whereas
                // Firebase rejects keys that contain '/'.
                validateKey(key, key);
                Object child = toNode(e.getValue(), now);
                if (child != null) out.put(key, child);
            }
            return out.isEmpty() ? null : out;
        }
        if (value instanceof Collection) {
            HashMap<String, Object> out = new HashMap<>();
            int i = 0;
            for (Object item : (Collection<?>) value) {
                Object child = toNode(item, now);
                if (child != null) out.put(Integer.toString(i), child);
                i++;
            }
            return out.isEmpty() ? null : out;
        }
        if (value.getClass().isArray()) {
            throw new DatabaseException("Serializing Arrays is not supported, please use Lists instead");
        }
        // A JsonElement is taken as its JSON tree, and any other object is turned into a tree by
        // Gson from its fields. Getters, @PropertyName and @Exclude therefore have no effect here,
        // unlike Firebase's own class mapper.
        if (value instanceof JsonElement) return fromJson((JsonElement) value);
        // A bean: its fields are mapped by Gson.
        return fromJson(GSON.toJsonTree(value));
    }

    /** Whole numbers are kept as Long, others as Double, like values read back from Firebase. */
    static Object number(Number n) {
        if (n instanceof Long || n instanceof Integer || n instanceof Short || n instanceof Byte) {
            return n.longValue();
        }
        double d = n.doubleValue();
        if (Double.isNaN(d) || Double.isInfinite(d)) {
            throw new DatabaseException("Invalid number: " + n);
        }
        if (d == Math.rint(d) && Math.abs(d) < 9.0e18 && !(d == 0 && 1 / d < 0)) {
            if (n instanceof BigDecimal) return ((BigDecimal) n).longValue();
            return (long) d;
        }
        return d;
    }

    private static Object fromJson(JsonElement json) {
        if (json == null || json.isJsonNull()) return null;
        if (json.isJsonObject()) {
            HashMap<String, Object> out = new HashMap<>();
            for (Map.Entry<String, JsonElement> e : ((JsonObject) json).entrySet()) {
                validateKey(e.getKey(), e.getKey());
                Object child = fromJson(e.getValue());
                if (child != null) out.put(e.getKey(), child);
            }
            return out.isEmpty() ? null : out;
        }
        if (json.isJsonArray()) {
            HashMap<String, Object> out = new HashMap<>();
            JsonArray array = (JsonArray) json;
            for (int i = 0; i < array.size(); i++) {
                Object child = fromJson(array.get(i));
                if (child != null) out.put(Integer.toString(i), child);
            }
            return out.isEmpty() ? null : out;
        }
        JsonPrimitive p = (JsonPrimitive) json;
        if (p.isBoolean()) return p.getAsBoolean();
        if (p.isNumber()) {
            Number n = p.getAsNumber();
            if (n instanceof Long || n instanceof Integer || n instanceof Double
                    || n instanceof Float || n instanceof Short || n instanceof Byte) {
                return number(n);
            }
            return number(new BigDecimal(p.getAsString()));
        }
        return p.getAsString();
    }

    // ----- reading: stored nodes to plain Java values -----

    /**
     * Fresh plain copy of a node: HashMap for objects, but an ArrayList (null for gaps) when every
     * key is an index and more than half of the indexes up to the largest one are present.
     */
    static Object toPlain(Object node) {
        if (!(node instanceof Map)) return node;
        Map<?, ?> map = (Map<?, ?>) node;
        int max = -1;
        boolean indexed = true;
        for (Object k : map.keySet()) {
            int index = indexKey((String) k);
            if (index < 0) {
                indexed = false;
                break;
            }
            max = Math.max(max, index);
        }
        if (indexed && max < 2 * map.size()) {
            ArrayList<Object> list = new ArrayList<>(Collections.nCopies(max + 1, null));
            for (Map.Entry<?, ?> e : map.entrySet()) {
                list.set(indexKey((String) e.getKey()), toPlain(e.getValue()));
            }
            return list;
        }
        HashMap<String, Object> out = new HashMap<>();
        for (Map.Entry<?, ?> e : map.entrySet()) {
            out.put((String) e.getKey(), toPlain(e.getValue()));
        }
        return out;
    }

    /** The index for keys "0", "1", ... (no sign, no leading zero), else -1. */
    private static int indexKey(String key) {
        if (key.isEmpty() || key.length() > 9) return -1;
        if (key.length() > 1 && key.charAt(0) == '0') return -1;
        for (int i = 0; i < key.length(); i++) {
            if (!Character.isDigit(key.charAt(i))) return -1;
        }
        return Integer.parseInt(key);
    }

    @SuppressWarnings("unchecked")
    static <T> T convert(Object node, Class<T> type) {
        if (node == null) return null;
        Object plain = toPlain(node);
        if (type == Object.class || type.isInstance(plain)) return (T) plain;
        Class<?> boxed = box(type);
        if (boxed.isInstance(plain)) return (T) plain;
        if (plain instanceof Number && Number.class.isAssignableFrom(boxed)) {
            Number n = (Number) plain;
            // A value outside the int range wraps here, so 4294967297 becomes 1, whereas Firebase
            // throws for a number out of 32-bit range.
            if (boxed == Integer.class) return (T) Integer.valueOf(n.intValue());
            if (boxed == Long.class) return (T) Long.valueOf(n.longValue());
            if (boxed == Double.class) return (T) Double.valueOf(n.doubleValue());
            if (boxed == Float.class) return (T) Float.valueOf(n.floatValue());
            if (boxed == Short.class) return (T) Short.valueOf(n.shortValue());
            if (boxed == Byte.class) return (T) Byte.valueOf(n.byteValue());
        }
        if (boxed == String.class || boxed == Boolean.class || Number.class.isAssignableFrom(boxed)
                || boxed == Character.class) {
            throw new DatabaseException("Failed to convert value of type "
                    + plain.getClass().getName() + " to " + type.getSimpleName());
        }
        try {
            // Gson fills fields directly, so no public no-argument constructor or setters are
            // needed and Firebase's annotations are ignored, unlike Firebase's class mapper.
            return GSON.fromJson(GSON.toJsonTree(plain), type);
        } catch (RuntimeException e) {
            throw new DatabaseException("Failed to convert value to " + type.getName(), e);
        }
    }

    private static Class<?> box(Class<?> type) {
        if (!type.isPrimitive()) return type;
        if (type == int.class) return Integer.class;
        if (type == long.class) return Long.class;
        if (type == double.class) return Double.class;
        if (type == boolean.class) return Boolean.class;
        if (type == float.class) return Float.class;
        if (type == short.class) return Short.class;
        if (type == byte.class) return Byte.class;
        if (type == char.class) return Character.class;
        return type;
    }

    // ----- ordering -----

    /** Firebase key order: keys that are 32-bit integers first, by number, then the rest as text. */
    static final Comparator<String> KEY_ORDER = new Comparator<String>() {
        @Override
        public int compare(String a, String b) {
            Integer ia = intKey(a);
            Integer ib = intKey(b);
            if (ia != null && ib != null) {
                int c = Integer.compare(ia, ib);
                return c != 0 ? c : Integer.compare(a.length(), b.length());
            }
            if (ia != null) return -1;
            if (ib != null) return 1;
            return a.compareTo(b);
        }
    };

    private static Integer intKey(String key) {
        if (key.isEmpty() || key.length() > 11) return null;
        int start = key.charAt(0) == '-' ? 1 : 0;
        if (start == key.length()) return null;
        if (key.charAt(start) == '0' && key.length() > start + 1) return null;
        if (key.equals("-0")) return null;
        for (int i = start; i < key.length(); i++) {
            if (!Character.isDigit(key.charAt(i))) return null;
        }
        long v = Long.parseLong(key);
        if (v < Integer.MIN_VALUE || v > Integer.MAX_VALUE) return null;
        return (int) v;
    }

    /** Firebase value order: null, false, true, numbers, strings, then objects (all equal here). */
    static int compareValues(Object a, Object b) {
        int ra = rank(a);
        int rb = rank(b);
        if (ra != rb) return Integer.compare(ra, rb);
        if (a instanceof Boolean) return Boolean.compare((Boolean) a, (Boolean) b);
        if (a instanceof Number) {
            if (a instanceof Long && b instanceof Long) return Long.compare((Long) a, (Long) b);
            return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        }
        if (a instanceof String) return ((String) a).compareTo((String) b);
        return 0;
    }

    private static int rank(Object v) {
        if (v == null) return 0;
        if (v instanceof Boolean) return 1;
        if (v instanceof Number) return 2;
        if (v instanceof String) return 3;
        return 4;
    }
}
