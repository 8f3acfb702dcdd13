// Stand-in for Firebase Realtime Database (com.google.firebase.database): one in-memory tree of values per
// app process; numbers are kept as Long (as Firebase gives them) and listeners are answered on the main thread.
package com.google.firebase.database;

import android.app.ActivityThread;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

/**
 * The whole database is nested TreeMaps in memory, so nothing persists or syncs with a server as
 * in the library, and getInstance starts an empty tree whenever the current Application object
 * changes.
 */
public class FirebaseDatabase {
    private static FirebaseDatabase instance;
    private static Object app;

    /** Firebase's key order: keys that read as 32-bit integers first, by number, then the rest as text. */
    static final Comparator<String> KEY_ORDER = (a, b) -> {
        Integer x = asInt(a), y = asInt(b);
        if (x != null && y != null) return x.compareTo(y);
        if (x != null || y != null) return x != null ? -1 : 1;
        return a.compareTo(b);
    };

    private final Handler main = new Handler(Looper.getMainLooper());
    private final List<Query> watchQueries = new ArrayList<>();
    private final List<ValueEventListener> watchListeners = new ArrayList<>();
    private Object root;

    public static synchronized FirebaseDatabase getInstance() {
        Object current = ActivityThread.currentApplication();
        if (instance == null || current != app) {
            instance = new FirebaseDatabase();
            app = current;
        }
        return instance;
    }

    public DatabaseReference getReference(String path) {
        return new DatabaseReference(this, DatabaseReference.split(path));
    }

    synchronized Object read(List<String> path) {
        Object node = root;
        for (String key : path) node = node instanceof Map ? ((Map<?, ?>) node).get(key) : null;
        return copy(node);
    }

    synchronized void write(List<String> path, Object value) {
        Object stored = normalize(value);
        List<Object> before = new ArrayList<>();
        for (Query q : watchQueries) before.add(overlaps(q.path, path) ? read(q.path) : null);
        root = put(root, path, 0, stored);
        for (int i = 0; i < watchQueries.size(); i++) {
            Query q = watchQueries.get(i);
            if (overlaps(q.path, path) && !Objects.equals(before.get(i), read(q.path)))
                deliver(watchListeners.get(i), q.snapshot());
        }
    }

    synchronized void watch(Query query, ValueEventListener listener) {
        watchQueries.add(query);
        watchListeners.add(listener);
        deliver(listener, query.snapshot());
    }

    void deliver(ValueEventListener listener, DataSnapshot snapshot) {
        main.post(() -> listener.onDataChange(snapshot));
    }

    @SuppressWarnings("unchecked")
    private static Object put(Object node, List<String> path, int i, Object value) {
        if (i == path.size()) return value;
        Map<String, Object> map = node instanceof Map ? (Map<String, Object>) node : new TreeMap<>(KEY_ORDER);
        Object child = put(map.get(path.get(i)), path, i + 1, value);
        if (child == null) map.remove(path.get(i));
        else map.put(path.get(i), child);
        return map.isEmpty() ? null : map;
    }

    private static Object copy(Object node) {
        if (!(node instanceof Map)) return node;
        Map<String, Object> map = new TreeMap<>(KEY_ORDER);
        for (Map.Entry<?, ?> e : ((Map<?, ?>) node).entrySet()) map.put((String) e.getKey(), copy(e.getValue()));
        return map;
    }

    /**
     * Only null, numbers, strings and booleans are accepted, and anything else throws
     * IllegalArgumentException; the library's setValue also takes Maps, Lists and plain objects.
     */
    private static Object normalize(Object value) {
        if (value instanceof Integer || value instanceof Short || value instanceof Byte) return ((Number) value).longValue();
        if (value instanceof Float) return ((Float) value).doubleValue();
        if (value == null || value instanceof Long || value instanceof Double || value instanceof String || value instanceof Boolean)
            return value;
        throw new IllegalArgumentException("Cannot store " + value.getClass().getName());
    }

    private static boolean overlaps(List<String> a, List<String> b) {
        int n = Math.min(a.size(), b.size());
        return a.subList(0, n).equals(b.subList(0, n));
    }

    private static Integer asInt(String key) {
        if (!key.matches("-?(0|[1-9][0-9]{0,9})")) return null;
        long n = Long.parseLong(key);
        return n == (int) n ? (int) n : null;
    }
}
