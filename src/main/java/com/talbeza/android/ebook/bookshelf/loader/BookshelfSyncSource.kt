/*
 * Downloads contents for a list of ids one page at a time, storing each page locally before
 * requesting the next. sync fetches one slice of ids from the API and saves it through the DAO on
 * a background task that first checks for cancellation. It then calls itself for the next page
 * until every id is covered. Any failure ends the chain through onError, and onComplete runs once
 * after the last page is saved.
 */
package com.talbeza.android.ebook.bookshelf.loader

import com.talbeza.android.ebook.bookshelf.repository.BookshelfApi
import com.talbeza.android.ebook.bookshelf.repository.BookshelfDao
import com.talbeza.android.ebook.common.BaseException
import com.talbeza.android.ebook.common.cancellation.CancellationGuard
import org.jdeferred.DoneCallback
import org.jdeferred.FailCallback
import org.jdeferred.android.AndroidDeferredManager
import org.jdeferred.android.DeferredAsyncTask
import kotlin.math.min

class BookshelfSyncSource(
  private val pageSize: Int,
  private val api: BookshelfApi,
  private val dao: BookshelfDao
) : CancellationGuard() {
  private val taskRunner = AndroidDeferredManager()

  fun sync(
    ids: List<Long>,
    page: Int,
    onComplete: () -> Unit,
    onError: (BaseException) -> Unit
  ) {
    // With pageSize 20, page 2 and 45 ids, offset is 40 and to is 45, so ids 40 to 44 are fetched.
    val offset = this.pageSize * page
    val to = min(offset + pageSize, ids.size)
    // A page past the end makes offset exceed to, which subList rejects with
    // IllegalArgumentException; that is reported through onError.
    val subList = try {
      ids.subList(offset, to)
    } catch (e: IllegalArgumentException) {
      return onError(BaseException(e))
    }

    this.api.fetchByIds(subList)
      .done(DoneCallback { contents ->
        this.taskRunner.`when`(object : DeferredAsyncTask<Void, Void, Any?>() {
          override fun doInBackgroundSafe(vararg params: Void): Any? {
            checkCancelled()
            dao.save(contents)
            return Unit
          }
        }).done(DoneCallback {
          // The chain continues only while later pages remain. With 40 ids and pageSize 20, page 1
          // ends it.
          if (this.pageSize * (page + 1) < ids.size) {
            this.sync(ids, page + 1, onComplete, onError)
          } else {
            onComplete()
          }
        }).fail(FailCallback { error ->
          onError(if (error is BaseException) error else BaseException(error))
        })
      }).fail(FailCallback { error ->
        onError(error as BaseException)
      })
  }
}
