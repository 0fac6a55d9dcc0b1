/*
 * Lists the books of one series. loadPage queries the local store for that series on a new thread,
 * pairs each result with its stored body, and hands the list to SeriesLoadSubscriber on the main
 * thread. On the first load the subscriber fetches the series' recommendations from the API,
 * caches them in seriesItems and merges them through populateSeries. Later loads reuse the cached
 * list. A title sort is replaced by the order within the series, both in the query and when
 * merging.
 */
package com.talbeza.android.sh_jojo.bookshelf.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import com.talbeza.android.ebook.bookshelf.BookshelfRepository
import com.talbeza.android.ebook.bookshelf.ContentSortKey
import com.talbeza.android.ebook.bookshelf.api.BookshelfApiConfiguration
import com.talbeza.android.ebook.bookshelf.api.RecommendedContentRepository
import com.talbeza.android.ebook.bookshelf.model.Content
import com.talbeza.android.ebook.bookshelf.model.ContentSummary
import com.talbeza.android.ebook.bookshelf.model.RecommendedContent
import com.talbeza.android.ebook.bookshelf.repository.BookshelfQuery
import com.talbeza.android.ebook.common.AuthException
import com.talbeza.android.ebook.common.BaseException
import com.talbeza.android.ebook.common.CommonConfig
import com.talbeza.android.ebook.common.entities.CountedEntities
import com.talbeza.android.ebook.content.ContentManager
import com.talbeza.android.ebook.content.body.ContentBody
import com.talbeza.android.sh_jojo.bookshelf.ViewModeRepository
import com.talbeza.android.sh_jojo.common.GenericPublusApplicationActivity
import com.talbeza.android.sh_jojo.common.util.AppLogger
import org.jdeferred.DoneCallback
import org.jdeferred.FailCallback
import rx.Observable
import rx.Subscriber
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

/**
 * シリーズ内書籍一覧表示画面を表す [Fragment] です。
 */
class SeriesBookshelfFragment : AllContentsBookshelfFragment() {

    override val screenName get() = ViewModeRepository.ScreenName.IN_SERIES

    /**
     * -1 when the argument is missing.
     */
    private var seriesId: Long? = null
    /**
     * Null means recommendations are not fetched yet. After an AuthException it becomes an empty
     * list, so no refetch happens. Other failures leave it null, so the next load tries again.
     */
    private var seriesItems: List<RecommendedContent>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // getLong falls back to -1 when the key is absent, and the elvis falls back to -1 when
        // there are no arguments.
        seriesId = arguments?.getLong(showingSeriesKey, -1) ?: -1
    }

    /**
     * Clears every scroll listener on recyclerView once the superclass view is built, so none it
     * attached stay active on this screen.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        super.onCreateView(inflater, container, savedInstanceState).also { recyclerView.clearOnScrollListeners() }

    /**
     * The subclass adds no transformation, so the animation changes nothing while it runs.
     */
    fun getItemAnimation(): Animation =
        // 表示時にアニメーションさせない
        ZeroDurationAnimation().apply { duration = 0 }

    /**
     * getOrNull passes null for an out-of-range position instead of throwing. The selected flag is
     * always true.
     */
    override fun notifyItemSelected(position: Int) {
        listener?.onItemSelectionChanged(items.getOrNull(position), true)
    }

    override fun loadPage(sortKey: ContentSortKey, offset: Int?, limit: Int?, query: String?) {
        val localStoreLoadObservable = Observable.create<CountedEntities<Content>> { subscriber ->
            val localStore = BookshelfRepository.createLocalStore(context!!)
            // BY_TITLE is swapped for BY_ORDER_IN_SERIES, so a title sort shows volumes in series
            // order. Other keys pass through unchanged.
            val bookshelfQuery = BookshelfQuery(
                    if (sortKey == ContentSortKey.BY_TITLE) ContentSortKey.BY_ORDER_IN_SERIES else sortKey,
                    seriesId,
                    null,
                    60)
            // クエリがブランクなら付けない
            val normalizedQuery = normalizeQuery(query)
            // Example: "  " trims to "", which is blank, so no keyword is set. " abc " becomes
            // keyword "abc".
            if (!normalizedQuery.isNullOrBlank()) {
                bookshelfQuery.keyword = normalizedQuery!!
            }
            subscriber.onNext(localStore.findContents(bookshelfQuery))
            subscriber.onCompleted()
        }
        // Runs on the new thread. Each summary is paired with its body from ContentManager before
        // filterVisibleItems. The query's totalCount is kept even if filtering removes entries.
        val subscription = localStoreLoadObservable.map { countedEntities ->
            val items = countedEntities.entities
                    .map { Pair(it, ContentManager.getContent(context!!, it.id)) }
                    .filterVisibleItems()
            CountedEntities(items, countedEntities.totalCount)
        }.subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(SeriesLoadSubscriber(sortKey))
        subscriptions.add(subscription)
    }

    /**
     * Does nothing for a null list. Recommended items (the series' contents not bought, shown to buy
     * or sample) get a null body and are added only when not already listed by id.
     */
    fun populateSeries(apiPurchasedRecommendedItems: List<RecommendedContent>?, sortKey: ContentSortKey) {
        apiPurchasedRecommendedItems ?: return
        // Null entries are dropped first, so the id set and the sort see only real pairs. Anything
        // buildItemsForRange returns is appended after the merge.
        items.removeAll { it == null }
        // 一覧に既に存在する作品は重複して追加しない
        val forbiddenIds = items.map { it?.first?.id }.filterNotNull().toSet()
        val recommendedItems = apiPurchasedRecommendedItems.map { Pair(it, null as ContentBody?) }
                .filter { !forbiddenIds.contains(it.first.id) }
                .filterVisibleItems()
        items.addAll(recommendedItems)
        // MutableList.sortWith is stable, so items with equal order keep their relative position.
        if (sortKey == ContentSortKey.BY_TITLE && items.size > 1) {
            // タイトル順の場合は巻順で並べ直す
            items.sortWith(OrderComparator())
        }
        val nextItems = buildItemsForRange(items.size, itemsPerPage)
        if (nextItems.size > 0) items.addAll(nextItems)
    }

    // 要素が無い場合は末尾に並べる
    private class OrderComparator : Comparator<Pair<ContentSummary?, ContentBody?>?> {
        /**
         * A missing pair, summary or order counts as Int.MAX_VALUE. Example: orders 2, none, 1
         * sort as 1, 2, none.
         */
        override fun compare(o1: Pair<ContentSummary?, ContentBody?>?, o2: Pair<ContentSummary?, ContentBody?>?): Int =
                compareValues(o1?.first?.orderInSeries ?: Int.MAX_VALUE, o2?.first?.orderInSeries ?: Int.MAX_VALUE)
    }

    private class ZeroDurationAnimation : Animation()

    /**
     * ローカルの本棚から読み込んだ結果を受け取る
     */
    private inner class SeriesLoadSubscriber(private val sortKey: ContentSortKey) : Subscriber<CountedEntities<Pair<ContentSummary, ContentBody?>>?>() {

        /**
         * Merges the local results and refreshes the adapter. It then either requests
         * recommendations once or merges the cached list again for the new sort key.
         */
        override fun onNext(countedEntities: CountedEntities<Pair<ContentSummary, ContentBody?>>?) {
            countedEntities?.entities?.let { addLoadedItems(it) }
            recyclerViewAdapter.notifyDataSetChanged()
            if (seriesItems == null) {
                val purchaseRepository = CommonConfig.getPurchaseRepository(context!!)
                val service = BookshelfApiConfiguration.getInstance()
                val apiPurchasedRecommendedRepository = RecommendedContentRepository(service, purchaseRepository)
                // seriesId is set in onCreate, so the assertion holds. A missing argument sends -1
                // here.
                apiPurchasedRecommendedRepository.fetchRecommendations(seriesId!!)
                        .done(RecommendationsLoadedCallback())
                        .fail(RecommendationsErrorCallback())
            } else {
                populateSeries(seriesItems!!, sortKey)
            }
        }

        /**
         * Logs the error, then still appends any range items and updates the empty view, as
         * onCompleted does.
         */
        override fun onError(e: Throwable?) {
            AppLogger.logWarnTrace("エラー $e")
            appendAndUpdateEmptyView()
        }

        override fun onCompleted() {
            // loading is cleared here and again in both recommendation callbacks, whichever runs.
            loading.set(false)
            appendAndUpdateEmptyView()
        }

        private fun appendAndUpdateEmptyView() {
            // Appends what buildItemsForRange gives for the range after the current items. The
            // adapter is refreshed only when something was added.
            val nextItems = buildItemsForRange(items.size, itemsPerPage)
            if (nextItems.size > 0) {
                items.addAll(nextItems)
                recyclerViewAdapter.notifyDataSetChanged()
            }
            // 表示する項目が無ければemptyviewを表示
            if (recyclerViewAdapter.itemCount == 0) {
                emptyView.visibility = View.VISIBLE
            } else {
                emptyView.visibility = View.GONE
            }
        }

        /**
         * シリーズのおすすめ作品の取得結果を受け取る
         */
        private inner class RecommendationsLoadedCallback : DoneCallback<List<RecommendedContent>> {

            override fun onDone(result: List<RecommendedContent>) {
                // Sorted by orderInSeries before merging. populateSeries re-sorts the whole list
                // again only under a title sort.
                seriesItems = result.sortedWith(SeriesIndexComparator())
                populateSeries(seriesItems, sortKey)
                loading.set(false)
                recyclerViewAdapter.notifyDataSetChanged()
            }

            private inner class SeriesIndexComparator : Comparator<RecommendedContent> {

                override fun compare(o1: RecommendedContent, o2: RecommendedContent): Int =
                        compareValues(o1.orderInSeries, o2.orderInSeries)
            }
        }

        /**
         * シリーズのおすすめ作品の取得に失敗した場合の処理
         */
        private inner class RecommendationsErrorCallback : FailCallback<BaseException> {

            /**
             * Neither branch refreshes the adapter. An AuthException caches an empty list so loads
             * stop retrying. The activity is notified only by the first handler to flip
             * loginErrorHandled from false to true.
             */
            override fun onFail(e: BaseException) {
                loading.set(false)
                if (e is AuthException) {
                    seriesItems = listOf()
                    (activity as? GenericPublusApplicationActivity)?.takeIf { !it.loginErrorHandled.getAndSet(true) }?.onRestored(e)
                } else {
                    AppLogger.logDebug("Recommendations for $seriesId not found. $e")
                }
            }
        }
    }

    /**
     * Key under which callers pass the series id read in onCreate.
     */
    companion object {

        // シリーズIDを渡す引数のキー
        val showingSeriesKey = "IS_SHOWING_SERIES"
    }
}
