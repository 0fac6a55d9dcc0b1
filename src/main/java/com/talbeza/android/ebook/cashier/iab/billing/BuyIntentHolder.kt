/*
 * Holds the two string keys used for the buy request Intent, in the companion, so they can be read
 * without an instance.
 */
package com.talbeza.android.ebook.cashier.iab.billing

import android.content.Context

/**
 * 購入処理リクエスト用のIntentに関するキーを定義するクラス
 */
internal class BuyIntentHolder(val context: Context) : BillingBase() {

    companion object BuyIntentHolderCompanion {
        val buyIntentKey = "BUY_INTENT_KEY"
        val buyIntent = "BUY_INTENT"
    }
}
