// Stands in for com.google.firebase.firestore.FirebaseFirestore (Cloud Firestore, not served by any
// registry here, and its server can't be had): one in-process document store that lives as long as
// the app process. The store is its own server and cache.
package com.google.firebase.firestore;

public class FirebaseFirestore {

    private static FirebaseFirestore instance;

    final DocumentStore store = new DocumentStore(this);

    private FirebaseFirestore() {
    }

    public static synchronized FirebaseFirestore getInstance() {
        if (instance == null) {
            instance = new FirebaseFirestore();
        }
        return instance;
    }

    public CollectionReference collection(String collectionPath) {
        return new CollectionReference(this, collectionPath);
    }
}
