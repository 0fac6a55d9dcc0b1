package com.talbeza.android.sh_jojo.common.util

import android.content.Context
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import org.a.task.a_2
import org.a.k
import java.util.concurrent.Callable

object AdvertisingIdFetcher {

	@JvmStatic
	fun loadAdvertisingIdInfo(context: Context): k<AdvertisingIdClient.Info?, Throwable, Void?> {
		val deferredManager = a_2()
		// getAdvertisingIdInfo blocks and must not run on the main thread, so it is passed as a
		// Callable.
		return deferredManager.a(Callable<AdvertisingIdClient.Info> {
			AdvertisingIdClient.getAdvertisingIdInfo(context)
		})
	}
}
