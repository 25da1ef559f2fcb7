// Part of the stand-in for Cloud Firestore (com.google.firebase.firestore, not served here): the
// in-process store behind FirebaseFirestore. It keeps every document by its path as plain values
// (strings, longs, doubles, booleans, lists, maps), maps objects to and from those values with Gson,
// runs queries, and after each write calls, on the main looper, every snapshot listener whose
// document or query result the write changed.
package com.google.firebase.firestore;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

final class DocumentStore {

    /** A snapshot listener with the last result it was given. */
    private static final class Watch {
        final Query query;
        final String documentPath;
        final EventListener<Object> listener;
        Object last;

        @SuppressWarnings("unchecked")
        Watch(Query query, String documentPath, EventListener<?> listener) {
            this.query = query;
            this.documentPath = documentPath;
            this.listener = (EventListener<Object>) listener;
        }
    }

    private final FirebaseFirestore firestore;
    private final Gson gson = new GsonBuilder().serializeSpecialFloatingPointValues().create();
    private final TreeMap<String, Map<String, Object>> documents = new TreeMap<>();
    private final List<Watch> watches = new ArrayList<>();

    DocumentStore(FirebaseFirestore firestore) {
        this.firestore = firestore;
    }

    // ---- reads

    synchronized DocumentSnapshot read(String path) {
        return new DocumentSnapshot(firestore, path, documents.get(path));
    }

    synchronized QuerySnapshot run(Query query) {
        String prefix = query.path + "/";
        List<DocumentSnapshot> collection = new ArrayList<>();
        for (Map.Entry<String, Map<String, Object>> entry
                : documents.subMap(prefix, prefix + Character.MAX_VALUE).entrySet()) {
            // Documents of sub-collections below this collection are not part of it.
            if (entry.getKey().indexOf('/', prefix.length()) < 0) {
                collection.add(new DocumentSnapshot(firestore, entry.getKey(), entry.getValue()));
            }
        }
        return new QuerySnapshot(query.select(collection));
    }

    <T> T toObject(Map<String, Object> data, Class<T> type) {
        // Gson fills the fields directly, unlike Firestore, which maps through public getters,
        // setters and fields and throws for a class without a no-argument constructor.
        return gson.fromJson(gson.toJsonTree(data), type);
    }

    // ---- writes

    synchronized void set(String path, Object object) {
        put(path, apply(new LinkedHashMap<String, Object>(), toData(object)));
    }

    /** False when there is no document to update. */
    synchronized boolean update(String path, Map<String, Object> changes) {
        Map<String, Object> old = documents.get(path);
        if (old == null) {
            return false;
        }
        // Each key counts as one top-level field name, so a dotted key such as a.b becomes a field
        // of that name, unlike Firestore, which reads it as a path into the map field a.
        put(path, apply(new LinkedHashMap<>(old), toData(changes)));
        return true;
    }

    synchronized void delete(String path) {
        if (documents.remove(path) != null) {
            changed();
        }
    }

    private void put(String path, Map<String, Object> data) {
        documents.put(path, Collections.unmodifiableMap(data));
        changed();
    }

    private Map<String, Object> apply(Map<String, Object> target, Map<String, Object> changes) {
        for (Map.Entry<String, Object> change : changes.entrySet()) {
            Object value = change.getValue();
            if (value instanceof FieldValue) {
                value = applyArray((FieldValue) value, target.get(change.getKey()));
            }
            target.put(change.getKey(), value);
        }
        return target;
    }

    private List<Object> applyArray(FieldValue change, Object current) {
        List<Object> array = current instanceof List ? new ArrayList<>((List<?>) current) : new ArrayList<>();
        for (Object element : change.elements) {
            Object value = toValue(element);
            if (!change.union) {
                array.removeIf(item -> valuesEqual(item, value));
            } else if (!contains(array, value)) {
                array.add(value);
            }
        }
        return Collections.unmodifiableList(array);
    }

    // ---- listeners

    synchronized void watch(Query query, EventListener<QuerySnapshot> listener) {
        add(new Watch(query, null, listener));
    }

    synchronized ListenerRegistration watch(DocumentReference document, EventListener<DocumentSnapshot> listener) {
        Watch watch = new Watch(null, document.path, listener);
        add(watch);
        return () -> unwatch(watch);
    }

    private synchronized void unwatch(Watch watch) {
        watches.remove(watch);
    }

    private void add(Watch watch) {
        watches.add(watch);
        watch.last = current(watch);
        deliver(watch, watch.last);
    }

    private void changed() {
        for (Watch watch : watches) {
            Object now = current(watch);
            boolean same = watch.query != null
                    ? ((QuerySnapshot) now).sameAs((QuerySnapshot) watch.last)
                    : ((DocumentSnapshot) now).sameAs((DocumentSnapshot) watch.last);
            if (!same) {
                watch.last = now;
                deliver(watch, now);
            }
        }
    }

    private Object current(Watch watch) {
        return watch.query != null ? run(watch.query) : read(watch.documentPath);
    }

    private void deliver(final Watch watch, final Object snapshot) {
        new Handler(Looper.getMainLooper()).post(() -> watch.listener.onEvent(snapshot, null));
    }

    // ---- values

    private Map<String, Object> toData(Object object) {
        Object value = toValue(object);
        if (!(value instanceof Map)) {
            throw new IllegalArgumentException("Not a document: " + object);
        }
        @SuppressWarnings("unchecked")
        Map<String, Object> data = (Map<String, Object>) value;
        return data;
    }

    /** The stored form of a value; an object becomes the map of its properties. */
    Object toValue(Object object) {
        if (object == null || object instanceof String || object instanceof Boolean
                || object instanceof FieldValue) {
            return object;
        }
        if (object instanceof Integer || object instanceof Long || object instanceof Short
                || object instanceof Byte) {
            return ((Number) object).longValue();
        }
        if (object instanceof Number) {
            return ((Number) object).doubleValue();
        }
        // Characters are kept as strings and enums by toString(), unlike Firestore, which rejects
        // characters and stores an enum by its name.
        if (object instanceof Character || object instanceof Enum) {
            return object.toString();
        }
        if (object instanceof Map) {
            Map<String, Object> map = new LinkedHashMap<>();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) object).entrySet()) {
                // Any key becomes a string, unlike Firestore, which rejects a map whose keys are
                // not strings.
                map.put(String.valueOf(entry.getKey()), toValue(entry.getValue()));
            }
            return map;
        }
        if (object instanceof Collection) {
            List<Object> list = new ArrayList<>();
            for (Object element : (Collection<?>) object) {
                list.add(toValue(element));
            }
            return Collections.unmodifiableList(list);
        }
        // Arrays are stored as lists, unlike Firestore, which refuses to serialize arrays.
        if (object.getClass().isArray()) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < Array.getLength(object); i++) {
                list.add(toValue(Array.get(object, i)));
            }
            return Collections.unmodifiableList(list);
        }
        // Gson leaves out null fields, so they are absent from the stored document, unlike
        // Firestore, which stores them as null.
        return fromJson(gson.toJsonTree(object));
    }

    private Object fromJson(JsonElement element) {
        if (element == null || element.isJsonNull()) {
            return null;
        }
        if (element.isJsonPrimitive()) {
            JsonPrimitive primitive = element.getAsJsonPrimitive();
            if (primitive.isBoolean()) {
                return primitive.getAsBoolean();
            }
            if (primitive.isNumber()) {
                String number = primitive.getAsString();
                try {
                    return Long.parseLong(number);
                } catch (NumberFormatException e) {
                    return Double.parseDouble(number);
                }
            }
            return primitive.getAsString();
        }
        if (element.isJsonArray()) {
            List<Object> list = new ArrayList<>();
            for (JsonElement item : element.getAsJsonArray()) {
                list.add(fromJson(item));
            }
            return Collections.unmodifiableList(list);
        }
        Map<String, Object> map = new LinkedHashMap<>();
        for (Map.Entry<String, JsonElement> entry : element.getAsJsonObject().entrySet()) {
            map.put(entry.getKey(), fromJson(entry.getValue()));
        }
        return map;
    }

    static boolean valuesEqual(Object a, Object b) {
        if (a instanceof Number && b instanceof Number) {
            return compareValues(a, b) == 0;
        }
        return a == null ? b == null : a.equals(b);
    }

    static boolean contains(List<?> array, Object value) {
        for (Object element : array) {
            if (valuesEqual(element, value)) {
                return true;
            }
        }
        return false;
    }

    /** Orders values as the server does: null, booleans, numbers, strings, arrays, maps. */
    static int compareValues(Object a, Object b) {
        int rank = Integer.compare(rank(a), rank(b));
        if (rank != 0) {
            return rank;
        }
        if (a instanceof Boolean) {
            return Boolean.compare((Boolean) a, (Boolean) b);
        }
        if (a instanceof Long && b instanceof Long) {
            return Long.compare((Long) a, (Long) b);
        }
        if (a instanceof Number) {
            // Double.compare puts NaN after every number, unlike Firestore, which orders NaN
            // before all other numbers.
            return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        }
        if (a instanceof String) {
            return ((String) a).compareTo((String) b);
        }
        if (a instanceof List) {
            List<?> x = (List<?>) a;
            List<?> y = (List<?>) b;
            for (int i = 0; i < x.size() && i < y.size(); i++) {
                int c = compareValues(x.get(i), y.get(i));
                if (c != 0) {
                    return c;
                }
            }
            return Integer.compare(x.size(), y.size());
        }
        // Maps always compare as equal here, unlike Firestore, which orders them by their keys and
        // values.
        return 0;
    }

    private static int rank(Object value) {
        if (value == null) return 0;
        if (value instanceof Boolean) return 1;
        if (value instanceof Number) return 2;
        if (value instanceof String) return 3;
        if (value instanceof List) return 4;
        return 5;
    }
}
