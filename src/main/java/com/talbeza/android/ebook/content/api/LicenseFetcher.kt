/*
 * Requests a content license through Retrofit and delivers the outcome as a jdeferred promise.
 * download enqueues an asynchronous call and returns the unsettled promise at once. On a
 * successful response, the body's payload is Base64-decoded, decrypted with the key from
 * contentSource, read as UTF-8 JSON and parsed into a License by Moshi. The body's cacheEntry is
 * then stored through licenseCache before the promise resolves. Non-success HTTP codes map to
 * typed exceptions, and transport failures reject with UnknownException.
 */
package com.talbeza.android.ebook.content.api

import android.util.Base64
import com.talbeza.android.ebook.common.AuthException
import com.talbeza.android.ebook.common.BaseException
import com.talbeza.android.ebook.common.ContentFileFormat
import com.talbeza.android.ebook.common.ContentType
import com.talbeza.android.ebook.common.NetworkException
import com.talbeza.android.ebook.common.RateLimitException
import com.talbeza.android.ebook.common.ServerErrorException
import com.talbeza.android.ebook.common.ServiceUnavailableException
import com.talbeza.android.ebook.common.UnknownException
import com.talbeza.android.ebook.common.api.ErrorMessages
import com.talbeza.android.ebook.common.api.ServiceProvider
import com.talbeza.android.ebook.common.sync.ApiConfig
import com.talbeza.android.ebook.content.ContentDecryptor
import com.talbeza.android.ebook.content.repository.ContentFetcher
import org.jdeferred.Promise
import org.jdeferred.impl.DeferredObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.nio.charset.Charset

class LicenseFetcher (
        private val serviceProvider: ServiceProvider<out ContentApiService>,
        private val contentSource: KeySource,
        private val licenseCache: ApiConfig
) : ContentFetcher {

    override fun download(
            contentId: Long,
            type: ContentType,
            fileFormats: List<ContentFileFormat>
    ): Promise<License, BaseException, Unit> {
        // Settled exactly once, later, from whichever Retrofit callback below runs.
        val result = DeferredObject<License, BaseException, Unit>()
        // The type and the formats are sent as their string forms, with the format list kept in
        // the order of fileFormats.
        serviceProvider.service.getContentLicense(
                contentId, type.licenseTypeString,
                fileFormats.map { it.contentFileFormatString }
        ).enqueue(object: Callback<LicenseResponse> {
            override fun onResponse(call: Call<LicenseResponse>, response: Response<LicenseResponse>) {
                if (response.isSuccessful) {
                    val license: License
                    try {
                        // A null body or a null parse result makes !! throw, which the Throwable
                        // branch reports as NetworkException, as it does for decoding, decryption
                        // or JSON errors that are not BaseException.
                        license = response.body()!!.run {
                            serviceProvider.moshi.adapter(License::class.java).fromJson(
                                    ContentDecryptor(contentSource.key).decrypt(
                                            Base64.decode(payload, Base64.DEFAULT)
                                    ).toString(Charset.forName("UTF-8"))
                            )
                        }!!
                        // Runs only after the license parsed, so a failed parse leaves the stored
                        // server time unchanged.
                        licenseCache.setLastServerTime(response.body()!!.cacheEntry)
                    } catch (e: BaseException) {
                        result.reject(e)
                        return
                    } catch (e: Throwable) {
                        result.reject(NetworkException(e))
                        return
                    }
                    // Resolves only once both parsing and caching succeeded.
                    result.resolve(license)
                } else {
                    val message = ErrorMessages.parseErrorMessage(response, serviceProvider.errorJsonAdapter)
                    // when takes the first match. 401 and 403 become AuthException, and the two
                    // ErrorMessages codes are tested before the 400..499 range, so they win if
                    // they fall inside it. For example, 404 becomes NetworkException, 503 becomes
                    // ServiceUnavailableException, and 500 falls to UnknownException.
                    result.reject(when(response.code()) {
                        401 -> AuthException(message)
                        403 -> AuthException(message)
                        ErrorMessages.upgradeRequiredCode -> RateLimitException(message)
                        ErrorMessages.unprocessableCode -> ServerErrorException(message)
                        in 400..499 -> NetworkException(message)
                        503 -> ServiceUnavailableException(message)
                        else -> UnknownException(message)
                    })
                }
            }
            // Called when no HTTP response arrived at all; the throwable is wrapped, not rethrown.
            override fun onFailure(call: Call<LicenseResponse>, t: Throwable) {
                result.reject(UnknownException(t))
            }
        })
        return result
    }
}
