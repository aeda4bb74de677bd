// Stands in for Realm's FieldAttribute: how a migration adds a field.
package io.realm;

public enum FieldAttribute {
    REQUIRED
}
