/*
 * Carries a caller-supplied error code for billing failures, with an optional cause.
 */
package com.talbeza.android.ebook.cashier

import com.talbeza.android.ebook.common.EbookException

/**
 * 課金処理のエラーが発生したことを表す例外。各種処理に固有のエラーコードを保持する。
 */
class CashierException(val code: Int, cause: Throwable?) : EbookException(null, cause) {

    constructor(code: Int) : this(code, null)
}
