// Stand-in for Realm Java (io.realm), whose native library cannot load on a JVM: an in-memory store.
package io.realm.internal;

import java.util.HashMap;
import java.util.Map;

/** The tables of one Realm file, by table name. */
public class ImplicitTransaction {
    private final Map<String, Table> tables = new HashMap<String, Table>();

    public synchronized Table getTable(String name) {
        Table table = tables.get(name);
        if (table == null) {
            table = new Table();
            tables.put(name, table);
        }
        return table;
    }
}
