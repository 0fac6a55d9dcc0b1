/*
 * Drives the reader screen's tool bars, seek bar and page index labels through a small mode
 * machine. Each NavigationBarMode turns a NavigationBarState's reported visibility into view
 * changes. Assigning state, directly or through setMode, switchMode and the restore methods,
 * carries the old visibility and return mode forward and applies the new state at once. Shown bars
 * arm a main-thread task that hides them after five seconds unless the mode cancels it. The page
 * index panel appears only when both load flags are true, and the seek bar listener turns drags
 * into label updates and a page selection callback.
 */
package com.talbeza.android.sh_jojo.epub

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.animation.Animation
import android.widget.ImageButton
import android.widget.SeekBar
import android.widget.TextView
import android.widget.ViewAnimator
import com.talbeza.android.ebook.common.ContentFormat
import com.talbeza.android.ebook.common.ContentType
import com.talbeza.android.sh_jojo.R
import com.talbeza.android.sh_jojo.common.GenericPublusApplicationActivity
import com.talbeza.android.sh_jojo.common.delegate.ActivityDelegate
import com.talbeza.android.sh_jojo.common.delegate.findViewById
import com.talbeza.android.sh_jojo.epub.widget.ReversibleSeekBar
import com.github.amlcurran.showcaseview.targets.ViewTarget
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Views are found through the host activity on first access, so the layout must already be set
 * when any view property is first read.
 */
class PageIndexComposable(
    override val activity: GenericPublusApplicationActivity
) : ActivityDelegate {

    /**
     * Pairs a mode with the mode to return to. While previous is null, the mode's operability can
     * force the reported visibility; once previous is set, the stored flag is returned as is.
     * Example: ContentNotShown with no previous reports true even after isVisible = false.
     */
    class NavigationBarState(val mode: NavigationBarMode, var previous: NavigationBarMode? = null) {
        var isVisible: Boolean = false
            get() {
                return if (previous != null) {
                    field
                } else {
                    when (mode.operability) {
                        NavigationBarMode.Operability.USER_OPERABLE -> field
                        NavigationBarMode.Operability.ALWAYS_VISIBLE -> true
                        NavigationBarMode.Operability.ALWAYS_INVISIBLE -> false
                    }
                }
            }

        override fun toString(): String {
            return "${mode}${
            "{ isVisible = $isVisible , previous = ${previous?.name} }"
            }"
        }

        /**
         * Passes the reported visibility, not the raw stored flag, to the mode.
         */
        fun applyTo(composable: PageIndexComposable) {
            mode.apply(composable, isVisible)
        }
    }

    companion object {
        /**
         * Each constant supplies its own view updates in apply and an operability that
         * NavigationBarState uses to force visibility; rawValue is the number saved to and read
         * back from the Bundle.
         */
        enum class NavigationBarMode(
            val rawValue: Int
        ) {

            Tutorial(1) {
                override val operability: Operability = Operability.ALWAYS_VISIBLE

                // applyBarsVisibility posts the hide task when visible, so it is removed straight
                // after. The tutorial thus keeps the bars with no timer, the page index panel at
                // its first child and the seek bar shown but inert.
                override fun apply(composable: PageIndexComposable, isVisible: Boolean) {
                    composable.applyBarsVisibility(isVisible)
                    composable.handler.removeCallbacks(composable.hideTask)
                    composable.resetPageIndexContainer()
                    composable.showSeekBarWithoutListener()
                }
            },

            ContentNotShown(0) {
                override val operability: Operability = Operability.ALWAYS_VISIBLE

                // showToolBars arms the hide timer, so it is cancelled afterwards to keep the bars
                // up while no content is shown.
                override fun apply(composable: PageIndexComposable, isVisible: Boolean) {
                    if (isVisible) {
                        composable.showToolBars()
                    } else {
                        composable.hideToolBars()
                    }
                    composable.handler.removeCallbacks(composable.hideTask)
                }
            },

            PageNotFixed(2) {
                // Switches only the tool bar, seek bar and navigation containers, leaving the page
                // index panel as it is; the timer posted by showToolBars stays armed.
                override fun apply(composable: PageIndexComposable, isVisible: Boolean) {
                    if (isVisible) {
                        composable.showToolBars()
                    } else {
                        composable.hideToolBars()
                    }
                }
            },

            Normal(3),

            /**
             * Runs the default switching, then cancels any timer it armed, so the bars stay while
             * the table of contents is open.
             */
            TableOfContent(4) {
                override fun apply(composable: PageIndexComposable, isVisible: Boolean) {
                    super.apply(composable, isVisible)
                    composable.handler.removeCallbacks(composable.hideTask)
                }
            },

            /**
             * With no previous mode, reports hidden, so the default apply hides all bars.
             */
            Settings(5) {
                override val operability: Operability = Operability.ALWAYS_INVISIBLE
            },

            MiniStoreWebView(6);

            enum class Operability {
                ALWAYS_VISIBLE, ALWAYS_INVISIBLE, USER_OPERABLE
            }

            open val operability: Operability = Operability.USER_OPERABLE
            open fun apply(composable: PageIndexComposable, isVisible: Boolean) {
                composable.applyBarsVisibility(isVisible)
            }

            companion object
        }

        /**
         * Both sets keep SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN, so content stays laid out behind the
         * status bar whether the system bars are hidden in sticky immersive mode or shown.
         */
        internal val hiddenUiFlags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        internal val shownUiFlags = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        /**
         * Delay before auto-hide, and also the interval at which the tutorial re-posts the hide
         * task.
         */
        private val hideDelayMillis = 5000L

        /**
         * ViewAnimator replays its in-animation on the current child even when the index does not
         * change, so the animation is removed only for a same-index call; a real change still
         * animates.
         */
        private fun setDisplayedChildAnimated(container: ViewAnimator, newChild: Int) {
            val changeChild = (container.displayedChild != newChild)
            val inAnimation: Animation? = container.inAnimation
            if (!changeChild) {
                //コンテナの inAnimation を一時的に nullに設定
                container.inAnimation = null
            }
            container.displayedChild = newChild
            if (!changeChild) {
                container.inAnimation = inAnimation
            }
        }
    }

    /**
     * The setter copies the outgoing reported visibility into the new state and keeps a return
     * mode: the new previous wins, else the old one carries over, and it is dropped when it equals
     * the new mode. Example: from Normal, switchMode(TableOfContent) gives previous Normal;
     * setMode(Normal) then finds Normal equal to the mode and leaves previous null. Every
     * assignment is applied to the views.
     */
    internal var state: NavigationBarState = NavigationBarState(NavigationBarMode.ContentNotShown)
        set(value) {
            val isVisible: Boolean = field.isVisible
            val prevPrevious: NavigationBarMode? = value.previous ?: field.previous
            field = value
            field.isVisible = isVisible
            if (field.mode != prevPrevious)
                field.previous = prevPrevious
            assert(field.mode != field.previous)
            field.applyTo(this)
        }

    /**
     * Starts with no previous mode; the setter still carries the old return mode forward unless it
     * equals this mode.
     */
    fun setMode(mode: NavigationBarMode) {
        state = NavigationBarState(mode)
    }

    /**
     * Asking for the current mode does nothing, which keeps mode and previous different for the
     * setter's assertion.
     */
    fun switchMode(mode: NavigationBarMode) {
        if (mode == state.mode) {
            return
        }
        state = NavigationBarState(mode, state.mode).also {
            it.isVisible = state.isVisible
        }
    }

    /**
     * Returns to the remembered mode if there is one, otherwise enters the given mode.
     */
    fun restoreOrSetMode(mode: NavigationBarMode) {
        setMode(state.previous ?: mode)
    }

    /**
     * Ignored during the tutorial; falls back to Normal when nothing is remembered.
     */
    fun restorePreviousMode() {
        if (state.mode == NavigationBarMode.Tutorial) {
            return
        }
        setMode(state.previous ?: NavigationBarMode.Normal)
    }

    /**
     * Constant names serve as Bundle keys, so renaming one changes the saved key.
     */
    private enum class BundleKey {
        TOOL_BARS_STATE, IS_TOOL_BARS_SHOWN
    }

    /**
     * Writes the mode's rawValue and the reported visibility under the keys onRestoreState reads.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        savedInstanceState?.putInt(BundleKey.TOOL_BARS_STATE.name, state.mode.rawValue)
        savedInstanceState?.putBoolean(BundleKey.IS_TOOL_BARS_SHOWN.name, state.isVisible)
    }

    override fun onRestoreState(savedInstanceState: Bundle?) {
        // A null bundle gives ContentNotShown, and a missing key gives getInt's default 0, the
        // same rawValue.
        val modeNumber:Int =
                savedInstanceState?.getInt(BundleKey.TOOL_BARS_STATE.name) ?: NavigationBarMode.ContentNotShown.rawValue
        val mode =
                when (modeNumber) {
                    NavigationBarMode.Tutorial.rawValue -> NavigationBarMode.Tutorial
                    NavigationBarMode.PageNotFixed.rawValue -> NavigationBarMode.PageNotFixed
                    NavigationBarMode.Normal.rawValue -> NavigationBarMode.Normal
                    NavigationBarMode.TableOfContent.rawValue -> NavigationBarMode.TableOfContent
                    NavigationBarMode.Settings.rawValue -> NavigationBarMode.Settings
                    NavigationBarMode.MiniStoreWebView.rawValue -> NavigationBarMode.MiniStoreWebView
                    else -> NavigationBarMode.ContentNotShown
                }
        // The restored mode is only stored as the return mode, bypassing the setter, so the
        // current mode stays until restoreOrSetMode or restorePreviousMode switches to it. A
        // non-null previous also makes isVisible return the stored flag.
        state.previous = mode
        // A null bundle or missing key counts as shown, because the default is true and null is
        // not false.
        if (savedInstanceState?.getBoolean(BundleKey.IS_TOOL_BARS_SHOWN.name, true) != false) {
            state.isVisible = true
            state.applyTo(this)
        } else {
            setToolBarsHidden()
        }
    }

    /**
     * Drops a pending hide so it does not run on the main looper after the activity is destroyed.
     */
    override fun onDestroy() {
        handler.removeCallbacks(hideTask)
    }

    internal val seekBarTargetForTutorial: SeekBarTarget by lazy {
        SeekBarTarget(seekBar)
    }

    internal val backButtonTargetForTutorial: ViewTarget by lazy {
        ViewTarget(backButton)
    }

    internal val seekBar: ReversibleSeekBar by lazy {
        findViewById(R.id.seekBar) as ReversibleSeekBar
    }

    private val toolbarContainer: ViewAnimator by lazy {
        findViewById(R.id.epub_viewer_toolbar) as ViewAnimator
    }

    private val seekBarContainer: ViewAnimator by lazy {
        findViewById(R.id.epub_viewer_seekbar) as ViewAnimator
    }
    private val pageIndexContainer: ViewAnimator by lazy {
        findViewById(R.id.epub_viewer_index) as ViewAnimator
    }
    private val contentNavigationContainer: ViewAnimator by lazy {
        findViewById(R.id.epub_viewer_content_navigation) as ViewAnimator
    }
    private val currentPageIndexView: TextView by lazy {
        findViewById(R.id.epub_viewer_current_page) as TextView
    }
    private val pageCountView: TextView by lazy {
        findViewById(R.id.epub_viewer_page_count) as TextView
    }
    internal val backButton: ImageButton by lazy {
        findViewById(R.id.epub_viewer_back_button) as ImageButton
    }

    /**
     * Hidden on first access; assigning contentType then decides its visibility.
     */
    internal val backToStoreToBuyButton: ImageButton by lazy {
        (findViewById(R.id.epub_viewer_buy_button) as ImageButton).also { it.visibility = View.GONE }
    }

    internal val openTableOfContentsButton: ImageButton by lazy {
        (findViewById(R.id.epub_viewer_table_of_contents_button) as ImageButton).also { it.isEnabled = false }
    }

    /**
     * Starts invisible; updateContentFormat sets its final visibility.
     */
    internal val openSettingsButton: ImageButton by lazy {
        (findViewById(R.id.epub_viewer_settings_button) as ImageButton).also { it.visibility = View.INVISIBLE }
    }

    private val seekBarAndBackground: View by lazy {
        (findViewById(R.id.seekBar_background) as View).also { it.visibility = View.INVISIBLE }
    }

    internal val nextContentButton: ImageButton by lazy {
        (findViewById(R.id.epub_viewer_next_content_button) as ImageButton).also { it.visibility = View.INVISIBLE }
    }

    internal val prevContentButton: ImageButton by lazy {
        (findViewById(R.id.epub_viewer_prev_content_button) as ImageButton).also { it.visibility = View.INVISIBLE }
    }
    /**
     * Bound to the main looper so the hide task and posted updates touch views on the UI thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * In the tutorial it re-posts itself every five seconds instead of hiding; otherwise it hides
     * through the state, so forced-visible modes stay shown.
     */
    private val hideTask = object : Runnable {
        override fun run() {
            if (state.mode == NavigationBarMode.Tutorial) {
                handler.removeCallbacks(this)
                handler.postDelayed(this, hideDelayMillis)
            } else {
                setToolBarsHidden()
            }
        }
    }
    /**
     * Both must be true before applyBarsVisibility shows the page index panel; reset clears them.
     */
    internal val isContentLoaded = AtomicBoolean(false)
    internal val isPageIndexLoaded = AtomicBoolean(false)

    /**
     * The initializer does not run the setter, so the buy button keeps its lazy GONE until a value
     * is assigned. Reading the button here triggers that default first, and the chosen visibility
     * then overrides it.
     */
    internal var contentType: ContentType = ContentType.SAMPLE
        set(value) {
            field = value
            when (value) {
                ContentType.FULL -> backToStoreToBuyButton.visibility = View.GONE
                ContentType.SAMPLE -> backToStoreToBuyButton.visibility = View.VISIBLE
                else -> {
                    // do nothing
                }
            }
        }

    private var contentFormat: ContentFormat? = null

    private var toolBarsShown: Boolean = false

    interface PageSelectedListener {
        fun onPageSelected(page: Int)
    }

    interface TrackingStartListener {
        fun onTrackingStart()
    }

    internal var trackingStartListener: TrackingStartListener? = null
    internal var pageSelectedListener: PageSelectedListener? = null

    /**
     * Switches each container to child 1 when shown or 0 when hidden, but the page index panel
     * gets 1 only if both load flags are also set. Example: visible with content loaded but the
     * index not yet loaded leaves the panel at 0. Shown bars restart the five-second timer.
     */
    private fun applyBarsVisibility(isVisible: Boolean) {
        toolBarsShown = isVisible
        activity.window.decorView.systemUiVisibility = if (toolBarsShown) shownUiFlags else hiddenUiFlags

        setDisplayedChildAnimated(toolbarContainer,
            if (isVisible) 1 else 0)
        setDisplayedChildAnimated(seekBarContainer,
            if (isVisible) 1 else 0)
        setDisplayedChildAnimated(pageIndexContainer,
            if (isVisible && isPageIndexLoaded.get() && isContentLoaded.get()) 1 else 0)
        setDisplayedChildAnimated(contentNavigationContainer,
            if (isVisible) 1 else 0)
        if (toolBarsShown) {
            handler.removeCallbacks(hideTask)
            handler.postDelayed(hideTask, hideDelayMillis)
        }
    }

    /**
     * Leaves the page index panel untouched; removing before posting restarts the timer rather
     * than stacking a second hide.
     */
    private fun showToolBars() {
        seekBarAndBackground.visibility = View.INVISIBLE
        activity.window.decorView.systemUiVisibility = shownUiFlags
        setDisplayedChildAnimated(toolbarContainer, 1)
        setDisplayedChildAnimated(seekBarContainer, 1)
        setDisplayedChildAnimated(contentNavigationContainer, 1)
        handler.removeCallbacks(hideTask)
        handler.postDelayed(hideTask, hideDelayMillis)
    }

    /**
     * Leaves the page index panel and the hide timer untouched.
     */
    private fun hideToolBars() {
        toolBarsShown = false
        activity.window.decorView.systemUiVisibility = hiddenUiFlags
        toolbarContainer.displayedChild = 0
        seekBarContainer.displayedChild = 0
        contentNavigationContainer.displayedChild = 0
    }

    /**
     * With the listener removed, drags neither update labels nor report a page.
     */
    private fun showSeekBarWithoutListener() {
        seekBarAndBackground.visibility = View.VISIBLE
        seekBar.setOnSeekBarChangeListener(null)
    }

    /**
     * The page index panel then stays at child 0 until both flags are set again and the state is
     * reapplied.
     */
    fun reset() {
        seekBarAndBackground.visibility = View.INVISIBLE
        isContentLoaded.set(false)
        isPageIndexLoaded.set(false)
        resetPageIndexContainer()
    }

    /**
     * Attaching a new listener replaces any earlier one and starts its selectedPage at 0.
     */
    fun setSeekBarShown(visible: Boolean) {
        if (visible) {
            seekBarAndBackground.visibility = View.VISIBLE
            seekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                // Holds the last user-driven progress; programmatic changes update labels but not
                // this.
                var selectedPage = 0

                override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                    if (fromUser) {
                        selectedPage = seekBar?.progress ?: 0
                    }
                    // Uses the outer ReversibleSeekBar because updatePageLabels takes that type.
                    updatePageLabels(this@PageIndexComposable.seekBar)
                }

                override fun onStartTrackingTouch(seekBar: SeekBar?) {
                    // ページインデックス表示制御
                    handler.removeCallbacks(hideTask)
                    // The hide timer was just cancelled so the bars stay during the drag.
                    trackingStartListener?.onTrackingStart()
                    updatePageLabels(this@PageIndexComposable.seekBar)
                }

                override fun onStopTrackingTouch(seekBar: SeekBar?) {
                    // seekBar タッチ終了時に、選択済みのページ番号を通知
                    pageSelectedListener?.onPageSelected(selectedPage)

                    // After the page is reported, labels refresh and the bars hide through the
                    // state, which leaves them shown in forced-visible modes.
                    updatePageLabels(this@PageIndexComposable.seekBar)
                    setToolBarsHidden()
                }
            })
        } else {
            seekBarAndBackground.visibility = View.INVISIBLE
            seekBar.setOnSeekBarChangeListener(null)
        }
        // Runs for both branches, so labels match the current progress even with no listener.
        updatePageLabels(seekBar)
    }

    /**
     * Progress and max are zero-based, so one is added: progress 0 with max 99 shows 1 and 100.
     */
    private fun updatePageLabels(seekBar: ReversibleSeekBar) {
        currentPageIndexView.text = (seekBar.progress + 1).toString()
        pageCountView.text = (seekBar.max + 1).toString()
    }

    /**
     * Because this goes through the state, a forced-visible mode with no previous still reports
     * true; in ContentNotShown this calls showToolBars and then cancels the timer.
     */
    fun setToolBarsHidden() {
        state.isVisible = false
        state.applyTo(this)
    }

    /**
     * Flips the stored flag; in forced modes with no previous the reported value does not change.
     */
    fun toggleToolBars() {
        state.isVisible = !state.isVisible
        state.applyTo(this)
    }

    fun resetPageIndexContainer() {
        pageIndexContainer.displayedChild = 0
    }

    /**
     * Does nothing if the layout has no TextView with this id; a null title shows the default
     * viewer title.
     */
    fun setTitle(title: String?) {
        (findViewById(R.id.title) as? TextView)?.let {
            it.text = title ?: activity.getString(R.string.title_epub_viewer)
        }
    }

    /**
     * A refresh is posted only when content is also loaded, since the panel needs both flags.
     */
    fun onPageIndexLoaded() {
        isPageIndexLoaded.set(true)
        if (isContentLoaded.get()) {
            postUpdateIfVisible()
        }
    }

    /**
     * Gives this internal function a plain JVM name instead of the mangled one Kotlin emits for
     * internal members.
     */
    @JvmName("postUpdateIfVisible")
    internal fun postUpdateIfVisible() {
        // Posting defers the reapply to a later main-loop pass; with bars hidden nothing is
        // needed, since the panel shows only with visible bars.
        if (state.isVisible) {
            handler.post(object : Runnable {
                override fun run() {
                    state.applyTo(this@PageIndexComposable)
                }
            })
        }
    }

    /**
     * Goes through the contentType setter so the buy button follows.
     */
    fun updateContentType(contentType: ContentType) {
        this.contentType = contentType
    }

    /**
     * Settings are hidden for FIXED_LAYOUT and OMF and shown for any other format, including null.
     */
    fun updateContentFormat(contentFormat: ContentFormat?) {
        this.contentFormat = contentFormat
        openSettingsButton.visibility = when (contentFormat) {
            ContentFormat.FIXED_LAYOUT, ContentFormat.OMF -> View.INVISIBLE
            else -> View.VISIBLE
        }
    }
}
