/*
 * The coin endpoints of the store API stand-in server (the store's server can't be had): the coin
 * product list from stubs/data/coin_products.json, and receipt verification, which accepts a receipt
 * only as the billing stand-in issued it, and each one once.
 */
package server

import com.android.vending.billing.InAppBillingService
import org.json.JSONArray
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

object CoinEndpoints {
    private val credited = HashSet<String>()

    /** The status and JSON body for a coin endpoint, or null for any other path. */
    @JvmStatic
    fun answer(method: String, path: String, form: Map<String, String>): Pair<Int, String>? = when {
        method == "GET" && path == "/api/v1/coin/products" -> {
            val coins = JSONArray(InAppBillingService.products().map { JSONObject().put("id", it.getString("productId")) })
            200 to JSONObject()
                .put("response", JSONObject().put("product_coins", coins))
                .put("count", coins.length())
                .put("server_time", serverTime()).toString()
        }
        method == "POST" && path == "/api/v1/me/coin/android/buy" -> {
            val receipt = form["receipt"]
            val fresh = InAppBillingService.isIssued(receipt, form["signature"]) && synchronized(credited) { credited.add(receipt!!) }
            if (fresh) {
                200 to JSONObject().put("server_time", serverTime()).toString()
            } else {
                422 to JSONObject().put("error", "invalid_receipt")
                    .put("error_description", "The receipt was not issued by the store or was used already.").toString()
            }
        }
        else -> null
    }

    private fun serverTime(): String = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US)
        .apply { timeZone = TimeZone.getTimeZone("UTC") }.format(Date())
}
