// Stands in for com.google.firebase.firestore.FirebaseFirestoreException (Cloud Firestore): the failure
// a store task or listener reports.
package com.google.firebase.firestore;

public class FirebaseFirestoreException extends Exception {
    public FirebaseFirestoreException(String message) {
        super(message);
    }
}
