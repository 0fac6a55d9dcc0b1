/*
 * Keeps the EPUB viewer's font face and font size in the app's private SharedPreferences file
 * named after the package, keyed by the ViewerSettingKey constant names. Each getter reads
 * straight from preferences, and each setter writes with apply(), so a read right after a set
 * already sees the new value while the disk write finishes in the background.
 */
package com.talbeza.android.sh_jojo.epub.preference

import android.content.Context
import android.content.SharedPreferences

import com.talbeza.android.sh_jojo.epub.EpubViewerSettingRepository
import com.talbeza.android.sh_jojo.epub.EpubViewerSettingRepository.FontFace

class PreferenceViewerSettingRepository(context: Context) : EpubViewerSettingRepository {

    /**
     * The stored keys are these constants' names, so renaming a constant loses any value already
     * saved under the old name.
     */
    private enum class ViewerSettingKey {
        VIEWER_FONT_FACE,
        VIEWER_FONT_SIZE
    }

    private val preferences: SharedPreferences =
            context.getSharedPreferences(context.packageName, Context.MODE_PRIVATE)


    override var fontFace: FontFace
        get() {
            val rawValue = preferences.getString(ViewerSettingKey.VIEWER_FONT_FACE.name,
                    FontFace.SYSTEM_DEFAULT.rawValue)
            return FontFace.fromRawValue(rawValue)
        }
        set(fontFace) {
            preferences.edit()
                    .putString(ViewerSettingKey.VIEWER_FONT_FACE.name, fontFace.rawValue)
                    .apply()
        }

    /**
     * Stored unclamped; the getter applies the range.
     */
    override var fontSize: Float
        get() {
            val value = preferences.getFloat(ViewerSettingKey.VIEWER_FONT_SIZE.name,
                    EpubViewerSettingRepository.DEFAULT_SIZE)
            // A stored value above MAX_SIZE reads back as MAX_SIZE, and one below MIN_SIZE reads
            // back as MIN_SIZE; values in range pass through unchanged.
            return Math.max(Math.min(value, EpubViewerSettingRepository.MAX_SIZE), EpubViewerSettingRepository.MIN_SIZE)
        }
        set(fontSize) {
            preferences.edit()
                    .putFloat(ViewerSettingKey.VIEWER_FONT_SIZE.name, fontSize)
                    .apply()
        }
}
