/*
 * Fetches the recommended contents for a series and exposes the result as a jdeferred promise. It
 * follows the same flow as BookshelfContentRepository: store the server time from a successful
 * body, resolve with the parsed list, map HTTP error statuses to exception types, and wrap
 * transport failures in BaseException.
 */
package com.talbeza.android.ebook.bookshelf.api

import com.talbeza.android.ebook.bookshelf.model.RecommendedContent
import com.talbeza.android.ebook.bookshelf.repository.RecommendedContentApi
import com.talbeza.android.ebook.common.AuthException
import com.talbeza.android.ebook.common.BaseException
import com.talbeza.android.ebook.common.RateLimitException
import com.talbeza.android.ebook.common.ServiceUnavailableException
import com.talbeza.android.ebook.common.api.CountedApiResponse
import com.talbeza.android.ebook.common.api.ErrorMessages
import com.talbeza.android.ebook.common.api.ServiceProvider
import com.talbeza.android.ebook.common.sync.ApiConfig
import org.jdeferred.Promise
import org.jdeferred.impl.DeferredObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class RecommendedContentRepository(
    private val serviceProvider: ServiceProvider<BookshelfApiService>,
    private val serverClock: ApiConfig
): RecommendedContentApi {
    /**
     * The returned promise is settled from the Retrofit callback, so a caller attaches its done
     * and fail handlers to the promise instead of waiting on a result.
     */
    override fun fetchRecommendations(seriesId: Long): Promise<List<RecommendedContent>, BaseException, Unit> {
        val deferred = DeferredObject<List<RecommendedContent>, BaseException, Unit>()
        serviceProvider.service.getRecommended(seriesId).enqueue(object : Callback<CountedApiResponse<RecommendedResponse>> {
            override fun onResponse(
                call: Call<CountedApiResponse<RecommendedResponse>>,
                response: Response<CountedApiResponse<RecommendedResponse>>
            ) {
                if (response.isSuccessful) {
                    try {
                        // A BaseException thrown while reading or storing the server time rejects
                        // the promise before the recommendations are read.
                        response.body()!!.serverTime.also {
                            serverClock.setLastServerTime(it)
                        }
                    } catch (e: BaseException) {
                        deferred.reject(e)
                        return
                    }
                    // The body's RecommendedContent objects are resolved as they are, with no
                    // further conversion.
                    val related: List<RecommendedContent> = response.body()!!.response!!.contents
                    deferred.resolve(related)
                } else {
                    val errorMessage =
                        ErrorMessages.parseErrorMessage(response, serviceProvider.errorJsonAdapter)
                    // 401 and 403 map to AuthException, 503 to ServiceUnavailableException, and
                    // ErrorMessages.upgradeRequiredCode to RateLimitException. Any other status
                    // becomes a plain BaseException carrying the parsed message.
                    val e = when (response.code()) {
                        401 -> AuthException(errorMessage)
                        403 -> AuthException(errorMessage)
                        503 -> ServiceUnavailableException(errorMessage)
                        ErrorMessages.upgradeRequiredCode -> RateLimitException(errorMessage)
                        else -> BaseException(errorMessage)
                    }

                    deferred.reject(e)
                }
            }

            // Reached only when no HTTP response arrived. The throwable is always wrapped in a new
            // BaseException.
            override fun onFailure(call: Call<CountedApiResponse<RecommendedResponse>>, t: Throwable) {
                deferred.reject(BaseException(t))
            }
        })

        return deferred
    }

}
