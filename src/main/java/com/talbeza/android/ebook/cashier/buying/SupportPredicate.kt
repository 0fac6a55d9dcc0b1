/*
 * Treats billing as supported when either in-app or subscription purchases are supported; the
 * subscription check runs only if in-app is unsupported.
 */
package com.talbeza.android.ebook.cashier.buying

import com.talbeza.android.ebook.cashier.iab.billing.BillingBase
import com.talbeza.android.ebook.cashier.iab.billing.BillingSupportChecker

internal object SupportPredicate : (BillingSupportChecker) -> Boolean {
    override fun invoke(checker: BillingSupportChecker): Boolean {
        return checker.isSupported(BillingBase.INAPP_TYPE) || checker.isSupported(BillingBase.SUBS_TYPE)
    }
}
