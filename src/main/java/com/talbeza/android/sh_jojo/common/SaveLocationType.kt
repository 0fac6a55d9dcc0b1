/*
 * Two storage choices, each flagged as external or not. INTERNAL_STORAGE is the default.
 */
package com.talbeza.android.sh_jojo.common

enum class SaveLocationType private constructor(val isExternal: Boolean) {

    INTERNAL_STORAGE(false),
    EXTERNAL_STORAGE(true);
    
    val isInternal: Boolean = !isExternal

    companion object {
        @JvmField
        val default_: SaveLocationType = INTERNAL_STORAGE
    }
}
