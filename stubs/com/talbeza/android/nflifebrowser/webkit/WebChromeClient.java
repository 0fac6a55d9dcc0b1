// Stand-in for the reader's forked WebKit (com.talbeza.android.nflifebrowser.webkit), which is not
// published: android.webkit.WebChromeClient whose alerts are handed on with the fork's WebView. The
// fork's own text selection engine is not here, so the selection callbacks are never called.
package com.talbeza.android.nflifebrowser.webkit;

public class WebChromeClient extends android.webkit.WebChromeClient {
    public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
        return false;
    }

    public void onSelectionStart(WebView view) {
    }

    public void onSelectionMove(WebView view) {
    }

    public void onSelectionDone(WebView view) {
    }

    @Override
    public final boolean onJsAlert(android.webkit.WebView view, String url, String message,
                                   android.webkit.JsResult result) {
        return onJsAlert(WebView.of(view), url, message, new JsResult(result));
    }
}
