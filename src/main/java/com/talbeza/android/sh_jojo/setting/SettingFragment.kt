package com.talbeza.android.sh_jojo.setting

import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.support.v7.preference.Preference
import android.support.v7.preference.PreferenceManager

import com.talbeza.android.sh_jojo.R
import com.talbeza.android.sh_jojo.common.BaseDialogFragment
import com.talbeza.android.sh_jojo.common.Labeled

class SettingFragment : com.takisoft.fix.support.v7.preference.b(), BaseDialogFragment.DialogResultListener, Labeled {

    /**
     * Lazy because the fragment's context is only available once it is attached, not at
     * construction.
     */
    private val webViewLinkKeys by lazy {
        // Every key listed here must belong to a LinkPreference, or the cast in the loop below
        // throws.
        listOf(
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
        ).map { context.getString(it) }
    }

    override val readerAnalyticsScreenName: String by lazy { context.getString(R.string.screen_name_setting) }

    private var preferenceChangeListener: SharedPreferences.OnSharedPreferenceChangeListener? = null

    /**
     * All web links share OPEN_HELP_WEBVIEW, so results cannot be told apart by request code.
     */
    enum class RequestCode(val rawValue: Int) {
        SETTING_SAVE_LOCATION(1),
        OPEN_HELP_WEBVIEW(2)
    }

    override fun b() {
        a()

        for (key in webViewLinkKeys) {
            val preference = a(key) as LinkPreference
            preference.a(LinkClickListener(preference, this))
        }

        a(b(R.string.key_pref_open_version)).a(a("1.0.0.6"))
    }

    /**
     * Registered here and unregistered in B() with the same listener and preferences; keep the two
     * symmetric.
     */
    override fun A() {
        super.A()
        val preferenceManager = PreferenceManager.getDefaultSharedPreferences(context)
        preferenceManager.registerOnSharedPreferenceChangeListener(preferenceChangeListener)
    }

    override fun B() {
        super.B()
        val preferenceManager = PreferenceManager.getDefaultSharedPreferences(context)
        preferenceManager.unregisterOnSharedPreferenceChangeListener(preferenceChangeListener)
    }

    override fun onFragmentResult(tag: String, data: Bundle) {
    }

    override fun onFragmentResultWithRequestCode(tag: String, data: Bundle, requestCode: Int) {
    }

    private class LinkClickListener(private val preference: LinkPreference, private val fragment: SettingFragment)
        : Preference.c {
        override fun a(): Boolean {
            // Dispatch uses the title resource, not the key; a title with no entry, such as the
            // version item's, maps to null.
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
            // When no screen matches, nothing opens, yet the click is still reported as handled.
            if (preference.url != null && screen != null) {
                val intent = Intent(fragment.context, SettingWebViewActivity::class.java)
                intent.putExtra(SettingWebViewActivity.Companion.ExtraKey.URL.name, preference.url!!)
                intent.putExtra(SettingWebViewActivity.Companion.ExtraKey.FIXED_SCREEN.name, screen.name)
                fragment.startActivityForResult(intent, RequestCode.OPEN_HELP_WEBVIEW.rawValue)
            }
            return true
        }

    }

}
