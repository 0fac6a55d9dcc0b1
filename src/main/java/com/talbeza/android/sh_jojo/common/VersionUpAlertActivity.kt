/*
 * Shows either a forced or a recommended update alert, chosen by an Intent extra, and records the
 * offered version in shared preferences before showing it. A forced alert always shows; once
 * answered, it opens the store listing and calls finishAffinity. A recommended alert shows only
 * when its reminder interval is due, and it closes only this activity. The dialog's tag, an enum
 * name, routes the result and dismiss callbacks back to the right case.
 */
package com.talbeza.android.sh_jojo.common

import android.content.ComponentName
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import com.talbeza.android.sh_jojo.CoinRewardActivity
import com.talbeza.android.sh_jojo.R
import com.talbeza.android.sh_jojo.common.preference.SharedPreferencesVersionRepository
import com.talbeza.android.sh_jojo.common.util.Duration
import com.talbeza.android.sh_jojo.common.util.showDialogSafely
import java.util.Calendar
import java.util.Date

internal class VersionUpAlertActivity : AppCompatActivity(), BaseDialogFragment.DialogResultListener {

    /**
     * The names serve as dialog fragment tags, so onDialogResult and onDialogDismissed can tell
     * the two alerts apart.
     */
    private enum class DialogChoice {
        FORCED,
        RECOMMENDED
    }

    enum class ExtraKey {
        LATEST_VERSION,
        CAN_BE_LATER
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // A missing CAN_BE_LATER extra defaults to false, so an Intent without it gets the forced
        // alert. A missing version is stored as 0.
        val latestVersion = intent.getIntExtra(ExtraKey.LATEST_VERSION.name, 0)
        val canBeLater = intent.getBooleanExtra(ExtraKey.CAN_BE_LATER.name, false)

        if (!canBeLater) {
            val versionRepository = SharedPreferencesVersionRepository(this)
            versionRepository.preferences.edit()
                    .putInt(SharedPreferencesVersionRepository.Keys.FORCED_VERSION.name, latestVersion)
                    .apply()

            val message = getString(R.string.error_alert_message_force_upgrade)
            showVersionUpDialog(message, canBeLater)
        } else {
            val now = Date()
            val versionRepository = SharedPreferencesVersionRepository(this)
            val days = CoinRewardActivity.REMINDER_INTERVAL_DAYS.toInt()
            // The interval is REMINDER_INTERVAL_DAYS counted in Calendar.DAY_OF_MONTH units.
            val isDue = versionRepository.isRecommendedAlertDue(now, Duration(Calendar.DAY_OF_MONTH, days))
            val editor = versionRepository.preferences.edit()
            // The version is stored on every launch, but the alert time only when the alert is
            // due. An alert that is not shown therefore does not restart the interval.
            editor.putInt(SharedPreferencesVersionRepository.Keys.RECOMMENDED_VERSION.name, latestVersion)
            if (isDue) {
                editor.putLong(SharedPreferencesVersionRepository.Keys.LATEST_RECOMMENDED_ALERTED_AT.name, now.time)
            }
            editor.apply()

            if (isDue) {
                val message = getString(R.string.alert_message_recommended_upgrade)
                showVersionUpDialog(message, canBeLater)
            } else {
                // 次の表示要件を満たしていないので、アクティビティを閉じる。
                finish()
            }
        }
    }

    private fun showVersionUpDialog(message: String, canBeLater: Boolean) {
        val (tag, dialog) = if (canBeLater) {
            val arguments = Bundle()
            arguments.putBoolean(BaseDialogFragment.KEY_CANCELABLE, true)
            arguments.putString(BaseDialogFragment.KEY_POSITIVE_LABEL, getString(R.string.VersionUp_Now))
            arguments.putString(BaseDialogFragment.KEY_NEGATIVE_LABEL, getString(R.string.VersionUp_Later))
            val title = getString(R.string.alert_title_confirmation)
            DialogChoice.RECOMMENDED.name to ConfirmDialogFragment.newInstance(this, arguments, title, message)
        } else {
            val arguments = Bundle()
            arguments.putBoolean(BaseDialogFragment.KEY_CANCELABLE, false)
            arguments.putString(BaseDialogFragment.KEY_POSITIVE_LABEL, getString(R.string.forced_version_up))
            arguments.putString(BaseDialogFragment.KEY_NEGATIVE_LABEL, null)
            val title = getString(R.string.alert_title_confirmation)
            DialogChoice.FORCED.name to ConfirmDialogFragment.newInstance(this, arguments, title, message)
        }
        // The shared result flag on BaseDialogFragment is set back to false before each new dialog
        // is shown.
        BaseDialogFragment.isResultDispatched.set(false)
        showDialogSafely(dialog, tag)
    }

    private fun openStoreListing() {
        val packageName = packageName
        val marketIntent = Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$packageName"))
        var opened = false
        // Among the apps that handle the market URI, only the Google Play Store package is
        // targeted. It is launched with an explicit component and with flags for a new task.
        val resolveInfos = packageManager.queryIntentActivities(marketIntent, 0)
        for (resolveInfo in resolveInfos) {
            val info = resolveInfo.activityInfo
            if (info.applicationInfo.packageName == "com.android.vending") {
                val componentName = ComponentName(info.applicationInfo.packageName, info.name)
                marketIntent.flags = (Intent.FLAG_ACTIVITY_NEW_TASK
                        or Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED
                        or Intent.FLAG_ACTIVITY_CLEAR_TOP)
                marketIntent.component = componentName
                startActivity(marketIntent)
                opened = true
                break
            }
        }
        // Without the Play Store app, the https listing page opens in whichever app handles web
        // links.
        if (! opened) {
            val fallBackIntent = Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=$packageName"))
            startActivity(fallBackIntent)
        }
    }

    /**
     * The store button opens the store listing; the recommended alert's "Later" only closes it.
     */
    override fun onDialogResult(tag: String?, arguments: Bundle?, resultCode: Int) {
        when (tag) {
            // The forced alert has only a positive label and cannot be cancelled, so any result
            // opens the store. finishAffinity then finishes this activity and the ones below it in
            // the task that share its affinity.
            DialogChoice.FORCED.name -> {
                // アプリ終了する時のダイアログの選択肢に応じた処理
                openStoreListing()
                finishAffinity()
            }
            DialogChoice.RECOMMENDED.name -> {
                // バージョンアップ促進ダイアログの選択肢に応じた処理
                if (resultCode == DialogInterface.BUTTON_POSITIVE) openStoreListing()
                finish()
            }
            else -> {}
        }
    }

    override fun onDialogDismissed(tag: String?, arguments: Bundle?) {
        // バージョンアップ促進ダイアログが閉じられた場合はアクティビティを閉じる。
        if (tag == DialogChoice.RECOMMENDED.name) {
            // A dismissed forced alert is ignored here, so only the recommended alert ends the
            // activity on dismissal.
            finish()
        }
    }
}
