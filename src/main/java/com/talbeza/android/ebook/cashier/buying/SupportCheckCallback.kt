package com.talbeza.android.ebook.cashier.buying

import com.talbeza.android.ebook.cashier.iab.billing.BillingSupportChecker
import com.talbeza.android.ebook.common.BaseException
import com.android.vending.billing.IInAppBillingService
import org.a.deferred.d
import org.a.e

internal class SupportCheckCallback(
        private val checker: BillingSupportService,
        private val predicate: (BillingSupportChecker) -> Boolean,
        private val deferred: d<Boolean, BaseException, Unit>
) : e<IInAppBillingService> {
    override fun a(service: IInAppBillingService) {
        val supportChecker = BillingSupportChecker(service, checker.context)
        // The check result is decided by the predicate rather than fixed here.
        deferred.a(predicate(supportChecker))
    }
}
