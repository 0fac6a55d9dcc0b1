package com.talbeza.android.sh_jojo.store.activity

import org.a.g

class PlayServicesErrorCallback<F>(val playServicesErrorNotifier: PlayServicesErrorNotifier)
    : g<F> {
    /**
     * The value passed in is ignored; any call shows the same error.
     */
    override fun a(f: F) {
        // Google Play Services が利用できなかったためエラーダイアログ表示
        playServicesErrorNotifier.showPlayServicesError()
    }
}
