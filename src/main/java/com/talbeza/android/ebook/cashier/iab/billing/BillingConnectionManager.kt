/*
 * Keeps one shared manager per process, created lazily from the application context, that maps
 * request key strings to listeners told of a purchase result or a dismissal. Callers put a
 * listener into the public map before a request and call removeListener for that key when it ends;
 * otherwise entries stay in the map.
 */
package com.talbeza.android.ebook.cashier.iab.billing

import android.content.Context
import android.content.Intent

/**
 * 購入処理の結果を受け取るリスナをリクエストごとに管理するクラス
 */
class BillingConnectionManager(private val context: Context) {

    // リクエストごとのリスナを保持
    val listeners = HashMap<String, BillingListener>()

    /**
     * 購入処理を行う要素へ実行結果を通知する際に使用するListener
     */
    interface BillingListener {
        fun onPurchaseResult(requestCode: Int, data: Intent?)
        fun onDismissed()
    }

    /**
     * 引数で指定した requestCode のリスナを削除する。
     * @param requestCode 購入処理時のリクエストコード
     */
    fun removeListener(requestCode: String) {
        // Removing a key that is not in the map does nothing.
        listeners.remove(requestCode)
    }

    companion object BillingConnectionManagerCompanion {
        private var instance: BillingConnectionManager? = null

        /**
         * Returns null until setInstance or getInstance(context) has stored a manager.
         */
        fun getInstance(): BillingConnectionManager? = instance
        fun setInstance(instance: BillingConnectionManager?) {
            this.instance = instance
        }

        /**
         * Uses the application context so the singleton holds no Activity, and checks for null
         * inside the lock so two threads can't each build a manager; after setInstance(null) the
         * next call builds a new one.
         */
        fun getInstance(context: Context): BillingConnectionManager {
            synchronized(this) {
                if (getInstance() == null) {
                    setInstance(BillingConnectionManager(context.applicationContext))
                }
            }
            return getInstance()!!
        }
    }

}
