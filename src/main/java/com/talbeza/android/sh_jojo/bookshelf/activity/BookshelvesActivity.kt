/*
 * Hosts the bookshelf screen: a toolbar whose buttons drive a four-state ActionBarMode machine,
 * and a fragment container that starts with a BookshelvesFragment and can stack a SeriesFragment
 * on top. Each toolbar click or back key asks the current mode for its successor and then calls
 * applyToViews, which resets the toolbar's icons and title and toggles edit or enabled state on
 * the visible fragments. Content taps arrive through the two listener interfaces. They either open
 * EpubViewerActivity directly or show a ChoiceDialogFragment, whose argument bundle carries
 * everything onDialogResult needs to act on the chosen index. Results from the reader and settings
 * screens decide how widely the bookshelf lists reload, and many of these actions are also logged
 * through ReaderAnalytics.
 */
package com.talbeza.android.sh_jojo.bookshelf.activity

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.os.Handler
import android.support.v7.widget.Toolbar
import android.view.KeyEvent
import android.view.View
import android.webkit.WebView
import android.widget.ImageButton
import android.widget.TextView
import com.talbeza.android.PUBLUSReaderAnalytics.GAConstants
import com.talbeza.android.PUBLUSReaderAnalytics.ReaderAnalytics
import com.talbeza.android.PUBLUSReaderAnalytics.log.EventLog
import com.talbeza.android.ebook.bookshelf.ContentSortKey
import com.talbeza.android.ebook.bookshelf.availability.ContentAvailabilityResult
import com.talbeza.android.ebook.bookshelf.model.Content
import com.talbeza.android.ebook.bookshelf.model.ContentSummary
import com.talbeza.android.ebook.bookshelf.model.RecommendedContent
import com.talbeza.android.ebook.bookshelf.model.Series
import com.talbeza.android.ebook.common.ContentFormat
import com.talbeza.android.ebook.common.ContentType
import com.talbeza.android.ebook.common.LoginRequiredException
import com.talbeza.android.ebook.content.ContentDownloadStatus
import com.talbeza.android.ebook.content.ContentManager
import com.talbeza.android.ebook.content.body.ContentBody
import com.talbeza.android.sh_jojo.Enableable
import com.talbeza.android.sh_jojo.R
import com.talbeza.android.sh_jojo.bookshelf.ScreenView
import com.talbeza.android.sh_jojo.bookshelf.fragment.AbstractEditableBookshelfFragment
import com.talbeza.android.sh_jojo.bookshelf.fragment.AllContentsBookshelfFragment
import com.talbeza.android.sh_jojo.bookshelf.fragment.BookshelvesFragment
import com.talbeza.android.sh_jojo.bookshelf.fragment.GenericBookshelfListFragment
import com.talbeza.android.sh_jojo.bookshelf.fragment.SeriesFragment
import com.talbeza.android.sh_jojo.bookshelf.fragment.SeriesListFragment
import com.talbeza.android.sh_jojo.bookshelf.fragment.isDownloading
import com.talbeza.android.sh_jojo.bookshelf.service.AllContentSyncBroadcastReceiver
import com.talbeza.android.sh_jojo.bookshelf.toContentType
import com.talbeza.android.sh_jojo.common.BaseDialogFragment
import com.talbeza.android.sh_jojo.common.ChoiceDialogFragment
import com.talbeza.android.sh_jojo.common.RentalContentExpirationValidator
import com.talbeza.android.sh_jojo.common.ContentDownloadRegistry
import com.talbeza.android.sh_jojo.common.DialogArguments
import com.talbeza.android.sh_jojo.common.GenericPublusApplicationActivity
import com.talbeza.android.sh_jojo.common.getAvailabilityMessageRes
import com.talbeza.android.sh_jojo.common.isUnavailable
import com.talbeza.android.sh_jojo.common.task.SyncThread
import com.talbeza.android.sh_jojo.common.util.getOptionalLong
import com.talbeza.android.sh_jojo.common.util.getRentalExpirationDate
import com.talbeza.android.sh_jojo.common.util.hasRentalExpiration
import com.talbeza.android.sh_jojo.common.util.hideKeyboard
import com.talbeza.android.sh_jojo.common.util.showDialogSafely
import com.talbeza.android.sh_jojo.common.webview.WebViewUtils
import com.talbeza.android.sh_jojo.epub.EpubViewerActivity
import com.talbeza.android.sh_jojo.setting.SettingActivity
import com.talbeza.android.sh_jojo.store.activity.StoreWebViewActivity
import java.util.ArrayList

/**
 * Receives content taps and selections from the bookshelf list fragments and series taps from the
 * series list, acting as the single place where reading, buying, sampling and series navigation
 * are started.
 */
class BookshelvesActivity :
    GenericPublusApplicationActivity(),
    AllContentsBookshelfFragment.ItemActionListener,
    SeriesListFragment.BookClickListener {

    /**
     * ツールバーの表示状態。
     */
    enum class ActionBarMode {
        /**
         * デフォルト状態。
         */
        VIEW {
            // Default mode: the store and edit buttons are passed to show() and the back button to
            // hide(). Each visible fragment then leaves any selection and edit mode, and is
            // disabled if it was enabled.
            override fun applyToViews(activity: BookshelvesActivity) {
                listOf(activity.storeButton, activity.editButton).show()
                listOf(activity.backButton).hide()
                activity.titleView.setText(R.string.title_bookshelf_store)
                // The fragment list is nullable in this support library, so both the list and its
                // entries are null-checked before filtering to visible fragments.
                activity.supportFragmentManager.fragments
                    ?.filter { it?.isVisible ?: false }
                    ?.forEach { fragment ->
                        (fragment as? ScreenView)?.let {
                            it.clearSelection()
                            it.setEditMode(false)
                        }
                        // Only fragments that report themselves enabled are switched off, so
                        // already-disabled fragments get no redundant setEnabled call.
                        if (fragment is Enableable && fragment.isEnabled()) {
                            fragment.setEnabled(false)
                        }
                    }
                activity.hideKeyboard()
            }

            // From VIEW, search and edit lead to new modes, while back stays in VIEW. At the
            // activity level, the key handler sends a back press in VIEW to the system instead.
            override fun searchButtonClicked(): ActionBarMode = SEARCH
            // Records VIEW as EDIT's origin, so leaving edit mode comes back here. previous lives
            // on the enum constant, so this value is shared by every BookshelvesActivity instance.
            override fun editButtonClicked(): ActionBarMode {
                EDIT.previous = VIEW
                return EDIT
            }
            override fun backButtonClicked(): ActionBarMode = VIEW
        },
        /**
         * 検索状態。
         */
        SEARCH {
            // Search mode shows a close icon on the back button and sets visible fragments to
            // disabled with edit mode on.
            override fun applyToViews(activity: BookshelvesActivity) {
                listOf(activity.storeButton).hide()
                listOf(activity.editButton, activity.backButton).show()
                activity.backButton.setImageResource(R.drawable.navbar_close)
                activity.titleView.setText(R.string.title_bookshelf_search)
                // Only fragments visible right now are touched. One added later keeps whatever
                // state it was created with until the next applyToViews.
                activity.supportFragmentManager.fragments
                    ?.filter { it?.isVisible ?: false }
                    ?.forEach { fragment ->
                        (fragment as? Enableable)?.setEnabled(false)
                        (fragment as? ScreenView)?.setEditMode(true)
                    }
            }

            override fun searchButtonClicked(): ActionBarMode = SEARCH
            // Records SEARCH as the origin, so backing out of edit returns to search rather than
            // to the plain bookshelf.
            override fun editButtonClicked(): ActionBarMode {
                EDIT.previous = SEARCH
                return EDIT
            }
            override fun backButtonClicked(): ActionBarMode = VIEW
        },
        /**
         * 編集状態。戻ると開始元の状態に戻る。
         */
        EDIT {
            // In edit mode the edit button stays visible but disabled, so a second tap cannot
            // re-enter edit mode, and the visible fragments are enabled with edit mode off.
            override fun applyToViews(activity: BookshelvesActivity) {
                listOf(activity.storeButton).hide()
                listOf(activity.backButton).show()
                // Sets visibility directly rather than through show(), because the button must
                // stay visible while isEnabled is also changed.
                activity.editButton.apply {
                    visibility = View.VISIBLE
                    isEnabled = false
                }
                activity.backButton.setImageResource(R.drawable.navbar_close)
                activity.titleView.setText(R.string.title_bookshelf_edit)
                activity.supportFragmentManager.fragments
                    ?.filter { it?.isVisible ?: false }
                    ?.forEach { fragment ->
                        (fragment as? ScreenView)?.setEditMode(false)
                        (fragment as? Enableable)?.setEnabled(true)
                    }
                activity.hideKeyboard()
            }

            // Search and edit taps are ignored while editing, since both return EDIT unchanged.
            override fun searchButtonClicked(): ActionBarMode = EDIT
            override fun editButtonClicked(): ActionBarMode = EDIT
            // Returns to whichever mode set previous. Example: VIEW → edit → back gives VIEW, and
            // SERIES → edit → back gives SERIES. Falls back to VIEW when nothing has set previous.
            override fun backButtonClicked(): ActionBarMode = previous ?: VIEW
        },
        /**
         * シリーズモード。
         */
        SERIES {
            // Series mode is used while a SeriesFragment is stacked on the bookshelf. The back
            // button shows the store icon, and visible fragments leave edit mode and are disabled
            // if enabled.
            override fun applyToViews(activity: BookshelvesActivity) {
                listOf(activity.storeButton).hide()
                listOf(activity.backButton, activity.editButton).show()
                activity.backButton.setImageResource(R.drawable.navbar_store)
                activity.titleView.setText(R.string.title_bookshelf_contents_in_series)
                activity.supportFragmentManager.fragments
                    ?.filter { it?.isVisible ?: false }
                    ?.forEach { fragment ->
                        (fragment as? ScreenView)?.setEditMode(false)
                        if (fragment is Enableable && fragment.isEnabled()) {
                            fragment.setEnabled(false)
                        }
                    }
                activity.hideKeyboard()
            }

            // The search button does nothing while a series is shown.
            override fun searchButtonClicked(): ActionBarMode = SERIES
            override fun editButtonClicked(): ActionBarMode {
                EDIT.previous = SERIES
                return EDIT
            }
            // Back from SERIES goes to the mode that was active when openSeriesFragment ran,
            // because that method stores it in previous.
            override fun backButtonClicked(): ActionBarMode = previous ?: VIEW

            // Only SERIES answers true itself; the other modes inherit the answer from their
            // previous chain.
            override fun isForSeries(): Boolean = true
        };

        /**
         * Origin mode used by backButtonClicked and isForSeries. It is written in
         * editButtonClicked and in openSeriesFragment.
         */
        var previous: ActionBarMode? = null

        abstract fun applyToViews(activity: BookshelvesActivity)

        abstract fun searchButtonClicked(): ActionBarMode

        abstract fun editButtonClicked(): ActionBarMode

        abstract fun backButtonClicked(): ActionBarMode

        /**
         * Follows the previous chain until it reaches SERIES or a mode without previous. Example:
         * EDIT with previous SERIES gives true; EDIT with previous VIEW gives false, provided
         * VIEW.previous is unset.
         */
        open fun isForSeries(): Boolean =
            previous?.isForSeries() ?: false
    }

    /**
     * Toolbar views are assigned in onCreate. applyToViews reads them, so no mode may be applied
     * before onCreate has looked them up.
     */
    lateinit var menuButton: ImageButton
    lateinit var storeButton: ImageButton
    lateinit var editButton: ImageButton
    lateinit var backButton: ImageButton
    lateinit var titleView: TextView

    /**
     * Checks a rental's expiration before opening it, both on a direct tap and after a dialog
     * choice.
     */
    private lateinit var rentalContentExpirationValidator: RentalContentExpirationValidator

    /**
     * Each new activity instance starts in VIEW, and onCreate applies that mode once its views
     * exist.
     */
    var actionBarMode: ActionBarMode = ActionBarMode.VIEW

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_bookshelves)

        // Every toolbar button is looked up and wired before the first applyToViews at the end of
        // onCreate, which depends on all of them.
        val toolbar = findViewById<View>(R.id.bookshelves_toolbar) as Toolbar
        setSupportActionBar(toolbar)

        titleView = toolbar.findViewById<View>(R.id.title) as TextView

        menuButton = toolbar.findViewById<View>(R.id.bookshelves_menu_button) as ImageButton
        menuButton.setOnClickListener(MenuButtonListener())

        storeButton = toolbar.findViewById<View>(R.id.bookshelves_store_button) as ImageButton
        storeButton.setOnClickListener(StoreButtonListener())

        editButton = toolbar.findViewById<View>(R.id.bookshelves_edit_button) as ImageButton
        editButton.setOnClickListener(EditButtonListener())

        backButton = toolbar.findViewById<View>(R.id.bookshelves_back_button) as ImageButton
        backButton.setOnClickListener(BackButtonListener())

        toolbar.findViewById<View>(R.id.bookshelves_search_button).setOnClickListener(SearchButtonListener())

        rentalContentExpirationValidator = RentalContentExpirationValidator(this)

        // On a fresh start the root BookshelvesFragment is added. On recreation the fragment
        // manager restores its own fragments, so adding again would stack a duplicate.
        if (savedInstanceState == null) {
            supportFragmentManager.apply {
                executePendingTransactions()
                beginTransaction()
                    .add(R.id.bookshelves_fragment_container, BookshelvesFragment())
                    .commit()
            }
        }
        // Applies the initial mode only after every view field is assigned; calling it earlier
        // would throw on the uninitialised lateinit fields.
        actionBarMode.applyToViews(this@BookshelvesActivity)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Clears the shared dialog-showing flag when any launched screen returns, so dialogs can
        // be shown again.
        BaseDialogFragment.dialogShowingFlag.set(false)
        if (requestCode == RequestCode.EPUB_VIEWER.rawValue) {
            // The reader reports which content it had open. A missing key gives null, which later
            // skips the per-fragment notifications.
            val contentId: Long? = data?.extras?.getOptionalLong(EpubViewerActivity.ResultBundleKey.CONTENT_ID.name)
            // Reads the content type only if the key is present, because getInt would otherwise
            // return 0. When the key is absent the type defaults to FULL.
            val contentType: ContentType =
                data?.extras?.run {
                    if (containsKey(EpubViewerActivity.ResultBundleKey.CONTENT_TYPE.name)) {
                        getInt(EpubViewerActivity.ResultBundleKey.CONTENT_TYPE.name)
                    } else {
                        null
                    }
                }?.toContentType() ?: ContentType.FULL

            // resultCode 0 is also RESULT_CANCELED, so every cancelled return counts as this case
            // and leads to a full reload of all lists below.
            val processTerminateOnMemoryLack = resultCode == 0
            val isSaveLocationFailover =
                data?.extras?.getBoolean(
                    EpubViewerActivity.ResultBundleKey.SAVE_LOCATION_FAILOVER.name
                ) ?: false
            val isNewContentAdded =
                data?.extras?.getBoolean(EpubViewerActivity.ResultBundleKey.IS_NEW_CONTENT_ADDED.name)
                    ?: false
            // RESULT_OK and RESULT_CANCELED are handled here; any other code skips straight to the
            // reload decision.
            when (resultCode) {
                Activity.RESULT_OK -> {
                    val sampleContentId: Long? =
                        data?.extras?.getOptionalLong(
                            EpubViewerActivity.ResultBundleKey.SAMPLE_CONTENT_ID.name
                        )
                    // When the reader returns a sample's content id, any registered download for
                    // it is cancelled and that content is synced.
                    sampleContentId?.let {
                        ContentDownloadRegistry.cancel(it)
                        SyncThread(this).syncContent(it)
                    }
                    // Passes the returned id to onBookRemoved on every top-level editable
                    // bookshelf fragment.
                    contentId?.let {
                        for (fragment in supportFragmentManager.fragments.orEmpty()) {
                            val f: AbstractEditableBookshelfFragment? = fragment as? AbstractEditableBookshelfFragment
                            f?.onBookRemoved(it, contentType)
                        }
                    }
                }
                Activity.RESULT_CANCELED -> {
                    // A cancelled return with a content id re-selects that book in each editable
                    // fragment.
                    if (contentId != null) {
                        for (fragment in supportFragmentManager.fragments.orEmpty()) {
                            val f: AbstractEditableBookshelfFragment? = fragment as? AbstractEditableBookshelfFragment
                            f?.onBookIdSelected(contentId)
                        }
                    } else {
                        // Without a content id, the cancelled result may signal a forced logout.
                        // In that case only the logout handling runs, which does its own full
                        // reload; the store-result check at the end is skipped too.
                        val isForcedLogout =
                            data?.extras?.getBoolean(
                                EpubViewerActivity.ResultBundleKey.IS_FORCED_LOGOUT.name
                            ) ?: false
                        if (isForcedLogout) {
                            // 強制ログアウトされた場合はログアウト後の処理だけ行う
                            onLogoutFinished()
                            return
                        }
                    }
                }
            }

            // Example: RESULT_OK with no flags gives refreshBookshelfLists(true), which reloads
            // only lists sorted by last read. RESULT_CANCELED (0), a new content or a
            // save-location failover reloads every list.
            if (processTerminateOnMemoryLack || isNewContentAdded || isSaveLocationFailover) {
                refreshBookshelfLists(false)
            } else {
                refreshBookshelfLists(true)
            }
        } else if (requestCode == RequestCode.SETTING.rawValue) {
            // After settings, lists reload only when the storage location failed over.
            val isSaveLocationFailover =
                data?.extras?.getBoolean(SettingActivity.ResultBundleKey.SAVE_LOCATION_FAILOVER.name)
                    ?: false
            if (isSaveLocationFailover) {
                refreshBookshelfLists(false)
            }
        } else {
            // Request codes not handled here go to the base class, but the store-result check
            // below still runs for them.
            super.onActivityResult(requestCode, resultCode, data)
        }

        // ストア向けの結果であれば、そのまま呼び出し元へ返して終了する
        if (data != null && StoreWebViewActivity.hasOpenTargetContentId(data)) {
            // The incoming intent is passed back unchanged as this activity's result before
            // finishing, so the content id it carries reaches whoever started this screen.
            setResult(Activity.RESULT_OK, data)
            finish()
        }
    }

    override fun getLabel(): String = currentScreenName

    /**
     * Used as the analytics screen name. It takes the title from the first fragment that is
     * visible to the user, resumed and editable, and falls back to the all-contents string when
     * none matches or its title is null.
     */
    private val currentScreenName: String
        get() {
            val editorView : String? =
                supportFragmentManager?.fragments
                    ?.firstOrNull { fragment ->
                        fragment != null && fragment.userVisibleHint && fragment.isResumed &&
                            fragment is AbstractEditableBookshelfFragment
                    }
                    .let { (it as? AbstractEditableBookshelfFragment)?.findCurrentTitle() }

            return editorView ?: getString(R.string.screen_name_all_contents)
        }

    /**
     * A WebView created lazily only to call the process-wide pauseTimers and resumeTimers from
     * this activity's lifecycle.
     */
    private val dummyWebViewToControlTimer: WebView by lazy { WebView(this) }

    override fun onResume() {
        super.onResume()

        // Any earlier receiver is unregistered before a new one is created, so repeated resumes do
        // not stack callbacks.
        allContentSyncReceiver?.unregister()
        allContentSyncReceiver = AllContentSyncBroadcastReceiver.create(this, object :
            AllContentSyncBroadcastReceiver.SyncResultCallback {
            override fun onSyncResult(success: Boolean, e: Throwable?) {
                if (success) {
                    refreshBookshelfLists(false)
                } else {
                    // getAndSet(true) lets only the first login-required failure through until
                    // something resets the flag, so repeated sync failures do not handle it again.
                    if (e is LoginRequiredException && !loginErrorHandled.getAndSet(true)) {
                        onRestored(e)
                    }
                }
            }
        })

        // resumeTimers affects every WebView in the process, which is why it is tied to onResume
        // and mirrored by pauseTimers in onPause.
        dummyWebViewToControlTimer.resumeTimers()
    }

    override fun onPause() {
        // Timers are paused before the base onPause runs.
        dummyWebViewToControlTimer.pauseTimers()
        super.onPause()
    }

    override fun onDestroy() {
        super.onDestroy()

        // The helper WebView is handed to WebViewUtils after the base onDestroy.
        WebViewUtils.destroyWebView(this, dummyWebViewToControlTimer)
    }
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
    }

    /**
     * A failed save to the storage location can change what is on the shelf, so every list
     * reloads.
     */
    override fun onSaveLocationFailed() {
        super.onSaveLocationFailed()
        refreshBookshelfLists(false)
    }

    /**
     * Only the back key is intercepted; other keys go to the base class.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        var consumed = false
        when (keyCode) {
            KeyEvent.KEYCODE_BACK -> {
                // The back press is logged before the mode is checked, so it is recorded even when
                // the system ends up handling it.
                ReaderAnalytics.send(
                    EventLog.Builder()
                        .setScreenName(currentScreenName)
                        .setCategory("ハードウェアボタン操作")
                        .setAction("戻るボタン")
                        .build()
                )
                // SERIES pops the stacked SeriesFragment and returns to its origin mode. VIEW lets
                // the system handle back, for example to leave the activity. SEARCH and EDIT step
                // back a mode and consume the key.
                when (actionBarMode) {
                    ActionBarMode.SERIES -> {
                        supportFragmentManager.popBackStack()
                        actionBarMode = actionBarMode.backButtonClicked()
                        actionBarMode.applyToViews(this@BookshelvesActivity)
                        consumed = true
                    }
                    ActionBarMode.VIEW -> {
                        consumed = super.onKeyDown(keyCode, event)
                    }
                    else -> {
                        actionBarMode = actionBarMode.backButtonClicked()
                        actionBarMode.applyToViews(this@BookshelvesActivity)
                        consumed = true
                    }
                }
            }
            else -> {
                consumed = super.onKeyDown(keyCode, event)
            }
        }
        return consumed
    }

    /**
     * Non-null taps only. An unpurchased item returns its id to the store and finishes. An
     * available item opens unless it is an expired rental, in which case checkRentalExpired has
     * already shown an error.
     */
    override fun onContentClicked(summary: ContentSummary?) {
        if (summary != null) {
            if (!summary.isAvailable) {
                finishWithStoreResult(summary.id)
            } else if (summary !is Content || !summary.hasRentalExpiration() || !checkRentalExpired(summary)) {
                // With no local record, the type falls back to FULL and the status to
                // UNDOWNLOADED, so the book goes to the viewer.
                val content: ContentBody? = ContentManager.getContent(this@BookshelvesActivity, summary.id)
                val contentId: Long = summary.id
                val contentType: ContentType = content?.contentType ?: ContentType.FULL
                val downloadStatus: ContentDownloadStatus = content?.contentDownloadStatus ?: ContentDownloadStatus.UNDOWNLOADED

                // A book still downloading is not opened; instead each editable fragment is
                // notified via onBookChanged.
                when (downloadStatus) {
                    ContentDownloadStatus.DOWNLOADING -> {
                        notifyContentOpened(contentId, contentType)
                    }
                    else -> {
                        openEpubViewer(contentId, contentType, summary.format, summary.title)
                    }
                }
            }
        }
    }

    /**
     * Builds the option list and argument bundle for the content dialog. onDialogResult later
     * matches the chosen index against this same order: index 0 is read or buy, index 1 is sample
     * or series, and the cancel-download entry comes last.
     */
    override fun onItemSelectionChanged(contentTriple: Pair<ContentSummary, ContentBody?>?, popMenu: Boolean?) {
        if (contentTriple?.first != null) {
            val needPopMenu = popMenu ?: false
            val content : ContentSummary = contentTriple!!.first
            val downloadInfo : ContentBody? = contentTriple.second
            val contentType: ContentType = downloadInfo?.contentType ?: ContentType.FULL

            // Option labels, in display order. Their positions are the optionIndex values that
            // come back in onDialogResult.
            val titles: MutableList<String> = mutableListOf()
            val args: Bundle = Bundle().apply {
                putLong(ContentSelectionDialogExtraKey.CONTENT_ID.name, content.id)
                putString(ContentSelectionDialogExtraKey.CONTENT_TITLE.name, content.title)
                putBoolean(ContentSelectionDialogExtraKey.IS_NOT_PURCHASED.name, !content.isAvailable)
                // A null format is stored as the default format. onDialogResult maps this raw
                // value back and rejects unknown values.
                putInt(ContentSelectionDialogExtraKey.CONTENT_FORMAT.name, (content.format ?: ContentFormat.defaultFormat).rawValue)

                // Rental state and expiration time are captured now, so onDialogResult can check
                // them without reloading the content.
                val isRental = content is Content && content.hasRentalExpiration()
                if (isRental) {
                    val rentalContent = content as Content
                    putBoolean(ContentSelectionDialogExtraKey.IS_RENTAL_CONTENT.name, true)
                    putBoolean(ContentSelectionDialogExtraKey.RENTAL_CONTENT_HAS_EXPIRED.name, rentalContent.hasExpired)
                    putLong(ContentSelectionDialogExtraKey.RENTAL_CONTENT_EXPIRATION_DATE.name, rentalContent.getRentalExpirationDate().time)
                } else {
                    putBoolean(ContentSelectionDialogExtraKey.IS_RENTAL_CONTENT.name, false)
                }

                putInt(ContentSelectionDialogExtraKey.CONTENT_TYPE_INT.name, contentType.rawValue)
            }

            // Example: an unpurchased recommended item that has a sample gets [buy, sample], so
            // choosing index 1 starts the sample viewer.
            titles.add(getString(if (content.isAvailable) {
                R.string.bookshelves_dialog_read_this_content
            } else {
                R.string.bookshelves_dialog_buy_this_content
            }))
            // For purchased content the series option is added whenever needPopMenu is false, even
            // if the content has no series id. In that case the dialog result sees no SERIES_ID.
            if (!content.isAvailable) {
                if (content is RecommendedContent && (content as RecommendedContent).hasSample) {
                    titles.add(getString(R.string.bookshelves_dialog_sample_this_content))
                }
            } else if (!needPopMenu) {
                // 同一シリーズの本を見る
                val series: Series? = (content as? Content)?.series
                // Series id, name and short name go into the bundle only when the content belongs
                // to a series with an id.
                series?.id?.let {
                    args.putLong(ContentSelectionDialogExtraKey.SERIES_ID.name, it)
                    args.putString(ContentSelectionDialogExtraKey.SERIES_NAME.name, series?.name)
                    args.putString(ContentSelectionDialogExtraKey.SERIES_SHORT_NAME.name, series?.shortName)
                }
                // The series option is added even when no series id was stored above.
                titles.add(getString(R.string.bookshelves_dialog_show_series_of_this_content))
            }
            // ダウンロード中止
            if (downloadInfo?.isDownloading == true) {
                // Cancelling a download is the last entry, so its index depends on how many
                // options come before it: 1 with needPopMenu true, 2 otherwise.
                titles.add(getString(R.string.bookshelves_dialog_cancel_downloading))
            }

            // A dialog is shown unless the only option is "read". Example: purchased, needPopMenu
            // true, not downloading gives [read], so the book opens directly after the rental
            // check.
            if (titles.size != 1 || !titles.contains(getString(R.string.bookshelves_dialog_read_this_content))) {
                args.putString(
                    BaseDialogFragment.ARG_NEGATIVE_BUTTON_LABEL,
                    getString(R.string.Dialog_Button_Label_Negative)
                )
                val context: Context = this
                val fragment = ChoiceDialogFragment()
                // Default button and cancelable arguments are filled only where the caller has not
                // already put them.
                if (!args.containsKey(BaseDialogFragment.ARG_POSITIVE_BUTTON_LABEL)) {
                    args.putString(BaseDialogFragment.ARG_POSITIVE_BUTTON_LABEL, null)
                }
                if (!args.containsKey(BaseDialogFragment.ARG_NEGATIVE_BUTTON_LABEL)) {
                    args.putString(
                        BaseDialogFragment.ARG_NEGATIVE_BUTTON_LABEL,
                        context.getString(R.string.Dialog_Button_Label_Close)
                    )
                }
                if (!args.containsKey(BaseDialogFragment.ARG_CANCELABLE)) {
                    args.putBoolean(BaseDialogFragment.ARG_CANCELABLE, true)
                }
                DialogArguments.buildDialogArgs(context, args, null, null, null)
                // The option labels are stored last, after the shared dialog arguments are built,
                // as an ArrayList because Bundle requires one.
                args.putStringArrayList(ChoiceDialogFragment.Args.CHOICES.name, ArrayList(titles))
                fragment.arguments = args
                showDialogSafely(fragment, FragmentTag.CONTENT_OPERATIONS.name)
            } else if (content !is Content || !content.hasRentalExpiration() || !checkRentalExpired(content as Content)) {
                // 選択肢が「読む」だけの場合はダイアログを出さずに直接開く
                val id = content.id
                // Opening directly still logs the same "read" event as choosing it in the dialog.
                sendReadEvent(id, content.title)
                openEpubViewer(id, contentType, content.format, content.title)
            }
        }
    }

    /**
     * A null series is ignored; otherwise the series screen opens with its id and names.
     */
    override fun onBookClick(series: Series?) {
        series?.let { openSeriesFragment(series.id, series.name, series.shortName) }
    }

    /**
     * Reads everything back from the bundle built in onItemSelectionChanged. A missing CONTENT_ID
     * gives 0, and a missing expiration date gives Long.MAX_VALUE.
     */
    override fun onDialogResult(dialogTag: String?, args: Bundle?, optionIndex: Int) {
        if (dialogTag == FragmentTag.CONTENT_OPERATIONS.name && args != null) {
            val contentId = args.getLong(ContentSelectionDialogExtraKey.CONTENT_ID.name)
            val seriesId = args.getOptionalLong(ContentSelectionDialogExtraKey.SERIES_ID.name)
            val isNotPurchased: Boolean = args.getBoolean(ContentSelectionDialogExtraKey.IS_NOT_PURCHASED.name, false)
            val contentTitle: String? = args.getString(ContentSelectionDialogExtraKey.CONTENT_TITLE.name, null)
            val contentType: ContentType = args.getInt(ContentSelectionDialogExtraKey.CONTENT_TYPE_INT.name).toContentType()
            // Only the three known format raw values are accepted; any other value throws an
            // AssertionError.
            val contentFormat: ContentFormat = when (args.getInt(ContentSelectionDialogExtraKey.CONTENT_FORMAT.name,
                ContentFormat.defaultFormat.rawValue)) {
                ContentFormat.FIXED_LAYOUT.rawValue -> ContentFormat.FIXED_LAYOUT
                ContentFormat.REFLOWABLE.rawValue -> ContentFormat.REFLOWABLE
                ContentFormat.OMF.rawValue -> ContentFormat.OMF
                else -> throw AssertionError("unknown content format")
            }
            // Bundles the rental flags and expiration date that were captured when the dialog was
            // built.
            val rentalContentAttributes = BundleRentalContentAttributes(
                args.getBoolean(ContentSelectionDialogExtraKey.IS_RENTAL_CONTENT.name, false),
                args.getBoolean(ContentSelectionDialogExtraKey.RENTAL_CONTENT_HAS_EXPIRED.name, false),
                java.util.Date(args.getLong(ContentSelectionDialogExtraKey.RENTAL_CONTENT_EXPIRATION_DATE.name, Long.MAX_VALUE))
            )

            // Indexes follow the order of the titles list: 0 is read or buy, 1 is sample, series
            // or cancel download, and 2 is cancel download.
            when (optionIndex) {
                0 -> {
                    // Buying returns the content id to the store and finishes before the purchase
                    // event is logged.
                    if (isNotPurchased) {
                        finishWithStoreResult(contentId)

                        ReaderAnalytics.send(
                            EventLog.Builder()
                                .setScreenName(currentScreenName)
                                .setCategory("本棚")
                                .setAction("購入")
                                .setLabel(contentId.toString())
                                .setCustomDimensions(mapOf(GAConstants.CustomDimension.ContentTitle to contentTitle))
                                .build()
                        )
                    } else {
                        // Expiry is checked twice: first the flag stored at dialog time, then a
                        // fresh validation of the stored date. Either failure shows an error and
                        // stops before the reader opens.
                        if (rentalContentAttributes.isRental) {
                            if (rentalContentAttributes.hasExpired) {
                                showAvailabilityError(ContentAvailabilityResult.CONTENT_IS_EXPIRED)
                                return
                            }

                            // expirationDate is validated here just as checkRentalExpired
                            // validates a Content.
                            val rentalContentExpirationResult =
                                rentalContentExpirationValidator.validate(rentalContentAttributes.expirationDate!!)
                            if (rentalContentExpirationResult.isUnavailable()) {
                                showAvailabilityError(rentalContentExpirationResult)
                                return
                            }
                        }

                        sendReadEvent(contentId, contentTitle)
                        openEpubViewer(contentId, contentType, contentFormat, contentTitle)
                    }
                }
                // For unpurchased content index 1 is the sample. For purchased content with a
                // series id it is the series. Otherwise index 1 was the cancel-download entry.
                1 -> {
                    if (isNotPurchased) {
                        // The sample opens in the reader under the same request code, so its
                        // return is handled by the EPUB_VIEWER branch of onActivityResult.
                        startActivityForResult(
                            EpubViewerActivity.createSampleIntent(this, contentId, contentTitle, contentFormat),
                            RequestCode.EPUB_VIEWER.rawValue
                        )
                        ReaderAnalytics.send(
                            EventLog.Builder()
                                .setScreenName(currentScreenName)
                                .setCategory("本棚")
                                .setAction("立ち読み")
                                .setLabel(contentId.toString())
                                .setCustomDimensions(mapOf(GAConstants.CustomDimension.ContentTitle to contentTitle))
                                .build()
                        )
                    } else if (seriesId != null) {
                        // The names are read only in this branch; they were stored together with
                        // SERIES_ID.
                        val seriesName: String? = args.getString(ContentSelectionDialogExtraKey.SERIES_NAME.name)
                        val seriesShortName: String? = args.getString(ContentSelectionDialogExtraKey.SERIES_SHORT_NAME.name)
                        openSeriesFragment(seriesId, seriesName, seriesShortName)
                        ReaderAnalytics.send(
                            EventLog.Builder()
                                .setScreenName(currentScreenName)
                                .setCategory("本棚")
                                .setAction("この本のシリーズを開く")
                                .setLabel(contentId.toString())
                                .setCustomDimensions(mapOf(GAConstants.CustomDimension.ContentTitle to contentTitle))
                                .build()
                        )
                    } else {
                        // Reached when no series id was stored, so the book is treated like the
                        // cancel-download choice and the fragments are notified of it.
                        notifyContentOpened(contentId, contentType)
                    }
                }
                // Index 2 exists only when a cancel-download entry followed two earlier options.
                2 -> notifyContentOpened(contentId, contentType)
            }
        } else if (dialogTag != FragmentTag.OPEN_BOOK_FAILED.name) {
            super.onDialogResult(dialogTag, args, optionIndex)
        }
    }

    /**
     * Closing the content dialog or the open-failed error is consumed here; other dialogs go to
     * the base class.
     */
    override fun onDialogClosed(dialogTag: String?, args: Bundle?) {
        if (dialogTag != FragmentTag.CONTENT_OPERATIONS.name && dialogTag != FragmentTag.OPEN_BOOK_FAILED.name) {
            super.onDialogClosed(dialogTag, args)
        }
    }

    /**
     * Request codes for startActivityForResult; onActivityResult branches on these raw values.
     */
    enum class RequestCode(val rawValue: Int) {
        EPUB_VIEWER(1),
        SETTING(2)
    }

    enum class FragmentTag {
        CONTENT_OPERATIONS,
        OPEN_BOOK_FAILED
    }

    /**
     * Bundle keys shared by onItemSelectionChanged, which writes them, and onDialogResult, which
     * reads them; renaming a constant changes the stored key.
     */
    enum class ContentSelectionDialogExtraKey {
        CONTENT_ID,
        CONTENT_TYPE_INT,
        SERIES_ID,
        SERIES_NAME,
        SERIES_SHORT_NAME,
        IS_NOT_PURCHASED,
        CONTENT_TITLE,
        CONTENT_FORMAT,
        IS_RENTAL_CONTENT,
        RENTAL_CONTENT_HAS_EXPIRED,
        RENTAL_CONTENT_EXPIRATION_DATE
    }

    /**
     * After logout, if the current mode traces back to SERIES, the series fragment is popped and
     * the mode unwinds, then every list reloads.
     */
    override fun onLogoutFinished() {
        super.onLogoutFinished()

        if (actionBarMode.isForSeries()) {
            // シリーズ表示中だった場合は本棚表示に戻す
            Handler(mainLooper).post { supportFragmentManager.popBackStackImmediate() }
            // Steps back until the mode no longer traces to SERIES. Example: EDIT(previous
            // SERIES(previous VIEW)) → SERIES → VIEW, then stops.
            while (actionBarMode.isForSeries()) {
                actionBarMode = actionBarMode.backButtonClicked()
            }
            // The mode is applied right away, although the pop itself is only posted and runs
            // later on the main looper.
            actionBarMode.applyToViews(this@BookshelvesActivity)
        }

        // Runs for every logout, whether or not a series was shown.
        refreshBookshelfLists(false)
    }

    /**
     * Sends a content id back as this activity's result, inside an intent aimed at
     * StoreWebViewActivity with CLEAR_TOP, and finishes.
     */
    private fun finishWithStoreResult(contentId: Long) {
        val intent = Intent(this, StoreWebViewActivity::class.java).apply {
            putExtra(StoreWebViewActivity.ExtraKey.OPEN_TARGET_CONTENT_ID.keyName, contentId)
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
        }
        setResult(Activity.RESULT_OK, intent)
        finish()
    }

    /**
     * Calls onBookChanged on every top-level editable bookshelf fragment.
     */
    private fun notifyContentOpened(contentId: Long, contentType: ContentType) {
        for (fragment in supportFragmentManager.fragments.orEmpty()) {
            (fragment as? AbstractEditableBookshelfFragment)?.onBookChanged(contentId, contentType)
        }
    }

    /**
     * All reader launches go through EPUB_VIEWER, so their results reach the same onActivityResult
     * branch.
     */
    private fun openEpubViewer(
        contentId: Long,
        contentType: ContentType,
        contentFormat: ContentFormat?,
        title: String?
    ) {
        startActivityForResult(
            EpubViewerActivity.createIntent(
                this,
                contentId,
                contentType,
                contentFormat,
                title,
                false
            ),
            RequestCode.EPUB_VIEWER.rawValue
        )
    }

    /**
     * Logs the "read this book" event with the content id as label and the title as a custom
     * dimension.
     */
    private fun sendReadEvent(contentId: Long, title: String?) {
        ReaderAnalytics.send(
            EventLog.Builder()
                .setScreenName(currentScreenName)
                .setCategory("本棚")
                .setAction("この本を読む")
                .setLabel(contentId.toString())
                .setCustomDimensions(mapOf(GAConstants.CustomDimension.ContentTitle to title))
                .build()
        )
    }

    /**
     * For example, with needOnlineSearchScroll = true, only a list sorted BY_LAST_READ_AT gets
     * onReloadRequested and all others are skipped. With false, every GenericBookshelfListFragment
     * gets it.
     */
    private fun refreshBookshelfLists(needOnlineSearchScroll: Boolean) {
        // needOnlineSearchScroll が true のときは最終閲覧日時順のリストだけを更新する
        for (fragment in supportFragmentManager.fragments.orEmpty()) {
            (fragment as? AbstractEditableBookshelfFragment)?.childFragmentManager
                ?.fragments?.forEach {
                    ((it as? GenericBookshelfListFragment)?.takeUnless { listFragment ->
                        needOnlineSearchScroll && listFragment.sortKey != ContentSortKey.BY_LAST_READ_AT
                    })?.onReloadRequested()
                }
        }
    }

    /**
     * Returns true and shows the matching error when validation says the rental is unavailable, so
     * callers open the book only on false.
     */
    private fun checkRentalExpired(rentalContent: Content): Boolean {
        val rentalContentExpirationResult = rentalContentExpirationValidator.validate(rentalContent)

        return if (rentalContentExpirationResult.isUnavailable()) {
            showAvailabilityError(rentalContentExpirationResult)
            true
        } else {
            false
        }
    }

    /**
     * Shows a message only for unavailable results; available results are ignored.
     */
    private fun showAvailabilityError(result: ContentAvailabilityResult) {
        if (result.isUnavailable()) {
            showAvailabilityMessage(result.getAvailabilityMessageRes())
        }
    }

    /**
     * The error dialog uses the OPEN_BOOK_FAILED tag, so its result and close events are consumed
     * by this activity instead of the base class.
     */
    private fun showAvailabilityMessage(messageRes: Int) {
        val message = getString(messageRes)
        val dialogFragment = GenericPublusApplicationActivity.createErrorDialog(this, message)

        showDialogSafely(dialogFragment, FragmentTag.OPEN_BOOK_FAILED.name)
    }

    /**
     * The settings screen opens only in VIEW mode; taps in other modes do nothing.
     */
    private inner class MenuButtonListener : View.OnClickListener {
        override fun onClick(view: View) {
            if (actionBarMode == ActionBarMode.VIEW) {
                ReaderAnalytics.send(
                    EventLog.Builder()
                        .setScreenName(currentScreenName)
                        .setCategory("本棚")
                        .setAction("メニュー")
                        .build()
                )
                startActivityForResult(
                    Intent(this@BookshelvesActivity, SettingActivity::class.java),
                    RequestCode.SETTING.rawValue
                )
            }
        }
    }

    /**
     * Logs the tap and finishes without setting a result.
     */
    private inner class StoreButtonListener : View.OnClickListener {
        override fun onClick(view: View) {
            ReaderAnalytics.send(
                EventLog.Builder()
                    .setScreenName(currentScreenName)
                    .setCategory("本棚")
                    .setAction("ストア")
                    .build()
            )
            finish()
        }
    }

    /**
     * Logs the tap, then moves to the mode chosen by the current mode, which also records where
     * edit mode was entered from.
     */
    private inner class EditButtonListener : View.OnClickListener {
        override fun onClick(view: View) {
            ReaderAnalytics.send(
                EventLog.Builder()
                    .setScreenName(currentScreenName)
                    .setCategory("本棚")
                    .setAction("編集")
                    .build()
            )
            actionBarMode = actionBarMode.editButtonClicked()
            actionBarMode.applyToViews(this@BookshelvesActivity)
        }
    }

    /**
     * Not logged; it only changes the mode. SEARCH, EDIT and SERIES each return a fixed next mode.
     */
    private inner class SearchButtonListener : View.OnClickListener {
        override fun onClick(view: View) {
            actionBarMode = actionBarMode.searchButtonClicked()
            actionBarMode.applyToViews(this@BookshelvesActivity)
        }
    }

    /**
     * Mirrors the back key, except that a back-button tap in VIEW stays in VIEW instead of leaving
     * the activity.
     */
    private inner class BackButtonListener : View.OnClickListener {
        override fun onClick(view: View) {
            // Only SERIES has a fragment to pop; other modes just change toolbar state.
            if (actionBarMode == ActionBarMode.SERIES) {
                supportFragmentManager.popBackStack()
            }
            actionBarMode = actionBarMode.backButtonClicked()
            actionBarMode.applyToViews(this@BookshelvesActivity)
        }
    }

    /**
     * Stacks a SeriesFragment above the current content and switches to SERIES.
     */
    private fun openSeriesFragment(seriesId: Long, seriesName: String?, seriesShortName: String?) {
        val bundle = Bundle().apply {
            putString(SeriesFragment.Args.NAME.name, seriesName)
            putLong(SeriesFragment.Args.ID.name, seriesId)
            putString(SeriesFragment.Args.SHORT_NAME.name, seriesShortName)
        }
        val fragment = SeriesFragment()
        fragment.arguments = bundle

        // Inside apply, actionBarMode is still the activity's current mode, so SERIES.previous
        // becomes the mode that was active before. Example: from VIEW, back later returns to VIEW.
        actionBarMode = ActionBarMode.SERIES.apply { previous = actionBarMode }
        actionBarMode.applyToViews(this@BookshelvesActivity)

        // The fragment is added, not replaced, and put on the back stack, so popBackStack in the
        // back handlers removes it and shows the bookshelf again. Because the mode is applied
        // first, the new fragment is not among the visible fragments it adjusts.
        supportFragmentManager
            .beginTransaction()
            .add(R.id.bookshelves_fragment_container, fragment)
            .addToBackStack(null)
            .commit()
    }
}
