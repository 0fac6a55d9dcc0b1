// Stand-in for Realm Java (io.realm), whose native library cannot load on a JVM: an in-memory store.
package io.realm.internal;

/** Implemented by the proxy classes: an object of one is managed by a Realm. */
public interface RealmObjectProxy {
}
