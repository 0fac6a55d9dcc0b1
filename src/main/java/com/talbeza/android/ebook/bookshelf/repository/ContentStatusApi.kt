/*
 * Declares two remote checks on a content id, each taking a Date and resolving to a Boolean or
 * failing with BaseException.
 */
package com.talbeza.android.ebook.bookshelf.repository

import com.talbeza.android.ebook.common.BaseException
import org.jdeferred.Promise
import java.util.Date

interface ContentStatusApi {
  fun checkAvailability(contentId: String, deviceId: Date): Promise<Boolean, BaseException, Unit>
  fun checkExpiration(contentId: String, time: Date): Promise<Boolean, BaseException, Unit>
}
