// Stand-in for the Realm proxy class generated for SeriesRecord (under the name the mediator gives it; it waits
// in the staged build with the mediators, under the same io/realm line):
// a managed SeriesRecord of the in-memory Realm store, which keeps its values in the inherited fields.
package io.realm;

import com.talbeza.android.ebook.bookshelf.realm.SeriesRecord;
import io.realm.internal.ColumnInfo;
import io.realm.internal.ImplicitTransaction;
import io.realm.internal.RealmObjectProxy;
import io.realm.internal.Table;

import java.util.Map;

public class BookshelfItemRealmProxy extends SeriesRecord implements RealmObjectProxy {

    BookshelfItemRealmProxy(ColumnInfo columnInfo) {
    }

    public static Table createTable(ImplicitTransaction transaction) {
        return transaction.getTable(getTableName());
    }

    public static ColumnInfo createColumnInfo(ImplicitTransaction transaction) {
        return new ColumnInfo(SeriesRecord.class);
    }

    public static String getTableName() {
        return "class_SeriesRecord";
    }

    public static SeriesRecord copyOrUpdate(Realm realm, SeriesRecord object, boolean update, Map<RealmModel, RealmObjectProxy> cache) {
        return realm.copyOrUpdate(object, update, cache);
    }

    public static void insert(Realm realm, SeriesRecord object, Map<RealmModel, Long> cache) {
        realm.insert(object, cache);
    }
}
