package com.talbeza.android.sh_jojo.epub.preference

import android.content.Context

import com.talbeza.android.sh_jojo.epub.ReaderControl

class TutorialStatusStore(context: Context) : ReaderControl {
    private val preferences = context.getSharedPreferences(context.packageName,
            Context.MODE_PRIVATE)

    /**
     * True once the tutorial has been passed: nothing stored reads false, and close() writes true.
     */
    override fun isOpen(): Boolean {
        return preferences.getBoolean(TutorialKey.HAS_TUTORIAL_PASSED.name, false)
    }

    override fun close() {
        preferences.edit()
                .putBoolean(TutorialKey.HAS_TUTORIAL_PASSED.name, true)
                .apply()
    }

    /**
     * Its name is the stored key in the package-named preferences file shared with the viewer
     * settings.
     */
    private enum class TutorialKey {
        HAS_TUTORIAL_PASSED
    }
}
