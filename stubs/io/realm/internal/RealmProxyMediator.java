// Stand-in for Realm Java (io.realm), whose native library cannot load on a JVM: an in-memory store.
package io.realm.internal;

import io.realm.Realm;
import io.realm.RealmModel;
import io.realm.exceptions.RealmException;

import java.util.Map;
import java.util.Set;

/**
 * What a schema module answers for its model classes: their tables, column infos, new managed
 * instances and copies. The project's io.realm.*RealmModuleMediator classes extend it.
 */
public abstract class RealmProxyMediator {
    public abstract Table createTable(Class<? extends RealmModel> clazz, ImplicitTransaction transaction);

    public abstract ColumnInfo validateTable(Class<? extends RealmModel> clazz, ImplicitTransaction transaction);

    public abstract String getTableName(Class<? extends RealmModel> clazz);

    public abstract <E extends RealmModel> E newInstance(Class<E> clazz, ColumnInfo columnInfo);

    public abstract Set<Class<? extends RealmModel>> getModelClasses();

    public abstract <E extends RealmModel> E copyOrUpdate(Realm realm, E object, boolean update, Map<RealmModel, RealmObjectProxy> cache);

    public abstract void insert(Realm realm, RealmModel object, Map<RealmModel, Long> cache);

    public boolean transformerApplied() {
        return false;
    }

    /** Rejects a class that is not in this module's schema. */
    protected void checkClass(Class<? extends RealmModel> clazz) {
        if (clazz == null) {
            throw new NullPointerException("A class extending RealmObject must be provided");
        }
        if (!getModelClasses().contains(clazz)) {
            throw getMissingProxyClassException(clazz);
        }
    }

    protected static RealmException getMissingProxyClassException(Class<? extends RealmModel> clazz) {
        return new RealmException(clazz + " is not part of the schema for this Realm.");
    }
}
