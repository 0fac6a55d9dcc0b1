/*
 * Reports, as a promise, whether the bound billing service supports in-app or subscription
 * purchases. checkBillingSupport opens an IabServiceConnection. On success, SupportCheckCallback
 * runs SupportPredicate against a checker built from the service and resolves with the answer. On
 * failure, ConnectionFailureCallback rejects with the connection's exception.
 */
package com.talbeza.android.ebook.cashier.buying

import android.content.Context
import com.talbeza.android.ebook.cashier.iab.IabServiceConnection
import com.talbeza.android.ebook.cashier.iab.billing.BillingSupportChecker
import com.talbeza.android.ebook.common.BaseException
import org.jdeferred.Promise
import org.jdeferred.impl.DeferredObject

/**
 * The name its callers use.
 */
typealias BillingSupportChecker = BillingSupportService

class BillingSupportService(val context: Context) {
    private val tag = javaClass.simpleName

    fun checkBillingSupport(): Promise<Boolean, BaseException, Unit> {
        val predicate: (BillingSupportChecker) -> Boolean = SupportPredicate
        val deferred = DeferredObject<Boolean, BaseException, Unit>()
        IabServiceConnection.connect(context)
                .done(SupportCheckCallback(checker = this, predicate = predicate, deferred = deferred))
                .fail(ConnectionFailureCallback(deferred = deferred))
        // The promise is returned before the connection settles, so callers must attach done/fail
        // handlers to get the answer.
        return deferred
    }

    companion object {
        private const val TIMEOUT_MS = 60000L
    }
}
