package com.talbeza.android.sh_jojo.bookshelf.activity

import android.content.Context
import android.support.v7.widget.GridLayoutManager

/**
 * The bookshelf grid: a fixed number of covers per row.
 */
class FixedGridLayoutManager(context: Context, spanCount: Int) : GridLayoutManager(context, spanCount)
