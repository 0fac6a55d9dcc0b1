/*
 * Turns one Pusher request, asking whether push reception is enabled, into a jdeferred Promise.
 * The request sends isReceivePush set to 1. The handler resolves with the returned flag, or
 * rejects with the PusherException wrapped in a BaseException.
 */
package com.talbeza.android.sh_jojo.common

import com.talbeza.android.ebook.common.BaseException
import com.solvania.pusher.Pusher
import com.solvania.pusher.PusherException
import com.solvania.pusher.PusherResponseHandler
import org.jdeferred.Promise
import org.jdeferred.impl.DeferredObject

// Push communication
object PusherContext {

    enum class Keys {
        isReceivePush
    }

    @JvmStatic
    fun fetchReceivePushEnabled(): Promise<Boolean, BaseException, Unit> {

        val deferred: DeferredObject<Boolean, BaseException, Unit> = DeferredObject()

        Pusher.sendRequest(HashMap<String, Any>()
                .apply {
                    this[Keys.isReceivePush.name] = 1
                },
        object: PusherResponseHandler() {
            override fun onSuccess(response: MutableMap<String, Any>) {
                // A missing key or a non-Boolean value resolves as true.
                val enabled  = response[Keys.isReceivePush.name] as? Boolean ?: true
                deferred.resolve(enabled)
            }

            override fun onError(exception: PusherException) {
                deferred.reject(BaseException(exception))
            }
        })

        return deferred
    }
}
