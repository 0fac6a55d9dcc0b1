package com.talbeza.android.sh_jojo.setting

import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.view.MotionEvent
import android.view.View
import android.view.animation.AnimationUtils
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import com.talbeza.android.PUBLUSReaderAnalytics.ReaderAnalytics
import com.talbeza.android.PUBLUSReaderAnalytics.log.EventLog
import com.talbeza.android.PUBLUSReaderAnalytics.log.ScreenLog
import com.talbeza.android.sh_jojo.R
import com.talbeza.android.ebook.common.webview.EbookWebView
import com.talbeza.android.sh_jojo.common.GenericPublusApplicationActivity
import com.talbeza.android.sh_jojo.common.service.NetworkingStatusSynBroadcastReseiver
import com.talbeza.android.sh_jojo.common.util.ConnectivityChecker
import com.talbeza.android.sh_jojo.common.webview.WebViewController
import com.talbeza.android.sh_jojo.common.webview.WebViewUtils
import com.talbeza.android.sh_jojo.store.activity.StoreWebViewActivity
import java.net.MalformedURLException
import java.net.URL

/**
 * 設定から各種Webページを表示するActivity。
 */
class SettingWebViewActivity : GenericPublusApplicationActivity() {
    companion object {
        /**
         * Each constant's name is used as the intent extra key.
         */
        enum class ExtraKey {
            /** 遷移先URL */
            URL,
            /** 表示する固定画面 */
            FIXED_SCREEN
        }

        /**
         * stringId is the screen title and trackingScreenNameId is the analytics screen name. The
         * constant's name is what the FIXED_SCREEN extra carries.
         */
        enum class SettingScreen(val stringId: Int, val trackingScreenNameId: Int) {
            HELP(R.string.pref_open_help, R.string.screen_name_help),
            ANNOUNCEMENTS(R.string.pref_open_announcements, R.string.screen_name_announcements),
            CONTACT(R.string.pref_open_contact, R.string.screen_name_contact),
            BEGINNER_GUIDE(R.string.pref_open_beginner_guide, R.string.screen_name_beginner_guide),
            TERMS_OF_SERVICE(R.string.pref_open_terms_of_service, R.string.screen_name_terms_of_service),
            PRIVACY(R.string.pref_open_privacy, R.string.screen_name_privacy),
            SPECIFIED_COMMERCIAL_TRANSACTION_ACT(R.string.pref_open_specified_commercial_transactions_act, R.string.screen_name_specified_commercial_transactions_act),
            LEGAL_SETTLEMENT(R.string.pref_open_legal_settlement, R.string.screen_name_legal_settlement),
            LICENSES(R.string.pref_open_licenses, R.string.screen_name_licenses),
            PRODUCTION(R.string.pref_open_production, R.string.screen_name_production);

            companion object
        }
    }

    /** 完了時にBundleに格納する結果のキー */
    enum class ResultBundleKey {
        /** 保存先のフェイルオーバーが完了したかどうか */
        SAVE_LOCATION_FAILOVER
    }

    /** ロギング用画面名 */
    private val readerAnalyticsScreenName by lazy { getString(fixedScreen.trackingScreenNameId) }

    /** 画面下フッター */
    private val footerView by lazy { findViewById<View>(R.id.web_view_footer)!! }

    /** ページを表示するWebView */
    val webView : EbookWebView by lazy { EbookWebView(this) }

    /**
     * WebViewで使うクライアント
     */
    private val navigationClient = WebViewUrlClient(this)

    /**
     * WebViewで使うリスナー
     */
    private val pageListener = PageListener(this)

    /**
     * 戻る操作時にリセットされるフラグ
     */
    internal var navigatingBack = false

    /**
     * 「戻る」ボタンでActivityを終了するか
     */
    internal var exitOnBack = false

    /**
     * 最初に表示するURL
     */
    lateinit var initialTargetUrl: String

    /**
     * 表示する固定画面
     */
    lateinit var fixedScreen: SettingScreen

    /**
     * 初回ロード時に追加するクエリ
     */
    private val additionalQueries = mapOf("frombookshelf" to "1")

    /** 固定画面のタイトル */
    private val fixedScreenTitle by lazy { getString(fixedScreen.stringId) }

    /** 表示するウェブページのタイトル */
    val titleView by lazy { findViewById<View>(R.id.title) as TextView }

    /** 閉じるボタン */
    private val exitButton: ImageButton by lazy { ScreenNameLoader(this)() }

    /** 現在のURLをもとにWebViewを戻す */
    private val backButton: ImageButton by lazy { ButtonLoader(this)() }

    /** 現在のURLをもとにWebViewを進める */
    private val nextButton: ImageButton by lazy { ReloadButtonLoader(this)() }

    /** Webページをリロードする */
    private val reloadButton: ImageButton by lazy { ProgressLoader(this)() }

    /** ウェブページのローディング進捗を表示する */
    val progressView by lazy { findViewById<View>(R.id.progress_bar) as ProgressBar }

    /** ローディング表示のView */
    val viewLoading by lazy { findViewById<View>(R.id.view_loading) as View }

    /** ルートのView */
    private val rootView by lazy { findViewById<View>(R.id.root_view) as LinearLayout }

    /** オフライン時に表示するWebView */
    private lateinit var webViewNetwork: WebView

    /** ネットワーク状態の変化を受け取るレシーバ */
    private var networkStatusReceiver: NetworkingStatusSynBroadcastReseiver? = null

    /** オフラインエラー時に再読み込みのために保持するページURL */
    private var pendingTargetUrl = ""

    /** 表示中のページでエラーが起きたかどうか */
    private var isErrorShown = false

    /**
     * Reads fixedScreen lazily, so it may only be called after onCreate has assigned it.
     */
    override fun getLabel(): String {
        return readerAnalyticsScreenName
    }

    /**
     * Activity初回生成時の初期化処理。ここからIntent経由の各種メッセージを取得する。
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // If the base class's onCreate has already finished the activity, skip all setup,
        // including layout, receiver registration and intent parsing.
        if (isFinishing) return

        setContentView(R.layout.activity_setting_web_view)

        webViewNetwork = findViewById<View>(R.id.web_network) as WebView
        webViewNetwork.settings.javaScriptEnabled = true
        // Uses a cached copy when one exists, so the error page can be shown without a connection.
        webViewNetwork.settings.cacheMode = WebSettings.LOAD_CACHE_ELSE_NETWORK
        webViewNetwork.webViewClient = WebViewClientImpl(this@SettingWebViewActivity)
        // Registered before the intent is checked, so it stays registered even after an early
        // finish. It is released in onDestroy.
        networkStatusReceiver = NetworkingStatusSynBroadcastReseiver.register(this@SettingWebViewActivity, NetworkStatusListener(this@SettingWebViewActivity))

        try {
            val receivedScreen = intent.getStringExtra(SettingWebViewActivity.Companion.ExtraKey.FIXED_SCREEN.name)
            // The FIXED_SCREEN extra must be the exact name of a SettingScreen constant. An
            // unknown name finishes the activity and returns before initialTargetUrl is assigned.
            fixedScreen = SettingScreen.valueOf(receivedScreen)
        } catch (e: IllegalArgumentException) {
            if (!isFinishing) {
                finish()
            }
            return
        }
        // Must be assigned before onStart, because buildInitialUrl reads it.
        initialTargetUrl = intent.getStringExtra(SettingWebViewActivity.Companion.ExtraKey.URL.name)
        exitButton.isEnabled = true

        MotionTracker()
    }

    // モーション状態を取り扱う
    private inner class MotionTracker: WebViewController {
        /** スクロールで下方向へ移動したかどうか */
        private var isLoading = false

        /** 直前のタッチアクション。最初は未定義とする */
        private var visibility = -1

        /** フッターを隠す */
        override fun reload() {
            hideFooter()
        }

        /** スクロールをする */
        override fun scrolled(oldScrollX: Int, newScrollX: Int) {
            // True only when the new scroll X is smaller than the old one, for example 120 to 80.
            isLoading = (oldScrollX > newScrollX)
        }

        /** タッチ状態を判定する */
        override fun touched(ev: MotionEvent?) {
            if (ev != null) {
                // The footer hides only when the previous action was ACTION_MOVE, this one is UP
                // or POINTER_UP, and the last scroll moved to a smaller X.
                val action = ev.action

                // 移動後に指を離した場合
                if (getProgress() == MotionEvent.ACTION_MOVE
                        && (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_POINTER_UP)
                        && isLoading) {
                    reload()
                }
                // 直前のアクションを保持する
                visibility = action
            }
        }

        override fun setLoading(value: Boolean) {
            isLoading = value
        }

        override fun isLoading(): Boolean {
            return isLoading
        }

        // 直前のアクションを変更する
        override fun setVisibility2(value: Int) {
            visibility = value
        }

        /** 直前のアクションを取得する */
        override fun getProgress(): Int {
            return visibility
        }
    }

    override fun onStart() {
        super.onStart()

        // まだ何も読み込んでいなければ初期URLを読み込む
        if (webView.originalUrl == null) {
            // Runs only while nothing has loaded yet, because onStart repeats after every stop.
            // When offline, the built URL is kept in pendingTargetUrl, the error page is shown,
            // and the title falls back to the fixed screen title.
            if (loadOrShowOffline(buildInitialUrl())) {
                webView.loadUrl(buildInitialUrl())
            } else {
                titleView.text = fixedScreenTitle
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // WebView timers are process-wide, so the pause in onPause must be undone here or every
        // WebView stays paused.
        webView.resumeTimers()
        ReaderAnalytics.send(ScreenLog.start(getLabel()))
    }

    override fun onPause() {
        super.onPause()
        webView.pauseTimers()
        ReaderAnalytics.send(ScreenLog.stop(getLabel()))
    }

    override fun onDestroy() {
        super.onDestroy()
        WebViewUtils.destroyWebView(this, webView)
        // ネットワーク状態変化監視を解除
        networkStatusReceiver?.unregister()
    }

    /**
     * 戻るボタンを押下したときの処理。
     */
    override fun onBackPressed() {
        ReaderAnalytics.send(
                EventLog.Builder()
                        .setScreenName(getLabel())
                        .setCategory("ハードウェアボタン操作")
                        .setAction("戻るボタン")
                        .build())
        // exitOnBack is one-shot and is cleared before finishing. Otherwise back steps through the
        // WebView history and uses the default behaviour only when there is no history left.
        if (exitOnBack) {
            exitOnBack = false
            finish()
        } else {
            navigatingBack = false
            if (webView.canGoBack()) {
                webView.goBack()
            } else {
                // 通常の戻るボタン処理
                super.onBackPressed()
            }
        }
    }

    /**
     * activityの終了を行う。フェイルオーバー済みであれば結果を設定する。
     */
    override fun finish() {
        // RESULT_OK with SAVE_LOCATION_FAILOVER=true is set only after failover. Otherwise the
        // result is left unchanged.
        if (failoverDone) {
            val result = Intent()
            result.putExtra(ResultBundleKey.SAVE_LOCATION_FAILOVER.name, true)
            setResult(RESULT_OK, result)
        }
        super.finish()
    }

    /**
     * フッターのVisibilityを表示領域に入らないようにする
     */
    private fun hideFooter() {
        // The check keeps the slide-out animation from replaying when the footer is already
        // hidden.
        if (footerView.getVisibility() != View.GONE) {
            footerView.setAnimation(AnimationUtils.loadAnimation(this, R.anim.view_bottom_out))
            footerView.visibility = View.GONE
        }
    }

    /**
     * 初期URLに追加クエリを付けたURLを作る
     */
    private fun buildInitialUrl(): String {
        return appendQueries(initialTargetUrl, additionalQueries)
    }

    /**
     * 画面タイトルを特定のURLでマップする
     */
    fun resolveTitle(url: String?): String {
        // The first matching branch wins, so a longer path must come before any path it contains.
        // The url must be non-null or the !! throws.
        return when {
            url!!.contains(getString(R.string.pref_path_contact_confirm)) -> getString(R.string.title_confirm_contact)
            url.contains(getString(R.string.pref_path_contact)) -> fixedScreenTitle
            url.contains(getString(R.string.pref_path_contact_success)) -> getString(R.string.title_success_contact)
            url.contains(getString(R.string.pref_path_terms_of_service)) -> getString(R.string.pref_open_terms_of_service)
            url.contains(getString(R.string.pref_path_privacy)) -> getString(R.string.pref_open_privacy)
            url.contains(getString(R.string.pref_path_help)) -> getString(R.string.pref_open_help)
            url.contains(getString(R.string.pref_path_contact)) -> getString(R.string.pref_open_contact)
            else -> fixedScreenTitle
        }
    }

    /**
     * 書店へ遷移する
     */
    private fun openStoreUrl(url: String) {
        val newIntent = Intent(this, StoreWebViewActivity::class.java)
        newIntent.putExtra(StoreWebViewActivity.ExtraKey.OPEN_TARGET_URL.keyName, url)
        // Assigning flags replaces any earlier ones. CLEAR_TOP together with SINGLE_TOP reuses an
        // existing store activity instead of stacking a new one.
        newIntent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
        newIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        newIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
        startActivity(newIntent)
    }

    /**
     * クエリ文字列を追加する
     */
    private fun appendQueries(url: String, additionalQueries: Map<String, String>): String {
        // An unparsable URL is returned unchanged, without the extra queries.
        return try {
                val srcUrl = URL(url)
                addQueries(srcUrl = srcUrl, additionalQueries = additionalQueries).toString()
        } catch (e: MalformedURLException) {
            // URLをパースできなかった場合は元のURLを返す
            url
        }
    }

    /**
     * URLに付随するクエリ文字列を取得する
     */
    private fun parseQueryParams(url: URL): Map<String, String> {
        if (url.query == null) return mapOf()

        // If a key repeats, the last value wins: "a=1&b=2&a=3" gives {a=3, b=2}. Values are kept
        // as written, without decoding.
        return url.query.split("&")
                .map { q -> q.split("=") }
                .associateBy({ it[0] }, { it[1] })
    }

    /**
     * URLに任意のクエリ文字列を追加する
     */
    private fun addQueries(srcUrl: URL, additionalQueries: Map<String, String>): URL {
        // Added queries overwrite existing keys of the same name. HashMap does not keep parameter
        // order, so "x=1" plus frombookshelf may come out as "frombookshelf=1&x=1".
        val currentQueries = HashMap(parseQueryParams(srcUrl))
        additionalQueries.entries.forEach { (k, v) -> currentQueries[k] = v }
        val queryPart = currentQueries.entries.map { (k, v) -> "$k=$v" }.joinToString("&")

        // The result is resolved from a spec that has no "#", so its ref is null. The original
        // fragment is appended again below to keep it.
        val newUrl = URL(srcUrl, "?$queryPart")
        return if (srcUrl.ref != null) URL("$newUrl#${srcUrl.ref}") else newUrl
    }

    /** オフラインであればURLを保持してエラービューを表示する。
     * @param targetUrl オフラインの場合に保持するURL
     * @return オンラインならtrue
     **/
    @Suppress("SpellCheckingInspection")
    private fun loadOrShowOffline(targetUrl: String): Boolean {
        return if (ConnectivityChecker.isConnected(this)) {
            true
        } else {
            pendingTargetUrl = targetUrl
            webViewNetwork.visibility = View.VISIBLE
            webViewNetwork.loadUrl(ConnectivityChecker.getNetworkErrorPageUrl())
            false
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        // Clearing to 0 first matters because View.setBackgroundResource returns early when given
        // the id already set. Without it the background drawable would not be reloaded for the new
        // configuration.
        super.onConfigurationChanged(newConfig)
        // ベース画像クリア
        rootView.setBackgroundResource(0)
        // ベース画像再設定
        rootView.setBackgroundResource(R.drawable.bg_jojo_common)
    }

}
