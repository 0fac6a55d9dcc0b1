// Stand-in for Realm Java (io.realm), whose native library cannot load on a JVM: an in-memory store.
package io.realm;

import io.realm.exceptions.RealmException;
import io.realm.internal.ColumnInfo;
import io.realm.internal.ImplicitTransaction;
import io.realm.internal.RealmProxyMediator;
import io.realm.internal.Table;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

/**
 * The contents of one Realm file, shared by every Realm instance opened on it: one table per
 * model class of the module, as the module's mediator creates them. One write transaction at a
 * time; cancelling one restores the rows it added or deleted.
 */
final class RealmStore {
    private static final Map<String, RealmStore> stores = new HashMap<String, RealmStore>();

    final RealmProxyMediator mediator;
    private final ImplicitTransaction transaction = new ImplicitTransaction();
    private final Map<Class<? extends RealmModel>, ColumnInfo> columnInfos = new HashMap<Class<? extends RealmModel>, ColumnInfo>();
    private final ReentrantLock writeLock = new ReentrantLock();
    private Map<Table, List<RealmModel>> rowsBeforeTransaction;
    private long schemaVersion;

    private RealmStore(RealmProxyMediator mediator, long schemaVersion) {
        this.mediator = mediator;
        this.schemaVersion = schemaVersion;
        for (Class<? extends RealmModel> clazz : mediator.getModelClasses()) {
            mediator.createTable(clazz, transaction);
            columnInfos.put(clazz, mediator.validateTable(clazz, transaction));
        }
    }

    /** The store of the configuration's file, created on first use; a newer schema version runs the migration. */
    static synchronized RealmStore open(RealmConfiguration configuration) {
        // The encryption key plays no part, so a configuration with another key or none opens the
        // same store. Realm instead fails when the key does not match the file.
        RealmStore store = stores.get(configuration.getPath());
        if (store == null) {
            store = new RealmStore(mediatorOf(configuration.getModule()), configuration.getSchemaVersion());
            stores.put(configuration.getPath(), store);
        } else if (configuration.getSchemaVersion() < store.schemaVersion) {
            throw new IllegalArgumentException("Provided schema version " + configuration.getSchemaVersion()
                    + " is less than last set version " + store.schemaVersion + ".");
        } else if (configuration.getSchemaVersion() > store.schemaVersion) {
            if (configuration.getMigration() == null) {
                // Throws IllegalStateException, unlike Realm, which throws
                // RealmMigrationNeededException here.
                throw new IllegalStateException("Migration is required, but no migration was given for " + configuration.getPath());
            }
            // The migration gets a DynamicRealm built without this store or its configuration,
            // unlike Realm, which hands the migration a DynamicRealm on the file being opened.
            configuration.getMigration().migrate(new DynamicRealm(), store.schemaVersion, configuration.getSchemaVersion());
            store.schemaVersion = configuration.getSchemaVersion();
        }
        return store;
    }

    /** io.realm.&lt;Module&gt;Mediator answers for the module class &lt;Module&gt;. */
    private static RealmProxyMediator mediatorOf(Object module) {
        String name = "io.realm." + module.getClass().getSimpleName() + "Mediator";
        try {
            Constructor<?> constructor = Class.forName(name).getDeclaredConstructor();
            constructor.setAccessible(true);
            return (RealmProxyMediator) constructor.newInstance();
        } catch (Exception e) {
            throw new RealmException("Could not find " + name + ": " + e);
        }
    }

    ColumnInfo columnInfo(Class<? extends RealmModel> clazz) {
        ColumnInfo info = columnInfos.get(clazz);
        if (info == null) {
            throw new RealmException(clazz + " is not part of the schema for this Realm.");
        }
        return info;
    }

    Table table(Class<? extends RealmModel> clazz) {
        return transaction.getTable(mediator.getTableName(clazz));
    }

    static Class<? extends RealmModel> modelClass(RealmModel object) {
        @SuppressWarnings("unchecked")
        Class<? extends RealmModel> clazz = (Class<? extends RealmModel>) object.getClass();
        return object instanceof io.realm.internal.RealmObjectProxy ? (Class<? extends RealmModel>) clazz.getSuperclass() : clazz;
    }

    /** Checks a field path such as "series.id" against the schema. */
    void checkField(Class<? extends RealmModel> clazz, String path) {
        String[] names = path.split("\\.");
        for (int i = 0; i < names.length; i++) {
            Field field = columnInfo(clazz).getField(names[i]);
            if (i < names.length - 1) {
                // A RealmList field fails this check, so a path cannot pass through a to-many
                // link. Realm queries accept such paths and match when any linked object does.
                if (!RealmModel.class.isAssignableFrom(field.getType())) {
                    throw new IllegalArgumentException("'" + names[i] + "' is not a link in " + path);
                }
                @SuppressWarnings("unchecked")
                Class<? extends RealmModel> linked = (Class<? extends RealmModel>) field.getType();
                clazz = linked;
            }
        }
    }

    /** The value at a field path; null when a link on the way is null. */
    Object value(RealmModel object, String path) {
        Object value = object;
        for (String name : path.split("\\.")) {
            if (value == null) {
                return null;
            }
            try {
                value = columnInfo(modelClass((RealmModel) value)).getField(name).get(value);
            } catch (IllegalAccessException e) {
                throw new RealmException(e.toString());
            }
        }
        return value;
    }

    boolean isInTransaction() {
        return writeLock.isHeldByCurrentThread();
    }

    void checkInTransaction() {
        if (!isInTransaction()) {
            throw new IllegalStateException("Cannot modify managed objects outside of a write transaction.");
        }
    }

    void beginTransaction() {
        if (isInTransaction()) {
            throw new IllegalStateException("The Realm is already in a write transaction.");
        }
        writeLock.lock();
        rowsBeforeTransaction = new HashMap<Table, List<RealmModel>>();
        for (Class<? extends RealmModel> clazz : columnInfos.keySet()) {
            rowsBeforeTransaction.put(table(clazz), new ArrayList<RealmModel>(table(clazz).getRows()));
        }
    }

    void commitTransaction() {
        checkInTransaction();
        rowsBeforeTransaction = null;
        writeLock.unlock();
    }

    void cancelTransaction() {
        checkInTransaction();
        // Only which rows each table holds is restored. Field values set in the transaction, links
        // nulled and list entries removed by delete all stay. Restored deleted rows keep a null
        // store, and dropped new objects keep theirs. Realm's cancel undoes every change.
        for (Map.Entry<Table, List<RealmModel>> entry : rowsBeforeTransaction.entrySet()) {
            entry.getKey().getRows().clear();
            entry.getKey().getRows().addAll(entry.getValue());
        }
        rowsBeforeTransaction = null;
        writeLock.unlock();
    }

    /** Adds a new managed object of the class, made by the mediator, to its table. */
    <E extends RealmModel> E newObject(Class<E> clazz) {
        checkInTransaction();
        E object = mediator.newInstance(clazz, columnInfo(clazz));
        ((RealmObject) object).store = this;
        table(clazz).getRows().add(object);
        return object;
    }

    /** Removes the object from its table, from every to-many link and from every link (set to null). */
    void delete(RealmObject object) {
        checkInTransaction();
        removeIdentical(table(modelClass(object)).getRows(), object);
        for (Class<? extends RealmModel> clazz : columnInfos.keySet()) {
            for (RealmModel row : table(clazz).getRows()) {
                for (Field field : columnInfo(clazz).getFields()) {
                    try {
                        Object value = field.get(row);
                        if (value == object) {
                            field.set(row, null);
                        } else if (value instanceof RealmList) {
                            removeIdentical((RealmList<?>) value, object);
                        }
                    } catch (IllegalAccessException e) {
                        throw new RealmException(e.toString());
                    }
                }
            }
        }
        object.store = null;
    }

    void deleteAll() {
        checkInTransaction();
        for (Class<? extends RealmModel> clazz : columnInfos.keySet()) {
            for (RealmModel row : table(clazz).getRows()) {
                ((RealmObject) row).store = null;
            }
            table(clazz).getRows().clear();
        }
    }

    private static void removeIdentical(List<?> list, Object object) {
        // Model classes may define equals (ContentFileEntity compares uuids): remove this object only.
        for (int i = list.size() - 1; i >= 0; i--) {
            if (list.get(i) == object) {
                list.remove(i);
            }
        }
    }
}
