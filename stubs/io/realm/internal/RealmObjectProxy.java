// Stands in for Realm's internal RealmObjectProxy: a managed subclass of a model class.
package io.realm.internal;

import io.realm.RealmModel;

public interface RealmObjectProxy {
    void realm$injectObjectContext();

    class CacheData<E extends RealmModel> {
        public final int minDepth;
        public final E object;

        public CacheData(int minDepth, E object) {
            this.minDepth = minDepth;
            this.object = object;
        }
    }
}
