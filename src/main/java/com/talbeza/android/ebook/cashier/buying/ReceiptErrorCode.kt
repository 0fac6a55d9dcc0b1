/*
 * Maps the codes 404, 422 and 500 to named values; fromCode returns UNKNOWN (-1) for any other
 * code, such as 200.
 */
package com.talbeza.android.ebook.cashier.buying

enum class ReceiptErrorCode private constructor(private val rawCode: Int) : ErrorCode {
    NOT_FOUND(404),
    UNPROCESSABLE(422),
    UNAVAILABLE(500),
    UNKNOWN(-1);

    override fun code(): Int {
        return rawCode
    }

    companion object {
        fun fromCode(code: Int): ReceiptErrorCode = values().firstOrNull { it.rawCode == code } ?: UNKNOWN
    }
}
