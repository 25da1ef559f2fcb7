// Stands in for com.google.firebase.firestore.DocumentSnapshot (Cloud Firestore): a document of the
// in-process store as it was read, mapped onto a model class on request.
package com.google.firebase.firestore;

import java.util.HashMap;
import java.util.Map;

public class DocumentSnapshot {

    private final FirebaseFirestore firestore;
    final String path;
    /** The stored fields, never changed after the write; null when the document does not exist. */
    final Map<String, Object> data;

    DocumentSnapshot(FirebaseFirestore firestore, String path, Map<String, Object> data) {
        this.firestore = firestore;
        this.path = path;
        this.data = data;
    }

    String getId() {
        return path.substring(path.lastIndexOf('/') + 1);
    }

    public boolean exists() {
        return data != null;
    }

    public Map<String, Object> getData() {
        return data == null ? null : new HashMap<>(data);
    }

    public DocumentReference getReference() {
        return new DocumentReference(firestore, path);
    }

    /** The document's fields set on a new instance of the class; null when the document does not exist. */
    public <T> T toObject(Class<T> valueType) {
        return data == null ? null : firestore.store.toObject(data, valueType);
    }

    boolean sameAs(DocumentSnapshot other) {
        return path.equals(other.path) && (data == null ? other.data == null : data.equals(other.data));
    }
}
