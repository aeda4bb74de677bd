// Stands in for Realm's RealmObjectChangeListener: told which fields of an object a commit changed.
package io.realm;

public interface RealmObjectChangeListener<T extends RealmModel> {
    void onChange(T t, ObjectChangeSet changeSet);
}
