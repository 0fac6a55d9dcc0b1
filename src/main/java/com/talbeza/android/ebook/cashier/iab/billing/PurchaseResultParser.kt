/*
 * Turns the outcome of the purchase screen, an activity result code plus the returned Intent, into
 * a SignedPurchase or an error code. The billing response code is read from the Intent's extras,
 * and then the activity code picks the branch. Only when both are OK are the purchase JSON and its
 * signature read and the JSON decoded with Moshi into a Purchase. The raw JSON string is kept next
 * to the decoded object in the SignedPurchase.
 */
package com.talbeza.android.ebook.cashier.iab.billing

import android.app.Activity
import android.content.Intent
import com.talbeza.android.ebook.cashier.iab.model.Purchase
import com.talbeza.android.ebook.cashier.iab.model.SignedPurchase
import com.talbeza.android.ebook.common.Result
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.Moshi
import java.io.IOException

class PurchaseResultParser : BillingBase() {

    private val moshi = Moshi.Builder().build()

    /**
     * responseCode is the Activity result code, not a billing code; the billing code comes from
     * the Intent's extras.
     */
    fun parsePurchaseResult(
        responseCode: Int,
        purchaseData: Intent?
    ): Result<Int, SignedPurchase> {
        return when {
            // A null Intent fails with RESULT_FAILURE whatever the activity code was.
            purchaseData == null -> {
                getSimpleClassName()
                Result.Failure(
                    RESULT_FAILURE
                )
            }
            else -> {
                val extras = purchaseData.extras
                // An Intent with no extras gives RESULT_FAILURE, while extras that lack
                // RESPONSE_CODE count as OK through getResponseCode.
                val resultCode = extras?.let { getResponseCode(it) } ?: RESULT_FAILURE

                when {
                    responseCode == Activity.RESULT_OK -> {
                        if (resultCode == RESULT_OK) {
                            val purchaseJson =
                                purchaseData.getStringExtra(PURCHASE_DATA_KEY)
                            val dataSignature =
                                purchaseData.getStringExtra(DATA_SIGNATURE_KEY)

                            when {
                                // Both the JSON and the signature must be present; if either is
                                // missing the call fails with RESULT_FAILURE.
                                purchaseJson != null && dataSignature != null -> {
                                    try {
                                        val adapter: JsonAdapter<Purchase> =
                                            moshi.adapter(Purchase::class.java)
                                        // Malformed JSON raises an IOException from Moshi, which
                                        // maps to RESULT_IO_ERROR (-1002).
                                        val purchase = adapter.fromJson(purchaseJson)!!
                                        val signedPurchase =
                                            SignedPurchase(
                                                purchase,
                                                dataSignature, purchaseJson
                                            )

                                        Result.Success(signedPurchase)
                                    } catch (e: IOException) {
                                        getSimpleClassName()
                                        Result.Failure(
                                            RESULT_IO_ERROR
                                        )
                                    }
                                }
                                else -> {
                                    getSimpleClassName()
                                    getSimpleClassName()
                                    "Extras: " + purchaseData.extras.toString()
                                    Result.Failure(
                                        RESULT_FAILURE
                                    )
                                }
                            }
                        } else {
                            // When the activity says OK but the billing code does not, e.g.
                            // RESULT_ITEM_UNAVAILABLE (8), that billing code is returned
                            // unchanged.
                            getSimpleClassName()
                            Result.Failure(
                                resultCode
                            )
                        }
                    }
                    // Activity.RESULT_CANCELED (0) maps to the local RESULT_CANCELED (-1005), and
                    // the billing code from the extras is ignored here.
                    responseCode == Activity.RESULT_CANCELED -> {
                        getSimpleClassName()
                        Result.Failure(
                            RESULT_CANCELED
                        )
                    }
                    else -> {
                        // Any other activity result code fails with RESULT_FAILURE.
                        getSimpleClassName()
                        Result.Failure(
                            RESULT_FAILURE
                        )
                    }
                }
            }
        }
    }

    companion object {
        /** 取引のデータキー */
        const val PURCHASE_DATA_KEY = "INAPP_PURCHASE_DATA"

        /** サイン */
        const val DATA_SIGNATURE_KEY = "INAPP_DATA_SIGNATURE"
    }
}
