/*
 * Gathers the purchases of one item type that the billing service reports as owned, following
 * continuation tokens from page to page. Each page must come back OK and carry all three list
 * keys. Its data and signature lists are then paired up and decoded with Moshi. Any failure drops
 * the pages already gathered and returns only an error code.
 */
package com.talbeza.android.ebook.cashier.iab.billing

import android.content.Context
import android.os.RemoteException
import com.talbeza.android.ebook.cashier.iab.model.Purchase
import com.talbeza.android.ebook.cashier.iab.model.SignedPurchase
import com.talbeza.android.ebook.common.Result
import com.android.vending.billing.IInAppBillingService
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.Moshi
import java.io.IOException

class PurchasesApi(
    private val billingService: IInAppBillingService,
    private val context: Context
) : BillingBase() {
    private val moshi = Moshi.Builder().build()

    /**
     * アプリ内の購入情報を取得
     * @param itemType 商品タイプ
     * @return 成功すれば 購入済み商品一覧, 失敗すれば エラーコード
     */
    fun queryPurchases(itemType: String): Result<Int, List<SignedPurchase>> {
        // Fills up across all pages, but is returned only if every page succeeds.
        val purchases = arrayListOf<SignedPurchase>()

        val adapter: JsonAdapter<Purchase> = moshi.adapter(Purchase::class.java)

        try {
            // null asks for the first page, and each page's token asks for the next one.
            var continuationToken: String? = null
            do {
                val bundle = billingService.getPurchases(
                    API_VERSION, context.packageName, itemType,
                    continuationToken
                )

                val responseCode = super.getResponseCode(bundle)
                if (responseCode != RESULT_OK) {
                    return Result.Failure(
                        responseCode
                    )
                }
                // The item list key must be present even though only the data and signature lists
                // are read.
                if (!bundle.containsKey(PURCHASE_ITEM_LIST_KEY)
                    || !bundle.containsKey(PURCHASE_DATA_LIST_KEY)
                    || !bundle.containsKey(DATA_SIGNATURE_LIST_KEY)
                ) {
                    getSimpleClassName()
                    return Result.Failure(
                        RESULT_FAILURE
                    )
                }
                val purchaseDataList = bundle.getStringArrayList(PURCHASE_DATA_LIST_KEY)
                val signatureList = bundle.getStringArrayList(DATA_SIGNATURE_LIST_KEY)

                // zip pairs the i-th JSON entry with the i-th signature; if the lists differ in
                // length, the surplus entries of the longer one are dropped.
                for ((json, signature) in purchaseDataList zip signatureList) {
                    val purchase = adapter.fromJson(json)!!
                    purchases.add(SignedPurchase(purchase, signature, json))
                }
                // A missing or empty token ends the loop, so a reply with no token takes exactly
                // one call.
                continuationToken = bundle.getString(CONTINUATION_TOKEN_KEY)
            } while (!continuationToken.isNullOrEmpty())
        } catch (e: RemoteException) {
            getSimpleClassName()
            return Result.Failure(
                RESULT_REMOTE_ERROR
            )
        } catch (e: IOException) {
            // Malformed purchase JSON from Moshi ends up here and maps to RESULT_IO_ERROR.
            getSimpleClassName()
            return Result.Failure(
                RESULT_IO_ERROR
            )
        }
        return Result.Success(purchases)
    }

    companion object {
        const val PURCHASE_ITEM_LIST_KEY = "INAPP_PURCHASE_ITEM_LIST"
        const val PURCHASE_DATA_LIST_KEY = "INAPP_PURCHASE_DATA_LIST"
        const val DATA_SIGNATURE_LIST_KEY = "INAPP_DATA_SIGNATURE_LIST"
        const val CONTINUATION_TOKEN_KEY = "INAPP_CONTINUATION_TOKEN"
    }
}
