// Stands in for Realm's native storage core: one in-memory store per configuration, holding the managed objects.
package io.realm;

import android.os.Handler;
import android.os.Looper;
import android.util.JsonReader;
import android.util.JsonToken;

import io.realm.annotations.PrimaryKey;
import io.realm.internal.ColumnInfo;
import io.realm.internal.OsObjectSchemaInfo;
import io.realm.internal.OsSchemaInfo;
import io.realm.internal.RealmObjectProxy;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONException;
import org.json.JSONObject;

final class RealmStore {
    /** Bumped by every commit and every added or removed object; live results re-read when it moves. */
    static final AtomicLong changes = new AtomicLong();
    /** The change count at this thread's last commit: adapters read on this thread show its own commits at once. */
    static final ThreadLocal<Long> committedHere = ThreadLocal.withInitial(() -> 0L);
    /**
     * Realm keeps objects in the file at getPath(); RealmStore keeps them in its tables map,
     * shared by every Realm opened with the same key().
     */
    private static final Map<String, RealmStore> stores = new HashMap<>();
    private static final Map<Class<?>, List<Field>> FIELDS = new ConcurrentHashMap<>();
    private static final List<Watch> watches = new CopyOnWriteArrayList<>();

    final RealmConfiguration config;
    final Realm realm;
    final OsSchemaInfo schemaInfo;
    final ReentrantLock writeLock = new ReentrantLock();
    private final Map<Class<?>, List<RealmModel>> tables = new ConcurrentHashMap<>();
    private final Map<Class<?>, ColumnInfo> columns = new ConcurrentHashMap<>();
    private int openCount;

    private RealmStore(RealmConfiguration config) {
        this.config = config;
        realm = new Realm(this);
        schemaInfo = new OsSchemaInfo(config.mediator.getExpectedObjectSchemaInfoMap().values());
        if (config.assetFile != null) {
            load(config.assetFile);
        }
    }

    static synchronized RealmStore open(RealmConfiguration config) {
        RealmStore store = stores.get(config.key());
        if (store == null) {
            store = new RealmStore(config);
            stores.put(config.key(), store);
        }
        store.openCount++;
        return store;
    }

    static synchronized void release(RealmStore store) {
        store.openCount--;
    }

    static synchronized boolean delete(RealmConfiguration config) {
        RealmStore store = stores.get(config.key());
        if (store != null && store.openCount > 0) {
            throw new IllegalStateException("It's not allowed to delete the file associated with an open Realm. Remember to close() all the instances of the Realm before deleting its file: " + config.getPath());
        }
        return stores.remove(config.key()) != null;
    }

    /** The asset holds one object a line: the class name, a space, and the object's fields as JSON. */
    private void load(String assetFile) {
        Map<String, Class<? extends RealmModel>> classes = new HashMap<>();
        for (Class<? extends RealmModel> cls : config.mediator.getModelClasses()) {
            classes.put(cls.getSimpleName(), cls);
        }
        writeLock.lock();
        try (BufferedReader in = new BufferedReader(new InputStreamReader(Realm.context.getAssets().open(assetFile), StandardCharsets.UTF_8))) {
            for (String line; (line = in.readLine()) != null; ) {
                int space = line.indexOf(' ');
                if (space > 0 && !line.startsWith("#")) {
                    config.mediator.createOrUpdateUsingJsonObject(classes.get(line.substring(0, space)), realm, new JSONObject(line.substring(space + 1)), true);
                }
            }
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("Could not read the asset file " + assetFile, e);
        } finally {
            writeLock.unlock();
        }
    }

    @SuppressWarnings("unchecked")
    <E extends RealmModel> List<E> table(Class<E> cls) {
        return (List<E>) tables.computeIfAbsent(cls, c -> new CopyOnWriteArrayList<>());
    }

    void checkWrite() {
        if (!writeLock.isHeldByCurrentThread()) {
            throw new IllegalStateException("Cannot modify managed objects outside of a write transaction.");
        }
    }

    <E extends RealmModel> E create(Class<E> cls) {
        // Realm's createObject(Class) refuses a class with a primary key and asks for
        // createObject(Class, Object); this method does no such check.
        checkWrite();
        ColumnInfo columnInfo = columns.computeIfAbsent(cls, c -> config.mediator.createColumnInfo(cls, schemaInfo));
        E object = config.mediator.newInstance(cls, realm, null, columnInfo, false, Collections.<String>emptyList());
        ((RealmObject) object).store = this;
        for (Field field : fields(cls)) {
            if (field.getType() == RealmList.class) {
                write(field, object, new RealmList<>(this));
            }
        }
        table(cls).add(object);
        changes.incrementAndGet();
        return object;
    }

    /** Copies an unmanaged object and what it links to into the store; an object with a stored primary key is updated, or refused without update. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    <E extends RealmModel> E copy(Realm realm, E object, boolean update, Map<RealmModel, ?> cache) {
        // A null link copies to null, as in Realm, but Realm throws IllegalArgumentException for a
        // null object handed to copyToRealmOrUpdate or insertOrUpdate.
        if (object == null || ((RealmObject) object).store == this) {
            return object;
        }
        Object done = cache.get(object);
        if (done instanceof RealmModel) {
            return (E) done;
        }
        checkWrite();
        Class<E> cls = modelClass(object);
        E stored = null;
        for (Field field : fields(cls)) {
            if (field.isAnnotationPresent(PrimaryKey.class)) {
                Object key = read(field, object);
                for (E row : table(cls)) {
                    stored = Objects.equals(read(field, row), key) ? row : stored;
                }
                if (stored != null && !update) {
                    throw new IllegalArgumentException("Primary key value already exists: " + key);
                }
            }
        }
        stored = stored != null ? stored : create(cls);
        ((Map) cache).put(object, stored);
        for (Field field : fields(cls)) {
            Object value = read(field, object);
            if (value instanceof RealmModel) {
                value = config.mediator.copyOrUpdate(realm, (RealmModel) value, update, (Map) cache);
            } else if (value instanceof RealmList) {
                // the stored object keeps its own list, so whoever watches it goes on seeing it
                RealmList<RealmModel> list = (RealmList<RealmModel>) read(field, stored);
                list = list != null && list.store == this ? list : new RealmList<>(this);
                list.items.clear();
                for (RealmModel item : (RealmList<RealmModel>) value) {
                    list.items.add(config.mediator.copyOrUpdate(realm, item, update, (Map) cache));
                }
                value = list;
            }
            write(field, stored, value);
        }
        return stored;
    }

    void copyAll(Realm realm, Iterator<? extends RealmModel> objects, boolean update, Map<RealmModel, ?> cache) {
        while (objects.hasNext()) {
            copy(realm, objects.next(), update, cache);
        }
    }

    /** Removes the objects and every link and list entry that points at them. */
    void delete(Collection<? extends RealmModel> objects) {
        checkWrite();
        Set<Object> gone = Collections.newSetFromMap(new IdentityHashMap<>());
        gone.addAll(objects);
        for (Object object : gone) {
            table(modelClass(object)).remove(object);
            ((RealmObject) object).deleted = true;
        }
        for (List<RealmModel> table : tables.values()) {
            for (RealmModel row : table) {
                for (Field field : fields(modelClass(row))) {
                    Object value = read(field, row);
                    if (value instanceof RealmList) {
                        ((RealmList<?>) value).items.removeIf(gone::contains);
                    } else if (value instanceof RealmModel && gone.contains(value)) {
                        write(field, row, null);
                    }
                }
            }
        }
        changes.incrementAndGet();
    }

    void deleteAll() {
        checkWrite();
        for (List<RealmModel> table : tables.values()) {
            for (RealmModel row : table) {
                ((RealmObject) row).deleted = true;
            }
            table.clear();
        }
        changes.incrementAndGet();
    }

    <E extends RealmModel> E fromJson(Realm realm, Class<E> cls, JSONObject json, boolean update) throws JSONException {
        E object = newPlain(cls);
        for (Field field : fields(cls)) {
            String name = field.getName();
            Class<?> type = field.getType();
            // A JSON null is skipped rather than written; Realm sets the field to null, or throws
            // for a required one.
            if (json.has(name) && !json.isNull(name)) {
                // Only String, int, long and boolean fields are filled; other types, boxed ones,
                // links and lists keep their defaults, whereas Realm's JSON import fills them all.
                Object value = type == String.class ? json.getString(name) : type == int.class ? (Object) json.getInt(name)
                        : type == long.class ? (Object) json.getLong(name) : type == boolean.class ? (Object) json.getBoolean(name) : null;
                if (value != null) {
                    write(field, object, value);
                }
            }
        }
        // With update, copy writes every field of this fresh object, so stored fields missing from
        // the JSON are reset to their defaults; Realm updates only the fields present.
        return copy(realm, object, update, new HashMap<RealmModel, Object>());
    }

    <E extends RealmModel> E fromJson(Realm realm, Class<E> cls, JsonReader reader) throws IOException {
        JSONObject json = new JSONObject();
        try {
            reader.beginObject();
            while (reader.hasNext()) {
                String name = reader.nextName();
                JsonToken token = reader.peek();
                if (token == JsonToken.BOOLEAN) {
                    json.put(name, reader.nextBoolean());
                } else if (token == JsonToken.STRING || token == JsonToken.NUMBER) {
                    json.put(name, reader.nextString());
                } else {
                    // Nested objects and arrays are skipped, whereas Realm's stream import reads
                    // them into links and lists.
                    reader.skipValue();
                }
            }
            reader.endObject();
            return fromJson(realm, cls, json, false);
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    /** An unmanaged copy; links deeper than maxDepth are left null. */
    @SuppressWarnings("unchecked")
    static <E extends RealmModel> E detach(E object, int depth, int maxDepth, Map<RealmModel, RealmObjectProxy.CacheData<RealmModel>> cache) {
        if (object == null || depth > maxDepth) {
            return null;
        }
        RealmObjectProxy.CacheData<RealmModel> cached = cache.get(object);
        if (cached != null && cached.minDepth <= depth) {
            return (E) cached.object;
        }
        Class<E> cls = modelClass(object);
        E copy = newPlain(cls);
        cache.put(object, new RealmObjectProxy.CacheData<RealmModel>(depth, copy));
        for (Field field : fields(cls)) {
            Object value = read(field, object);
            if (value instanceof RealmModel) {
                value = detach((RealmModel) value, depth + 1, maxDepth, cache);
            } else if (value instanceof RealmList) {
                RealmList<RealmModel> list = null;
                if (depth < maxDepth) {
                    list = new RealmList<>();
                    for (RealmModel item : (RealmList<RealmModel>) value) {
                        list.items.add(detach(item, depth + 1, maxDepth, cache));
                    }
                }
                value = list;
            }
            write(field, copy, value);
        }
        return copy;
    }

    static <E extends RealmModel> E newPlain(Class<E> cls) {
        try {
            return cls.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Could not create an instance of " + cls, e);
        }
    }

    /** A proxy built by a mediator joins the store of the realm the mediator was handed. */
    static void inject(RealmObject proxy) {
        proxy.store = BaseRealm.objectContext.get().realm.store;
    }

    @SuppressWarnings("unchecked")
    static <E> Class<E> modelClass(Object object) {
        return (Class<E>) (object instanceof RealmObjectProxy ? object.getClass().getSuperclass() : object.getClass());
    }

    static List<Field> fields(Class<?> cls) {
        return FIELDS.computeIfAbsent(cls, c -> {
            List<Field> fields = new ArrayList<>();
            for (Field field : c.getDeclaredFields()) {
                if (!field.isSynthetic() && (field.getModifiers() & (Modifier.STATIC | Modifier.TRANSIENT)) == 0) {
                    field.setAccessible(true);
                    fields.add(field);
                }
            }
            return fields;
        });
    }

    static List<String> fieldNames(Class<?> cls) {
        List<String> names = new ArrayList<>();
        for (Field field : fields(cls)) {
            names.add(field.getName());
        }
        return names;
    }

    static OsObjectSchemaInfo schemaInfo(Class<?> cls) {
        return new OsObjectSchemaInfo(cls.getSimpleName(), fieldNames(cls));
    }

    static Object get(Object object, String fieldName) {
        for (Field field : fields(modelClass(object))) {
            if (field.getName().equals(fieldName)) {
                return read(field, object);
            }
        }
        throw new IllegalArgumentException("Invalid query: field '" + fieldName + "' does not exist in class " + modelClass(object).getSimpleName());
    }

    private static Object read(Field field, Object object) {
        try {
            return field.get(object);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void write(Field field, Object object, Object value) {
        try {
            field.set(object, value);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Listeners are called on the looper of the thread that added them, or at once on a thread without one. */
    static void watch(Object target, Object listener, boolean withFields) {
        Looper looper = Looper.myLooper();
        watches.add(new Watch(target, listener, looper == null ? null : new Handler(looper), withFields));
    }

    static void unwatch(Object target, Object listener) {
        watches.removeIf(watch -> watch.target == target && (listener == null || watch.listener == listener));
    }

    /** Called after each commit: every watched object or collection that now reads differently is reported. */
    static void notifyWatches() {
        synchronized (watches) {
            for (Watch watch : watches) {
                List<Object> now = watch.snapshot();
                if (Objects.equals(now, watch.last)) {
                    continue;
                }
                Set<String> changed = new HashSet<>();
                if (watch.target instanceof RealmObject && now != null && watch.last != null) {
                    List<String> names = fieldNames(modelClass(watch.target));
                    for (int i = 0; i < names.size(); i++) {
                        if (!Objects.equals(now.get(i), watch.last.get(i))) {
                            changed.add(names.get(i));
                        }
                    }
                }
                watch.last = now;
                ObjectChangeSet changeSet = new ObjectChangeSet(now == null, changed);
                if (watch.handler == null) {
                    watch.call(changeSet);
                } else {
                    watch.handler.post(() -> watch.call(changeSet));
                }
            }
        }
    }

    private static List<Object> values(Object object) {
        List<Object> values = new ArrayList<>();
        for (Field field : fields(modelClass(object))) {
            Object value = read(field, object);
            values.add(value instanceof RealmList ? new ArrayList<>((RealmList<?>) value) : value instanceof byte[] ? Arrays.toString((byte[]) value) : value);
        }
        return values;
    }

    private static final class Watch {
        final Object target;
        final Object listener;
        final Handler handler;
        final boolean withFields;
        List<Object> last;

        Watch(Object target, Object listener, Handler handler, boolean withFields) {
            this.target = target;
            this.listener = listener;
            this.handler = handler;
            this.withFields = withFields;
            last = snapshot();
        }

        /** An object's field values (null once deleted), or a collection's members with their values. */
        List<Object> snapshot() {
            if (target instanceof RealmObject) {
                return ((RealmObject) target).deleted ? null : values(target);
            }
            List<Object> snapshot = new ArrayList<>();
            for (Object item : (Collection<?>) target) {
                snapshot.add(item);
                if (withFields) {
                    snapshot.add(values(item));
                }
            }
            return snapshot;
        }

        @SuppressWarnings({"unchecked", "rawtypes"})
        void call(ObjectChangeSet changeSet) {
            // Collection listeners get an OrderedCollectionChangeSet with no ranges, whereas
            // Realm's lists the insertions, deletions and changes.
            if (listener instanceof RealmObjectChangeListener) {
                ((RealmObjectChangeListener) listener).onChange((RealmModel) target, changeSet);
            } else if (listener instanceof OrderedRealmCollectionChangeListener) {
                ((OrderedRealmCollectionChangeListener) listener).onChange(target, new OrderedCollectionChangeSet());
            } else if (listener instanceof RealmChangeListener) {
                ((RealmChangeListener) listener).onChange(target);
            } else {
                ((Runnable) listener).run();
            }
        }
    }
}
