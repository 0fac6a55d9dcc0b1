/*
 * Pairs a decoded Purchase with its signature and the exact JSON string it was decoded from.
 */
package com.talbeza.android.ebook.cashier.iab.model

data class SignedPurchase(
    val purchase: Purchase,
    val signature: String,
    val rawJson: String
)
