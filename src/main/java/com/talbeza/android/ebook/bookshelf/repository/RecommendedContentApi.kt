/*
 * Declares one remote call that fetches the recommended contents for a content id, failing with
 * BaseException.
 */
package com.talbeza.android.ebook.bookshelf.repository

import com.talbeza.android.ebook.bookshelf.model.RecommendedContent
import com.talbeza.android.ebook.common.BaseException
import org.jdeferred.Promise

interface RecommendedContentApi {
  fun fetchRecommendations(contentId: Long): Promise<List<RecommendedContent>, BaseException, Unit>
}
