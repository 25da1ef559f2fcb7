// Stands in for com.google.firebase.firestore.Source (Cloud Firestore). The in-process store is both
// server and cache, so every source reads the same documents.
package com.google.firebase.firestore;

public enum Source {
    SERVER,
    CACHE
}
