/*
 * Gson model for the JSON returned by the page's reading_states() script: an account id and a list
 * of per-content reading states. Equality, hashing and toString use all three fields, and a null
 * field hashes as 0.
 */
package com.talbeza.android.sh_jojo.a

import com.google.gson.annotations.SerializedName

class GameState {
    @SerializedName("success")
    private var success: String? = null
    @SerializedName("current_account_id")
    var userId: Long? = null
    @SerializedName("reading_state")
    var listReadingState: List<ReadingState>? = null

    override fun equals(other: Any?): Boolean {
        if (this === other) return true

        if (other !is GameState) return false

        return success == other.success
                && userId == other.userId
                && listReadingState == other.listReadingState
    }

    override fun hashCode(): Int {
        var result = success?.hashCode() ?: 0
        // Example: success null, userId 5 and a null list give 31 * 5 + 0 = 155.
        result = 31 * result + (userId?.hashCode() ?: 0)
        result = 31 * result + (listReadingState?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        return "Game(" +
        "success=" + success +
        ", userId=" + userId +
        ", listReadingState=" + listReadingState +
        ')'
    }
}
