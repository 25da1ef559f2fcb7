// Stands in for com.google.firebase.firestore.FieldValue (Cloud Firestore): array changes that the
// store applies to a field's current value when a set or update is written.
package com.google.firebase.firestore;

public final class FieldValue {

    final boolean union;
    final Object[] elements;

    private FieldValue(boolean union, Object[] elements) {
        this.union = union;
        this.elements = elements;
    }

    /** Adds each element that the array does not hold yet. */
    public static FieldValue arrayUnion(Object... elements) {
        return new FieldValue(true, elements);
    }

    /** Removes every copy of each element from the array. */
    public static FieldValue arrayRemove(Object... elements) {
        return new FieldValue(false, elements);
    }
}
