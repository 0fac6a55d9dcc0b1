/*
 * Anything that exposes its error as an integer code.
 */
package com.talbeza.android.ebook.cashier.buying

interface ErrorCode {
    fun code(): Int
}
