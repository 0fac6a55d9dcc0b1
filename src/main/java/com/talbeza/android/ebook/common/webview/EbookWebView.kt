package com.talbeza.android.ebook.common.webview

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.webkit.WebView

/**
 * The WebView the store pages are shown in (the app's layouts name it). It tells its listeners of
 * horizontal scrolls and of touches.
 */
open class EbookWebView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : WebView(context, attrs) {
    interface OnScrollChangedListener {
        fun scrolled(oldScrollX: Int, newScrollX: Int)
    }

    interface OnTouchEventListener {
        fun touched(ev: MotionEvent?)
    }

    var onScrollChangedListener: OnScrollChangedListener? = null
    var onTouchEventListener: OnTouchEventListener? = null

    override fun onScrollChanged(l: Int, t: Int, oldl: Int, oldt: Int) {
        super.onScrollChanged(l, t, oldl, oldt)
        onScrollChangedListener?.scrolled(oldl, l)
    }

    override fun onTouchEvent(event: MotionEvent?): Boolean {
        onTouchEventListener?.touched(event)
        return super.onTouchEvent(event)
    }
}
