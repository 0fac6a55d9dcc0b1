/*
 * Connects Realm's schema and object operations for two common model classes to their generated
 * proxies: SyncTimestamps to CommonSettingRealmProxy and ContentResource to CommonItemRealmProxy.
 * Each method selects a proxy by exact Class equality and throws the missing-proxy exception for
 * any other class. Every method must keep the same pairing so tables, column info, names and
 * instances line up. copyOrUpdate handles the two classes differently, because SyncTimestamps goes
 * to the proxy's plain copy. The only state is the static unmodifiable set of model classes.
 */
package io.realm;

import com.talbeza.android.ebook.common.realm.SyncTimestamps;
import com.talbeza.android.ebook.common.realm.ContentResource;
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
class CommonRealmModuleMediator extends RealmProxyMediator {

    /**
     * The two model classes, built once at class load and wrapped unmodifiable; the HashSet gives
     * no defined order.
     */
    private static final Set<Class<? extends RealmModel>> modelClasses;
    static {
        Set<Class<? extends RealmModel>> tempSet = new HashSet<Class<? extends RealmModel>>();
        tempSet.add(SyncTimestamps.class);
        tempSet.add(ContentResource.class);
        modelClasses = Collections.unmodifiableSet(tempSet);
    }

    @Override
    public final Table createTable(Class<? extends RealmModel> clazz, ImplicitTransaction schema) {
        // The class-based methods call the inherited checkClass before dispatch; copyOrUpdate and
        // insert do not.
        checkClass(clazz);
        // An exact equals test, so a non-proxy subclass of either model class falls through to the
        // exception.
        if (clazz.equals(SyncTimestamps.class)) {
            return CommonSettingRealmProxy.createTable(schema);
        } else if (clazz.equals(ContentResource.class)) {
            return CommonItemRealmProxy.createTable(schema);
        } else {
            throw getMissingProxyClassException(clazz);
        }
    }

    // Builds the column info of the model class's table.
    @Override
    public final ColumnInfo validateTable(Class<? extends RealmModel> clazz, ImplicitTransaction schema) {
        checkClass(clazz);
        if (clazz.equals(SyncTimestamps.class)) {
            return CommonSettingRealmProxy.createColumnInfo(schema);
        } else if (clazz.equals(ContentResource.class)) {
            return CommonItemRealmProxy.createColumnInfo(schema);
        } else {
            throw getMissingProxyClassException(clazz);
        }
    }

    @Override
    public final String getTableName(Class<? extends RealmModel> clazz) {
        checkClass(clazz);
        if (clazz.equals(SyncTimestamps.class)) {
            return CommonSettingRealmProxy.getTableName();
        } else if (clazz.equals(ContentResource.class)) {
            return CommonItemRealmProxy.getTableName();
        } else {
            throw getMissingProxyClassException(clazz);
        }
    }

    @Override
    public final <E extends RealmModel> E newInstance(Class<E> clazz, ColumnInfo columnInfo) {
        checkClass(clazz);
        if (clazz.equals(SyncTimestamps.class)) {
            // Class.cast throws ClassCastException if the proxy is not an instance of the
            // requested class, so this pairing must match createTable's.
            return clazz.cast(new CommonSettingRealmProxy(columnInfo));
        } else if (clazz.equals(ContentResource.class)) {
            return clazz.cast(new CommonItemRealmProxy(columnInfo));
        } else {
            throw getMissingProxyClassException(clazz);
        }
    }

    @Override
    public final Set<Class<? extends RealmModel>> getModelClasses() {
        return modelClasses;
    }

    /**
     * Silences the warning from the unchecked (E) casts of raw-Class results below.
     */
    @SuppressWarnings("cast")
    @Override
    public final <E extends RealmModel> E copyOrUpdate(Realm realm, E realmObject, boolean update, Map<RealmModel, RealmObjectProxy> cache) {
        // Managed objects are proxies; look at the model class they extend.
        Class clazz = (realmObject instanceof RealmObjectProxy) ? realmObject.getClass().getSuperclass() : realmObject.getClass();

        // Example: a proxy extending SyncTimestamps maps back through getSuperclass and lands here
        // just like an unmanaged SyncTimestamps.
        if (clazz.equals(SyncTimestamps.class)) {
            // Only this branch calls copy and passes no update flag, so the update argument has no
            // effect for SyncTimestamps.
            return (E) clazz.cast(CommonSettingRealmProxy.copy(realm, (SyncTimestamps) realmObject, cache));
        } else if (clazz.equals(ContentResource.class)) {
            // ContentResource gets full copyOrUpdate, with the update flag and cache passed
            // through unchanged.
            return (E) clazz.cast(CommonItemRealmProxy.copyOrUpdate(realm, (ContentResource) realmObject, update, cache));
        } else {
            throw getMissingProxyClassException(clazz);
        }
    }

    // Writes the object into the realm through its proxy class.
    @Override
    public final void insert(Realm realm, RealmModel object, Map<RealmModel, Long> cache) {
        // Same proxy-to-model class recovery as copyOrUpdate; insert has no copy/update split, so
        // both classes go to their proxy's insert.
        Class clazz = (object instanceof RealmObjectProxy) ? object.getClass().getSuperclass() : object.getClass();

        if (clazz.equals(SyncTimestamps.class)) {
            CommonSettingRealmProxy.insert(realm, (SyncTimestamps) object, cache);
        } else if (clazz.equals(ContentResource.class)) {
            CommonItemRealmProxy.insert(realm, (ContentResource) object, cache);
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
