package com.talbeza.android.sh_jojo

import android.content.Context
import com.talbeza.android.PUBLUSReaderAnalytics.ReaderAnalytics
import com.talbeza.android.ebook.common.EbookCookieManager
import com.talbeza.android.sh_jojo.common.AppURLs

object UserIdSetter {

    /**
     * API に対するトラッキング ID を匿名ユーザ ID に設定します。
     *
     * @param context [Context]
     * @return トラッキング ID が設定されたら true
     */
    public fun setUserIdFromTrackingId(context: Context): Boolean {
        val cookieManager = EbookCookieManager.getInstance()
        val cookieMap = cookieManager.getCookieMap(AppURLs.API.ROOT.getURL(context).toURI())
        // The ID is read from the API root's tracking_id cookie. If the cookie is absent, null
        // goes to setUserId and false is returned.
        val trackingId = cookieMap["tracking_id"] as String?
        ReaderAnalytics.setUserId(trackingId)
        return trackingId != null
    }
}
