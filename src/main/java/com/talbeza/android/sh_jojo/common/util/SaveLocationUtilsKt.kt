/*
 * Reads and writes the chosen save location type through preferences and turns it into a
 * directory. If the card directory cannot be found, internal storage is used instead.
 */
package com.talbeza.android.sh_jojo.common.util

import android.content.Context
import com.talbeza.android.ebook.content.ContentManager
import com.talbeza.android.sh_jojo.common.SaveLocationType
import com.talbeza.android.sh_jojo.common.SaveLocationTypeHolder
import com.talbeza.android.sh_jojo.common.preference.SaveLocationPreferences
import java.io.File

private val Context.holder: SaveLocationTypeHolder
    get() = SaveLocationPreferences(this)

fun Context.getSaveDirectory(): File = if (getSaveLocationType().isInternal) {
        filesDir
    } else {
        // 外部ストレージのディレクトリが取得できない場合は内部を利用
        ContentManager.getSdCardDirectory(this) ?: filesDir
    }

/**
 * Only an external choice can be unavailable. It is unavailable when the card directory is
 * missing, does not exist on disk, or is not both readable and writable.
 */
fun Context.isExternalStorageUnavailable(): Boolean {
    if (getSaveLocationType().isExternal) {
        val dir = ContentManager.getSdCardDirectory(this)
        return (dir == null || !dir.exists() || !dir.canRead() || !dir.canWrite())
    }

    return false
}
fun Context.getSaveLocationType(): SaveLocationType = holder.type

fun Context.setSaveLocationType(value: SaveLocationType) {
    holder.type = value
}
