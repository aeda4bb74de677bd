// Stands in for Realm's BaseRealm: one open handle on a store, with its write transactions.
package io.realm;

import io.realm.internal.ColumnInfo;
import io.realm.internal.Row;

import java.util.List;

public abstract class BaseRealm {
    /** What a mediator hands the proxy it is building. */
    static final ThreadLocal<RealmObjectContext> objectContext = ThreadLocal.withInitial(RealmObjectContext::new);

    final RealmStore store;
    private boolean closed;

    BaseRealm(RealmStore store) {
        this.store = store;
    }

    /**
     * Neither a closed handle nor a call from the wrong thread is checked here, though Realm
     * rejects both with IllegalStateException.
     */
    public void beginTransaction() {
        if (store.config.readOnly) {
            throw new IllegalStateException("Write transactions cannot be used when a Realm is marked as read-only.");
        }
        if (store.writeLock.isHeldByCurrentThread()) {
            throw new IllegalStateException("The Realm is already in a write transaction in " + store.config.getPath());
        }
        store.writeLock.lock();
        RealmStore.changes.incrementAndGet();
    }

    public void commitTransaction() {
        store.checkWrite();
        RealmStore.committedHere.set(RealmStore.changes.incrementAndGet());
        store.writeLock.unlock();
        RealmStore.notifyWatches();
    }

    /** Reports to this thread's listeners what other threads committed. */
    public void refresh() {
        RealmStore.notifyWatches();
    }

    public void deleteAll() {
        store.deleteAll();
    }

    /**
     * Realm throws when a handle is closed from another thread than opened it, and this does not.
     */
    public void close() {
        if (!closed) {
            closed = true;
            RealmStore.release(store);
        }
    }

    public boolean isClosed() {
        return closed;
    }

    static final class RealmObjectContext {
        BaseRealm realm;

        void set(BaseRealm realm, Row row, ColumnInfo columnInfo, boolean acceptDefaultValue, List<String> excludeFields) {
            this.realm = realm;
        }

        void clear() {
            realm = null;
        }
    }
}
