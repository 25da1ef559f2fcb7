// Stands in for com.google.firebase.firestore.SnapshotMetadata (Cloud Firestore). The in-process store
// applies every write at once, so no snapshot ever holds a pending write.
package com.google.firebase.firestore;

public class SnapshotMetadata {

    static final SnapshotMetadata CONFIRMED = new SnapshotMetadata();

    private SnapshotMetadata() {
    }

    public boolean hasPendingWrites() {
        return false;
    }
}
