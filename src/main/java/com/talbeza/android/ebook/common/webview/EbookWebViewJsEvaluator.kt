package com.talbeza.android.ebook.common.webview

import android.annotation.SuppressLint
import android.webkit.ValueCallback
import android.webkit.WebView

/**
 * Runs scripts in the store page, which it can reach back through the interface `name`.
 */
class EbookWebViewJsEvaluator(private val name: String) {

    @SuppressLint("JavascriptInterface", "AddJavascriptInterface")
    fun addInterface(view: WebView) {
        view.addJavascriptInterface(this, name)
    }

    /** Runs on the view's own thread, whichever thread calls (e.g. the page's JavaScript interface). */
    fun evaluate(view: WebView, script: String, callback: ValueCallback<String>?) {
        view.post { view.evaluateJavascript(script, callback) }
    }
}
