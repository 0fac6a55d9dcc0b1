// Stand-in for Realm Java (io.realm), whose native library cannot load on a JVM: an in-memory store.
package io.realm;

public interface RealmAsyncTask {
    void cancel();

    boolean isCancelled();
}
