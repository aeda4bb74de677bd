// Stands in for Realm's OrderedRealmCollection: a RealmList or RealmResults.
package io.realm;

import java.util.List;

public interface OrderedRealmCollection<E> extends List<E> {
}
