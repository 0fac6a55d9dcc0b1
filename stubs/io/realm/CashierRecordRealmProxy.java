// Stand-in for the Realm proxy class generated for CashierEntityRealm (under the name the mediator gives it; it waits
// in the staged build with the mediators, under the same io/realm line):
// a managed CashierEntityRealm of the in-memory Realm store, which keeps its values in the inherited fields.
package io.realm;

import com.talbeza.android.ebook.cashier.realm.CashierEntityRealm;
import io.realm.internal.ColumnInfo;
import io.realm.internal.ImplicitTransaction;
import io.realm.internal.RealmObjectProxy;
import io.realm.internal.Table;

import java.util.Map;

public class CashierRecordRealmProxy extends CashierEntityRealm implements RealmObjectProxy {

    CashierRecordRealmProxy(ColumnInfo columnInfo) {
    }

    public static Table createTable(ImplicitTransaction transaction) {
        return transaction.getTable(getTableName());
    }

    public static ColumnInfo createColumnInfo(ImplicitTransaction transaction) {
        return new ColumnInfo(CashierEntityRealm.class);
    }

    public static String getTableName() {
        return "class_CashierEntityRealm";
    }

    public static CashierEntityRealm copyOrUpdate(Realm realm, CashierEntityRealm object, boolean update, Map<RealmModel, RealmObjectProxy> cache) {
        return realm.copyOrUpdate(object, update, cache);
    }

    public static void insert(Realm realm, CashierEntityRealm object, Map<RealmModel, Long> cache) {
        realm.insert(object, cache);
    }
}
