/*
 * Looks up the details for a list of product IDs of one item type and decodes each returned JSON
 * entry into a SkuDetails. The IDs go to the service in a Bundle under ITEM_ID_LIST. The reply is
 * judged first by whether DETAILS_LIST is present and only then by its response code. Service
 * errors map to RESULT_REMOTE_ERROR and decoding errors to RESULT_IO_ERROR.
 */
package com.talbeza.android.ebook.cashier.iab.billing

import android.content.Context
import android.os.Bundle
import android.os.RemoteException
import com.talbeza.android.ebook.cashier.iab.model.SkuDetails
import com.talbeza.android.ebook.common.Result
import com.android.vending.billing.IInAppBillingService
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.Moshi
import java.io.IOException

class SkuDetailsApi(
    private val billingService: IInAppBillingService,
    private val context: Context
) : BillingBase() {

    /** Moshi Instance */
    private val moshi = Moshi.Builder().build()

    /**
     * SkuDetails 取得
     */
    fun querySkuDetails(
        itemType: String?,
        itemIdList: List<String?>
    ): Result<Int, List<SkuDetails>> {
        // query item details
        val queryBundle = Bundle()
        // The IDs are copied into an ArrayList because Bundle stores string lists only as
        // ArrayList.
        queryBundle.putStringArrayList(ITEM_ID_LIST_KEY, ArrayList(itemIdList))
        try {
            val response =
                billingService.getSkuDetails(API_VERSION, context.packageName, itemType, queryBundle)
            // Without DETAILS_LIST the call fails. A non-OK code is passed through, and an OK code
            // becomes RESULT_FAILURE because there is nothing to decode.
            if (!response.containsKey(DETAILS_LIST_KEY)) {
                val responseCode = super.getResponseCode(response)
                return if (responseCode == RESULT_OK) {
                    getSimpleClassName()
                    Result.Failure(
                        RESULT_FAILURE
                    )
                } else {
                    Result.Failure(
                        responseCode
                    )
                }
            } else {
                val adapter: JsonAdapter<SkuDetails> = moshi.adapter(SkuDetails::class.java)
                val responseList = response.getStringArrayList(DETAILS_LIST_KEY)

                // Results keep the service's order; one malformed entry fails the whole call with
                // RESULT_IO_ERROR.
                return Result.Success(responseList.map { adapter.fromJson(it)!! })
            }
        } catch (e: RemoteException) {
            getSimpleClassName()
            return Result.Failure(
                RESULT_REMOTE_ERROR
            )
        } catch (e: IOException) {
            getSimpleClassName()
            return Result.Failure(
                RESULT_IO_ERROR
            )
        }
    }

    companion object {
        private const val DETAILS_LIST_KEY = "DETAILS_LIST"
        private const val ITEM_ID_LIST_KEY = "ITEM_ID_LIST"
    }
}
