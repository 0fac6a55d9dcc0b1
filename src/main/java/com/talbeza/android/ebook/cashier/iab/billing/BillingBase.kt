/*
 * Common base for the billing API wrappers. It supplies the API version, bundle key, item types
 * and response codes, and reads the service's response code from a result Bundle. The service
 * codes shown are 0 and above and the local codes are negative, so the two sets do not overlap.
 */
package com.talbeza.android.ebook.cashier.iab.billing

import android.os.Bundle

open class BillingBase {

    fun getSimpleClassName(): String {
        return javaClass.simpleName
    }

    /** レスポンス結果を解析 */
    fun getResponseCode(bundle: Bundle): Int {
        // A missing code counts as success. The code may arrive as an Int or a Long, and a Long is
        // narrowed, e.g. 7L gives 7. A value of any other type yields RESULT_FAILURE (-1).
        val responseCode = bundle.get(responseCodeKey)
        return if (responseCode == null) {
            getSimpleClassName()
            RESULT_OK
        } else if (responseCode is Int) {
            responseCode
        } else if (responseCode is Long) {
            responseCode.toInt()
        } else {
            getSimpleClassName()
            RESULT_FAILURE
        }
    }

    /** 各種パラメーター */
    companion object {
        /**
         * Passed with each service call made by the API classes.
         */
        const val API_VERSION = 3

        /** レスポンスコード取得のキー */
        const val responseCodeKey = "RESPONSE_CODE"

        // Billing response codes
        const val RESULT_OK = 0
        const val RESULT_USER_CANCELED = 1
        const val RESULT_BILLING_UNAVAILABLE = 2
        const val RESULT_ITEM_UNAVAILABLE = 8

        // Local error codes
        const val RESULT_FAILURE = -1
        const val RESULT_REMOTE_ERROR = -1001
        const val RESULT_IO_ERROR = -1002
        const val RESULT_SEND_FAILED = -1004
        const val RESULT_CANCELED = -1005
        const val RESULT_LOCAL_ERROR = -1011
        // No connection to the billing service: the same local error as in buying and consuming
        const val SERVICE_CONNECTION_FAILED = RESULT_LOCAL_ERROR

        const val INAPP_TYPE = "inapp"
        const val SUBS_TYPE = "subs"
        // Coins are one-time in-app items
        const val DEFAULT_BILLING_TYPE = INAPP_TYPE
    }
}
