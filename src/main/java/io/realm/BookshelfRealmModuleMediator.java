/*
 * Connects Realm's schema and object operations for three bookshelf model classes to their
 * generated proxy classes. Each method takes a model class, or the class recovered from an object,
 * and picks a proxy through an if-else chain of exact Class equality checks. Any other class gets
 * the missing-proxy exception. The pairing is fixed here: SeriesRecord goes to
 * BookshelfItemRealmProxy, BookshelfItemRealm to BookshelfShelfRealmProxy and ThumbnailCacheRecord
 * to BookshelfEntryRealmProxy. Every method repeats that pairing, so table creation, column info,
 * table names and new instances all agree for a class. The only state is the static set of model
 * classes.
 */
package io.realm;

import com.talbeza.android.ebook.bookshelf.realm.BookshelfItemRealm;
import com.talbeza.android.ebook.bookshelf.realm.SeriesRecord;
import com.talbeza.android.ebook.bookshelf.realm.ThumbnailCacheRecord;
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
class BookshelfRealmModuleMediator extends RealmProxyMediator {

    /**
     * Built once when the class loads and wrapped unmodifiable, so callers of getModelClasses
     * cannot add or remove classes; as a HashSet its iteration order is not defined.
     */
    private static final Set<Class<? extends RealmModel>> modelClasses;
    static {
        Set<Class<? extends RealmModel>> tempSet = new HashSet<Class<? extends RealmModel>>();
        tempSet.add(SeriesRecord.class);
        tempSet.add(BookshelfItemRealm.class);
        tempSet.add(ThumbnailCacheRecord.class);
        modelClasses = Collections.unmodifiableSet(tempSet);
    }

    @Override
    public final Table createTable(Class<? extends RealmModel> clazz, ImplicitTransaction schema) {
        // The class-based methods run the inherited checkClass before dispatching, while
        // copyOrUpdate and insert go straight to their chains and rely on the final else.
        checkClass(clazz);
        // The equals test is exact, so a plain subclass of a model class that is not a proxy
        // matches no branch and reaches the exception.
        if (clazz.equals(SeriesRecord.class)) {
            return BookshelfItemRealmProxy.createTable(schema);
        } else if (clazz.equals(BookshelfItemRealm.class)) {
            return BookshelfShelfRealmProxy.createTable(schema);
        } else if (clazz.equals(ThumbnailCacheRecord.class)) {
            return BookshelfEntryRealmProxy.createTable(schema);
        } else {
            throw getMissingProxyClassException(clazz);
        }
    }

    // Builds the column info of the model class's table.
    @Override
    public final ColumnInfo validateTable(Class<? extends RealmModel> clazz, ImplicitTransaction schema) {
        checkClass(clazz);
        if (clazz.equals(SeriesRecord.class)) {
            return BookshelfItemRealmProxy.createColumnInfo(schema);
        } else if (clazz.equals(BookshelfItemRealm.class)) {
            return BookshelfShelfRealmProxy.createColumnInfo(schema);
        } else if (clazz.equals(ThumbnailCacheRecord.class)) {
            return BookshelfEntryRealmProxy.createColumnInfo(schema);
        } else {
            throw getMissingProxyClassException(clazz);
        }
    }

    @Override
    public final String getTableName(Class<? extends RealmModel> clazz) {
        checkClass(clazz);
        // Must stay paired like createTable, or the name reported for a class would differ from
        // the table built for it.
        if (clazz.equals(SeriesRecord.class)) {
            return BookshelfItemRealmProxy.getTableName();
        } else if (clazz.equals(BookshelfItemRealm.class)) {
            return BookshelfShelfRealmProxy.getTableName();
        } else if (clazz.equals(ThumbnailCacheRecord.class)) {
            return BookshelfEntryRealmProxy.getTableName();
        } else {
            throw getMissingProxyClassException(clazz);
        }
    }

    @Override
    public final <E extends RealmModel> E newInstance(Class<E> clazz, ColumnInfo columnInfo) {
        checkClass(clazz);
        if (clazz.equals(SeriesRecord.class)) {
            // Class.cast throws ClassCastException unless the new proxy is an instance of the
            // requested class, so this pairing has to match the model class each proxy extends.
            return clazz.cast(new BookshelfItemRealmProxy(columnInfo));
        } else if (clazz.equals(BookshelfItemRealm.class)) {
            return clazz.cast(new BookshelfShelfRealmProxy(columnInfo));
        } else if (clazz.equals(ThumbnailCacheRecord.class)) {
            return clazz.cast(new BookshelfEntryRealmProxy(columnInfo));
        } else {
            throw getMissingProxyClassException(clazz);
        }
    }

    @Override
    public final Set<Class<? extends RealmModel>> getModelClasses() {
        return modelClasses;
    }

    /**
     * Silences the warning from the unchecked (E) casts applied to results of the raw Class below.
     */
    @SuppressWarnings("cast")
    @Override
    public final <E extends RealmModel> E copyOrUpdate(Realm realm, E realmObject, boolean update, Map<RealmModel, RealmObjectProxy> cache) {
        // Managed objects are proxies; look at the model class they extend.
        Class clazz = (realmObject instanceof RealmObjectProxy) ? realmObject.getClass().getSuperclass() : realmObject.getClass();

        // Example: an unmanaged SeriesRecord keeps its own class, and a proxy that extends
        // SeriesRecord maps back to it through getSuperclass, so both take this branch.
        if (clazz.equals(SeriesRecord.class)) {
            // The update flag and the cache map go to the proxy unchanged; this method adds no
            // logic of its own.
            return (E) clazz.cast(BookshelfItemRealmProxy.copyOrUpdate(realm, (SeriesRecord) realmObject, update, cache));
        } else if (clazz.equals(BookshelfItemRealm.class)) {
            return (E) clazz.cast(BookshelfShelfRealmProxy.copyOrUpdate(realm, (BookshelfItemRealm) realmObject, update, cache));
        } else if (clazz.equals(ThumbnailCacheRecord.class)) {
            return (E) clazz.cast(BookshelfEntryRealmProxy.copyOrUpdate(realm, (ThumbnailCacheRecord) realmObject, update, cache));
        } else {
            throw getMissingProxyClassException(clazz);
        }
    }

    // Writes the object into the realm through its proxy class.
    @Override
    public final void insert(Realm realm, RealmModel object, Map<RealmModel, Long> cache) {
        // Uses the same proxy-to-model recovery as copyOrUpdate, so managed and unmanaged objects
        // of one model class reach the same proxy insert.
        Class clazz = (object instanceof RealmObjectProxy) ? object.getClass().getSuperclass() : object.getClass();

        if (clazz.equals(SeriesRecord.class)) {
            BookshelfItemRealmProxy.insert(realm, (SeriesRecord) object, cache);
        } else if (clazz.equals(BookshelfItemRealm.class)) {
            BookshelfShelfRealmProxy.insert(realm, (BookshelfItemRealm) object, cache);
        } else if (clazz.equals(ThumbnailCacheRecord.class)) {
            BookshelfEntryRealmProxy.insert(realm, (ThumbnailCacheRecord) object, cache);
        } else {
            throw getMissingProxyClassException(clazz);
        }
    }

    @Override
    public final boolean transformerApplied() {
        // A constant true; nothing here computes it.
        return true;
    }
}
