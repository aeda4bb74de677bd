// Stands in for Realm's internal OsObjectSchemaInfo: one model class's name and fields.
package io.realm.internal;

import java.util.List;

public class OsObjectSchemaInfo {
    public final String className;
    public final List<String> fieldNames;

    public OsObjectSchemaInfo(String className, List<String> fieldNames) {
        this.className = className;
        this.fieldNames = fieldNames;
    }
}
