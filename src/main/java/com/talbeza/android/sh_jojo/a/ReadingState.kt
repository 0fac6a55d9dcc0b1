/*
 * One element of the page's reading_state array: a nullable content id and a nullable integer
 * state. Equality and hashing use both fields, and WebGameBridge.toReadingStateMap turns a list of
 * these into a lookup map.
 */
package com.talbeza.android.sh_jojo.a

import com.google.gson.annotations.SerializedName

class ReadingState {
    @SerializedName("content_id")
    var contentId: String? = null
    @SerializedName("reading_state")
    var readingState: Int? = null

    override fun equals(other: Any?): Boolean {
        if (this === other) return true

        if (other !is ReadingState) return false

        return contentId == other.contentId && readingState == other.readingState
    }

    override fun hashCode(): Int {
        var result = contentId?.hashCode() ?: 0
        result = 31 * result + (readingState?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        return "ReadingState(" +
        "contentId=" + contentId +
        ", readingState=" + readingState +
        ')'
    }
}
