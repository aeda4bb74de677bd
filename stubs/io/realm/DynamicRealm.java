// Stands in for Realm's DynamicRealm: the schema view a migration works on.
package io.realm;

public class DynamicRealm extends BaseRealm {
    DynamicRealm(RealmStore store) {
        super(store);
    }

    public RealmSchema getSchema() {
        return new RealmSchema(store.schemaInfo);
    }
}
