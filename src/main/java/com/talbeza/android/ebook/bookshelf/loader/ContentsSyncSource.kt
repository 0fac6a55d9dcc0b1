/*
 * Walks the server's paged content list by head id, saving each page locally and building up a set
 * of ids to return. Each call fetches one page and saves it on a background task that checks for
 * cancellation. It then either calls itself with the next head id or, when there is none, passes
 * the collected ids to onSuccess. Any failure ends the walk through onError.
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

class ContentsSyncSource(
  private val pageSize: Int,
  private val api: BookshelfApi,
  private val dao: BookshelfDao
) : CancellationGuard() {
  private val taskRunner = AndroidDeferredManager()

  fun sync(
    headId: Long,
    existKeys: Set<Long>,
    onSuccess: (List<Long>) -> Unit,
    onError: (BaseException) -> Unit
  ) {
    this.api.fetchPage(headId, this.pageSize)
      .done(DoneCallback { res ->
        val (entities, totalItems) = res
        val contents = entities.entities
        val nextHeadId = entities.nextHeadId

        this.taskRunner.`when`(object : DeferredAsyncTask<Void, Void, Any?>() {
          override fun doInBackgroundSafe(vararg params: Void): Any? {
            checkCancelled()
            dao.save(contents)
            // 日時が返された場合は削除済み ID を追加する
            return if (totalItems != null) {
              // This is a set union, so an id returned by getDeletedIds on several pages appears
              // only once.
              existKeys + dao.getDeletedIds()
            } else {
              existKeys
            }
          }
        }).done(DoneCallback { keys ->
          if (nextHeadId != null) {
            // The set built so far is carried into the next call, so onSuccess receives the union
            // gathered over every page.
            sync(nextHeadId, keys as Set<Long>, onSuccess, onError)
          } else {
            onSuccess((keys as Set<Long>).toList())
          }
        }).fail(FailCallback { error ->
          onError(if (error is BaseException) error else BaseException(error))
        })
      }).fail(FailCallback { error ->
        onError(error as BaseException)
      })
  }
}
