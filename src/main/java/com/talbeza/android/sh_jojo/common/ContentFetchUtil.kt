/*
 * Fetches a content body through a ContentFetcher and always passes the same fixed list of
 * supported file formats, so callers give only an ID and a type.
 */
package com.talbeza.android.sh_jojo.common

import com.talbeza.android.ebook.common.BaseException
import com.talbeza.android.ebook.common.ContentFileFormat
import com.talbeza.android.ebook.common.ContentType
import com.talbeza.android.ebook.content.body.ContentBody
import com.talbeza.android.ebook.content.fetch.ContentFetcher

fun ContentFetcher.fetchContent(contentId: Long, contentType: ContentType): org.jdeferred.Promise<ContentBody, BaseException, Unit> {
    // SUPPORTED_FORMATS holds five EPUB variants and is passed in the order listed.
    return fetch(contentId, contentType, SUPPORTED_FORMATS)
}

/**
 * 現在サポートしているコンテンツファイルフォーマット。
 */
private val SUPPORTED_FORMATS = listOf (
        ContentFileFormat.EPUB_JPEG_FIXED_LAYOUT,
        ContentFileFormat.EPUB_FIXED_LAYOUT,
        ContentFileFormat.EPUB,
        ContentFileFormat.EPUB_JPEG_OMF,
        ContentFileFormat.EPUB_OMF
)
