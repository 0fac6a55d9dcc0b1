/*
 * Hosts the purchase screen. It reads a PendingIntent and a key from the launching Intent and
 * starts that PendingIntent's sender for a result. It then hands the outcome to the listener that
 * BillingConnectionManager holds under that key. The key is saved in the activity's state so a
 * recreated activity can still find the listener. handleIntent runs only on a fresh create or a
 * new intent, not on restore, so the flow is not launched a second time. Any result, matching or
 * not, finishes the activity.
 */
package com.talbeza.android.ebook.cashier.iab.activity

import android.app.Activity
import android.app.PendingIntent
import android.content.Intent
import android.content.IntentSender
import android.os.Bundle
import com.talbeza.android.ebook.cashier.iab.billing.BillingConnectionManager
import com.talbeza.android.ebook.cashier.iab.billing.BuyIntentHolder

class PurchaseFlowActivity : Activity() {
    /** ログ出力用タグ */
    private val tag = javaClass.simpleName
    /**
     * Request code for the buy flow launch; onActivityResult passes on only results with this
     * code.
     */
    private val requestCode = 1001

    /**
     * Names the entry in BillingConnectionManager's listeners map that belongs to this flow.
     */
    private lateinit var buyIntentKey: String

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Only on a fresh start; after recreation the flow was already launched, and the key comes
        // back through onRestoreInstanceState instead.
        if (savedInstanceState == null) {
            handleIntent(intent)
        }
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        if (intent != null) handleIntent(intent)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == this.requestCode) {
            val listener = BillingConnectionManager.getInstance(this).listeners[buyIntentKey]
            listener?.onPurchaseResult(resultCode, data)
        }
        finish()
    }

    override fun onSaveInstanceState(outState: Bundle?) {
        // Keeps the key across recreation so the result can still be routed to the right listener.
        outState?.putString(BuyIntentHolder.buyIntentKey, buyIntentKey)
        super.onSaveInstanceState(outState)
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle?) {
        buyIntentKey = savedInstanceState?.getString(BuyIntentHolder.buyIntentKey) ?: ""
        super.onRestoreInstanceState(savedInstanceState)
    }

    private fun handleIntent(intent: Intent) {
        val pi: PendingIntent = intent.getParcelableExtra(BuyIntentHolder.buyIntent)
        buyIntentKey = intent.getStringExtra(BuyIntentHolder.buyIntentKey)
        "startIntentSenderForResult for $buyIntentKey"
        try {
            // The empty Intent adds no fill-in extras and the zero mask and flags leave the
            // sender's own flags as they are; if sending fails, the listener gets onDismissed
            // rather than a purchase result.
            startIntentSenderForResult(pi.intentSender, requestCode, Intent(), 0, 0, 0)
        } catch (e: IntentSender.SendIntentException) {
            val listener = BillingConnectionManager.getInstance(this).listeners[buyIntentKey]
            listener?.onDismissed()
        }
    }
}
