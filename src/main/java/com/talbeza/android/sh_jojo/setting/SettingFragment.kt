/*
 * Builds the settings preference screen from R.xml.pref_setting and wires up its entries. Each
 * web-link entry opens SettingWebViewActivity with its URL and a fixed screen, the save-location
 * entry opens SettingSaveLocationActivity, and the version entry shows a version summary. Both
 * activities are started for a result from this fragment, with codes from RequestCode. While the
 * fragment is resumed, a PushSettingListener watches the default shared preferences and forwards
 * changes to the sync switch to Pusher. The listener is created in onCreatePreferences, before
 * onResume registers it.
 */
package com.talbeza.android.sh_jojo.setting

import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.support.v7.preference.Preference
import android.support.v7.preference.PreferenceFragmentCompat
import android.support.v7.preference.PreferenceManager

import com.solvania.pusher.Pusher
import com.solvania.pusher.PusherException
import com.solvania.pusher.PusherResponseHandler
import com.talbeza.android.sh_jojo.R
import com.talbeza.android.sh_jojo.common.BaseDialogFragment
import com.talbeza.android.sh_jojo.common.Labeled
import com.talbeza.android.sh_jojo.common.PusherContext

class SettingFragment : PreferenceFragmentCompat(), BaseDialogFragment.DialogResultListener, Labeled {

    /**
     * Resolved on first use in onCreatePreferences, where context!! needs the fragment to be
     * attached. The version key is also in this list, so the version entry gets a
     * LinkClickListener too. It only opens a page if its title resource matches one of the screens
     * in LinkClickListener.
     */
    private val webViewLinkKeys by lazy {
        listOf(
                R.string.key_pref_open_beginner_guide,
                R.string.key_pref_open_help,
                R.string.key_pref_open_announcements,
                R.string.key_pref_open_contact,
                R.string.key_pref_open_terms_of_service,
                R.string.key_pref_open_privacy,
                R.string.key_pref_open_specified_commercial_transactions_act,
                R.string.key_pref_open_legal_settlement,
                R.string.key_pref_open_licenses,
                R.string.key_pref_open_production,
                R.string.key_pref_open_version
        ).map { context!!.getString(it) }
    }

    private val readerAnalyticsScreenName: String by lazy { context!!.getString(R.string.screen_name_setting) }

    override fun getLabel(): String = readerAnalyticsScreenName

    /**
     * Kept in a field because SharedPreferences holds change listeners only weakly. Without this
     * reference, the listener could be garbage-collected and stop firing.
     */
    private var preferenceChangeListener: SharedPreferences.OnSharedPreferenceChangeListener? = null

    enum class RequestCode(val rawValue: Int) {
        SETTING_SAVE_LOCATION(1),
        OPEN_HELP_WEBVIEW(2)
    }

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        addPreferencesFromResource(R.xml.pref_setting)

        for (key in webViewLinkKeys) {
            // Every key in the list must name a LinkPreference in pref_setting, or this cast
            // throws.
            val preference = findPreference(key) as LinkPreference
            preference.setOnPreferenceClickListener(LinkClickListener(preference, this))
        }

        findPreference(getString(R.string.key_pref_open_version)).setSummary(getString(R.string.setting_version, "1.0.0.6"))

        // The save-location entry opens its screen under the request code kept for it.
        findPreference(getString(R.string.key_pref_open_save_location)).setOnPreferenceClickListener {
            startActivityForResult(Intent(context, SettingSaveLocationActivity::class.java),
                    RequestCode.SETTING_SAVE_LOCATION.rawValue)
            true
        }
        preferenceChangeListener = PushSettingListener(getString(R.string.key_pref_sync))
    }

    /**
     * Registered here and unregistered in onPause() with the same listener and preferences; keep
     * the two symmetric.
     */
    override fun onResume() {
        super.onResume()
        val preferenceManager = PreferenceManager.getDefaultSharedPreferences(context)
        preferenceManager.registerOnSharedPreferenceChangeListener(preferenceChangeListener)
    }

    override fun onPause() {
        super.onPause()
        val preferenceManager = PreferenceManager.getDefaultSharedPreferences(context)
        preferenceManager.unregisterOnSharedPreferenceChangeListener(preferenceChangeListener)
    }

    override fun onFragmentResult(tag: String, data: Bundle) {
    }

    override fun onFragmentResultWithRequestCode(tag: String, data: Bundle, requestCode: Int) {
    }

    /**
     * Works from the LinkPreference given at construction and ignores the clicked argument. It
     * always returns true, so the click counts as handled even when nothing opens.
     */
    private class LinkClickListener(private val preference: LinkPreference, private val fragment: SettingFragment)
        : Preference.OnPreferenceClickListener {
        override fun onPreferenceClick(clicked: Preference): Boolean {
            // The page is chosen by the entry's title resource. For example,
            // R.string.pref_open_help gives HELP, and any title not listed gives null.
            val screen = when (preference.titleResId) {
                R.string.pref_open_beginner_guide -> SettingWebViewActivity.Companion.SettingScreen.BEGINNER_GUIDE
                R.string.pref_open_help -> SettingWebViewActivity.Companion.SettingScreen.HELP
                R.string.pref_open_announcements -> SettingWebViewActivity.Companion.SettingScreen.ANNOUNCEMENTS
                R.string.pref_open_contact -> SettingWebViewActivity.Companion.SettingScreen.CONTACT
                R.string.pref_open_terms_of_service -> SettingWebViewActivity.Companion.SettingScreen.TERMS_OF_SERVICE
                R.string.pref_open_privacy -> SettingWebViewActivity.Companion.SettingScreen.PRIVACY
                R.string.pref_open_specified_commercial_transactions_act -> SettingWebViewActivity.Companion.SettingScreen.SPECIFIED_COMMERCIAL_TRANSACTION_ACT
                R.string.pref_open_legal_settlement -> SettingWebViewActivity.Companion.SettingScreen.LEGAL_SETTLEMENT
                R.string.pref_open_licenses -> SettingWebViewActivity.Companion.SettingScreen.LICENSES
                R.string.pref_open_production -> SettingWebViewActivity.Companion.SettingScreen.PRODUCTION
                else -> null
            }
            // Both a URL and a matching screen are required. Otherwise the click does nothing.
            if (preference.url != null && screen != null) {
                val intent = Intent(fragment.context, SettingWebViewActivity::class.java)
                intent.putExtra(SettingWebViewActivity.Companion.ExtraKey.URL.name, preference.url!!)
                intent.putExtra(SettingWebViewActivity.Companion.ExtraKey.FIXED_SCREEN.name, screen.name)
                // The result passes through the host activity's onActivityResult, where
                // SettingActivity checks it for the failover flag.
                fragment.startActivityForResult(intent, RequestCode.OPEN_HELP_WEBVIEW.rawValue)
            }
            return true
        }

    }

    /**
     * Sends the push switch's new value to the push tracker as its receive-push setting.
     */
    private class PushSettingListener(private val key: String) : SharedPreferences.OnSharedPreferenceChangeListener {
        override fun onSharedPreferenceChanged(preferences: SharedPreferences, changedKey: String?) {
            // Changes to other keys, and a null changedKey, are ignored.
            if (changedKey == key) {
                // A missing value counts as on. On is sent as 1 and off as 0, in a one-entry map
                // under isReceivePush.
                val enabled = if (preferences.getBoolean(key, true)) 1 else 0
                Pusher.sendRequest(hashMapOf<String, Any>(PusherContext.Keys.isReceivePush.name to enabled),
                        object : PusherResponseHandler() {
                            override fun onSuccess(response: MutableMap<String, Any>) {}

                            override fun onError(exception: PusherException) {}
                        })
            }
        }
    }

}
