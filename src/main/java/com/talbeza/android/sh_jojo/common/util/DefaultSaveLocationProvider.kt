/*
 * Supplies save locations. The current location is always internal app storage. The default is the
 * external card directory, if one can be found.
 */
package com.talbeza.android.sh_jojo.common.util

import android.content.Context
import com.talbeza.android.ebook.content.ContentManager
import com.talbeza.android.sh_jojo.common.SaveLocation
import com.talbeza.android.sh_jojo.common.SaveLocationProvider
import com.talbeza.android.sh_jojo.common.SaveLocationType
import java.io.File

class DefaultSaveLocationProvider(private val context: Context) : SaveLocationProvider {

    override fun getCurrentSaveLocation(): SaveLocation {
        val dir = context.filesDir
        ensureDirectory(dir)
        return SaveLocation(SaveLocationType.INTERNAL_STORAGE, dir)
    }

    override fun getDefaultSaveLocation(): SaveLocation? {
        // Returns null when no card directory is available, so callers must handle a missing
        // default.
        val dir = ContentManager.getSdCardDirectory(context) ?: return null
        ensureDirectory(dir)
        return SaveLocation(SaveLocationType.EXTERNAL_STORAGE, dir)
    }

    /**
     * Creates the directory, with any missing parents, before the location is handed out.
     */
    private fun ensureDirectory(dir: File) {
        if (!dir.exists()) {
            dir.mkdirs()
        }
    }
}
