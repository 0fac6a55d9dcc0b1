/*
 * Implements BookshelfApi by enqueuing the bookshelf Retrofit calls and settling a jdeferred
 * promise from the callback. On a successful response each method first stores the body's server
 * time in the ApiConfig clock, then maps the body to model objects. On an HTTP error the error
 * body is parsed into a message, and the status code picks the exception type. A transport failure
 * becomes a BaseException wrapping the throwable.
 */
package com.talbeza.android.ebook.bookshelf.api

import com.talbeza.android.ebook.bookshelf.ReadingProgressStatus
import com.talbeza.android.ebook.bookshelf.model.Content
import com.talbeza.android.ebook.bookshelf.repository.BookshelfApi
import com.talbeza.android.ebook.common.AuthException
import com.talbeza.android.ebook.common.BaseException
import com.talbeza.android.ebook.common.RateLimitException
import com.talbeza.android.ebook.common.ServiceUnavailableException
import com.talbeza.android.ebook.common.api.CountedApiResponse
import com.talbeza.android.ebook.common.api.ErrorMessages
import com.talbeza.android.ebook.common.api.PaginatedApiResponse
import com.talbeza.android.ebook.common.api.ServerTimeApiResponse
import com.talbeza.android.ebook.common.api.ServiceProvider
import com.talbeza.android.ebook.common.entities.PaginatedEntities
import com.talbeza.android.ebook.common.sync.ApiConfig
import org.jdeferred.Promise
import org.jdeferred.impl.DeferredObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.util.Calendar
import java.util.Date
import java.util.GregorianCalendar
import java.util.Locale
import java.util.TimeZone

class BookshelfContentRepository(
    private val serviceProvider: ServiceProvider<BookshelfApiService>,
    private val serverClock: ApiConfig
) : BookshelfApi {

    /**
     * Resolves with the page of contents together with the server time that came with it, so
     * callers can use one clock value for the whole page.
     */
    override fun fetchPage(
        headId: Long,
        perTime: Int
    ): Promise<Pair<PaginatedEntities<Content>, Date?>, BaseException, Unit> {
        val deferred = DeferredObject<Pair<PaginatedEntities<Content>, Date?>, BaseException, Unit>()
        serviceProvider.service.getContents(headId, perTime).enqueue(object : Callback<PaginatedApiResponse<ContentsResponse>> {
            override fun onResponse(call: Call<PaginatedApiResponse<ContentsResponse>>, response: Response<PaginatedApiResponse<ContentsResponse>>) {
                if (response.isSuccessful) {
                    // If reading or storing the server time throws a BaseException, the promise is
                    // rejected and the contents are never parsed.
                    val serverTime = try {
                        response.body()!!.serverTime.also { serverClock.setLastServerTime(it) }
                    } catch (e: BaseException) {
                        deferred.reject(e)
                        return
                    }
                    // Each ContentSeriesPair becomes a Content that carries its series.
                    val contents = (response.body()!!.response!!.contents.map { it.toContent() })
                    val count = response.body()!!.count
                    val nextHeadId = response.body()!!.pagination!!.nextHeadId
                    deferred.resolve(PaginatedEntities(contents, count, nextHeadId) to serverTime)
                } else {
                    val errorMessage = ErrorMessages.parseErrorMessage(response, serviceProvider.errorJsonAdapter)
                    // The branches are checked in order: 401 and 403 both mean an auth failure,
                    // 503 means the service is unavailable, and ErrorMessages.upgradeRequiredCode
                    // maps to RateLimitException. Any other status, or an upgrade code equal to
                    // one already listed, falls through to an earlier branch or to BaseException.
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

            // Reached only when no HTTP response arrived, for example on a network error. The
            // throwable is wrapped even when it is already a BaseException.
            override fun onFailure(call: Call<PaginatedApiResponse<ContentsResponse>>, t: Throwable) {
                val e = BaseException(t)
                deferred.reject(e)
            }
        })
        return deferred
    }

    /**
     * Follows the same flow as fetchPage, but resolves only with the list. The count and server
     * time are used only for the clock update.
     */
    override fun fetchByIds(contentIds: List<Long>): Promise<List<Content>, BaseException, Unit> {
        val deferred = DeferredObject<List<Content>, BaseException, Unit>()
        serviceProvider.service.getContentsById(contentIds).enqueue(object : Callback<CountedApiResponse<ContentsResponse>> {
            override fun onResponse(call: Call<CountedApiResponse<ContentsResponse>>, response: Response<CountedApiResponse<ContentsResponse>>) {
                if (response.isSuccessful) {
                    try {
                        response.body()!!.serverTime
                            .also { serverClock.setLastServerTime(it) }
                    } catch (e: BaseException) {
                        deferred.reject(e)
                        return
                    }
                    val contents = response.body()!!.response!!.contents.map { it.toContent() }
                    deferred.resolve(contents)
                } else {
                    val errorMessage = ErrorMessages.parseErrorMessage(response, serviceProvider.errorJsonAdapter)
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

            override fun onFailure(call: Call<CountedApiResponse<ContentsResponse>>, t: Throwable) {
                val e = BaseException(t)
                deferred.reject(e)
            }
        })
        return deferred
    }

    /**
     * Resolves with the same Content that was passed in, not with server data, once the server
     * accepts the update.
     */
    override fun upsert(content: Content): Promise<Content, BaseException, Unit> {
        // Formats the date in the repository's GMT timeZone as
        // year-month-dayThour:minute:second.millis with a Z suffix. For example, epoch millisecond
        // 0 becomes 1970-01-01T00:00:00.000Z.
        fun Date.toIso8601String(): String {
            val gc = GregorianCalendar(timeZone, Locale.US).also {
                it.time = this
            }

            val builder = StringBuilder(24)
            // Left-pads with zeros up to width. repeat does nothing for a negative count, so a
            // wider number is written in full: 7 with width 2 gives 07, and 12345 with width 4
            // stays 12345.
            fun StringBuilder.appendNum(num: Int, width: Int) {
                val str = num.toString()
                repeat(width - str.length) { this.append('0') }
                this.append(str)
            }
            builder.appendNum(gc.get(Calendar.YEAR), 4)
            builder.append('-')
            // Calendar.MONTH counts from zero, so January's 0 is written as 01.
            builder.appendNum(gc.get(Calendar.MONTH) + 1, 2)
            builder.append('-')
            builder.appendNum(gc.get(Calendar.DAY_OF_MONTH), 2)
            builder.append('T')
            builder.appendNum(gc.get(Calendar.HOUR_OF_DAY), 2)
            builder.append(':')
            builder.appendNum(gc.get(Calendar.MINUTE), 2)
            builder.append(':')
            builder.appendNum(gc.get(Calendar.SECOND), 2)
            builder.append('.')
            // Milliseconds are padded to three digits: 45 becomes 045.
            builder.appendNum(gc.get(Calendar.MILLISECOND), 3)
            //'Z' indicates I'm using UTC
            builder.append('Z')

            return builder.toString()
        }

        val deferred = DeferredObject<Content, BaseException, Unit>()
        // Content id is sent twice, once in the path and once as the form field.
        serviceProvider.service.patchContent(
            content.id,
            content.id,
            content.readingProgressStatus?.rawValue ?: ReadingProgressStatus.UNREAD.rawValue,
            content.lastOpenedPosition ?: "",
            (content.lastReadAt ?: Date()).toIso8601String()
        ).enqueue(object : Callback<ServerTimeApiResponse> {
            override fun onResponse(
                call: Call<ServerTimeApiResponse>,
                response: Response<ServerTimeApiResponse>
            ) {
                if (response.isSuccessful) {
                    try {
                        response.body()!!.serverTime.also { serverClock.setLastServerTime(it) }
                    } catch (e: BaseException) {
                        deferred.reject(e)
                        return
                    }
                    deferred.resolve(content)
                } else {
                    val errorMessage =
                        ErrorMessages.parseErrorMessage(response, serviceProvider.errorJsonAdapter)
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

            override fun onFailure(call: Call<ServerTimeApiResponse>, t: Throwable) {
                // Unlike the other methods, a throwable that is already a BaseException is passed
                // through unchanged instead of being wrapped.
                val e = t as? BaseException ?: BaseException(t)
                deferred.reject(e)
            }
        })
        return deferred
    }

    /**
     * Used by toIso8601String. The timeZone is resolved from this id once per instance, so the
     * formatted fields match the Z suffix.
     */
    private val timeZoneId = "GMT"
    private val timeZone = TimeZone.getTimeZone(timeZoneId)!!
}
