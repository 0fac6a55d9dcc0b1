/*
 * Both calls, keyed by thumbnail URL, answer through a jdeferred Promise that resolves to a
 * Boolean or fails with an EbookException.
 */
package com.talbeza.android.ebook.bookshelf.repository

import com.talbeza.android.ebook.common.EbookException
import org.jdeferred.Promise
import java.util.Date

/**
 * 本のサムネイル画像URLの更新日時を覚えておく
 */
interface BookshelfStore {
    fun isUpdateRequired(url: String, updatedAt: Date): Promise<Boolean, EbookException, Unit>
    fun saveThumbnailCache(url: String, updatedAt: Date): Promise<Boolean, EbookException, Unit>
}
