// Stands in for Realm's RealmList: a model's list field; in a managed object, what is added joins the store.
package io.realm;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class RealmList<E extends RealmModel> extends AbstractList<E> implements OrderedRealmCollection<E> {
    final List<E> items = new ArrayList<>();
    final RealmStore store;

    public RealmList() {
        this(null);
    }

    RealmList(RealmStore store) {
        this.store = store;
    }

    @Override
    public E get(int index) {
        return items.get(index);
    }

    @Override
    public int size() {
        return items.size();
    }

    @Override
    public void add(int index, E element) {
        // Realm's managed list refuses null with IllegalArgumentException; here null is added as
        // it is.
        items.add(index, manage(element));
        RealmStore.changes.incrementAndGet();
    }

    @Override
    public E set(int index, E element) {
        E old = items.set(index, manage(element));
        RealmStore.changes.incrementAndGet();
        return old;
    }

    @Override
    public E remove(int index) {
        if (store != null) {
            store.checkWrite();
        }
        E old = items.remove(index);
        RealmStore.changes.incrementAndGet();
        return old;
    }

    private E manage(E element) {
        if (store == null) {
            return element;
        }
        store.checkWrite();
        return store.config.mediator.copyOrUpdate(store.realm, element, true, new HashMap<>());
    }

    /**
     * Realm allows where() only on a managed list; here an unmanaged one is queried too.
     */
    public RealmQuery<E> where() {
        return new RealmQuery<>(this);
    }

    public RealmResults<E> sort(String fieldName, Sort sortOrder) {
        return where().findAllSorted(fieldName, sortOrder);
    }

    public void deleteAllFromRealm() {
        if (store == null) {
            throw new IllegalStateException("This method is only available in managed mode.");
        }
        store.delete(new ArrayList<>(items));
    }
}
