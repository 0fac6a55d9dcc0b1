/*
 * Wraps a billing SKU record as an immutable product entity, turning its micro-unit price into a
 * decimal amount and copying the other fields unchanged. Equality, hashing and the text form all
 * use the same six fields.
 */
package com.talbeza.android.ebook.cashier.entity

import com.talbeza.android.ebook.cashier.iab.model.SkuDetails
import java.math.BigDecimal

/**
 * 商品詳細を示すEntityクラス
 */
class ProductDetail private constructor(
    val productId: String?,
    val price: String?,
    val priceAmount: BigDecimal,
    val priceCurrencyCode: String?,
    val title: String?,
    val description: String?
) {

    /**
     * priceAmount is the micro-unit value divided by one million. Dividing by a power of ten
     * always terminates, so divide needs no rounding mode. For example, 1990000 micros gives 1.99.
     */
    constructor(skuDetails: SkuDetails) : this(
        productId = skuDetails.productId,
        price = skuDetails.price,
        priceAmount = BigDecimal(skuDetails.priceAmountMicros).divide(BigDecimal(1_000_000)),
        priceCurrencyCode = skuDetails.priceCurrencyCode,
        title = skuDetails.title,
        description = skuDetails.description
    )

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is ProductDetail) return false
        if (other.productId != productId) return false
        if ((other as ProductDetail).price != price) return false
        // BigDecimal equality also compares scale, so 1.99 and 1.990 count as different here.
        if ((other as ProductDetail).priceAmount != priceAmount) return false
        if ((other as ProductDetail).priceCurrencyCode != priceCurrencyCode) return false
        if ((other as ProductDetail).title != title) return false
        if ((other as ProductDetail).description != description) return false
        return true
    }

    override fun hashCode(): Int {
        // Kotlin's hashCode on a null reference returns 0, so null fields hash without throwing.
        var result = productId.hashCode()
        result = 31 * result + price.hashCode()
        result = 31 * result + priceAmount.hashCode()
        result = 31 * result + priceCurrencyCode.hashCode()
        result = 31 * result + title.hashCode()
        result = 31 * result + description.hashCode()
        return result
    }

    override fun toString(): String {
        return "CoinProductDetail(" +
                "productId=$productId, " +
                "price=$price, " +
                "priceAmount=$priceAmount, " +
                "priceCurrencyCode=$priceCurrencyCode, " +
                "title=$title, " +
                "description=$description" +
                ")"
    }
}
