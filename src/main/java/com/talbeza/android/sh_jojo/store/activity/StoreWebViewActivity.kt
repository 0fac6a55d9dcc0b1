/*
 * Hosts the store web pages in an EbookWebView and surrounds them with a native toolbar, footer
 * and dialogs. Page events from WebViewManager reach the inner WebViewEventListener. It updates
 * the title bar and cart badge, clears history and sets the back-navigation flags.
 * handleBackNavigation uses those flags once closeStore has asked the page to close its dialogs.
 * Coin purchases run as promise chains: buyCoin checks billing support, then the
 * PurchaseEventListener and BuyingView callbacks report results, keep productId and buyCoin until
 * the purchase settles, and drive retry dialogs through retryCallback. On a fresh start, flags
 * shared between lifecycle callbacks order the splash, launch log, tutorial and first-login coin
 * dialog.
 */
package com.talbeza.android.sh_jojo.store.activity

import android.content.DialogInterface
import android.content.Intent
import android.content.res.Configuration
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.support.v7.widget.Toolbar
import android.text.TextUtils
import android.view.View
import android.view.animation.AnimationUtils
import android.webkit.WebSettings
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import com.talbeza.android.PUBLUSReaderAnalytics.GAConstants
import com.talbeza.android.PUBLUSReaderAnalytics.ReaderAnalytics
import com.talbeza.android.PUBLUSReaderAnalytics.log.EventLog
import com.talbeza.android.PUBLUSReaderAnalytics.log.ScreenLog
import com.talbeza.android.ebook.bookshelf.BookshelfRepository
import com.talbeza.android.ebook.cashier.api.WebCoinProductStore
import com.talbeza.android.ebook.cashier.buying.BillingSupportService
import com.talbeza.android.ebook.cashier.buying.BuyingException
import com.talbeza.android.ebook.cashier.buying.BuyingException2
import com.talbeza.android.ebook.cashier.buying.BuyingView
import com.talbeza.android.ebook.cashier.buying.CodedException
import com.talbeza.android.ebook.cashier.buying.PurchaseEventListener
import com.talbeza.android.ebook.cashier.buying.ReceiptVerificationException
import com.talbeza.android.ebook.cashier.buying.RetryCallback
import com.talbeza.android.ebook.cashier.createIabBillingClient
import com.talbeza.android.ebook.cashier.entity.ProductId
import com.talbeza.android.ebook.common.entities.CountedEntities
import com.talbeza.android.ebook.cashier.createRealmConfiguration
import com.talbeza.android.ebook.cashier.apiConfiguration
import com.talbeza.android.ebook.cashier.pipeline.StagePair
import com.talbeza.android.ebook.cashier.realm.CashierRealmRepository
import com.talbeza.android.ebook.common.BaseException
import com.talbeza.android.ebook.common.CommonConfig
import com.talbeza.android.ebook.common.ContentFormat
import com.talbeza.android.ebook.common.ContentType
import com.talbeza.android.ebook.common.EbookCookieManager
import com.talbeza.android.ebook.common.webview.EbookWebView
import com.talbeza.android.ebook.common.webview.EbookWebViewListener
import com.talbeza.android.ebook.content.ContentManager
import com.talbeza.android.sh_jojo.BuyingFlow.MaintenanceErrorHandler
import com.talbeza.android.sh_jojo.BuyingFlow.PurchaseAction
import com.talbeza.android.sh_jojo.R
import com.talbeza.android.sh_jojo.UserIdSetter
import com.talbeza.android.sh_jojo.bookshelf.activity.BookshelvesActivity
import com.talbeza.android.sh_jojo.bookshelf.sync.ContentSyncScheduler
import com.talbeza.android.sh_jojo.a.WebGameBridge
import com.talbeza.android.sh_jojo.common.ActivityUtil
import com.talbeza.android.sh_jojo.common.AppURLs
import com.talbeza.android.sh_jojo.common.BaseDialogFragment
import com.talbeza.android.sh_jojo.common.ConfirmDialogFragment
import com.talbeza.android.sh_jojo.common.ContentDownloadRegistry
import com.talbeza.android.sh_jojo.common.GenericPublusApplicationActivity
import com.talbeza.android.sh_jojo.common.ProgressDialogFragment
import com.talbeza.android.sh_jojo.common.VersionUpChecker
import com.talbeza.android.sh_jojo.common.delegate.ActivityDelegate
import com.talbeza.android.sh_jojo.common.delegate.DefaultActivityDelegate
import com.talbeza.android.sh_jojo.common.getErrorMessage
import com.talbeza.android.sh_jojo.common.fetchAllCoinProducts
import com.talbeza.android.sh_jojo.common.isAppDomain
import com.talbeza.android.sh_jojo.common.isRewardSiteDomain
import com.talbeza.android.sh_jojo.common.service.LoadingJavascripSynBroadcastReseiver
import com.talbeza.android.sh_jojo.common.service.NetworkingStatusSynBroadcastReseiver
import com.talbeza.android.sh_jojo.common.sns.SnsUtils
import com.talbeza.android.sh_jojo.common.task.SyncThread
import com.talbeza.android.sh_jojo.common.util.AdvertisingIdFetcher
import com.talbeza.android.sh_jojo.common.util.AppLogger
import com.talbeza.android.sh_jojo.common.util.ConnectivityChecker
import com.talbeza.android.sh_jojo.common.util.UrlBuilder
import com.talbeza.android.sh_jojo.common.util.getSaveDirectory
import com.talbeza.android.sh_jojo.common.util.isExternalStorageUnavailable
import com.talbeza.android.sh_jojo.common.util.openExternalLink
import com.talbeza.android.sh_jojo.common.util.removeFragment
import com.talbeza.android.sh_jojo.common.util.showDialogSafely
import com.talbeza.android.sh_jojo.common.util.showProgressDialog
import com.talbeza.android.sh_jojo.common.webview.WebViewManager
import com.talbeza.android.sh_jojo.common.webview.WebViewUtils
import com.talbeza.android.sh_jojo.epub.EpubViewerActivity
import com.talbeza.android.sh_jojo.epub.StoreLoginParams
import com.talbeza.android.sh_jojo.epub.ministore.MiniStoreWebViewFragment
import com.talbeza.android.sh_jojo.store.flags.CoinRewardFlagStore
import com.talbeza.android.sh_jojo.store.flags.PassedFlagStore
import com.talbeza.android.sh_jojo.store.flags.TutorialTopFlagStore
import com.talbeza.android.sh_jojo.store.flags.TutorialFlagStore
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import java.net.MalformedURLException
import java.net.URL
import java.net.URLEncoder
import java.util.Date
import org.jdeferred.FailCallback

class StoreWebViewActivity : GenericPublusApplicationActivity(), PurchaseEventListener, BuyingView, EbookWebViewListener,
    MiniStoreWebViewFragment.MiniStoreWebViewListener, SplashScreenFragment.DismissCallback, CoinDialog.CoinDialogListener, TutorialFragment.DismissListener {

    companion object {
        private val TAG = StoreWebViewActivity::class.java.simpleName

        /**
         * Checks only that the extra key is present, not its value; onCreate and onActivityResult
         * use it to tell a targeted open from a plain launch.
         */
        @JvmStatic
        fun hasOpenTargetContentId(intent: Intent)  = intent.hasExtra(ExtraKey.OPEN_TARGET_CONTENT_ID.keyName)

        /**
         * A present OPEN_TARGET_URL extra keeps the splash from showing in onCreate, and
         * onNewIntent loads that URL or hands it off.
         */
        @JvmStatic
        fun hasOpenTargetUrl(intent: Intent)        = intent.hasExtra(ExtraKey.OPEN_TARGET_URL.keyName)

        // what the store's callbacks and listeners reach the activity through
        @JvmStatic
        fun logTrace() = AppLogger.logDebug(TAG)

        /**
         * The stored info is read by the reward-site branch of handleLoadingUrl; until it is set,
         * or when ad tracking is limited, no dpid parameter is added to reward URLs.
         */
        @JvmStatic
        fun storeAdvertisingInfo(activity: StoreWebViewActivity, info: AdvertisingIdClient.Info) {
            activity.advertisingIdInfo = info
        }

        /**
         * Can be called from any thread, since hideViewsOnUiThread posts its work to the UI
         * thread.
         */
        @JvmStatic
        fun onBillingCheckDone(activity: StoreWebViewActivity) = activity.hideViewsOnUiThread()

        @JvmStatic
        fun getLoadingView(activity: StoreWebViewActivity): View = activity.progressBar

        @JvmStatic
        fun getErrorView(activity: StoreWebViewActivity): View = activity.viewLoading

        /** The reload prompt is the network view with the offline page. */
        @JvmStatic
        fun showReloadPrompt(activity: StoreWebViewActivity) {
            activity.webViewNetwork.visibility = View.VISIBLE
        }

        @JvmStatic
        fun showErrorDialog(activity: StoreWebViewActivity, message: String) = activity.showErrorDialog(message)

        /**
         * Opens the purchased content as FULL in the viewer; its result comes back to
         * onActivityResult under EPUB_VIEWER.
         */
        @JvmStatic
        fun reloadContent(activity: StoreWebViewActivity, contentId: Long) = activity.openFullContent(contentId)
    }

    // android.support.v4.app.Fragment管理用タグ
    enum class FragmentTag { ERROR_DIALOG, RETRY_DIALOG, MAINTENANCE_DIALOG }

    // Activityの起動にonActivityResultを使う場合のリクエストコードをenumで定義しておく.
    enum class RequestCode(val rawValue: Int) { EPUB_VIEWER(1), BOOKSHELF(2) }

    /**
     * keyName, not the enum name, is the Intent extra key, so the string values must stay as they
     * are while the constant names may change.
     */
    enum class ExtraKey(val keyName: String) {
        /**
         * Only the presence of this extra selects the push launch label in onCreate; its String
         * value is sent as the notification id.
         */
        PUSH_NOTIFICATION_ID("push_id"),
        OPEN_TARGET_CONTENT_ID("OPEN_TARGET_CONTENT_ID"),
        OPEN_TARGET_URL("OPEN_TARGET_URL"),
    }

    /** カートのアイテム数のCookie名. */
    private val cartItemCountKey = "cart_item_count"

    /**
     * This screen name labels both the ScreenLog start and stop pair in onResume and onPause and
     * every EventLog this activity sends.
     */
    override fun getLabel(): String = readerAnalyticsScreenName

    /** Reader AnalyticsのscreenName. */
    private val readerAnalyticsScreenName by lazy { getString(R.string.screen_name_store) }
    /** ストア画面のタイトルの画像. */
    private val titleLogo: ImageView by lazy(LogoViewProvider(this))

    /**
     * レイアウト周り
     */
    /** ルートView. */
    private lateinit var rootView: View
    /** ツールバー. */
    private lateinit var toolbar: Toolbar
    /** ステータスバー部分のView. */
    private lateinit var statusBarView: View
    /** タイトルバーの文字列. */
    private lateinit var titleBar: TextView
    /** カテゴリボタン. */
    private lateinit var categoryButton: ImageButton
    /** 本棚ボタン. */
    private lateinit var bookshelfButton: ImageButton
    /** マイページボタン. */
    private lateinit var myPageButton: ImageButton
    /** ログインボタン. */
    private lateinit var logInButton: ImageButton
    /** カートボタン. */
    private lateinit var cartButton: ImageButton
    /** カートのバッジ. */
    private lateinit var cartBadge: TextView
    /** メイン画面への戻るボタン. */
    private lateinit var backLayout: ImageButton
    /** 本棚ボタン(レイアウト). */
    private lateinit var bookshelfLayout: LinearLayout
    /**
     * While not passed, URL interception stays on, shouldOverrideUrl blocks every URL but store
     * top, and the tutorial waits for both splash dismissal and resume; onTutorialDismissed marks
     * it passed.
     */
    private val tutorialTopRepository: TutorialFlagStore by lazy { TutorialTopFlagStore(this) }
    /**
     * Once onClose marks this passed, onPageFinished stops offering the first-login coin dialog.
     */
    private val coinRewardRepository: PassedFlagStore by lazy { CoinRewardFlagStore(this) }
    /**
     * Delegates that get restored state in onRestoreInstanceState; the list holds only
     * sessionComposable, and being lazy it reads that lateinit field on first use, so it must not
     * be touched before onCreate assigns it.
     */
    private val components   : List<ActivityDelegate> by lazy { listOf(sessionComposable) }
    /**
     * With splashDismissed this decides whether onResume or onSplashDismissed shows the tutorial:
     * whichever of the two runs second finds both flags set.
     */
    private var isActivityResumed = false
    private var splashDismissed = false

    /**
     * ダイアログ
     */
    /* コインダイアログ */
    private var coinDialog : CoinDialog? = null

    /**
     * 表示系
     */
    /** プログレスバー. */
    private lateinit var progressBar: ProgressBar
    /** ローディング中の影用View. */
    private lateinit var viewLoading: View

    /**
     * Web系
     */
    /** WebView(ストアのwebページ). */
    internal lateinit var webView:EbookWebView
    /** WebView(ネットワーク). */
    internal lateinit var webViewNetwork:EbookWebView
    /** WebViewのフッタ(バック、フォワード、リロードボタン). */
    private lateinit var footer:LinearLayout
    /** バックボタン. */
    internal lateinit var backButton:ImageButton
    /** フォワードボタン. */
    internal lateinit var forwardButton:ImageButton
    /** リロードボタン. */
    private lateinit var reloadButton:ImageButton
    /** WebViewのクライアント. */
    internal lateinit var webViewClient: WebViewManager
    /** 課金用の商品ID. */
    private var productId : String? = null
    /** 購入中のフラグ. */
    private var buyCoin = false
    /** 購入処理のリトライインターフェース. */
    private var retryCallback: RetryCallback? = null
    /** ログインページから遷移中のフラグ. */
    private var fromLoginPage = false
    /** フラグ：リワード獲得用ページの判断. */
    var isRewardPage : Boolean = false
    /** True after a page failed to load, until the next page starts. */
    internal var loadFailed = false
    /** True while the footer waits for the soft keyboard to close. */
    internal var isLayoutPending = false

    /** セッション管理用コンポーネント */
    private lateinit var sessionComposable: DefaultActivityDelegate
    /** 通信レシーバ. */
    private var networkStatusReceiver: NetworkingStatusSynBroadcastReseiver? = null
    /** javascript ダイアログ制御レシーバ. */
    private var javascriptSyncReceiver: LoadingJavascripSynBroadcastReseiver? = null
    /** 広告ID情報. */
    private var advertisingIdInfo: AdvertisingIdClient.Info? = null

    /** 表示URL. */
    private var url: String = ""
    /** trueのときBackButtonがコールされたらアプリを終了する. */
    private var backKey: Boolean = false
    /** ページ読み込み完了時に履歴を消去するフラグ. */
    private var newIntent: Boolean = false

    /* Back Statement */
    /** マイページ画面に戻るフラグ. */
    private var goMypage: Boolean = false
    /** WebViewの履歴を戻るフラグ. */
    private var goBackWebView: Boolean = false
    /** ネットワークの可視・非可視化フラグ. */
    private var hideNetworkView: Boolean = false
    /** ストアTOPを読み込み直すフラグ. */
    private var goReloadingPage: Boolean = false
    /** ストアを閉じる処理中のフラグ. */
    private var closing: Boolean = false

    /** SoftkeyboardはShowされているか. */
    private fun isKeyboardShown():Boolean {
        // A third of the window height is the cutoff. Example: window 1800 px, root view 1000 px,
        // diff 800 is above 600, so the keyboard counts as shown; with the root at 1500 px the
        // diff of 300 is below 600 and it does not.
        val KeyboardShownRate : Double = 0.3333333333333333
        val softKeyboardHeightRate = rootView.rootView.height * KeyboardShownRate
        val diff = rootView.rootView.height - rootView.height
        return diff > softKeyboardHeightRate
    }

    /**
     * アクティビティ生成時の処理
     * @param savedInstanceState アクティビティ保存State
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        // 共通処理
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_store_web_view)

        // Launch handling runs only on a fresh start; after a recreation with saved state, no
        // splash, launch log or storage check is repeated here.
        if (null == savedInstanceState) {
            val intent = intent
            // Only a plain launch, with no target content, target URL or store-scheme data, gets
            // the splash; its external storage check waits until onSplashDismissed.
            if (!hasOpenTargetContentId(intent) && !hasOpenTargetUrl(intent) && !isStoreIntent(intent)) {

                // The delay comes from resources and reaches SplashScreenFragment through its
                // DELAY_MILLIS argument; dismissCallback makes onSplashDismissed run on this
                // activity.
                val delay: Long = this.resources.getInteger(R.integer.splash_time_millisec).toLong()
                val splash = SplashScreenFragment()
                val args = Bundle()
                args.putLong(SplashScreenFragment.Args.DELAY_MILLIS.name, delay)
                splash.arguments = args
                splash.dismissCallback = this
                showDialogSafely(splash, "splash")
                val launchIntent = getIntent()
                // The label depends only on whether the push extra is present; the id sent with it
                // is the extra's String value, which is null when the extra is absent, so then no
                // custom dimensions are added.
                val pushId = if (launchIntent.hasExtra(ExtraKey.PUSH_NOTIFICATION_ID.keyName)) {
                    "Push通知開封" // Action(起動の原因)
                } else {
                    "起動" // Action(起動の原因)
                }
                sendLaunchLog(pushId, launchIntent.getStringExtra(ExtraKey.PUSH_NOTIFICATION_ID.keyName))
            } else {
                // ストレージが外されたかの判定
                checkExternalStorage()
                val launchIntent = getIntent()
                // Only store-scheme launches are logged in this branch; launches with a target
                // content or target URL send no launch log.
                if (isStoreIntent(launchIntent)) {
                    val customUrlSchemeId = "カスタムURLスキーム" // Action(起動の原因)
                    sendLaunchLog(customUrlSchemeId, null)
                }
            }
        }
        //画面リサイズしたときの検知を有効にする
        rootView = findViewById(R.id.root_view)
        // LayoutReadyListener receives every global layout pass of the root, such as those caused
        // when the soft keyboard resizes the window.
        rootView.viewTreeObserver.addOnGlobalLayoutListener(LayoutReadyListener (this))
        //Progress Bar 表示非表示
        progressBar = findViewById(R.id.progress_bar)
        viewLoading = findViewById(R.id.view_loading)
        // The loading views start visible; hideViewsOnUiThread removes them when a page finishes
        // or fails, or a billing check ends.
        showLoading()
        // Web Viewクライアント作成
        webViewClient = WebViewManager()

        // クライアントにリスナオブジェクトを登録
        webViewClient.listener = WebViewEventListener()

        // コールバックにこのActivityを指定
        webViewClient.setCallback(this)
        // Until the tutorial is passed the manager intercepts URLs; onTutorialDismissed turns this
        // off again.
        if (!tutorialTopRepository.isPassed()) {
            webViewClient.interceptUrls = true
        }

        // 必要部品登録 タイトルバーに表示するMenuButtonなど
        toolbar = findViewById(R.id.store_toolbar)
        setSupportActionBar(toolbar)

        //タイトルバーに表示するボタン：カテゴリボタン
        categoryButton = findViewById(R.id.store_category_button)
        categoryButton.setOnClickListener(SettingsClickListener (this))
        //タイトルバーに表示するボタン：本棚ボタン
        bookshelfButton = findViewById(R.id.store_bookshelf_button)
        bookshelfButton.setOnClickListener(BookshelfClickListener (this))
        //タイトルバーに表示するボタン：マイページボタン
        myPageButton = findViewById(R.id.store_my_page_button)
        myPageButton.setOnClickListener(MyPageClickListener (this))
        //タイトルバーに表示するボタン：ログインボタン
        logInButton = findViewById(R.id.store_log_in_button)
        logInButton.setOnClickListener(LoginClickListener (this))
        //タイトルバーに表示するボタン：カートボタン
        cartButton = findViewById(R.id.store_cart_button)
        cartButton.setOnClickListener(CartClickListener (this))

        cartBadge = findViewById(R.id.store_cart_button_badge)

        //タイトルバーに表示するロゴ
        titleLogo.isEnabled = true
        //メイン画面への戻るボタン
        backLayout = findViewById(R.id.store_back_button)
        backLayout.setOnClickListener(ClearAndReloadClickListener (this))
        //タイトルバーに表示する文字列
        bookshelfLayout = findViewById(R.id.layout_navbar_book)
        statusBarView = findViewById(R.id.view_status_bar)
        titleBar = findViewById(R.id.tv_title)

        //タイトルバーに表示するボタン表示非表示処理の実行
        updateLoginButtons()
        // The first badge value comes from whatever cart cookie is already stored for the ROOT
        // URL, before any page has loaded.
        updateCartBadge()
        val currentIntent = intent
        // webViewClient must exist before this point, because handleStoreIntent calls isReady and
        // loadWebView attaches it to the WebView.
        if (currentIntent != null && isStoreIntent(currentIntent)) {
            handleStoreIntent(currentIntent)
        } else {
            // A target URL of the app (a push's) is loaded as onNewIntent loads it, else store top.
            val target = currentIntent?.getStringExtra(ExtraKey.OPEN_TARGET_URL.keyName)
            // A target URL that is not an app URL is ignored here and store top loads instead,
            // while onNewIntent would pass such a URL to openExternalLink.
            val urlString = if (target != null && AppURLs.isAppUrl(this, target)) target else storeTopURL().toString()
            AppLogger.logDebug("WebView will open $urlString")
            loadWebView(urlString) // URLをロード
        }

        // フッタの必要パーツ登録
        footer = findViewById(R.id.web_view_footer)
        backButton = findViewById(R.id.store_footer_back_button)
        backButton.setOnClickListener(GoBackClickListener (this))
        // Both history buttons start disabled; onCanGoBackChanged and onCanGoForwardChanged enable
        // them as history builds up.
        backButton.isEnabled = false

        forwardButton = findViewById(R.id.store_footer_forward_button)
        forwardButton.setOnClickListener(GoForwardClickListener (this))
        forwardButton.isEnabled = false

        reloadButton = findViewById(R.id.store_footer_reload_button)
        reloadButton.setOnClickListener(ReloadClickListener (this))

        // Apps更新が必要か判定
        if (VersionUpChecker.checkForcedVersionUp(this)) {
            // A forced update finishes the activity and skips all setup below, including the
            // purchase pipeline, session delegate, network WebView and receivers.
            finish()
        } else {
            VersionUpChecker.checkRecommendedVersionUp(this)

            // The coin product pipeline runs only on a fresh start: getCoinProducts feeds
            // StageMapper, failures go to MaintenanceErrorHandler, and PurchaseAction runs whether
            // the chain succeeded or failed.
            if (savedInstanceState == null) {
                val purchaseRepository = CommonConfig.getPurchaseRepository(this)
                val webCoinProductStore = WebCoinProductStore(apiConfiguration, purchaseRepository)
                val realmStore = CashierRealmRepository(createRealmConfiguration(this))
                val stagePair = StagePair(webCoinProductStore, realmStore)
                stagePair.first.getCoinProducts().then(StagePair.StageMapper<CountedEntities<ProductId>, Any?, Any?, Any?>(stagePair))
                        .fail(MaintenanceErrorHandler<Any?>(this))
                        .always(PurchaseAction<Any?, Any?>(this))
            }

            // onResume and onRestoreInstanceState read this delegate, so it has to be assigned
            // before they run.
            sessionComposable = DefaultActivityDelegate(this)

            // This second WebView only shows the connectivity error and offline pages;
            // LOAD_CACHE_ELSE_NETWORK lets it use a cached copy of those pages when one exists.
            webViewNetwork = findViewById(R.id.web_network)
            webViewNetwork.settings.javaScriptEnabled = true
            webViewNetwork.settings.cacheMode = WebSettings.LOAD_CACHE_ELSE_NETWORK
            webViewNetwork.webViewClient = StoreWebViewClient(this)
            // Both receivers are held in fields so that onDestroy can unregister them.
            networkStatusReceiver = NetworkingStatusSynBroadcastReseiver.create(this, StoreNetworkStatusListener(this))

            javascriptSyncReceiver = LoadingJavascripSynBroadcastReseiver(this, StoreJavascriptSyncListener(this))

            WebGameBridge.setListener(BadgeUpdateCallback (this))
        }
    }

    private fun handleStoreIntent(intent: Intent?) {
        // Splits the query on & and keeps only pieces with exactly one =. Example: a=1&b&c=2=3
        // yields just a→1; a repeated key keeps its last value; no query gives an empty map.
        fun Uri.parseHashParams(): Map<String, String> {
            return query?.split("&")
                ?.mapNotNull {
                    val parts = it.split("=")
                    if (parts.size != 2) { null }
                    else { parts[0] to parts[1] }
                }?.toMap() ?: emptyMap()
        }

        // The auto-login URL is built only for a store-scheme link whose host and path match
        // StoreLoginParams and whose query holds both the email and auth values; every other case
        // falls to store top.
        val data = intent?.data
        // 自動ログイン用URLの作成
        val redirectUrl =
                if (data != null && data.hasStoreScheme()) {
                    val params = StoreLoginParams(this, data)
                    val isTargetAuthUrl = (params.uri.host == StoreLoginParams.storeName) && (params.uri.path == StoreLoginParams.loginPath)
                    if (isTargetAuthUrl) {
                        val hashParams = params.uri.parseHashParams()
                        val email = hashParams[StoreLoginParams.emailParamName]
                        val auth = hashParams[StoreLoginParams.authParamName]
                        if (email != null && auth != null) {
                            val baseURL = AppURLs.WebView.AUTO_LOGIN.getURL(params.context)
                            // With UTF-8 encoding a space becomes + and @ becomes %40, so an email
                            // such as a b@x is sent as a+b%40x and characters like & cannot split
                            // the query.
                            val encodedEmail = URLEncoder.encode(email, "UTF-8")
                            val encodedAuth  = URLEncoder.encode(auth, "UTF-8")
                            URL("$baseURL?${StoreLoginParams.emailParamName}=${encodedEmail}&${StoreLoginParams.authParamName}=${encodedAuth}")
                        } else {
                            null
                        }
                    } else {
                        null
                    }
                } else {
                    null
                }

        // ログイン済みの状態でログイン用URLが指定された場合はエラーを出力する。
        if ((redirectUrl != null) && webViewClient.isReady()) {
            val error_message = getString(R.string.error_alert_message_already_logged_in)
            showErrorDialog(error_message)
            loadWebView(storeTopURL().toString())
            return
        }
        val urlToBeLoaded = redirectUrl ?: storeTopURL()
        AppLogger.logDebug("WebView will open $urlToBeLoaded")
        loadWebView(urlToBeLoaded.toString())
    }

    private fun storeTopURL(): URL {
        return AppURLs.WebView.STORE.getURL(this)
    }

    private fun Uri.hasStoreScheme(): Boolean {
        // Compares with the store scheme string from resources; a Uri with no scheme never
        // matches.
        return scheme == getString(R.string.intent_data_scheme_for_store)
    }

    private fun isStoreIntent(intent: Intent): Boolean {
        val data = intent.data
        return data != null && data.hasStoreScheme()
    }

    private fun checkExternalStorage() {
        if (this.isExternalStorageUnavailable()) {
            handleExternalStorageDetached()
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)

        if (isStoreIntent(intent)) {
            // Makes the next finished app page clear the WebView history, so back does not return
            // to pages from before this intent.
            newIntent = true
            handleStoreIntent(intent)
        }
        // Unlike onCreate, a target URL outside the app is passed to openExternalLink instead of
        // being replaced by store top.
        if (hasOpenTargetUrl(intent)) {
            val dataStr = intent.getStringExtra(ExtraKey.OPEN_TARGET_URL.keyName)
            if (dataStr != null) {
                if (AppURLs.isAppUrl(this, dataStr)) {
                    webView.loadUrl(dataStr)
                } else {
                    openExternalLink(dataStr)
                }
            }
        }
    }

    /**
     * Posted to the UI thread so WebView callbacks and purchase promise callbacks may call it from
     * any thread.
     */
    private fun showLoading() {
        runOnUiThread {
            progressBar.visibility = View.VISIBLE
            viewLoading.visibility = View.VISIBLE
        }
    }

    /**
     * マイページボタン及びログインボタンの表示状況を変更します.
     */
    private fun updateLoginButtons() {
        // Always shows my page and hides login; in this class the login button only comes back for
        // the sign-up confirm title in updateNavigation.
        logInButton.visibility = View.GONE
        logInButton.isEnabled = false
        myPageButton.visibility = View.VISIBLE
        myPageButton.isEnabled = true
    }

    /**
     * カートバッジの表示変更
     */
    private fun updateCartBadge() {
        // A missing or unparseable cookie counts as 0. The count is set as text even when the
        // badge is then hidden, and any count of 0 or less hides it. Example: cookie value 3 shows
        // a badge reading 3.
        val cartCount = readCartCount()
        cartBadge.setText(cartCount.toString())
        if (cartCount > 0) {
            cartBadge.visibility = View.VISIBLE
        } else {
            // nullか、0
            cartBadge.visibility = View.GONE
        }
    }

    /**
     * カートのアイテム数をCookieから取得する.
     * @return カートのアイテム数.
     */
    private fun readCartCount(): Int {
        val cm = EbookCookieManager.getInstance()
        val uri = AppURLs.WebView.ROOT.getURL(this).toURI()

        val cookieMap = cm.getCookieMap(uri)
        val cartItemCount = cookieMap[cartItemCountKey]
        var count = 0
        if (cartItemCount != null) {
            try {
                // A value such as 3 parses to 3; text such as abc throws, and count stays 0.
                count = Integer.parseInt(cartItemCount)
            } catch (e: NumberFormatException) {
            }

        }

        return count
    }

    /**
     * WebViewにurlをロードさせる
     * @param urlStr loadされるurl
     */
    private fun loadWebView(urlStr:String) {
        // Looks up and reconfigures the WebView on every call, so each URL loaded through here
        // also clears the cache and registers the JavaScript bridge again.
        webView = findViewById(R.id.web_view)
        webView.clearCache(true) // キャッシュは毎回削除
        val settings = webView.settings
        settings.javaScriptEnabled = true
        settings.domStorageEnabled = true
        settings.allowFileAccess = true
        settings.setAppCacheEnabled(true)
        settings.useWideViewPort = true
        settings.loadWithOverviewMode = true
        settings.cacheMode = WebSettings.LOAD_CACHE_ELSE_NETWORK
        // attachClients runs before loadUrl so that the first page's events already reach the
        // listener set in onCreate.
        webViewClient.attachClients(webView)
        // JavascriptInterfaceを追加。
        // ここで登録したオブジェクトのメソッドをJavascript側から呼び出せるようになる。
        val jsInterface =  WebGameBridge.JsInterface()
        webView.addJavascriptInterface(jsInterface, WebGameBridge.getJsInterfaceName())
        // URLをロード
        webView.loadUrl(urlStr)
    }

    /**
     * Activity再稼動時処理
     */
    override fun onResume() {
        super.onResume()

        webView.resumeTimers()
        // Re-checks connectivity for the last accepted URL and shows the error page when offline;
        // before any app page has been accepted, url is still empty.
        checkNetworkForUrl(url)

        run {
            // Paired with ScreenLog.stop in onPause, so each span in which the screen is visible
            // is logged once.
            val record = ScreenLog.start(getLabel())
            ReaderAnalytics.send(record)
        }
        val navigator: () -> Unit = {
            val targetUrl = AppURLs.WebView.STORE.getURL(this)
            webView.loadUrl(targetUrl.toString())
        }

        // The pending mark is cleared before navigating, so store top loads once for each pending
        // request.
        if (sessionComposable.sessionState.isPending()) {
            sessionComposable.sessionState.clearPending()
            navigator()
        }

        // 広告IDの取得依頼
        AdvertisingIdFetcher.loadAdvertisingIdInfo(this).done(AdvertisingIdListener(this)).fail(LogFailureHandler)
        isActivityResumed = true
        // Mirrors onSplashDismissed: whichever of resume and splash dismissal comes second finds
        // both conditions met and shows the tutorial.
        if (!tutorialTopRepository.isPassed() && splashDismissed) {
            showTutorial(this, this)
        }
        // On store top the reading states are loaded into the page with an empty marker, as
        // onPageFinished also does after each store top load.
        if (url == AppURLs.WebView.STORE.getURL(this).toString()) {
            WebGameBridge.loadReadingStates(this, webView, "")
        }
        // Runs only for a fully loaded page; the script's try/catch stops a JavaScript error on
        // pages that lack reload_product_purchase.
        if (webView.progress == 100) {
            webViewClient.loadUrl(webView, "try { reload_product_purchase() } catch (e) {}")
        }
    }

    /**
     * Activity一時停止時処理
     */
    override fun onPause() {
        super.onPause()
        run {
            val record = ScreenLog.stop(getLabel())
            ReaderAnalytics.send(record)
        }
        // Cleared so that a splash dismissed while paused leaves the tutorial to the next
        // onResume.
        isActivityResumed = false
    }

    /**
     * Activity破棄時処理
     */
    override fun onDestroy() {
        // Cleared first, so a retry dialog answer arriving during teardown reaches no callback.
        retryCallback = null
        super.onDestroy()
        // WebView終了
        WebViewUtils.destroyWebView(this, webView)
        networkStatusReceiver?.unregister()
        val receiver = javascriptSyncReceiver
        receiver?.let {
            it.localBroadcastManager.unregisterReceiver(it)
        }
    }

    /**
     * 画面回転発生時処理.
     */
    override fun onRestoreInstanceState(savedInstanceState: Bundle?) {
        super.onRestoreInstanceState(savedInstanceState)
        // Restored state is passed on to each delegate; sessionComposable is the only one in the
        // list.
        components.forEach { it.onRestoreState(savedInstanceState) }
    }

    /**
     * ReaderAnalyticsに起動ログを送信する.
     */
    private fun sendLaunchLog(action: String, pushId: String?) {
        // Every launch log shares this category and action; only the label tells the cause, as
        // chosen in onCreate for push, scheme or plain launches.
        val builder = EventLog.Builder()
                .setScreenName(getLabel())
                .setCategory("アプリケーションのライフサイクル通知") // Category
                .setAction("アプリ起動") // Action
                .setLabel(action) // Label(起動の原因)

        // Only push launches carry an id, and then the open time is stamped next to it in the
        // cookie date format.
        pushId?.let {
            val notificationOpenDateTime = ActivityUtil.formatCookieDate(Date())
            builder.setCustomDimensions(mapOf(
                    GAConstants.CustomDimension.NotificationId to it,
                    GAConstants.CustomDimension.NotificationOpenDateTime to notificationOpenDateTime))
        }
        ReaderAnalytics.send(builder.build())
    }

    /**
     * 外部Activityからの戻り時処理
     * @param requestCode 呼び出し時のリクエストコード
     * @param resultCode 判定コード
     * @param data 呼び出し元から引き継がれたIntentデータ
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // The viewer and the bookshelf return through the same handling, so either may send back a
        // sample content id or a target content id.
        if (requestCode == RequestCode.EPUB_VIEWER.rawValue || requestCode == RequestCode.BOOKSHELF.rawValue){
            if (data != null && data.hasExtra(EpubViewerActivity.ResultBundleKey.SAMPLE_CONTENT_ID.name)) {
                val cid = data.getLongExtra(EpubViewerActivity.ResultBundleKey.SAMPLE_CONTENT_ID.name, -1)
                // A negative id, including the -1 default, is ignored.
                if (cid >= 0) {
                    // Any running download of that content is cancelled before it is synced.
                    ContentDownloadRegistry.cancel(cid)
                    val sync = SyncThread(this)
                    sync.syncContent(cid)
                }
            }else if (data != null && hasOpenTargetContentId(data)) {
                val moveUrl: String? = if (data.hasExtra(ExtraKey.OPEN_TARGET_CONTENT_ID.keyName)) {
                    val contentId = data.getLongExtra(ExtraKey.OPEN_TARGET_CONTENT_ID.keyName, -1)
                    val protocol = this.getString(R.string.protocol)
                    val domain = this.getString(R.string.domain)
                    val pathPre = this.getString(R.string.path_store_product_detail)
                    val key = this.getString(R.string.param_store_product_detail)
                    protocol + "://" + domain + pathPre + "?" + key + "=" + contentId
                } else {
                    null
                }
                if (moveUrl != null) {
                    webView.loadUrl(moveUrl)
                }
            }
        }
        // super runs for every request code, after the store's own handling.
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onSplashDismissed() {
        // The external storage check held back in onCreate for splash launches runs here.
        checkExternalStorage()
        splashDismissed = true
        if (!tutorialTopRepository.isPassed() && isActivityResumed) {
            showTutorial(this, this)
        }
    }

    override fun onTutorialDismissed() {
        // Interception stops and the flag is saved before the coin dialog shows, so afterwards
        // shouldOverrideUrl lets pages other than store top through.
        webViewClient.interceptUrls = false
        tutorialTopRepository.setPassed()
        showCoinDialog()
    }

    override fun onClose() {
        // Marks the first-login reward as seen, so onPageFinished stops offering the coin dialog.
        coinRewardRepository.setPassed()
    }

    private fun showCoinDialog() {
        val rewardFirstLogin = readRewardFirstLogin()
        // 0 shows nothing, and a missing or unparseable cookie also gives 0; any other value, even
        // a negative one, becomes the dialog message.
        if (rewardFirstLogin != 0) {
            var dialog = this.coinDialog
            if (dialog == null) {
                dialog = CoinDialog(this, this)
                this.coinDialog = dialog
            }
            dialog.message = rewardFirstLogin.toString()
            // Setting the message on a dialog that is already showing updates it without showing
            // it twice.
            if (!dialog.isShowing) dialog.show()
        }
    }

    private fun readRewardFirstLogin(): Int {
        val cm =  EbookCookieManager.getInstance()
        val uri = AppURLs.WebView.ROOT.getURL(this).toURI()

        val cookieMap = cm.getCookieMap(uri)
        // The reward_first_login cookie of the ROOT URL holds the amount; as in readCartCount,
        // text that is not an integer counts as 0.
        val count = cookieMap["reward_first_login"]
        var rewardCount = 0
        if (count != null) {
            try {
                rewardCount = Integer.parseInt(count)
            } catch (e: NumberFormatException) {
            }

        }

        return rewardCount
    }

    /**
     * Backボタン処理
     */
    override fun onBackPressed() {
        // リーダーアナリティクス：ログ送信（"ハードウェアボタン操作","戻るボタン"）
        ReaderAnalytics.send(EventLog.Builder()
                .setScreenName(getLabel())
                .setCategory("ハードウェアボタン操作") // Category
                .setAction("戻るボタン") // Action
                .build())

        // Set before closeStore so that handleBackNavigation, with no history left and store top
        // already showing, finishes the activity.
        backKey = true
        closeStore()
    }

    /**
     * ログアウト処理
     */
    private fun logout() {
        /** プログレスダイアログの表示. */
        fun showLogoutDialog() {
            // The progress dialog stays until ClearDataTask calls onLogoutCompleted, which removes
            // it by the progress tag.
            showProgressDialog(Bundle(), getString(R.string.alert_title_logging_out), getString(R.string.store_progress_message_logout))
        }

        /** プログレスダイアログの表示消去. */
        fun onLogoutCompleted() {
            removeFragment(ProgressDialogFragment.getProgressTag())
        }

        showLogoutDialog()

        // Background content sync is stopped before the session data is cleared.
        ContentSyncScheduler.stop()

        // Posting to the main looper lets the dialog show before the clearing work runs on that
        // same thread.
        Handler(Looper.getMainLooper()).post(DefaultActivityDelegate.ClearDataTask(sessionComposable, ::onLogoutCompleted))
    }

    /**
     * ログイン実行時処理.
     */
    override fun onLoginCompleted() {
        // The login sync is posted to run after the current main-thread work, in the same way as
        // logout's clearing.
        Handler(Looper.getMainLooper()).post(DefaultActivityDelegate.LoginSyncTask(sessionComposable))
    }

    /**
     * openTopPage and openPendingUrl both end the session through logout.
     */
    override fun openTopPage() {
        logout()
    }

    override fun openPendingUrl() {
        logout()
    }

    override fun onError(callback: EbookWebViewListener.CoinPricesCallback) {
        // BillingCheckCallback receives three outcomes: map the product list into callback, a
        // server error, or a Play services error.
        val productListMapper = ProductListMapper(callback)
        val serverErrorAction = ServerErrorAction(this)
        val playServicesError = PlayServicesErrorAction(this)

        showLoading()
        BillingSupportService(this)
                .checkBillingSupport()
                .done(BillingCheckCallback(this, productListMapper, serverErrorAction, playServicesError))
                .fail(FailCallback {
                    // A failed check reports a Play services error and removes the loading views
                    // itself, since the done callback never runs.
                    playServicesError.invoke()
                    hideViewsOnUiThread()
                })
    }

    /**
     * コインの購入
     * @param productId 商品コード
     */
    override fun buyCoin(productId: String) {
        // The buyCoin flag blocks a second purchase while one is running, and offline or busy
        // calls are silently ignored. productId is kept for onComplete, which fetches that
        // product's details afterwards.
        if (ConnectivityChecker.isConnected(this) && !buyCoin) {
            buyCoin = true
            this.productId = productId

            val purchaser = CashierPurchase(this)
            val errorNotifier = PlayServicesErrorNotifier(this)

            showLoading()

            BillingSupportService(this)
                    .checkBillingSupport()
                    .done(CashierResultCallback(purchaser, errorNotifier))
                    .fail(PlayServicesErrorCallback(errorNotifier))
                    .always(RequestCompletionCallback(this))
        }
    }

    /**
     * コンテンツを開く.
     * @param contentId コンテンツID
     * @param format ファイルフォーマット
     */
    override fun openContent(contentId: Long, path: String?, type: ContentType?, format: ContentFormat?) {
        // FULL opens the full book; SAMPLE opens the sample, using defaultFormat when no format is
        // given; a null or other type opens nothing. Both viewer launches report back under
        // EPUB_VIEWER.
        when (type) {
            ContentType.FULL -> startActivityForResult(EpubViewerActivity.createIntent(this, contentId, ContentType.FULL, format, path, true), RequestCode.EPUB_VIEWER.rawValue)
            //サンプル
            ContentType.SAMPLE -> startActivityForResult(EpubViewerActivity.createSampleIntent(this, contentId, path, format ?: ContentFormat.defaultFormat), RequestCode.EPUB_VIEWER.rawValue)
            else -> Unit
        }
    }

    override fun updateBookIds(bookIds: List<Long>) {
        // The outcome only goes to the success and error listeners; nothing on screen changes
        // here.
        BookshelfRepository.syncBooks(bookIds, 20, this).done(BookSyncSuccessListener).fail(ErrorLogListener)
    }

    /**
     * 本棚画面を開く.
     */
    override fun openBookShelves() {
        startActivityForResult(Intent(this, BookshelvesActivity::class.java), RequestCode.BOOKSHELF.rawValue)
    }

    override fun onContentComplete() {}
    override fun onFinished() {
        // The progress dialog shown here is removed by its tag in onComplete or onError for a
        // CodedException.
        val message = getString(R.string.alert_resume_coin_product_buying_message)
        showProgressDialog(Bundle(), null, message)
    }

    override fun onError(exception: CodedException) {
        removeFragment(ProgressDialogFragment.getProgressTag())
        showBuyingError(exception)
    }

    /**
     * When z is true and a product id is still stored, that product's details are fetched and
     * PurchaseProductCallback or PurchaseFailureCallback take over, sharing one
     * PurchaseRetryAction. Otherwise the purchase is cleared so buyCoin accepts a new one. Both
     * paths remove the progress dialog.
     */
    override fun onComplete(z: Boolean) {
        val id = productId
        if (z && id != null) {
            val onFailure = PurchaseRetryAction(this)
            createIabBillingClient(this).fetchProductDetails(listOf(id))
                    .done(PurchaseProductCallback(this, onFailure))
                    .fail(PurchaseFailureCallback(this, onFailure))
        } else {
            buyCoin = false
            productId = null
        }
        removeFragment(ProgressDialogFragment.getProgressTag())
    }

    override fun onError(exception: BuyingException) {
        showBuyingError(exception)
    }
    override fun onPurchaseFinished(exception: BuyingException2) {
        showBuyingError(exception)
    }
    override fun onRestored(exception: ReceiptVerificationException) {
        showBuyingError(exception)
    }

    override fun onPurchaseStarted(callback: RetryCallback) {
        retryCallback = callback
        val message = getString(R.string.alert_should_retry_receipt_verification_message)
        showRetryDialog(message)
    }

    override fun onPurchaseCancelled(callback: RetryCallback) {
        retryCallback = callback
        val message = getString(R.string.alert_should_retry_consume_product_message)
        showRetryDialog(message)
    }

    /**
     * Both outcomes end the purchase; true reloads the page on the main thread so it shows the new
     * state, and false only logs.
     */
    override fun setLoading(isLoading: Boolean) {
        buyCoin = false
        productId = null
        if (isLoading) {
            AppLogger.logDebug("buying success")
            Handler(Looper.getMainLooper()).post {
                webView.reload()
            }
        } else {
            AppLogger.logDebug("buying failure")
        }
    }

    /**
     * コイン購入時アラートの表示.
     * @param exception 受け取ったException
     */
    private fun showBuyingError(exception: CodedException) {
        val resources = resources
        // Each CodedException reaching here must be a BaseException with a non-null message for
        // these resources, or the cast or the !! throws.
        showErrorDialog((exception as BaseException).getErrorMessage(resources)!!)
    }

    /**
     * エラーアラートの表示.
     * @param message アラートに表示させるメッセージ
     */
    internal fun showErrorDialog(message: String) {
        // The ERROR_DIALOG tag lets onDialogResult tell this dialog apart from a retry dialog.
        showDialogSafely(ConfirmDialogFragment.newInstance(this, null, null, message), FragmentTag.ERROR_DIALOG.name)
    }

    private fun showRetryDialog(message: String) {
        val positiveButtonLabel = getString(R.string.buying_retry_connection_button)
        val negativeButtonLabel = getString(R.string.Dialog_Button_Label_Negative)
        val dlgBundle = Bundle()
        // KEY_RETRY_DIALOG marks the dialog as a retry prompt; its answer returns through
        // onDialogResult under the RETRY_DIALOG tag.
        dlgBundle.putBoolean(BaseDialogFragment.KEY_RETRY_DIALOG, true)
        showDialogSafely(ConfirmDialogFragment.newInstance(this, dlgBundle, null, message, positiveButtonLabel, negativeButtonLabel), FragmentTag.RETRY_DIALOG.name)
    }

    override fun onDialogResult(fragmentTag: String?, args: Bundle?, resultCode: Int) {
        // The callback is cleared after one answer. onDialogClosed reports false only while a
        // callback is still held, so it has nothing to report afterwards and each retry prompt
        // gives exactly one result.
        if (fragmentTag == FragmentTag.RETRY_DIALOG.name) {
            val retried = resultCode == DialogInterface.BUTTON_POSITIVE
            retryCallback?.onResult(retried)
            retryCallback = null

            // Declining ends the purchase so buyCoin accepts a new one; a positive answer keeps
            // productId for the retried step.
            if (!retried) {
                buyCoin = false
                productId = null
            }
        } else {
            super.onDialogResult(fragmentTag, args, resultCode)
        }
    }

    override fun onDialogClosed(fragmentTag: String?, args: Bundle?) {
        if (fragmentTag == FragmentTag.RETRY_DIALOG.name) {
            retryCallback?.onResult(false)
            retryCallback = null
        }

        super.onDialogClosed(fragmentTag, args)
    }

    /**
     * URLにより、ナビゲーションの表示を切り替え
     * @param url 現在とっているURL
     */
    private fun updateNavigation(url: String) {
        // The checks build on each other: a viewer URL also counts as gifts and as viewer content,
        // so any of them makes isExcluded true, as does any URL outside the app.
        val isViewer = url.contains(getString(R.string.web_view_viewer))
        val isGifts = isViewer || url.contains(AppURLs.WebView.GIFTS.getURL(this).toString())
        val isViewerContent = isGifts || url.contains(getString(R.string.web_view_viewer_content))
        val isExcluded = !AppURLs.isAppUrl(this, url) || isViewerContent

        // Excluded URLs and those with the startwith prefix leave url and the toolbar untouched;
        // every other URL becomes the current url.
        if (!(isExcluded || url.startsWith(getString(R.string.startwith)))) {
            this.url = url
            updateLoginButtons()
            // Store top gets the bookshelf layout and the logo. Any other page gets the back
            // button, and a title replaces the logo only when one of the checks below matches.
            if (url == AppURLs.WebView.STORE.getURL(this).toString()) {
                // ストアTOP
                bookshelfLayout.visibility = View.VISIBLE
                backLayout.visibility = View.GONE
                titleBar.visibility = View.GONE
                titleLogo.visibility = View.VISIBLE
            } else {
                bookshelfLayout.visibility = View.GONE
                backLayout.visibility = View.VISIBLE
                titleBar.visibility = View.GONE
                titleLogo.visibility = View.VISIBLE
                // The first matching check wins, so a URL that contains both the my page edit URL
                // and the my page URL gets the edit title because it is tested first; with no
                // match the logo stays.
                if (url.contains(AppURLs.WebView.MY_PAGE_EDIT.getURL(this).toString())) {
                    //マイページ
                    setTitleText(getString(R.string.title_mypage_edit))
                } else if (url.contains(AppURLs.WebView.MY_PAGE_CHANGE_PAYMENT.getURL(this).toString())) {
                    //マイページ
                    setTitleText(getString(R.string.title_mypage_change_payment))
                } else if (url.contains(AppURLs.WebView.MY_PAGE_CHANGE_EMAIL.getURL(this).toString())) {
                    //マイページ
                    setTitleText(getString(R.string.title_mypage_change_email))
                } else if (url.contains(AppURLs.WebView.MY_PAGE.getURL(this).toString())) {
                    //マイページ
                    setTitleText(getString(R.string.title_mypage))
                } else if (url.contains(AppURLs.WebView.LOGIN.getURL(this).toString())) {
                    //ログイン
                    setTitleText(getString(R.string.title_login))
                } else if (url.contains(getString(R.string.host_news))) {
                    //お知らせ
                    setTitleText(getString(R.string.title_news))
                } else if (url.contains(AppURLs.WebView.MY_PAGE_HISTORY.getURL(this).toString())) {
                    //購入履歴
                    setTitleText(getString(R.string.title_mypage_history))
                } else if (url.contains(AppURLs.WebView.MY_PAGE_COIN.getURL(this).toString())) {
                    // コイン管理
                    setTitleText(getString(R.string.title_mypage_coin))
                } else if (url.contains(AppURLs.WebView.WORDS.getURL(this).toString())) {
                    setTitleText(getString(R.string.title_words))
                } else if (url.contains(AppURLs.WebView.WHAT_IS_COIN.getURL(this).toString()) || url.contains(getString(R.string.web_view_what_is_coin))) {
                    //コインとは
                    setTitleText(getString(R.string.title_what_is_coin))
                } else if (url.contains(AppURLs.WebView.SIGN_UP.getURL(this).toString())) {
                    //サインアップ
                    setTitleText(getString(R.string.title_signup))
                } else if (url.contains(AppURLs.WebView.SIGN_UP_CONFIRM.getURL(this).toString())) {
                    //サインアップ
                    setTitleText(getString(R.string.title_signup_confirm))
                    // Shown again after setTitleText, which hides the login and my page buttons,
                    // so these lines must stay after that call.
                    logInButton.visibility = View.VISIBLE
                    logInButton.isEnabled = true

                } else if (url.contains(AppURLs.WebView.MY_PAGE_CONFIRM_RESIGN.getURL(this).toString()) ||
                        url.contains(AppURLs.WebView.MY_PAGE_COMPLETE_RESIGN.getURL(this).toString())) {
                    //退会
                    setTitleText(getString(R.string.title_resignation))
                } else if (url.contains(AppURLs.WebView.SIGN_UP.getURL(this).toString())) {
                    //サインアップ
                    setTitleText(getString(R.string.title_signup))
                } else if (url.contains(AppURLs.WebView.RESET_PASSWORD.getURL(this).toString())) {
                    //パスワードをお忘れの方
                    setTitleText(getString(R.string.title_reset_password))
                } else if (url.contains(AppURLs.WebView.RESET_PASSWORD_SEND.getURL(this).toString())) {
                    //メール配信
                    setTitleText(getString(R.string.title_reset_password_sent))
                } else if (url.contains(AppURLs.WebView.RESET_PASSWORD_ERROR.getURL(this).toString())) {
                    //エラー画面
                    setTitleText(getString(R.string.title_reset_password))
                } else if (url.contains(AppURLs.WebView.SIGN_UP_ERROR.getURL(this).toString())) {
                    //エラー画面
                    setTitleText(getString(R.string.title_signup))
                } else if (url.contains(getString(R.string.pref_path_specified_commercial_transactions_act))) {
                    setTitleText(getString(R.string.pref_open_specified_commercial_transactions_act))
                } else if (url.contains(getString(R.string.pref_path_help))) {
                    setTitleText(getString(R.string.pref_open_help))
                } else if (url.contains(getString(R.string.pref_path_legal_settlement))) {
                    //コイン購入画面
                    setTitleText(getString(R.string.title_pay_coin))
                } else if (url.contains(getString(R.string.web_view_reward))) {
                    //リワード画面
                    setTitleText(getString(R.string.title_mypage))
                } else if (url.contains(getString(R.string.pref_path_privacy))) {
                    setTitleText(getString(R.string.pref_open_privacy))
                } else if (URL(url).isRewardSiteDomain(this)) {
                    setTitleText(getString(R.string.title_reward))
                } else if (url.contains(getString(R.string.domain_menu) + getString(R.string.pref_path_terms_of_service))) {
                    setTitleText(getString(R.string.pref_open_terms_of_service))
                } else if (url.contains(getString(R.string.pref_path_contact))) {
                    setTitleText(getString(R.string.pref_open_contact))
                }
            }
        }
    }

    /**
     * ネットワークチェック
     * @param newUrl 表示するURL
     * @return ネットワークを判別した結果
     */
    private fun checkNetworkForUrl(newUrl: String?): Boolean {
        // The navigation is updated for the URL whether or not the device is online; newUrl must
        // not be null.
        updateNavigation(newUrl!!)

        if (!ConnectivityChecker.isConnected(this)) {
            webViewNetwork.visibility = View.VISIBLE
            // Posted, so the error page loads after the view has been made visible; the caller
            // learns of the offline state from the false result.
            webViewNetwork.post { webViewNetwork.loadUrl(ConnectivityChecker.getErrorPageUrl()) }
            return false
        }
        return true
    }

    /**
     * ネットワークが安定したので　ネットワークエラーページを非表示にする
     */
    private fun hideNetworkView() {
        // Hides only while online, so the error page stays if back is pressed while offline.
        if (ConnectivityChecker.isConnected(this)) {
            if (webViewNetwork.visibility == View.VISIBLE) {
                webViewNetwork.visibility = View.GONE
            }
        }
    }

    /**
     * URLをWebViewに読み込ませる. URLが空でネットワーク未接続の場合は何もしない.
     * @param targetUrl 読み込むURL
     */
    private fun postLoadUrl(targetUrl: String?) {
        if (TextUtils.isEmpty(targetUrl)) {
            if (!ConnectivityChecker.isConnected(this)) {
                return
            }
        }
        webView.post(LoadUrlRunnable(this, targetUrl))
    }

    /**
     * タイトルの表示をテキストに切り替え
     * @param title タイトル
     */
    private fun setTitleText(title: String) {
        // Showing a title hides the logo and both account buttons; updateLoginButtons shows my
        // page again for the next accepted URL.
        titleBar.text = title
        titleBar.visibility = View.VISIBLE
        titleLogo.visibility = View.GONE
        myPageButton.visibility = View.GONE
        logInButton.visibility = View.GONE
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)

        // 背景画像を一度外してから設定し直す
        val view = rootView
        // Clearing the resource first forces the background to be reloaded for the new
        // configuration instead of being kept as it was.
        view.setBackgroundResource(0)
        view.setBackgroundResource(R.drawable.bg_jojo_common)
    }

    /**
     * ストアを閉じる.
     */
    private fun closeStore() {

        // Called when the page's dialog-close check finishes; it clears closing so a later back
        // press can start a new check, then broadcasts canClose.
        fun onCloseStore (canClose : Boolean) {
            closing = false
            javascriptSyncReceiver?.also {
                LoadingJavascripSynBroadcastReseiver.sendCloseDialog(this@StoreWebViewActivity, canClose)
            } ?: run {
                throw NullPointerException()
            }
        }
        // closing stops repeated back presses from starting a second check while one is still
        // waiting for the page.
        if (!closing) {
            closing = true
            WebGameBridge.checkDialogClosed(webView, object : WebGameBridge.DialogCloseCallback {
                override fun onDialogClosed(canClose: Boolean) {
                    onCloseStore(canClose)
                }
            }, url)
        }
    }

    override fun onCancelled() {
        startActivity(Intent(this, BlankViewActivity::class.java))
    }

    override fun onBackToStore() {
        // Posted to the main thread; the mini store fragment, found by the viewer's tag, is
        // removed before the forced logout runs.
        Handler(Looper.getMainLooper()).post {
            val fragment = supportFragmentManager
                    .findFragmentByTag(EpubViewerActivity.FragmentTag.MINI_STORE_WEB_VIEW.name)
            if (fragment != null) {
                supportFragmentManager.beginTransaction().remove(fragment).commit()
            }
            triggerForceLogout()
        }
    }

    override fun onContentPurchased(contentId: Long) {
        val retryAction = TimedRetryAction(this, contentId)
        // Zero and negative ids do nothing. A stored SAMPLE is deleted before the retry so the
        // content is fetched afresh; any other content, or none stored, is retried at once.
        if (contentId > 0) {
            val content = ContentManager.getContent(this, contentId)
            if (content != null && content.contentType == ContentType.SAMPLE) {
                // サンプルコンテンツの場合は削除して
                ContentManager.deleteContents(this, getSaveDirectory(), listOf(contentId))
                        // リトライ
                        .done(TimedRetryCallback(retryAction))
                        // 削除に失敗したときは無効なコンテンツを開こうとしたことにする
                        .fail(FailCallback {
                            showInvalidViewerError()
                        })
            } else {
                retryAction.retryLoad()
            }
        }
    }

    /**
     * 購入済みコンテンツをビューアで開く.
     * @param contentId コンテンツID
     */
    internal fun openFullContent(contentId: Long) {
        val type = ContentType.FULL
        // Opens with no format, unlike openContent, which passes one through; the result returns
        // under EPUB_VIEWER.
        startActivityForResult(EpubViewerActivity.createIntent(this, contentId, type, null), RequestCode.EPUB_VIEWER.rawValue)
    }

    /**
     * マイページまで戻る.
     */
    private fun goBackToMyPage() {
        // Finds the first history entry equal to the MY_PAGE URL and steps back by the distance to
        // it. Example: five entries, current index 4, my page at index 1, so index is 3 and
        // goBackOrForward(-3) lands on my page.
        val index: Int
        val backForwardList = webView.copyBackForwardList()
        // A missing or empty history leaves the page as it is.
        if (backForwardList == null || backForwardList.size <= 0) {
            return
        }

        var backPageIndex = -1
        for (i in 0 until backForwardList.size) {
            if (backForwardList.getItemAtIndex(i).url == AppURLs.WebView.MY_PAGE.getURL(this).toString()) {
                backPageIndex = i
                break
            }
        }

        index = backForwardList.currentIndex - backPageIndex
        webView.goBackOrForward(-index)
    }

    /**
     * 戻るボタン.
     */
    private fun handleBackNavigation() {
        // Runs once closeStore's page check has finished. The flags below were set by
        // onPageFinished for the page being left; only the first one that is set is acted on, and
        // it is then cleared.
        hideNetworkView = false
        this@StoreWebViewActivity.hideNetworkView()

        if (goBackWebView) {
            goBackWebView = false
            // バックフォワードリストを遡って現在のページと同じURLの最初の履歴を探し、そこまで戻る
            val backForwardList = webView.copyBackForwardList()
            val size = backForwardList.size
            var backPageIndex = -1
            for (i in 0..size) {
                val itemOfTop = backForwardList.getItemAtIndex(i)
                val top = backForwardList.getItemAtIndex(backForwardList.currentIndex)
                if (itemOfTop.url == top.url) {
                    backPageIndex = i
                    break
                }
            }
            val index = backForwardList.currentIndex - backPageIndex + 1
            val loginUrl = AppURLs.WebView.LOGIN.getURL(this).toString()
            val aheadIndex = if (url == loginUrl) index - 1 else index
            webView.goBackOrForward(-aheadIndex)
        } else if (goMypage) {
            goMypage = false
            goBackToMyPage()
        } else if (goReloadingPage) {
            // Set after sign-up confirm, reset-password sent or a return from my page editing:
            // store top loads instead of going back into those pages.
            goReloadingPage = false
            webView.loadUrl(AppURLs.WebView.STORE.getURL(this).toString())
        } else if (webView.canGoBack()) {
            // Webページ内に於ける戻るボタン
            webView.goBack()
        } else {
            var reloaded = false
            // With no history, a page other than store top first returns to store top; only when
            // store top is already showing does a hardware back press finish the activity.
            if (url != AppURLs.WebView.STORE.getURL(this).toString()) {
                // ストアTOPを表示し直す
                url = AppURLs.WebView.STORE.getURL(this).toString()
                updateNavigation(url)
                // Offline, only the navigation changes and the WebView keeps its current page.
                if (ConnectivityChecker.isConnected(this)) {
                    webView.loadUrl(url)
                }
                reloaded = true
            }
            if (!reloaded && backKey) {
                finish()
            }
        }
    }

    /**
     * 不正配信品のエラー表示
     */
    private fun showInvalidViewerError() {
        val message = getString(R.string.error_invalid_viewer_content)
        showDialogSafely(GenericPublusApplicationActivity.createErrorDialog(this, message), EpubViewerActivity.FragmentTag.OPEN_BOOK_FAILED.name)
    }

    /**
     * UIスレッド上でローディング表示を消す.
     */
    internal fun hideViewsOnUiThread() {
        // HideViewsRunnable does the work; routing it through runOnUiThread lets promise callbacks
        // call this from any thread.
        runOnUiThread(HideViewsRunnable(this))
    }
    private fun showFooter() {
        // Does nothing when the footer is already visible; with the keyboard up it is not animated
        // in, and isLayoutPending marks it for onLayoutReady.
        if (footer.visibility != View.VISIBLE) {
            if (!isKeyboardShown()) {
                footer.animation = AnimationUtils.loadAnimation(this, R.anim.view_bottom_in)
                footer.visibility = View.VISIBLE
            } else {
                // LayoutReadyListener shows it once the keyboard is gone.
                isLayoutPending = true
            }
        }
    }
    internal fun onLayoutReady() {
        // The pending flag is cleared before retrying; if the keyboard is still up, showFooter
        // sets it again.
        isLayoutPending = false
        showFooter()
    }

    /** Clears the purchase in progress, so a new one may start. */
    internal fun resetPurchase() {
        // Same reset that setLoading, a declined retry and a false onComplete perform.
        buyCoin = false
        productId = null
    }

    /** A coin purchase's billing request has settled. */
    internal fun onRequestCompleted() = hideViewsOnUiThread()

    /** The logo goes back to store top: the back-navigation flags of the page left are cleared. */
    internal fun resetStoreState() {
        goMypage = false
        goBackWebView = false
        goReloadingPage = false
    }

    /**
     * Drops the back-forward history, so canGoBack is false until the next navigation.
     */
    internal fun clearWebData() = webView.clearHistory()

    internal fun reloadStorePage() = webView.loadUrl(storeTopURL().toString())

    /** The page closed its dialogs (or had none): back navigation goes on. */
    internal fun onJavascriptSynced() = handleBackNavigation()

    /** The map game asked for a content: the mini store shows it. */
    internal fun openMiniStore(contentId: String) {
        // Posted to the WebView so the fragment is added on the UI thread after the current call
        // returns.
        webView.post(MiniStoreFragmentRunnable(this, contentId))
    }

    private fun hideFooter() {
        if (footer.visibility != View.GONE) {
            footer.visibility = View.GONE
        }
    }
    private fun showBackButtonScript() {
        val script = "document.getElementsByClassName(\"backButton1_0_0\")[0].style.display = \"block\""
        webViewClient.loadUrl(webView, script)
    }

    private inner class WebViewEventListener : WebViewManager.PageEventListener {
        /**
         * Returns true when it has handled the navigation itself. Going from the app domain to a
         * reward site reloads the reward URL with a dpid parameter added; going from a reward site
         * to a page outside both domains opens it externally.
         */
        private fun handleLoadingUrl(urlString: String): Boolean {
            try {

                val url = URL(urlString)
                val current = webViewClient.currentUrl

                if (current != null && isAppDomainUrl(current) && isRewardSiteUrl(url)) {
                    val info = advertisingIdInfo
                    // The id is added only once info has arrived and ad tracking is not limited; a
                    // URL that UrlBuilder rejects falls back to the plain URL.
                    val dpid = if (info != null && !info.isLimitAdTrackingEnabled) {
                        try {
                            UrlBuilder.appendParam(url, "dpid", info.id).toString()
                        } catch (e: MalformedURLException) {
                            url.toString()
                        }

                    } else {
                        url.toString()
                    }
                    webView.loadUrl(dpid)
                    return true
                }
                // Links between reward pages, or back into the app domain, stay in the WebView.
                if (current != null && isRewardSiteUrl(current) && !isAppDomainUrl(url) && !isRewardSiteUrl(url)) {

                    openExternalLink(url.toString())
                    return true
                }
            } catch (e: MalformedURLException) {
                "parse loading URL failed preventWebViewPageLoading(${urlString})"
            }

            // False also covers unparseable URLs and a null currentUrl, leaving the decision to
            // the later checks in shouldOverrideUrl.
            return false
        }

        override fun onProgressHalfway(url: String?) {
            // Acts only on the first halfway mark after the login page started. If that load is
            // store top, the store top toolbar shows before the page finishes, and newIntent makes
            // onPageFinished clear the history that led through login.
            if (fromLoginPage) {
                //フラグ初期化
                fromLoginPage = false
                //ストアTOPのURLがロードされているか判定
                if (url == AppURLs.WebView.STORE.getURL(this@StoreWebViewActivity).toString()) {
                    newIntent = true
                    bookshelfLayout.visibility = View.VISIBLE
                    backLayout.visibility = View.GONE
                    titleBar.visibility = View.GONE
                    titleLogo.visibility = View.VISIBLE
                    updateLoginButtons()
                }
            }
        }

        /**
         * WebViewの読み込み開始前処理.
         * @param url 表示URL
         */
        override fun onPageStarted(url: String?) {
            // The back-navigation flags of the previous page are dropped at each new page and
            // rebuilt in onPageFinished; goReloadingPage is not reset here, so it lasts until back
            // navigation uses it.
            goMypage = false
            goBackWebView = false
            loadFailed = false
            // Offline, the URL is still recorded unless it is an account page, so resume and back
            // work from it; online, the loading views are shown.
            if (!checkNetworkForUrl(url!!)) {
                // ネットワーク無しでもURL更新
                if (!AppURLs.isAccountPageUrl(this@StoreWebViewActivity, url)) {
                    this@StoreWebViewActivity.url = url
                }
            } else {
                if (url == AppURLs.WebView.LOGIN.getURL(this@StoreWebViewActivity).toString()) {
                    // Marks the login page so that onProgressHalfway handles the load that follows
                    // it.
                    fromLoginPage = true
                }
                isRewardPage = false
                showLoading()
            }
        }

        override fun onLoadComplete() {
            hideViewsOnUiThread()
            // The shade is removed and the footer slides in, or waits until the keyboard has
            // closed.
            showFooter()
        }

        override fun onCanGoBackChanged(canBack: Boolean) {
            backButton.isEnabled = canBack
        }

        override fun onCanGoForwardChanged(canForward: Boolean) {
            forwardButton.isEnabled = canForward
        }

        /**
         * WebViewの読み込み完了時処理.
         * @param url 表示URL
         */
        override fun onPageFinished(url: String?) {
            hideViewsOnUiThread()
            if (!ConnectivityChecker.isConnected(this@StoreWebViewActivity)) {
                if (AppURLs.isAccountPageUrl(this@StoreWebViewActivity, url!!)) {
                    hideNetworkView = true
                }
            }
            // Back online, an error page still showing from an earlier failure is hidden.
            if (ConnectivityChecker.isConnected(this@StoreWebViewActivity)) {
                if (webViewNetwork.visibility == View.VISIBLE) {
                    webViewNetwork.visibility = View.GONE
                }
            }
            // URLs starting with data are skipped; only app URLs refresh the badge, buttons, user
            // id and navigation.
            if (!url!!.startsWith("data")) {
                if (AppURLs.isAppUrl(this@StoreWebViewActivity, url)) {
                    updateCartBadge()
                    updateLoginButtons()
                    UserIdSetter.setUserIdFromTrackingId(this@StoreWebViewActivity)
                    updateNavigation(url)
                    UserIdSetter.setUserIdFromTrackingId(this@StoreWebViewActivity)
                    // ストア画面が開かれたとき
                    if (newIntent || url == AppURLs.WebView.STORE.getURL(this@StoreWebViewActivity).toString()) {
                        if (webView.canGoBack()) {
                            if (ConnectivityChecker.isConnected(this@StoreWebViewActivity)) {
                                webView.clearHistory()
                            }
                        }
                        // newIntent is used up by this page even when nothing was cleared.
                        newIntent = false
                    }
                }
            }
            // Once the tutorial is passed, each finished page offers the coin dialog until onClose
            // marks the reward seen.
            if (tutorialTopRepository.isPassed() && !coinRewardRepository.isPassed()) {
                showCoinDialog()
            }
            if (url == AppURLs.WebView.STORE.getURL(this@StoreWebViewActivity).toString()) {
                WebGameBridge.loadReadingStates(this@StoreWebViewActivity, webView, "")
            }
            if (url.contains(AppURLs.WebView.SIGN_UP_CONFIRM.getURL(this@StoreWebViewActivity).toString()) || url == AppURLs.WebView.RESET_PASSWORD_SEND.getURL(this@StoreWebViewActivity).toString()) {
                // Set on the sign-up confirm and reset-password sent pages, so back goes to store
                // top instead of back into the form.
                goReloadingPage = true
            }
            if (url.contains(getString(R.string.domain_reward))) {
                isRewardPage = true
            }
            // マイページの編集系ページからマイページに遷移した場合フラグたて
            if (!goReloadingPage) {
                // Example: history top, my page, edit, my page has size 4, which is above 2; the
                // last entry is my page and the one before it contains the edit URL, so
                // goReloadingPage becomes true. Two entries or fewer, or a last entry that is not
                // exactly my page, give false.
                if (url.contains(AppURLs.WebView.MY_PAGE.getURL(this@StoreWebViewActivity).toString())) {
                    goReloadingPage = run {
                        val backForwardList = webView.copyBackForwardList()
                        if (backForwardList == null || backForwardList.size <= 2) {
                            return@run false
                        }

                        val size = backForwardList.size
                        if (backForwardList.getItemAtIndex(size - 1).url != AppURLs.WebView.MY_PAGE.getURL(this@StoreWebViewActivity).toString()) {
                            false
                        } else {
                            val historyUrl = backForwardList.getItemAtIndex(size - 2).url
                            historyUrl.contains(AppURLs.WebView.MY_PAGE_EDIT.getURL(this@StoreWebViewActivity).toString()) ||
                                    historyUrl.contains(AppURLs.WebView.MY_PAGE_CHANGE_EMAIL.getURL(this@StoreWebViewActivity).toString())
                        }
                    }
                }
            }
            // アカウントに関わるページ
            goBackWebView =
                    url.contains(AppURLs.WebView.MY_PAGE_UPDATE_EMAIL.getURL(this@StoreWebViewActivity).toString()) ||
                    url.contains(getString(R.string.web_view_my_page_update_password)) ||
                    url.contains(AppURLs.WebView.MY_PAGE_EDIT.getURL(this@StoreWebViewActivity).toString()) ||
                    url == AppURLs.WebView.RESET_PASSWORD_ERROR.getURL(this@StoreWebViewActivity).toString() ||
                    url == AppURLs.WebView.SIGN_UP_ERROR.getURL(this@StoreWebViewActivity).toString() ||
                    url == AppURLs.WebView.LOGIN.getURL(this@StoreWebViewActivity).toString()

            // Set for the input-edit and confirm-resign pages so back returns to my page through
            // goBackToMyPage; goBackWebView above covers account editing, error and login pages
            // and makes back skip earlier copies of the current page.
            goMypage = if (!TextUtils.isEmpty(url)) {
                url.contains(AppURLs.WebView.MY_PAGE_INPUT_EDIT.getURL(this@StoreWebViewActivity).toString()) ||
                        url.contains(AppURLs.WebView.MY_PAGE_CONFIRM_RESIGN.getURL(this@StoreWebViewActivity).toString())
            } else {
                false
            }
        }

        override fun onReceivedError(url: String?) {
            // An online failure shows the offline page; offline, checkNetworkForUrl has already
            // shown the error page and returns false, so nothing more loads.
            loadFailed = true
            hideViewsOnUiThread()
            if (checkNetworkForUrl(url!!)) {
                webViewNetwork.visibility = View.VISIBLE
                webViewNetwork.loadUrl(ConnectivityChecker.getOfflinePageUrl())
            }
        }

        private fun isAppDomainUrl(url: URL): Boolean {
            return url.isAppDomain(this@StoreWebViewActivity)
        }

        private fun isRewardSiteUrl(url: URL): Boolean {
            return url.isRewardSiteDomain(this@StoreWebViewActivity)
        }

        /**
         * ページ読み込み時処理.
         * @param urlString 読み込み先URL
         */
        override fun shouldOverrideUrl(urlString: String?): Boolean {
            // The order of checks decides the outcome; true means the WebView does not load the
            // URL. mailto links are dropped.
            if (urlString != null && urlString.contains("mailto:")) {
                return true
            }
            // Null and offline URLs are blocked; for the offline case checkNetworkForUrl has
            // already shown the error page.
            if (urlString == null || !checkNetworkForUrl(urlString)) {
                return true
            }
            // Until the tutorial is passed, every URL other than store top is blocked.
            if (urlString != storeTopURL().toString() && !tutorialTopRepository.isPassed()) {
                return true
            }
            if (handleLoadingUrl(urlString)) {
                return true
            }
            // URLs outside the app go to another app through an ACTION_VIEW intent.
            if (!AppURLs.isAppUrl(this@StoreWebViewActivity, urlString)) {
                val intent = Intent(Intent.ACTION_VIEW)
                intent.data = Uri.parse(urlString)
                startActivity(intent)
                return true
            }
            // Reached only for app URLs, so the startwith prefix acts as an in-app command: either
            // WebGameBridge marker reloads reading states with that marker, the back command
            // returns to my page, and anything else opens the share dialog.
            if (urlString.startsWith(getString(R.string.startwith))) {
                if (urlString.contains(WebGameBridge.getIggyMarker())) {
                    WebGameBridge.loadReadingStates(this@StoreWebViewActivity, webView, WebGameBridge.getIggyMarker())
                } else if (urlString.contains(WebGameBridge.getMapMarker())) {
                    WebGameBridge.loadReadingStates(this@StoreWebViewActivity, webView, WebGameBridge.getMapMarker())
                } else if (urlString.contains("jojo://back")) {
                    goBackToMyPage()
                } else {
                    SnsUtils.showShareDialog(this@StoreWebViewActivity, urlString)
                }
                return true
            }
            // Ordinary app URLs load in the WebView.
            return false
        }
    }
}
