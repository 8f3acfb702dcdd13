// Stand-in for Firebase Realtime Database's Query: a place in the in-memory tree, optionally ordered by a child.
package com.google.firebase.database;

import java.util.List;

public class Query {
    final FirebaseDatabase db;
    final List<String> path;
    final String orderByChild;

    Query(FirebaseDatabase db, List<String> path, String orderByChild) {
        this.db = db;
        this.path = path;
        this.orderByChild = orderByChild;
    }

    public Query orderByChild(String path) {
        return new Query(db, this.path, path);
    }

    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        db.deliver(listener, snapshot());
    }

    /** Answers now and again after every change of the value here (below or above this place). */
    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        db.watch(this, listener);
        return listener;
    }

    DataSnapshot snapshot() {
        return new DataSnapshot(new DatabaseReference(db, path), db.read(path), orderByChild);
    }
}
