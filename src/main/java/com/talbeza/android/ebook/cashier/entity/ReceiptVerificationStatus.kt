/*
 * Maps verification outcomes to HTTP status codes, with UNKNOWN holding -1. The success, invalid
 * and error flags each pick out a separate group, and together they cover every constant.
 */
package com.talbeza.android.ebook.cashier.entity

/**
 * @property statusCode. 検証の結果を示すHTTPのステータスコード
 */
enum class ReceiptVerificationStatus(val statusCode: Int) {
    SUCCESS(200),
    NOT_FOUND(404),
    UNPROCESSABLE(422),
    UNAVAILABLE(500),
    UNKNOWN(-1);

    val success: Boolean get() = this == SUCCESS
    val invalid: Boolean get() = this == NOT_FOUND || this == UNPROCESSABLE
    val error: Boolean get() = this == UNAVAILABLE || this == UNKNOWN

    companion object {
    }
}
