/*
 * Success half of the support check: it builds a BillingSupportChecker from the bound service and
 * the owning service's context, then resolves the deferred with the predicate's answer. The rule
 * for which billing types count lives in the predicate, not here.
 */
package com.talbeza.android.ebook.cashier.buying

import com.talbeza.android.ebook.cashier.iab.billing.BillingSupportChecker
import com.talbeza.android.ebook.common.BaseException
import com.android.vending.billing.IInAppBillingService
import org.jdeferred.DoneCallback
import org.jdeferred.impl.DeferredObject

internal class SupportCheckCallback(
        private val checker: BillingSupportService,
        private val predicate: (BillingSupportChecker) -> Boolean,
        private val deferred: DeferredObject<Boolean, BaseException, Unit>
) : DoneCallback<IInAppBillingService> {
    override fun onDone(service: IInAppBillingService) {
        val supportChecker = BillingSupportChecker(service, checker.context)
        deferred.resolve(predicate(supportChecker))
    }
}
