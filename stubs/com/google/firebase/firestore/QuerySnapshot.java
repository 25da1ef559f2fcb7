// Stands in for com.google.firebase.firestore.QuerySnapshot (Cloud Firestore): the documents a query
// returned, in query order.
package com.google.firebase.firestore;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class QuerySnapshot implements Iterable<DocumentSnapshot> {

    private final List<DocumentSnapshot> documents;

    QuerySnapshot(List<DocumentSnapshot> documents) {
        this.documents = documents;
    }

    public List<DocumentSnapshot> getDocuments() {
        return new ArrayList<>(documents);
    }

    public int size() {
        return documents.size();
    }

    public SnapshotMetadata getMetadata() {
        // Every snapshot here shares one metadata object; in Firestore each snapshot carries its
        // own, which can also report a cache source.
        return SnapshotMetadata.CONFIRMED;
    }

    public <T> List<T> toObjects(Class<T> clazz) {
        List<T> objects = new ArrayList<>();
        for (DocumentSnapshot document : documents) {
            objects.add(document.toObject(clazz));
        }
        return objects;
    }

    @Override
    public Iterator<DocumentSnapshot> iterator() {
        return getDocuments().iterator();
    }

    boolean sameAs(QuerySnapshot other) {
        if (documents.size() != other.documents.size()) {
            return false;
        }
        for (int i = 0; i < documents.size(); i++) {
            if (!documents.get(i).sameAs(other.documents.get(i))) {
                return false;
            }
        }
        return true;
    }
}
