/*
 * Sends a purchase receipt to the server and reports the outcome through a promise. Server
 * answers, including error statuses, resolve with a VerificationResult; the promise rejects only
 * on network failures and on failures to record the server time.
 */
package com.talbeza.android.ebook.cashier.api

import com.talbeza.android.ebook.cashier.entity.Receipt
import com.talbeza.android.ebook.cashier.entity.ReceiptVerificationStatus
import com.talbeza.android.ebook.cashier.entity.VerificationResult
import com.talbeza.android.ebook.common.EbookException
import com.talbeza.android.ebook.common.api.ServerTimeApiResponse
import com.talbeza.android.ebook.common.api.ServiceProvider
import com.talbeza.android.ebook.common.sync.ApiConfig
import org.jdeferred.Promise
import org.jdeferred.impl.DeferredObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.io.IOException

class ReceiptVerifier(
    private val serviceProvider: ServiceProvider<CashierApiService>,
    private val serverClock: ApiConfig
) {

    private val tag = javaClass.simpleName

    /**
     * 課金時にデバイスから送信される領収書を検証する。
     * @param receipt 検証する領収書
     * @return 失敗した場合、その理由。成功した場合、検証結果
     */
    fun verifyReceipt(receipt: Receipt): Promise<VerificationResult, EbookException, Unit> {
        val deferred = DeferredObject<VerificationResult, EbookException, Unit>()
        // The request runs asynchronously, so the returned promise is still pending when
        // verifyReceipt returns.
        serviceProvider.service.postBuyCoin(receipt.rawData, receipt.signature, receipt.price, receipt.currency)
            .enqueue(object : Callback<ServerTimeApiResponse> {
                override fun onResponse(call: Call<ServerTimeApiResponse>, response: Response<ServerTimeApiResponse>) {
                    if (response.isSuccessful) {
                        try {
                            // A successful body is assumed to be present, and its server time is
                            // stored before success is reported. The early return keeps a deferred
                            // that was already rejected from also being resolved.
                            serverClock.setLastServerTime(response.body()!!.serverTime)
                        } catch (e: EbookException) {
                            deferred.reject(e)
                            return
                        }
                        deferred.resolve(VerificationResult(ReceiptVerificationStatus.SUCCESS))
                    } else {
                        val errorBody = response.errorBody()!!.string()
                        val errorResponse = parseErrorResponse(errorBody)
                        if (errorResponse != null) {
                            val statusCode = response.code()
                            val errorDescription = errorResponse.errorDescription
                            // Maps the HTTP code to the first status whose statusCode equals it; a
                            // code that matches no status becomes UNKNOWN and still carries the
                            // server's description.
                            val status = ReceiptVerificationStatus.values().firstOrNull { it.statusCode == statusCode }
                                ?: ReceiptVerificationStatus.UNKNOWN
                            deferred.resolve(VerificationResult(status, errorDescription))
                        } else {
                            // An error body that cannot be parsed still resolves the promise, as
                            // UNKNOWN with no description.
                            deferred.resolve(VerificationResult(ReceiptVerificationStatus.UNKNOWN))
                        }
                    }
                }

                override fun onFailure(call: Call<ServerTimeApiResponse>, t: Throwable) {
                    deferred.reject(EbookException(t))
                }
            })
        return deferred
    }

    private fun parseErrorResponse(errorBody: String): ReceiptVerificationErrorResponse? {
        val errorJsonAdapter = serviceProvider.moshi.adapter(ReceiptVerificationErrorResponse::class.java)
        // Malformed JSON surfaces as an IOException and yields null, which the caller treats as an
        // unparseable body.
        return try {
            errorJsonAdapter.fromJson(errorBody)
        } catch (e: IOException) {
            null
        }
    }
}
