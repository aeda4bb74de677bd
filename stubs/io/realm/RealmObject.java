// Stands in for Realm's RealmObject: an instance is managed once the in-memory store holds it.
package io.realm;

import java.util.Collections;

public abstract class RealmObject implements RealmModel {
    transient RealmStore store;
    transient boolean deleted;

    public boolean isManaged() {
        return store != null;
    }

    public boolean isValid() {
        return !deleted;
    }

    public void deleteFromRealm() {
        if (store == null) {
            throw new IllegalStateException("Object malformed: missing object in Realm. Make sure to instantiate RealmObjects with Realm.createObject()");
        }
        store.delete(Collections.singletonList(this));
    }

    public <E extends RealmModel> void addChangeListener(RealmObjectChangeListener<E> listener) {
        // Realm refuses a listener on an unmanaged object; here any instance is watched.
        RealmStore.watch(this, listener, true);
    }

    public <E extends RealmModel> void removeChangeListener(RealmObjectChangeListener<E> listener) {
        RealmStore.unwatch(this, listener);
    }

    public void removeAllChangeListeners() {
        RealmStore.unwatch(this, null);
    }
}
