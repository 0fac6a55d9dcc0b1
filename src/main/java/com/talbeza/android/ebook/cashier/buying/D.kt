package com.talbeza.android.ebook.cashier.buying

import android.util.Log

/**
 * Debug log of the coin buying flow.
 */
internal object D {
    fun debug2(message: () -> String) {
        Log.d(CoinBuyingPresenter::class.java.simpleName, message())
    }
}
