/*
 * The activity shows one e-book, full or sample, in a BookPageView. onCreate reads the id, type
 * and format from the launching intent and wires the viewer's listeners and the page-index menu.
 * onResume then decides, from the local bookshelf record and a one-time rental check, what to
 * open. openContent leads through the content fetch (requestContentBody) and the download registry
 * (startDownload, observeDownload) to openBook, which builds the EpubPages, hands them to the
 * viewer and starts page analytics. contentBody, contentRecord and isBookOpened are shared by
 * these promise callbacks, and onPause writes the viewer's position back to the record and queues
 * it for sync. Dialog results drive the end-of-book guide, the move to another volume by
 * restarting the screen, and the mini store.
 */
package com.talbeza.android.sh_jojo.epub

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.PointF
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.support.v4.content.ContextCompat
import android.support.v7.app.AppCompatActivity
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View

import com.talbeza.android.PUBLUSReaderAnalytics.GAConstants
import com.talbeza.android.PUBLUSReaderAnalytics.ReaderAnalytics
import com.talbeza.android.PUBLUSReaderAnalytics.log.EventLog
import com.talbeza.android.PUBLUSReaderAnalytics.log.ScreenLog
import com.talbeza.android.ebook.bookshelf.BookshelfRepository
import com.talbeza.android.ebook.bookshelf.ReadingProgressStatus
import com.talbeza.android.ebook.bookshelf.availability.ContentAvailabilityResult
import com.talbeza.android.ebook.bookshelf.model.Content
import com.talbeza.android.ebook.bookshelf.model.ContentSummary
import com.talbeza.android.ebook.bookshelf.repository.BookshelfDao
import com.talbeza.android.ebook.common.CommonConfig
import com.talbeza.android.ebook.common.ContentFormat
import com.talbeza.android.ebook.common.ContentNotPurchasedException
import com.talbeza.android.ebook.common.ContentType
import com.talbeza.android.ebook.common.EbookException
import com.talbeza.android.ebook.common.ServerErrorException
import com.talbeza.android.ebook.content.ContentDownloadStatus
import com.talbeza.android.ebook.content.ContentManager
import com.talbeza.android.ebook.content.Progress
import com.talbeza.android.ebook.content.cache.BookOpener
import com.talbeza.android.ebook.content.cache.FailureCallback
import com.talbeza.android.ebook.content.cache.TocReader
import com.talbeza.android.ebook.content.fetch.ContentFetcher
import com.talbeza.android.ebook.content.body.ContentBody
import com.talbeza.android.nfbookreader.BookPageView
import com.talbeza.android.nfbookreader.PageView
import com.talbeza.android.nfbookreader.PageViewComic
import com.talbeza.android.nfbookreader.Step
import com.talbeza.android.nfbookreader.epub.EpubPages
import com.talbeza.android.sh_jojo.R
import com.talbeza.android.sh_jojo.common.ChoiceDialogFragment
import com.talbeza.android.sh_jojo.common.ContentDownloadRegistry
import com.talbeza.android.sh_jojo.common.GenericPublusApplicationActivity
import com.talbeza.android.sh_jojo.common.RentalContentExpirationValidator
import com.talbeza.android.sh_jojo.common.delegate.ActivityDelegate
import com.talbeza.android.sh_jojo.common.fetchContent
import com.talbeza.android.sh_jojo.common.getAvailabilityMessageRes
import com.talbeza.android.sh_jojo.common.getErrorMessage
import com.talbeza.android.sh_jojo.common.isUnavailable
import com.talbeza.android.sh_jojo.common.networkTypeLabel
import com.talbeza.android.sh_jojo.common.screenOrientationLabel
import com.talbeza.android.sh_jojo.common.task.SyncService
import com.talbeza.android.sh_jojo.common.util.AppLogger.logDebug
import com.talbeza.android.sh_jojo.common.util.AppLogger.logError
import com.talbeza.android.sh_jojo.common.util.getSaveDirectory
import com.talbeza.android.sh_jojo.common.util.hasRentalExpiration
import com.talbeza.android.sh_jojo.common.util.openExternalLink
import com.talbeza.android.sh_jojo.common.util.showDialogSafely
import com.talbeza.android.sh_jojo.common.webview.WebViewUtils.destroyWebView
import com.talbeza.android.sh_jojo.epub.advertisement.AdMobAdvertisementProvider
import com.talbeza.android.sh_jojo.epub.ministore.MiniStoreWebViewFragment
import com.talbeza.android.sh_jojo.epub.preference.PreferenceViewerSettingRepository
import com.talbeza.android.sh_jojo.epub.preference.TutorialStatusStore
import com.talbeza.android.sh_jojo.epub.preference.TapPageMoveDirection
import com.talbeza.util.epub.Rendition
import com.github.amlcurran.showcaseview.ShowcaseView
import com.github.amlcurran.showcaseview.SimpleShowcaseEventListener
import com.github.amlcurran.showcaseview.targets.Target

import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean

import org.jdeferred.DonePipe
import org.jdeferred.Promise
import org.jdeferred.impl.DeferredObject

/**
 * Besides the activity lifecycle, the class receives four kinds of callbacks. The content storage
 * reports failures through onFailure, and the mini store web view calls onCancelled, onBackToStore
 * and onContentPurchased. The font settings call onFontFaceChanged and onFontSizeChanged, and the
 * base screen passes dialog outcomes to onDialogResult and onDialogClosed.
 */
class EpubViewerActivity : GenericPublusApplicationActivity(), FailureCallback,
        MiniStoreWebViewFragment.MiniStoreWebViewListener,
        FontSettingsController.OnFontFaceChangedListener, FontSettingsController.OnFontSizeChangedListener {

    /**
     * Assigned in onCreate. Every listener, lifecycle method and helper below reads it without a
     * check, so none of them may run before onCreate.
     */
    internal lateinit var viewer: BookPageView
    /**
     * Set only through updateContentRecord. openBook, startPageAnalytics, showEndGuide and the
     * end-guide dialog result read it with !!, so a record must be in place before a book opens.
     */
    internal var contentRecord: Content? = null
    /**
     * When true, onResume ignores the local record, and fetchContentBodyWithRecord syncs the
     * bookshelf entry for contentId once before reading it. The flag is cleared as soon as that
     * sync starts.
     */
    private var isSyncContentDescriptionRequired: Boolean = false
    /**
     * Passed to the viewer in onCreate as its zoom limit.
     */
    private val maxClampedScale = 12.0f
    override fun getLabel(): String = readerAnalyticsScreenName
    private val readerAnalyticsScreenName: String by lazy {
        getString(R.string.screen_name_viewer)
    }
    private val progressBar by lazy { findViewById<View>(R.id.epub_viewer_progress) }
    /**
     * -1 means no id was given. onCreate shows the invalid-content error for any negative value.
     */
    private var contentId: Long = -1
    private val contentRepository by lazy { BookshelfRepository.createLocalStore(this) }
    /**
     * Its start() must complete before reflowable content is opened (see openContent). A failed
     * start shows the invalid-content error instead of the book.
     */
    private val fontRepository by lazy { ContentManager.createDownloadRepository(this) }
    /**
     * Both type and format are overwritten from the intent in onCreate. The type is the type the
     * screen was launched with; contentBody.contentType is the type actually fetched, and the two
     * can differ.
     */
    private var contentType: ContentType = ContentType.FULL
    private var contentFormat: ContentFormat = ContentFormat.defaultFormat
    private lateinit var contentTitle: String
    internal val pageIndexMenu by lazy { PageIndexComposableFactory(this).invoke() }
    private val tableOfContents by lazy { TableOfContentsController(this) }
    internal val settings by lazy { FontSettingsController(this, settingRepository) }
    private val settingRepository by lazy { PreferenceViewerSettingRepository(this) }
    /**
     * The three delegates that are forwarded state restore, state save and destroy.
     */
    private val components by lazy { listOf<ActivityDelegate>(pageIndexMenu, tableOfContents, settings) }
    /**
     * Null until a fetch succeeds. openContent uses null to choose between fetching and reusing a
     * body. finish, onFailure and the forced-logout path decide on this body's contentType, not on
     * the launch type.
     */
    private var contentBody: ContentBody? = null
    /**
     * Created in onCreate. It opens the EpubPages in openBook and persists its cache in onPause.
     */
    private lateinit var bookLoader: BookOpener
    /**
     * Set by openBook and closed in onDestroy. The font callbacks change its style and reopen it
     * in place.
     */
    private var epubContents: EpubPages? = null
    private lateinit var rentalContentExpirationValidator: RentalContentExpirationValidator
    /**
     * Keeps the rental check in onResume to at most one run per screen. The flag survives
     * recreation through the saved state.
     */
    private var isRentalContentExpirationChecked: Boolean = false
    /**
     * Once true, onResume opens nothing at all. The error dialog shown on expiry ends the screen.
     */
    private var isExpiredContent: Boolean = false
    /**
     * Read from the WAS_NEW_CONTENT_ADDED extra. It is reported in finish's result and handed on
     * by restartWithContent.
     */
    private var isNewContentAdded: Boolean = false
    // Guards against opening the book twice while the download is still reporting progress
    private val isBookOpened = AtomicBoolean(false)
    internal var showcaseView: EpubViewerShowcaseView? = null
    /**
     * The fetcher of the request in flight. It is cleared when that request settles, and finish
     * cancels it if it is still running.
     */
    private var fetcher: ContentFetcher? = null
    /**
     * Restored from saved state and used as the lastOpenedPosition of the record built for a
     * sample, so a recreated sample screen reopens at the same place.
     */
    private var openedPositionForSample: String? = null
    /**
     * Non-null only after openBook accepted an advertisement setting for pre-rendered content. Its
     * timers and ad views follow resume, pause and destroy.
     */
    private var advertisementManager: AdMobAdvertisementProvider? = null
    /**
     * Starts at First. Null means no tutorial is pending: openBook then skips the tutorial, and
     * showMiniStore is allowed to show the store. After recreation it is rebuilt from the saved
     * raw value.
     */
    internal var showcaseStep: EpubViewerShowcaseView.Step? = EpubViewerShowcaseView.Step.First
    /**
     * Filled by showTutorial and passed to each step's apply.
     */
    private var showcaseTargets: List<Target> = listOf()
    private val tutorialRepository: ReaderControl by lazy { TutorialStatusStore(this) }
    /**
     * Used by the GestureDetector built in onCreate, both as its gesture listener and as its
     * double-tap listener.
     */
    private val gestureListener = object : GestureDetector.SimpleOnGestureListener() {
        override fun onFling(e1: MotionEvent?, e2: MotionEvent?, velocityX: Float, velocityY: Float): Boolean {
            return super.onFling(e1, e2, velocityX, velocityY)
        }

        // A confirmed single tap first tries to follow a link under the finger. Only when no link
        // is there does its x position turn the page or toggle the toolbars.
        override fun onSingleTapConfirmed(event: MotionEvent?): Boolean {
            if (event != null && !openLinkAt(event)) {
                val view: View = viewer
                val x = event.x
                // A third of the width on each side turns the page, the middle toggles the menu
                val edgeWidth = (view.width * 0.33f).toInt()
                val width = view.width
                // With a 1080-pixel-wide viewer, edgeWidth is 356. A tap at x 300 moves LEFT, a
                // tap at x 800 (more than 724) moves RIGHT, and a tap at x 500 toggles the
                // toolbars.
                val direction = when {
                    x < edgeWidth -> TapPageMoveDirection.LEFT
                    x > width - edgeWidth -> TapPageMoveDirection.RIGHT
                    else -> TapPageMoveDirection.NONE
                }
                if (direction != TapPageMoveDirection.NONE) {
                    // The move is animated only when the viewer's animation type is CURL or SLIDE
                    // (see isAnimated).
                    viewer.movePage(direction.toPhysicalDirection()!!, isAnimated(viewer.animationType))
                } else {
                    pageIndexMenu.toggleToolBars()
                }
            }
            // The base result is returned whether or not the tap was handled here.
            return super.onSingleTapConfirmed(event)
        }

        // With a book loaded, a double tap toggles zoom. Any scale other than 1.0 returns to 1.0;
        // at 1.0 the viewer zooms around the tapped point, or around (0, 0) when there is no
        // event. The toolbars are hidden and the tap is consumed. Without a book the base result
        // is returned.
        override fun onDoubleTap(event: MotionEvent?): Boolean {
            if (viewer.book != null) {
                if (viewer.scale != 1.0f) {
                    viewer.scale = 1.0f
                } else {
                    viewer.setScale(PointF(event?.x ?: 0.0f, event?.y ?: 0.0f))
                }
                pageIndexMenu.setToolBarsHidden()
                return true
            }
            return super.onDoubleTap(event)
        }
    }
    /**
     * Created in startPageAnalytics and attached to the viewer there.
     */
    private var pageAnalyticsListener: PageView.PageAnalyticsListener? = null
    private var requestQueueItemUuid: String = UUID.randomUUID().toString()
    /**
     * position indexes the list returned by TocReader.getToc. With no open book, or with a
     * position outside that list, the click does nothing.
     */
    private val onTableOfContentsItemClickListener = object : TableOfContentsAdapter.OnRowClickListener {
        override fun onRowClick(position: Int) {
            val epubPackage = epubContents?.book ?: return
            val navigationItem = TocReader.getToc(epubPackage).getOrNull(position) ?: return
            contentRecord?.also { record ->
                logTableOfContentsSelected(navigationItem.title, record)
            }
            // The entry's href is relative, so openLink jumps inside the book rather than opening
            // a browser.
            openLink(navigationItem.hrefText)
            tableOfContents.hide()
            pageIndexMenu.setMode(PageIndexComposable.Companion.NavigationBarMode.Normal)
            pageIndexMenu.setToolBarsHidden()
            // showTableOfContents stopped the viewer's screen log, so it is restarted here once
            // the contents list is closed.
            startScreenLog()
        }
    }

    interface ReopenAction {
        fun reopenContent()
    }

    /**
     * Tags given to showDialogSafely. onDialogResult branches on the same names.
     */
    enum class FragmentTag {
        OPEN_BOOK_FAILED,
        END_GUIDE_OPERATIONS,
        OPEN_ANOTHER_BOOK_FAILED,
        SETTINGS,
        MINI_STORE_WEB_VIEW
    }

    /**
     * Keys of the result intent built by finish and by the forced-logout branch of onDialogResult.
     */
    enum class ResultBundleKey {
        CONTENT_ID,
        CONTENT_TYPE,
        IS_FORCED_LOGOUT,
        SAVE_LOCATION_FAILOVER,
        IS_NEW_CONTENT_ADDED,
        SAMPLE_CONTENT_ID
    }

    /**
     * Keys written by onSaveInstanceState and read back by onRestoreInstanceState.
     */
    enum class SavedInstanceStateKey {
        CONTENT_ID,
        SHOWCASE_STEP,
        OPENED_POSITION_FOR_SAMPLE,
        REQUEST_QUEUE_ITEM_UUID,
        IS_RENTAL_CONTENT_EXPIRATION_CHECKED,
        IS_EXPIRED_CONTENT,
        IS_NEW_CONTENT_ADDED,
        IS_SYNC_CONTENT_DESCRIPTION_REQUIRED
    }

    /**
     * Arguments of the end-guide dialog, read back in onDialogResult to map the chosen row to an
     * action.
     */
    enum class EndGuideDialogExtraKey {
        CONTENT_ID_TO_BUY,
        NEXT_CONTENT_ID,
        PREV_CONTENT_ID,
        OPERATIONS_SIZE
    }

    companion object {

        val TAG: String = EpubViewerActivity::class.java.name

        /**
         * Launch extras read in onCreate. WAS_NEW_CONTENT_ADDED is added only by
         * restartWithContent.
         */
        enum class ExtraKey {
            CONTENT_ID, CONTENT_TYPE, CONTENT_TITLE, CONTENT_FORMAT, WAS_NEW_CONTENT_ADDED, IS_SYNC_CONTENT_DESCRIPTION_REQUIRED
        }

        /**
         * A null format is sent as REFLOWABLE. The title extra is added only when a title is
         * given, so onCreate otherwise falls back to the default viewer title.
         */
        fun createIntent(context: Context, contentId: Long, contentType: ContentType, contentFormat: ContentFormat?, contentTitle: String? = null, isSyncContentDescriptionRequired: Boolean = false): Intent {
            return Intent(context, EpubViewerActivity::class.java).apply {
                putExtra(ExtraKey.CONTENT_ID.name, contentId)
                putExtra(ExtraKey.CONTENT_TYPE.name, contentType.rawValue)
                contentTitle?.also { title ->
                    putExtra(ExtraKey.CONTENT_TITLE.name, title)
                }

                putExtra(ExtraKey.CONTENT_FORMAT.name, (contentFormat
                        ?: ContentFormat.REFLOWABLE).rawValue)

                putExtra(ExtraKey.IS_SYNC_CONTENT_DESCRIPTION_REQUIRED.name, isSyncContentDescriptionRequired)
            }

        }

        /**
         * No sync flag is added, so onCreate reads IS_SYNC_CONTENT_DESCRIPTION_REQUIRED as false
         * for samples.
         */
        fun createSampleIntent(context: Context, contentId: Long, contentTitle: String?, contentFormat: ContentFormat): Intent {
            return Intent(context, EpubViewerActivity::class.java).apply {
                putExtra(ExtraKey.CONTENT_ID.name, contentId)
                putExtra(ExtraKey.CONTENT_TYPE.name, ContentType.SAMPLE.rawValue)
                if (contentTitle != null) {
                    putExtra(ExtraKey.CONTENT_TITLE.name, contentTitle)
                }
                putExtra(ExtraKey.CONTENT_FORMAT.name, contentFormat.rawValue)
            }
        }

        /**
         * An EbookException from the lookup is swallowed and returns null. Callers therefore treat
         * a failed lookup exactly like a missing record.
         */
        private fun findContentRecord(repository: BookshelfDao, contentId: Long): Content? {
            var record: Content? = null
            try {
                record = repository.findEntry(contentId)
            } catch (e: EbookException) {
            }
            return record
        }

        /**
         * SYSTEM_DEFAULT maps to the book's own font (AUTHOR); the other two faces map to the
         * matching generic family.
         */
        private fun toFontFamily(contentFont: EpubViewerSettingRepository.FontFace): EpubPages.FontType {
            return when (contentFont) {
                EpubViewerSettingRepository.FontFace.SYSTEM_DEFAULT -> EpubPages.FontType.AUTHOR
                EpubViewerSettingRepository.FontFace.SERIF -> EpubPages.FontType.SERIF
                EpubViewerSettingRepository.FontFace.SANS_SERIF -> EpubPages.FontType.SANS_SERIF
            }
        }

        /**
         * Only CURL and SLIDE count as animated; NONE and every other type do not.
         */
        private fun isAnimated(animationType: PageView.AnimationType): Boolean {
            return when (animationType) {
                PageView.AnimationType.CURL, PageView.AnimationType.SLIDE -> true
                PageView.AnimationType.NONE -> false
                else -> false
            }
        }

        /**
         * Shared by every analytics event. Screen name, category and action are fixed here;
         * callers add the label and dimensions.
         */
        private fun eventLogBuilder(name: String, category: String, action: String): EventLog.Builder = EventLog.Builder().setScreenName(name).setCategory(category).setAction(action)

    }

    fun onSessionChecked() {

    }

    /**
     * A null record clears contentRecord and leaves the shown title unchanged. A record without a
     * title shows an empty title.
     */
    private fun updateContentRecord(metadata: Content?) {
        contentRecord = metadata
        if (metadata != null) {
            val title = metadata.title ?: ""
            contentTitle = title
            pageIndexMenu.setTitle(title)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)

        // These flags let the content lay out under the status bar while keeping a stable layout.
        // onWindowFocusChanged later replaces them with the menu's own flags.
        val decorView = window.decorView
        val uiOptions = (
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                )
        decorView.systemUiVisibility = uiOptions

        // The status bar color can only be set from API 21.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.statusBarColor = resources.getColor(R.color.background_status_bar)
        }
        setContentView(R.layout.activity_epub_viewer)
        if (intent == null) {
            finish()
        }
        intent.apply {
            contentId = getLongExtra(ExtraKey.CONTENT_ID.name, -1)
            // Only the exact FULL value gives FULL. A missing extra or any other value gives
            // SAMPLE.
            this@EpubViewerActivity.contentType = when (getIntExtra(ExtraKey.CONTENT_TYPE.name, ContentType.SAMPLE.rawValue)) {
                ContentType.FULL.rawValue -> ContentType.FULL
                else -> ContentType.SAMPLE
            }
            // A missing extra gives the default format, and an unknown raw value throws an
            // AssertionError. Reflowable content waits for the fonts in openContent; fixed layout
            // and OMF set their layout mode in openBook.
            this@EpubViewerActivity.contentFormat = when (getIntExtra(ExtraKey.CONTENT_FORMAT.name, ContentFormat.defaultFormat.rawValue)) {
                ContentFormat.FIXED_LAYOUT.rawValue -> ContentFormat.FIXED_LAYOUT
                ContentFormat.REFLOWABLE.rawValue -> ContentFormat.REFLOWABLE
                ContentFormat.OMF.rawValue -> ContentFormat.OMF
                else -> throw AssertionError("unknown content format")
            }

            // The error dialog uses the OPEN_BOOK_FAILED tag, so dismissing it finishes the
            // screen. None of the menu buttons is wired on this path.
            if (contentId < 0) {
                contentTitle = getString(R.string.title_epub_viewer)
                showInvalidContentError()
            } else {

                val extraTitle = if (hasExtra(ExtraKey.CONTENT_TITLE.name)) {
                    getStringExtra(ExtraKey.CONTENT_TITLE.name)
                } else {
                    null
                }

                contentTitle = extraTitle ?: getString(R.string.title_epub_viewer)
                // Captured here so the close event still has a title when no record has been
                // loaded.
                val titleText = contentTitle

                pageIndexMenu.apply {
                    backButton.setOnClickListener {
                        logClose(contentRecord, titleText)
                        finish()
                    }

                    openTableOfContentsButton.setOnClickListener {
                        showTableOfContents()
                    }

                    openSettingsButton.setOnClickListener {
                        settings.show()
                    }
                }
                // updateContentRecord replaces this title once a record is loaded.
                pageIndexMenu.setTitle(contentRecord?.title ?: "")

                pageIndexMenu.contentType = this@EpubViewerActivity.contentType
                pageIndexMenu.updateContentFormat(this@EpubViewerActivity.contentFormat)
                // The extra is read only when present, so an absent extra keeps the field's
                // current value.
                if (hasExtra(ExtraKey.WAS_NEW_CONTENT_ADDED.name)) {
                    isNewContentAdded = getBooleanExtra(ExtraKey.WAS_NEW_CONTENT_ADDED.name, false)
                }
                isSyncContentDescriptionRequired = getBooleanExtra(ExtraKey.IS_SYNC_CONTENT_DESCRIPTION_REQUIRED.name, false)
            }
        }
        // Cleared here and set again by startPageAnalytics once a book is open.
        ReaderAnalytics.clearContentInfo()
        viewer = (findViewById<View>(R.id.epub_engine_viewer) as BookPageView).also { bpv ->
            ContextCompat.getColor(this, R.color.viewer_epub_omf_default_color).also {
                bpv.setDefaultColor(it)
                bpv.setBackgroundColor(it)
            }
            bpv.setLoadingImageBackgroundColor(ContextCompat.getColor(this, R.color.viewer_epub_loading_image_background))
            // Scroll animation and horizontal direction are the defaults. openBook switches a
            // comic page view to SLIDE.
            bpv.setAnimationType(PageView.AnimationType.SCROLL)
            bpv.setSlideAnimationDuration(resources.getInteger(R.integer.viewer_pageanim_speed_normal))
            bpv.setScrollDirection(PageView.ScrollDirection.HORIZONTAL)
            bpv.setAnalysisListener(object : PageView.AnalysisListener {
                override fun onAnalysisStateChanged(analyzing: Boolean) {
                }

                // When the viewer finishes analysing the book, the seek bar is refreshed with the
                // final page count. DeferredPageSetup is posted to the main thread, and any
                // progress dialog shown by an open settings dialog is dismissed.
                override fun onAnalysisCompleted(success: Boolean) {
                    updateSeekBar(viewer.pageNoManager.maxPageNo, viewer.currentPageNo)
                    Handler(Looper.getMainLooper()).post(DeferredPageSetup(this@EpubViewerActivity))
                    Handler(Looper.getMainLooper()).post {
                        (supportFragmentManager.findFragmentByTag(FragmentTag.SETTINGS.name) as? FontSettingsController.FontSettingsDialogFragment)?.dismissProgressDialog()
                    }
                }
            })
            // Keeps the seek bar in step with every page change.
            bpv.setOnPageChangedListener { _, _ ->
                updateSeekBar(bpv.pageNoManager.maxPageNo, bpv.currentPageNo)
            }

            // Runs when a page move cannot go further. A sample opens the mini store for this id
            // in either direction. Other content shows the end-of-book guide only when moving
            // forward; moving backward past the first page does nothing.
            bpv.setPageChangeFailureListener {
                if (contentBody?.contentType == ContentType.SAMPLE) {
                    showMiniStore(contentId)
                } else if (it == Step.FORWARD) {
                    showEndGuide()
                }
            }
            // The first draw marks the content as loaded and hides the spinner.
            bpv.setDrawListener {
                pageIndexMenu.isContentLoaded.set(true)
                showProgress(false)
            }

            val gd = GestureDetector(this, gestureListener)
            gd.setOnDoubleTapListener(gestureListener)
            bpv.setGestureDetector(gd)

            bpv.setMaxClampedScale(maxClampedScale)
            // Any zoom gesture hides the toolbars.
            bpv.setScaleListener {
                pageIndexMenu.setToolBarsHidden()
            }
            bpv.setGutterIsDrawn(false)
        }
        bookLoader = ContentManager.createContentStorage(this)
        rentalContentExpirationValidator = RentalContentExpirationValidator(this)
        tableOfContents.apply {
            closeListener = View.OnClickListener {
                pageIndexMenu.restoreOrSetMode(PageIndexComposable.Companion.NavigationBarMode.Normal)
            }
        }
        // An available record is marked as being read and queued for upload as soon as the screen
        // is created. saveReadingState ignores samples, and an expired rental is not touched here.
        val record = findContentRecord(contentRepository, contentId)
        if (record != null && checkAvailability(record) == ContentAvailabilityResult.AVAILABLE) {
            saveReadingState(record)
        }
    }

    /**
     * Each time the window regains focus, the system UI flags are set again to match whether the
     * page-index menu is visible.
     */
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) {
            val decor = window.decorView
            val flag = if (!pageIndexMenu.state.isVisible) {
                PageIndexComposable.hiddenUiFlags
            } else {
                PageIndexComposable.shownUiFlags
            }

            decor.systemUiVisibility = flag
        }
    }

    /**
     * Applies only when the screen was launched as FULL or the fetched body is FULL. UNREAD moves
     * to READING, any other status is kept, and lastReadAt is set to now before the record is
     * saved and queued.
     */
    private fun saveReadingState(metadata: Content) {
        val model = metadata
        if (contentType == ContentType.FULL || contentBody?.contentType == ContentType.FULL) {
            if (model.readingProgressStatus == ReadingProgressStatus.UNREAD) {
                model.readingProgressStatus = ReadingProgressStatus.READING
            }
            model.lastReadAt = CommonConfig.dateProvider.now()
            contentRepository.save(listOf(model))

            enqueueReadingState(model)
        }
    }

    /**
     * This runs after onCreate and before onResume, so the restored flags govern what onResume
     * opens.
     */
    override fun onRestoreInstanceState(savedInstanceState: Bundle?) {
        super.onRestoreInstanceState(savedInstanceState)
        contentId = savedInstanceState?.getLong(SavedInstanceStateKey.CONTENT_ID.name, -1) ?: -1
        // Raw values 1, 2 and 3 map to the three steps. The -1 saved for a null step, or any other
        // value, gives null, meaning no tutorial.
        showcaseStep = when (savedInstanceState?.getInt(SavedInstanceStateKey.SHOWCASE_STEP.name, -1) ?: -1) {
            1 -> EpubViewerShowcaseView.Step.First
            2 -> EpubViewerShowcaseView.Step.Second
            3 -> EpubViewerShowcaseView.Step.Third
            else -> null
        }
        openedPositionForSample = savedInstanceState?.getString(SavedInstanceStateKey.OPENED_POSITION_FOR_SAMPLE.name, null)
        requestQueueItemUuid = savedInstanceState?.getString(SavedInstanceStateKey.REQUEST_QUEUE_ITEM_UUID.name, null)
                ?: requestQueueItemUuid
        // Each delegate restores its own part of the state from the same bundle.
        for (subscriber in components) {
            subscriber.onRestoreState(savedInstanceState)
        }
        // With a null bundle these fields keep their current values. With a bundle, a missing key
        // reads as false.
        isRentalContentExpirationChecked = savedInstanceState?.getBoolean(SavedInstanceStateKey.IS_RENTAL_CONTENT_EXPIRATION_CHECKED.name)
                ?: isRentalContentExpirationChecked
        isExpiredContent = savedInstanceState?.getBoolean(SavedInstanceStateKey.IS_EXPIRED_CONTENT.name) ?: isExpiredContent
        isNewContentAdded = savedInstanceState?.getBoolean(SavedInstanceStateKey.IS_NEW_CONTENT_ADDED.name) ?: isNewContentAdded
        // Unlike the flags above, a null bundle resets this one to false.
        isSyncContentDescriptionRequired = (savedInstanceState?.getBoolean(SavedInstanceStateKey.IS_SYNC_CONTENT_DESCRIPTION_REQUIRED.name)
                ?: false)
    }

    /**
     * Decides what to open each time the screen comes forward. Example: a screen launched as a
     * sample whose record is in the bookshelf and is not expired opens the full book. The same
     * launch with an expired rental first removes a stored full copy and then opens the sample.
     */
    override fun onResume() {
        var availabilityResult: ContentAvailabilityResult? = null
        super.onResume()

        startScreenLog()
        if (!isExpiredContent) {
            // While a sync is pending the local record is ignored. For a full launch this leads to
            // the branch that fetches the body and syncs the record.
            val contentRecord: Content? = when (isSyncContentDescriptionRequired) {
                false -> findContentRecord(contentRepository, contentId)
                true -> null
            }

            // Only a rental record is checked, and only once. An unavailable result marks the
            // content as expired for the rest of the screen's life, across recreation.
            if (contentRecord != null && contentRecord.hasRentalExpiration() && !isRentalContentExpirationChecked) {
                isRentalContentExpirationChecked = true
                val result = checkAvailability(contentRecord)
                availabilityResult = result
                isExpiredContent = result.isUnavailable()
            }
            val result = availabilityResult

            if (contentType == ContentType.FULL) {
                if (contentRecord != null) {
                    // The error dialog ends the screen when it is dismissed.
                    if (result != null && result.isUnavailable()) {
                        showUnavailableError(result)
                    } else {
                        updateContentRecord(contentRecord)
                        pageIndexMenu.contentType = ContentType.FULL
                        updateVolumeButtons(contentRecord)
                        openContent(contentRecord, ContentType.FULL)
                    }
                } else {
                    val id = contentId
                    val type = ContentType.FULL
                    showProgress(true)
                    // The body is stored before the record is checked. checkRentalExpiration shows
                    // the error itself and returns true when the rental can no longer be read.
                    fetchContentBodyWithRecord(id, type).done { data ->
                        contentBody = data.first
                        val record = data.second
                        if (record == null) {
                            showInvalidContentError()
                        } else if (!checkRentalExpiration(record)) {
                            updateContentRecord(record)
                            pageIndexMenu.contentType = type
                            updateVolumeButtons(record)
                            saveReadingState(record)
                            openContent(record, type)
                        }
                    }.fail { error ->
                        showProgress(false)
                        handleOpenError(error)
                    }
                }
            } else if (contentRecord != null) {
                if (!isExpiredContent && (result == null || !result.isUnavailable())) {
                    updateContentRecord(contentRecord)
                    pageIndexMenu.contentType = ContentType.FULL
                    updateVolumeButtons(contentRecord)
                    openContent(contentRecord, ContentType.FULL)
                } else {
                    // When the full edition of this id is stored locally, its download is
                    // cancelled and its files deleted before the sample opens. A failed deletion
                    // shows the invalid-content error instead.
                    val sampleContent = ContentManager.getContent(this, contentId)
                    if (sampleContent != null && sampleContent.contentType == ContentType.FULL) {
                        val id = contentId
                        val title = contentTitle
                        val format = contentFormat
                        ContentDownloadRegistry.cancel(id)
                        ContentManager.deleteContents(this, getSaveDirectory(), listOf(id))
                                .done {
                                    openSampleContent(id, title, format)
                                }.fail {
                                    showInvalidContentError()
                                }
                    } else {
                        openSampleContent(contentId, contentTitle, contentFormat)
                    }
                }
            } else {
                openSampleContent(contentId, contentTitle, contentFormat)
            }
        }

        // Ad timers and views paused in onPause are resumed.
        advertisementManager?.apply {
            dummyWebViewToControlTimer.resumeTimers()
            adViewCache.values.forEach { adView ->
                adView.adView.resume()
            }
        }
    }

    /**
     * Builds an in-memory record carrying only the id, title, format and openedPositionForSample
     * as its last position. It is shown and opened as a sample but never saved.
     */
    private fun openSampleContent(contentId: Long, title: String, format: ContentFormat) {
        val metadata = Content(contentId, null, title, "", null, 1, null, null, null, 1, null, null,
                format, null, openedPositionForSample, null, null, null, false, null)
        updateContentRecord(metadata)
        pageIndexMenu.contentType = ContentType.SAMPLE
        updateVolumeButtons(metadata)
        openContent(metadata, ContentType.SAMPLE)
    }

    /**
     * The path taken depends on what is already known. Without a body, the body is fetched and its
     * download started. With a body and no download running, an unfinished body is downloaded, a
     * finished body with no open book is opened, and an already open book only restarts page
     * analytics. A running download is observed instead.
     */
    private fun openContent(content: ContentSummary, contentType: ContentType) {

        val measureLogic = {
            val body = contentBody
            if (body == null) {
                showProgress(true)
                fetchAndOpenContent(content.id, contentType)
            } else {
                val download = ContentDownloadRegistry.getPromise(content.id)
                if (download == null) {
                    when {
                        body.contentDownloadStatus != ContentDownloadStatus.FINISHED -> startDownload(body)
                        viewer.book == null -> openBook(body)
                        else -> startPageAnalytics()
                    }
                } else {
                    observeDownload(body, download)
                }
            }
        }

        // Reflowable content needs the fonts before it can be laid out
        when (!fontRepository.isCancelled() && contentFormat == ContentFormat.REFLOWABLE) {
            true -> {
                showProgress(true)
                fontRepository.start()
                        .done {
                            measureLogic.invoke()
                        }.fail {
                            showInvalidContentError()
                        }
            }
            false -> {
                measureLogic.invoke()
            }
        }
    }

    /**
     * Resolves to the body paired with its record. The record comes from a one-time bookshelf sync
     * while isSyncContentDescriptionRequired is set, and from the local store otherwise. The flag
     * is cleared before the sync starts, so a later call reads locally. A failed sync rejects the
     * whole promise, and the record can still be null.
     */
    private fun fetchContentBodyWithRecord(contentId: Long, contentType: ContentType): Promise<Pair<ContentBody, Content?>, EbookException, Unit> {
        return requestContentBody(contentId, contentType)
                .then(DonePipe<ContentBody, Pair<ContentBody, Content?>, EbookException, Unit> { body ->
                    val deferred = DeferredObject<Pair<ContentBody, Content?>, EbookException, Unit>()
                    if (isSyncContentDescriptionRequired) {
                        isSyncContentDescriptionRequired = false
                        syncContentDescription(contentId)
                                .done { record -> deferred.resolve(Pair(body, record)) }
                                .fail { error -> deferred.reject(error) }
                    } else {
                        deferred.resolve(Pair(body, findContentRecord(contentRepository, contentId)))
                    }
                    deferred.promise()
                })
    }

    /**
     * Syncs the bookshelf entry for this one id, then reads it locally. The result can be null
     * when the entry is still not stored.
     */
    private fun syncContentDescription(contentId: Long): Promise<Content?, EbookException, Unit> {
        val deferred = DeferredObject<Content?, EbookException, Unit>()
        BookshelfRepository.syncBooks(listOf(contentId), 1, this)
                .done { deferred.resolve(findContentRecord(contentRepository, contentId)) }
                .fail { error -> deferred.reject(error) }
        return deferred.promise()
    }

    /**
     * A fetch failure hides the spinner and goes to handleOpenError.
     */
    private fun fetchAndOpenContent(contentId: Long, contentType: ContentType) {
        requestContentBody(contentId, contentType)
                .done { body ->
                    contentBody = body
                    startDownload(body)
                }
                .fail { error ->
                    showProgress(false)
                    handleOpenError(error)
                }
    }

    /**
     * The download is not cancelled, so onResume can attach to the same download again. The
     * rental's closing time is recorded only after a book has actually been opened.
     */
    override fun onPause() {
        // The end-of-viewing event carries content dimensions only when a record is loaded.
        val record = contentRecord
        val builder = viewerEventLog("終了")
        if (record != null) {
            builder.setCustomDimensions(mapOf(
                    Pair(GAConstants.CustomDimension.ContentId, record.id.toString()),
                    Pair(GAConstants.CustomDimension.ContentVersion, record.version.toString()),
                    Pair(GAConstants.CustomDimension.ContentTitle, record.title)))
        }
        builder.setOtherAttributes(mapOf(Pair(GAConstants.OtherAttribute.UrlDomain,
                getString(R.string.reader_analytics_fqdn))))
        ReaderAnalytics.send(builder.build())

                contentRecord?.also {
            // The viewer's place becomes the record's last position: stored and uploaded for full
            // content, and saved with the screen's state for a sample.
            viewer.bookmarkURI?.also { position -> it.lastOpenedPosition = position }
            enqueueReadingState(it)
            if (isBookOpened.get() && it.hasRentalExpiration()) {
                CommonConfig.getPurchaseRepository(this).updateLastClosedDeviceTime()
            }
        }
        // Saves the open book's state while the screen is in the background.
        bookLoader.persistCache()
        super.onPause()
        stopScreenLog()
        ReaderAnalytics.clearContentInfo()
        advertisementManager?.apply {
            dummyWebViewToControlTimer.pauseTimers()
            adViewCache.values.forEach {
                it.adView.pause()
            }
        }
    }

    /**
     * The sample position saved is the record's lastOpenedPosition, which onPause copies from the
     * viewer.
     */
    override fun onSaveInstanceState(outState: Bundle?) {
        super.onSaveInstanceState(outState)
        outState?.putLong(SavedInstanceStateKey.CONTENT_ID.name, contentId)
        // A null step is saved as -1, which onRestoreInstanceState turns back into null.
        outState?.putInt(SavedInstanceStateKey.SHOWCASE_STEP.name, showcaseStep?.rawValue ?: -1)
        outState?.putString(SavedInstanceStateKey.OPENED_POSITION_FOR_SAMPLE.name, contentRecord?.lastOpenedPosition)
        outState?.putString(SavedInstanceStateKey.REQUEST_QUEUE_ITEM_UUID.name, requestQueueItemUuid)
        outState?.putBoolean(SavedInstanceStateKey.IS_RENTAL_CONTENT_EXPIRATION_CHECKED.name, isRentalContentExpirationChecked)
        outState?.putBoolean(SavedInstanceStateKey.IS_EXPIRED_CONTENT.name, isExpiredContent)
        outState?.putBoolean(SavedInstanceStateKey.IS_NEW_CONTENT_ADDED.name, isNewContentAdded)
        outState?.putBoolean(SavedInstanceStateKey.IS_SYNC_CONTENT_DESCRIPTION_REQUIRED.name, isSyncContentDescriptionRequired)
        for (subscriber in components) {
            subscriber.onCreate(outState)
        }
    }

    /**
     * An open contents list is closed first and the viewer's screen log restarted. Only otherwise
     * does back leave the screen.
     */
    override fun onBackPressed() {
        if (tableOfContents.tableOfContentsContainer.visibility == View.VISIBLE) {
            tableOfContents.hide()
            pageIndexMenu.restoreOrSetMode(PageIndexComposable.Companion.NavigationBarMode.Normal)

            startScreenLog()
        } else {
            super.onBackPressed()
        }
    }

    /**
     * A rotation is logged only when the screen stops because of a configuration change that
     * includes orientation. For example, changingConfigurations holding CONFIG_ORIENTATION
     * together with CONFIG_SCREEN_SIZE gives a non-zero mask.
     */
    override fun onStop() {
        fun logRotation() {
            val orientation = screenOrientationLabel(this)
            val record = contentRecord
            if (orientation != null && record != null) {
                logScreenRotation(orientation, record)
            }
        }

        fun isOrientationChanged(changingConfigurations: Int): Boolean {
            return (changingConfigurations and ActivityInfo.CONFIG_ORIENTATION) != 0
        }

        super.onStop()
        if (isChangingConfigurations && isOrientationChanged(changingConfigurations)) {
            logRotation()
        }
    }

    /**
     * The viewer is released and detached from the contents before the contents are closed. Ad
     * views and the timer web view are destroyed, and the delegates are told last, before the base
     * class.
     */
    override fun onDestroy() {
        viewer.release()
        viewer.setContents(null)
        viewer.setAdvertisementSetting(null)
        epubContents?.close()
        advertisementManager?.let { manager ->
            manager.adViewCache.values.forEach {
                it.adView.destroy()
            }
            destroyWebView(manager.activity, manager.dummyWebViewToControlTimer)
        }
        for (subscriber in components) {
            subscriber.onDestroy()
        }
        super.onDestroy()
    }

    /**
     * Does nothing while no book is open. The viewer's screen log is swapped for the contents
     * screen's log, and a new adapter with stable ids is built from the book's table of contents
     * each time the list opens.
     */
    private fun showTableOfContents() {
        val epubPackage = epubContents?.book ?: return
        val tocData = TocReader.getToc(epubPackage)
        stopScreenLog()
        val view = tableOfContents
        val listener = onTableOfContentsItemClickListener
        ReaderAnalytics.send(ScreenLog.start(view.screenName))
        view.tableOfContentsShown = false
        val tocList = view.tableOfContentsRecyclerView
        val adapter = TableOfContentsAdapter(view.activity, tocData, listener)
        adapter.setHasStableIds(true)
        tocList.adapter = adapter
        view.tableOfContentsContainer.visibility = View.VISIBLE
        pageIndexMenu.switchMode(PageIndexComposable.Companion.NavigationBarMode.TableOfContent)
        updateSeekBar(viewer.pageNoManager.maxPageNo, viewer.currentPageNo)
        pageIndexMenu.postUpdateIfVisible()
    }

    /**
     * Decides on the launch type, not the type actually opened. A screen launched as a sample
     * hides both volume buttons even when onResume opened the full book.
     */
    private fun updateVolumeButtons(record: Content) {
        pageIndexMenu.apply {
            nextContentButton.visibility = when {
                contentType == ContentType.SAMPLE -> View.GONE
                record.nextContentId != null -> View.VISIBLE
                else -> View.GONE
            }
            prevContentButton.visibility = when {
                contentType == ContentType.SAMPLE -> View.GONE
                record.prevContentId != null -> View.VISIBLE
                else -> View.GONE
            }
        }
    }

    /**
     * The seek bar works in page indices. With a pageNoOffset of 1 and 200 pages, max is 199 and
     * page 10 sits at 9.
     */
    internal fun updateSeekBar(maxPageNo: Int, currentPageNo: Int) {
        pageIndexMenu.apply {
            seekBar.max = toPageIndex(maxPageNo)
            seekBar.progress = toPageIndex(currentPageNo)
        }
    }

    /**
     * Any fetch still running is cancelled before the result is built.
     */
    override fun finish() {
        fetcher?.cancel()
        val requestResult: Int
        val intent: Intent
        // For a fetched full body, the result is RESULT_OK only when its download finished;
        // otherwise it is 0, the value of RESULT_CANCELED. Without a full body the result is
        // RESULT_OK with an empty intent plus the flags below.
        if (contentBody?.contentType == ContentType.FULL) {
            requestResult = if (contentBody?.contentDownloadStatus == ContentDownloadStatus.FINISHED) {
                AppCompatActivity.RESULT_OK
            } else {
                0
            }
            intent = Intent().putExtras(Bundle().apply {
                putLong(ResultBundleKey.CONTENT_ID.name, contentId)
                putInt(ResultBundleKey.CONTENT_TYPE.name, (contentBody?.contentType ?: contentType).rawValue)
            })
        } else {
            requestResult = AppCompatActivity.RESULT_OK
            intent = Intent()
        }

        if (contentBody?.contentType == ContentType.SAMPLE) {
            intent.putExtra(ResultBundleKey.SAMPLE_CONTENT_ID.name, contentId)
        }

        if (failoverDone) {
            intent.putExtra(ResultBundleKey.SAVE_LOCATION_FAILOVER.name, true)
        }

        if (isNewContentAdded) {
            intent.putExtra(ResultBundleKey.IS_NEW_CONTENT_ADDED.name, true)
        }

        setResult(requestResult, intent)
        super.finish()
    }

    /**
     * Blocked while a tutorial step is pending (showcaseStep is non-null).
     */
    private fun showMiniStore(contentId: Long) {
        if (showcaseStep == null) {
            pageIndexMenu.switchMode(PageIndexComposable.Companion.NavigationBarMode.MiniStoreWebView)
            showDialogSafely(
                    MiniStoreWebViewFragment.newInstance(contentId.toString()), FragmentTag.MINI_STORE_WEB_VIEW.name
            )
        }
    }

    /**
     * The end-of-book guide, with the rows onDialogResult reads: buy (a rental) or close, then the
     * next and the previous volume where the record has them.
     */
    private fun showEndGuide() {
        val record = contentRecord!!
        val args = Bundle()
        // Example: a rental with both neighbours gives the rows buy, next, previous, with
        // OPERATIONS_SIZE 3. An owned book with only a previous volume gives close, previous, with
        // size 2.
        val rows = arrayListOf(getString(if (record.hasRentalExpiration()) R.string.bookshelves_dialog_buy_this_content else R.string.epub_viewer_back))
        if (record.hasRentalExpiration()) args.putLong(EndGuideDialogExtraKey.CONTENT_ID_TO_BUY.name, record.id)
        record.nextContentId?.also {
            args.putLong(EndGuideDialogExtraKey.NEXT_CONTENT_ID.name, it)
            rows.add(getString(R.string.epub_viewer_next_content))
        }
        record.prevContentId?.also {
            args.putLong(EndGuideDialogExtraKey.PREV_CONTENT_ID.name, it)
            rows.add(getString(R.string.epub_viewer_prev_content))
        }
        args.putInt(EndGuideDialogExtraKey.OPERATIONS_SIZE.name, rows.size)
        args.putStringArrayList(ChoiceDialogFragment.Args.CHOICES.name, rows)
        showDialogSafely(ChoiceDialogFragment().apply { arguments = args }, FragmentTag.END_GUIDE_OPERATIONS.name)
    }

    /**
     * Needs both contentRecord and contentBody. It runs from openBook and again whenever
     * openContent finds the book already open.
     */
    private fun startPageAnalytics() {
        val metadata = contentRecord!!
        ReaderAnalytics.setContentInfo(metadata.id, metadata.version, getString(R.string.reader_analytics_fqdn))
        val isFullContent = contentBody!!.contentType != ContentType.SAMPLE
        // A record without a format is reported with the default format.
        val format = metadata.format ?: ContentFormat.defaultFormat
        pageAnalyticsListener = ReaderAnalytics.getPageAnalyticsListener(viewer, metadata.title, isFullContent, format.rawValue)
        viewer.setPageAnalyticsListener(pageAnalyticsListener)
        val builder = viewerEventLog("開始")
        val dimensions = HashMap<GAConstants.CustomDimension, String?>()
        dimensions[GAConstants.CustomDimension.ContentId] = metadata.id.toString()
        dimensions[GAConstants.CustomDimension.NetworkType] = networkTypeLabel(this)
        screenOrientationLabel(this)?.also {
            dimensions[GAConstants.CustomDimension.ScreenOrientation] = it
        }
        dimensions[GAConstants.CustomDimension.ContentVersion] = metadata.version.toString()
        dimensions[GAConstants.CustomDimension.ContentTitle] = metadata.title
        val attributes = HashMap<GAConstants.OtherAttribute, String>()
        attributes[GAConstants.OtherAttribute.UrlDomain] = getString(R.string.reader_analytics_fqdn)
        ReaderAnalytics.send(builder.setCustomDimensions(dimensions).setOtherAttributes(attributes).build())
    }

    /**
     * When the exception maps to no message, the generic invalid-content error is shown. Both
     * dialogs use OPEN_BOOK_FAILED, so either one finishes the screen when dismissed.
     */
    private fun showOpenBookError(error: EbookException) {
        error.cause
        val errorMessage = error.getErrorMessage(resources)
        if (errorMessage != null) {
            showDialogSafely(GenericPublusApplicationActivity.createErrorDialog(this, errorMessage), FragmentTag.OPEN_BOOK_FAILED.name)
        } else {
            showInvalidContentError()
        }
    }

    /**
     * Every failure is logged. Server errors are always shown; other errors are shown unless their
     * cause is a CancellationException, so a cancelled request stays silent.
     */
    private fun handleOpenError(error: EbookException) {
        val cause = error.cause
        logError("エラー " + (cause ?: error))
        if (error is ServerErrorException) {
            showOpenBookError(error)
        } else if (error.cause !is CancellationException) {
            showOpenBookError(error)
        }
    }

    private fun showInvalidContentError() {
        val errorMessage = getString(R.string.error_invalid_viewer_content)
        showDialogSafely(GenericPublusApplicationActivity.createErrorDialog(this, errorMessage), FragmentTag.OPEN_BOOK_FAILED.name)
    }

    /**
     * This dialog's tag is ignored in onDialogResult, so the current book stays open after it is
     * dismissed.
     */
    private fun showOpenAnotherBookError() {
        val errorMessage = getString(R.string.error_store_server_connection_failure_message)
        showDialogSafely(GenericPublusApplicationActivity.createErrorDialog(this, errorMessage), FragmentTag.OPEN_ANOTHER_BOOK_FAILED.name)
    }

    /**
     * which is the index of the chosen row. Example with three rows (buy or close, next,
     * previous): 0 buys or closes, 1 reads the next volume, 2 reads the previous one. With two
     * rows the second row is previous when no next id was stored, and next otherwise.
     */
    override fun onDialogResult(dialogTag: String?, args: Bundle?, which: Int) {
        val tag = dialogTag
        val result = args ?: Bundle()
        val resultCode = which
        when (tag) {
            FragmentTag.OPEN_BOOK_FAILED.name -> finish()
            FragmentTag.END_GUIDE_OPERATIONS.name -> {
                // Absent keys read as -1, which fails every > 0 check below.
                val operationsSize = result.getInt(EndGuideDialogExtraKey.OPERATIONS_SIZE.name, -1)
                val contentIdToBuy = result.getLong(EndGuideDialogExtraKey.CONTENT_ID_TO_BUY.name, -1)
                val nextContentId = result.getLong(EndGuideDialogExtraKey.NEXT_CONTENT_ID.name, -1)
                val previousContentId = result.getLong(EndGuideDialogExtraKey.PREV_CONTENT_ID.name, -1)
                val record = contentRecord!!
                when (resultCode) {
                    0 -> {
                        // CONTENT_ID_TO_BUY is stored only for rentals, so an owned book's first
                        // row closes the screen.
                        if (contentIdToBuy > 0) {
                            ReaderAnalytics.send(viewerEventLog("この本を購入する").setLabel(record.id.toString())
                                    .setCustomDimensions(mapOf(Pair(GAConstants.CustomDimension.ContentTitle, record.title))).build())
                            showMiniStore(contentIdToBuy)
                        } else {
                            ReaderAnalytics.send(viewerEventLog("本を閉じる").setLabel(record.id.toString())
                                    .setCustomDimensions(mapOf(Pair(GAConstants.CustomDimension.ContentTitle, record.title))).build())
                            finish()
                        }
                    }

                    1 -> if (operationsSize < 3 && nextContentId <= 0) {
                        if (previousContentId > 0) {
                            logReadPreviousVolume(record)
                            openPreviousContent(previousContentId)
                        }
                    } else {
                        logReadNextVolume(record)
                        openNextContent(nextContentId)
                    }

                    2 -> if (operationsSize >= 3 && previousContentId > 0) {
                        logReadPreviousVolume(record)
                        openPreviousContent(previousContentId)
                    }
                }
            }

            FragmentTag.OPEN_ANOTHER_BOOK_FAILED.name -> {

            }
            FragmentTag.MINI_STORE_WEB_VIEW.name -> {
            }
            // Sets a cancelled result carrying the forced-logout flag. Content that is not a
            // fetched full body has its download cancelled and its files deleted. super.finish()
            // skips this class's finish, so the result set here is kept.
            GenericPublusApplicationActivity.FragmentTag.FORCE_LOGOUT.name -> {
                setResult(Activity.RESULT_CANCELED, Intent().apply {
                    putExtras(Bundle().apply {
                        putBoolean(EpubViewerActivity.ResultBundleKey.IS_FORCED_LOGOUT.name, true)
                    })
                })
                if (contentBody?.contentType != ContentType.FULL) {
                    ContentDownloadRegistry.cancel(contentId)
                    ContentManager.deleteContents(applicationContext, getSaveDirectory(), listOf(contentId))
                }

                super.finish()
            }

            else -> {
                super.onDialogResult(dialogTag, args, which)
            }
        }
    }

    /**
     * Any id of 0 or more is opened; the -1 default is ignored.
     */
    internal fun openNextContent(contentId: Long) {
        if (contentId >= 0) {
            openAnotherContent(contentId)
        }
    }

    internal fun openPreviousContent(contentId: Long) {
        if (contentId >= 0) {
            openAnotherContent(contentId)
        }
    }

    /**
     * Fetches the other volume's body and record. An expired rental goes to the mini store; any
     * other result restarts the screen with that volume. An unpurchased volume also goes to the
     * mini store, a server error is shown and ends the screen, and any other failure shows an
     * error that keeps the current book open.
     */
    private fun openAnotherContent(contentId: Long) {
        // Unlike showProgress, this does not switch the navigation bar mode.
        setProgressVisible(true, null)
        fetchContentBodyWithRecord(contentId, ContentType.FULL).done { data ->
            val body = data.first
            val model = data.second
            if (model != null) {
                when (checkAvailability(model)) {
                    ContentAvailabilityResult.CONTENT_IS_EXPIRED -> showMiniStore(contentId)
                    else -> restartWithContent(contentId, model.format, body.contentType)
                }
            } else {
                showInvalidContentError()
            }
        }
                .fail { error ->
                    when (error) {
                        is ContentNotPurchasedException -> showMiniStore(contentId)
                        is ServerErrorException -> handleOpenError(error)
                        else -> showOpenAnotherBookError()
                    }
                }
                .always { state, _, _ ->
                    when (state) {
                        // Once the promise settles, either way, the spinner is hidden.
                        Promise.State.PENDING -> {
                        }
                        else -> {
                            showProgress(false)
                        }
                    }
                }
    }

    /**
     * The settings dialog returns the chosen face and size, and both are stored in the setting
     * repository. If the pages are not fixed yet, the remembered mode is dropped and PageNotFixed
     * is shown; otherwise the previous mode is restored.
     */
    override fun onDialogClosed(dialogTag: String?, args: Bundle?) {
        if (dialogTag == FragmentTag.SETTINGS.name && args != null) {
            val result = args
            settings.apply {
                val fontFace = EpubViewerSettingRepository.FontFace.fromRawValue(result.getString(FontSettingsController.ExtraKey.FONT_FACE.name))
                val fontSize = result.getFloat(FontSettingsController.ExtraKey.FONT_SIZE.name)
                settingRepository.fontFace = fontFace
                settingRepository.fontSize = fontSize
            }
            ReaderAnalytics.send(ScreenLog.stop(settings.screenName))
            startScreenLog()
            when (viewer.pageNoManager.isFixed) {
                true -> pageIndexMenu.restorePreviousMode()
                false -> {
                    pageIndexMenu.state.previous = null
                    pageIndexMenu.setMode(PageIndexComposable.Companion.NavigationBarMode.PageNotFixed)
                }
            }
        } else {
            super.onDialogClosed(dialogTag, args)
        }
    }

    /**
     * The fetcher is kept so finish can cancel it, and it is cleared once its promise is resolved
     * or rejected.
     */
    private fun requestContentBody(contentId: Long, contentType: ContentType): Promise<ContentBody, EbookException, Unit> {
        val contentFetcher = ContentManager.createFetcher(this)
        fetcher = contentFetcher
        return contentFetcher.fetchContent(contentId, contentType)
                .always { state, _, _ ->
                    when (state) {
                        Promise.State.PENDING -> {

                        }
                        else -> {
                            fetcher = null
                        }
                    }
                }
    }

    /**
     * The registry returns the promise that observeDownload follows.
     */
    private fun startDownload(body: ContentBody) {
        observeDownload(body, ContentDownloadRegistry.request(this, body))
    }

    /**
     * The book opens at the first progress report for a file that is not a metafile, or at
     * completion, whichever comes first. compareAndSet makes only one of them open it, and nothing
     * opens while contentBody is null.
     */
    private fun observeDownload(fetchResult: ContentBody, fetchProgress: Promise<ContentBody, Throwable, Progress>) {
        fetchProgress.progress { progressToEmit ->
            if (contentBody != null) {
                if (!progressToEmit.isMetafile && isBookOpened.compareAndSet(false, true)) {
                    try {
                        openBook(fetchResult)
                    } catch (x: Exception) {
                        logError("エラー " + (x.cause ?: x))
                        showInvalidContentError()
                    }
                } else {
                    // Progress that does not open the book is only logged.
                    logDebug("Downloaded: " + progressToEmit.value + " * 100 % " + progressToEmit.file.path)
                }
            }
        }.done { contentBody ->
            if (this@EpubViewerActivity.contentBody != null && isBookOpened.compareAndSet(false, true)) {
                try {
                    openBook(contentBody)
                } catch (x: Exception) {
                    logError("エラー " + (x.cause ?: x))
                    showInvalidContentError()
                }
            }

        }.fail { error ->
            when (error) {
                is CancellationException -> {
                    // A cancelled download only hides the spinner.
                    showProgress(false)
                }
                else -> {
                    // Other failures are shown only when the book has not opened yet. A failure
                    // after opening leaves the opened book on screen.
                    if (!isBookOpened.get()) {
                        showProgress(false)
                        when (error) {
                            is EbookException -> showOpenBookError(error)
                            else -> showInvalidContentError()
                        }
                    }
                }
            }
        }
    }

    /**
     * Requires contentRecord. Font face and size come from the setting repository, and the book
     * opens at the record's lastOpenedPosition.
     */
    private fun openBook(body: ContentBody) {
        val record = contentRecord!!
        val fontFamily = toFontFamily(settingRepository.fontFace)
        val fontSize = settingRepository.fontSize
        val contents = bookLoader.open(body, getSaveDirectory(), this)
        contents.setPreloadEnabled(true)
        contents.resetStyle()
        contents.setFontFamily(fontFamily)
        contents.setFontSize(fontSize)
        // The default background is set for every format; OMF replaces it below.
        contents.setBackgroundColor(ContextCompat.getColor(this, R.color.viewer_epub_omf_default_color))
        when (contentFormat) {
            // Fixed layout and OMF are laid out as adjoined pre-paginated spreads, and OMF is also
            // centred. Reflowable content keeps the engine's defaults.
            ContentFormat.FIXED_LAYOUT -> contents.setLayoutMode(EpubPages.BookLayoutType.PREPAGINATED_ADJOINED)
            ContentFormat.OMF -> {
                contents.setLayoutMode(EpubPages.BookLayoutType.PREPAGINATED_ADJOINED)
                contents.setAlignment(Rendition.PageSide.CENTER)
                contents.setBackgroundColor(ContextCompat.getColor(this, R.color.viewer_epub_omf_background))
            }
            else -> {
            }
        }
        // Only pre-rendered content can show ads. A provider is created only when the viewer
        // accepts the record's advertisement setting; other content clears the setting.
        if (body.contentFileFormat.isPreRendered) {
            if (viewer.setAdvertisementSetting(record.advertisement)) {
                val manager = AdMobAdvertisementProvider(this, record)
                viewer.setAdvertisementViewProvider(manager)
                advertisementManager = manager
            }
        } else {
            viewer.setAdvertisementSetting(null)
        }
        epubContents = contents
        viewer.open(contents, record.lastOpenedPosition)
        if (viewer.childCount > 0) {
            val child = viewer.getChildAt(0)
            // Comic content always slides between pages, whatever animation the viewer was given.
            if (child is PageViewComic) {
                child.setAnimationType(PageView.AnimationType.SLIDE)
                child.animationType.name
            }
        }
        startPageAnalytics()
        // A pending tutorial is posted so that it runs after the open completes. Without one, the
        // menu shows PageNotFixed until the pages are fixed.
        if (showcaseStep != null) {
            Handler(Looper.getMainLooper()).post {
                showTutorial()
            }
        } else {
            pageIndexMenu.setMode(PageIndexComposable.Companion.NavigationBarMode.PageNotFixed)
        }
        // Reopens the contents list when its delegate reports it as shown.
        if (tableOfContents.tableOfContentsShown) {
            showTableOfContents()
        }
        val epubPackage = contents.book
        val hasTableOfContents = if (epubPackage != null) !TocReader.getToc(epubPackage).isEmpty() else false
        // For full content the contents button is enabled only when the book has a non-empty table
        // of contents. For samples it is left as it is.
        if (pageIndexMenu.contentType != ContentType.SAMPLE) {
            pageIndexMenu.openTableOfContentsButton.isEnabled = hasTableOfContents
        }
    }

    /**
     * Returns true when a link under the tap consumed it.
     */
    private fun openLinkAt(event: MotionEvent): Boolean {
        val link = viewer.findLinkAt(event.x, event.y)
        return if (link != null) openLink(link) else false
    }

    /**
     * A link with a scheme is logged and handed to an external app, while a relative href such as
     * chapter2.xhtml jumps inside the book. Any non-null link returns true, even when no app could
     * open it.
     */
    private fun openLink(link: String?): Boolean {
        return if (link != null) {
            when (Uri.parse(link).isAbsolute) {
                true -> try {
                    contentRecord?.also { record ->
                        ReaderAnalytics.send(viewerEventLog("ブラウザ起動")
                                .setLabel(link)
                                .setCustomDimensions(mapOf(
                                        Pair(GAConstants.CustomDimension.ContentId, record.id.toString()),
                                        Pair(GAConstants.CustomDimension.ContentTitle, record.title)))
                                .build())
                    }
                    openExternalLink(link)
                } catch (e: ActivityNotFoundException) {
                }
                false -> viewer.jumpTo(link)
            }
            true
        } else {
            false
        }
    }

    /**
     * Starts a new instance for the given id with no title and no sync flag, carrying
     * isNewContentAdded on, then finishes this one through the finish override. A null format is
     * sent as REFLOWABLE.
     */
    private fun restartWithContent(contentId: Long, format: ContentFormat?, contentType: ContentType) {

        val isNew = isNewContentAdded

        val intent = createIntent(this, contentId, contentType, format)
        intent.putExtra(EpubViewerActivity.Companion.ExtraKey.WAS_NEW_CONTENT_ADDED.name, isNew)
        startActivity(intent)
        finish()
    }

    /**
     * Showing the spinner also switches the menu to ContentNotShown; hiding it leaves the mode
     * unchanged.
     */
    private fun showProgress(isLoading: Boolean) {
        setProgressVisible(isLoading,
                onVisibilityChanged = { visibility ->
                    if (visibility) {
                        pageIndexMenu.setMode(PageIndexComposable.Companion.NavigationBarMode.ContentNotShown)
                    }
                })
    }

    private fun setProgressVisible(isLoading: Boolean, onVisibilityChanged: ((Boolean) -> Unit)?) {
        progressBar.visibility = when (isLoading) {
            true -> View.VISIBLE
            false -> View.GONE
        }
        onVisibilityChanged?.invoke(isLoading)
    }

    /**
     * Book page 10 with an offset of 0 stays index 10; with an offset of 1 it becomes 9.
     */
    private fun toPageIndex(bookPageNo: Int): Int {
        return bookPageNo - viewer.pageNoManager.pageNoOffset
    }

    /**
     * The inverse of toPageIndex: seek bar position 9 with pageNoOffset 1 is book page 10.
     */
    internal fun toPageNo(pageIndex: Int): Int {
        return pageIndex + viewer.pageNoManager.pageNoOffset
    }

    /**
     * Drops the navigation mode remembered for a later restore.
     */
    internal fun clearPendingNavigation() {
        pageIndexMenu.state.previous = null
    }

    /**
     * Every enqueue uses the same requestQueueItemUuid for the life of the screen, and that id is
     * kept across recreation. The record is stored first: the upload sends the stored record.
     */
    private fun enqueueReadingState(record: Content) {
        if (contentType == ContentType.FULL || contentBody?.contentType == ContentType.FULL) {
            contentRepository.save(listOf(record))
            CommonConfig.getStorageRepository(this).addResource(requestQueueItemUuid, record.id)
            SyncService.start(this)
        }
    }

    /**
     * Does nothing for an available result. Otherwise it shows the result's own message with the
     * OPEN_BOOK_FAILED tag, which ends the screen.
     */
    private fun showUnavailableError(result: ContentAvailabilityResult) {
        fun showError(messageId: Int) {
            val message = getString(messageId)
            showDialogSafely(GenericPublusApplicationActivity.createErrorDialog(this@EpubViewerActivity, message), FragmentTag.OPEN_BOOK_FAILED.name)
        }
        if (result.isUnavailable()) {
            showError(result.getAvailabilityMessageRes())
        }
    }

    /**
     * Returns true, after showing the error, when the content must not open.
     */
    private fun checkRentalExpiration(record: Content): Boolean {
        val result = checkAvailability(record)
        return if (result.isUnavailable()) {
            showUnavailableError(result)
            true
        } else {
            false
        }
    }

    /**
     * Only a Content with a rental expiration goes to the validator. Plain summaries and records
     * without a rental are always AVAILABLE.
     */
    private fun checkAvailability(metadata: ContentSummary): ContentAvailabilityResult = when {
        (metadata is Content && metadata.hasRentalExpiration()) -> rentalContentExpirationValidator.validate(metadata)
        else -> ContentAvailabilityResult.AVAILABLE
    }

    /**
     * Logs the change and resets the menu. The face is applied to the open contents, which are
     * reopened at the current bookmark so the text lays out again at the same place.
     */
    override fun onFontFaceChanged(contentFont: EpubViewerSettingRepository.FontFace) {
        val measure = when (contentFont) {
            EpubViewerSettingRepository.FontFace.SYSTEM_DEFAULT -> "デフォルト"
            EpubViewerSettingRepository.FontFace.SERIF -> "明朝体"
            EpubViewerSettingRepository.FontFace.SANS_SERIF -> "ゴシック"
        }
        logFontSettingChanged("文字フェイス", measure)
        pageIndexMenu.reset()

        epubContents?.setFontFamily(toFontFamily(contentFont))
        viewer.open(epubContents, viewer.bookmarkURI)
    }

    /**
     * Only the four named constants get their own label, and any other size is logged with the
     * smallest size's label. The new size is applied to the open contents, which reopen at the
     * current bookmark.
     */
    override fun onFontSizeChanged(contentFontSize: Float) {
        val displayName = when (contentFontSize) {
            FontSettingsController.FONT_SIZE_MIN -> "小"
            FontSettingsController.FONT_SIZE_MIDDLE -> "標準"
            FontSettingsController.FONT_SIZE_LARGE -> "大"
            FontSettingsController.FONT_SIZE_MAX -> "特大"
            else -> "小"
        }
        logFontSettingChanged("文字サイズ", displayName)
        pageIndexMenu.reset()

        epubContents?.setFontSize(contentFontSize)
        viewer.open(epubContents, viewer.bookmarkURI)
    }

    /**
     * Failures reported while a sample screen is finishing are ignored; every other failure shows
     * the invalid-content error.
     */
    override fun onFailure() {
        when (contentBody?.contentType == ContentType.SAMPLE && isFinishing) {
            true -> Unit
            false -> {
                showInvalidContentError()
            }
        }
    }

    /**
     * The base screen has no such hook: a forced logout ends this screen through the
     * FORCE_LOGOUT dialog's result, which keeps the forced-logout flag in the result.
     */
    private fun onForceLogout() {
        finish()
    }

    /**
     * Posted to the main thread, where the mini store fragment is removed if present and the
     * menu's previous mode is restored.
     */
    override fun onCancelled() {
        Handler(Looper.getMainLooper()).post(Runnable {
            (supportFragmentManager.findFragmentByTag(FragmentTag.MINI_STORE_WEB_VIEW.name))?.apply {
                supportFragmentManager.beginTransaction().remove(this).commit()
            }
            pageIndexMenu.restorePreviousMode()
        })

    }

    /**
     * The store pages asked to go back to the store top: the mini store is removed and the session
     * is logged out, as the store screen does.
     */
    override fun onBackToStore() {
        Handler(Looper.getMainLooper()).post {
            supportFragmentManager.findFragmentByTag(FragmentTag.MINI_STORE_WEB_VIEW.name)?.also {
                supportFragmentManager.beginTransaction().remove(it).commit()
            }
            triggerForceLogout()
        }
    }

    /**
     * Ids of 0 or below are ignored. A stored sample of the bought id is deleted before the full
     * book opens. The restart passes a null format, so the new screen opens it as REFLOWABLE.
     */
    override fun onContentPurchased(contentId: Long) {
        fun openFullContent() {
            restartWithContent(contentId, null, ContentType.FULL)
        }

        if (contentId > 0L) {
            val body = ContentManager.getContent(this, contentId)
            if (body != null && body.contentType == ContentType.SAMPLE) {
                ContentManager.deleteContents(this, getSaveDirectory(), listOf(contentId))
                        .done {
                            openFullContent()
                        }
                        .fail {
                            showInvalidContentError()
                        }
            } else {
                openFullContent()
            }
        }
    }

    /**
     * Any showcase already on screen is dismissed first. Returns false without showing the
     * tutorial if it was shown before or if any fragment is visible.
     */
    private fun showTutorial(): Boolean {
        showcaseView?.showcaseView?.hide()
        if (tutorialRepository.isOpen()) {
            return false
        }
        val fragments = supportFragmentManager.fragments
        if (fragments != null && fragments.any { it.isVisible }) {
            return false
        }
        // The targets handed to each step's apply, in the order given here.
        showcaseTargets = listOf(Target.NONE, pageIndexMenu.backButtonTargetForTutorial, pageIndexMenu.seekBarTargetForTutorial)
        val builder = EpubViewerShowcaseView.Builder(this)
        builder.clickListener = View.OnClickListener {
            logTutorialSkip()
            finishTutorial()
        }
        val view = (builder.withMaterialShowcase().blockAllTouches().setStyle(R.style.CustomShowcaseTheme)
                // the page index set-up waits while the tutorial shows: it runs once the tutorial is gone
                .setShowcaseEventListener(object : SimpleShowcaseEventListener() {
                    override fun onShowcaseViewDidHide(showcaseView: ShowcaseView?) {
                        Handler(Looper.getMainLooper()).post(DeferredPageSetup(this@EpubViewerActivity))
                    }
                })
                .setOnClickListener(View.OnClickListener {
                    // Clicks advance First to Second to Third. A click on Third, or with no step,
                    // ends the tutorial.
                    val nextStep = when (showcaseStep) {
                        EpubViewerShowcaseView.Step.First -> EpubViewerShowcaseView.Step.Second
                        EpubViewerShowcaseView.Step.Second -> EpubViewerShowcaseView.Step.Third
                        else -> null
                    }
                    showcaseStep = nextStep
                    val currentView = showcaseView
                    if (nextStep != null && currentView != null) {
                        nextStep.apply(currentView, showcaseTargets)
                    } else {
                        finishTutorial()
                    }
                }) as EpubViewerShowcaseView.Builder).buildWrappedView()
        showcaseView = view
        // Starts at whichever step was restored, so a recreated screen resumes the tutorial
        // mid-way.
        showcaseStep?.apply(view, showcaseTargets)
        pageIndexMenu.setMode(PageIndexComposable.Companion.NavigationBarMode.Tutorial)
        return true
    }

    /**
     * Clearing the step allows the mini store again and keeps openBook from showing the tutorial.
     * close() records in the tutorial store that the tutorial was seen, so the isOpen check in
     * showTutorial skips it next time.
     */
    private fun finishTutorial() {
        showcaseStep = null
        showcaseView?.showcaseView?.hide()
        tutorialRepository.close()
        pageIndexMenu.setMode(if (viewer.pageNoManager.isFixed) {
            PageIndexComposable.Companion.NavigationBarMode.Normal
        } else {
            PageIndexComposable.Companion.NavigationBarMode.PageNotFixed
        })
    }

    private fun logTutorialSkip() {
        ReaderAnalytics.send(viewerEventLog("チュートリアルスキップ").build())
    }

    /**
     * The label is the screen's contentId. The title comes from the record, or from the launch
     * title when no record was loaded.
     */
    private fun logClose(record: Content?, title: String) {
        val builder = viewerEventLog("閉じる").setLabel(contentId.toString())
        val contentTitle = record?.title ?: title
        ReaderAnalytics.send(builder.setCustomDimensions(mapOf(Pair(GAConstants.CustomDimension.ContentTitle, contentTitle))).build())
    }

    private fun logScreenRotation(orientation: String, record: Content) {
        val bookPageNo = viewer.toBookPageNo(viewer.currentPageNo)
        // Nothing is logged when the viewer cannot map the current page to a book page and returns
        // Int.MIN_VALUE.
        if (bookPageNo != Int.MIN_VALUE) {
            ReaderAnalytics.send(viewerEventLog("画面回転")
                    .setCustomDimensions(mapOf(Pair(GAConstants.CustomDimension.ScreenOrientation, orientation)))
                    .setOtherAttributes(mapOf(
                            Pair(GAConstants.OtherAttribute.ContentId, record.id.toString()),
                            Pair(GAConstants.OtherAttribute.Version, record.version.toString()),
                            Pair(GAConstants.OtherAttribute.ContentPageNo, bookPageNo.toString()),
                            Pair(GAConstants.OtherAttribute.ContentTitle, record.title)))
                    .build())
        }
    }

    /**
     * Logged under the contents screen's name, not the viewer's.
     */
    private fun logTableOfContentsSelected(caption: String, record: Content) {
        val screenName = getString(R.string.screen_name_table_of_contents)
        ReaderAnalytics.send(eventLogBuilder(screenName, "目次", "選択").setLabel(caption)
                .setCustomDimensions(mapOf(
                        Pair(GAConstants.CustomDimension.ContentId, record.id.toString()),
                        Pair(GAConstants.CustomDimension.ContentTitle, record.title)))
                .build())
    }

    /**
     * The start and stop calls bracket the viewer's own screen time. They are stopped while the
     * contents list or settings are shown and started again when these close.
     */
    private fun startScreenLog() {
        ReaderAnalytics.send(ScreenLog.start(readerAnalyticsScreenName))
    }

    private fun stopScreenLog() {
        ReaderAnalytics.send(ScreenLog.stop(readerAnalyticsScreenName))
    }

    private fun viewerEventLog(action: String): EventLog.Builder {
        return eventLogBuilder(readerAnalyticsScreenName, "ビューアー", action)
    }

    internal fun logReadPreviousVolume(metadata: Content) {
        ReaderAnalytics.send(viewerEventLog("前巻を読む").setLabel(metadata.id.toString()).setCustomDimensions(mapOf(Pair(GAConstants.CustomDimension.ContentTitle, metadata.title))).build())
    }

    internal fun logReadNextVolume(metadata: Content) {
        ReaderAnalytics.send(viewerEventLog("続きを読む").setLabel(metadata.id.toString())
                .setCustomDimensions(mapOf(Pair(GAConstants.CustomDimension.ContentTitle, metadata.title))).build())
    }

    /**
     * The label joins both parts with " - ", for example the size category and the chosen size's
     * name.
     */
    private fun logFontSettingChanged(category: String, dimension: String) {
        val screenTitle = getString(R.string.screen_name_font_setting)
        val categoryTitle = "$category - $dimension"
        ReaderAnalytics.send(eventLogBuilder(screenTitle, "フォント設定", "設定変更").setLabel(categoryTitle).build())
    }
}
