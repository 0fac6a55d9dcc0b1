// Stand-in for Realm Java (io.realm), whose native library cannot load on a JVM: an in-memory store.
package io.realm.internal;

import io.realm.RealmModel;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The rows of one model class: its managed objects. */
public class Table {
    private final List<RealmModel> rows = new CopyOnWriteArrayList<RealmModel>();

    public List<RealmModel> getRows() {
        return rows;
    }
}
