// Stands in for Realm's OrderedCollectionChangeSet: handed to collection listeners with each change.
package io.realm;

public final class OrderedCollectionChangeSet {
    OrderedCollectionChangeSet() {
    }
}
