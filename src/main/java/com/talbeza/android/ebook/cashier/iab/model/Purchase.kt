/*
 * Moshi model of one purchase record from the billing service's JSON, with each property bound
 * through @field:Json to the JSON key of the same name. Only orderId, productId, developerPayload
 * and purchaseToken are public, and ConsumeApi reads purchaseToken.
 */
package com.talbeza.android.ebook.cashier.iab.model

import com.squareup.moshi.Json

data class Purchase(
    @field:Json(name = "autoRenewing") private var autoRenewing: Boolean,
    @field:Json(name = "orderId") var orderId: String?,
    @field:Json(name = "packageName") private var packageName: String?,
    @field:Json(name = "productId") var productId: String?,
    @field:Json(name = "purchaseTime") private var purchaseTime: Long,
    @field:Json(name = "purchaseState") private var purchaseState: Int,
    @field:Json(name = "developerPayload") var developerPayload: String?,
    @field:Json(name = "purchaseToken") var purchaseToken: String?
)
