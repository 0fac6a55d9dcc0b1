/*
 * Verification error carrying a ReceiptErrorCode; the cause is optional and defaults to null.
 */
package com.talbeza.android.ebook.cashier.buying

class ReceiptVerificationException(
        val errorCode: ReceiptErrorCode,
        cause: Throwable? = null)
    : CodedException(errorCode, cause)
