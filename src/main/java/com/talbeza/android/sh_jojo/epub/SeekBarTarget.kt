package com.talbeza.android.sh_jojo.epub

import android.graphics.Point
import android.widget.SeekBar
import com.github.amlcurran.showcaseview.targets.Target
import com.talbeza.android.sh_jojo.epub.widget.ReversibleSeekBar

/**
 * A tutorial target at the centre of the seek bar's thumb, in window coordinates; a reversed bar
 * draws its thumb mirrored.
 */
class SeekBarTarget(private val seekBar: SeekBar) : Target {
    override fun getPoint(): Point {
        val location = IntArray(2)
        seekBar.getLocationInWindow(location)
        val thumb = seekBar.thumb.bounds
        var x = seekBar.paddingLeft - seekBar.thumbOffset + thumb.centerX()
        if ((seekBar as? ReversibleSeekBar)?.reversed == true) {
            x = seekBar.width - x
        }
        return Point(location[0] + x, location[1] + seekBar.paddingTop + thumb.centerY())
    }
}
