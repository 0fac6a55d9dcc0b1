/*
 * Holds the receipt verifier and purchase consumer that PurchaseRestorer calls during restore.
 */
package com.talbeza.android.ebook.cashier.buying

import com.talbeza.android.ebook.cashier.api.ReceiptVerifier

internal
class PurchaseConsumer(internal val api: ReceiptVerifier,
                       internal val iabConsumer: IabConsumer) {

    private val tag = this::class.java.simpleName

}
