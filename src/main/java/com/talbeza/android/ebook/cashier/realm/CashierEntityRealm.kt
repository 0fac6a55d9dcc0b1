package com.talbeza.android.ebook.cashier.realm

import com.talbeza.android.ebook.cashier.entity.ProductId
import io.realm.aa

open class CashierEntityRealm() : aa() {

    /**
     * Stays empty unless the ProductId constructor or a caller sets it.
     */
    var entityId: String = ""

    constructor(productId: ProductId) : this () {
        entityId = productId.productId
    }

}
