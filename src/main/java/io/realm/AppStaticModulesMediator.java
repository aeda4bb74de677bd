/*
 * Routes every persistence operation for seven model classes to the matching generated proxy
 * class. Each method first works out the model class, either from a Class argument or from the
 * runtime class of the object passed in. It then walks the same if/else chain, which calls the
 * static method of the same name on that model's proxy and ends in the inherited missing-proxy
 * exception. MODEL_CLASSES, the schema map and every chain list the same seven classes in the same
 * order, so a new model needs a branch in each of them. newInstance is the one method that touches
 * shared state: it fills BaseRealm's object context before building a proxy and clears it
 * afterwards.
 */
package io.realm;

import android.util.JsonReader;

import com.talsatec.database.models.AppBadge;
import com.talsatec.database.models.Contact;
import com.talsatec.database.models.DeliveryReport;
import com.talsatec.database.models.Like;
import com.talsatec.database.models.Message;
import com.talsatec.database.models.RecentChat;
import com.talsatec.database.models.Sticker;

import io.realm.annotations.RealmModule;
import io.realm.internal.ColumnInfo;
import io.realm.internal.OsObjectSchemaInfo;
import io.realm.internal.OsSchemaInfo;
import io.realm.internal.RealmObjectProxy;
import io.realm.internal.RealmProxyMediator;
import io.realm.internal.Row;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

@RealmModule
class AppStaticModulesMediator extends RealmProxyMediator {

    /**
     * Fixed set of the seven model classes this mediator serves, built once when the class is
     * loaded.
     */
    private static final Set<Class<? extends RealmModel>> MODEL_CLASSES;
    static {
        Set<Class<? extends RealmModel>> modelClasses = new HashSet<Class<? extends RealmModel>>();
        modelClasses.add(AppBadge.class);
        modelClasses.add(DeliveryReport.class);
        modelClasses.add(RecentChat.class);
        modelClasses.add(Sticker.class);
        modelClasses.add(Contact.class);
        modelClasses.add(Message.class);
        modelClasses.add(Like.class);
        // The unmodifiable wrapper lets getModelClasses hand out this one instance without callers
        // being able to add or remove classes.
        MODEL_CLASSES = Collections.unmodifiableSet(modelClasses);
    }

    @Override
    public Map<Class<? extends RealmModel>, OsObjectSchemaInfo>  getExpectedObjectSchemaInfoMap() {
        // A new map is built on every call, keyed by model class and holding each proxy's expected
        // schema. Its keys match MODEL_CLASSES one for one.
        Map<Class<? extends RealmModel>, OsObjectSchemaInfo> infoMap = new HashMap<Class<? extends RealmModel>, OsObjectSchemaInfo>();
        infoMap.put(AppBadge.class, AppBadgeRealmProxy.getExpectedObjectSchemaInfo());
        infoMap.put(DeliveryReport.class, DeliveryReportRealmProxy.getExpectedObjectSchemaInfo());
        infoMap.put(RecentChat.class, RecentChatRealmProxy.getExpectedObjectSchemaInfo());
        infoMap.put(Sticker.class, StickerRealmProxy.getExpectedObjectSchemaInfo());
        infoMap.put(Contact.class, ContactRealmProxy.getExpectedObjectSchemaInfo());
        infoMap.put(Message.class, MessageRealmProxy.getExpectedObjectSchemaInfo());
        infoMap.put(Like.class, LikeRealmProxy.getExpectedObjectSchemaInfo());
        return infoMap;
    }

    @Override
    public ColumnInfo createColumnInfo(Class<? extends RealmModel> clazz, OsSchemaInfo schemaInfo) {
        // The inherited check runs before any branch, so if it throws, the caller gets that
        // failure rather than the missing-proxy exception below.
        checkClass(clazz);

        // The test is an exact Class equals, not an assignability check. Passing
        // ContactRealmProxy.class instead of Contact.class therefore matches no branch and ends in
        // the exception.
        if (clazz.equals(AppBadge.class)) {
            return AppBadgeRealmProxy.createColumnInfo(schemaInfo);
        } else if (clazz.equals(DeliveryReport.class)) {
            return DeliveryReportRealmProxy.createColumnInfo(schemaInfo);
        } else if (clazz.equals(RecentChat.class)) {
            return RecentChatRealmProxy.createColumnInfo(schemaInfo);
        } else if (clazz.equals(Sticker.class)) {
            return StickerRealmProxy.createColumnInfo(schemaInfo);
        } else if (clazz.equals(Contact.class)) {
            return ContactRealmProxy.createColumnInfo(schemaInfo);
        } else if (clazz.equals(Message.class)) {
            return MessageRealmProxy.createColumnInfo(schemaInfo);
        } else if (clazz.equals(Like.class)) {
            return LikeRealmProxy.createColumnInfo(schemaInfo);
        } else {
            // Reached for any class other than the seven handled here.
            throw getMissingProxyClassException(clazz);
        }
    }

    /**
     * Returns the field names reported by the model's proxy. It uses the same check-then-dispatch
     * order as createColumnInfo, and an unknown class throws the same way.
     */
    @Override
    public List<String> getFieldNames(Class<? extends RealmModel> clazz) {
        checkClass(clazz);

        if (clazz.equals(AppBadge.class)) {
            return AppBadgeRealmProxy.getFieldNames();
        } else if (clazz.equals(DeliveryReport.class)) {
            return DeliveryReportRealmProxy.getFieldNames();
        } else if (clazz.equals(RecentChat.class)) {
            return RecentChatRealmProxy.getFieldNames();
        } else if (clazz.equals(Sticker.class)) {
            return StickerRealmProxy.getFieldNames();
        } else if (clazz.equals(Contact.class)) {
            return ContactRealmProxy.getFieldNames();
        } else if (clazz.equals(Message.class)) {
            return MessageRealmProxy.getFieldNames();
        } else if (clazz.equals(Like.class)) {
            return LikeRealmProxy.getFieldNames();
        } else {
            throw getMissingProxyClassException(clazz);
        }
    }

    /**
     * Returns the table name supplied by the model's proxy, with the same exact-class dispatch as
     * the methods above.
     */
    @Override
    public String getTableName(Class<? extends RealmModel> clazz) {
        checkClass(clazz);

        if (clazz.equals(AppBadge.class)) {
            return AppBadgeRealmProxy.getTableName();
        } else if (clazz.equals(DeliveryReport.class)) {
            return DeliveryReportRealmProxy.getTableName();
        } else if (clazz.equals(RecentChat.class)) {
            return RecentChatRealmProxy.getTableName();
        } else if (clazz.equals(Sticker.class)) {
            return StickerRealmProxy.getTableName();
        } else if (clazz.equals(Contact.class)) {
            return ContactRealmProxy.getTableName();
        } else if (clazz.equals(Message.class)) {
            return MessageRealmProxy.getTableName();
        } else if (clazz.equals(Like.class)) {
            return LikeRealmProxy.getTableName();
        } else {
            throw getMissingProxyClassException(clazz);
        }
    }

    /**
     * Builds an object bound to a stored row. The proxy constructors below take no arguments, so
     * the realm, row, column info, default-value flag and excluded fields are placed in the shared
     * object context around the constructor call instead of being passed to it.
     */
    @Override
    public <E extends RealmModel> E newInstance(Class<E> clazz, Object baseRealm, Row row, ColumnInfo columnInfo, boolean acceptDefaultValue, List<String> excludeFields) {
        final BaseRealm.RealmObjectContext objectContext = BaseRealm.objectContext.get();
        try {
            // The context is set inside the try and before checkClass. The finally block therefore
            // clears it on every path, including when the check fails or a constructor throws.
            objectContext.set((BaseRealm) baseRealm, row, columnInfo, acceptDefaultValue, excludeFields);
            // Check is done after the context is set. A rejected class still goes through the
            // finally clear, so no partial context is left behind.
            checkClass(clazz);

            if (clazz.equals(AppBadge.class)) {
                return clazz.cast(new AppBadgeRealmProxy());
            } else if (clazz.equals(DeliveryReport.class)) {
                return clazz.cast(new DeliveryReportRealmProxy());
            } else if (clazz.equals(RecentChat.class)) {
                return clazz.cast(new RecentChatRealmProxy());
            } else if (clazz.equals(Sticker.class)) {
                return clazz.cast(new StickerRealmProxy());
            } else if (clazz.equals(Contact.class)) {
                return clazz.cast(new ContactRealmProxy());
            } else if (clazz.equals(Message.class)) {
                return clazz.cast(new MessageRealmProxy());
            } else if (clazz.equals(Like.class)) {
                return clazz.cast(new LikeRealmProxy());
            } else {
                throw getMissingProxyClassException(clazz);
            }
        } finally {
            // Clearing stops this call's row and realm from staying in the context, where a later
            // newInstance call on the same context would see them.
            objectContext.clear();
        }
    }

    @Override
    public Set<Class<? extends RealmModel>> getModelClasses() {
        // Always the same unmodifiable set built in the static block.
        return MODEL_CLASSES;
    }

    /**
     * Hands update and cache unchanged to the proxy's copyOrUpdate and casts the result back to
     * the caller's type E. Unlike the Class-based methods, this one calls no checkClass, because
     * the class is read from obj itself.
     */
    @Override
    public <E extends RealmModel> E copyOrUpdate(Realm realm, E obj, boolean update, Map<RealmModel, RealmObjectProxy> cache) {
        // This cast is correct because obj is either
        // generated by RealmProxy or the original type extending directly from RealmObject
        @SuppressWarnings("unchecked") Class<E> clazz = (obj instanceof RealmObjectProxy)
            ? (Class<E>) obj.getClass().getSuperclass()
            : (Class<E>) obj.getClass();

        // Example: for a proxy-backed Contact, obj is a ContactRealmProxy, RealmObjectProxy
        // matches, and getSuperclass gives Contact, so this chain reaches
        // ContactRealmProxy.copyOrUpdate. A plain Contact is matched on its own class and reaches
        // the same branch.
        if (clazz.equals(AppBadge.class)) {
            return clazz.cast(AppBadgeRealmProxy.copyOrUpdate(realm, (AppBadge) obj, update, cache));
        } else if (clazz.equals(DeliveryReport.class)) {
            return clazz.cast(DeliveryReportRealmProxy.copyOrUpdate(realm, (DeliveryReport) obj, update, cache));
        } else if (clazz.equals(RecentChat.class)) {
            return clazz.cast(RecentChatRealmProxy.copyOrUpdate(realm, (RecentChat) obj, update, cache));
        } else if (clazz.equals(Sticker.class)) {
            return clazz.cast(StickerRealmProxy.copyOrUpdate(realm, (Sticker) obj, update, cache));
        } else if (clazz.equals(Contact.class)) {
            return clazz.cast(ContactRealmProxy.copyOrUpdate(realm, (Contact) obj, update, cache));
        } else if (clazz.equals(Message.class)) {
            return clazz.cast(MessageRealmProxy.copyOrUpdate(realm, (Message) obj, update, cache));
        } else if (clazz.equals(Like.class)) {
            return clazz.cast(LikeRealmProxy.copyOrUpdate(realm, (Like) obj, update, cache));
        } else {
            // An object whose resolved class is none of the seven, whether proxy or plain, ends
            // here.
            throw getMissingProxyClassException(clazz);
        }
    }

    /**
     * Inserts one object. The caller's cache maps model objects to Long values and is passed
     * through as is, so calls that reuse one map share whatever earlier inserts recorded in it.
     */
    @Override
    public void insert(Realm realm, RealmModel object, Map<RealmModel, Long> cache) {
        // This cast is correct because obj is either
        // generated by RealmProxy or the original type extending directly from RealmObject
        @SuppressWarnings("unchecked") Class<RealmModel> clazz = (object instanceof RealmObjectProxy)
            ? (Class<RealmModel>) object.getClass().getSuperclass()
            : (Class<RealmModel>) object.getClass();

        // The class is resolved the same way as in copyOrUpdate, so proxy and plain instances of
        // one model reach the same proxy insert.
        if (clazz.equals(AppBadge.class)) {
            AppBadgeRealmProxy.insert(realm, (AppBadge) object, cache);
        } else if (clazz.equals(DeliveryReport.class)) {
            DeliveryReportRealmProxy.insert(realm, (DeliveryReport) object, cache);
        } else if (clazz.equals(RecentChat.class)) {
            RecentChatRealmProxy.insert(realm, (RecentChat) object, cache);
        } else if (clazz.equals(Sticker.class)) {
            StickerRealmProxy.insert(realm, (Sticker) object, cache);
        } else if (clazz.equals(Contact.class)) {
            ContactRealmProxy.insert(realm, (Contact) object, cache);
        } else if (clazz.equals(Message.class)) {
            MessageRealmProxy.insert(realm, (Message) object, cache);
        } else if (clazz.equals(Like.class)) {
            LikeRealmProxy.insert(realm, (Like) object, cache);
        } else {
            throw getMissingProxyClassException(clazz);
        }
    }

    /**
     * Bulk insert. The whole collection is routed by the class of its first element and is handled
     * in two phases.
     */
    @Override
    public void insert(Realm realm, Collection<? extends RealmModel> objects) {
        Iterator<? extends RealmModel> iterator = objects.iterator();
        RealmModel object;
        // A single cache, presized to the collection's size, is shared by the first-element insert
        // and the iterator insert. Each phase therefore sees the entries the other records.
        Map<RealmModel, Long> cache = new HashMap<RealmModel, Long>(objects.size());
        // For an empty collection this branch is skipped, nothing is inserted and the new cache is
        // discarded.
        if (iterator.hasNext()) {
            //  access the first element to figure out the clazz for the routing below
            object = iterator.next();
            // This cast is correct because obj is either
            // generated by RealmProxy or the original type extending directly from RealmObject
            @SuppressWarnings("unchecked") Class<RealmModel> clazz = (object instanceof RealmObjectProxy)
                ? (Class<RealmModel>) object.getClass().getSuperclass()
                : (Class<RealmModel>) object.getClass();

            // The first element goes through the single-object insert. After next(), the iterator
            // already points past it.
            if (clazz.equals(AppBadge.class)) {
                AppBadgeRealmProxy.insert(realm, (AppBadge) object, cache);
            } else if (clazz.equals(DeliveryReport.class)) {
                DeliveryReportRealmProxy.insert(realm, (DeliveryReport) object, cache);
            } else if (clazz.equals(RecentChat.class)) {
                RecentChatRealmProxy.insert(realm, (RecentChat) object, cache);
            } else if (clazz.equals(Sticker.class)) {
                StickerRealmProxy.insert(realm, (Sticker) object, cache);
            } else if (clazz.equals(Contact.class)) {
                ContactRealmProxy.insert(realm, (Contact) object, cache);
            } else if (clazz.equals(Message.class)) {
                MessageRealmProxy.insert(realm, (Message) object, cache);
            } else if (clazz.equals(Like.class)) {
                LikeRealmProxy.insert(realm, (Like) object, cache);
            } else {
                throw getMissingProxyClassException(clazz);
            }
            // Only the remaining elements go to the proxy's iterator overload. With one element
            // this is skipped; with three, the first was inserted above and the other two are
            // inserted here. Every element goes to the first element's proxy, so the collection is
            // expected to hold a single model class.
            if (iterator.hasNext()) {
                if (clazz.equals(AppBadge.class)) {
                    AppBadgeRealmProxy.insert(realm, iterator, cache);
                } else if (clazz.equals(DeliveryReport.class)) {
                    DeliveryReportRealmProxy.insert(realm, iterator, cache);
                } else if (clazz.equals(RecentChat.class)) {
                    RecentChatRealmProxy.insert(realm, iterator, cache);
                } else if (clazz.equals(Sticker.class)) {
                    StickerRealmProxy.insert(realm, iterator, cache);
                } else if (clazz.equals(Contact.class)) {
                    ContactRealmProxy.insert(realm, iterator, cache);
                } else if (clazz.equals(Message.class)) {
                    MessageRealmProxy.insert(realm, iterator, cache);
                } else if (clazz.equals(Like.class)) {
                    LikeRealmProxy.insert(realm, iterator, cache);
                } else {
                    // Unreachable for a class that passed the first chain, since both chains test
                    // the same seven classes, but it keeps the chain complete.
                    throw getMissingProxyClassException(clazz);
                }
            }
        }
    }

    /**
     * Single-object counterpart of insert. It calls each proxy's insertOrUpdate, resolves the
     * class the same way from the runtime type, and passes the caller's cache through.
     */
    @Override
    public void insertOrUpdate(Realm realm, RealmModel obj, Map<RealmModel, Long> cache) {
        // This cast is correct because obj is either
        // generated by RealmProxy or the original type extending directly from RealmObject
        @SuppressWarnings("unchecked") Class<RealmModel> clazz = (obj instanceof RealmObjectProxy)
            ? (Class<RealmModel>) obj.getClass().getSuperclass()
            : (Class<RealmModel>) obj.getClass();

        // Same proxy-versus-plain resolution as insert: a ContactRealmProxy instance and a plain
        // Contact both land in the Contact branch.
        if (clazz.equals(AppBadge.class)) {
            AppBadgeRealmProxy.insertOrUpdate(realm, (AppBadge) obj, cache);
        } else if (clazz.equals(DeliveryReport.class)) {
            DeliveryReportRealmProxy.insertOrUpdate(realm, (DeliveryReport) obj, cache);
        } else if (clazz.equals(RecentChat.class)) {
            RecentChatRealmProxy.insertOrUpdate(realm, (RecentChat) obj, cache);
        } else if (clazz.equals(Sticker.class)) {
            StickerRealmProxy.insertOrUpdate(realm, (Sticker) obj, cache);
        } else if (clazz.equals(Contact.class)) {
            ContactRealmProxy.insertOrUpdate(realm, (Contact) obj, cache);
        } else if (clazz.equals(Message.class)) {
            MessageRealmProxy.insertOrUpdate(realm, (Message) obj, cache);
        } else if (clazz.equals(Like.class)) {
            LikeRealmProxy.insertOrUpdate(realm, (Like) obj, cache);
        } else {
            throw getMissingProxyClassException(clazz);
        }
    }

    /**
     * Same two-phase walk as the bulk insert, using insertOrUpdate. The first element is handled
     * alone and the rest through the iterator overload, all with one presized cache.
     */
    @Override
    public void insertOrUpdate(Realm realm, Collection<? extends RealmModel> objects) {
        Iterator<? extends RealmModel> iterator = objects.iterator();
        RealmModel object;
        Map<RealmModel, Long> cache = new HashMap<RealmModel, Long>(objects.size());
        // An empty collection does nothing here as well.
        if (iterator.hasNext()) {
            //  access the first element to figure out the clazz for the routing below
            object = iterator.next();
            // This cast is correct because obj is either
            // generated by RealmProxy or the original type extending directly from RealmObject
            @SuppressWarnings("unchecked") Class<RealmModel> clazz = (object instanceof RealmObjectProxy)
                ? (Class<RealmModel>) object.getClass().getSuperclass()
                : (Class<RealmModel>) object.getClass();

            // The first element's class decides which proxy receives every later element.
            if (clazz.equals(AppBadge.class)) {
                AppBadgeRealmProxy.insertOrUpdate(realm, (AppBadge) object, cache);
            } else if (clazz.equals(DeliveryReport.class)) {
                DeliveryReportRealmProxy.insertOrUpdate(realm, (DeliveryReport) object, cache);
            } else if (clazz.equals(RecentChat.class)) {
                RecentChatRealmProxy.insertOrUpdate(realm, (RecentChat) object, cache);
            } else if (clazz.equals(Sticker.class)) {
                StickerRealmProxy.insertOrUpdate(realm, (Sticker) object, cache);
            } else if (clazz.equals(Contact.class)) {
                ContactRealmProxy.insertOrUpdate(realm, (Contact) object, cache);
            } else if (clazz.equals(Message.class)) {
                MessageRealmProxy.insertOrUpdate(realm, (Message) object, cache);
            } else if (clazz.equals(Like.class)) {
                LikeRealmProxy.insertOrUpdate(realm, (Like) object, cache);
            } else {
                throw getMissingProxyClassException(clazz);
            }
            // Skipped when the collection held only one element, which was already handled above.
            if (iterator.hasNext()) {
                if (clazz.equals(AppBadge.class)) {
                    AppBadgeRealmProxy.insertOrUpdate(realm, iterator, cache);
                } else if (clazz.equals(DeliveryReport.class)) {
                    DeliveryReportRealmProxy.insertOrUpdate(realm, iterator, cache);
                } else if (clazz.equals(RecentChat.class)) {
                    RecentChatRealmProxy.insertOrUpdate(realm, iterator, cache);
                } else if (clazz.equals(Sticker.class)) {
                    StickerRealmProxy.insertOrUpdate(realm, iterator, cache);
                } else if (clazz.equals(Contact.class)) {
                    ContactRealmProxy.insertOrUpdate(realm, iterator, cache);
                } else if (clazz.equals(Message.class)) {
                    MessageRealmProxy.insertOrUpdate(realm, iterator, cache);
                } else if (clazz.equals(Like.class)) {
                    LikeRealmProxy.insertOrUpdate(realm, iterator, cache);
                } else {
                    throw getMissingProxyClassException(clazz);
                }
            }
        }
    }

    /**
     * Creates or updates an object from a JSONObject, passing update straight to the proxy. A
     * JSONException raised by the proxy propagates to the caller without being caught.
     */
    @Override
    public <E extends RealmModel> E createOrUpdateUsingJsonObject(Class<E> clazz, Realm realm, JSONObject json, boolean update)
        throws JSONException {
        // Unlike copyOrUpdate, the class comes from the caller here, so the inherited check runs
        // before dispatch.
        checkClass(clazz);

        if (clazz.equals(AppBadge.class)) {
            return clazz.cast(AppBadgeRealmProxy.createOrUpdateUsingJsonObject(realm, json, update));
        } else if (clazz.equals(DeliveryReport.class)) {
            return clazz.cast(DeliveryReportRealmProxy.createOrUpdateUsingJsonObject(realm, json, update));
        } else if (clazz.equals(RecentChat.class)) {
            return clazz.cast(RecentChatRealmProxy.createOrUpdateUsingJsonObject(realm, json, update));
        } else if (clazz.equals(Sticker.class)) {
            return clazz.cast(StickerRealmProxy.createOrUpdateUsingJsonObject(realm, json, update));
        } else if (clazz.equals(Contact.class)) {
            return clazz.cast(ContactRealmProxy.createOrUpdateUsingJsonObject(realm, json, update));
        } else if (clazz.equals(Message.class)) {
            return clazz.cast(MessageRealmProxy.createOrUpdateUsingJsonObject(realm, json, update));
        } else if (clazz.equals(Like.class)) {
            return clazz.cast(LikeRealmProxy.createOrUpdateUsingJsonObject(realm, json, update));
        } else {
            throw getMissingProxyClassException(clazz);
        }
    }

    /**
     * Builds an object from the JsonReader stream through the model's proxy. An IOException from
     * reading propagates to the caller.
     */
    @Override
    public <E extends RealmModel> E createUsingJsonStream(Class<E> clazz, Realm realm, JsonReader reader)
        throws IOException {
        checkClass(clazz);

        if (clazz.equals(AppBadge.class)) {
            return clazz.cast(AppBadgeRealmProxy.createUsingJsonStream(realm, reader));
        } else if (clazz.equals(DeliveryReport.class)) {
            return clazz.cast(DeliveryReportRealmProxy.createUsingJsonStream(realm, reader));
        } else if (clazz.equals(RecentChat.class)) {
            return clazz.cast(RecentChatRealmProxy.createUsingJsonStream(realm, reader));
        } else if (clazz.equals(Sticker.class)) {
            return clazz.cast(StickerRealmProxy.createUsingJsonStream(realm, reader));
        } else if (clazz.equals(Contact.class)) {
            return clazz.cast(ContactRealmProxy.createUsingJsonStream(realm, reader));
        } else if (clazz.equals(Message.class)) {
            return clazz.cast(MessageRealmProxy.createUsingJsonStream(realm, reader));
        } else if (clazz.equals(Like.class)) {
            return clazz.cast(LikeRealmProxy.createUsingJsonStream(realm, reader));
        } else {
            throw getMissingProxyClassException(clazz);
        }
    }

    /**
     * Makes a detached copy of realmObject through the proxy's createDetachedCopy, starting at
     * depth 0 and limited by maxDepth. The cache records copies already made during this call.
     */
    @Override
    public <E extends RealmModel> E createDetachedCopy(E realmObject, int maxDepth, Map<RealmModel, RealmObjectProxy.CacheData<RealmModel>> cache) {
        // This cast is correct because obj is either
        // generated by RealmProxy or the original type extending directly from RealmObject
        @SuppressWarnings("unchecked") Class<E> clazz = (Class<E>) realmObject.getClass().getSuperclass();

        if (clazz.equals(AppBadge.class)) {
            // The literal 0 is the starting depth that the proxy compares against maxDepth as it
            // follows links.
            return clazz.cast(AppBadgeRealmProxy.createDetachedCopy((AppBadge) realmObject, 0, maxDepth, cache));
        } else if (clazz.equals(DeliveryReport.class)) {
            return clazz.cast(DeliveryReportRealmProxy.createDetachedCopy((DeliveryReport) realmObject, 0, maxDepth, cache));
        } else if (clazz.equals(RecentChat.class)) {
            return clazz.cast(RecentChatRealmProxy.createDetachedCopy((RecentChat) realmObject, 0, maxDepth, cache));
        } else if (clazz.equals(Sticker.class)) {
            return clazz.cast(StickerRealmProxy.createDetachedCopy((Sticker) realmObject, 0, maxDepth, cache));
        } else if (clazz.equals(Contact.class)) {
            return clazz.cast(ContactRealmProxy.createDetachedCopy((Contact) realmObject, 0, maxDepth, cache));
        } else if (clazz.equals(Message.class)) {
            return clazz.cast(MessageRealmProxy.createDetachedCopy((Message) realmObject, 0, maxDepth, cache));
        } else if (clazz.equals(Like.class)) {
            return clazz.cast(LikeRealmProxy.createDetachedCopy((Like) realmObject, 0, maxDepth, cache));
        } else {
            throw getMissingProxyClassException(clazz);
        }
    }

    /**
     * Returns a constant true; no field or argument affects it.
     */
    @Override
    public boolean transformerApplied() {
        return true;
    }
}
