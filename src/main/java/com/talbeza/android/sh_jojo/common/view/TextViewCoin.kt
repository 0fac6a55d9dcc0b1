/*
 * Measures and draws a TextView's text at the size of its glyph bounds rather than its line
 * metrics. updateTextBounds fills textBounds from a private Paint with the view's text size.
 * onMeasure and onDraw both call it, so each works from current text. onDraw skips TextView's own
 * drawing and paints the text once with the current text color.
 */
package com.talbeza.android.sh_jojo.common.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.util.AttributeSet
import android.widget.TextView

/** テキストの描画範囲にあわせた大きさで表示する TextView  */
class TextViewCoin : TextView {
    private val paint = Paint()
    private val textBounds = Rect()

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    override fun onDraw(canvas: Canvas) {
        val text = updateTextBounds()
        val left = textBounds.left
        val bottom = textBounds.bottom
        // The bounds move so their top-left sits at 0,0. For bounds left 2, top -30 and bottom 8,
        // the text is drawn at x -2 with the baseline at y 30, which puts the glyph top at 0.
        textBounds.offset(-textBounds.left, -textBounds.top)

        paint.isAntiAlias = true
        paint.color = currentTextColor
        canvas.drawText(text, (-left).toFloat(), (textBounds.bottom - bottom).toFloat(), paint)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        // The measured height is the glyph height, bottom minus top, not the line height from
        // super.
        updateTextBounds()

        // 幅は描画範囲より 1 だけ広めに取る。
        setMeasuredDimension(textBounds.width() + 1, textBounds.bottom - textBounds.top)
    }

    private fun updateTextBounds(): String {
        val text = text.toString()
        val length = text.length
        paint.textSize = textSize
        paint.getTextBounds(text, 0, length, textBounds)
        // Empty text gets zero width, so the view measures 1 wide.
        if (length == 0) {
            textBounds.right = textBounds.left
        }
        return text
    }

}
