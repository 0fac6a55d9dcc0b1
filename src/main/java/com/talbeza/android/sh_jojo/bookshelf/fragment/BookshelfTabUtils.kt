/*
 * Helpers for a ViewPager-backed tab screen: finding the fragment shown on the current page by
 * matching fragment tags, and switching a TabLayout and its tab views on or off together.
 */
package com.talbeza.android.sh_jojo.bookshelf.fragment

import android.support.design.widget.TabLayout
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.view.ViewPager
import android.view.ViewGroup

object BookshelfTabUtils {
    @JvmStatic
    fun findCurrentFragment(fragmentManager: FragmentManager, pager: ViewPager): Fragment? {
        val currentIndex = pager.currentItem
        // The adapter cast requires a BookshelvesPagerAdapter; the page fragment's tag is matched
        // against the manager's fragments, and the result is null when nothing matches.
        return ((pager.adapter as BookshelvesFragment.BookshelvesPagerAdapter).getItem(currentIndex).tag).let { fragmentTag ->
            fragmentManager.fragments?.firstOrNull {
                fragmentTag == it.tag
            }
        }
    }

    @JvmStatic
    fun setTabsEnabled(v: TabLayout, enabled: Boolean) {
        v.isEnabled = enabled
        (0..v.tabCount).map {
            v.getChildAt(it)
        }.forEach {
            // Only ViewGroup children have their own children switched; null children fail this
            // check.
            if (it is ViewGroup) {
                (0..it.childCount).forEach { cIndex ->
                    it.getChildAt(cIndex)?.apply { isEnabled = enabled }
                }
            }
        }
    }
}
