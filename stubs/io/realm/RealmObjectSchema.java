// Stands in for Realm's RealmObjectSchema: the fields of one class.
package io.realm;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

public class RealmObjectSchema {
    private final Set<String> fields;

    RealmObjectSchema(Collection<String> fields) {
        this.fields = new HashSet<>(fields);
    }

    public boolean hasField(String fieldName) {
        return fields.contains(fieldName);
    }

    public RealmObjectSchema addField(String fieldName, Class<?> fieldType, FieldAttribute... attributes) {
        // Type and attributes are ignored; Realm throws when the field already exists.
        fields.add(fieldName);
        return this;
    }

    public RealmObjectSchema removeField(String fieldName) {
        fields.remove(fieldName);
        return this;
    }
}
