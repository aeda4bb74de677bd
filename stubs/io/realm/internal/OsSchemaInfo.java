// Stands in for Realm's internal OsSchemaInfo: the schema of every class in a configuration.
package io.realm.internal;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

public class OsSchemaInfo {
    private final Map<String, OsObjectSchemaInfo> classes = new LinkedHashMap<>();

    public OsSchemaInfo(Collection<OsObjectSchemaInfo> infos) {
        for (OsObjectSchemaInfo info : infos) {
            classes.put(info.className, info);
        }
    }

    public OsObjectSchemaInfo get(String className) {
        return classes.get(className);
    }

    public Collection<OsObjectSchemaInfo> getAll() {
        return classes.values();
    }
}
