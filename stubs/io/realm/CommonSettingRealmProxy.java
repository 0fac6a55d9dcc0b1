// Stand-in for the Realm proxy class generated for SyncTimestamps (under the name the mediator gives it; it waits
// in the staged build with the mediators, under the same io/realm line):
// a managed SyncTimestamps of the in-memory Realm store, which keeps its values in the inherited fields.
package io.realm;

import com.talbeza.android.ebook.common.realm.SyncTimestamps;
import io.realm.internal.ColumnInfo;
import io.realm.internal.ImplicitTransaction;
import io.realm.internal.RealmObjectProxy;
import io.realm.internal.Table;

import java.util.Map;

public class CommonSettingRealmProxy extends SyncTimestamps implements RealmObjectProxy {

    CommonSettingRealmProxy(ColumnInfo columnInfo) {
    }

    public static Table createTable(ImplicitTransaction transaction) {
        return transaction.getTable(getTableName());
    }

    public static ColumnInfo createColumnInfo(ImplicitTransaction transaction) {
        return new ColumnInfo(SyncTimestamps.class);
    }

    public static String getTableName() {
        return "class_SyncTimestamps";
    }

    public static SyncTimestamps copy(Realm realm, SyncTimestamps object, Map<RealmModel, RealmObjectProxy> cache) {
        return realm.copyOrUpdate(object, false, cache);
    }

    public static void insert(Realm realm, SyncTimestamps object, Map<RealmModel, Long> cache) {
        realm.insert(object, cache);
    }
}
