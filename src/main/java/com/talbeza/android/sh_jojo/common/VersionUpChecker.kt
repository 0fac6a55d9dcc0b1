package com.talbeza.android.sh_jojo.common

import android.content.Context
import com.talbeza.android.ebook.version.VersionGate
import com.talbeza.android.sh_jojo.common.preference.SharedPreferencesVersionRepository

/**
 * Compares this app's version with the forced and recommended versions the API last reported (kept
 * by VersionUpAlertActivity) and opens the matching alert.
 */
object VersionUpChecker {
    /**
     * The forced alert wins; the recommended one is checked only when no forced update is needed.
     */
    @JvmStatic
    fun checkVersionUp(context: Context) {
        if (!checkForcedVersionUp(context)) {
            checkRecommendedVersionUp(context)
        }
    }

    /**
     * @return true when the forced alert was opened: this version is older than the forced one.
     */
    @JvmStatic
    fun checkForcedVersionUp(context: Context): Boolean {
        val forcedVersion = readVersion(context, SharedPreferencesVersionRepository.Keys.FORCED_VERSION)
        if (forcedVersion != null && VersionGate.isVersionOlderThan(forcedVersion)) {
            context.startActivity(VersionUpAlertIntents.createForcedVersionUpAlertIntent(context, forcedVersion))
            return true
        }
        return false
    }

    /**
     * Opens the recommended alert when this version is older; the alert itself keeps its interval.
     */
    @JvmStatic
    fun checkRecommendedVersionUp(context: Context) {
        val recommendedVersion = readVersion(context, SharedPreferencesVersionRepository.Keys.RECOMMENDED_VERSION)
        if (recommendedVersion != null && VersionGate.isVersionOlderThan(recommendedVersion)) {
            context.startActivity(VersionUpAlertIntents.createVersionUpAlertIntent(context, recommendedVersion))
        }
    }

    private fun readVersion(context: Context, key: SharedPreferencesVersionRepository.Keys): Int? {
        val preferences = SharedPreferencesVersionRepository(context).preferences
        return if (preferences.contains(key.name)) preferences.getInt(key.name, 0) else null
    }
}
