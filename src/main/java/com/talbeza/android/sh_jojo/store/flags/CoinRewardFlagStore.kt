/*
 * A one-way boolean flag kept in the app's private SharedPreferences file named after the package.
 * setPassed writes true asynchronously with apply, and isPassed reads it with false as the
 * default, so nothing here ever clears it.
 */
package com.talbeza.android.sh_jojo.store.flags

import android.content.Context
import android.content.SharedPreferences

internal class CoinRewardFlagStore(context: Context) : PassedFlagStore {
    private enum class CoinRewardKey {
        /**
         * The entry name is the preference key; it shares the preference file with
         * TutorialTopFlagStore, which uses a different key.
         */
        HAS_COIN_REWARD_PASSED
    }

    private val prefs: SharedPreferences = context.getSharedPreferences(
            context.packageName, Context.MODE_PRIVATE)

    /** フラグを設定する */
    override fun setPassed() {
        prefs.edit().putBoolean(CoinRewardKey.HAS_COIN_REWARD_PASSED.name, true).apply()
    }

    /** フラグが設定されているかを取得する */
    override fun isPassed(): Boolean {
        return prefs.getBoolean(CoinRewardKey.HAS_COIN_REWARD_PASSED.name, false)
    }
}
