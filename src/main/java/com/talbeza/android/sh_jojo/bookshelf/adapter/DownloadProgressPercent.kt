/*
 * Converts a content body's download progress to a whole percent.
 */
package com.talbeza.android.sh_jojo.bookshelf.adapter

import com.talbeza.android.ebook.content.body.ContentBody

/**
 * コンテンツのダウンロード進捗率を算出する
 */
class DownloadProgressPercent(val contentBody: ContentBody) {
    /**
     * For example, 0.5 gives 50. Null with 2 of 5 files downloaded gives 2 * 100 / 5 = 40;
     * multiplying first keeps integer division from rounding to 0.
     */
    fun calculatePercent(progress: Float?): Int {
        if (progress != null) {
            //進捗率が取得できるときはそれを使用する
            return (progress * 100).toInt()
        } else {
            //できないときはContentBodyをもとに独自計算する
            return  contentBody.files.count { file ->
                file.downloaded
            } * 100 / contentBody.files.size
        }
    }
}
