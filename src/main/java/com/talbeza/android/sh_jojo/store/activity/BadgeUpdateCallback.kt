/*
 * Turns check results from the web game bridge into set_badge JavaScript calls that run in the
 * activity's web view, one for Iggy and one for Map.
 */
package com.talbeza.android.sh_jojo.store.activity

import com.talbeza.android.sh_jojo.a.WebGameBridge

internal class BadgeUpdateCallback(private val activity: StoreWebViewActivity) : WebGameBridge.LaunchCallback {
    override fun onIggyChecked(result: Map<String, Any>) {
        // LoginBonus・ComicBonus・IggyExist のデータがすべて揃っているとき、
        // Iggy のバッジを更新する
        if (result["LoginBonus"] == null
                || result["ComicBonus"] == null
                || result["IggyExist"] == null) {
            return
        }

        // Each value is inserted through its string form, so LoginBonus 1, ComicBonus 0 and
        // IggyExist true give set_badge('Iggy', 1, 0, true).
        val js = "set_badge('Iggy', ${result["LoginBonus"]}, ${result["ComicBonus"]}, ${result["IggyExist"]})"
        activity.webViewClient.loadUrl(activity.webView, js)
    }

    override fun onMapChecked(result: Map<String, Any>) {
        // NewMarker のデータが取得できたとき、
        // Map のバッジを更新する
        if (result["NewMarker"] == null) {
            return
        }

        val js = "set_badge('Map', ${result["NewMarker"]})"
        activity.webViewClient.loadUrl(activity.webView, js)
    }
}
