// Stands in for Realm's generated proxy of Message: a managed Message, every call handed on to the generic in-memory store.
package io.realm;

import android.util.JsonReader;

import com.talsatec.database.models.Message;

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
 * Message's accessors are inherited unchanged, unlike Realm's proxy, whose overrides read and
 * write the stored row.
 */
class MessageRealmProxy extends Message implements RealmObjectProxy {
    static OsObjectSchemaInfo getExpectedObjectSchemaInfo() {
        return RealmStore.schemaInfo(Message.class);
    }

    static ColumnInfo createColumnInfo(OsSchemaInfo schemaInfo) {
        return new ColumnInfo(schemaInfo.get("Message"));
    }

    static List<String> getFieldNames() {
        return RealmStore.fieldNames(Message.class);
    }

    static String getTableName() {
        return "class_Message";
    }

    static Message copyOrUpdate(Realm realm, Message object, boolean update, Map<RealmModel, RealmObjectProxy> cache) {
        return realm.store.copy(realm, object, update, cache);
    }

    /**
     * Realm's insert fills the cache with row indexes; here the managed Message itself is put in,
     * whatever the Long value type says.
     */
    static void insert(Realm realm, Message object, Map<RealmModel, Long> cache) {
        realm.store.copy(realm, object, false, cache);
    }

    static void insert(Realm realm, Iterator<? extends RealmModel> objects, Map<RealmModel, Long> cache) {
        realm.store.copyAll(realm, objects, false, cache);
    }

    static void insertOrUpdate(Realm realm, Message object, Map<RealmModel, Long> cache) {
        realm.store.copy(realm, object, true, cache);
    }

    static void insertOrUpdate(Realm realm, Iterator<? extends RealmModel> objects, Map<RealmModel, Long> cache) {
        realm.store.copyAll(realm, objects, true, cache);
    }

    static Message createOrUpdateUsingJsonObject(Realm realm, JSONObject json, boolean update) throws JSONException {
        return realm.store.fromJson(realm, Message.class, json, update);
    }

    static Message createUsingJsonStream(Realm realm, JsonReader reader) throws IOException {
        return realm.store.fromJson(realm, Message.class, reader);
    }

    static Message createDetachedCopy(Message object, int currentDepth, int maxDepth, Map<RealmModel, CacheData<RealmModel>> cache) {
        return RealmStore.detach(object, currentDepth, maxDepth, cache);
    }

    @Override
    public void realm$injectObjectContext() {
        RealmStore.inject(this);
    }
}
