/*
 * Fail-callback that ignores the rejection value and shows the Google Play Services error dialog
 * through the notifier.
 */
package com.talbeza.android.sh_jojo.store.activity

import org.jdeferred.FailCallback

class PlayServicesErrorCallback<F>(val playServicesErrorNotifier: PlayServicesErrorNotifier)
    : FailCallback<F> {
    override fun onFail(f: F) {
        // Google Play Services が利用できなかったためエラーダイアログ表示
        playServicesErrorNotifier.showPlayServicesError()
    }
}
