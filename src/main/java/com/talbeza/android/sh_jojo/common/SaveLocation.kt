package com.talbeza.android.sh_jojo.common

import java.io.File

/**
 * A place books can be saved in: its type and its directory.
 */
data class SaveLocation(val type: SaveLocationType, val directory: File) {
    val root: File
        get() = directory

    /** True while the directory exists and can be read and written. */
    val isAccessible: Boolean
        get() = directory.exists() && directory.canRead() && directory.canWrite()
}
