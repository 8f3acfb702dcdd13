// Stand-in for Firebase Realtime Database's ValueEventListener: told of the value at a place, on the main thread.
package com.google.firebase.database;

public interface ValueEventListener {
    void onDataChange(DataSnapshot snapshot);

    void onCancelled(DatabaseError error);
}
