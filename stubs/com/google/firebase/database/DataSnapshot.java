package com.google.firebase.database;

/** Stand-in for Firebase Realtime Database's DataSnapshot: a value read from the in-memory tree. */
public class DataSnapshot {
    private final Object value;

    DataSnapshot(Object value) {
        this.value = value;
    }

    public DataSnapshot child(String path) {
        return new DataSnapshot(FirebaseDatabase.valueAt(value, path));
    }

    /** Null when there is no value, or when it is not of valueType. */
    public <T> T getValue(Class<T> valueType) {
        return valueType.isInstance(value) ? valueType.cast(value) : null;
    }
}
