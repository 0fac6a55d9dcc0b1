/*
 * Pairs a BuyingErrorCode with a cause, narrowing CodedException's code type.
 */
package com.talbeza.android.ebook.cashier.buying

class BuyingException(override val code: BuyingErrorCode, cause: Throwable?) : CodedException(code, cause)
