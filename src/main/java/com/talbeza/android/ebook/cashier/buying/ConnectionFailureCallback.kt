/*
 * When the billing service connection fails, rejects the support-check deferred with the
 * connection's own ServiceUnavailableException, unwrapped, which the deferred accepts as a
 * BaseException.
 */
package com.talbeza.android.ebook.cashier.buying

import com.talbeza.android.ebook.cashier.iab.IabServiceConnection
import com.talbeza.android.ebook.common.BaseException
import org.jdeferred.FailCallback
import org.jdeferred.impl.DeferredObject

internal class ConnectionFailureCallback(
        private val deferred: DeferredObject<Boolean, BaseException, Unit>
) : FailCallback<IabServiceConnection.ServiceUnavailableException> {
    override fun onFail(exception: IabServiceConnection.ServiceUnavailableException) {
        deferred.reject(exception)
    }
}
