/*
 * Returns the logo ImageView from the activity's layout, with a click handler attached that resets
 * the store state and reloads the main store page.
 */
package com.talbeza.android.sh_jojo.store.activity

import android.widget.ImageView
import com.talbeza.android.sh_jojo.R
import com.talbeza.android.sh_jojo.common.AppURLs

class LogoViewProvider(val activity: StoreWebViewActivity) : () -> ImageView {
    override fun invoke(): ImageView {
        //ロゴ画像クリック時の設定
        return (activity.findViewById(R.id.logo_image_view) as ImageView).apply {
            // Each invoke sets a new listener on the same view, replacing any earlier one.
            setOnClickListener {
                //「ロゴ」ボタンクリック時の処理
                activity.resetStoreState()

                //ストアWebView（Main）を再度読み込む
                activity.webView.loadUrl(AppURLs.WebView.STORE.getURL(activity).toString())
            }
        }
    }
}
