/*
 * Base exception carrying an ErrorCode; it passes a null message and the cause to BaseException.
 */
package com.talbeza.android.ebook.cashier.buying

import com.talbeza.android.ebook.common.BaseException

open class CodedException(open val code: ErrorCode, cause: Throwable?) : BaseException(null, cause)
