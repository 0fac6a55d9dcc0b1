package com.talbeza.android.sh_jojo.setting

import android.content.Context

import com.talbeza.android.sh_jojo.common.SaveLocation

/**
 * Bundles a Context, a SaveLocation and an enabled flag as a read-only holder.
 */
class SettingDependencies(
        val context: Context,
        @Suppress("unused")
        val dependency: SaveLocation,
        val enabled: Boolean
)
