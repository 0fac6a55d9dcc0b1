/*
 * Asks the Play in-app billing service whether this app's package supports a given item type at
 * API_VERSION, and turns the response code into a boolean.
 */
package com.talbeza.android.ebook.cashier.iab.billing

import android.content.Context
import android.os.RemoteException
import com.android.vending.billing.IInAppBillingService

/**
 * Google Play 課金サービスAPIを使用可能か否かをチェックするアダプタ
 */
internal class BillingSupportChecker (private val billingService: IInAppBillingService, private val context: Context) : BillingBase() {

    /**
     * Google Play 課金サービスAPIが使用可能か否かのチェック
     * @return 使用可能であれば true、使用不可能であれば false を返す
     */
    fun isSupported(itemType: String): Boolean {
        return try {
            val response = billingService.isBillingSupported(API_VERSION, context.packageName, itemType)
            // Every response code other than RESULT_OK counts as unsupported.
            response == RESULT_OK
        }
        catch (e: RemoteException) {
            // A failed remote call to the billing service is reported as unsupported instead of
            // being thrown.
            false
        }
    }

}
