// Stands in for the mediator Realm generates for a module that has none here: the module's classes are kept as plain instances.
package io.realm;

import android.util.JsonReader;

import io.realm.internal.ColumnInfo;
import io.realm.internal.OsObjectSchemaInfo;
import io.realm.internal.OsSchemaInfo;
import io.realm.internal.RealmObjectProxy;
import io.realm.internal.RealmProxyMediator;
import io.realm.internal.Row;

import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

final class DefaultMediator extends RealmProxyMediator {
    private final Set<Class<? extends RealmModel>> classes = new LinkedHashSet<>();

    @SuppressWarnings("unchecked")
    DefaultMediator(Class<?>[] modelClasses) {
        for (Class<?> cls : modelClasses) {
            classes.add((Class<? extends RealmModel>) cls);
        }
    }

    @Override
    public Map<Class<? extends RealmModel>, OsObjectSchemaInfo> getExpectedObjectSchemaInfoMap() {
        Map<Class<? extends RealmModel>, OsObjectSchemaInfo> infoMap = new HashMap<>();
        for (Class<? extends RealmModel> cls : classes) {
            infoMap.put(cls, RealmStore.schemaInfo(cls));
        }
        return infoMap;
    }

    @Override
    public ColumnInfo createColumnInfo(Class<? extends RealmModel> clazz, OsSchemaInfo schemaInfo) {
        return new ColumnInfo(schemaInfo.get(clazz.getSimpleName()));
    }

    @Override
    public List<String> getFieldNames(Class<? extends RealmModel> clazz) {
        return RealmStore.fieldNames(clazz);
    }

    @Override
    public String getTableName(Class<? extends RealmModel> clazz) {
        return "class_" + clazz.getSimpleName();
    }

    @Override
    public <E extends RealmModel> E newInstance(Class<E> clazz, Object baseRealm, Row row, ColumnInfo columnInfo, boolean acceptDefaultValue, List<String> excludeFields) {
        // Returns a plain instance of clazz and ignores the realm, row and column info, whereas
        // Realm's generated mediator sets the object context and builds the class's own proxy.
        return RealmStore.newPlain(clazz);
    }

    @Override
    public Set<Class<? extends RealmModel>> getModelClasses() {
        return classes;
    }

    @Override
    public <E extends RealmModel> E copyOrUpdate(Realm realm, E object, boolean update, Map<RealmModel, RealmObjectProxy> cache) {
        // Objects of any class are copied here, where Realm's generated mediator throws for a
        // class outside its module.
        return realm.store.copy(realm, object, update, cache);
    }

    @Override
    public void insert(Realm realm, RealmModel object, Map<RealmModel, Long> cache) {
        realm.store.copy(realm, object, false, cache);
    }

    @Override
    public void insert(Realm realm, Collection<? extends RealmModel> objects) {
        realm.store.copyAll(realm, objects.iterator(), false, new HashMap<RealmModel, Long>());
    }

    @Override
    public void insertOrUpdate(Realm realm, RealmModel object, Map<RealmModel, Long> cache) {
        realm.store.copy(realm, object, true, cache);
    }

    @Override
    public void insertOrUpdate(Realm realm, Collection<? extends RealmModel> objects) {
        realm.store.copyAll(realm, objects.iterator(), true, new HashMap<RealmModel, Long>());
    }

    @Override
    public <E extends RealmModel> E createOrUpdateUsingJsonObject(Class<E> clazz, Realm realm, JSONObject json, boolean update) throws JSONException {
        return realm.store.fromJson(realm, clazz, json, update);
    }

    @Override
    public <E extends RealmModel> E createUsingJsonStream(Class<E> clazz, Realm realm, JsonReader reader) throws IOException {
        return realm.store.fromJson(realm, clazz, reader);
    }

    @Override
    public <E extends RealmModel> E createDetachedCopy(E realmObject, int maxDepth, Map<RealmModel, RealmObjectProxy.CacheData<RealmModel>> cache) {
        return RealmStore.detach(realmObject, 0, maxDepth, cache);
    }
}
