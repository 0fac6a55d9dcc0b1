// Stand-in for Realm Java (io.realm), whose native library cannot load on a JVM: an in-memory store.
package io.realm;

/** Base of the model classes. An object is managed once a Realm has copied it into its store. */
public abstract class RealmObject implements RealmModel {
    /** The store that manages this object, or null while it is unmanaged. */
    transient RealmStore store;

    public void deleteFromRealm() {
        if (store == null) {
            throw new IllegalStateException("Object malformed: this object is not managed by a Realm.");
        }
        store.delete(this);
    }

    public boolean isManaged() {
        return store != null;
    }
}
