/*
 * Callback a book source calls when a content file is unusable.
 */
package com.talbeza.android.ebook.content.cache

interface FailureCallback {

    fun onFailure()
}
