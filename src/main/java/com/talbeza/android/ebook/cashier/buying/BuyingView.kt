/*
 * Callbacks that receive a purchase error, a success flag and a finish signal.
 */
package com.talbeza.android.ebook.cashier.buying

interface BuyingView {
    fun onError(exception: CodedException)
    fun onComplete(success: Boolean)
    fun onFinished()
}
