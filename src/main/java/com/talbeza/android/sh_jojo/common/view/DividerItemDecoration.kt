package com.talbeza.android.sh_jojo.common.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.support.v7.widget.RecyclerView
import android.view.View

class DividerItemDecoration(context: Context) : RecyclerView.ItemDecoration() {
    private val ATTRS = intArrayOf(android.R.attr.listDivider)

    @JvmField
    var divider: Drawable
    /** 最後尾から n 個は divider の指定をしない。 */
    @JvmField
    var skipLastCount: Int = 1
    /** 固定の divider の高さ。null の場合は、描画に使用する Drawable の固有サイズを使用する。 */
    @JvmField
    var fixedHeight: Int? = null
    /** 最後尾の余白。 */
    @JvmField
    var bottomOffset: Int = 0

    init {
        val a = context.obtainStyledAttributes(ATTRS)
        // Index 0 is listDivider, the only entry in ATTRS.
        divider = a.getDrawable(0)
        a.recycle()
    }

    override fun onDraw(canvas: Canvas, parent: RecyclerView) {
        val left = parent.paddingLeft
        val right = parent.width - parent.paddingRight

        val lastIndex = parent.childCount - 1
        val itemCount = parent.adapter?.itemCount ?: 0
        // A divider is drawn below every child's bottom margin, inside the parent's horizontal
        // padding. Children whose inset was replaced by bottomOffset get none.
        for (i in 0..lastIndex) {
            val child = parent.getChildAt(i)
            if (itemCount - skipLastCount <= parent.getChildAdapterPosition(child)) {
                continue
            }
            val params = child.layoutParams as RecyclerView.LayoutParams

            val top = child.bottom + params.bottomMargin
            val bottom = top + dividerHeight

            divider.setBounds(left, top, right, bottom)
            divider.draw(canvas)
        }
    }

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        outRect.set(0, 0, 0, dividerHeight)
        // With skipLastCount 1 and an item count of 10, views whose adapter position is 9 or more
        // get bottomOffset instead of the divider height.
        if (state.itemCount - skipLastCount <= parent.getChildAdapterPosition(view)) {
            outRect.bottom = bottomOffset
        }
    }

    /**
     * fixedHeight wins whenever it is set. Otherwise the drawable's intrinsic height is used,
     * which is -1 if it has none.
     */
    private val dividerHeight: Int
        get() {
            fixedHeight?.let { first ->
                return first
            }
            return divider.intrinsicHeight
        }
}
