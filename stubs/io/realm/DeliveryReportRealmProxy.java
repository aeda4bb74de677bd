// Stands in for Realm's generated proxy of DeliveryReport: a managed DeliveryReport, every call handed on to the generic in-memory store.
package io.realm;

import android.util.JsonReader;

import com.talsatec.database.models.DeliveryReport;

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
 * With no realmGet$ or realmSet$ accessor overridden, a managed DeliveryReport holds its values in
 * its inherited Java fields, where Realm's generated proxy reads and writes every field through
 * the native row.
 */
class DeliveryReportRealmProxy extends DeliveryReport implements RealmObjectProxy {
    static OsObjectSchemaInfo getExpectedObjectSchemaInfo() {
        return RealmStore.schemaInfo(DeliveryReport.class);
    }

    static ColumnInfo createColumnInfo(OsSchemaInfo schemaInfo) {
        return new ColumnInfo(schemaInfo.get("DeliveryReport"));
    }

    static List<String> getFieldNames() {
        return RealmStore.fieldNames(DeliveryReport.class);
    }

    static String getTableName() {
        return "class_DeliveryReport";
    }

    static DeliveryReport copyOrUpdate(Realm realm, DeliveryReport object, boolean update, Map<RealmModel, RealmObjectProxy> cache) {
        return realm.store.copy(realm, object, update, cache);
    }

    static void insert(Realm realm, DeliveryReport object, Map<RealmModel, Long> cache) {
        realm.store.copy(realm, object, false, cache);
    }

    static void insert(Realm realm, Iterator<? extends RealmModel> objects, Map<RealmModel, Long> cache) {
        realm.store.copyAll(realm, objects, false, cache);
    }

    static void insertOrUpdate(Realm realm, DeliveryReport object, Map<RealmModel, Long> cache) {
        realm.store.copy(realm, object, true, cache);
    }

    static void insertOrUpdate(Realm realm, Iterator<? extends RealmModel> objects, Map<RealmModel, Long> cache) {
        realm.store.copyAll(realm, objects, true, cache);
    }

    static DeliveryReport createOrUpdateUsingJsonObject(Realm realm, JSONObject json, boolean update) throws JSONException {
        return realm.store.fromJson(realm, DeliveryReport.class, json, update);
    }

    static DeliveryReport createUsingJsonStream(Realm realm, JsonReader reader) throws IOException {
        return realm.store.fromJson(realm, DeliveryReport.class, reader);
    }

    static DeliveryReport createDetachedCopy(DeliveryReport object, int currentDepth, int maxDepth, Map<RealmModel, CacheData<RealmModel>> cache) {
        return RealmStore.detach(object, currentDepth, maxDepth, cache);
    }

    @Override
    public void realm$injectObjectContext() {
        RealmStore.inject(this);
    }
}
