// Stands in for com.google.firebase.firestore.DocumentReference (Cloud Firestore): one document of the
// in-process store. Writes apply at once; their tasks and the listeners they wake run on the main
// looper, as the app expects of the real client.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashMap;
import java.util.Map;

public class DocumentReference {

    private final FirebaseFirestore firestore;
    final String path;

    DocumentReference(FirebaseFirestore firestore, String path) {
        this.firestore = firestore;
        this.path = path;
    }

    public CollectionReference collection(String collectionPath) {
        return new CollectionReference(firestore, path + "/" + collectionPath);
    }

    public Task<DocumentSnapshot> get() {
        return Tasks.forResult(firestore.store.read(path));
    }

    public Task<DocumentSnapshot> get(Source source) {
        return get();
    }

    /** Replaces the whole document by the fields of data (a map or an object's properties). */
    public Task<Void> set(Object data) {
        firestore.store.set(path, data);
        return Tasks.forResult(null);
    }

    /** Changes the given fields of an existing document; fails if there is none. */
    public Task<Void> update(Map<String, Object> data) {
        if (!firestore.store.update(path, data)) {
            return Tasks.forException(new FirebaseFirestoreException("No document to update: " + path));
        }
        return Tasks.forResult(null);
    }

    public Task<Void> update(String field, Object value) {
        Map<String, Object> data = new HashMap<>();
        data.put(field, value);
        return update(data);
    }

    public Task<Void> delete() {
        firestore.store.delete(path);
        return Tasks.forResult(null);
    }

    /** Called with the document as it is, then again each time a write changes it, until removed. */
    public ListenerRegistration addSnapshotListener(EventListener<DocumentSnapshot> listener) {
        return firestore.store.watch(this, listener);
    }
}
