package com.talbeza.android.sh_jojo

/**
 * The coin reward's reminder setting; the recommended version-up alert waits the same number of days.
 */
object CoinRewardActivity {
    const val REMINDER_INTERVAL_DAYS = 7L
}
