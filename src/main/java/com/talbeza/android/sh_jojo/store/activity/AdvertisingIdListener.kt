/*
 * Promise callback that logs a trace and passes the resolved advertising info to the activity.
 */
package com.talbeza.android.sh_jojo.store.activity

import com.google.android.gms.ads.identifier.AdvertisingIdClient
import org.jdeferred.DoneCallback

internal class AdvertisingIdListener(private val activity: StoreWebViewActivity) : DoneCallback<AdvertisingIdClient.Info?> {
    override fun onDone(arg: AdvertisingIdClient.Info?) {
        // A null result makes this cast throw.
        arg as AdvertisingIdClient.Info
        StoreWebViewActivity.logTrace()
        StoreWebViewActivity.storeAdvertisingInfo(activity, arg)
    }
}
