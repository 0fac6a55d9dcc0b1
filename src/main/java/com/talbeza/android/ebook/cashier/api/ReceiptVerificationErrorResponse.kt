/*
 * Moshi maps a JSON error body's "error" and "error_description" keys onto two nullable strings.
 */
package com.talbeza.android.ebook.cashier.api

import com.squareup.moshi.Json

internal data class ReceiptVerificationErrorResponse(
        @field:Json(name = "error")
        val error: String?,
        @field:Json(name = "error_description")
        val errorDescription: String?)
