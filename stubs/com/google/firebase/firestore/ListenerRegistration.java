// Stands in for com.google.firebase.firestore.ListenerRegistration (Cloud Firestore): what
// DocumentReference.addSnapshotListener returns; remove() stops the listener's calls.
package com.google.firebase.firestore;

public interface ListenerRegistration {
    void remove();
}
