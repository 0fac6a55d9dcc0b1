package com.talbeza.android.ebook.content.fetch

import com.talbeza.android.ebook.common.BaseException
import com.talbeza.android.ebook.common.ContentFileFormat
import com.talbeza.android.ebook.common.ContentType
import com.talbeza.android.ebook.content.body.ContentBody
import org.jdeferred.Promise

/**
 * 取得CONTENT.
 *
 */
interface ContentFetcher {
    /**
     * 取得CONTENT.

     * @param contentId 取得CONTENT ID
     * @param contentType 要取得的CONTENT.TYPE
     * @param fileFormats 授權使用者含提供閱覽服務的檔案格式
     * @return 授權結果 或 錯誤內容
     */
    fun fetch(contentId: Long, contentType: ContentType, fileFormats: List<ContentFileFormat>): Promise<ContentBody, BaseException, Unit>

    /**
     * 中斷取得操作
     */
    fun cancel()
}
