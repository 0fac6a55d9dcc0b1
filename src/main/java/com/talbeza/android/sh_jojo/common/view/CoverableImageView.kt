/*
 * Lays an optional color cover over a bitmap image by using a SRC_OVER color filter on its
 * BitmapDrawable. The withCover setter applies or clears the filter at once. setImageDrawable does
 * the same for a newly set drawable, but only after the view has a size. Other drawable types are
 * left untouched.
 */
package com.talbeza.android.sh_jojo.common.view

import android.content.Context
import android.graphics.PorterDuff
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.support.annotation.ColorInt
import android.util.AttributeSet
import android.widget.ImageView

import com.talbeza.android.sh_jojo.AppResources

open class CoverableImageView : ImageView {
    /**
     * The initializer writes the field directly, without running this setter. The constructor then
     * sets the value from the attribute through the setter.
     */
    var withCover: Boolean = true
        set(value) {
            field = value

            val drawable = drawable
            if (drawable is BitmapDrawable) {
                if (value) {
                    drawable.setColorFilter(coverColor, PorterDuff.Mode.SRC_OVER)
                } else {
                    drawable.clearColorFilter()
                }
            }
        }

    @ColorInt
    var coverColor: Int = 0

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        val a = context.theme.obtainStyledAttributes(attrs, AppResources.Styleable.CoverableImageView, 0, 0)
        try {
            // The color is read before withCover because the setter uses coverColor when it
            // applies the filter.
            coverColor = a.getColor(1, 0)
            withCover = a.getBoolean(0, false)
        } finally {
            a.recycle()
        }
    }

    override fun setImageDrawable(drawable: Drawable?) {
        super.setImageDrawable(drawable)

        // While width or height is still 0, a new bitmap drawable keeps whatever filter it already
        // has.
        if (width != 0 && height != 0) {
            // View がレイアウトし終わったあとだけ評価。
            if (drawable is BitmapDrawable) {
                if (withCover) {
                    drawable.setColorFilter(coverColor, PorterDuff.Mode.SRC_OVER)
                } else {
                    drawable.clearColorFilter()
                }
            }
        }
    }
}
