/*
 * Lists the tap-to-turn choices and maps each to a physical Direction, with NONE mapping to null.
 */
package com.talbeza.android.sh_jojo.epub.preference

import com.talbeza.android.nfbookreader.Direction

enum class TapPageMoveDirection {
    NONE,
    LEFT,
    RIGHT;

    companion object

    fun toPhysicalDirection(): Direction? {
        return when (this) {
            LEFT -> Direction.LEFT
            RIGHT -> Direction.RIGHT
            else -> null
        }
    }
}
