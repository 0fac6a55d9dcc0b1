// Stand-in for Realm Java (io.realm), whose native library cannot load on a JVM: an in-memory store.
package io.realm;

/** A class that Realm stores. */
public interface RealmModel {
}
