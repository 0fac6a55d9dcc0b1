/*
 * Runs a three-step tutorial overlay on top of the showcase library's ShowcaseView. The Builder
 * builds the library view, hides its own button, adds a centered container with next and skip
 * buttons, and wraps the result in EpubViewerShowcaseView. A caller moves through Step values by
 * calling apply with a list of targets and then next, which returns null after Third. Each apply
 * removes the views added earlier, points the showcase at one target, updates the texts and adds
 * rotated pointer images placed with RelativeLayout rules.
 */
package com.talbeza.android.sh_jojo.epub

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import com.talbeza.android.sh_jojo.R
import com.github.amlcurran.showcaseview.ShowcaseView
import com.github.amlcurran.showcaseview.targets.Target

/**
 * The container must hold showcase_button_skip as a Button, while the title and description views
 * may be missing.
 */
class EpubViewerShowcaseView(val showcaseView: ShowcaseView,
                             private val container: ViewGroup,
                             private val nextButton: Button,
                             private val skipListener: View.OnClickListener?) {

    /**
     * Records views added through addViewWithParams so removeAddedViews can take them off the
     * showcase view.
     */
    private val addedViews: MutableList<View> = mutableListOf()
    private val skipButton: Button = container.findViewById<View>(R.id.showcase_button_skip) as Button
    /**
     * The as? casts give null when these views are absent or not TextViews, and setTitle and
     * setDescription then do nothing.
     */
    private val titleView: TextView? = container.findViewById<View>(R.id.showcase_title) as? TextView
    private val descriptionView: TextView? = container.findViewById<View>(R.id.showcase_description) as? TextView

    /**
     * apply indexes viewTargets by position, so First needs one target, Second two and Third
     * three.
     */
    enum class Step(val rawValue: Int) {
        First(1) {
            override fun apply(wrapper: EpubViewerShowcaseView, viewTargets: List<Target>) {
                // Removing first keeps the views of an earlier step from staying on screen.
                wrapper.removeAddedViews()
                wrapper.showcaseView.setTarget(viewTargets[0])
                wrapper.setTitle(wrapper.context.getString(R.string.epub_viewer_showcase_title_first))
                wrapper.setDescription(wrapper.context.getString(R.string.epub_viewer_showcase_description_first))
                wrapper.setNextText(wrapper.context.getString(R.string.epub_viewer_showcase_next))
                wrapper.setSkipText(wrapper.context.getString(R.string.epub_viewer_showcase_skip))

                val resources = wrapper.context.resources

                // 画面左のスライダーの設定
                val leftSliderImageView = ImageView(wrapper.context).apply {
                    setImageResource(R.drawable.viewer_arrow_left)
                    id = R.id.epub_viewer_slider_left
                }
                // The sliders are pinned to opposite sides; the BELOW rule refers to the pointer's
                // id, which createGhostlyHand gives every pointer.
                val leftSliderParams = createParams().alignParentLeft().apply {
                    addRule(RelativeLayout.CENTER_VERTICAL)
                    addRule(RelativeLayout.BELOW, R.id.epub_viewer_ghostly_hand)
                    leftMargin = resources.getDimensionPixelSize(R.dimen.design_10px)
                    bottomMargin = resources.getDimensionPixelSize(R.dimen.design_10px)
                }
                wrapper.addViewWithParams(leftSliderImageView, leftSliderParams)

                // 画面右のスライダーの設定
                val rightSliderImageView = ImageView(wrapper.context).apply {
                    setImageResource(R.drawable.viewer_arrow_right)
                    id = R.id.epub_viewer_slider_right
                }
                val rightSliderParams = createParams().alignParentRight().apply {
                    addRule(RelativeLayout.CENTER_VERTICAL)
                    addRule(RelativeLayout.BELOW, R.id.epub_viewer_ghostly_hand)
                    rightMargin = resources.getDimensionPixelSize(R.dimen.design_10px)
                    bottomMargin = resources.getDimensionPixelSize(R.dimen.design_10px)
                }
                wrapper.addViewWithParams(rightSliderImageView, rightSliderParams)

                // ポインタの設定
                val ghostlyHand = createGhostlyHand(wrapper.context, 225.0f).apply {
                    setPadding(0, 0, 0, 0)
                }
                val ghostlyHandParams = createParams().apply {
                    addRule(RelativeLayout.RIGHT_OF, R.id.epub_viewer_slider_left)
                    // The negated design_20px margin shifts the pointer left so it overlaps the
                    // slider it is placed to the right of.
                    leftMargin = resources.getDimensionPixelSize(R.dimen.design_20px) * -1
                    addRule(RelativeLayout.ALIGN_PARENT_TOP)
                }
                wrapper.addViewWithParams(ghostlyHand, ghostlyHandParams)
            }

            override fun next(): Step? = Second
        },
        Second(2) {
            override fun apply(wrapper: EpubViewerShowcaseView, viewTargets: List<Target>) {
                wrapper.removeAddedViews()
                wrapper.showcaseView.setTarget(viewTargets[1])
                wrapper.setTitle(wrapper.context.getString(R.string.epub_viewer_showcase_title_second))
                wrapper.setDescription(wrapper.context.getString(R.string.epub_viewer_showcase_description_second))
                wrapper.setNextText(wrapper.context.getString(R.string.epub_viewer_showcase_next))
                wrapper.setSkipText(wrapper.context.getString(R.string.epub_viewer_showcase_skip))

                val resources = wrapper.context.resources

                // ポインタの設定
                val ghostlyHand = createGhostlyHand(wrapper.context, 135.0f)
                val showcaseRadius = resources.getDimensionPixelSize(R.dimen.showcase_radius_material)
                val ghostlyHandParams = createParams().alignParentRight().apply {
                    addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
                    // The margins keep the pointer clear of the showcase circle; with a radius of
                    // 94 px and design_20px of 20 px, it sits 114 px from the right edge and 94 px
                    // above the bottom.
                    rightMargin = resources.getDimensionPixelSize(R.dimen.design_20px) + showcaseRadius
                    bottomMargin = showcaseRadius
                }
                wrapper.addViewWithParams(ghostlyHand, ghostlyHandParams)
            }

            override fun next(): Step? = Third
        },
        Third(3) {
            override fun apply(wrapper: EpubViewerShowcaseView, viewTargets: List<Target>) {
                wrapper.removeAddedViews()
                wrapper.showcaseView.setTarget(viewTargets[2])
                wrapper.setTitle(wrapper.context.getString(R.string.epub_viewer_showcase_title_third))
                wrapper.setDescription(wrapper.context.getString(R.string.epub_viewer_showcase_description_third))
                // Third is the last step, so its next button shows the finish text.
                wrapper.setNextText(wrapper.context.getString(R.string.epub_viewer_showcase_finish))
                wrapper.setSkipText(wrapper.context.getString(R.string.epub_viewer_showcase_skip))

                // ポインタの設定
                val ghostlyHand = createGhostlyHand(wrapper.context, 315.0f)
                val targetPoint = viewTargets[2].point
                // The left margin is the target's x and the top margin half its y; a target at
                // (300, 800) puts the pointer's top-left corner at (300, 400).
                val ghostlyHandParams = createParams().alignParentLeft().apply {
                    leftMargin = targetPoint.x
                    topMargin = targetPoint.y / 2
                }
                wrapper.addViewWithParams(ghostlyHand, ghostlyHandParams)
            }

            override fun next(): Step? = null
        };

        companion object

        /**
         * Each view gets fresh wrap-content params, so rules from one view never reach another.
         */
        protected fun createParams(): RelativeLayout.LayoutParams = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT)
        protected fun RelativeLayout.LayoutParams.alignParentLeft(): RelativeLayout.LayoutParams = this.apply { addRule(RelativeLayout.ALIGN_PARENT_LEFT) }
        protected fun RelativeLayout.LayoutParams.alignParentRight(): RelativeLayout.LayoutParams = this.apply { addRule(RelativeLayout.ALIGN_PARENT_RIGHT) }
        /**
         * Decodes the pointer drawable on every call and shows a rotated copy; all pointers share
         * one id.
         */
        protected fun createGhostlyHand(context: Context, rotate: Float = 0f): ImageView {
            val imageView = ImageView(context).apply {
                id = R.id.epub_viewer_ghostly_hand
            }

            val image = BitmapFactory.decodeResource(context.resources, R.drawable.viewer_pointer)
            imageView.scaleType = ImageView.ScaleType.MATRIX
            // 回転処理
            val matrix = Matrix().apply {
                postRotate(rotate)
            }
            // createBitmap with a rotation matrix sizes the result to the rotated bounds, so 225
            // degrees gives a larger bitmap than the source; true turns on filtering.
            val rotatedImage = Bitmap.createBitmap(image, 0, 0, image.width, image.height, matrix, true)

            imageView.setImageBitmap(rotatedImage)

            return imageView
        }

        abstract fun apply(wrapper: EpubViewerShowcaseView, viewTargets: List<Target>)
        abstract fun next(): Step?
    }

    val context: Context
        get() { return this.showcaseView.context }

    fun setTitle(value: CharSequence) {
        titleView?.text = value
    }
    fun setDescription(value: CharSequence) {
        descriptionView?.text = value
    }
    /**
     * The library's own button is hidden by buildWrappedView, but it gets the same text as the
     * next button.
     */
    fun setNextText(value: CharSequence) {
        showcaseView.setButtonText(value)
        nextButton.text = value
    }
    fun setSkipText(value: CharSequence) {
        skipButton.text = value
    }

    /**
     * Only views added here are tracked; views added any other way stay after removeAddedViews.
     */
    fun addViewWithParams(view: View, params: RelativeLayout.LayoutParams) {
        this.showcaseView.addView(view, params)
        this.addedViews.add(view)
    }

    fun removeAddedViews() {
        for (view in addedViews) {
            this.showcaseView.removeView(view)
        }
    }

    /**
     * Runs after the property initializers above, so skipButton is already found; a null
     * skipListener leaves the skip button with no listener.
     */
    init {
        this.skipButton.setOnClickListener(this.skipListener)
    }

    /**
     * Keeps the style and click listener given to the library builder, because the custom next
     * button needs them too.
     */
    class Builder(activity: Activity) : ShowcaseView.Builder(activity) {
        var clickListener: View.OnClickListener? = null

        private var buttonTextRes: Int? = null
        private var buttonListener: View.OnClickListener? = null

        override fun setStyle(i: Int): ShowcaseView.Builder {
            super.setStyle(i)
            buttonTextRes = i
            return this
        }

        /**
         * super passes the listener to the library's button; the stored copy goes to the
         * container's next button.
         */
        override fun setOnClickListener(listener: View.OnClickListener): ShowcaseView.Builder {
            super.setOnClickListener(listener)
            buttonListener = listener
            return this
        }

        /**
         * Plain build is blocked so that callers go through buildWrappedView and get the container
         * and wrapper.
         */
        override fun build(): ShowcaseView {
            throw UnsupportedOperationException("Call #buildWrappedView instead.")
        }

        fun buildWrappedView(): EpubViewerShowcaseView {
            val showcaseView = super.build()
            showcaseView.hideButton()
            val widthSize = showcaseView.resources.getDimensionPixelSize(R.dimen.epub_viewer_tutorial_description_width)
            // Inflated without a parent, then given a fixed width and centered in the showcase
            // view.
            val container = LayoutInflater.from(showcaseView.context).inflate(R.layout.part_showcase_buttons, null) as ViewGroup
            container.id = R.id.epub_viewer_buttons_container

            val params = RelativeLayout.LayoutParams(widthSize, RelativeLayout.LayoutParams.WRAP_CONTENT).apply {
                addRule(RelativeLayout.CENTER_IN_PARENT)
            }
            container.layoutParams = params

            val nextButton = container.findViewById<View>(R.id.showcase_button) as Button
            nextButton.setOnClickListener(buttonListener)
            showcaseView.addView(container)

            val currentButtonTextRes = buttonTextRes
            if (currentButtonTextRes != null) {
                val context = showcaseView.context
                // Reads sv_buttonText from the saved style; if it is empty or absent, the
                // platform's OK string is used.
                val array = context.obtainStyledAttributes(currentButtonTextRes, R.styleable.ShowcaseView)
                val text = array.getString(R.styleable.ShowcaseView_sv_buttonText)
                nextButton.text = if (TextUtils.isEmpty(text)) context.resources.getString(android.R.string.ok) else text
                array.recycle()
            }
            // The public clickListener becomes the skip listener, separate from the next button's
            // listener.
            return EpubViewerShowcaseView(showcaseView, container, nextButton, clickListener)
        }
    }
}
