/*
 * Declares asynchronous downloading: given an id, a content type and acceptable file formats, the
 * promise resolves with a License or fails with a BaseException.
 */
package com.talbeza.android.ebook.content.repository

import com.talbeza.android.ebook.common.BaseException
import com.talbeza.android.ebook.common.ContentFileFormat
import com.talbeza.android.ebook.common.ContentType
import com.talbeza.android.ebook.content.api.License
import org.jdeferred.Promise

interface ContentFetcher {
    fun download(id :Long, variant: ContentType, formats: List<ContentFileFormat>): Promise<License, BaseException, Unit>
}
