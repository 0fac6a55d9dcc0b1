/*
 * A one-way tutorial flag kept in the package-named private SharedPreferences. setPassed stores
 * true asynchronously with apply, and isPassed returns false until then, so it has no way to
 * reset.
 */
package com.talbeza.android.sh_jojo.store.flags

import android.content.Context
import android.content.SharedPreferences

internal class TutorialTopFlagStore(context: Context) : TutorialFlagStore {
    private enum class TutorialTopKey {
        /**
         * The entry name is the preference key inside the preference file shared with
         * CoinRewardFlagStore.
         */
        HAS_TUTORIAL_TOP_PASSED
    }

    private val prefs: SharedPreferences = context.getSharedPreferences(
            context.packageName, Context.MODE_PRIVATE)

    /** フラグを設定する */
    override fun setPassed() {
        prefs.edit().putBoolean(TutorialTopKey.HAS_TUTORIAL_TOP_PASSED.name, true).apply()
    }

    /** フラグが設定されているかを取得する */
    override fun isPassed(): Boolean {
        return prefs.getBoolean(TutorialTopKey.HAS_TUTORIAL_TOP_PASSED.name, false)
    }
}
