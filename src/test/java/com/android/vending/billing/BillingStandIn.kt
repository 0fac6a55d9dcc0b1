package com.android.vending.billing

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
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
}
