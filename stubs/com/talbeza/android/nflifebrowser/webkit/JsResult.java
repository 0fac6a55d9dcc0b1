// Stand-in for the reader's forked WebKit (com.talbeza.android.nflifebrowser.webkit), which is not
// published: a plain wrapper of android.webkit.JsResult with the members the reader calls.
package com.talbeza.android.nflifebrowser.webkit;

public class JsResult {
    private final android.webkit.JsResult result;

    JsResult(android.webkit.JsResult result) {
        this.result = result;
    }

    public final void confirm() {
        result.confirm();
    }

    public final void cancel() {
        result.cancel();
    }
}
