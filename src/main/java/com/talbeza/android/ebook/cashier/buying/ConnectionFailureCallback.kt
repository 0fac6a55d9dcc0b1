package com.talbeza.android.ebook.cashier.buying

import com.talbeza.android.ebook.cashier.iab.IabServiceConnection
import com.talbeza.android.ebook.common.BaseException
import org.a.deferred.d
import org.a.g

internal class ConnectionFailureCallback(
        private val deferred: d<Boolean, BaseException, Unit>
) : g<IabServiceConnection.ServiceUnavailableException> {
    override fun a(exception: IabServiceConnection.ServiceUnavailableException) {
        // The exception is passed on as is, with no billing code added.
        deferred.b(exception)
    }
}
