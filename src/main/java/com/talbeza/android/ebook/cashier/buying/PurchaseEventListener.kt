/*
 * Start and cancel events carry a RetryCallback. Error, finish and restore events carry
 * BuyingException, BuyingException2 and ReceiptVerificationException respectively.
 */
package com.talbeza.android.ebook.cashier.buying

/**
 * 購入フローの状態を受け取るリスナー
 */
interface PurchaseEventListener {
    fun setLoading(isPro: Boolean)
    fun onError(exception: BuyingException)
    fun onPurchaseStarted(callback: RetryCallback)
    fun onPurchaseFinished(exception: BuyingException2)
    fun onRestored(exception: ReceiptVerificationException)
    fun onPurchaseCancelled(callback: RetryCallback)
}
