/*
 * Shows a four-page image tutorial in a dialog, with a description panel, page dots, back and next
 * arrows, and a skip button that becomes a finish button on the last page. onCreateView binds the
 * views, hands the image list to the pager and sends page changes from the indicator to
 * updatePage, which restyles the panel and buttons for the selected page. The nested listener
 * classes reach back into the fragment through its private helpers. Skipping posts the removal to
 * the main looper, and onDestroy notifies dismissListener once and then clears it.
 */
package com.talbeza.android.sh_jojo.store.activity

import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.support.v4.app.DialogFragment
import android.support.v4.content.ContextCompat
import android.support.v4.view.ViewPager
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.RelativeLayout
import android.widget.TextView

import com.talbeza.android.sh_jojo.R
import com.viewpagerindicator.CirclePageIndicator

class TutorialFragment: DialogFragment() {

    /**
     * The page count comes from this list's size: NextClickListener stops at its last index, so
     * with four entries the last reachable position is 3.
     */
    private val tutorialImages = listOf(R.drawable.image_tutorial_item_1,
        R.drawable.image_tutorial_item_2,
        R.drawable.image_tutorial_item_3,
        R.drawable.image_tutorial_item_4)
    private lateinit var tutorialViewPager: ViewPager
    private lateinit var layoutDescription: RelativeLayout
    private lateinit var pagerIndicator: CirclePageIndicator
    private lateinit var textDescription: TextView
    private lateinit var btnSkip: TextView
    private lateinit var btnBack: ImageButton
    private lateinit var btnNext: ImageButton
    /**
     * Set by the launcher before the dialog is shown; it is called from onDestroy, not from the
     * skip button directly.
     */
    var dismissListener: DismissListener? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)

        // レイアウトファイルを読み込む
        val rootView = inflater.inflate(R.layout.fragment_tutorial_screen, container, false)

        tutorialViewPager = rootView.findViewById(R.id.tutorial_view_pager)
        layoutDescription = rootView.findViewById(R.id.layout_description)
        pagerIndicator = rootView.findViewById(R.id.pager_indicator)
        textDescription = rootView.findViewById(R.id.text_description)
        btnSkip = rootView.findViewById(R.id.button_skip)
        btnBack = rootView.findViewById(R.id.button_back)
        btnNext = rootView.findViewById(R.id.button_next)

        // Throws if activity is null at this point.
        tutorialViewPager.adapter = TutorialImagePagerAdapter(activity!!, tutorialImages)
        pagerIndicator.setViewPager(tutorialViewPager)
        // Page changes are observed through the indicator bound to the pager, and each one drives
        // updatePage.
        pagerIndicator.setOnPageChangeListener(PageChangeListener(this))
        // The first page is styled directly because no page-selected event is raised for the
        // initial item.
        updatePage(0)
        btnBack.setOnClickListener(PreviousClickListener(this))
        btnNext.setOnClickListener(NextClickListener(this))
        btnSkip.setOnClickListener(SkipClickListener(this))

        return rootView
    }

    /**
     * Maps a pager position to the panel background, description text and button states. Positions
     * 0 to 2 each have their own branch, and any other value, in practice 3, gets the last-page
     * style, where skip reads as finish and next is hidden.
     */
    private fun updatePage(position: Int) {
        when (position) {
            0 -> {
                layoutDescription.setBackgroundResource(R.drawable.bg_tutorial_description_1)
                textDescription.text = getString(R.string.tutorial_description_1)
                btnSkip.text = getString(R.string.tutorial_skip)
                btnSkip.setTextColor(ContextCompat.getColor(context!!, R.color.white))
                btnSkip.setBackgroundResource(R.color.transparency)
                // INVISIBLE rather than GONE keeps the button's space, so the layout does not
                // shift between pages.
                btnBack.visibility = View.INVISIBLE
                btnNext.visibility = View.VISIBLE
            }
            1 -> {
                layoutDescription.setBackgroundResource(R.drawable.bg_tutorial_description_2)
                textDescription.text = getString(R.string.tutorial_description_2)
                btnSkip.text = getString(R.string.tutorial_skip)
                btnSkip.setTextColor(ContextCompat.getColor(context!!, R.color.white))
                btnSkip.setBackgroundResource(R.color.transparency)
                btnBack.visibility = View.VISIBLE
                btnNext.visibility = View.VISIBLE
            }
            2 -> {
                layoutDescription.setBackgroundResource(R.drawable.bg_tutorial_description_3)
                textDescription.text = getString(R.string.tutorial_description_3)
                btnSkip.text = getString(R.string.tutorial_skip)
                btnSkip.setTextColor(ContextCompat.getColor(context!!, R.color.white))
                btnSkip.setBackgroundResource(R.color.transparency)
                btnBack.visibility = View.VISIBLE
                btnNext.visibility = View.VISIBLE
            }
            else -> {
                layoutDescription.setBackgroundResource(R.drawable.bg_tutorial_description_4)
                textDescription.text = getString(R.string.tutorial_description_4)
                // On the last page the skip button reads as finish with inverted colours, but its
                // click still goes through SkipClickListener and removes the fragment.
                btnSkip.text = getString(R.string.tutorial_finish)
                btnSkip.setTextColor(ContextCompat.getColor(context!!, R.color.tutorial_sliding_4_a))
                btnSkip.setBackgroundResource(R.color.white)
                btnBack.visibility = View.VISIBLE
                btnNext.visibility = View.INVISIBLE
            }
        }
    }

    /**
     * The dialog gets a transparent window background, a wrap-content size and a window style with
     * no animation, so only the inflated layout is visible.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = Dialog(activity, R.style.TutorialDialogTheme)
        dialog.window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.window.setLayout(ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT)
        dialog.window.setWindowAnimations(R.style.DialogNoAnimation)
        return dialog
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        val window = dialog.window!!
        val lp = window.attributes
        lp.gravity = Gravity.CENTER
    }

    /**
     * The listener fires on destruction, which covers both the skip and finish path and any other
     * way the fragment goes away. Clearing it afterwards means the fragment no longer holds the
     * caller's listener.
     */
    override fun onDestroy() {
        super.onDestroy()
        dismissListener?.onTutorialDismissed()
        dismissListener = null
    }

    interface DismissListener {
        fun onTutorialDismissed()
    }

    private class PageChangeListener(val fragment: TutorialFragment)
        : ViewPager.OnPageChangeListener {

        override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}

        override fun onPageSelected(position: Int) {
            fragment.selectPage(position)
        }

        override fun onPageScrollStateChanged(state: Int) {}
    }

    private class PreviousClickListener(val fragment: TutorialFragment)
        : View.OnClickListener {

        override fun onClick(v: View) {
            // The guard keeps the position from going below 0. The move goes through the
            // indicator, which is bound to the same pager, so the dots and updatePage follow it.
            if (fragment.tutorialViewPager.currentItem > 0) {
                fragment.getPagerIndicator().setCurrentItem(
                    fragment.tutorialViewPager.currentItem - 1)
            }
        }
    }

    private class NextClickListener(val fragment: TutorialFragment)
        : View.OnClickListener {

        override fun onClick(v: View) {
            // With four images, size - 1 is 3, so from position 2 the next button moves to 3, and
            // from 3 it does nothing.
            if (fragment.tutorialViewPager.currentItem < fragment.getTutorialImages().size - 1) {
                fragment.getPagerIndicator().setCurrentItem(
                    fragment.tutorialViewPager.currentItem + 1)
            }
        }
    }
    private class SkipClickListener(val fragment: TutorialFragment)
        : View.OnClickListener {

        override fun onClick(v: View) {
            fragment.removeFragmentLater()
        }
    }

    /**
     * Carries the fragment removal that removeFragmentLater posts, so it runs outside the click
     * callback.
     */
    private class RemoveFragmentRunnable(val fragment: TutorialFragment) : Runnable {

        /**
         * If activity or its manager is null, the safe calls skip removal and nothing happens.
         */
        override fun run() {
            val activity = fragment.activity
            val fragmentManager = activity?.supportFragmentManager
            fragmentManager?.beginTransaction()?.apply {
                remove(fragment)
                commit()
            }
            // The removal runs at once rather than on the manager's next pass, so the fragment's
            // teardown, and with it the dismiss callback in onDestroy, happens within this run.
            fragmentManager?.executePendingTransactions()
        }
    }

    private fun selectPage(position: Int) {
        updatePage(position)
    }

    private fun getPagerIndicator(): CirclePageIndicator {
        return pagerIndicator
    }

    private fun getTutorialImages(): List<Int> {
        return tutorialImages
    }

    private fun removeFragmentLater() {
        // Posting to the main looper defers the removal until the current click has been fully
        // handled.
        Handler(Looper.getMainLooper()).post(RemoveFragmentRunnable(this))
    }
}
