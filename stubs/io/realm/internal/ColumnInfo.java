// Stands in for Realm's internal ColumnInfo: the columns of one class, handed to each new managed object.
package io.realm.internal;

public class ColumnInfo {
    public final OsObjectSchemaInfo schemaInfo;

    public ColumnInfo(OsObjectSchemaInfo schemaInfo) {
        this.schemaInfo = schemaInfo;
    }
}
