// Stand-in for Realm Java (io.realm), whose native library cannot load on a JVM: an in-memory store.
package io.realm;

import io.realm.internal.ColumnInfo;
import io.realm.internal.RealmObjectProxy;

import java.io.Closeable;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/**
 * An open Realm: reads and writes the store of its configuration's file. Writes need a write
 * transaction. Async transactions run at once on the calling thread.
 */
public class Realm implements Closeable {

    public interface Transaction {
        void execute(Realm realm);

        interface OnSuccess {
            void onSuccess();
        }

        interface OnError {
            void onError(Throwable error);
        }
    }

    final RealmStore store;
    private boolean closed;

    private Realm(RealmStore store) {
        this.store = store;
    }

    public static Realm getInstance(RealmConfiguration configuration) {
        if (configuration == null) {
            throw new IllegalArgumentException("A non-null RealmConfiguration must be provided");
        }
        return new Realm(RealmStore.open(configuration));
    }

    @Override
    public void close() {
        if (store.isInTransaction()) {
            store.cancelTransaction();
        }
        closed = true;
    }

    public boolean isClosed() {
        return closed;
    }

    private void checkOpen() {
        if (closed) {
            throw new IllegalStateException("This Realm instance has already been closed, making it unusable.");
        }
    }

    void checkInTransaction() {
        checkOpen();
        store.checkInTransaction();
    }

    List<RealmModel> rows(Class<? extends RealmModel> clazz) {
        checkOpen();
        return new ArrayList<RealmModel>(store.table(clazz).getRows());
    }

    public <E extends RealmModel> RealmQuery<E> where(Class<E> clazz) {
        checkOpen();
        store.columnInfo(clazz);
        return new RealmQuery<E>(this, clazz);
    }

    public boolean isInTransaction() {
        return store.isInTransaction();
    }

    public void beginTransaction() {
        checkOpen();
        store.beginTransaction();
    }

    public void commitTransaction() {
        checkOpen();
        store.commitTransaction();
    }

    public void cancelTransaction() {
        checkOpen();
        store.cancelTransaction();
    }

    /** Runs the transaction and commits it; if it throws, nothing it did stays and the exception is rethrown. */
    public void executeTransaction(Transaction transaction) {
        beginTransaction();
        try {
            transaction.execute(this);
        } catch (Throwable e) {
            cancelTransaction();
            throw e;
        }
        commitTransaction();
    }

    public RealmAsyncTask executeTransactionAsync(Transaction transaction, Transaction.OnSuccess onSuccess, Transaction.OnError onError) {
        try {
            executeTransaction(transaction);
        } catch (Throwable e) {
            if (onError == null) {
                throw e;
            }
            onError.onError(e);
            return new DoneTask();
        }
        if (onSuccess != null) {
            onSuccess.onSuccess();
        }
        return new DoneTask();
    }

    public RealmAsyncTask executeTransactionAsync(Transaction transaction, Transaction.OnError onError) {
        return executeTransactionAsync(transaction, null, onError);
    }

    /** The task of an async transaction that has already run: nothing is left to cancel. */
    private static class DoneTask implements RealmAsyncTask {
        private boolean cancelled;

        @Override
        public void cancel() {
            cancelled = true;
        }

        @Override
        public boolean isCancelled() {
            return cancelled;
        }
    }

    /** Copies the object (and what it links) into the Realm; a primary key already stored throws. */
    public <E extends RealmModel> E copyToRealm(E object) {
        checkInTransaction();
        return store.mediator.copyOrUpdate(this, object, false, new IdentityHashMap<RealmModel, RealmObjectProxy>());
    }

    public <E extends RealmModel> List<E> copyToRealm(Iterable<E> objects) {
        return copyAll(objects, false);
    }

    /** As copyToRealm, but an object whose primary key is stored replaces that object's values. */
    public <E extends RealmModel> E copyToRealmOrUpdate(E object) {
        checkInTransaction();
        return store.mediator.copyOrUpdate(this, object, true, new IdentityHashMap<RealmModel, RealmObjectProxy>());
    }

    public <E extends RealmModel> List<E> copyToRealmOrUpdate(Iterable<E> objects) {
        return copyAll(objects, true);
    }

    private <E extends RealmModel> List<E> copyAll(Iterable<E> objects, boolean update) {
        checkInTransaction();
        Map<RealmModel, RealmObjectProxy> cache = new IdentityHashMap<RealmModel, RealmObjectProxy>();
        List<E> copies = new ArrayList<E>();
        for (E object : objects) {
            copies.add(store.mediator.copyOrUpdate(this, object, update, cache));
        }
        return copies;
    }

    public void deleteAll() {
        checkInTransaction();
        store.deleteAll();
    }

    /**
     * The work of a proxy's copy and copyOrUpdate: finds the stored object with the same primary
     * key (update) or makes a new one through the mediator, then copies every field into it, links
     * through the mediator too.
     */
    @SuppressWarnings("unchecked")
    <E extends RealmModel> E copyOrUpdate(E object, boolean update, Map<RealmModel, RealmObjectProxy> cache) {
        checkInTransaction();
        if (object instanceof RealmObject && ((RealmObject) object).store == store) {
            return object;
        }
        RealmObjectProxy cached = cache.get(object);
        if (cached != null) {
            return (E) cached;
        }
        Class<E> clazz = (Class<E>) RealmStore.modelClass(object);
        ColumnInfo info = store.columnInfo(clazz);
        Field primaryKey = info.getPrimaryKey();
        if (update && primaryKey == null) {
            throw new IllegalArgumentException("A RealmObject with no @PrimaryKey cannot be updated: " + clazz.getSimpleName());
        }
        try {
            E target = null;
            if (primaryKey != null) {
                Object key = primaryKey.get(object);
                for (RealmModel row : store.table(clazz).getRows()) {
                    if (key == null ? primaryKey.get(row) == null : key.equals(primaryKey.get(row))) {
                        if (!update) {
                            throw new IllegalArgumentException("Primary key value already exists: " + key);
                        }
                        target = (E) row;
                    }
                }
            }
            if (target == null) {
                target = store.newObject(clazz);
            }
            cache.put(object, (RealmObjectProxy) target);
            for (Field field : info.getFields()) {
                Object value = field.get(object);
                if (value instanceof RealmModel) {
                    value = store.mediator.copyOrUpdate(this, (RealmModel) value, update, cache);
                } else if (value instanceof RealmList) {
                    RealmList<RealmModel> copies = new RealmList<RealmModel>();
                    for (RealmModel element : (RealmList<RealmModel>) value) {
                        copies.add(store.mediator.copyOrUpdate(this, element, update, cache));
                    }
                    value = copies;
                }
                field.set(target, value);
            }
            return target;
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The work of a proxy's insert: a copy whose managed object is not handed back. */
    void insert(RealmModel object, Map<RealmModel, Long> cache) {
        copyOrUpdate(object, false, new IdentityHashMap<RealmModel, RealmObjectProxy>());
        cache.put(object, (long) store.table(RealmStore.modelClass(object)).getRows().size() - 1);
    }
}
