package com.android.vending.billing

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import com.talbeza.android.ebook.cashier.iab.activity.PurchaseFlowActivity
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/**
 * Registers the billing stand-in with Robolectric for the bind action the app uses, as the store app
 * would be installed on a device. ShowApp and the tests call it.
 */
object BillingStandIn {
    @JvmStatic
    fun register(app: Application): IInAppBillingService {
        val component = ComponentName(InAppBillingService.STORE_PACKAGE, InAppBillingService::class.java.name)
        val packageManager = shadowOf(app.packageManager)
        packageManager.addServiceIfNotPresent(component)
        packageManager.addIntentFilterForService(component, IntentFilter(InAppBillingService.BIND_ACTION))
        val intent = Intent(InAppBillingService.BIND_ACTION).setPackage(InAppBillingService.STORE_PACKAGE)
        val binder = Robolectric.setupService(InAppBillingService::class.java).onBind(intent)
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, component, binder)
        return IInAppBillingService.Stub.asInterface(binder)
    }

    /**
     * The store app's part in a purchase the app has started: the app's purchase flow and the store's
     * buy screen, started in that order, and the buy screen's answer (unpaid unless a test set it) back to the flow.
     */
    @JvmStatic
    fun answerPurchase(app: Application, storeAnswer: (Intent) -> Intent = { it }) {
        val flow = Robolectric.buildActivity(PurchaseFlowActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
        val buyScreen = shadowOf(Robolectric.buildActivity(BuyActivity::class.java, shadowOf(app).nextStartedActivity).create().get())
        shadowOf(flow).callOnActivityResult(1001, buyScreen.resultCode, storeAnswer(buyScreen.resultIntent))
    }
}
