// Stands in for Realm's generated proxy of AppBadge: a managed AppBadge, every call handed on to the generic in-memory store.
package io.realm;

import android.util.JsonReader;

import com.talsatec.database.models.AppBadge;

import io.realm.internal.ColumnInfo;
import io.realm.internal.OsObjectSchemaInfo;
import io.realm.internal.OsSchemaInfo;
import io.realm.internal.RealmObjectProxy;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * No realmGet$ or realmSet$ accessor is overridden, so a managed AppBadge keeps its values in its
 * own Java fields, whereas Realm's generated proxy reads and writes each field through the native
 * row.
 */
class AppBadgeRealmProxy extends AppBadge implements RealmObjectProxy {
    static OsObjectSchemaInfo getExpectedObjectSchemaInfo() {
        return RealmStore.schemaInfo(AppBadge.class);
    }

    static ColumnInfo createColumnInfo(OsSchemaInfo schemaInfo) {
        return new ColumnInfo(schemaInfo.get("AppBadge"));
    }

    static List<String> getFieldNames() {
        return RealmStore.fieldNames(AppBadge.class);
    }

    static String getTableName() {
        return "class_AppBadge";
    }

    static AppBadge copyOrUpdate(Realm realm, AppBadge object, boolean update, Map<RealmModel, RealmObjectProxy> cache) {
        return realm.store.copy(realm, object, update, cache);
    }

    static void insert(Realm realm, AppBadge object, Map<RealmModel, Long> cache) {
        realm.store.copy(realm, object, false, cache);
    }

    static void insert(Realm realm, Iterator<? extends RealmModel> objects, Map<RealmModel, Long> cache) {
        realm.store.copyAll(realm, objects, false, cache);
    }

    static void insertOrUpdate(Realm realm, AppBadge object, Map<RealmModel, Long> cache) {
        realm.store.copy(realm, object, true, cache);
    }

    static void insertOrUpdate(Realm realm, Iterator<? extends RealmModel> objects, Map<RealmModel, Long> cache) {
        realm.store.copyAll(realm, objects, true, cache);
    }

    static AppBadge createOrUpdateUsingJsonObject(Realm realm, JSONObject json, boolean update) throws JSONException {
        return realm.store.fromJson(realm, AppBadge.class, json, update);
    }

    static AppBadge createUsingJsonStream(Realm realm, JsonReader reader) throws IOException {
        return realm.store.fromJson(realm, AppBadge.class, reader);
    }

    static AppBadge createDetachedCopy(AppBadge object, int currentDepth, int maxDepth, Map<RealmModel, CacheData<RealmModel>> cache) {
        return RealmStore.detach(object, currentDepth, maxDepth, cache);
    }

    @Override
    public void realm$injectObjectContext() {
        RealmStore.inject(this);
    }
}
