/*
 * Shows the series on a bookshelf as a paged grid or list, loading them from the local store in
 * pages of 120 rows. Work happens on a new thread and results come back on the main thread. The
 * shared items list fills gaps with null placeholders until real series arrive, and paging stops
 * once the database offset reaches the reported total. Changing the sort order or the search query
 * resets the list, offset and flags, and cancels pending loads before a fresh load starts.
 * Deleting selected series cancels their downloads, logs analytics, removes their contents and
 * then restores the default action bar.
 */
package com.talbeza.android.sh_jojo.bookshelf.fragment

import android.content.Context
import android.content.res.Configuration
import android.os.Bundle
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import com.talbeza.android.PUBLUSReaderAnalytics.GAConstants
import com.talbeza.android.PUBLUSReaderAnalytics.ReaderAnalytics
import com.talbeza.android.PUBLUSReaderAnalytics.log.EventLog
import com.talbeza.android.ebook.bookshelf.BookshelfRepository
import com.talbeza.android.ebook.bookshelf.ContentSortKey
import com.talbeza.android.ebook.bookshelf.model.Series
import com.talbeza.android.ebook.common.entities.CountedEntities
import com.talbeza.android.ebook.content.ContentManager
import com.talbeza.android.ebook.bookshelf.repository.BookshelfQuery
import com.talbeza.android.ebook.bookshelf.repository.SeriesPageQuery
import com.talbeza.android.sh_jojo.R
import com.talbeza.android.sh_jojo.bookshelf.ScreenView
import com.talbeza.android.sh_jojo.bookshelf.ViewModeRepository
import com.talbeza.android.sh_jojo.bookshelf.activity.BookshelvesActivity
import com.talbeza.android.sh_jojo.bookshelf.adapter.BookshelfBookListAdapter
import com.talbeza.android.sh_jojo.bookshelf.adapter.EndlessScrollListener
import com.talbeza.android.sh_jojo.bookshelf.adapter.GenericBookshelfRecyclerAdapter
import com.talbeza.android.sh_jojo.common.ContentDownloadRegistry
import com.talbeza.android.sh_jojo.common.Labeled
import com.talbeza.android.sh_jojo.common.ProgressDialogFragment
import com.talbeza.android.sh_jojo.common.util.AppLogger
import com.talbeza.android.sh_jojo.common.util.getSaveDirectory
import com.talbeza.android.sh_jojo.common.util.removeFragment
import com.talbeza.android.sh_jojo.common.util.showProgressDialog
import android.support.v7.app.AppCompatActivity
import java.util.concurrent.atomic.AtomicBoolean
import rx.Observable
import rx.Subscriber
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

class SeriesListFragment : GenericBookshelfListFragment(), GenericBookshelfRecyclerAdapter.RecyclerAdapterListener, Labeled {

    companion object {
        /**
         * Row limit passed to each page query; the endless scroll listener and the refill in
         * onCompleted both request this many rows from loadOffset.
         */
        const val PAGE_OFFSET = 120
    }

    interface BookClickListener {
        fun onBookClick(series: Series?)
    }

    private lateinit var paginatableOnScrollListener: EndlessScrollListener
    private var listener: BookClickListener? = null

    /**
     * Count of database rows already consumed, not of series shown, because filtering may drop
     * rows.
     */
    private var loadOffset = 0
    /**
     * Shared by reference with the adapter, so every change here needs a notifyDataSetChanged;
     * null entries are placeholders shown while a page loads.
     */
    private val items = mutableListOf<Series?>()
    /**
     * Set once loadOffset reaches the total or a load fails, which stops further paging until a
     * reset.
     */
    private val reachedEnd = AtomicBoolean(false)
    private val isLoading = AtomicBoolean(false)

    /**
     * Read lazily from the fragment arguments; the !! throws if the fragment was created without
     * arguments.
     */
    override val readerAnalyticsScreenName: String by lazy {
        arguments!!.getString(Args.READER_ANALYTICS_SCREEN_NAME.name)
    }

    override val screenName: ViewModeRepository.ScreenName get() {
        return ViewModeRepository.ScreenName.SERIES_LIST
    }

    override fun onCreateView(inflater: LayoutInflater,
                              container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)

        val fragment = inflater.inflate(R.layout.fragment_series_list_bookshelf, container, false)

        // The threshold of two rows' worth of cells makes the next page load before the user
        // reaches the bottom.
        paginatableOnScrollListener = object : EndlessScrollListener(columnCount * 2) {
            override fun onLoadMore() {
                // Both flags are checked so a scroll during an in-flight load or after the end
                // starts no duplicate query.
                if (!reachedEnd.get() && !isLoading.get()) {
                    loadSeries(sortKey, loadOffset, PAGE_OFFSET)
                }
            }
        }

        // Deal with layout
        bindSortAndViewControls(fragment)
        recyclerView = fragment.findViewById(R.id.series_recyclerview) as RecyclerView
        recyclerView.addOnScrollListener(paginatableOnScrollListener)
        recyclerView.setHasFixedSize(true)
        recyclerView.setItemAnimator(null) //To supress default animation
        applyLayout(layout)
        emptyView = fragment.findViewById(R.id.empty_description) as RelativeLayout

        return fragment
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)

        // A rotation can change columnCount and itemsPerPage, so the placeholders are dropped and
        // the list is padded again to the new page size.
        paginatableOnScrollListener.visibleThreshold = columnCount * 2
        recyclerViewAdapter.columnsCount = columnCount
        items.removeAll { it == null }
        val pageItems = getPageItems(items.size, itemsPerPage)
        if (pageItems.isNotEmpty()) {
            items.addAll(pageItems)
        }
        recyclerViewAdapter.notifyDataSetChanged()
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)

        listener = context as? BookClickListener
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Built here rather than in onCreateView because it needs the context and the
        // multiSelector; it receives the same items list this fragment mutates.
        recyclerViewAdapter = BookshelfBookListAdapter(context!!,
                items,
                layout,
                columnCount,
                this,
                multiSelector)
        recyclerViewAdapter.setHasStableIds(true)
        recyclerView.adapter = recyclerViewAdapter

        // An empty list means a first creation, so the first page is loaded; otherwise retained
        // items are reused and only the scroll listener's loading flag is cleared.
        if (items.isEmpty()) {
            updateSortOrder(sortKey)
        } else {
            paginatableOnScrollListener.loading = false
        }
    }

    override fun onItemClick(view: View, position: Int) {
        // getOrNull turns an out-of-range position into null, and a placeholder is passed on as
        // null too.
        listener?.onBookClick(items.getOrNull(position))
    }

    override fun updateSortOrder(key: ContentSortKey) {
        items.clear()
        loadOffset = 0
        // Clearing the subscriptions drops pending loads, so a result for the old order cannot
        // append to the new list.
        subscriptions.clear()
        multiSelector.clearSelections()
        items.addAll(placeholderItems())
        isLoading.set(true)
        recyclerViewAdapter.notifyDataSetChanged()
        reachedEnd.set(false)

        loadSeries(key, 0, PAGE_OFFSET)
    }

    /**
     * Pads the list up to a page: with itemsPerPage 30 and 12 loaded, slice(0..17) yields 18
     * nulls; with 30 or more loaded it returns an empty list.
     */
    fun getPageItems(loadedCount: Int, totalCount: Int) : List<Series?> =
            if (totalCount > loadedCount) {
                placeholderItems().slice(0..totalCount - loadedCount - 1)
            } else {
                emptyList<Series>()
            }

    private fun placeholderItems(): List<Series?> =
            (1..itemsPerPage).map { null }

    /**
     * Every argument but the key is optional; a null offset, limit or filter leaves the query's
     * own value in place.
     */
    private fun loadSeries(key: ContentSortKey, offset: Int? = null, limit: Int? = null, filter: String? = null) {
        isLoading.set(true)
        val subscriber = LoadSeriesSubscriber(key)
        var fetchedCount = 0
        // The query and the per-series filtering run on a new thread, and only the emission is
        // delivered on the main thread.
        val source = Observable.create<CountedEntities<Series>> { res ->
            val bookshelfDao = BookshelfRepository.createLocalStore(context!!)

            val query = SeriesPageQuery(key)
            if (offset != null) {
                query.offset = offset
            }
            if (limit != null) {
                query.limit = limit
            }
            val searchText = normalizeQuery(filter)
            if (!searchText.isNullOrBlank()) {
                query.keyword = searchText!!
            }

            val result = bookshelfDao.findSeries(query)
            // Advances by the raw row count before filtering, so loadOffset tracks database rows,
            // not shown items. The offset is advanced on the main thread.
            fetchedCount = result.entities.size
            val allSeries = filterSeriesList(result.entities)
            res.onNext(CountedEntities(allSeries, result.totalCount))
            res.onCompleted()
        }
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext { loadOffset += fetchedCount }
        // The subscription is kept so updateSortOrder and onQueryChanged can cancel it.
        val subscription = source.subscribe(subscriber)
        subscriptions.add(subscription)
    }

    override fun onQueryChanged(newText: String) {
        items.clear()
        loadOffset = 0
        subscriptions.clear()
        recyclerViewAdapter.notifyDataSetChanged()

        isLoading.set(true)
        reachedEnd.set(false)

        // The parent's title, when the parent is a ScreenView, takes precedence over the typed
        // text as the filter.
        val filter = (parentFragment as? ScreenView)?.getTitle() ?: newText
        // No offset or limit is passed, so the search uses the query's defaults rather than
        // PAGE_OFFSET.
        loadSeries(sortKey, filter = filter)

        ReaderAnalytics.send(EventLog.Builder()
                .setScreenName(label)
                .setCategory("本棚")
                .setAction("本棚での検索")
                .setLabel(filter)
                .build())
    }

    /**
     * Selects every position from the first item up to the last item of the loaded list.
     */
    override fun onSelectAll() {
        multiSelector.putPositions((0 until items.size).toList())
        recyclerViewAdapter.notifyDataSetChanged()
    }

    override fun deleteItems(selectedPositions: List<Int>) {
        if (selectedPositions.isNotEmpty()) {
            (activity as AppCompatActivity).showProgressDialog(Bundle(), null, null)

            // Positions that hold a placeholder are skipped, so only loaded series are deleted.
            val positions = selectedPositions
            val selectedItems =
                items
                    .withIndex()
                    .filter { (idx, item) ->
                        positions.contains(idx) && item != null
                    }
                    .map { it.value!! }

            // Runs on its own thread, independent of the deletion below, cancelling any download
            // and logging one analytics event for each content of each selected series.
            Observable.create<Void> { _ ->
                val bookshelfDao = BookshelfRepository.createLocalStore(context!!)
                selectedItems.forEach {
                    val bookshelfQuery = BookshelfQuery(ContentSortKey.BY_LAST_READ_AT,
                        it.id)
                    val queryResult = bookshelfDao.findContents(bookshelfQuery)
                    queryResult.entities
                        .forEach {
                            ContentDownloadRegistry.cancel(it.id)
                            ReaderAnalytics.send(EventLog.Builder()
                                    .setScreenName(label)
                                    .setCategory("本棚")
                                    .setAction("本棚での削除")
                                    .setLabel(it.id.toString())
                                    .setCustomDimensions(mapOf(GAConstants.CustomDimension.ContentTitle to it.title))
                                    .build())
                        }
                }
            }.subscribeOn(Schedulers.newThread()).subscribe()

            // Bridges the deferred done and fail callbacks into one Unit emission or an error,
            // observed on the main thread.
            val source =
                Observable.create<Unit> { subscriber ->
                    // delete the contents of the selected series
                    ContentManager.deleteContentsOfBookshelves(context!!,
                        context!!.getSaveDirectory(),
                        BookshelfRepository.createLocalStore(context!!),
                        selectedItems)
                        .done { subscriber.onNext(Unit); subscriber.onCompleted() }
                        .fail { e -> subscriber.onError(e) }
                }
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())

            val subscriber = object : Subscriber<Unit>() {
                override fun onNext(r: Unit?) {
                    hideProgress()
                }

                // On failure the progress dialog is closed and the list is reloaded from offset 0
                // with the current sort key.
                override fun onError(e: Throwable?) {
                    hideProgress()
                    updateSortOrder(sortKey)
                }

                // Called only after a successful deletion, because onError ends the stream without
                // onCompleted.
                override fun onCompleted() {
                    // return to the default action bar
                    (activity as? BookshelvesActivity)?.run {
                        actionBarMode = actionBarMode.backButtonClicked()
                        actionBarMode.applyToViews(this)
                    }
                }

                private fun hideProgress() {
                    (activity as? AppCompatActivity)?.removeFragment(ProgressDialogFragment.getProgressTag())
                }
            }

            source.subscribe(subscriber)
        }
    }

    /**
     * Runs on the loader thread; when undownloaded items are hidden, a series stays only if at
     * least one of its contents resolves to a non-null content that is not undownloaded.
     */
    private fun filterSeriesList(series: List<Series>): List<Series> {
        val dao = BookshelfRepository.createLocalStore(context!!)
        val seriesShown = mutableListOf<Series>()
        series.forEach { s ->
            val contentFilter =  if (!showUndownloadedItems) {
                val contentsQuery = BookshelfQuery(ContentSortKey.BY_ORDER_IN_SERIES,
                    s.id)
                val queryResult = dao.findContents(contentsQuery)
                    queryResult.entities.map { ContentManager.getContent(context!!, it.id) }
                            .any { it != null && !it.isUndownloaded }
            } else {
                true
            }
            if (contentFilter) {
                seriesShown.add(s)
            }
        }
        return seriesShown
    }

    /**
     * Receives one page per load; doOnNext has already advanced loadOffset before onNext runs
     * here.
     */
    inner class LoadSeriesSubscriber(private val key: ContentSortKey) : Subscriber<CountedEntities<Series>>() {
        override fun onNext(r: CountedEntities<Series>?) {
            if (r != null) {
                val newSeries = r.entities
                // deleting the placeholder items
                items.removeAll {it == null}
                if (newSeries.isNotEmpty()) {
                    items.addAll(newSeries)
                }
            }
            val totalCount = r?.totalCount ?: 0
            // With a total of 150, the first page of 120 rows leaves loadOffset 120, so paging
            // continues; the next 30 rows bring it to 150 and mark the end.
            if (loadOffset >= totalCount) {
                reachedEnd.set(true)
            }
            isLoading.set(false)
        }

        /**
         * Marking the end on error stops onLoadMore and the refill in onCompleted from retrying.
         */
        override fun onError(e: Throwable?) {
            AppLogger.logWarnTrace("Error")
            reachedEnd.set(true)
            updateUi()
        }

        override fun onCompleted() {
            updateUi()
            // If filtering left fewer series than a page, placeholders remain after updateUi, so
            // another page is fetched right away until the page is full or the end is reached.
            if (!reachedEnd.get() && items.any {it == null}) {
                loadSeries(key, loadOffset, PAGE_OFFSET)
            }
        }

        private fun updateUi() {
            paginatableOnScrollListener.loading = false
            isLoading.set(false)
            // Re-pads to itemsPerPage so a short page still shows placeholders.
            val sliceItems = getPageItems(items.size, itemsPerPage)
            if (sliceItems.isNotEmpty()) {
                items.addAll(sliceItems)
            }
            recyclerViewAdapter.notifyDataSetChanged()
            // The empty view appears only when neither series nor placeholders remain, that is
            // when no series were loaded and the padding added nothing.
            if (recyclerViewAdapter.itemCount == 0) {
                emptyView.visibility = View.VISIBLE
            } else {
                emptyView.visibility = View.GONE
            }
        }
    }

    /**
     * The same arguments value used as the analytics screen name also serves as this fragment's
     * label for search and delete events.
     */
    override fun getLabel(): String = readerAnalyticsScreenName
}
