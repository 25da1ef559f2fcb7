// Stands in for com.google.firebase.firestore.EventListener (Cloud Firestore): receives the snapshots
// of a document or a query, on the main looper.
package com.google.firebase.firestore;

public interface EventListener<T> {
    void onEvent(T value, FirebaseFirestoreException error);
}
