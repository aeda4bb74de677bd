// Stands in for Realm's Realm: the entry point to the in-memory store of a configuration.
package io.realm;

import android.content.Context;

import io.realm.internal.RealmObjectProxy;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Realm extends BaseRealm {
    static Context context;
    private static RealmConfiguration defaultConfiguration;

    Realm(RealmStore store) {
        super(store);
    }

    /**
     * Only the context is kept; Realm's init also sets a default configuration, so here
     * getDefaultInstance throws until setDefaultConfiguration is called.
     */
    public static void init(Context context) {
        Realm.context = context.getApplicationContext();
    }

    public static Realm getDefaultInstance() {
        RealmConfiguration configuration = defaultConfiguration;
        if (configuration == null) {
            throw new IllegalStateException("Call `Realm.init(Context)` before calling this method.");
        }
        return getInstance(configuration);
    }

    public static Realm getInstance(RealmConfiguration configuration) {
        return new Realm(RealmStore.open(configuration));
    }

    public static void setDefaultConfiguration(RealmConfiguration configuration) {
        defaultConfiguration = configuration;
    }

    public static RealmConfiguration getDefaultConfiguration() {
        return defaultConfiguration;
    }

    public static void removeDefaultConfiguration() {
        defaultConfiguration = null;
    }

    public static boolean deleteRealm(RealmConfiguration configuration) {
        return RealmStore.delete(configuration);
    }

    public <E extends RealmModel> RealmQuery<E> where(Class<E> clazz) {
        return new RealmQuery<>(store.table(clazz));
    }

    /** Runs the transaction and commits it; on an exception the write lock is released and changes made so far stay. */
    public void executeTransaction(Transaction transaction) {
        beginTransaction();
        try {
            transaction.execute(this);
        } catch (RuntimeException | Error e) {
            // Realm cancels the transaction at this point, rolling back its changes.
            store.writeLock.unlock();
            throw e;
        }
        commitTransaction();
    }

    public <E extends RealmModel> E createObject(Class<E> clazz) {
        return store.create(clazz);
    }

    public void delete(Class<? extends RealmModel> clazz) {
        store.delete(new ArrayList<>(store.table(clazz)));
    }

    public <E extends RealmModel> E copyToRealmOrUpdate(E object) {
        return store.config.mediator.copyOrUpdate(this, object, true, new HashMap<RealmModel, RealmObjectProxy>());
    }

    public void insertOrUpdate(RealmModel object) {
        store.config.mediator.insertOrUpdate(this, object, new HashMap<RealmModel, Long>());
    }

    /**
     * Realm rejects a negative maxDepth and unmanaged or deleted objects; this loop checks neither
     * itself.
     */
    public <E extends RealmModel> List<E> copyFromRealm(Iterable<E> realmObjects, int maxDepth) {
        List<E> copies = new ArrayList<>();
        Map<RealmModel, RealmObjectProxy.CacheData<RealmModel>> cache = new HashMap<>();
        for (E object : realmObjects) {
            copies.add(store.config.mediator.createDetachedCopy(object, maxDepth, cache));
        }
        return copies;
    }

    public interface Transaction {
        void execute(Realm realm);
    }
}
