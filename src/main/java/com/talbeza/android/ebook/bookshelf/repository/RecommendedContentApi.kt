package com.talbeza.android.ebook.bookshelf.repository

import com.talbeza.android.ebook.bookshelf.model.RecommendedContent
import com.talbeza.android.ebook.common.BaseException
import org.a.k

interface RecommendedContentApi {
  /**
   * Failures are typed as BaseException, as in the other bookshelf APIs.
   */
  fun fetchRecommendations(contentId: Long): k<List<RecommendedContent>, BaseException, Unit>
}
