package com.talbeza.android.sh_jojo.common

import com.talbeza.android.ebook.common.BaseException
import com.solvania.pusher.PusherException
import com.solvania.pusher.b
import com.solvania.pusher.k
import org.a.deferred.d

// Push communication
object PusherContext {

    enum class Keys {
        isReceivePush
    }

    @JvmStatic
    fun fetchReceivePushEnabled(): org.a.k<Boolean, BaseException, Unit> {

        val deferred: d<Boolean, BaseException, Unit> = d()

        b.a(HashMap<String, Any>()
                .apply {
                    // The request asks for the isReceivePush setting by sending its key with the
                    // value 1.
                    this[Keys.isReceivePush.name] = 1
                },
        object: k {
            override fun a(response: MutableMap<String, Any>) {
                // A missing or non-Boolean value is treated as enabled (true).
                val enabled  = response[Keys.isReceivePush.name] as? Boolean ?: true
                deferred.a(enabled)
            }

            override fun a(exception: PusherException) {
                deferred.b(BaseException(exception))
            }
        })

        // Returned as a promise. It settles once, from whichever callback fires, and a
        // PusherException is wrapped in BaseException.
        return deferred
    }
}
