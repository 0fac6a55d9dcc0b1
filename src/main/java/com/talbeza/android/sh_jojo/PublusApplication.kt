/*
 * Application entry point that sets up process-wide services once in onCreate: crash reporting,
 * the API configuration and device ID, Google and Amazon analytics, push notifications, version-up
 * alerts and Picasso's image memory cache. The version gate gets a listener that opens a forced
 * alert when the version increased, and a recommended alert, subject to an interval, when it
 * decreased. The application also registers itself for activity lifecycle callbacks, and every
 * resumed activity other than the alert screen triggers a version-up check.
 */
package com.talbeza.android.sh_jojo

import android.app.Activity
import android.app.ActivityManager
import android.app.Application
import android.content.pm.ApplicationInfo
import android.os.Build
import android.os.Bundle
import android.support.multidex.MultiDexApplication
import android.support.v7.preference.PreferenceManager
import com.talbeza.android.PUBLUSReaderAnalytics.ReaderAnalytics
import com.talbeza.android.ebook.common.CommonConfig
import com.talbeza.android.ebook.common.util.DeviceIDType
import com.talbeza.android.ebook.common.util.DeviceIdPrefs
import com.talbeza.android.ebook.version.VersionGate
import com.talbeza.android.sh_jojo.common.ApiClientId
import com.talbeza.android.sh_jojo.common.AppSession
import com.talbeza.android.sh_jojo.common.AppURLs
import com.talbeza.android.sh_jojo.common.PusherContext
import com.talbeza.android.sh_jojo.common.VersionUpAlertActivity
import com.talbeza.android.sh_jojo.common.VersionUpAlertIntents
import com.talbeza.android.sh_jojo.common.VersionUpChecker
import com.talbeza.android.sh_jojo.common.preference.SharedPreferencesVersionRepository
import com.talbeza.android.sh_jojo.common.util.ActivityTracker
import com.talbeza.android.sh_jojo.common.util.AppLogger
import com.talbeza.android.sh_jojo.common.util.Duration
import com.talbeza.android.sh_jojo.store.activity.StoreWebViewActivity
import com.amazonaws.mobileconnectors.amazonmobileanalytics.InitializationException
import com.amazonaws.mobileconnectors.amazonmobileanalytics.MobileAnalyticsManager
import com.solvania.pusher.Pusher
import com.crashlytics.android.Crashlytics
import com.google.android.gms.analytics.GoogleAnalytics
import com.squareup.picasso.LruCache
import com.squareup.picasso.Picasso
import io.fabric.sdk.android.Fabric
import java.util.Date
import java.util.Locale

open class PublusApplication : MultiDexApplication(), Application.ActivityLifecycleCallbacks {
    /** Picasso's memory cache (a forced logout clears it). */
    lateinit var imageCache: LruCache

    override fun onCreate() {
        super.onCreate()

        Fabric.with(this, Crashlytics())

        //アプリの設定について
        CommonConfig.setLoggedIn(BuildConfig.BUILD_TYPE == "debug")
        // The key string is converted with Kotlin's default UTF-8 encoding before it is handed to
        // CommonConfig.
        val commonKey = getString(R.string.common_key)
        CommonConfig.setCommonKey(commonKey.toByteArray())
        // The ID type is set before getDeviceId is called; the value that call returns is
        // discarded.
        DeviceIdPrefs.setDeviceIDType(DeviceIDType.HASHED_DEVICE_ID)
        DeviceIdPrefs.getDeviceId(this)
        // Only the mock flavor overrides the device ID with a fixed value, and it does so after
        // the real one has been read.
        if (BuildConfig.FLAVOR == "mock")
            DeviceIdPrefs.setMockDeviceId("deviceidcommonkey")
        // The API root, client ID, device language and font URLs are resolved once here at
        // startup; a later locale change does not repeat this call.
        CommonConfig.setupApiConfiguration(this, AppURLs.API.ROOT.getURL(this), ApiClientId.getApiClientId(this), Locale.getDefault().language, AppURLs.FONT.getFonts(this))

        /* Google Analytics と Amazon Mobile Analytics の初期化 */
        ReaderAnalytics.initialize(this)
        // Google Analytics
        val tracker = GoogleAnalytics.getInstance(this)
        // In the mock flavor Google Analytics runs in dry-run mode, so hits are built but not
        // sent.
        if (BuildConfig.FLAVOR == "mock") {
            tracker.setDryRun(true)
        }
        ReaderAnalytics.setTracker(tracker.newTracker(this.getString(R.string.ga_trackingId)))
        // Amazon Mobile Analytics
        try {
            // A second tracker is registered; if Amazon initialization throws, the error is only
            // logged and startup continues with the Google tracker alone.
            ReaderAnalytics.setTracker(MobileAnalyticsManager.getOrCreateInstance(
                    this,
                    this.getString(R.string.ama_app_id),
                    this.getString(R.string.ama_cognito_identity_pool_id)))
        } catch (e: InitializationException) {
            AppLogger.logError("Failed to Initialize Amazon Mobile Analytics.")
        }

        /* 匿名ユーザID の設定 */
        UserIdSetter.setUserIdFromTrackingId(this)

        /* プッシュ通知の設定*/

        // サービス名と接続キーでプッシュ接続を初期化
        val tracker_service_name = getString(R.string.push_tracker_service_name)
        val tracker_api_key = getString(R.string.push_tracker_api_connection_key)
        Pusher.initialize(this, tracker_service_name, tracker_api_key)
        // 通知タップ時の遷移先を設定
        Pusher.setNotificationActivity(StoreWebViewActivity::class.java)
        // 初回のみ端末のプッシュ許可設定をデフォルトsync設定へ反映
        if (!PreferenceManager.getDefaultSharedPreferences(this).contains(this.getString(R.string.key_pref_sync))) {
            val preferences = PreferenceManager.getDefaultSharedPreferences(this)
            PusherContext.fetchReceivePushEnabled().done { enabled ->
                preferences.edit().putBoolean(getString(R.string.key_pref_sync), enabled).apply()
            }
        }

        /* バージョンアップチェッカーの設定 */
        VersionGate.initVersionCode(this)
        // バージョンに変化があった時のリスナを設定
        VersionGate.listener = object : VersionGate.VersionListener {
            // The forced alert starts unconditionally; this path has no interval check.
            override fun onVersionIncreased(latestVersion: Int) {
                // 強制アラートを出す
                startActivity(VersionUpAlertIntents.createForcedVersionUpAlertIntent(applicationContext, latestVersion))
            }

            override fun onVersionDecreased(latestVersion: Int) {
                // 表示間隔を満たしている場合は推奨アラートを出す
                val prefs = SharedPreferencesVersionRepository(this@PublusApplication)
                // The current time is passed along with the configured interval, and the
                // repository decides whether the recommended alert is due.
                val lastShownDate = Date()
                val duration = Duration(BuildConfig.RECOMMENDED_ALERT_INTERVAL)
                if (prefs.isRecommendedAlertDue(lastShownDate, duration)) {
                    startActivity(VersionUpAlertIntents.createVersionUpAlertIntent(applicationContext, latestVersion))
                }
            }
        }

        this.registerActivityLifecycleCallbacks(ActivityTracker)
        // This class too: each resumed activity checks for a version-up.
        this.registerActivityLifecycleCallbacks(this)

        AppSession.activate()

        // Picasso に Memory Cache を設定
        val builtPicasso = Picasso.Builder(this).run {
            // Picks the memory class in megabytes: the large-heap value when the manifest requests
            // a large heap on Honeycomb or later, otherwise the normal one.
            val activityManager = this@PublusApplication.getSystemService(ACTIVITY_SERVICE) as ActivityManager
            val largeHeap = applicationInfo.flags and ApplicationInfo.FLAG_LARGE_HEAP != 0
            val memoryClass = if (largeHeap && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                activityManager.largeMemoryClass
            } else {
                activityManager.memoryClass
            }
            // This is half the memory class in bytes; for example, memoryClass 128 gives
            // 1024*1024*128/2 = 67,108,864 bytes (64 MB).
            val cacheSize = 1024 * 1024 * memoryClass / 2
            // The cache is stored in imageCache so that the same instance given to Picasso can be
            // cleared later.
            imageCache = LruCache(cacheSize)
            memoryCache(imageCache)
            build()
        }
        // Picasso accepts a singleton only before one has been created, so this must run before
        // any other Picasso use.
        Picasso.setSingletonInstance(builtPicasso)
    }

    /**
     * Excluding VersionUpAlertActivity means that resuming the alert screen does not start another
     * check.
     */
    override fun onActivityResumed(activity: Activity) {
        if (activity !is VersionUpAlertActivity) {
            VersionUpChecker.checkVersionUp(this)
        }
    }

    /**
     * The remaining lifecycle callbacks are required by the interface and do nothing.
     */
    override fun onActivityPaused(activity: Activity?) {}

    override fun onActivityStarted(activity: Activity?) {}

    override fun onActivityDestroyed(activity: Activity?) {}

    override fun onActivitySaveInstanceState(activity: Activity?, outState: Bundle?) {}

    override fun onActivityStopped(activity: Activity?) {}

    override fun onActivityCreated(activity: Activity?, savedInstanceState: Bundle?) {}

    companion object

}
