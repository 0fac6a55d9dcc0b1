/*
 * Fills a save-location picker list: each SettingDependencies item becomes one StorageItemView
 * row. The row title is a localized string picked by the location's type, and the caption shows
 * free space. The radio state comes from the item's enabled flag. A recycled row is reused
 * whenever it is already a StorageItemView.
 */
package com.talbeza.android.sh_jojo.setting.storage

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import com.talbeza.android.sh_jojo.R
import com.talbeza.android.sh_jojo.common.SaveLocationType
import com.talbeza.android.sh_jojo.setting.ByteSizeFormatter
import com.talbeza.android.sh_jojo.setting.SettingDependencies
import com.talbeza.android.sh_jojo.setting.widget.StorageItemView

/** BaseAdapter for storage location selection. */
class StorageLocationAdapter(
        private val context: Context,
        private val items: List<SettingDependencies>) : BaseAdapter() {

    override fun getItem(position: Int): Any {
        return items[position]
    }

    override fun getItemId(position: Int): Long {
        // The position doubles as the stable id, so ids shift if the items list order changes.
        return position.toLong()
    }

    override fun getCount(): Int {
        return items.size
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val item = getItem(position) as SettingDependencies

        // Any other kind of recycled view is discarded and a fresh row is built.
        val view = if (convertView is StorageItemView) {
            convertView
        } else {
            StorageItemView(context)
        }
        view.title.text = item.context.getString(with(item.dependency.type) {
            // This when is an expression with no else, so it must cover every SaveLocationType
            // value, and a new value needs its own string here.
            when (this) {
                SaveLocationType.INTERNAL_STORAGE -> R.string.setting_save_location_internal_storage
                SaveLocationType.EXTERNAL_STORAGE -> R.string.setting_save_location_external_storage
            }
        })
        // Free space is only known for an available location; otherwise null is formatted.
        view.caption.text = item.context.getString(
                R.string.setting_save_location_storage_free_space,

                ByteSizeFormatter.format(
                if (item.dependency.isAccessible) item.dependency.directory.usableSpace else null))
        // Setting the check state every time keeps a reused row from showing its previous item's
        // selection.
        view.setChecked(item.enabled)
        return view
    }
}
