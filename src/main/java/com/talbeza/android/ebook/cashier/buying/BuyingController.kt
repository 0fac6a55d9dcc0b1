/*
 * Interface for something that is started and given a BuyingView to report to.
 */
package com.talbeza.android.ebook.cashier.buying

interface BuyingController {
    fun start()
    fun setView(view: BuyingView)
}
