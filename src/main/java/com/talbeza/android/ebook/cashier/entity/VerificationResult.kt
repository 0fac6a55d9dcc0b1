/*
 * Couples a verification status with an optional message. Two results are equal when both the
 * status and the message match.
 */
package com.talbeza.android.ebook.cashier.entity

/**
 * @property status. 検証の結果を示すステータス
 * @property message. 検証結果のメッセージ
 */
class VerificationResult @JvmOverloads constructor(
    val status: ReceiptVerificationStatus,
    val message: String? = null
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is VerificationResult) return false
        if (other.status != status) return false
        if ((other as VerificationResult).message != message) return false
        return true
    }

    override fun hashCode(): Int {
        var result = status.hashCode()
        // A null message hashes as 0.
        result = 31 * result + message.hashCode()
        return result
    }

    override fun toString(): String {
        return "ReceiptVerificationResult(status=$status, message=$message)"
    }

    companion object {
    }
}
