/*
 * Contract for a bookshelf screen with an edit mode, a selection and a title.
 */
package com.talbeza.android.sh_jojo.bookshelf

interface ScreenView {
    fun setEditMode(editMode: Boolean)
    fun isEditMode(): Boolean
    fun clearSelection()
    fun getTitle(): String
}
