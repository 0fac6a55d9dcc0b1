/*
 * A WebView that forwards scroll changes and touch events to optional listeners, which callers set
 * as properties.
 */
package com.talbeza.android.ebook.common.webview

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.webkit.WebView

/**
 * The WebView of the store and settings pages, also inflated from layouts.
 */
class EbookWebView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : WebView(context, attrs) {

    var onScrollChangedListener: OnScrollChangedListener? = null
    var onTouchEventListener: OnTouchEventListener? = null

    override fun onScrollChanged(l: Int, t: Int, oldl: Int, oldt: Int) {
        super.onScrollChanged(l, t, oldl, oldt)
        // Only the horizontal offsets are passed on, old before new; vertical scrolling is not
        // reported.
        onScrollChangedListener?.scrolled(oldl, l)
    }

    override fun onTouchEvent(event: MotionEvent?): Boolean {
        // The listener sees each event before the WebView handles it and cannot consume it. The
        // return value still comes from super.
        onTouchEventListener?.touched(event)
        return super.onTouchEvent(event)
    }

    interface OnScrollChangedListener {
        fun scrolled(oldScrollX: Int, newScrollX: Int)
    }

    interface OnTouchEventListener {
        fun touched(ev: MotionEvent?)
    }
}
