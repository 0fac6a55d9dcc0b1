/*
 * Reads version-alert timing from the private shared preferences named after the package, using
 * the names of the Keys enum as preference keys.
 */
package com.talbeza.android.sh_jojo.common.preference

import android.content.Context
import android.content.SharedPreferences
import com.talbeza.android.sh_jojo.common.util.Duration
import java.util.Calendar
import java.util.Date

class SharedPreferencesVersionRepository(context: Context) {
    enum class Keys {
        FORCED_VERSION,
        RECOMMENDED_VERSION,
        LATEST_RECOMMENDED_ALERTED_AT,
    }

    val preferences: SharedPreferences = context.getSharedPreferences(context.packageName, Context.MODE_PRIVATE)

    /**
     * Adds duration, with duration.unit passed as the Calendar field, to the stored last-alert
     * time, and is true only when that moment falls strictly before date. With nothing stored it
     * starts from epoch millisecond 0, so any present-day date is due.
     */
    fun isRecommendedAlertDue(date: Date, duration: Duration): Boolean {
        val d = Date(preferences.getLong(Keys.LATEST_RECOMMENDED_ALERTED_AT.name, 0))
        val calendar = Calendar.getInstance()
        calendar.time = d

        calendar.add(duration.unit, duration.value)
        return calendar.time.before(date)
    }
}
