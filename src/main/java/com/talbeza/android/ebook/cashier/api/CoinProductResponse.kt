package com.talbeza.android.ebook.cashier.api

import com.talbeza.android.ebook.cashier.entity.ProductId
import com.squareup.moshi.Json

/**
 * APIレスポンスのコイン商品一覧を表すデータクラス
 * @param coinProducts コイン商品一覧
 */
data class CoinProductResponse(@field:Json(name = "product_coins") val coinProducts: List<ProductId>)
