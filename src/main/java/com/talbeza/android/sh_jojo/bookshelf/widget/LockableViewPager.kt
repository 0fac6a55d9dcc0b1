/*
 * A ViewPager whose swiping can be switched off. While swipeLocked is true it neither intercepts
 * nor handles touches and reports that it cannot scroll horizontally, so parents and children see
 * no swipe target. Because of the short-circuit, super is not called then, so ViewPager's drag
 * tracking never sees those events.
 */
package com.talbeza.android.sh_jojo.bookshelf.widget

import android.content.Context
import android.support.v4.view.ViewPager
import android.util.AttributeSet
import android.view.MotionEvent

class LockableViewPager : ViewPager {
    var swipeLocked = false

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    override fun onTouchEvent(event: MotionEvent?): Boolean {
        return !swipeLocked && super.onTouchEvent(event)
    }

    override fun onInterceptTouchEvent(event: MotionEvent?): Boolean {
        return !swipeLocked && super.onInterceptTouchEvent(event)
    }

    override fun canScrollHorizontally(direction: Int): Boolean {
        return !swipeLocked && super.canScrollHorizontally(direction)
    }
}
