/*
 * Saves each screen's bookshelf layout and sort key in the app's private SharedPreferences, under
 * a key made of the screen name followed by _LAYOUT or _SORT_KEY. Both values are stored as enum
 * ordinals, so reordering either enum changes what the saved values mean.
 */
package com.talbeza.android.sh_jojo.bookshelf.repository

import android.content.Context
import android.content.SharedPreferences
import com.talbeza.android.ebook.bookshelf.ContentSortKey
import com.talbeza.android.sh_jojo.bookshelf.ViewModeRepository
import com.talbeza.android.sh_jojo.bookshelf.adapter.GenericBookshelfRecyclerAdapter

class SharedPreferencesViewModeRepository(context: Context) : ViewModeRepository {
  private val prefs: SharedPreferences = context.getSharedPreferences(context.packageName, Context.MODE_PRIVATE)
  private enum class PreferenceKey {
    _LAYOUT,
    _SORT_KEY
  }
  override fun setLayout(name: ViewModeRepository.ScreenName, layout: GenericBookshelfRecyclerAdapter.Layout) {
    val key = "${name.name}${PreferenceKey._LAYOUT.name}"
    // apply writes to disk asynchronously, while the in-memory value is visible to the next read
    // at once.
    prefs.edit().putInt(key, layout.ordinal).apply()
  }

  override fun setSortKey(name: ViewModeRepository.ScreenName, key: ContentSortKey) {
    val k = "${name.name}${PreferenceKey._SORT_KEY.name}"
    prefs.edit().putInt(k, key?.ordinal ?: ContentSortKey.BY_LAST_READ_AT.ordinal).apply()
  }

  override fun getLayout(name: ViewModeRepository.ScreenName): GenericBookshelfRecyclerAdapter.Layout {
    val key = "${name.name}${PreferenceKey._LAYOUT.name}"
    // A missing key gives LIST; a stored ordinal that matches neither constant falls back to GRID.
    return when (prefs.getInt(key, GenericBookshelfRecyclerAdapter.Layout.LIST.ordinal)) {
      GenericBookshelfRecyclerAdapter.Layout.LIST.ordinal -> GenericBookshelfRecyclerAdapter.Layout.LIST
      GenericBookshelfRecyclerAdapter.Layout.GRID.ordinal -> GenericBookshelfRecyclerAdapter.Layout.GRID
      else -> GenericBookshelfRecyclerAdapter.Layout.GRID
    }
  }

  override fun getSortKey(name: ViewModeRepository.ScreenName): ContentSortKey {
    val k = "${name.name}${PreferenceKey._SORT_KEY.name}"
    // An absent key reads as ordinal 0; an ordinal with no matching constant yields
    // BY_LAST_READ_AT.
    val ordinal = prefs.getInt(k, 0)
    return ContentSortKey.values().firstOrNull { it.ordinal == ordinal } ?: ContentSortKey.BY_LAST_READ_AT
  }
}
