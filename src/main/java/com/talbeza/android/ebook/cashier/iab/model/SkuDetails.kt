/*
 * Moshi model of one product's details entry, bound property by property to the service's JSON
 * keys. priceAmountMicros holds the price in millionths of the currency unit, e.g. 1990000 for
 * 1.99.
 */
package com.talbeza.android.ebook.cashier.iab.model

import com.squareup.moshi.Json

data class SkuDetails(
     @field:Json(name = "productId") var productId: String?,
     @field:Json(name = "type") private var type: String?,
     @field:Json(name = "price") var price: String?,
     @field:Json(name = "price_amount_micros") var priceAmountMicros: Long,
     @field:Json(name = "price_currency_code") var priceCurrencyCode: String?,
     @field:Json(name = "title") var title: String?,
     @field:Json(name = "description") var description: String?
)
