/*
 * Connects Realm's schema and object operations for one cashier model class, CashierEntityRealm,
 * to CashierRecordRealmProxy. Each method tests for that exact class and otherwise throws the
 * missing-proxy exception. This rejects every other class, including a plain subclass that is not
 * a proxy. The only state is a static unmodifiable set holding that single class, which
 * getModelClasses returns.
 */
package io.realm;

import com.talbeza.android.ebook.cashier.realm.CashierEntityRealm;
import io.realm.annotations.RealmModule;
import io.realm.internal.ColumnInfo;
import io.realm.internal.ImplicitTransaction;
import io.realm.internal.RealmObjectProxy;
import io.realm.internal.RealmProxyMediator;
import io.realm.internal.Table;

import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

@RealmModule
class CashierRealmModuleMediator extends RealmProxyMediator {

    /**
     * Holds exactly one entry, filled once at class load and wrapped unmodifiable so callers
     * cannot change it.
     */
    private static final Set<Class<? extends RealmModel>> modelClasses;
    static {
        Set<Class<? extends RealmModel>> tempSet = new HashSet<Class<? extends RealmModel>>();
        tempSet.add(CashierEntityRealm.class);
        modelClasses = Collections.unmodifiableSet(tempSet);
    }

    @Override
    public final Table createTable(Class<? extends RealmModel> clazz, ImplicitTransaction schema) {
        // Runs the inherited checkClass first, as the other class-based methods do; copyOrUpdate
        // and insert skip it.
        checkClass(clazz);
        // Exact equality: only CashierEntityRealm itself is accepted here.
        if (clazz.equals(CashierEntityRealm.class)) {
            return CashierRecordRealmProxy.createTable(schema);
        } else {
            throw getMissingProxyClassException(clazz);
        }
    }

    // Builds the column info of the model class's table.
    @Override
    public final ColumnInfo validateTable(Class<? extends RealmModel> clazz, ImplicitTransaction schema) {
        checkClass(clazz);
        if (clazz.equals(CashierEntityRealm.class)) {
            return CashierRecordRealmProxy.createColumnInfo(schema);
        } else {
            throw getMissingProxyClassException(clazz);
        }
    }

    @Override
    public final String getTableName(Class<? extends RealmModel> clazz) {
        checkClass(clazz);
        if (clazz.equals(CashierEntityRealm.class)) {
            return CashierRecordRealmProxy.getTableName();
        } else {
            throw getMissingProxyClassException(clazz);
        }
    }

    @Override
    public final <E extends RealmModel> E newInstance(Class<E> clazz, ColumnInfo columnInfo) {
        checkClass(clazz);
        if (clazz.equals(CashierEntityRealm.class)) {
            // Class.cast throws ClassCastException if the proxy is not an instance of the
            // requested class.
            return clazz.cast(new CashierRecordRealmProxy(columnInfo));
        } else {
            throw getMissingProxyClassException(clazz);
        }
    }

    @Override
    public final Set<Class<? extends RealmModel>> getModelClasses() {
        return modelClasses;
    }

    /**
     * Silences the warning from the unchecked (E) cast of the raw-Class result.
     */
    @SuppressWarnings("cast")
    @Override
    public final <E extends RealmModel> E copyOrUpdate(Realm realm, E realmObject, boolean update, Map<RealmModel, RealmObjectProxy> cache) {
        // Managed objects are proxies; look at the model class they extend.
        Class clazz = (realmObject instanceof RealmObjectProxy) ? realmObject.getClass().getSuperclass() : realmObject.getClass();

        // Example: a proxy extending CashierEntityRealm maps back through getSuperclass and lands
        // here, as a plain CashierEntityRealm does; the update flag and cache go through
        // unchanged.
        if (clazz.equals(CashierEntityRealm.class)) {
            return (E) clazz.cast(CashierRecordRealmProxy.copyOrUpdate(realm, (CashierEntityRealm) realmObject, update, cache));
        } else {
            throw getMissingProxyClassException(clazz);
        }
    }

    // Writes the object into the realm through its proxy class.
    @Override
    public final void insert(Realm realm, RealmModel object, Map<RealmModel, Long> cache) {
        // Same class recovery as copyOrUpdate, so managed and unmanaged instances insert through
        // one branch.
        Class clazz = (object instanceof RealmObjectProxy) ? object.getClass().getSuperclass() : object.getClass();

        if (clazz.equals(CashierEntityRealm.class)) {
            CashierRecordRealmProxy.insert(realm, (CashierEntityRealm) object, cache);
        } else {
            throw getMissingProxyClassException(clazz);
        }
    }

    @Override
    public final boolean transformerApplied() {
        // A constant true.
        return true;
    }
}
