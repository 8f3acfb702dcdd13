// Stand-in for Firebase Realtime Database's DataSnapshot: an unchanging copy of one place of the tree.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

public class DataSnapshot {
    private final DatabaseReference ref;
    private final Object value;
    private final String orderByChild;

    DataSnapshot(DatabaseReference ref, Object value, String orderByChild) {
        this.ref = ref;
        this.value = value;
        this.orderByChild = orderByChild;
    }

    public boolean exists() {
        return value != null;
    }

    public DataSnapshot child(String path) {
        Object node = value;
        for (String key : DatabaseReference.split(path)) node = node instanceof Map ? ((Map<?, ?>) node).get(key) : null;
        return new DataSnapshot(ref.child(path), node, null);
    }

    /** A Long, Double, String or Boolean, a Map for a node with children, or null. */
    public Object getValue() {
        return value;
    }

    /** Numbers convert to Integer, Long or Double as asked; any other mismatch throws, as in Firebase. */
    public <T> T getValue(Class<T> type) {
        Object v = value;
        if (v instanceof Number && type == Integer.class) v = ((Number) v).intValue();
        else if (v instanceof Number && type == Long.class) v = ((Number) v).longValue();
        else if (v instanceof Number && type == Double.class) v = ((Number) v).doubleValue();
        return type.cast(v);
    }

    /** Children in key order, or in the order of the query's child (null, false, true, numbers, text, nodes). */
    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> children = new ArrayList<>();
        if (value instanceof Map)
            for (Object key : ((Map<?, ?>) value).keySet()) children.add(child((String) key));
        if (orderByChild != null)
            children.sort(Comparator.comparingInt((DataSnapshot s) -> rank(s.child(orderByChild).value))
                    .thenComparing((a, b) -> compareSameRank(a.child(orderByChild).value, b.child(orderByChild).value)));
        return children;
    }

    public String getKey() {
        return ref.path.isEmpty() ? null : ref.path.get(ref.path.size() - 1);
    }

    public DatabaseReference getRef() {
        return ref;
    }

    private static int rank(Object v) {
        if (v == null) return 0;
        if (v instanceof Boolean) return (Boolean) v ? 2 : 1;
        if (v instanceof Number) return 3;
        return v instanceof String ? 4 : 5;
    }

    private static int compareSameRank(Object a, Object b) {
        if (a instanceof Number) return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        return a instanceof String ? ((String) a).compareTo((String) b) : 0;
    }
}
