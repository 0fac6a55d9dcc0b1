/*
 * Hosts the settings screen. It sets up a toolbar with a back button, adds a SettingFragment to
 * the content frame, fills in a version label and sends screen start and stop events to
 * ReaderAnalytics while resumed. It also records whether a save-location failover happened, either
 * reported back by SettingWebViewActivity or SettingSaveLocationActivity through result extras, or
 * raised here through onSaveLocationFailed. On finish, that flag, or the inherited failoverDone,
 * is passed to the caller as a RESULT_OK intent with SAVE_LOCATION_FAILOVER set to true.
 */
package com.talbeza.android.sh_jojo.setting

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.Toolbar
import android.view.View
import android.widget.TextView

import com.talbeza.android.PUBLUSReaderAnalytics.ReaderAnalytics
import com.talbeza.android.PUBLUSReaderAnalytics.log.ScreenLog
import com.talbeza.android.sh_jojo.R
import com.talbeza.android.sh_jojo.common.GenericPublusApplicationActivity

class SettingActivity : GenericPublusApplicationActivity() {

    private val readerAnalyticsScreenName: String by lazy { getString(R.string.screen_name_setting) }

    override fun getLabel(): String = readerAnalyticsScreenName

    enum class ResultBundleKey {
        SAVE_LOCATION_FAILOVER
    }

    /**
     * Set to true when a save location failover occurs here or in a started activity.
     */
    private var failoverResult = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_setting)

        val titleBar = findViewById<View>(R.id.toolbar) as Toolbar
        setSupportActionBar(titleBar)

        titleBar.findViewById<View>(R.id.setting_back_button).setOnClickListener(
                object : View.OnClickListener {
                    override fun onClick(view: View) {
                        finish()
                    }
                })

        val fragment: Fragment = SettingFragment()
        // The fragment is added only when the inflated layout has a content_frame.
        if (findViewById<View>(R.id.content_frame) != null) {
            supportFragmentManager.beginTransaction()
                    .add(R.id.content_frame, fragment)
                    .commit()
        }

        val version = findViewById<View>(R.id.version) as TextView
        version.text = getString(R.string.setting_version, "1.0.0")
    }

    override fun onResume() {
        super.onResume()
        // Paired with the stop event in onPause, so each visible stretch of the screen is logged
        // as one start and one stop.
        ReaderAnalytics.send(ScreenLog.start(readerAnalyticsScreenName))
    }

    override fun onPause() {
        super.onPause()
        ReaderAnalytics.send(ScreenLog.stop(readerAnalyticsScreenName))
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Either activity's key counts. A null intent, missing extras or a missing key reads as
        // false, so only an explicit true sets the flag.
        val failoverPerformed = listOf(
                SettingWebViewActivity.ResultBundleKey.SAVE_LOCATION_FAILOVER.name,
                SettingSaveLocationActivity.ResultBundleKey.SAVE_LOCATION_FAILOVER.name)
                .any { key -> data?.extras?.getBoolean(key) == true }
        if (failoverPerformed) {
            failoverResult = true
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun finish() {
        // When neither flag is set, no result is set, and the caller gets the default canceled
        // result.
        if (failoverDone || failoverResult) {
            val result = Intent()
            result.putExtra(ResultBundleKey.SAVE_LOCATION_FAILOVER.name, true)
            // The result has to be set before super.finish() for the caller to receive it.
            setResult(Activity.RESULT_OK, result)
        }
        super.finish()
    }

    override fun onSaveLocationFailed() {
        super.onSaveLocationFailed()
        failoverResult = true
    }
}
