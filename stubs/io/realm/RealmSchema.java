// Stands in for Realm's RealmSchema: the classes of a store, by name.
package io.realm;

import io.realm.internal.OsObjectSchemaInfo;
import io.realm.internal.OsSchemaInfo;

import java.util.HashMap;
import java.util.Map;

public class RealmSchema {
    private final Map<String, RealmObjectSchema> classes = new HashMap<>();

    RealmSchema(OsSchemaInfo schemaInfo) {
        for (OsObjectSchemaInfo info : schemaInfo.getAll()) {
            // A copy: remove() and field edits never reach the store, unlike Realm's schema.
            classes.put(info.className, new RealmObjectSchema(info.fieldNames));
        }
    }

    public RealmObjectSchema get(String className) {
        return classes.get(className);
    }

    public boolean contains(String className) {
        return classes.containsKey(className);
    }

    public void remove(String className) {
        classes.remove(className);
    }
}
