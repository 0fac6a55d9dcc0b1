/*
 * A list row that inflates the storage item layout and adds it as its only child. It exposes the
 * title and caption text views and forwards every Checkable call to the inner radio button, so the
 * adapter can mark the chosen location.
 */
package com.talbeza.android.sh_jojo.setting.widget

import android.content.Context
import android.view.View
import android.widget.Checkable
import android.widget.FrameLayout
import android.widget.RadioButton
import android.widget.TextView
import com.talbeza.android.sh_jojo.R

/** ListItem View for StorageLocationAdapter. */
class StorageItemView(context: Context): FrameLayout(context), Checkable {
    private val view: View by lazy {
        // Inflated with no parent, so the layout root's own layout params are not applied inside
        // this frame.
        inflate(context, R.layout.layout_setting_storage_item, null)
    }
    private val radioButton: RadioButton by lazy {
        view.findViewById(R.id.radio_button) as RadioButton
    }
    val title: TextView by lazy {
        view.findViewById(R.id.title) as TextView
    }
    val caption: TextView by lazy {
        view.findViewById(R.id.caption) as TextView
    }

    init {
        // Adding the view here forces the lazy inflation at construction, before any child lookup.
        addView(view)
    }

    override fun isChecked(): Boolean {
        return radioButton.isChecked
    }

    override fun toggle() {
        radioButton.isChecked = !radioButton.isChecked
    }

    override fun setChecked(checked: Boolean) {
        radioButton.isChecked = checked
    }
}
