// Stands in for Realm's internal Row: the stored row a generated proxy reads (the in-memory store keeps the object itself).
package io.realm.internal;

public interface Row {
}
