/*
 * Shows or hides a list of views together, enabling the shown views and disabling the hidden ones.
 */
@file:JvmName("ViewVisibilityUtils")

package com.talbeza.android.sh_jojo.bookshelf.activity

import android.view.View

fun List<View>.show() {
  forEach {
    it.visibility = View.VISIBLE
    it.isEnabled = true
  }
}
fun List<View>.hide() {
  forEach {
    it.visibility = View.GONE
    it.isEnabled = false
  }
}
