/*
 * Shows one of the settings web pages in an EbookWebView, chosen by a SettingScreen name and a
 * start URL passed in the Intent. onCreate wires the WebView clients, the footer buttons and the
 * network receiver. onStart then loads the start URL with frombookshelf=1 added or, when offline,
 * shows a second WebView with an error page and keeps the URL in pendingTargetUrl.
 * WebViewUrlClient decides for each link whether it loads in place, opens the store activity or
 * goes to an external app, and keeps the title and loading views in step. The offline page's retry
 * link and NetworkStatusListener bring the kept URL back, while loadFailed, set on a load error,
 * stops PageListener from showing the failed page again.
 */
package com.talbeza.android.sh_jojo.setting

import android.annotation.TargetApi
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.MotionEvent
import android.view.View
import android.view.animation.AnimationUtils
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import com.talbeza.android.PUBLUSReaderAnalytics.ReaderAnalytics
import com.talbeza.android.PUBLUSReaderAnalytics.log.EventLog
import com.talbeza.android.PUBLUSReaderAnalytics.log.ScreenLog
import com.talbeza.android.sh_jojo.R
import com.talbeza.android.ebook.common.webview.EbookWebView
import com.talbeza.android.ebook.common.webview.EbookWebViewURLParser
import com.talbeza.android.sh_jojo.common.AppURLs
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
    /**
     * Holds the Intent extra keys and the screens a caller can ask for.
     */
    companion object {
        /**
         * Callers put extras under each constant's name, and onCreate reads FIXED_SCREEN and URL
         * back under the same names.
         */
        enum class ExtraKey {
            /** 遷移先URL */
            URL,
            /** 表示する固定画面 */
            FIXED_SCREEN
        }

        /**
         * Each screen pairs the string used as its fallback title with the string used as its
         * analytics screen name. onCreate picks one with valueOf on the FIXED_SCREEN extra, so the
         * extra must match a constant name exactly, e.g. "HELP".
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
    val webView : EbookWebView by lazy { findViewById<EbookWebView>(R.id.web_view) }

    /**
     * WebViewで使うクライアント
     */
    private val navigationClient = WebViewUrlClient()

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

    /** The page's load failed: it stays hidden until the next page starts. */
    private var loadFailed = false

    /**
     * Serves as the screen name for the start and stop screen logs and for the back-button event.
     * It reads fixedScreen lazily, so it may only run after onCreate has set fixedScreen.
     */
    override fun getLabel(): String {
        return readerAnalyticsScreenName
    }

    /**
     * Activity初回生成時の初期化処理。ここからIntent経由の各種メッセージを取得する。
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // super.onCreate may already have ended the Activity, and the rest would then set up views
        // and a receiver for a screen that never shows.
        if (isFinishing) return

        setContentView(R.layout.activity_setting_web_view)

        // The offline WebView keeps JavaScript on and prefers the cache, so the error page can
        // show without a network; its own client handles the retry link.
        webViewNetwork = findViewById<View>(R.id.web_network) as WebView
        webViewNetwork.settings.javaScriptEnabled = true
        webViewNetwork.settings.cacheMode = WebSettings.LOAD_CACHE_ELSE_NETWORK
        webViewNetwork.webViewClient = WebViewClientImpl(this@SettingWebViewActivity)
        webView.webViewClient = navigationClient
        webView.webChromeClient = pageListener
        // The receiver reports connectivity changes to NetworkStatusListener, which acts only
        // while the offline page is visible; onDestroy unregisters it.
        networkStatusReceiver = NetworkingStatusSynBroadcastReseiver.create(this@SettingWebViewActivity, NetworkStatusListener(this@SettingWebViewActivity))

        try {
            val receivedScreen = intent.getStringExtra(SettingWebViewActivity.Companion.ExtraKey.FIXED_SCREEN.name)
            // A name that matches no constant throws IllegalArgumentException, so the screen
            // closes instead of running without a title or analytics name.
            fixedScreen = SettingScreen.valueOf(receivedScreen)
        } catch (e: IllegalArgumentException) {
            if (!isFinishing) {
                finish()
            }
            return
        }
        // Must be set before onStart, which reads it through buildInitialUrl to add the extra
        // query.
        initialTargetUrl = intent.getStringExtra(SettingWebViewActivity.Companion.ExtraKey.URL.name)
        // Reading each lazy button runs its loader, which looks the button up and attaches its
        // click handler. These reads are what make the close, back, next and reload buttons work.
        exitButton.isEnabled = true
        // The footer's buttons are looked up with the close button, which joins their clicks.
        backButton.isEnabled = true
        nextButton.isEnabled = true
        reloadButton.isEnabled = true

        // One tracker receives both scroll and touch callbacks, because hiding the footer needs
        // the last scroll direction together with the touch sequence.
        val tracker = MotionTracker()
        webView.onScrollChangedListener = tracker
        webView.onTouchEventListener = tracker
    }

    // モーション状態を取り扱う
    private inner class MotionTracker: WebViewController {
        /** スクロールで下方向へ移動したかどうか */
        private var scrolledBack = false

        /** 直前のタッチアクション。最初は未定義とする */
        private var lastAction = -1

        /** フッターを隠す */
        override fun reload() {
            // Here reload only hides the footer; it does not reload the page.
            hideFooter()
        }

        /** スクロールをする */
        override fun scrolled(oldScrollX: Int, newScrollX: Int) {
            // True when the scroll X value dropped: 120 to 80 gives true, 80 to 120 gives false.
            // Only the latest scroll counts.
            scrolledBack = (oldScrollX > newScrollX)
        }

        /** タッチ状態を判定する */
        override fun touched(ev: MotionEvent?) {
            // Null events are ignored and leave lastAction unchanged.
            if (ev != null) {
                val action = ev.action

                // 移動後に指を離した場合
                if (getLastAction() == MotionEvent.ACTION_MOVE
                        && (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_POINTER_UP)
                        && scrolledBack) {
                    // The footer hides only for a release that directly follows a move after a
                    // backward scroll. Because lastAction starts at -1, the very first release can
                    // never hide it.
                    reload()
                }
                // 直前のアクションを保持する
                lastAction = action
            }
        }

        /**
         * Lets the scroll flag be set from outside the scroll callback.
         */
        override fun setScrolledBack(value: Boolean) {
            scrolledBack = value
        }

        override fun isScrolledBack(): Boolean {
            return scrolledBack
        }

        // 直前のアクションを変更する
        override fun setLastAction(value: Int) {
            lastAction = value
        }

        /** 直前のアクションを取得する */
        override fun getLastAction(): Int {
            return lastAction
        }
    }

    override fun onStart() {
        super.onStart()

        // まだ何も読み込んでいなければ初期URLを読み込む
        if (webView.originalUrl == null) {
            // originalUrl stays null until the WebView has started a load. The start URL is
            // therefore loaded only once, and coming back from another Activity keeps the current
            // page.
            if (loadOrShowOffline(buildInitialUrl())) {
                webView.loadUrl(buildInitialUrl())
            } else {
                // Offline, no page start will set the title, so the screen's own title is shown
                // over the error page.
                titleView.text = fixedScreenTitle
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // resumeTimers and pauseTimers act on every WebView in the process, not only this one. The
        // screen-log start and stop pair follows the same resume and pause cycle.
        webView.resumeTimers()
        ReaderAnalytics.send(ScreenLog.start(getLabel()))
    }

    override fun onPause() {
        super.onPause()
        webView.pauseTimers()
        ReaderAnalytics.send(ScreenLog.stop(getLabel()))
    }

    /**
     * networkStatusReceiver stays null if onCreate returned at the isFinishing check, which the
     * safe call on unregister allows for.
     */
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
        // Every back press is logged, whatever it then does.
        ReaderAnalytics.send(
                EventLog.Builder()
                        .setScreenName(getLabel())
                        .setCategory("ハードウェアボタン操作")
                        .setAction("戻るボタン")
                        .build())
        // exitOnBack is set when the contact-success page finishes loading, so back from there
        // closes the screen instead of returning to the submitted form. It is cleared first, so
        // the flag acts once.
        if (exitOnBack) {
            exitOnBack = false
            finish()
        } else {
            // The default handling runs only when the WebView has no history left.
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
        // When failoverDone is true, the caller gets RESULT_OK with SAVE_LOCATION_FAILOVER set to
        // true; otherwise no result is set here. The close button, the back press and a bad screen
        // extra all pass through this.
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
        // The check keeps a repeated hide from replaying the slide-out animation on a footer that
        // is already hidden.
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
        // The first matching path wins, so the contact confirm and success paths are tested before
        // the plain contact path. A URL matching none falls back to the fixed screen's title, and
        // url must not be null.
        return when {
            url!!.contains(getString(R.string.pref_path_contact_confirm)) -> getString(R.string.title_confirm_contact)
            url.contains(getString(R.string.pref_path_contact_success)) -> getString(R.string.title_success_contact)
            url.contains(getString(R.string.pref_path_contact)) -> fixedScreenTitle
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
        // CLEAR_TOP with SINGLE_TOP reuses a StoreWebViewActivity already in the task: the
        // activities above it are closed, and it gets the URL through onNewIntent instead of being
        // created again.
        val newIntent = Intent(this, StoreWebViewActivity::class.java)
        newIntent.putExtra(StoreWebViewActivity.ExtraKey.OPEN_TARGET_URL.keyName, url)
        newIntent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
        newIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        newIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
        startActivity(newIntent)
    }

    /**
     * クエリ文字列を追加する
     */
    private fun appendQueries(url: String, additionalQueries: Map<String, String>): String {
        return try {
                // java.net.URL throws MalformedURLException for strings without a known protocol,
                // which lands in the catch.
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
        // URL.query is the raw part after '?', so values stay percent-encoded as they were.
        if (url.query == null) return mapOf()

        // For example, "a=1&b=2" gives {a=1, b=2}. With a repeated key the last pair wins, since
        // associateBy keeps the last value for a key.
        return url.query.split("&")
                .map { q -> q.split("=") }
                .associateBy({ it[0] }, { it[1] })
    }

    /**
     * URLに任意のクエリ文字列を追加する
     */
    private fun addQueries(srcUrl: URL, additionalQueries: Map<String, String>): URL {
        // Copied into a mutable HashMap so the added pairs can override existing ones;
        // frombookshelf=0 in the URL becomes frombookshelf=1.
        val currentQueries = HashMap(parseQueryParams(srcUrl))
        additionalQueries.entries.forEach { (k, v) -> currentQueries[k] = v }
        // HashMap iteration order is not the URL's order, so the rebuilt query may list the pairs
        // in a different order.
        val queryPart = currentQueries.entries.map { (k, v) -> "$k=$v" }.joinToString("&")

        // Resolving the path and query against srcUrl keeps its protocol, host and port. The
        // fragment is then appended from srcUrl when it has one.
        val newUrl = URL(srcUrl, "${srcUrl.path}?$queryPart")
        return if (srcUrl.ref != null) URL("$newUrl#${srcUrl.ref}") else newUrl
    }

    /** オフラインであればURLを保持してエラービューを表示する。
     * @param targetUrl オフラインの場合に保持するURL
     * @return オンラインならtrue
     **/
    @Suppress("SpellCheckingInspection")
    private fun loadOrShowOffline(targetUrl: String): Boolean {
        // Offline, it also shows the offline WebView with the error page and keeps targetUrl in
        // pendingTargetUrl for the retry. The main WebView is left as it is.
        return if (ConnectivityChecker.isConnected(this)) {
            true
        } else {
            pendingTargetUrl = targetUrl
            webViewNetwork.visibility = View.VISIBLE
            webViewNetwork.loadUrl(ConnectivityChecker.getErrorPageUrl())
            false
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        // View.setBackgroundResource returns early when given the id it already has, so clearing
        // to 0 first makes the same drawable load again under the new configuration.
        super.onConfigurationChanged(newConfig)
        // ベース画像クリア
        rootView.setBackgroundResource(0)
        // ベース画像再設定
        rootView.setBackgroundResource(R.drawable.bg_jojo_common)
    }

    /**
     * WebViewClient of the setting web view screens.
     */
    private inner class WebViewUrlClient : WebViewClient() {
        /**
         * Built on first use from the store URL; the link checks in handleUrl compare hosts and
         * paths against it.
         */
        private val urlJudge: EbookWebViewURLParser by lazy {
            EbookWebViewURLParser(URL(AppURLs.WebView.STORE.getURL(this@SettingWebViewActivity).toString()))
        }

        override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
            // Reset here so an error in the previous page does not keep this one hidden;
            // onReceivedError sets it again if this load fails.
            loadFailed = false
            titleView.text = resolveTitle(url!!)

            // Offline, isOnloadUrl has already shown the offline page and stored url. Online, the
            // progress bar and loading view show until onPageFinished hides them.
            if (!isOnloadUrl(url)) {
                pendingTargetUrl = url
            } else {
                progressView.visibility = View.VISIBLE
                viewLoading.visibility = View.VISIBLE
                super.onPageStarted(view, url, favicon)
            }
        }

        override fun onPageFinished(view: WebView?, url: String?) {
            WebViewUtils.logCookies("ON_PAGE_FINISHED", url)
            titleView.text = resolveTitle(url!!)
            // This is an exact string match, so a URL with an extra query or fragment does not arm
            // exitOnBack.
            if (url == AppURLs.WebView.CONTACT_SUCCESS.getURL(this@SettingWebViewActivity).toString()) {
                exitOnBack = true
            }
            // navigatingBack is only set here, for an account page that finishes loading while
            // offline, and every back press clears it.
            if (!ConnectivityChecker.isConnected(this@SettingWebViewActivity)) {
                if (AppURLs.isAccountPageUrl(this@SettingWebViewActivity, url)) {
                    navigatingBack = true
                }
            }
            // Both loading views hide on every finish, including a failed load.
            progressView.visibility = View.GONE
            viewLoading.visibility = View.GONE
            super.onPageFinished(view, url)
        }

        override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
            // Returning true means the app handled the URL and the WebView does not load it;
            // mailto links are swallowed without opening any app.
            return if (url != null && url.contains("mailto:")) {
                true
            } else handleUrl(
                url,
                { super@WebViewUrlClient.shouldOverrideUrlLoading(view, url) })
        }

        /**
         * Android N and later deliver links through this overload with a WebResourceRequest; both
         * overloads go through handleUrl.
         */
        @TargetApi(Build.VERSION_CODES.N)
        override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
            val url = request?.url?.toString()
            return handleUrl(
                url,
                { super@WebViewUrlClient.shouldOverrideUrlLoading(view, request) })
        }

        /**
         * Handles mail links, external browser links, the store URL and URLs outside the app's domains here.
         * Matching in-app URLs fall back to [callback], anything else is not overridden.
         */
        private fun handleUrl(url: String?, callback: () -> Boolean): Boolean {
            // mailto: URLs are consumed without further processing.
            return when {
                url?.contains("mailto:") ?: false -> true

                // The browser-host prefix wraps the real target, which sits in its url query
                // parameter. With no such parameter the link is still consumed and nothing opens.
                url != null && url.startsWith(getString(R.string.host_browser)) -> {
                    // Open the URL given in the "url" query parameter in an external browser
                    val schemeUri = Uri.parse(url)
                    schemeUri.getQueryParameter("url")?.let {
                        val uri = Uri.parse(it)
                        Intent(Intent.ACTION_VIEW, uri).let(::startActivity)
                    }
                    true
                }
                // Only the exact store URL is handed to StoreWebViewActivity; other store pages
                // fall through to the checks below.
                url!! == AppURLs.WebView.STORE.getURL(this@SettingWebViewActivity).toString() -> {
                    openStoreUrl(AppURLs.WebView.STORE.getURL(this@SettingWebViewActivity).toString())
                    true
                }
                // URLs outside the app's domains are opened externally.
                !(url.contains(getString(R.string.domain))
                        || url.contains(getString(R.string.domain_menu))) ->
                {
                    // ACTION_VIEW lets the system pick an app for the URL.
                    Intent(Intent.ACTION_VIEW, Uri.parse(url)).let(::startActivity)
                    true
                }
                // For store pages the parser recognises, the WebViewClient default decides the
                // return value.
                UrlParserCheck.matches(urlJudge, url) -> callback()
                // Announcement URLs are loaded only when they carry a page parameter.
                fixedScreen === SettingWebViewActivity.Companion.SettingScreen.ANNOUNCEMENTS
                        && urlJudge.hostMatches(url)
                        && AnnouncementUrlCheck.matches(urlJudge, url)
                        && hasPageParameter(url) -> callback()
                else -> false
            }
        }

        override fun onReceivedError(
            view: WebView?,
            errorCode: Int,
            description: String?,
            failingUrl: String?
        ) {
            // Before Android M the framework reports failures here. Hiding the view keeps the
            // failed page out of sight until PageListener shows it again after a clean load.
            loadFailed = true
            view?.visibility = View.GONE
        }

        @TargetApi(Build.VERSION_CODES.M)
        override fun onReceivedError(
            view: WebView?,
            request: WebResourceRequest?,
            error: WebResourceError?
        ) {
            // Same handling as the older overload, which reports only main-frame failures.
            if (request?.isForMainFrame != true) return
            // Subresource failures, such as a missing image, return early above, so only a failed
            // page load hides the view.
            loadFailed = true
            view?.visibility = View.GONE
        }

        private fun hasPageParameter(url: String): Boolean {
            // shouldOverrideUrlLoading can pass strings that are not valid URLs
            return try {
                // Constructing the parser only checks that url parses as a URL; the static parser
                // on the next line reads the query.
                EbookWebViewURLParser(URL(url))
                val queryParams = EbookWebViewURLParser.parseQueryParams(url)
                // Only the presence of the page key is checked, not its value.
                queryParams.containsKey("page")
            } catch (e: MalformedURLException) {
                false
            }
        }
    }

    /**
     * A page may load now: the device is online. Otherwise the offline page shows and the URL is
     * kept for the retry.
     */
    private fun isOnloadUrl(url: String): Boolean = loadOrShowOffline(url)

    /** Looks up the close button, which closes the screen. */
    private class ScreenNameLoader(private val activity: SettingWebViewActivity) {
        // Runs once, through the lazy exitButton, and its finish() call also goes through the
        // failover result step.
        operator fun invoke(): ImageButton {
            val button = activity.findViewById<ImageButton>(R.id.exit_button)
            button.setOnClickListener { activity.finish() }
            return button
        }
    }

    /** Looks up the back button, which goes back in the page's history. */
    private class ButtonLoader(private val activity: SettingWebViewActivity) {
        operator fun invoke(): ImageButton {
            val button = activity.findViewById<ImageButton>(R.id.back_button)
            // Back and next both check the history first, so a tap at either end of the history
            // does nothing.
            button.setOnClickListener { if (activity.webView.canGoBack()) activity.webView.goBack() }
            return button
        }
    }

    /** Looks up the next button, which goes forward in the page's history. */
    private class ReloadButtonLoader(private val activity: SettingWebViewActivity) {
        operator fun invoke(): ImageButton {
            val button = activity.findViewById<ImageButton>(R.id.next_button)
            button.setOnClickListener { if (activity.webView.canGoForward()) activity.webView.goForward() }
            return button
        }
    }

    /** Looks up the reload button, which loads the page again. */
    private class ProgressLoader(private val activity: SettingWebViewActivity) {
        operator fun invoke(): ImageButton {
            val button = activity.findViewById<ImageButton>(R.id.reload_button)
            // Reloads the current page, and loadFailed resets when the reload starts.
            button.setOnClickListener { activity.webView.reload() }
            return button
        }
    }

    /**
     * The page's progress: once loaded, the page shows again, unless its load failed.
     */
    private class PageListener(private val activity: SettingWebViewActivity) : WebChromeClient() {
        override fun onProgressChanged(view: WebView?, newProgress: Int) {
            // After onReceivedError has hidden it, the WebView reappears here only when a load
            // reaches 100% with no error since that load started.
            if (newProgress == 100 && !activity.loadFailed) {
                view?.visibility = View.VISIBLE
            }
            super.onProgressChanged(view, newProgress)
        }
    }

    /**
     * The offline page's client: its retry link (the app's scheme) loads the page that could not be
     * shown, once the device is online.
     */
    private class WebViewClientImpl(private val activity: SettingWebViewActivity) : WebViewClient() {
        override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
            // Only links starting with the startwith string count as the retry link; all others
            // get the default handling.
            if (url == null || !url.startsWith(activity.getString(R.string.startwith))) {
                return super.shouldOverrideUrlLoading(view, url)
            }
            // While still offline, loadOrShowOffline reloads the error page and keeps the same
            // pending URL. Either way, the retry link itself is never loaded.
            if (activity.loadOrShowOffline(activity.pendingTargetUrl)) {
                // about:blank clears the error page before the offline view is hidden, so the
                // hidden view no longer holds it.
                activity.webViewNetwork.loadUrl("about:blank")
                activity.webViewNetwork.visibility = View.GONE
                activity.webView.visibility = View.VISIBLE
                activity.webView.loadUrl(activity.pendingTargetUrl)
            }
            return true
        }
    }

    /**
     * While the offline page shows, a connection regained loads the retry page (which comes back
     * through WebViewClientImpl), a connection lost the offline page.
     */
    private class NetworkStatusListener(private val activity: SettingWebViewActivity)
        : NetworkingStatusSynBroadcastReseiver.NetworkStatusListener {
        override fun onNetworkStatusChanged(connected: Boolean) {
            // Acts only while the offline view shows; after a successful retry it is GONE, and
            // later network changes are ignored.
            if (activity.webViewNetwork.visibility != View.GONE) {
                activity.webViewNetwork.loadUrl(
                        if (connected) ConnectivityChecker.getRetryUrl() else ConnectivityChecker.getOfflineUrl())
            }
        }
    }

    /** A store page that the URL parser knows: links between them load in place. */
    private object UrlParserCheck {
        /**
         * True when the host matches the store's and the URL's path matches any of the parser's
         * PathRegexp patterns.
         */
        fun matches(parser: EbookWebViewURLParser, url: String): Boolean = parser.hostMatches(url)
                && EbookWebViewURLParser.PathRegexp.values().any { parser.matchesPath(url, it) }
    }

    /** An announcement page: on the store's host, outside the store's own pages. */
    private object AnnouncementUrlCheck {
        /**
         * handleUrl uses this only on the ANNOUNCEMENTS screen, and only together with a page
         * query parameter.
         */
        fun matches(parser: EbookWebViewURLParser, url: String): Boolean =
                parser.hostMatches(url) && !UrlParserCheck.matches(parser, url)
    }
}
