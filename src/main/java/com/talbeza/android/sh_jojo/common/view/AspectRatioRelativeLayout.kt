/*
 * Sizes a RelativeLayout so one side is derived from the other through a ratio read from layout
 * attributes. The constructor reads the ratio and clamps it. onMeasure takes whichever spec size
 * is nonzero, computes the other side and passes both to RelativeLayout with their original modes.
 */
package com.talbeza.android.sh_jojo.common.view

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.RelativeLayout

import com.talbeza.android.sh_jojo.AppResources

class AspectRatioRelativeLayout : RelativeLayout {
    var aspectRatio: Float = 0F

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        val a = context.theme.obtainStyledAttributes(attrs, AppResources.Styleable.AspectRatioRelativeLayout, 0, 0)
        try {
            aspectRatio = a.getFloat(0, 0F)
        } finally {
            a.recycle()
        }
        // A negative ratio from the attribute becomes 0, so a derived side is never negative.
        if (aspectRatio < 0F) {
            aspectRatio = 0F
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        var width = View.MeasureSpec.getSize(widthMeasureSpec)
        var height = View.MeasureSpec.getSize(heightMeasureSpec)

        // Exactly one spec size must be nonzero, otherwise this throws. With width 200 and ratio
        // 0.5, height becomes 100. With height 200, width becomes 100 by the same multiplication.
        if (width > 0 && height > 0) {
            throw IllegalArgumentException("Set zero only one orientation. width: $width, height: $height")
        } else if (width > 0) {
            height = (width * aspectRatio).toInt()
        } else if (height > 0) {
            width = (height * aspectRatio).toInt()
        } else {
            throw IllegalArgumentException("Set zero only one orientation. width: $width, height: $height")
        }
        setMeasuredDimension(width, height)

        val widthMode = View.MeasureSpec.getMode(widthMeasureSpec)
        val heightMode = View.MeasureSpec.getMode(heightMeasureSpec)

        super.onMeasure(
                View.MeasureSpec.makeMeasureSpec(width, widthMode),
                View.MeasureSpec.makeMeasureSpec(height, heightMode)
        )
    }
}
