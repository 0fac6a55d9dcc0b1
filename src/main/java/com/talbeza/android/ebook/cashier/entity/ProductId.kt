/*
 * Holds a single product identifier that Moshi maps to the JSON key id. Two instances are equal
 * when their identifiers match, and a null identifier hashes to 0.
 */
package com.talbeza.android.ebook.cashier.entity

import com.squareup.moshi.Json

/**
 * 商品IDを示すEntityクラス
 * @property productId 商品ID
 */
class ProductId(
    @field:Json(name = "id") val productId: String?
) {

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is ProductId) return false
        if (other.productId != productId) return false
        return true
    }

    override fun hashCode(): Int {
        return productId.hashCode()
    }

    override fun toString(): String {
        return "CoinProduct(id=$productId)"
    }
}
