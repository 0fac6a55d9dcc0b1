/*
 * Pager adapter that shows one tutorial image per page from a list of drawable resource IDs,
 * inflating each page view on demand.
 */
package com.talbeza.android.sh_jojo.store.activity

import android.content.Context
import android.support.v4.view.PagerAdapter
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import com.talbeza.android.sh_jojo.R

class TutorialImagePagerAdapter(
    context: Context,
    private val images: List<Int>
): PagerAdapter() {
    private val inflater: LayoutInflater = LayoutInflater.from(context)

    // ビューがページのオブジェクトと一致するか
    override fun isViewFromObject(view: View, `object`: Any): Boolean = view == `object`
    // ページ数
    override fun getCount(): Int = images.size

    // ページのビューを生成してコンテナに追加する
    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        // The view is not attached here because it is added to the container explicitly below.
        val view = inflater.inflate(R.layout.item_tutorial_image, container, false)

        (view.findViewById<View>(R.id.sliding_image_tutorial) as ImageView).apply {
            setImageResource(images[position])
        }
        container?.addView(view, 0)

        // Returning the view itself lets the identity check in isViewFromObject match it.
        return view
    }

    // ページのビューをコンテナから取り除く
    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
        // The object is the view that instantiateItem returned.
        container?.removeView(`object` as View)
    }
}
