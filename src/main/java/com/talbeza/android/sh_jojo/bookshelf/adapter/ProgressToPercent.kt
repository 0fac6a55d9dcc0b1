/*
 * Scales a progress fraction to a truncated whole percent, and returns -1 when progress is null.
 */
package com.talbeza.android.sh_jojo.bookshelf.adapter

/**
 * ダウンロード進捗率をパーセント(100倍した整数)にする処理
 */
object ProgressToPercent {
    fun toPercent(progress: Float?): Int {
        return progress?.let {
            (progress * 100).toInt()
        } ?: run {
            -1
        }
    }
}
