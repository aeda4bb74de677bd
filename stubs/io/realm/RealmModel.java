// Stands in for Realm's RealmModel: the marker of a class the store can hold.
package io.realm;

public interface RealmModel {
}
