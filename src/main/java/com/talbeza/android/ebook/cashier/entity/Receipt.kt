/*
 * Pairs a signed purchase's raw JSON and signature with the price and currency taken from a
 * matching product detail. Equality and hashing use all four fields.
 */
package com.talbeza.android.ebook.cashier.entity

import com.talbeza.android.ebook.cashier.iab.model.SignedPurchase
import java.math.BigDecimal

/**
 * 購入済商品のレシートを示すEntityクラス
 * @property rawData 購入済商品情報の文字列
 * @property signature 購入アクションの署名データ
 * @property price 商品の価格
 * @property currency 商品の通貨情報
 */
class Receipt private constructor(
    val rawData: String?,
    val signature: String?,
    val price: BigDecimal?,
    val currency: String?
) {
    /**
     * The detail may be null. In that case price and currency stay null, while rawData and
     * signature are still taken from the purchase.
     */
    constructor(purchase: SignedPurchase, detail: ProductDetail?) : this(
        rawData = purchase.rawJson,
        signature = purchase.signature,
        price = detail?.priceAmount,
        currency = detail?.priceCurrencyCode
    )

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is Receipt) return false
        if (other.rawData != rawData) return false
        if ((other as Receipt).signature != signature) return false
        if ((other as Receipt).price != price) return false
        if ((other as Receipt).currency != currency) return false
        return true
    }

    /**
     * Null fields contribute 0 to the hash, which matches equals treating two nulls as equal.
     */
    override fun hashCode(): Int {
        var result = rawData.hashCode()
        result = 31 * result + signature.hashCode()
        result = 31 * result + price.hashCode()
        result = 31 * result + currency.hashCode()
        return result
    }

    override fun toString(): String {
        return "Receipt(rawData=$rawData, signature=$signature, price=$price, currency=$currency)"
    }
}
