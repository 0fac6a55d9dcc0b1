/*
 * Controls the table of contents panel: a container layout, a RecyclerView list and a close
 * button. The container and list are looked up lazily, while the close button is wired at
 * construction; it hides the container and then calls closeListener if one is set. hide() logs the
 * screen stop and hides the container. onRestoreState reads back the shown flag and the scroll
 * position, using false and 0 when there is no bundle.
 */
package com.talbeza.android.sh_jojo.epub

import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.support.v7.widget.DividerItemDecoration
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import com.talbeza.android.PUBLUSReaderAnalytics.ReaderAnalytics
import com.talbeza.android.PUBLUSReaderAnalytics.log.ScreenLog
import com.talbeza.android.sh_jojo.R
import com.talbeza.android.sh_jojo.common.GenericPublusApplicationActivity
import com.talbeza.android.sh_jojo.common.delegate.ActivityDelegate
import com.talbeza.android.sh_jojo.common.delegate.findViewById

/**
 * The RecyclerView of TOC (Table Of Contents) are displayed in this class.
 */

internal class TableOfContentsController(override val activity: GenericPublusApplicationActivity) : ActivityDelegate {

    /**
     * Flag whether TableOfContents is presented
     */
    var tableOfContentsShown = false

    /**
     * TableOfConentsが消された時に呼ばれる
     */
    var closeListener: View.OnClickListener? = null

    /**
     * Lazy, so the string resource is read only when analytics first needs the screen name.
     */
    internal val screenName: String by lazy {
        activity.getString(R.string.screen_name_table_of_contents)
    }

    val tableOfContentsContainer: LinearLayout by lazy {
        findViewById(R.id.epub_viewer_table_of_contents) as LinearLayout
    }


    init {
        // Runs at construction, so the layout must already contain the close button.
        val closeButton = findViewById(R.id.epub_viewer_table_of_contents_close_button) as Button
        // Set close text button
        closeButton.setOnClickListener { view ->
            tableOfContentsContainer.visibility = View.GONE
            // The container is hidden whether or not a listener is set. Unlike hide(), this path
            // sends no screen stop log.
            if (closeListener != null) {
                closeListener!!.onClick(view)
            }
        }
    }

    /**
     * 目次のRecyclerViewを取得して設定する
     */
    val tableOfContentsRecyclerView: RecyclerView by lazy {
        (findViewById(R.id.table_of_contents_recyclerview) as RecyclerView).also { r ->
            r.layoutManager = LinearLayoutManager(activity)
            // Disables item change animations.
            r.itemAnimator = null
            val dividerItemDecoration = DividerItemDecoration(r.context, DividerItemDecoration.VERTICAL)
            // The !! throws if the divider drawable cannot be loaded.
            dividerItemDecoration.setDrawable(ContextCompat.getDrawable(activity, R.drawable.epub_viewer_table_of_cotnents_rows_divider)!!)
            r.addItemDecoration(dividerItemDecoration)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        if (savedInstanceState != null) {
            savedInstanceState.putBoolean(TableOfContentsKey.IS_TABLE_OF_CONTENTS_SHOWN.name, tableOfContentsContainer.visibility == View.VISIBLE)
        }
        if (savedInstanceState != null) {
            savedInstanceState.putInt(TableOfContentsKey.TABLE_OF_CONTENTS_SCROLL_POSITION.name, (tableOfContentsRecyclerView.layoutManager as LinearLayoutManager).findFirstVisibleItemPosition())
        }
    }

    override fun onRestoreState(savedInstanceState: Bundle?) {
        // This only sets the flag; the container's visibility is left unchanged.
        tableOfContentsShown = savedInstanceState?.getBoolean(TableOfContentsKey.IS_TABLE_OF_CONTENTS_SHOWN.name, false) ?: false

         // Table of contents
        val tableOfContentsScrollPosition = savedInstanceState?.getInt(TableOfContentsKey.TABLE_OF_CONTENTS_SCROLL_POSITION.name, 0) ?: 0
        (tableOfContentsRecyclerView.layoutManager as LinearLayoutManager).scrollToPosition(tableOfContentsScrollPosition)
    }

    override fun onDestroy() {
    }

    /**
     * 目次を隠す
     */
    fun hide() {
        // Logs the screen stop, pairing with a start logged elsewhere under the same screen name.
        ReaderAnalytics.send(ScreenLog.stop(screenName))
        tableOfContentsContainer.visibility = View.GONE
    }

    /**
     * The constant names serve as Bundle keys for the saved state.
     */
    private enum class TableOfContentsKey {
        IS_TABLE_OF_CONTENTS_SHOWN,
        TABLE_OF_CONTENTS_SCROLL_POSITION
    }
}
