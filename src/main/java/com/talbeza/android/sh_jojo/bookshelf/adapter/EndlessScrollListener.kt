/*
 * Asks for more items when a RecyclerView using a LinearLayoutManager nears its end, calling
 * onLoadMore once per load cycle until a subclass clears loading.
 */
package com.talbeza.android.sh_jojo.bookshelf.adapter

import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView

abstract class EndlessScrollListener(var visibleThreshold: Int) : RecyclerView.OnScrollListener() {

    // Reset to false by subclasses once the requested items have been loaded
    var loading = true

    final override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
        super.onScrolled(recyclerView, dx, dy)

        val layoutManager = recyclerView.layoutManager
        if (layoutManager !is LinearLayoutManager) return

        val visibleItemCount = recyclerView.childCount
        val totalItemCount = layoutManager.itemCount
        val pastVisiblesItems = layoutManager.findFirstVisibleItemPosition()

        // Example: with 50 items, 10 visible and the first at 35, a threshold of 5 gives 40 <= 40,
        // so a load starts.
        if (!loading && totalItemCount - visibleItemCount <= pastVisiblesItems + visibleThreshold) {
            onLoadMore()
            loading = true
        }
    }

    abstract fun onLoadMore()
}
