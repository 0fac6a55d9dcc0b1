package com.talbeza.android.ebook.bookshelf.repository

import com.talbeza.android.ebook.common.BaseException
import org.a.k
import java.util.Date

/**
 * Both checks take the content ID as a String plus a Date, and fail with BaseException.
 */
interface ContentStatusApi {
  fun checkAvailability(contentId: String, deviceId: Date): k<Boolean, BaseException, Unit>
  fun checkExpiration(contentId: String, time: Date): k<Boolean, BaseException, Unit>
}
