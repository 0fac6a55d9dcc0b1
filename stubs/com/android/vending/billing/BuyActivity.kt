/*
 * Stand-in for the store app's buy screen, started through the billing stand-in's BUY_INTENT. It
 * shows nothing: it answers at once with InAppBillingService.buy() (unpaid unless a test set it).
 */
package com.android.vending.billing

import android.app.Activity
import android.os.Bundle

class BuyActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val result = InAppBillingService.buy(intent.getStringExtra(InAppBillingService.EXTRA_PACKAGE),
            intent.getStringExtra(InAppBillingService.EXTRA_SKU), intent.getStringExtra(InAppBillingService.EXTRA_PAYLOAD))
        setResult(if (result.getIntExtra("RESPONSE_CODE", 0) == 0) RESULT_OK else RESULT_CANCELED, result)
        finish()
    }
}
