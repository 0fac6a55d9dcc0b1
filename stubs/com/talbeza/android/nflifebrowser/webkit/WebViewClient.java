// Stand-in for the reader's forked WebKit (com.talbeza.android.nflifebrowser.webkit), which is not
// published: android.webkit.WebViewClient whose callbacks are handed on with the fork's WebView.
package com.talbeza.android.nflifebrowser.webkit;

public class WebViewClient extends android.webkit.WebViewClient {
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        return false;
    }

    public void onPageFinished(WebView view, String url) {
    }

    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
    }

    /** A sub-resource of the page (an image, a style sheet) that could not be loaded. */
    public void onReceivedLoadError(WebView view, String failingUrl, String description) {
    }

    @Override
    public final boolean shouldOverrideUrlLoading(android.webkit.WebView view, String url) {
        return shouldOverrideUrlLoading(WebView.of(view), url);
    }

    @Override
    public final void onPageFinished(android.webkit.WebView view, String url) {
        onPageFinished(WebView.of(view), url);
    }

    @Override
    public final void onReceivedError(android.webkit.WebView view, int errorCode, String description,
                                      String failingUrl) {
        onReceivedError(WebView.of(view), errorCode, description, failingUrl);
    }

    @Override
    public final void onReceivedError(android.webkit.WebView view, android.webkit.WebResourceRequest request,
                                      android.webkit.WebResourceError error) {
        if (request.isForMainFrame()) {
            onReceivedError(WebView.of(view), error.getErrorCode(), String.valueOf(error.getDescription()),
                    request.getUrl().toString());
        } else {
            onReceivedLoadError(WebView.of(view), request.getUrl().toString(), String.valueOf(error.getDescription()));
        }
    }
}
