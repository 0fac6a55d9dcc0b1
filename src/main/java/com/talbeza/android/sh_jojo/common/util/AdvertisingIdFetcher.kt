/*
 * Fetches the advertising ID info through a jdeferred promise that resolves with it or fails with
 * the thrown error.
 */
package com.talbeza.android.sh_jojo.common.util

import android.content.Context
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import org.jdeferred.android.AndroidDeferredManager
import org.jdeferred.Promise
import java.util.concurrent.Callable

object AdvertisingIdFetcher {

	@JvmStatic
	fun loadAdvertisingIdInfo(context: Context): Promise<AdvertisingIdClient.Info?, Throwable, Void?> {
		val deferredManager = AndroidDeferredManager()
		// The blocking lookup runs inside the Callable handed to the manager.
		return deferredManager.`when`(Callable<AdvertisingIdClient.Info> {
			AdvertisingIdClient.getAdvertisingIdInfo(context)
		})
	}
}
