/*
 * Lists a Book's table-of-contents entries in a RecyclerView, one row per entry showing its title,
 * and reports row taps by position. Each view holder registers itself as its row's click handler
 * and passes its adapter position to the listener given to the adapter.
 */
package com.talbeza.android.sh_jojo.epub

import android.content.Context
import android.content.res.Resources
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.talbeza.android.sh_jojo.R
import com.talbeza.util.epub.Book

// 目次用のRecyclerViewのAdapter
class TableOfContentsAdapter(private val context: Context, private val items: List<Book.NavItem>, private val listener: OnRowClickListener) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    private val inflater: LayoutInflater = LayoutInflater.from(context)
    private val resources: Resources = context.resources

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val v = inflater.inflate(R.layout.item_table_of_contents_row, parent, false)
        return TableOfContentsViewHolder(v, listener)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val vh = holder as TableOfContentsViewHolder
        // getOrNull leaves the row's title unchanged instead of throwing if the position is out of
        // range.
        items.getOrNull(position)?.let {
            vh.titleView.text = it.title
        }
    }

    override fun getItemCount() = items.size

    /**
     * The nest value is used as the view type, so rows with different nest values never share
     * recycled holders, even though every row is inflated from the same layout.
     */
    override fun getItemViewType(position: Int): Int {
        return items[position].nest
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }


    class TableOfContentsViewHolder(itemView: View, private val listener: OnRowClickListener) : RecyclerView.ViewHolder(itemView), View.OnClickListener {
        val titleView: TextView = itemView.findViewById(R.id.table_of_contents_row_title) as TextView

        init {
            itemView.setOnClickListener(this)
        }

        override fun onClick(v: View?) {
            if (v != null) {
                listener.onRowClick(adapterPosition)
            }
        }
    }


    interface OnRowClickListener {
        fun onRowClick(position: Int)
    }
}
