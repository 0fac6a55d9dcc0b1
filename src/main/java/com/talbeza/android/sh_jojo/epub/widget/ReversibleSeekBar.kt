/*
 * A SeekBar that, while reversed is true (the default), mirrors its drawing and its touch input
 * horizontally, so progress runs from right to left. onDraw flips the canvas about the view's
 * centre and onTouchEvent mirrors the touch x, which keeps the thumb under the finger.
 */
package com.talbeza.android.sh_jojo.epub.widget

import android.content.Context
import android.graphics.Canvas
import android.util.AttributeSet
import android.view.MotionEvent
import android.widget.SeekBar

class ReversibleSeekBar : SeekBar {

    /**
     * Writing this field directly skips the redraw that setReversed triggers.
     */
    @JvmField
    var reversed = true

    constructor(context: Context) : super(context) {
        setBackgroundResource(0)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        setBackgroundResource(0)
    }

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle) {
        setBackgroundResource(0)
    }

    fun setReversed(reversed: Boolean) {
        this.reversed = reversed
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        if (reversed) {
            canvas.scale(-1.0f, 1.0f, width.toFloat() / 2, height.toFloat() / 2)
        }
        super.onDraw(canvas)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (reversed) {
            // This changes the event in place. On a bar 200 px wide, a touch at x=50 reaches
            // SeekBar as x=150, which matches the mirrored drawing.
            event.setLocation(width - event.x, event.y)
        }
        return super.onTouchEvent(event)
    }
}
