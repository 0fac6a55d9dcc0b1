package com.talbeza.android.sh_jojo

/**
 * The app's styleables under the names the custom views read them by.
 */
object AppResources {
    object Styleable {
        @JvmField
        val AspectRatioRelativeLayout: IntArray = R.styleable.AspectRatioRelativeLayout
        @JvmField
        val CoverableImageView: IntArray = R.styleable.CoverableImageView
    }
}
