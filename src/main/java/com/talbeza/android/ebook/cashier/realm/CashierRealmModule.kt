package com.talbeza.android.ebook.cashier.realm

import io.realm.annotations.RealmModule

/**
 * The schema of cashier.realm: CashierEntityRealm, as io.realm.CashierRealmModuleMediator lists them.
 */
@RealmModule
class CashierRealmModule
