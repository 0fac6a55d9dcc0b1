package com.talbeza.android.sh_jojo.setting

import java.util.Locale

/**
 * A size in bytes as people read it: B, KB, MB or GB (1024 each), with one decimal place above
 * bytes. Null, a size that could not be worked out, reads "unknown".
 */
object ByteSizeFormatter {
    private val units = listOf("B", "KB", "MB", "GB")

    fun format(size: Long?): String {
        if (size == null) return "unknown"
        var value = size.toDouble()
        var unit = 0
        while (value >= 1024 && unit < units.lastIndex) {
            value /= 1024
            unit++
        }
        return if (unit == 0) "$size B" else String.format(Locale.US, "%.1f %s", value, units[unit])
    }
}
