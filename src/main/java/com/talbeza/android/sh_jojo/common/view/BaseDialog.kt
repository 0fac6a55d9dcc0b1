package com.talbeza.android.sh_jojo.common.view

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.View

/**
 * A dialog showing the given layout; the subclass binds its views once the layout is inflated.
 */
abstract class BaseDialog(context: Context, private val layoutId: Int) : Dialog(context) {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val view = layoutInflater.inflate(layoutId, null)
        setContentView(view)
        bindViews(view)
    }

    abstract fun bindViews(view: View)
}
