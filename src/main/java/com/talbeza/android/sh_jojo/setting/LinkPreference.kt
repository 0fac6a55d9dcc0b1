package com.talbeza.android.sh_jojo.setting

import android.content.Context
import android.support.v7.preference.Preference
import android.util.AttributeSet

import com.talbeza.android.sh_jojo.R

class LinkPreference(context: Context, attributeSet: AttributeSet? = null)
    : Preference(context, attributeSet) {
    var url: String? = null
    var titleResId: Int = 0

    init {
        val typedArray = context.obtainStyledAttributes(attributeSet,
                R.styleable.LinkPreference, 0, 0)
        try {
            // The URL joins protocol, domain and path as "<protocol>://<domain><path>" with no
            // separator between the last two.
            url = "${typedArray.getString(R.styleable.LinkPreference_protocol)}://" +
                    "${typedArray.getString(R.styleable.LinkPreference_domain)}" +
                    "${typedArray.getString(R.styleable.LinkPreference_path)}"
            // A missing title resource yields 0, which matches no screen in SettingFragment.
            titleResId = typedArray.getResourceId(R.styleable.LinkPreference_title, 0)
        } finally {
            // Recycled in finally so the TypedArray is released even if reading an attribute
            // throws.
            typedArray.recycle()
        }
    }
}
