/*
 * Stores the save-location choice as one boolean flag in private shared preferences named after
 * the package, and turns that flag back into a SaveLocationType when it is read.
 */
package com.talbeza.android.sh_jojo.common.preference

import android.content.Context
import com.talbeza.android.sh_jojo.common.SaveLocationType
import com.talbeza.android.sh_jojo.common.SaveLocationTypeHolder

class SaveLocationPreferences(private val context: Context) : SaveLocationTypeHolder {
    companion object {
        private const val externalStorageKey = "EXTERNAL_STORAGE"
    }

    private val pref by lazy {
        context.getSharedPreferences(context.packageName, Context.MODE_PRIVATE)
    }

    override fun getType(): SaveLocationType {
        val external = pref.getBoolean(externalStorageKey, SaveLocationType.default_.isExternal)
        // The first constant in declaration order whose isExternal matches the stored flag wins,
        // and default_ covers the case where none matches.
        return SaveLocationType.values().firstOrNull { it.isExternal == external }
            ?: SaveLocationType.default_
    }

    override fun setType(type: SaveLocationType) {
        pref.edit().putBoolean(externalStorageKey, type.isExternal).apply()
    }
}
