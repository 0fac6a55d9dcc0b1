/*
 * Connects Realm's schema and object operations for three content model classes to their generated
 * proxy classes. The pairing is ContentFileEntity to ContentItemRealmProxy, ContentRecord to
 * ContentChapterRealmProxy and CacheDataEntity to ContentPageRealmProxy. Each method picks its
 * proxy through an if-else chain of exact Class equality tests and throws the missing-proxy
 * exception when none match. Because each method repeats the pairing, changing one chain without
 * the others would make table creation, column info, names and instances disagree for a class. The
 * only state is the static unmodifiable model-class set.
 */
package io.realm;

import com.talbeza.android.ebook.content.realm.ContentFileEntity;
import com.talbeza.android.ebook.content.realm.ContentRecord;
import com.talbeza.android.ebook.content.realm.CacheDataEntity;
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
class ContentRealmModuleMediator extends RealmProxyMediator {

    /**
     * Filled once with the three content classes at class load and wrapped unmodifiable so
     * getModelClasses callers cannot alter it; iteration order is not defined.
     */
    private static final Set<Class<? extends RealmModel>> modelClasses;
    static {
        Set<Class<? extends RealmModel>> tempSet = new HashSet<Class<? extends RealmModel>>();
        tempSet.add(ContentFileEntity.class);
        tempSet.add(ContentRecord.class);
        tempSet.add(CacheDataEntity.class);
        modelClasses = Collections.unmodifiableSet(tempSet);
    }

    @Override
    public final Table createTable(Class<? extends RealmModel> clazz, ImplicitTransaction schema) {
        // Calls the inherited checkClass before dispatch, like the other class-based methods;
        // copyOrUpdate and insert skip this step.
        checkClass(clazz);
        // The equals tests are exact, so only these three classes match; since each branch tests a
        // different class, the order of the branches does not change any result.
        if (clazz.equals(ContentFileEntity.class)) {
            return ContentItemRealmProxy.createTable(schema);
        } else if (clazz.equals(ContentRecord.class)) {
            return ContentChapterRealmProxy.createTable(schema);
        } else if (clazz.equals(CacheDataEntity.class)) {
            return ContentPageRealmProxy.createTable(schema);
        } else {
            throw getMissingProxyClassException(clazz);
        }
    }

    // Builds the column info of the model class's table.
    @Override
    public final ColumnInfo validateTable(Class<? extends RealmModel> clazz, ImplicitTransaction schema) {
        checkClass(clazz);
        if (clazz.equals(ContentFileEntity.class)) {
            return ContentItemRealmProxy.createColumnInfo(schema);
        } else if (clazz.equals(ContentRecord.class)) {
            return ContentChapterRealmProxy.createColumnInfo(schema);
        } else if (clazz.equals(CacheDataEntity.class)) {
            return ContentPageRealmProxy.createColumnInfo(schema);
        } else {
            throw getMissingProxyClassException(clazz);
        }
    }

    @Override
    public final String getTableName(Class<? extends RealmModel> clazz) {
        checkClass(clazz);
        // Keeps the same pairing as createTable, so the reported name belongs to the table that
        // was built.
        if (clazz.equals(ContentFileEntity.class)) {
            return ContentItemRealmProxy.getTableName();
        } else if (clazz.equals(ContentRecord.class)) {
            return ContentChapterRealmProxy.getTableName();
        } else if (clazz.equals(CacheDataEntity.class)) {
            return ContentPageRealmProxy.getTableName();
        } else {
            throw getMissingProxyClassException(clazz);
        }
    }

    @Override
    public final <E extends RealmModel> E newInstance(Class<E> clazz, ColumnInfo columnInfo) {
        checkClass(clazz);
        if (clazz.equals(ContentFileEntity.class)) {
            // Class.cast throws ClassCastException when the new proxy is not an instance of the
            // requested class, so each proxy here must extend the model class it is paired with.
            return clazz.cast(new ContentItemRealmProxy(columnInfo));
        } else if (clazz.equals(ContentRecord.class)) {
            return clazz.cast(new ContentChapterRealmProxy(columnInfo));
        } else if (clazz.equals(CacheDataEntity.class)) {
            return clazz.cast(new ContentPageRealmProxy(columnInfo));
        } else {
            throw getMissingProxyClassException(clazz);
        }
    }

    @Override
    public final Set<Class<? extends RealmModel>> getModelClasses() {
        return modelClasses;
    }

    /**
     * Silences the warning from the unchecked (E) casts applied to raw-Class results.
     */
    @SuppressWarnings("cast")
    @Override
    public final <E extends RealmModel> E copyOrUpdate(Realm realm, E realmObject, boolean update, Map<RealmModel, RealmObjectProxy> cache) {
        // Managed objects are proxies; look at the model class they extend.
        Class clazz = (realmObject instanceof RealmObjectProxy) ? realmObject.getClass().getSuperclass() : realmObject.getClass();

        // Example: an unmanaged ContentFileEntity keeps its own class, and a proxy extending it
        // maps back through getSuperclass, so both reach this branch.
        if (clazz.equals(ContentFileEntity.class)) {
            // All three content classes use copyOrUpdate, and each receives the update flag and
            // the cache map unchanged.
            return (E) clazz.cast(ContentItemRealmProxy.copyOrUpdate(realm, (ContentFileEntity) realmObject, update, cache));
        } else if (clazz.equals(ContentRecord.class)) {
            return (E) clazz.cast(ContentChapterRealmProxy.copyOrUpdate(realm, (ContentRecord) realmObject, update, cache));
        } else if (clazz.equals(CacheDataEntity.class)) {
            return (E) clazz.cast(ContentPageRealmProxy.copyOrUpdate(realm, (CacheDataEntity) realmObject, update, cache));
        } else {
            throw getMissingProxyClassException(clazz);
        }
    }

    // Writes the object into the realm through its proxy class.
    @Override
    public final void insert(Realm realm, RealmModel object, Map<RealmModel, Long> cache) {
        // Recovers the model class the same way as copyOrUpdate, so a managed object and a plain
        // one of the same model go to one proxy insert with the cache unchanged.
        Class clazz = (object instanceof RealmObjectProxy) ? object.getClass().getSuperclass() : object.getClass();

        if (clazz.equals(ContentFileEntity.class)) {
            ContentItemRealmProxy.insert(realm, (ContentFileEntity) object, cache);
        } else if (clazz.equals(ContentRecord.class)) {
            ContentChapterRealmProxy.insert(realm, (ContentRecord) object, cache);
        } else if (clazz.equals(CacheDataEntity.class)) {
            ContentPageRealmProxy.insert(realm, (CacheDataEntity) object, cache);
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
