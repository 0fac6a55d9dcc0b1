package com.talbeza.android.ebook.cashier.buying

import android.content.Context
import com.talbeza.android.ebook.cashier.iab.IabServiceConnection
import com.talbeza.android.ebook.cashier.iab.billing.BillingSupportChecker
import com.talbeza.android.ebook.common.BaseException
import org.a.deferred.d
import org.a.k

internal class BillingSupportService(val context: Context) {
    private val tag = javaClass.simpleName

    fun checkBillingSupport(): k<Boolean, BaseException, Unit> {
        val predicate: (BillingSupportChecker) -> Boolean = SupportPredicate
        val deferred = d<Boolean, BaseException, Unit>()
        // Both callbacks share one deferred, which is returned to the caller so the outcome comes
        // through it.
        IabServiceConnection.connect(context)
                .a(SupportCheckCallback(checker = this, predicate = predicate, deferred = deferred))
                .a(ConnectionFailureCallback(deferred = deferred))
        return deferred
    }

    companion object {
        private const val TIMEOUT_MS = 60000L
    }
}
