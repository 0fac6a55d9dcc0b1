/*
 * Callbacks a host implements to act on navigation, login and purchase events reported by
 * EbookWebViewClient, plus a nested callback for passing coin prices back.
 */
package com.talbeza.android.ebook.common.webview

import com.talbeza.android.ebook.common.ContentFormat
import com.talbeza.android.ebook.common.ContentType

interface EbookWebViewListener {
    fun onLoginCompleted()
    fun openBookShelves()
    fun openPendingUrl()
    fun openTopPage()
    fun openContent(id: Long, title: String?, type: ContentType?, format: ContentFormat?)
    fun buyCoin(productId: String)
    fun onContentComplete()
    fun updateBookIds(bookIds: List<Long>)
    interface CoinPricesCallback {
        fun onCoinPricesReceived(coinPriceMap: Map<String, String>)
    }

    /**
     * EbookWebViewClient calls this on store pages to hand over a CoinPricesCallback.
     */
    fun onError(callback: CoinPricesCallback)
}
