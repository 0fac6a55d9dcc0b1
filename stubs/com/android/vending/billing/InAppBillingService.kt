/*
 * Stand-in for the store app's in-app billing service (API version 3), which can't be had. It knows
 * the coin SKUs of stubs/data/coin_products.json (or -Dstore.data) and keeps the purchases it issues
 * in this process. It answers unpaid: a buy flow ends as cancelled by the user unless a test's own call to
 * setNextPurchasePaid() comes first. The store API stand-in checks receipts with isIssued().
 */
package com.android.vending.billing

import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.os.Bundle
import android.os.IBinder
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.security.MessageDigest
import java.util.Base64
import java.util.UUID

class InAppBillingService : Service() {

    private val binder = object : IInAppBillingService.Stub() {
        override fun isBillingSupported(apiVersion: Int, packageName: String?, type: String?): Int =
            if (apiVersion >= 3 && type == INAPP) RESULT_OK else RESULT_BILLING_UNAVAILABLE

        override fun getSkuDetails(apiVersion: Int, packageName: String?, type: String?, skusBundle: Bundle?): Bundle {
            val ids = skusBundle?.getStringArrayList(ITEM_ID_LIST) ?: return response(RESULT_DEVELOPER_ERROR)
            val details = products().filter { it.getString("productId") in ids && it.getString("type") == type }
            return response(RESULT_OK).apply { putStringArrayList(DETAILS_LIST, ArrayList(details.map { it.toString() })) }
        }

        override fun getBuyIntent(apiVersion: Int, packageName: String?, sku: String?, type: String?,
                                  developerPayload: String?): Bundle {
            if (products().none { it.getString("productId") == sku && it.getString("type") == type }) {
                return response(RESULT_ITEM_UNAVAILABLE)
            }
            if (synchronized(owned) { owned.values.any { it.getString("productId") == sku } }) {
                return response(RESULT_ITEM_ALREADY_OWNED)
            }
            val buy = Intent(this@InAppBillingService, BuyActivity::class.java)
                .putExtra(EXTRA_PACKAGE, packageName)
                .putExtra(EXTRA_SKU, sku)
                .putExtra(EXTRA_PAYLOAD, developerPayload)
            val pendingIntent = PendingIntent.getActivity(this@InAppBillingService, 0, buy,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
            return response(RESULT_OK).apply { putParcelable(BUY_INTENT, pendingIntent) }
        }

        override fun getPurchases(apiVersion: Int, packageName: String?, type: String?, continuationToken: String?): Bundle {
            val mine = synchronized(owned) { owned.values.filter { it.getString("packageName") == packageName } }
            return response(RESULT_OK).apply {
                putStringArrayList(ITEM_LIST, ArrayList(mine.map { it.getString("productId") }))
                putStringArrayList(DATA_LIST, ArrayList(mine.map { it.toString() }))
                putStringArrayList(SIGNATURE_LIST, ArrayList(mine.map { sign(it.toString()) }))
            }
        }

        override fun consumePurchase(apiVersion: Int, packageName: String?, purchaseToken: String?): Int =
            if (synchronized(owned) { owned.remove(purchaseToken) } != null) RESULT_OK else RESULT_ITEM_NOT_OWNED
    }

    override fun onBind(intent: Intent?): IBinder = binder

    companion object {
        const val BIND_ACTION = "com.android.vending.billing.InAppBillingService.BIND"
        const val STORE_PACKAGE = "com.android.vending"
        private const val INAPP = "inapp"
        private const val RESULT_OK = 0
        private const val RESULT_USER_CANCELED = 1
        private const val RESULT_BILLING_UNAVAILABLE = 3
        private const val RESULT_ITEM_UNAVAILABLE = 4
        private const val RESULT_DEVELOPER_ERROR = 5
        private const val RESULT_ITEM_ALREADY_OWNED = 7
        private const val RESULT_ITEM_NOT_OWNED = 8
        private const val ITEM_ID_LIST = "ITEM_ID_LIST"
        private const val DETAILS_LIST = "DETAILS_LIST"
        private const val BUY_INTENT = "BUY_INTENT"
        private const val ITEM_LIST = "INAPP_PURCHASE_ITEM_LIST"
        private const val DATA_LIST = "INAPP_PURCHASE_DATA_LIST"
        private const val SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST"
        internal const val EXTRA_PACKAGE = "package"
        internal const val EXTRA_SKU = "sku"
        internal const val EXTRA_PAYLOAD = "payload"

        /** Purchases issued and not consumed yet, by purchase token. */
        private val owned = LinkedHashMap<String, JSONObject>()
        /** Every purchase this service issued, as its data, with the signature it gave. */
        private val issued = HashMap<String, String>()
        @Volatile
        private var nextPurchasePaid = false

        /** Only a test's own call: the next buy flow ends paid. */
        @JvmStatic
        fun setNextPurchasePaid() {
            nextPurchasePaid = true
        }

        /** Whether this service issued the purchase data with this signature. */
        @JvmStatic
        fun isIssued(purchaseData: String?, signature: String?): Boolean =
            purchaseData != null && signature != null && synchronized(owned) { issued[purchaseData] } == signature

        /** The coin SKUs, each with its details. */
        @JvmStatic
        fun products(): List<JSONObject> {
            val array = JSONArray(File(System.getProperty("store.data", "stubs/data"), "coin_products.json").readText())
            return (0 until array.length()).map { array.getJSONObject(it) }
        }

        /** The buy screen's result: a purchase when this one is paid, else the user's cancel. */
        internal fun buy(packageName: String?, sku: String?, payload: String?): Intent {
            if (!nextPurchasePaid) {
                return Intent().putExtra("RESPONSE_CODE", RESULT_USER_CANCELED)
            }
            nextPurchasePaid = false
            val token = UUID.randomUUID().toString()
            val purchase = JSONObject()
                .put("autoRenewing", false)
                .put("orderId", "GPA.$token")
                .put("packageName", packageName)
                .put("productId", sku)
                .put("purchaseTime", System.currentTimeMillis())
                .put("purchaseState", 0)
                .put("developerPayload", payload)
                .put("purchaseToken", token)
            val data = purchase.toString()
            synchronized(owned) {
                owned[token] = purchase
                issued[data] = sign(data)
            }
            return Intent()
                .putExtra("RESPONSE_CODE", RESULT_OK)
                .putExtra("INAPP_PURCHASE_DATA", data)
                .putExtra("INAPP_DATA_SIGNATURE", sign(data))
        }

        /** A digest of the data stands for the store's signature; no key is involved. */
        private fun sign(data: String): String =
            Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256").digest(data.toByteArray()))

        private fun response(code: Int) = Bundle().apply { putInt("RESPONSE_CODE", code) }
    }
}
