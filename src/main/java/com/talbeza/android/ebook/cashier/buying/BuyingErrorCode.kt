/*
 * Maps integer billing codes to named values. fromCode scans the constants in order and falls back
 * to UNKNOWN (-1) for any unmatched code, such as 0 or 9.
 */
package com.talbeza.android.ebook.cashier.buying

enum class BuyingErrorCode private constructor(private val rawCode: Int) : ErrorCode {
    USER_CANCELED(1),
    SERVICE_UNAVAILABLE(2),
    BILLING_UNAVAILABLE(3),
    ITEM_UNAVAILABLE(4),
    DEVELOPER_ERROR(5),
    ERROR(6),
    ITEM_ALREADY_OWNED(7),
    ITEM_NOT_OWNED(8),
    UNKNOWN(-1);

    override fun code(): Int {
        return rawCode
    }

    companion object {
        fun fromCode(code: Int): BuyingErrorCode = values().firstOrNull { it.rawCode == code } ?: UNKNOWN
    }
}
