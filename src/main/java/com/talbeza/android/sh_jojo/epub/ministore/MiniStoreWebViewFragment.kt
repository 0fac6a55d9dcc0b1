/*
 * Hosts a dialog whose web view shows a store page for one content ID and drives coin purchases
 * started from that page. The host activity, as a MiniStoreWebViewListener, is told when the
 * content is bought, when the user should return to the store, or when the dialog is cancelled.
 * Page navigation goes through WebViewManager into the inner MiniStoreWebViewClientCallbacks.
 * Purchases go from buyCoin through a billing check to a purchase manager, whose callbacks report
 * back here as the BuyingView, and retry prompts come back through onDialogResult. Attach state,
 * the pending page reload and the retry callback live in the companion object, so every instance
 * shares them across threads.
 */
package com.talbeza.android.sh_jojo.epub.ministore

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.support.v4.app.DialogFragment
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.support.v7.view.ContextThemeWrapper
import android.view.KeyEvent
import android.view.View
import android.webkit.WebView
import android.widget.Button
import android.widget.ImageButton
import android.widget.ProgressBar
import com.talbeza.android.ebook.cashier.createBuyingManager
import com.talbeza.android.ebook.cashier.createIabBillingClient
import com.talbeza.android.ebook.cashier.createPurchaseManager
import com.talbeza.android.ebook.cashier.buying.BuyingView
import com.talbeza.android.ebook.cashier.buying.CodedException
import com.talbeza.android.ebook.cashier.buying.BillingSupportService
import com.talbeza.android.ebook.cashier.buying.BuyingException
import com.talbeza.android.ebook.cashier.buying.BuyingException2
import com.talbeza.android.ebook.cashier.buying.PurchaseEventListener
import com.talbeza.android.ebook.cashier.buying.ReceiptVerificationException
import com.talbeza.android.ebook.cashier.buying.RetryCallback
import com.talbeza.android.ebook.cashier.entity.ProductDetail
import com.talbeza.android.ebook.common.BaseException
import com.talbeza.android.ebook.common.ContentFormat
import com.talbeza.android.ebook.common.ContentType
import com.talbeza.android.ebook.common.webview.EbookWebView
import com.talbeza.android.ebook.common.webview.EbookWebViewListener
import com.talbeza.android.sh_jojo.UserIdSetter
import com.talbeza.android.sh_jojo.R
import com.talbeza.android.sh_jojo.common.ApiClientId
import com.talbeza.android.sh_jojo.common.AppURLs
import com.talbeza.android.sh_jojo.common.BaseDialogFragment
import com.talbeza.android.sh_jojo.common.ConfirmDialogFragment
import com.talbeza.android.sh_jojo.common.GenericPublusApplicationActivity
import com.talbeza.android.sh_jojo.common.ProgressDialogFragment
import com.talbeza.android.sh_jojo.common.fetchAllCoinProducts
import com.talbeza.android.sh_jojo.common.getErrorMessage
import com.talbeza.android.sh_jojo.common.isAppDomain
import com.talbeza.android.sh_jojo.common.isRewardSiteDomain
import com.talbeza.android.sh_jojo.common.util.AdvertisingIdFetcher
import com.talbeza.android.sh_jojo.common.util.AppLogger
import com.talbeza.android.sh_jojo.common.util.ConnectivityChecker
import com.talbeza.android.sh_jojo.common.util.UrlBuilder
import com.talbeza.android.sh_jojo.common.util.openExternalLink
import com.talbeza.android.sh_jojo.common.util.removeFragment
import com.talbeza.android.sh_jojo.common.webview.WebViewManager
import com.talbeza.android.sh_jojo.common.webview.WebViewUtils
import com.talbeza.android.sh_jojo.epub.EpubViewerActivity
import com.talbeza.android.sh_jojo.store.activity.StoreWebViewActivity
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import java.net.MalformedURLException
import java.net.URL
import java.util.Timer
import java.util.TimerTask

/**
 * A dialog that shows the mini store in a web view in order to buy a content.
 */
class MiniStoreWebViewFragment : BaseDialogFragment(), PurchaseEventListener,
    BuyingView, EbookWebViewListener, BaseDialogFragment.DialogResultListener {

    /**
     * Implemented by the host activity; onAttach only keeps the context as the listener when it
     * implements this interface.
     */
    interface MiniStoreWebViewListener {

        /**
         * Receives contentId converted with toLong, so the ID string must be numeric.
         */
        fun onContentPurchased(contentId: Long)

        fun onBackToStore()

        fun onCancelled()
    }

    /**
     * Set from the fragment arguments in onCreate, replaced from saved state in onActivityCreated,
     * and used both in the store URL query and as the purchased ID.
     */
    private var contentId: String = ""
    /**
     * This is a [WebView] used for a sort of pop-up of a store.
     */
    private lateinit var webView: EbookWebView
    /**
     * Routes page events to MiniStoreWebViewClientCallbacks and holds the current URL that
     * handleUrlLoading compares against.
     */
    private lateinit var webViewClient: WebViewManager
    /**
     * Coin product being bought: set by buyCoin, read by onComplete for receipt verification,
     * cleared by clearRetryState and kept across state saves.
     */
    private var buyingTargetCoinProductId: String? = null
    /**
     * Inflated in configureBuilder; every findViewById call here searches inside it, so it must
     * exist before configureDialog runs.
     */
    private lateinit var rootView: View
    private lateinit var progressBar: ProgressBar
    private lateinit var closeButton: ImageButton
    private lateinit var backButton: Button

    private var listener: MiniStoreWebViewListener? = null

    /**
     * Filled asynchronously in onResume; while it is still null, handleUrlLoading adds no
     * advertising parameter.
     */
    private var advertisingIdInfo: AdvertisingIdClient.Info? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // newInstance must be used to create the fragment, because a missing argument bundle or
        // key throws here.
        this.contentId = arguments!!.getString(CONTENT_ID_ARGUMENT_KEY)!!
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)


        // Read from the timer thread by RetryableAction, so the flag is volatile and shared
        // through the companion.
        isAttached = true
        // Recreated on every attach and captures this instance; posting to the main looper is
        // needed because setLoading's retries call it from a Timer thread, while the web view must
        // be used on the UI thread.
        pendingLoadRunnable = Runnable {
            Handler(Looper.getMainLooper()).post {
                webView.loadUrl(buildUrl(contentId).toString())
                clearPendingLoadRunnable()
            }
        }

        if (context is MiniStoreWebViewListener) {
            listener = context
        } else {
            "${context} does not implement MiniStoreWebViewListener."
        }
    }

    override fun onResume() {
        super.onResume()

        // WebView.resumeTimers and pauseTimers act on all web views in the process, not just this
        // one.
        webView.resumeTimers()

        (activity as? GenericPublusApplicationActivity)?.let { activity ->
            if (activity.isLoginChanged) {
                // A login change in the host activity sends the user back to the store instead of
                // keeping the current page.
                notifyBackToStore()
            }
        }

        // Fetched on every resume so the latest ad tracking choice is used when links to the
        // reward site are opened.
        AdvertisingIdFetcher.loadAdvertisingIdInfo(requireContext())
            .done { advertisingIdInfo ->
                "GAID ${advertisingIdInfo?.id} isLimitAdTrackingEnabled: ${advertisingIdInfo?.isLimitAdTrackingEnabled}"
                this.advertisingIdInfo = advertisingIdInfo
            }
            .fail {
                // Nothing to do when the advertising ID can't be loaded.
            }
    }

    override fun onPause() {
        webView.pauseTimers()

        super.onPause()
    }

    /**
     * Clearing the runnable and the attached flag makes any pending load retry in setLoading fail
     * until it runs out.
     */
    override fun onDetach() {
        this.listener = null
        pendingLoadRunnable = null
        isAttached = false

        super.onDetach()
    }

    override fun onDestroyView() {
        // Destroyed here with the view, so the web view cannot be used after onDestroyView.
        WebViewUtils.destroyWebView(requireActivity(), webView)

        super.onDestroyView()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        outState.let {
            // The web history is saved with the fragment state and restored in onActivityCreated,
            // so the back button still works after recreation.
            webView.saveState(it)

            it.putString(StateKey.CONTENT_ID.name, contentId)

            if (buyingTargetCoinProductId !== null) {
                it.putString(StateKey.BUYING_TARGET_COIN_PRODUCT_ID.name, buyingTargetCoinProductId)
            }
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // A first start loads the store URL after the view is laid out; a recreated fragment
        // restores the saved history instead of reloading.
        if (savedInstanceState == null) {
            webView.post {
                val url = buildUrl(contentId)
                webView.loadUrl(url.toString())
            }
        } else {
            webView.restoreState(savedInstanceState)

            if (savedInstanceState.containsKey(StateKey.CONTENT_ID.name)) {
                contentId = savedInstanceState.getString(StateKey.CONTENT_ID.name)!!
            }

            if (savedInstanceState.containsKey(StateKey.BUYING_TARGET_COIN_PRODUCT_ID.name)) {
                savedInstanceState.getString(StateKey.BUYING_TARGET_COIN_PRODUCT_ID.name)?.also {
                    buyingTargetCoinProductId = it
                }
            }
        }

        // Transparent window background, so only the inflated layout is drawn.
        dialog!!.window!!.setBackgroundDrawableResource(android.R.color.transparent)
    }

    /**
     * Wraps the activity in the mini store dialog theme so the alert dialog takes its styling.
     */
    fun createBuilder(): AlertDialog.Builder {
        val context: Context = ContextThemeWrapper(
            activity,
            R.style.Dialog_EpubViewer_MiniStore
        )
        return AlertDialog.Builder(context)
    }

    override fun configureBuilder(
        builder: AlertDialog.Builder,
        savedInstanceState: Bundle?
    ): AlertDialog.Builder {
        rootView = View.inflate(requireContext(), R.layout.fragment_mini_store_web_view, null)

        // Kept invisible inside StoreWebViewActivity until onPageFinished reveals it.
        if (activity != null && activity is StoreWebViewActivity) {
            // Kept hidden in StoreWebViewActivity until the page has finished loading.
            rootView.visibility = View.INVISIBLE
        }

        // Only ACTION_DOWN of the back key is consumed, so each press is handled once; the
        // matching ACTION_UP and all other keys fall through.
        builder.setOnKeyListener({ _: DialogInterface,
                                   keyCode: Int,
                                   event: KeyEvent ->
            if (keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_DOWN) {
                this.handleBackPressed()
                true
            } else {
                false
            }
        })

        return builder.setView(rootView)
    }

    override fun configureDialog(dialog: Dialog, savedInstanceState: Bundle?): Dialog {
        // The dialog cannot be cancelled, so back goes only through the key listener and the close
        // controls call onCancelled themselves.
        dialog.setCancelable(false)
        dialog.setCanceledOnTouchOutside(false)

        // Inside StoreWebViewActivity the system bars are left as they are; in any other host the
        // dialog window goes immersive fullscreen.
        if (activity == null || activity !is StoreWebViewActivity) {
            dialog.window!!.decorView.systemUiVisibility = immersiveUiFlags
        }

        // Set up a WebView.
        webViewClient = WebViewManager()
        webViewClient.listener = MiniStoreWebViewClientCallbacks()
        webViewClient.setCallback(this)

        webView = findViewById(R.id.web_view) as EbookWebView

        // Passing true also clears cached disk files, so each dialog fetches the store page fresh.
        webView.clearCache(true)

        val webviewSettings = webView.settings
        webviewSettings.javaScriptEnabled = true
        webviewSettings.domStorageEnabled = true
        webviewSettings.allowFileAccess = false
        webviewSettings.useWideViewPort = false
        webviewSettings.loadWithOverviewMode = false

        // Client hookup comes after the settings, so the first load already runs with scripts and
        // DOM storage enabled.
        webViewClient.attachClients(webView)

        backButton = findViewById(R.id.back_button) as Button
        // Goes back one page when online and turns itself off once no history remains; offline it
        // shows the network error instead.
        backButton.setOnClickListener {
            if (ConnectivityChecker.isConnected(requireContext())) {
                webView.goBack()
                if (!webView.canGoBack()) {
                    backButton.isEnabled = false
                }
            } else {
                showNetworkErrorDialog()
            }
        }

        // Starts disabled; onCanGoBackChanged enables it once the page history allows a step back.
        backButton.isEnabled = false

        closeButton = findViewById(R.id.viewer_store_close) as ImageButton
        closeButton.setOnClickListener {
            this.dismissFragmentInternal()

            listener?.onCancelled()
        }

        progressBar = findViewById(R.id.progress_bar) as ProgressBar

        return dialog
    }

    /**
     * Call when a user has purchased content on the store page.
     */
    override fun onContentComplete() {
        if (ConnectivityChecker.isConnected(requireContext())) {
            // The listener is told before the dialog is removed; when offline neither happens and
            // the dialog stays open.
            listener?.onContentPurchased(contentId.toLong())
            this.dismissFragmentInternal()
        }
    }

    override fun openTopPage() {
        notifyBackToStore()
    }

    override fun openPendingUrl() {
        notifyBackToStore()
    }

    override fun openBookShelves() {
        // nothing to do
    }

    override fun onLoginCompleted() {
        // nothing to do
    }

    override fun updateBookIds(contentIds: List<Long>) {
        // nothing to do
    }

    /**
     * @param callback [EbookWebViewListener.CoinPricesCallback] callback method.
     */
    override fun onError(callback: EbookWebViewListener.CoinPricesCallback) {
        // The three lambdas below are the possible outcomes of the billing check followed by the
        // price fetch.
        val showConnectionErrorDialog = {
            val message =  getString(R.string.error_store_server_connection_failure_message)
            showErrorDialogWithMessage(message)
        }

        val showGooglePlayServicesUnavailableDialog = {
            val message = getString(R.string.error_google_play_services_unavailable_message)
            showErrorDialogWithMessage(message)
        }

        // Builds a product ID to price map; a duplicated product ID keeps the later price, and a
        // product with a null ID or price throws.
        val showCoinPricesDialog: (List<ProductDetail>) -> Unit = { productDetails ->
            callback.onCoinPricesReceived(productDetails.associate {
                Pair(it.productId!!, it.price!!)
            })
        }

        showProgress()

        // Every branch hides the progress bar once, whether billing is unsupported, the check
        // fails, or the price fetch succeeds or fails.
        BillingSupportService(requireContext())
            .checkBillingSupport()
            .done { isBillingSupported ->
                if (isBillingSupported) {
                    fetchAllCoinProducts(requireContext())
                        .done { productDetails ->
                            showCoinPricesDialog(productDetails)
                            hideProgress()
                        }.fail {
                            showConnectionErrorDialog()
                            hideProgress()
                        }
                } else {
                    showGooglePlayServicesUnavailableDialog()
                    hideProgress()
                }
            }.fail { _ ->
                showGooglePlayServicesUnavailableDialog()
                hideProgress()
            }
    }

    /**
     * @param productId [productId] used for buying coin.
     */
    override fun buyCoin(productId: String) {
        // Does nothing when offline or while another purchase is running; the shared
        // isPurchaseInProgress flag is set before any async work, so a second tap cannot start a
        // second purchase.
        if (ConnectivityChecker.isConnected(requireContext()) && !isPurchaseInProgress) {
            isPurchaseInProgress = true
            buyingTargetCoinProductId = productId

            val startPurchase: () -> Unit = {
                createPurchaseManager(requireContext()).run {
                    // This fragment receives the purchase callbacks as the BuyingView.
                    setView(this@MiniStoreWebViewFragment)
                    start()
                }
            }

            val showGooglePlayServicesUnavailableDialog = {
                val message = getString(R.string.error_google_play_services_unavailable_message)
                showErrorDialogWithMessage(message)
            }

            showProgress()

            // hideProgress sits in always, so it runs after either done or fail.
            BillingSupportService(requireContext())
                .checkBillingSupport()
                .done { isBillingSupported ->
                    if (isBillingSupported) {
                        startPurchase()
                    } else {
                        showGooglePlayServicesUnavailableDialog()
                    }
                }.fail { _ ->
                    showGooglePlayServicesUnavailableDialog()
                }.always { _, _, _ ->
                    hideProgress()
                }
        }
    }

    /**
     * Closes this dialog and opens the content in a new [EpubViewerActivity].
     * @param contentId ID of the content to open.
     */
    override fun openContent(contentId: Long, epubUrl: String?, contentType: ContentType?,
                             contentFormat: ContentFormat?) {
        // The dialog is removed first, and a hosting EpubViewerActivity is finished, so the new
        // viewer replaces the current one rather than stacking on top of it.
        dismissFragmentInternal()

        val activity = requireActivity()
        if (activity is EpubViewerActivity) {
            activity.finish()
        }

        // FULL and SAMPLE open the viewer, with a sample falling back to the default format; a
        // null or any other content type only closes the dialog.
        if (contentType == ContentType.FULL) {
            startActivity(EpubViewerActivity.createIntent(activity, contentId,
                ContentType.FULL, contentFormat, epubUrl))
        } else if (contentType == ContentType.SAMPLE) {
            startActivity(EpubViewerActivity.createSampleIntent(activity, contentId, epubUrl,
                contentFormat ?: ContentFormat.defaultFormat))
        }
    }

    /**
     * The progress dialog is looked up by tag in the activity's fragment manager, not in this
     * fragment's children.
     */
    override fun onError(e: CodedException) {
        // Remove the progress dialog before the error is shown.
        (requireActivity() as AppCompatActivity).removeFragment(ProgressDialogFragment.getProgressTag())

        showBuyingResultMessage(e)
        clearRetryState()
    }

    /**
     * With verification requested and a target product known, the product details are fetched and
     * handed to a buying manager; otherwise only the retry state is cleared.
     */
    override fun onComplete(shouldVerifyReceipt: Boolean) {
        val targetCoinProductId = buyingTargetCoinProductId

        if (shouldVerifyReceipt && targetCoinProductId != null) {
            createIabBillingClient(requireContext())
                .fetchProductDetails(listOf(targetCoinProductId))
                .done { results ->
                    val productDetails = results.firstOrNull()

                    if (productDetails != null) {
                        val locale = ApiClientId.getApiClientId(requireContext())
                        val buyingManager = createBuyingManager(requireContext(), locale)

                        // This fragment is passed to onFlowEvent before onPurchaseSuccess, so it
                        // receives the events that the success call starts.
                        buyingManager.onFlowEvent(this)
                        buyingManager.onPurchaseSuccess(productDetails)
                    } else {
                        // The purchased coin product not found.
                        val errorMessage = getString(R.string.error_coin_product_not_found_message)
                        showErrorDialogWithMessage(errorMessage)
                        clearRetryState()
                    }
                }
                .fail { exception ->
                    // Failed to query the product details.
                    AppLogger.logDebug(exception.toString())
                    val errorMessage = getString(R.string.error_store_server_connection_failure_message)
                    showErrorDialogWithMessage(errorMessage)
                    clearRetryState()
                }
        } else {
            clearRetryState()
        }

        (requireActivity() as AppCompatActivity).removeFragment(ProgressDialogFragment.getProgressTag())
    }

    override fun onFinished() {
        val resumeMessage = getString(R.string.alert_resume_coin_product_buying_message)
        // Passes the purchase manager's finished event to the user as a resume prompt shown as an
        // ordinary confirm dialog.
        ConfirmDialogFragment.newInstance(requireContext(), arguments = null, title = null, message = resumeMessage).also { dialog ->
            showDialogSafely(dialog, DialogTag.RESUME_DIALOG.name)
        }
    }

    override fun onError(e: BuyingException) {
        showBuyingResultMessage(e)
        clearRetryState()
    }

    override fun onRestored(e: ReceiptVerificationException) {
        // The retry state is not cleared here, unlike the two onError overloads.
        showBuyingResultMessage(e)
    }

    override fun onPurchaseFinished(e: BuyingException2) {
        showBuyingResultMessage(e)
    }

    override fun onPurchaseStarted(callback: RetryCallback) {
        // The callback waits here until the retry dialog is answered or closed; see
        // onDialogResult.
        pendingBuyingResult = callback

        val retryMessage = getString(R.string.alert_should_retry_receipt_verification_message)

        showRetryDialog(retryMessage)
    }

    override fun onPurchaseCancelled(callback: RetryCallback) {
        pendingBuyingResult = callback

        val retryMessage = getString(R.string.alert_should_retry_consume_product_message)

        showRetryDialog(retryMessage)
    }

    /**
     * Any call ends the current purchase state first; true then reloads the content page through
     * the pending runnable.
     */
    override fun setLoading(value: Boolean) {
        clearRetryState()

        if (value) {
            AppLogger.logDebug("buying success")

            // Retries because the fragment may not be attached yet when the purchase finishes; the
            // condition returns true only after the load has been posted.
            val action = RetryableAction("backToBuyingContentURL") {
                val runnable = getPendingLoadRunnable()
                if (isAttached && runnable != null) {
                    runnable.run()
                    true
                } else {
                    false
                }
            }
            action.attempt()
        } else {
            AppLogger.logDebug("buying failure")
        }
    }

    override fun onDialogResult(tag: String?, arguments: Bundle?, which: Int) {
        if (tag == DialogTag.RETRY_DIALOG.name) {
            // The positive button retries and any other button declines; a decline also ends the
            // purchase state.
            val result = which == DialogInterface.BUTTON_POSITIVE
            getPendingBuyingResult()?.onResult(result)
            // Clearing it makes a later onDialogClosed for the same dialog find nothing and
            // deliver no second result.
            pendingBuyingResult = null
            if (!result) {
                clearRetryState()
            }
        }
    }

    override fun onDialogClosed(tag: String?, arguments: Bundle?) {
        if (tag == DialogTag.RETRY_DIALOG.name) {
            // Closing without a button counts as a decline, but unlike a negative answer it leaves
            // isPurchaseInProgress and the target product in place.
            getPendingBuyingResult()?.onResult(false)
            pendingBuyingResult = null
        }
    }

    /**
     * Shows the progress bar.
     */
    private fun showProgress() {
        // Posted to the UI thread because billing and page callbacks may run on other threads.
        requireActivity().runOnUiThread { progressBar.visibility = View.VISIBLE }
    }

    /**
     * Hides the progress bar.
     */
    private fun hideProgress() {
        requireActivity().runOnUiThread { progressBar.visibility = View.GONE }
    }

    /**
     * Notifies the listener with [MiniStoreWebViewListener.onBackToStore].
     */
    private fun notifyBackToStore() {
        listener?.onBackToStore()
    }

    private fun findViewById(id: Int): View {
        return rootView.findViewById(id)
    }

    /**
     * Removes the fragment with a plain transaction rather than dismiss; commit runs
     * asynchronously and needs the state not to be saved yet.
     */
    private fun dismissFragmentInternal() {
        requireFragmentManager()
            .beginTransaction()
            .remove(this)
            .commit()
    }

    /**
     * Both values are set together in buyCoin and cleared together here, ending the purchase so
     * buyCoin accepts a new one.
     */
    private fun clearRetryState() {
        isPurchaseInProgress = false
        buyingTargetCoinProductId = null
    }

    private fun showBuyingResultMessage(e: CodedException) {
        // The exception must also be a BaseException or the cast throws; a null message falls back
        // to the server connection error text.
        val errorMessage = (e as BaseException).getErrorMessage(resources)

        showErrorDialogWithMessage(errorMessage ?: getString(R.string.error_store_server_connection_failure_message))
    }

    private fun showErrorDialogWithMessage(message: String) {
        ConfirmDialogFragment.newInstance(requireContext(), arguments = null, title = null, message = message).also { dialog ->
            showDialogSafely(dialog, DialogTag.ERROR_DIALOG.name)
        }
    }

    /**
     * Shown as a child, so the dialog's result comes back to this fragment; nothing is shown once
     * the state is saved. Purchase callbacks call it from worker threads, so it goes through the UI
     * thread.
     */
    private fun showDialogSafely(dialog: DialogFragment, tag: String) {
        // A dialog requested after the state is saved is dropped, not queued for later.
        requireActivity().runOnUiThread {
            if (!isStateSaved) {
                dialog.show(childFragmentManager, tag)
            }
        }
    }

    private fun showRetryDialog(message: String) {
        val retryArguments = Bundle()
        // This flag and the RETRY_DIALOG tag together send the answer back to onDialogResult.
        retryArguments.putBoolean(BaseDialogFragment.KEY_RETRY_DIALOG, true)

        ConfirmDialogFragment.newInstance(
            requireContext(),
            arguments = retryArguments,
            title = null,
            message = message,
            positiveLabel = getString(R.string.buying_retry_connection_button),
            negativeLabel = getString(R.string.Dialog_Button_Label_Negative)
        ).also { dialog ->
            showDialogSafely(dialog, DialogTag.RETRY_DIALOG.name)
        }
    }

    private fun showNetworkErrorDialog() {
        val title = getString(R.string.alert_title_error)
        val message = getString(R.string.error_store_server_connection_failure_message)

        ConfirmDialogFragment.newInstance(
            requireContext(),
            arguments = Bundle().apply { putString(BaseDialogFragment.ARG_MESSAGE, null) },
            title = title,
            message = message
        ).also { dialog ->
            showDialogSafely(dialog, DialogTag.ERROR_NETWORK_DIALOG.name)
        }
    }

    /**
     * Called when back button is tapped.
     */
    private fun handleBackPressed() {
        // Both history and a connection are needed to step back; otherwise back closes the dialog
        // and counts as a cancel.
        if (webView.canGoBack() && ConnectivityChecker.isConnected(requireContext())) {
            webView.stopLoading()
            webView.goBack()
        } else {
            dismissFragmentInternal()

            listener?.onCancelled()
        }
    }

    /**
     * Despite the parameter name, callers pass the content ID, which becomes the value of the
     * query parameter.
     */
    private fun buildUrl(url: String): URL {
        try {
            // The domain may name a port (host:port), so the URL is built from one string.
            val baseURL = URL(getString(R.string.protocol) + "://" + getString(R.string.domain) +
                getString(R.string.path_mini_store_buying_content)
            )

            // A reference that holds only a query keeps the base path and swaps in the query, so
            // the request goes to the mini store path with the content ID as the parameter value.
            return URL(baseURL, "?" + getString(R.string.param_mini_store_buying_content) +
                "=" + url)
        } catch (e: MalformedURLException) {
            // Turns a bad URL from the string resources into an unchecked error instead of a
            // checked one.
            throw RuntimeException(e)
        }

    }

    /**
     * Names are used as child fragment tags; onDialogResult and onDialogClosed match RETRY_DIALOG
     * to find retry answers.
     */
    private enum class DialogTag {
        ERROR_DIALOG, RETRY_DIALOG, ERROR_NETWORK_DIALOG, RESUME_DIALOG
    }

    private inner class MiniStoreWebViewClientCallbacks : WebViewManager.PageEventListener {

        override fun onPageStarted(url: String?) {
            showProgress()
        }

        override fun onProgressHalfway(url: String?) {
        }

        override fun onLoadComplete() {
            hideProgress()
        }

        override fun onPageFinished(url: String?) {
            // Runs on every finished page, so the user ID is set again after each navigation.
            UserIdSetter.setUserIdFromTrackingId(requireActivity())

            if (url != null &&
                url.contains(getString(R.string.domain_reward))) {
                webViewClient.loadUrl(webView,
                    "try{document.getElementsByClassName(\"backButton1_0_0\")[0].getElementsByClassName(\"link\")[0].href = \"jojo://back\" }catch(e){}")
            }

            // Shows the layout that configureBuilder hid inside StoreWebViewActivity once the
            // first page has finished.
            if (rootView.visibility == View.INVISIBLE) {
                rootView.visibility = View.VISIBLE
            }
        }

        override fun onReceivedError(url: String?) {
            // nothing to do
        }

        override fun onCanGoBackChanged(newCanGoBack: Boolean) {
            backButton.isEnabled = newCanGoBack
        }

        override fun onCanGoForwardChanged(newCanGoForward: Boolean) {
            // nothing to do
        }

        /**
         * Returns false only when handleUrlLoading declines and the URL is an app URL; the cancel
         * scheme, an offline or null URL, handled URLs and URLs opened in another app all return
         * true.
         */
        override fun shouldOverrideUrl(url: String?): Boolean {
            if (url == "jojo://cancel_popup") {
                dismissFragmentInternal()
                listener?.onCancelled()
            } else if (url != null && ConnectivityChecker.isConnected(requireContext())) {
                if (!handleUrlLoading(url)) {
                    // A URL that belongs to neither the domain rules nor the app is passed to the
                    // system as an ACTION_VIEW intent.
                    if (!AppURLs.isAppUrl(requireContext(), url)) {
                        val intent = Intent(Intent.ACTION_VIEW)
                        intent.data = Uri.parse(url)
                        startActivity(intent)

                        return true
                    }

                    if (url == "jojo://back" && webView.canGoBack()) {
                        webView.goBack()
                    }

                    return false
                }
            } else {
                showNetworkErrorDialog()
            }

            return true
        }

        /**
         * Handles two cases: a link from an app domain page to the reward site opens in this web
         * view, and a link from the reward site to any non app, non reward address opens outside;
         * everything else returns false.
         */
        private fun handleUrlLoading(url: String?): Boolean {
            try {
                if (url != null) {
                    val loadingUrl = URL(url)
                    // The page shown before this navigation decides which case applies.
                    val urlLoadedWebViewBeforeSent = webViewClient.currentUrl

                    if (urlLoadedWebViewBeforeSent != null && isAllowedInternalUrl(urlLoadedWebViewBeforeSent) && isExternalDomain(loadingUrl)) {
                        val urlToLoad: String

                        // The advertising ID is appended unless ad tracking is limited.
                        val advertisingId = advertisingIdInfo
                        // The ID is added only when it has loaded and ad tracking is not limited;
                        // if appending fails, the plain URL is loaded instead.
                        if (advertisingId != null && !advertisingId.isLimitAdTrackingEnabled) {
                            urlToLoad = try {
                                val gaid = advertisingId.id
                                val dpid = "dpid"
                                UrlBuilder.appendParam(loadingUrl, dpid, gaid).toString()
                            } catch (e: MalformedURLException) {
                                loadingUrl.toString()
                            }
                        } else {
                            urlToLoad = loadingUrl.toString()
                        }
                        webView.loadUrl(urlToLoad)

                        return true
                    } else if (urlLoadedWebViewBeforeSent != null && isExternalDomain(urlLoadedWebViewBeforeSent) && !isAllowedInternalUrl(
                            loadingUrl
                        ) && !isExternalDomain(
                            loadingUrl
                        )
                    ) {
                        requireActivity().openExternalLink(loadingUrl.toString())

                        return true
                    }
                }
            } catch (e: MalformedURLException) {
                "parse loading URL failed preventWebViewPageLoading($url)"
            }

            // Also returned for URLs that java.net.URL cannot parse, such as custom schemes, so
            // the caller's later checks handle them.
            return false
        }

        private fun isAllowedInternalUrl(url: URL): Boolean {
            return url.isAppDomain(requireContext())
        }

        private fun isExternalDomain(url: URL): Boolean {
            return url.isRewardSiteDomain(requireContext())
        }
    }

    /**
     * Repeats a condition on a timer until it returns true or the retries run out.
     */
    private class RetryableAction(
        private val actionName: String,
        private val condition: () -> Boolean
    ) {
        private val retryDelayMillis: Long = 500

        /**
         * Starting at 10, the call that drops it to -1 stops, so the condition runs at most 11
         * times, about 500 ms apart, or roughly 5 seconds in all.
         */
        private var retriesRemaining = 10

        fun attempt() {
            "${actionName} called."

            // A true result ends the loop at once without using up a retry.
            if (!condition()) {
                retriesRemaining -= 1

                if (retriesRemaining < 0) {
                    "${actionName} exhausts retry count."
                } else {
                    "${actionName} was called but needed to retry."

                    // Each retry is a one-shot task on a new Timer, so the next attempt runs on
                    // that timer's thread, not the UI thread.
                    val task = object: TimerTask() {
                        override fun run() {
                            attempt()
                        }
                    }
                    val timer = Timer()
                    timer.schedule(task, retryDelayMillis)
                }
            }
        }
    }

    /**
     * Names are used as keys in the saved instance state bundle.
     */
    private enum class StateKey {
        CONTENT_ID,
        BUYING_TARGET_COIN_PRODUCT_ID,
        ;
    }

    companion object {
        private val logTag: String = MiniStoreWebViewFragment::class.java.simpleName

        private const val CONTENT_ID_ARGUMENT_KEY = "contentId"

        /**
         * Companion state is shared by every instance and is read from timer, billing and UI
         * threads.
         */
        @Volatile
        private var isAttached = false

        @Volatile
        private var isPurchaseInProgress = false

        /**
         * Holds the retry callback between onPurchaseStarted or onPurchaseCancelled and the retry
         * dialog's answer.
         */
        private var pendingBuyingResult: RetryCallback? = null
        @Synchronized
        fun getPendingBuyingResult() = pendingBuyingResult

        /**
         * Set on attach, cleared on detach or after it runs; while it is null, the setLoading
         * retry condition fails.
         */
        private var pendingLoadRunnable: Runnable? = null

        @Synchronized
        fun getPendingLoadRunnable() = pendingLoadRunnable
        fun clearPendingLoadRunnable() {
            pendingLoadRunnable = null
        }

        /**
         * Lays the dialog out under the system bars, hides them, and lets a swipe show them only
         * for a short while.
         */
        @Suppress("DEPRECATION")
        private val immersiveUiFlags =
            View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                    View.SYSTEM_UI_FLAG_FULLSCREEN or
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY

        /**
         * The only way to supply the content ID that onCreate requires.
         */
        fun newInstance(contentId: String): MiniStoreWebViewFragment {
            val args = Bundle()

            args.putString(CONTENT_ID_ARGUMENT_KEY, contentId)

            return MiniStoreWebViewFragment().apply {
                arguments = args
            }
        }
    }
}
