/*
 * Realm record that stores one product ID string per row, read and replaced as a list by the
 * cashier repository.
 */
package com.talbeza.android.ebook.cashier.realm

import com.talbeza.android.ebook.cashier.entity.ProductId
import io.realm.RealmObject

/**
 * Realm needs the model class to be open and to have a no-argument constructor.
 */
open class CashierEntityRealm() : RealmObject() {

    var entityId: String = ""

    constructor(productId: ProductId) : this () {
        // A null productId is stored as an empty string, because the field can't be null.
        entityId = productId.productId ?: ""
    }

}
