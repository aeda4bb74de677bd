// Stands in for Realm's RealmResults: a live query result, re-read after each commit.
package io.realm;

import java.util.AbstractList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public class RealmResults<E extends RealmModel> extends AbstractList<E> implements OrderedRealmCollection<E> {
    private final RealmQuery<E> query;
    private final Comparator<Object> order;
    private final String distinctField;
    private List<E> rows;
    private long version = -1;

    RealmResults(RealmQuery<E> query, Comparator<Object> order, String distinctField) {
        this.query = query;
        this.order = order;
        this.distinctField = distinctField;
    }

    private synchronized List<E> rows() {
        long now = RealmStore.changes.get();
        if (now != version) {
            rows = Collections.unmodifiableList(query.run(order, distinctField));
            version = now;
        }
        return rows;
    }

    @Override
    public E get(int location) {
        return rows().get(location);
    }

    @Override
    public int size() {
        return rows().size();
    }

    @Override
    public Iterator<E> iterator() {
        return rows().iterator();
    }

    /** The last row, or null when there is none. */
    public E last() {
        List<E> rows = rows();
        // Realm throws IndexOutOfBoundsException on an empty result instead of returning null.
        return rows.isEmpty() ? null : rows.get(rows.size() - 1);
    }

    public RealmQuery<E> where() {
        return new RealmQuery<>(this);
    }

    public RealmResults<E> sort(String fieldName, Sort sortOrder) {
        return where().findAllSorted(fieldName, sortOrder);
    }

    public boolean deleteAllFromRealm() {
        List<E> rows = rows();
        if (!rows.isEmpty()) {
            ((RealmObject) rows.get(0)).store.delete(rows);
        }
        return !rows.isEmpty();
    }

    public boolean deleteLastFromRealm() {
        List<E> rows = rows();
        if (!rows.isEmpty()) {
            ((RealmObject) rows.get(rows.size() - 1)).deleteFromRealm();
        }
        return !rows.isEmpty();
    }

    public void addChangeListener(RealmChangeListener<RealmResults<E>> listener) {
        // Realm throws IllegalStateException on a thread without a Looper; here the listener is
        // kept and called at once from notifyWatches.
        RealmStore.watch(this, listener, true);
    }

    public void addChangeListener(OrderedRealmCollectionChangeListener<RealmResults<E>> listener) {
        RealmStore.watch(this, listener, true);
    }

    public void removeChangeListener(RealmChangeListener<RealmResults<E>> listener) {
        RealmStore.unwatch(this, listener);
    }

    public void removeChangeListener(OrderedRealmCollectionChangeListener<RealmResults<E>> listener) {
        RealmStore.unwatch(this, listener);
    }

    public void removeAllChangeListeners() {
        RealmStore.unwatch(this, null);
    }
}
