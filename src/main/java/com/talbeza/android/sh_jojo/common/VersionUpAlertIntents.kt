package com.talbeza.android.sh_jojo.common

import android.content.Context
import android.content.Intent

/**
 * Intents of the version-up alert. They may be started from the application context, so they open
 * in a new task.
 */
object VersionUpAlertIntents {
    @JvmStatic
    fun createForcedVersionUpAlertIntent(context: Context, latestVersion: Int): Intent =
            createIntent(context, latestVersion, false)

    @JvmStatic
    fun createVersionUpAlertIntent(context: Context, latestVersion: Int): Intent =
            createIntent(context, latestVersion, true)

    private fun createIntent(context: Context, latestVersion: Int, canBeLater: Boolean): Intent {
        return Intent(context, VersionUpAlertActivity::class.java)
                .putExtra(VersionUpAlertActivity.ExtraKey.LATEST_VERSION.name, latestVersion)
                .putExtra(VersionUpAlertActivity.ExtraKey.CAN_BE_LATER.name, canBeLater)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    }
}
