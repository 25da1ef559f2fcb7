// Stands in for com.google.firebase.firestore.Query (Cloud Firestore): a query over one collection of
// the in-process store. Each call returns a new query with one more condition; filters, order, cursor
// and limit apply in that order, as the server does.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class Query {

    public enum Direction {
        ASCENDING,
        DESCENDING
    }

    private static final class Filter {
        final String field;
        final boolean arrayContains;
        final Object value;

        Filter(String field, boolean arrayContains, Object value) {
            this.field = field;
            this.arrayContains = arrayContains;
            this.value = value;
        }
    }

    private static final class Order {
        final String field;
        final boolean descending;

        Order(String field, boolean descending) {
            this.field = field;
            this.descending = descending;
        }
    }

    final FirebaseFirestore firestore;
    final String path;
    private final List<Filter> filters;
    private final List<Order> orders;
    private final List<Object> startAt;
    private final long limit;

    Query(FirebaseFirestore firestore, String path) {
        this(firestore, path, Collections.<Filter>emptyList(), Collections.<Order>emptyList(), null, -1);
    }

    private Query(FirebaseFirestore firestore, String path, List<Filter> filters, List<Order> orders,
                  List<Object> startAt, long limit) {
        this.firestore = firestore;
        this.path = path;
        this.filters = filters;
        this.orders = orders;
        this.startAt = startAt;
        this.limit = limit;
    }

    /**
     * A dotted field name is looked up as one top-level key, unlike Firestore, which follows it
     * into nested maps.
     */
    public Query whereEqualTo(String field, Object value) {
        return filter(new Filter(field, false, firestore.store.toValue(value)));
    }

    public Query whereArrayContains(String field, Object value) {
        return filter(new Filter(field, true, firestore.store.toValue(value)));
    }

    public Query orderBy(String field, Direction direction) {
        List<Order> more = new ArrayList<>(orders);
        more.add(new Order(field, direction == Direction.DESCENDING));
        return new Query(firestore, path, filters, more, startAt, limit);
    }

    /**
     * Any value is taken: 0 gives no documents and a negative value means no limit, unlike
     * Firestore, which throws for a limit that is not positive.
     */
    public Query limit(long limit) {
        return new Query(firestore, path, filters, orders, startAt, limit);
    }

    /** Starts the results at the first document whose order-by fields hold these values. */
    public Query startAt(Object... fieldValues) {
        // Values beyond the number of order-by fields are ignored when the cursor is compared,
        // unlike Firestore, which throws for them.
        List<Object> cursor = new ArrayList<>();
        for (Object value : fieldValues) {
            cursor.add(firestore.store.toValue(value));
        }
        return new Query(firestore, path, filters, orders, cursor, limit);
    }

    public Task<QuerySnapshot> get() {
        return Tasks.forResult(firestore.store.run(this));
    }

    public Task<QuerySnapshot> get(Source source) {
        return get();
    }

    /** Called with the current result, then again each time a write changes that result. */
    public void addSnapshotListener(EventListener<QuerySnapshot> listener) {
        // Returns nothing, so a query listener can never be removed, unlike Firestore, where this
        // returns a ListenerRegistration.
        firestore.store.watch(this, listener);
    }

    private Query filter(Filter filter) {
        List<Filter> more = new ArrayList<>(filters);
        more.add(filter);
        return new Query(firestore, path, more, orders, startAt, limit);
    }

    /** The documents of this query's collection that it returns, in order; the store holds its lock. */
    List<DocumentSnapshot> select(List<DocumentSnapshot> collection) {
        List<DocumentSnapshot> result = new ArrayList<>();
        for (DocumentSnapshot document : collection) {
            if (matches(document.data)) {
                result.add(document);
            }
        }
        Collections.sort(result, this::compare);
        if (startAt != null) {
            List<DocumentSnapshot> after = new ArrayList<>();
            for (DocumentSnapshot document : result) {
                if (compareToCursor(document.data) >= 0) {
                    after.add(document);
                }
            }
            result = after;
        }
        if (limit >= 0 && result.size() > limit) {
            result = new ArrayList<>(result.subList(0, (int) limit));
        }
        return result;
    }

    private boolean matches(Map<String, Object> data) {
        for (Filter filter : filters) {
            if (!data.containsKey(filter.field)) {
                return false;
            }
            Object value = data.get(filter.field);
            if (filter.arrayContains) {
                if (!(value instanceof List) || !DocumentStore.contains((List<?>) value, filter.value)) {
                    return false;
                }
            } else if (!DocumentStore.valuesEqual(value, filter.value)) {
                return false;
            }
        }
        // A query ordered by a field leaves out the documents that lack it.
        for (Order order : orders) {
            if (!data.containsKey(order.field)) {
                return false;
            }
        }
        return true;
    }

    private int compare(DocumentSnapshot a, DocumentSnapshot b) {
        for (Order order : orders) {
            int c = DocumentStore.compareValues(a.data.get(order.field), b.data.get(order.field));
            if (c != 0) {
                return order.descending ? -c : c;
            }
        }
        // Ties go by document id, in the direction of the last order-by.
        int c = a.getId().compareTo(b.getId());
        return !orders.isEmpty() && orders.get(orders.size() - 1).descending ? -c : c;
    }

    private int compareToCursor(Map<String, Object> data) {
        for (int i = 0; i < orders.size() && i < startAt.size(); i++) {
            Order order = orders.get(i);
            int c = DocumentStore.compareValues(data.get(order.field), startAt.get(i));
            if (c != 0) {
                return order.descending ? -c : c;
            }
        }
        return 0;
    }
}
