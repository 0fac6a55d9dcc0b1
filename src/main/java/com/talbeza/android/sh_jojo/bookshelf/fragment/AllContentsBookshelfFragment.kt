/*
 * Shows every bookshelf content in a paged list or grid: pages are read from the local bookshelf
 * store on a background thread, and each item's download is tracked. Items live in one mutable
 * list of summary/content pairs, and null entries are placeholders padded up to itemsPerPage. That
 * list and the downloadProgress map are both handed to the adapter. updateSortOrder and
 * onQueryChanged reset the list and call loadPage, whose subscriber appends results, advances
 * loadedCount and may chain further pages. Download state moves through trackDownload and
 * applyItemStatus, which update the list entry, the progress map and the adapter row together on
 * each promise callback.
 */
package com.talbeza.android.sh_jojo.bookshelf.fragment

import android.content.Context
import android.content.res.Configuration
import android.os.Bundle
import android.support.v7.widget.RecyclerView
import android.util.LongSparseArray
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout

import com.talbeza.android.PUBLUSReaderAnalytics.GAConstants
import com.talbeza.android.PUBLUSReaderAnalytics.ReaderAnalytics
import com.talbeza.android.PUBLUSReaderAnalytics.log.EventLog
import com.talbeza.android.ebook.bookshelf.BookshelfRepository
import com.talbeza.android.ebook.bookshelf.ContentSortKey
import com.talbeza.android.ebook.bookshelf.model.ContentSummary
import com.talbeza.android.ebook.bookshelf.repository.BookshelfQuery
import com.talbeza.android.ebook.common.ContentType
import com.talbeza.android.ebook.common.entities.CountedEntities
import com.talbeza.android.ebook.content.ContentDownloadStatus
import com.talbeza.android.ebook.content.ContentManager
import com.talbeza.android.ebook.content.Progress
import com.talbeza.android.ebook.content.body.ContentBody
import com.talbeza.android.sh_jojo.R
import com.talbeza.android.sh_jojo.bookshelf.SearchableBookshelf
import com.talbeza.android.sh_jojo.bookshelf.ViewModeRepository
import com.talbeza.android.sh_jojo.bookshelf.activity.BookshelvesActivity
import com.talbeza.android.sh_jojo.bookshelf.adapter.BookshelfLayoutAdapter
import com.talbeza.android.sh_jojo.bookshelf.adapter.GenericBookshelfRecyclerAdapter
import com.talbeza.android.sh_jojo.bookshelf.adapter.EndlessScrollListener
import com.talbeza.android.sh_jojo.common.ContentDownloadRegistry
import com.talbeza.android.sh_jojo.common.ProgressDialogFragment
import com.talbeza.android.sh_jojo.common.util.AppLogger.logError
import com.talbeza.android.sh_jojo.common.util.getSaveDirectory
import com.talbeza.android.sh_jojo.common.util.removeFragment
import com.talbeza.android.sh_jojo.common.util.showProgressDialog
import android.support.v7.app.AppCompatActivity

import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean

import org.jdeferred.DoneCallback
import org.jdeferred.FailCallback
import org.jdeferred.ProgressCallback
import org.jdeferred.Promise

import rx.Observable
import rx.Subscriber
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

/**
 * Serves as the adapter's click listener and as the receiver of per-book events, so item clicks
 * and external id/type notifications all end up mutating the shared items list.
 */
open class AllContentsBookshelfFragment : GenericBookshelfListFragment(), GenericBookshelfRecyclerAdapter.RecyclerAdapterListener,
    BookshelfContentListener {

    /**
     * Implemented by the host context; onAttach picks it up with a safe cast, so a host that does
     * not implement it silently gets no callbacks.
     */
    interface ItemActionListener {
        fun onContentClicked(item: ContentSummary?)
        fun onItemSelectionChanged(item: Pair<ContentSummary, ContentBody?>?, isOverMax: Boolean?)
    }

    /**
     * Offset into the repository results for the next page; it grows by the raw row count of each
     * page, before visibility filtering, so filtered-out rows are not fetched again.
     */
    private var loadedCount = 0
    private lateinit var paginatableOnScrollListener: EndlessScrollListener
    /**
     * Repository rows requested per page; distinct from itemsPerPage, which only sets how many
     * placeholder rows are padded in.
     */
    private val pageSize = 120
    protected var items: MutableList<Pair<ContentSummary, ContentBody?>?> = mutableListOf()
    /**
     * Set once the repository total is reached, after a load error, or for a keyword search; while
     * set, neither scrolling nor onCompleted requests another page.
     */
    private val allLoaded = AtomicBoolean(false)
    /**
     * True while a page request is in flight; checked by onLoadMore so two overlapping page loads
     * are not started.
     */
    protected val loading = AtomicBoolean(false)
    protected var listener : ItemActionListener? = null
    /**
     * Download progress keyed by content id and shared with the adapter. An entry's presence is
     * what allows applyItemStatus to accept a DOWNLOADING status, so trackDownload seeds it with 0
     * first.
     */
    private val downloadProgress = LongSparseArray<Float>()

    // Null entries are placeholders for items that are not loaded yet
    private fun createPlaceholderItems(): List<Pair<ContentSummary, ContentBody?>?> = (1..itemsPerPage).map { null }

    override val screenName: ViewModeRepository.ScreenName
        get() = ViewModeRepository.ScreenName.ALL_CONTENTS

    /**
     * Read lazily from the fragment arguments; accessing it before arguments are set, or on a
     * fragment created without them, throws.
     */
    final override val readerAnalyticsScreenName: String by lazy {
        arguments!!.getString(GenericBookshelfListFragment.Args.READER_ANALYTICS_SCREEN_NAME.name)
    }

    override fun getLabel(): String = readerAnalyticsScreenName

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)

        val result = inflater.inflate(R.layout.fragment_all_contents_bookshelf, container, false)

        // Asks for more when the user scrolls within two rows of the end; e.g. 3 columns gives a
        // threshold of 6 items.
        paginatableOnScrollListener = object : EndlessScrollListener(columnCount*2) {
            override fun onLoadMore() {
                // Both guards are needed: allLoaded stops requests past the total, and loading
                // stops a second request while the previous page's subscriber has not yet run.
                if (!allLoaded.get() && !this@AllContentsBookshelfFragment.loading.get()) {
                    loadPage(sortKey, loadedCount, pageSize)
                }
            }
        }

        bindSortAndViewControls(result)
        // recyclerView must be assigned here before onActivityCreated, which attaches the adapter
        // to it.
        recyclerView = result.findViewById(R.id.bookshelf_recyclerview) as RecyclerView
        recyclerView.addOnScrollListener(paginatableOnScrollListener)
        recyclerView.setHasFixedSize(true)
        recyclerView.itemAnimator = null
        applyLayout(layout)
        emptyView = result.findViewById(R.id.empty_description) as RelativeLayout

        return result
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)

        // Column count can change with orientation, so the threshold and adapter columns are
        // recomputed from it.
        paginatableOnScrollListener.visibleThreshold = columnCount*2
        recyclerViewAdapter.columnsCount = columnCount
        // Placeholders are stripped and re-padded, so the list again ends with exactly enough
        // nulls to reach itemsPerPage, or none if it already has that many real items.
        items.removeAll { it == null }
        val placeholders = buildItemsForRange(items.size, itemsPerPage)
        if (placeholders.isNotEmpty()) {
            items.addAll(placeholders)
        }
        recyclerViewAdapter.notifyDataSetChanged()
    }

    final override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // The adapter receives the same items list and downloadProgress map this fragment mutates,
        // so every change here is followed by a notify call rather than a new list.
        recyclerViewAdapter = BookshelfLayoutAdapter(context!!, items, layout, columnCount, this, multiSelector, downloadProgress)
        recyclerViewAdapter.setHasStableIds(true)
        recyclerView.adapter = recyclerViewAdapter
        // An empty list means a first start and triggers the initial load; a non-empty one means
        // items survived from an earlier view, so only the scroll listener's loading flag is
        // released.
        if (items.isEmpty()) {
            updateSortOrder(sortKey)
        } else {
            paginatableOnScrollListener.loading = false
        }
    }

    final override fun onAttach(context: Context) {
        super.onAttach(context)

        // Reset on every attach; null when the host does not implement ItemActionListener.
        listener = context as? ItemActionListener
    }

    final override fun onResume() {
        super.onResume()

        // Reconciles each item's download state with the registry, re-attaching to downloads still
        // running and correcting ones stopped while the fragment was not visible.
        refreshItems(items)
    }

    final override fun onStop() {
        super.onStop()

        // Every registered download is cancelled when the fragment stops; onResume later repairs
        // the items left marked as downloading.
        ContentDownloadRegistry.cancelAll()
    }

    /**
     * Resets paging and selection, shows a full page of placeholders, then loads from offset 0.
     * loading is raised before notifying the adapter so scroll callbacks from the redraw do not
     * start a second load.
     */
    final override fun updateSortOrder(key: ContentSortKey) {
        items.clear()
        loadedCount = 0
        // Drops pending page subscriptions so a stale page from the previous sort cannot be
        // appended to the new list.
        subscriptions.clear()
        multiSelector.clearSelections()
        items.addAll(createPlaceholderItems())
        loading.set(true)
        recyclerViewAdapter.notifyDataSetChanged()
        allLoaded.set(false)
        loadPage(key, 0, pageSize)
    }

    /**
     * Views tagged OPEN_DIRECTLY either cancel a running download or open the content; any other
     * view toggles selection.
     */
    final override fun onItemClick(view: View, position: Int) {
        if (view.tag == GenericBookshelfRecyclerAdapter.RecyclerAdapterListener.ViewTag.OPEN_DIRECTLY) {
            // Placeholder rows are null, so clicks on them are ignored.
            val item = items.getOrNull(position) ?: return
            val content = item.second

            if (content != null && content.isDownloading) {
                ContentDownloadRegistry.cancel(item.second?.contentId)
                // Marks the row undownloaded right away instead of waiting for the promise's fail
                // callback.
                applyItemStatus(item.first.id, item.second, ContentDownloadStatus.UNDOWNLOADED)
            } else {
                listener?.onContentClicked(item.first)
            }
        } else {
            notifyItemSelected(position)
        }
    }

    /**
     * Always reports isOverMax as false; subclasses may override to apply a selection limit.
     */
    open fun notifyItemSelected(position: Int) {
        listener?.onItemSelectionChanged(items.getOrNull(position), false)
    }

    /**
     * Builds a BookshelfQuery from the sort key and optional offset, limit and keyword, runs it
     * off the main thread, then applies the result on the main thread. A null offset or limit
     * leaves the query's own defaults in place.
     */
    open fun loadPage(key: ContentSortKey, offset: Int? = null, limit: Int? = null, query: String? = null) {
        loading.set(true)

        // Written on the background thread and read in onNext, so loadedCount advances by the
        // unfiltered row count.
        var rawCount = 0
        val observable = Observable.create<CountedEntities<Pair<ContentSummary, ContentBody?>>> { subscriber ->
            val bookshelfManager = BookshelfRepository.createLocalStore(context!!)
            val request = BookshelfQuery(key)
            offset?.let { request.offset = it }
            limit?.let { request.limit = it }
            // A blank or null normalized keyword leaves the query unfiltered by keyword.
            val keyword = normalizeQuery(query)
            if (!keyword.isNullOrBlank()) {
                request.keyword = keyword!!
            }
            val result = bookshelfManager.findContents(request)
            rawCount = result.entities.size

            // Fetches local content info for each summary, then drops undownloaded entries when
            // they are hidden.
            val filteredItems = ContentManager.getContentsWithInfo(context!!, result.entities).filterVisibleItems()

            subscriber.onNext(CountedEntities(filteredItems, result.totalCount))
            subscriber.onCompleted()
        }
            .subscribeOn(Schedulers.newThread())
            .observeOn(AndroidSchedulers.mainThread())

        val subscription = observable.subscribe(object : Subscriber<CountedEntities<Pair<ContentSummary, ContentBody?>>>() {
            override fun onNext(result: CountedEntities<Pair<ContentSummary, ContentBody?>>?) {
                // Example: a 120-row page where 30 rows are hidden adds 90 items but moves
                // loadedCount from 0 to 120, so the next request starts at offset 120.
                loadedCount += rawCount
                if (result != null) {
                    addLoadedItems(result.entities)
                }
                refreshItems(items)
                // A null result counts as a total of 0, which marks everything loaded.
                if (loadedCount >= (result?.totalCount ?: 0)) {
                    allLoaded.set(true)
                }
                loading.set(false)
            }

            override fun onError(e: Throwable) {
                logError("Error")
                // An error stops further paging until the list is reset by a sort or query change.
                allLoaded.set(true)
                done()
            }

            // Runs after onNext. If placeholders remain after padding, the visible page came up
            // short, so the next page is fetched at once. For example, 25 visible items with
            // itemsPerPage 40 leave 15 nulls and chain another load.
            override fun onCompleted() {
                done()
                if (!allLoaded.get() && items.any { x -> x == null }) {
                    loadPage(key, loadedCount, pageSize)
                }
            }

            // Shared by the error and completion paths: it releases both loading flags, pads
            // placeholders and toggles the empty view on the adapter's item count.
            private fun done() {
                paginatableOnScrollListener.loading = false
                loading.set(false)
                val placeholders = buildItemsForRange(items.size, itemsPerPage)
                if (placeholders.size > 0) {
                    items.addAll(placeholders)
                }
                recyclerViewAdapter.notifyDataSetChanged()

                if (recyclerViewAdapter.itemCount == 0) {
                    emptyView.visibility = View.VISIBLE
                } else {
                    emptyView.visibility = View.GONE
                }
            }
        })

        subscriptions.add(subscription)
    }

    /**
     * Clears the list and loads matching items in one request without offset or limit. allLoaded
     * is set so scrolling does not page further during a search. The parent's current query, when
     * available, takes precedence over the passed string.
     */
    final override fun onQueryChanged(s: String) {
        items.clear()
        loadedCount = 0
        subscriptions.clear()
        recyclerViewAdapter.notifyDataSetChanged()
        loading.set(true)
        allLoaded.set(true)
        loadPage(sortKey, query = (parentFragment as? SearchableBookshelf)?.currentQuery() ?: s)
    }

    final override fun onSelectAll() {
        // Only loaded, available items are selected; placeholders and unavailable items keep their
        // positions unselected.
        multiSelector.putPositions(items.withIndex()
            .filter {
                val value = it.value
                value != null && value.first?.isAvailable == true
            }
            .map { it.index }
        )
        recyclerViewAdapter.notifyDataSetChanged()
    }

    /**
     * Maps the given positions to summaries, skipping placeholders. It shows a progress dialog,
     * sends one analytics event per item, cancels the items' downloads and deletes their files.
     * The two Rx chains run independently.
     */
    final override fun deleteItems(positions: List<Int>) {
        val selected = items.withIndex()
            .filter {
                positions.contains(it.index) && it.value != null
            }
            .map { it.value!!.first }
        if (selected.isNotEmpty()) {
            (activity as AppCompatActivity).showProgressDialog(Bundle(), null, null)
            // Analytics events are sent on a background thread, one per deleted item, labelled
            // with the content id and carrying the title as a custom dimension.
            Observable.from(selected)
                .subscribeOn(Schedulers.newThread())
                .doOnEach { notification ->
                    if (notification.hasValue()) {
                        val item = notification.value as ContentSummary
                        ReaderAnalytics.send(EventLog.Builder()
                            .setScreenName(readerAnalyticsScreenName)
                            .setCategory("本棚")
                            .setAction("本棚での削除")
                            .setLabel(item.id.toString())
                            .setCustomDimensions(mapOf(
                                GAConstants.CustomDimension.ContentTitle to item.title
                            ))
                            .build())
                    }
                }
                .subscribe()

            Observable.create<Unit> { subscriber ->
                for (item in selected) {
                    ContentDownloadRegistry.cancel(item.id)
                }

                // Bridges the deletion promise into the Observable: done emits then completes,
                // fail becomes onError.
                ContentManager.deleteContents(context!!, context!!.getSaveDirectory(), selected.map { it.id }).done(DoneCallback {
                    subscriber.onNext(Unit)
                    subscriber.onCompleted()
                }).fail(FailCallback {
                    subscriber.onError(it)
                })
            }
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : Subscriber<Unit>() {
                    override fun onNext(t: Unit?) {
                        dismissProgressDialog()
                    }

                    // After a successful delete, a BookshelvesActivity host leaves its action bar
                    // mode as if back had been pressed, then re-applies the mode to its views.
                    override fun onCompleted() {
                        val activity = this@AllContentsBookshelfFragment.activity
                        if (activity is BookshelvesActivity) {
                            activity.actionBarMode = activity.actionBarMode.backButtonClicked()
                            activity.actionBarMode.applyToViews(activity)
                        }
                    }

                    override fun onError(e: Throwable) {
                        dismissProgressDialog()
                        // On failure the whole list is reloaded from offset 0 so it matches what
                        // was actually deleted.
                        updateSortOrder(sortKey)
                    }

                    private fun dismissProgressDialog() {
                        (activity as? AppCompatActivity)?.removeFragment(ProgressDialogFragment.getProgressTag())
                    }
                })
        }
    }

    /**
     * When undownloaded items are hidden, drops both items with no local content and items whose
     * content is undownloaded; otherwise keeps everything.
     */
    protected fun List<Pair<ContentSummary, ContentBody?>>.filterVisibleItems() : List<Pair<ContentSummary, ContentBody?>> {
        return this.filter {
                return@filter if (!showUndownloadedItems) {
                    val content = it.second
                    !(if (content != null) content.isUndownloaded else true)
                } else true
            }
    }

    /**
     * Returns the nulls needed to pad the list up to targetSize, e.g. currentSize 100 and
     * targetSize 120 give 20. The gap must not exceed itemsPerPage, because the slice is taken
     * from a list of that length; both callers pass itemsPerPage as targetSize.
     */
    fun buildItemsForRange(currentSize: Int, targetSize: Int): List<Pair<ContentSummary, ContentBody?>?> {
        return if (targetSize <= currentSize) {
            emptyList()
        } else {
            createPlaceholderItems().slice(0..targetSize - currentSize - 1)
        }
    }

    /**
     * Placeholders are removed before appending so real items stay contiguous; only available
     * summaries are added.
     */
    fun addLoadedItems(newItems: List<Pair<ContentSummary, ContentBody?>>) {
        items.removeAll { it == null }
        if (newItems.isNotEmpty()) {
            items.addAll(newItems.filter { return@filter it.first.isAvailable })
            // Scans the whole list, not just the new items, and requests a download for every
            // content still marked as downloading.
            resumeDownloads(items)
        }
    }

    private fun resumeDownloads(list: List<Pair<ContentSummary, ContentBody?>?>) {
        list.filter {
            val content = it?.second
            if (content != null) content.isDownloading else false
        }.forEach {
            downloadContent(it!!.second!!)
        }
    }

    /**
     * Matches on id and content type, treating a missing content as FULL. The registry cancel
     * happens even when no listed item matches.
     */
    fun cancelDownload(id: Long, type: ContentType) {
        // The same id/type match is also used by markDownloadFinished.
        val item = items.firstOrNull { return@firstOrNull it?.first?.id == id && (it?.second?.contentType?:ContentType.FULL) == type }
        ContentDownloadRegistry.cancel(id)
        if (item != null) {
            applyItemStatus(item.first.id, item.second, ContentDownloadStatus.UNDOWNLOADED)
        }
    }

    /**
     * Reloads both the summary and the local content before marking the row finished; if the
     * bookshelf entry no longer exists, the list is left unchanged.
     */
    fun markDownloadFinished(id: Long, type: ContentType) {
        val item = items.firstOrNull { return@firstOrNull it?.first?.id == id && (it?.second?.contentType?:ContentType.FULL) == type }
        if (item != null) {
            val detail = BookshelfRepository.createLocalStore(context!!).findEntry(id)
            if (detail != null) {
                val content = ContentManager.getContent(context!!, id)
                items[items.indexOf(item)] = detail to content
                applyItemStatus(id, content, ContentDownloadStatus.FINISHED)
            }
        }
    }

    /**
     * Refreshes the summary for the id. When local content exists, the download is restarted only
     * if applyItemStatus accepts DOWNLOADING, which needs an existing progress entry. When there
     * is no content, the old content is kept beside the new summary and any download is cancelled.
     */
    fun updateItemById(id: Long) {
        val result = items.indexOfPairById(id)
        if (result != null) {
            if (result.index >= 0) {
                val oldIndex = result.index
                val oldItem = result.value
                val detail = BookshelfRepository.createLocalStore(context!!).findEntry(id)
                if (detail != null) {
                    val content = ContentManager.getContent(context!!, id)
                    if (content != null) {
                        if (applyItemStatus(content.contentId, content, ContentDownloadStatus.DOWNLOADING)) {
                            downloadContent(content)
                        }
                        items[oldIndex] = detail to content
                    } else {
                        items[oldIndex] = oldItem.copy(first = detail)
                        ContentDownloadRegistry.cancel(id)
                    }
                }
            }
        }
    }

    private fun downloadContent(content: ContentBody) {
        // Starts a download through the registry and attaches progress, done and fail tracking to
        // its promise.
        trackDownload(content.contentId, content, ContentDownloadRegistry.request(context!!, content))
    }

    /**
     * Writes the status into the content, replaces the list entry and redraws that row, returning
     * whether anything was applied. DOWNLOADING is refused unless the id already has a progress
     * entry; any other status clears that entry.
     */
    private fun applyItemStatus(id: Long, content: ContentBody?, status: ContentDownloadStatus, progress: Progress? = null) : Boolean {
        val result = items.indexOfPairById(id)
        if (result != null && (status != ContentDownloadStatus.DOWNLOADING || downloadProgress[id] != null)) {
            content?.contentDownloadStatus = status
            items[result.index] = result.value.first to content
            if (status != ContentDownloadStatus.DOWNLOADING) {
                downloadProgress.remove(id)
            } else if (progress != null) {
                // A progress event marks the file with the reported path as downloaded, then
                // records the progress value for the adapter.
                content?.files?.firstOrNull { it.path == progress.file.path }?.apply { downloaded = true }
                downloadProgress.put(id, progress.value)
            }
            recyclerViewAdapter.notifyItemChanged(result.index)
            return true
        }
        return false
    }

    private fun refreshItems(list: MutableList<Pair<ContentSummary, ContentBody?>?>) {
        // Iterates a snapshot while entries are replaced by index, so the loop sees the original
        // pairs.
        list.toList().forEachIndexed { index, pair ->
            if (pair != null) {
                val content = pair.second
                if (content != null) {
                    // Reload the local content so that its current download state is used
                    val refreshed = pair.copy(second = ContentManager.getContent(context!!, content.contentId))
                    list[index] = refreshed
                    applyItemStatusFor(refreshed)
                } else {
                    applyItemStatusFor(pair)
                }
            }
        }
    }

    /**
     * Only acts on content marked as downloading. If the registry holds no promise for it, the
     * download is stale: its status is recomputed from the files, stored locally if it differs,
     * and the progress entry is cleared. Otherwise tracking is re-attached to the live promise.
     */
    private fun applyItemStatusFor(pair: Pair<ContentSummary, ContentBody?>) {
        val (description, content) = pair
        if (content != null && content.isDownloading) {
            val promise = ContentDownloadRegistry.getPromise(description.id)
            if (promise == null) {
                val id = description.id
                downloadProgress.remove(id)
                var current: ContentBody? = content
                // Any file still not downloaded means UNDOWNLOADED; all files present means
                // FINISHED.
                val expectedStatus = if (content.files.any { !it.downloaded }) ContentDownloadStatus.UNDOWNLOADED else ContentDownloadStatus.FINISHED
                if (content.contentDownloadStatus != expectedStatus) {
                    //Synchronize local data
                    current = ContentManager.updateDownloadStatus(context!!, id)
                }

                val status = current?.contentDownloadStatus?:ContentDownloadStatus.UNDOWNLOADED
                this.applyItemStatus(id, current, status)
            } else {
                trackDownload(description.id, content, promise)
            }
        }
    }

    private fun trackDownload(id: Long, content: ContentBody, promise: Promise<ContentBody, Throwable, Progress>): Promise<ContentBody, Throwable, Progress> {
        // Seeds progress at 0 so the following DOWNLOADING status is accepted by applyItemStatus.
        downloadProgress.put(id, 0f)
        applyItemStatus(id, content, ContentDownloadStatus.DOWNLOADING)
        val trackedPromise = promise.progress(ProgressCallback {
            applyItemStatus(id, content, ContentDownloadStatus.DOWNLOADING, it)
        }).done(DoneCallback {
            // Uses the content delivered by the promise, so the row shows the finished object
            // rather than the one captured at start.
            applyItemStatus(it.contentId, it, ContentDownloadStatus.FINISHED)
        }).fail(FailCallback { error ->
            applyItemStatus(id, content, ContentDownloadStatus.UNDOWNLOADED)
            // Cancellations, such as the registry cancels made from this fragment, reset the row
            // without being logged.
            if (error !is CancellationException) {
                logError("エラー ${error.cause?:error} at $this")
            }
        })
        return trackedPromise
    }

    /**
     * Refreshes that book's row and resumes its download when applicable.
     */
    override fun onBookIdSelected(id: Long) = updateItemById(id)

    /**
     * Cancels the download for that id and type and marks the matching row undownloaded.
     */
    override fun onBookChanged(id: Long, type: ContentType) = cancelDownload(id, type)

    /**
     * Reloads that book's summary and content and marks the matching row finished.
     */
    override fun onBookRemoved(id: Long, type: ContentType) = markDownloadFinished(id, type)

    companion object
}
