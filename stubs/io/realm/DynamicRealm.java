// Stand-in for Realm Java (io.realm), whose native library cannot load on a JVM: an in-memory store.
package io.realm;

/** The Realm a migration gets; the in-memory store keeps no old schema, so it offers nothing to change. */
public class DynamicRealm {
    DynamicRealm() {
    }
}
