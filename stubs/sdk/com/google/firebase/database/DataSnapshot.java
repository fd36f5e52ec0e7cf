// Stand-in for the Firebase Realtime Database SDK's DataSnapshot: holds the value read
// (HashMap / List / String / Long / Double / Boolean, or null when the node is missing).
package com.google.firebase.database;

public class DataSnapshot {

    private final Object value;

    DataSnapshot(Object value) {
        this.value = value;
    }

    public Object getValue() {
        return value;
    }
}
