// Stand-in for Realm Java (io.realm), whose native library cannot load on a JVM: an in-memory store.
package io.realm;

import java.util.ArrayList;

/** A to-many link; the copy in a managed object holds managed objects. */
public class RealmList<E extends RealmModel> extends ArrayList<E> {
    public void deleteAllFromRealm() {
        for (E element : new ArrayList<E>(this)) {
            if (element instanceof RealmObject && ((RealmObject) element).isManaged()) {
                ((RealmObject) element).deleteFromRealm();
            }
        }
        clear();
    }
}
