/*
 * Creates and holds the HTTP clients for API and file requests, with one process-wide ApiClient
 * stored by setInstance and read back by getInstance. Each OkHttpClient is built lazily on first
 * access from the constructor values. Both clients share the same CookieHandler, so cookies set by
 * API responses are also sent with file requests. The API client's interceptors run in the order
 * they were added: identity headers, then the success-body version check, then the 426 check, then
 * optional logging closest to the network. On the way back, a response therefore passes the 426
 * check before the success check.
 */
package com.talbeza.android.ebook.common.api

import com.talbeza.android.ebook.common.CommonConfig
import com.talbeza.android.ebook.version.VersionGate
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.Moshi
import okhttp3.JavaNetCookieJar
import okhttp3.OkHttpClient
import okhttp3.ResponseBody
import okhttp3.logging.HttpLoggingInterceptor
import java.io.IOException
import java.net.CookieHandler
import java.net.URL
import java.util.concurrent.TimeUnit

/**
 * クライアントアプリの api アクセス用クライアントクラス
 */
class ApiClient(
        val baseUrl: String,
        val clientId: String,
        val lang: String,
        val appVersion: String,
        val osVersion: String,
        val deviceInfo: String,
        val cookieHandler: CookieHandler,
        val fontUrls: List<Pair<String, URL>>
) {
    companion object {
        /**
         * 共有インスタンス。未設定のまま参照すると例外になる。
         */
        private lateinit var sharedInstance: ApiClient

        @JvmStatic
        fun getInstance(): ApiClient = sharedInstance

        /**
         * Must run before the first getInstance call; a later call replaces the shared instance,
         * and the replacement builds its own clients on first use.
         */
        @JvmStatic
        fun setInstance(client: ApiClient) {
            sharedInstance = client
        }
    }

    // レスポンス JSON の共通変換クラス
    private val moshi = Moshi.Builder().build()

    /**
     * レスポンスに含まれる最新バージョンを変換するクラス
     */
    private val versionAdapter = moshi.adapter(VersionResponse::class.java)

    /**
     * API用のOkHttpClient.
     */
    internal val okHttpClient: OkHttpClient by lazy {
        val httpClientBuilder = OkHttpClient.Builder()
                .connectTimeout(60L, TimeUnit.SECONDS)
                .readTimeout(60L, TimeUnit.SECONDS)
                .writeTimeout(60L, TimeUnit.SECONDS)
                // X-Client-xxx ヘッダーの指定
                .addInterceptor { chain ->
                    // リクエストに標準ヘッダーを設定する。
                    val newRequest = chain.request().newBuilder()
                            .addHeader("X-Client-Id", clientId)
                            .addHeader("X-Client-OS", "android")
                            .addHeader("X-Client-Version", appVersion)
                            .addHeader("X-Client-Lang", lang)
                            .addHeader("X-Client-OS-Version", osVersion)
                            .addHeader("X-Client-Device", deviceInfo)
                            .build()
                    // addHeader appends, so these six headers are added to whatever headers the
                    // caller's request already carries.
                    chain.proceed(newRequest)
                }
                // 最新のクライアントバージョンをサーバーからのレスポンスにより取得し、クライアントが古い場合にはリスナーに最新バージョンを通知する。
                .addInterceptor { chain ->
                    val oldResponse = chain.proceed(chain.request())

                    // Only 2xx responses are inspected; error responses, including a 426 already
                    // rebuilt by the inner interceptor, pass through unchanged.
                    if (oldResponse.isSuccessful) {
                        // The whole body is read into a String and the original body is consumed,
                        // which is why a new body must be built before returning.
                        val oldBody = oldResponse.body()!!.string()
                        // A successful body that is not JSON, or not a JSON object, yields null
                        // here, so the response is still returned normally.
                        val versionResponse = try {
                            versionAdapter.fromJson(oldBody)
                        } catch (e: IOException) {
                            null
                        } catch (e: JsonDataException) {
                            null
                        }
                        // With no latest_version field nothing happens; for example,
                        // latest_version 120 notifies only when
                        // VersionGate.isVersionOlderThan(120) returns true.
                        versionResponse?.latestVersionCode?.let { latestVersion ->
                            if (VersionGate.isVersionOlderThan(latestVersion)) {
                                // With no listener registered, the check has no effect.
                                VersionGate.listener?.onVersionDecreased(latestVersion)
                            }
                        }
                        // レスポンスのbodyをいったん読み込んだので、同じ内容のbodyでレスポンスオブジェクトを新しく作り直している。
                        val newResponse = oldResponse.newBuilder()
                                .body(ResponseBody.create(oldResponse.body()!!.contentType(), oldBody))
                                .build()
                        return@addInterceptor newResponse
                    } else {
                        return@addInterceptor oldResponse
                    }
                }
                // 426 Upgrade Required
                .addInterceptor { chain ->
                    val response = chain.proceed(chain.request())
                    when (response.code()) {
                        ErrorMessages.upgradeRequiredCode -> {
                            val oldBody = response.body()!!.string()
                            val versionResponse = versionAdapter.fromJson(oldBody)
                            versionResponse?.latestVersionCode?.let { latestVersion ->
                                if (VersionGate.isVersionOlderThan(latestVersion)) {
                                    // The 426 path reports through onVersionIncreased, while the
                                    // success path above uses onVersionDecreased, both behind the
                                    // same isVersionOlderThan check.
                                    VersionGate.listener?.onVersionIncreased(latestVersion)
                                }
                            }
                            // The response stays a 426 failure; re-creating the body lets callers
                            // still read it, for example ErrorMessages.parseErrorMessage, which
                            // hands a 426 to parseErrorBody.
                            return@addInterceptor response.newBuilder()
                                    .body(ResponseBody.create(response.body()!!.contentType(), oldBody))
                                    .build()
                        }
                        else -> {
                            return@addInterceptor response
                        }
                    }
                }
        // This is read once, when the client is first built. Changing CommonConfig.loggedIn
        // later does not add or remove the body logger.
        if (CommonConfig.loggedIn) {
            // Because it is added last, this logger sees requests with the X-Client headers
            // already set, and responses before the version checks rebuild them; BODY level logs
            // full request and response bodies.
            httpClientBuilder.addInterceptor(HttpLoggingInterceptor().apply { level = HttpLoggingInterceptor.Level.BODY })
        }

        httpClientBuilder.cookieJar(JavaNetCookieJar(cookieHandler))
                .build()
    }

    /**
     * ファイル取得用のOkHttpClient。
     */
    internal val fileOkHttpClient: OkHttpClient by lazy {
        // Unlike okHttpClient, file requests get only four identity headers, no version checks and
        // no body buffering by these interceptors.
        val httpClientBuilder = OkHttpClient.Builder()
                .connectTimeout(60L, TimeUnit.SECONDS)
                .readTimeout(60L, TimeUnit.SECONDS)
                .writeTimeout(60L, TimeUnit.SECONDS)
                // X-Client-xxx ヘッダーの指定
                .addInterceptor { chain ->
                    // リクエストに標準ヘッダーを設定する。
                    val newRequest = chain.request().newBuilder()
                            .addHeader("X-Client-Id", clientId)
                            .addHeader("X-Client-OS", "android")
                            .addHeader("X-Client-Version", appVersion)
                            .addHeader("X-Client-Lang", lang)
                            .build()
                    chain.proceed(newRequest)
                }
        if (CommonConfig.loggedIn) {
            // HEADERS level keeps file contents out of the log; as with the API client,
            // CommonConfig.loggedIn is checked only when this client is first built.
            httpClientBuilder.addInterceptor(HttpLoggingInterceptor().apply { level = HttpLoggingInterceptor.Level.HEADERS })
        }

        httpClientBuilder.cookieJar(JavaNetCookieJar(cookieHandler))
                .build()
    }
}
